package com.caldevik.guokereader.data.provider;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * Contains logic for return group shared cursors.
 */
public class GroupSharedDataBase {
    private static final String TAG = "GroupSharedDataBase";

    public static final String GROUP_ID = "id";
    public static final String GROUP_NAME = "name";
    public static final String GROUP_IMAGE = "image";

    /**
     * Used as the table name in query(); the file name is set in GroupSharedDB.
     */
    private static final String TABLE_NAME = "groups";
    private static final int DATABASE_VERSION = 1;

    public static final String GROUP_DB_FILE = "/data/data/com.caldevik.guokereader/databases/groups.db";

    private GroupSharedDB mDB;
    private Context mContext;

    public GroupSharedDataBase(Context context) {
        mContext = context;
        mDB = new GroupSharedDB(context);
    }

    private SQLiteDatabase getSqLiteDatabase() {
        return mDB.getReadableDatabase();
    }

    private static final HashMap<String, String> mColumnMap = buildColumnMap();

    /**
     * Builds a map for all columns that may be requested, including the alias used
     * for the search suggestion intent data id.
     */
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(GROUP_ID, GROUP_ID);
        map.put(GROUP_NAME, GROUP_NAME);
        map.put(GROUP_IMAGE, GROUP_IMAGE);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, GROUP_ID + " AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

        return map;
    }

    /**
     * find the group which name contains query.
     *
     * @param query The search query
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all group matching the query filter.
     */
    public Cursor getNameMatches(String query, String[] columns) {
        // The query is wrapped in % so it matches anywhere in the name: "cat" becomes "%cat%". A %
        // or _ in the user's text also acts as a wildcard.
        String selection = GROUP_NAME + " like ?";

        return query(selection, new String[] { "%" + query + "%" }, columns);
    }

    /**
     * find the group which id equal to groupId, you can ONLY find one.
     *
     * @param groupId The GroupID
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all group matching the query filter.
     */
    public Cursor getGroupById(String groupId, String[] columns) {
        String selection = GROUP_ID + "=?";

        // String.valueOf on a null id yields the text "null", which is then matched literally.
        return query(selection, new String[] { String.valueOf(groupId) }, columns);
    }
    /**
     * find the group which name equal to groupName, you can ONLY find one.
     *
     * @param groupName The GroupName
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all group matching the query filter.
     */
    public Cursor getGroupByName(String groupName, String[] columns) {
        String selection = GROUP_NAME + "= ?";

        return query(selection, new String[] { String.valueOf(groupName) }, columns);
    }

    /**
     * Returns null both when nothing matches and when the cursor is null, so callers must check
     * for null. A returned cursor is already on its first row, so a moveToNext() loop would skip
     * that row. The caller must close a returned cursor.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        Cursor cursor = getSqLiteDatabase().query(
                TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
}
