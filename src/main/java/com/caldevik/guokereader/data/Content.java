/*
 * ORMLite entity for an article body and its metadata, keyed by a numeric id, with static helpers
 * that save or load it through the helper's DAO. summary has no @DatabaseField, so it is not
 * stored, and a loaded Content carries a fresh empty Summary.
 */
package com.caldevik.guokereader.data;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.caldevik.guokereader.Util;

import java.sql.SQLException;

public class Content {
    @DatabaseField
    public String content;

    @DatabaseField(id = true)
    public long id;

    @DatabaseField
    public String date_modified;

    @DatabaseField
    public String copyright;

    @DatabaseField
    public String tags;

    @DatabaseField
    public boolean is_replyable;

    @DatabaseField
    public boolean is_show_summary;

    public Summary summary = new Summary();

    @Override
    public String toString() {
        return "{id = " + id + "}";
    }

    /**
     * Inserts the row or replaces the one with the same id. A SQLException is logged and
     * swallowed, so the caller cannot tell that the save failed.
     */
    public static void saveEx(OrmLiteSqliteOpenHelper helper, Content content) {
        Util.Log("DataManager", "saveEx() content => " + content.id);
        try {
            Dao<Content, Long> ds = helper.getDao(Content.class);
            ds.createOrUpdate(content);
        } catch (SQLException e) {
            Util.Log("DataManager", "saveEx() content exception => " + e);
        }
    }

    /**
     * Returns null both when no row has this id and when the query throws.
     */
    public static Content queryEx(OrmLiteSqliteOpenHelper helper, long id) {
        Util.Log("DataManager", "queryEx() content => " + id);
        Content content = null;
        try {
            Dao<Content, Long> ds = helper.getDao(Content.class);
            content = ds.queryForId(id);
        } catch (SQLException e) {
            Util.Log("DataManager", "queryEx() content exception => " + e);
        }
        return content;
    }
}
