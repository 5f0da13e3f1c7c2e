/*
 * ORMLite entity recording a viewed or collected resource, keyed by its resource id string, with
 * static helpers to store records, page through them and look them up. The create methods stamp
 * the current time as a "yy-MM-dd HH:mm:ss" string, and the paged load sorts on that string in
 * descending order so the newest records come first. Its querywhich codes choose between the whole
 * history and collected entries, optionally narrowed to one resource type (TYPE_SITE_ITEM,
 * TYPE_GROUP_ITEM or TYPE_GROUP).
 */
package com.caldevik.guokereader.data;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.caldevik.common.page.LogUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class History {
    /**
     * Query codes for the paged load. Values below ALL_HISTORY select collected entries only.
     */
    public static final int ALL_COLLECTED = 0;
    public static final int ALL_COLLECTED_SITE_ITEMS = 1;
    public static final int ALL_COLLECTED_GROUP = 2;
    public static final int ALL_COLLECTED_GROUP_ITEMS = 3;

    public static final int ALL_HISTORY = 10;

    @DatabaseField
    public String content;

    @DatabaseField(id = true)
    public String resourceId;

    @DatabaseField
    public int resoucetype;

    @DatabaseField
    public String title;

    @DatabaseField
    public String date;

    /**
     * 1 when collected and 0 otherwise; the paged load filters on 1.
     */
    @DatabaseField
    public int collected;

    @DatabaseField
    public int status;

    public static int TYPE_SITE_ITEM = 0;
    public static int TYPE_GROUP_ITEM = 1;
    public static int TYPE_GROUP = 2;

    public History() {

    }

    @Override
    public String toString() {
        return "History{" +
                "content='" + content + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", resoucetype=" + resoucetype +
                ", title='" + title + '\'' +
                ", date='" + date + '\'' +
                ", collected=" + collected +
                ", status=" + status +
                '}';
    }

    /**
     * Inserts the record or replaces the one with the same resourceId. Errors are logged and not
     * rethrown.
     */
    public static void save(OrmLiteSqliteOpenHelper helper, History history) {
        LogUtils.LOGD("History", "save() => " + history);

        try {
            Dao<History, Long> ds = helper.getDao(History.class);
            ds.createOrUpdate(history);
        } catch (SQLException e) {
            LogUtils.LOGD("History", "saveEx() content exception => " + e);
        }
    }

    /**
     * page is 1-based: with num 20, page 1 returns rows 0 to 19 and page 2 starts at offset 20. It
     * returns null when querywhich is above ALL_HISTORY, since neither branch runs, and also when
     * the query fails.
     */
    public static List<History> load(OrmLiteSqliteOpenHelper helper, int querywhich, int page, int num) {
        LogUtils.LOGD("History", "load() history.");

        List<History> histories = null;

        try {
            Dao<History, String> dao = helper.getDao(History.class);
            if (querywhich == ALL_HISTORY) {
                /*
                select * from history ORDER BY date DESC;
                */
                QueryBuilder<History, String> queryBuilder = dao.queryBuilder();
                queryBuilder.orderBy("date", false);
                queryBuilder.limit(num);
                queryBuilder.offset((page - 1) * num);
                LogUtils.LOGD("History", "load() history sql => " + queryBuilder.prepareStatementString());
                histories = queryBuilder.query();
                return histories;
            }

            // Ordering and paging are set on the builder before where(), so they also apply to the
            // filtered collected query.
            Where<History, String> where = dao.queryBuilder().orderBy("date", false).limit(num).offset((page - 1) * num).where();
            if (querywhich < ALL_HISTORY) {
                /*
                select * from history where collected = 1 and resoucetype = 2 ORDER BY date DESC;
                */
                where.eq("collected", 1); // Collected == true

                // ALL_COLLECTED (0) adds no type condition, so it matches collected entries of
                // every resource type.
                if (querywhich == ALL_COLLECTED_GROUP) {
                    where.and();
                    where.eq("resoucetype", TYPE_GROUP);
                } else if (querywhich == ALL_COLLECTED_SITE_ITEMS) {
                    where.and();
                    where.eq("resoucetype", TYPE_SITE_ITEM);
                } else if (querywhich == ALL_COLLECTED_GROUP_ITEMS) {
                    where.and();
                    where.eq("resoucetype", TYPE_GROUP_ITEM);
                }

                LogUtils.LOGD("History", "load() history sql => " + where.getStatement());
                histories = dao.query(where.prepare());
            }

        } catch (SQLException e) {
            LogUtils.LOGD("History", "load() history exception => " + e);
        }

        return histories;
    }

    /**
     * Looks the record up by resourceId alone. Returns null if it is absent or if the query fails.
     */
    public static History load(OrmLiteSqliteOpenHelper helper, String id, int type) {
        History history = null;

        LogUtils.LOGD("History", "load() history for " + id);

        try {
            Dao<History, String> dao = helper.getDao(History.class);
            history = dao.queryForId(id);
        } catch (SQLException e) {
            LogUtils.LOGD("History", "load() history exception => " + e);
        }

        return history;
    }

    /**
     * Builds a fresh record and replaces any stored one with the same id, so status resets to 0
     * and collected follows isCollected.
     */
    public static void create(String title, String content, String id, int type, boolean isCollected, OrmLiteSqliteOpenHelper helper) {
        History history = new History();
        history.title = title;
        history.content = content;
        // The fixed-width, year-first format makes string order follow time order as long as the
        // two-digit years share a century. The descending date sort in load depends on this.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.ENGLISH);
        history.date = format.format(new Date());

        history.resoucetype = type;
        history.resourceId = id;

        history.collected = isCollected ? 1 : 0;
        save(helper, history);
    }

    /**
     * Reuses the stored record when one exists, so its collected and status values survive and
     * only title, content, date and type are refreshed. A new record starts with collected 0.
     */
    public static void create(String title, String content, String id, int type, OrmLiteSqliteOpenHelper helper) {
        History history = load(helper, id, type);
        if (history == null) {
            history = new History();
        }

        history.title = title;
        history.content = content;
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.ENGLISH);
        history.date = format.format(new Date());

        history.resoucetype = type;
        history.resourceId = id;

        save(helper, history);
    }
}
