/*
 * Serves read-only group lookups from the groups database. query() classifies each URI with the
 * static matcher and hands the work to GroupSharedDataBase: suggestion URIs search names by
 * substring, group/<id> URIs fetch by id, and the query_group_id URI fetches by exact name. Each
 * branch uses its own fixed column list, so the caller's projection, selection and sort order have
 * no effect. A lookup with no matching row yields null instead of an empty cursor, because the
 * helper closes empty cursors and returns null. Insert, update and delete throw
 * UnsupportedOperationException.
 */
package com.caldevik.guokereader.data.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.caldevik.common.page.Util;

/**
 * Provides access to a Group about data.
 */
public class GroupSharedProvider extends ContentProvider {

    private String TAG = "GroupSharedProvider";

    /**
     * Created in onCreate; the database itself is opened only when a query first reaches it,
     * through getReadableDatabase.
     */
    private GroupSharedDataBase mGroupDataBase;

    // MIME types used for searching group or looking up a group.
    public static final String GROUPS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
            "/vnd.caldevik.guoke.data";
    /**
     * Item type that getType reports for single-group URIs matched as group/<id>.
     */
    public static final String GROUP_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
            "/vnd.caldevik.guoke.data";

    // UriMatcher stuff
    private static final int SEARCH_SUGGEST = 0;
    /**
     * Codes returned by sURIMatcher; query and getType both switch on them, so a new code needs a
     * case in each or it falls into the unknown-URI exception.
     */
    private static final int SEARCH_GROUP = 1;
    private static final int URI_SUGGESTION = 3;
    private static final int URI_GROUPID = 4;

    // URI segment for Group
    public static final String SUGGESTION = "suggestion";
    /**
     * Path for exact-name lookups; despite the segment name, the value in selectionArgs[0] is
     * matched against the group name column.
     */
    public static final String QUERY_GROUP_ID = "query_group_id";

    // authority of this provider
    public static String AUTHORITY = "com.caldevik.guokereader.data.provider.GroupSharedProvider";

    // The content URI for this provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/group");
    public static final String CONTENT_URI_BASE = "content://" + AUTHORITY;

    public static final Uri CONTENT_URI_SUGGESTION = Uri.parse(CONTENT_URI_BASE + "/" + SUGGESTION);
    public static final Uri CONTENT_URI_GROUPID = Uri.parse(CONTENT_URI_BASE + "/" + QUERY_GROUP_ID);

    // built after AUTHORITY has been initialized
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // to get a group by id...
        matcher.addURI(AUTHORITY, "group/*", SEARCH_GROUP);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Registered with and without a trailing segment; either way query reads the search text
        // from selectionArgs, not from that segment.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SUGGESTION, URI_SUGGESTION);
        matcher.addURI(AUTHORITY, QUERY_GROUP_ID, URI_GROUPID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        mGroupDataBase = new GroupSharedDataBase(getContext());
        return true;
    }

    //Here are all the required methods for a Provider, but most are invalid for a read-only provider.

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;
        // A URI that matches no registered pattern returns NO_MATCH, which reaches the default
        // case and throws.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Both suggestion branches need the typed text as selectionArgs[0]; it becomes a
                // substring match, e.g. "bio" is searched as name LIKE "%bio%".
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                Util.Log(TAG, "search group => " + selectionArgs[0]);
                cursor = search(selectionArgs[0]);
                break;
            case SEARCH_GROUP:
                cursor = getGroup(uri);
                break;
            case URI_SUGGESTION:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                Util.Log(TAG, "search group => " + selectionArgs[0]);
                cursor = search(selectionArgs[0]);
                break;
            case URI_GROUPID:
                // Reads the first selection argument as an exact group name; the caller's
                // projection is replaced by the three plain columns.
                String querystring = selectionArgs[0];
                final String[] DEFAULT_PROJECTION = new String[] {
                        GroupSharedDataBase.GROUP_ID,
                        GroupSharedDataBase.GROUP_NAME,
                        GroupSharedDataBase.GROUP_IMAGE };
                projection = DEFAULT_PROJECTION;
                cursor = mGroupDataBase.getGroupByName(querystring, projection);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    /**
     * Aliases columns for the search UI: the name becomes the first suggestion line, the id
     * becomes the intent data id, and the id is also exposed as _id, which cursor adapters
     * require.
     */
    private Cursor search(String query) {
        final String[] DEFAULT_PROJECTION = new String[] {
                GroupSharedDataBase.GROUP_ID,
                GroupSharedDataBase.GROUP_NAME,
                GroupSharedDataBase.GROUP_IMAGE,
                GroupSharedDataBase.GROUP_NAME + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                GroupSharedDataBase.GROUP_ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                GroupSharedDataBase.GROUP_ID + " AS " + "_id" };

        return mGroupDataBase.getNameMatches(query, DEFAULT_PROJECTION);
    }

    private Cursor getGroup(Uri uri) {
        String rowId = uri.getLastPathSegment();
        final String[] DEFAULT_PROJECTION = new String[] {
                GroupSharedDataBase.GROUP_ID,
                GroupSharedDataBase.GROUP_NAME,
                GroupSharedDataBase.GROUP_IMAGE };

        return mGroupDataBase.getGroupById(rowId, DEFAULT_PROJECTION);
    }

    @Override
    public String getType(Uri uri) {
        // Both suggestion paths and the name lookup report the search suggestion MIME type; only
        // group/<id> reports the item type.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case SEARCH_GROUP:
                return GROUP_MIME_TYPE;
            case URI_SUGGESTION:
                return SearchManager.SUGGEST_MIME_TYPE;
            case URI_GROUPID:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
}
