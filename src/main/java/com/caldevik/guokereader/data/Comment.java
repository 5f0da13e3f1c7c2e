/*
 * Models one comment as an ORMLite row tied to its content by content_id and to its author by
 * author_ukey, and bundles a page of comments in CommentResult. parseList turns a comment reply
 * into a CommentResult, saveEx stores its comments together with their authors in one batch, and
 * queryEx reads one page back from the database with the authors filled in again.
 */
package com.caldevik.guokereader.data;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.caldevik.guokereader.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    /**
     * total counts the comments of the content across all pages, not of this page; result starts
     * as an empty list, so a result with no comments is empty rather than null.
     */
    public static class CommentResult {
        public long content_id;
        public int total;
        public int offset;
        public ArrayList<Comment> result = new ArrayList<Comment>();
    }

    @DatabaseField(id = true)
    public long id;
    @DatabaseField
    public String content;
    @DatabaseField
    public String html;
    @DatabaseField
    public int liking_count;
    @DatabaseField
    public boolean current_user_has_liked;
    @DatabaseField
    public String url;
    @DatabaseField
    public String date_created;
    @DatabaseField
    public String resource_url;

    /**
     * author is not a DatabaseField, so it is not stored with the comment; author_ukey is the
     * saved link, and queryEx reloads the author by it.
     */
    public Author author = new Author();

    @DatabaseField
    public String author_ukey;

    @DatabaseField
    public long content_id;

    @Override
    public String toString() {
        String ret;
        ret = "id = " + id;
        ret += ", content = " + content;
        return "{" + ret + "}";
    }

    /**
     * A reply with ok false gives a CommentResult with total 0 and an empty list, while any
     * JSONException, including a missing key in one comment, returns null and drops the comments
     * already parsed.
     */
    public static CommentResult parseList(final String stream, long content_id) {
        long ts = System.currentTimeMillis();
        CommentResult rc = new CommentResult();
        rc.content_id = content_id;
        try {
            JSONObject jo = new JSONObject(stream);
            boolean status = jo.getBoolean("ok");
            if (status) {
                rc.total = jo.getInt("total");
                rc.offset = jo.getInt("offset");
                JSONArray cms = jo.getJSONArray("result");
                for (int i = 0; i < cms.length(); i++) {
                    JSONObject cm = cms.getJSONObject(i);
                    Comment ar = new Comment();
                    ar.id = cm.getInt("id");
                    ar.content = cm.getString("content");
                    ar.html = cm.getString("html");
                    ar.liking_count = cm.getInt("liking_count");
                    ar.current_user_has_liked = cm.getBoolean("current_user_has_liked");
                    ar.url = cm.getString("url");
                    ar.date_created = cm.getString("date_created");
                    ar.resource_url = cm.getString("resource_url");
                    ar.author = Author.parse(cm.getJSONObject("author"));
                    ar.author_ukey = ar.author.ukey;
                    ar.content_id = content_id;
                    // Trims date_created to its first 16 characters, the same cut Author applies
                    // to its date.
                    ar.date_created = ar.date_created.substring(0, 16);

                    // Quoted text is restyled for display: each <blockquote> becomes a grey
                    // half-size font tag, and each closing tag becomes </font> followed by two
                    // line breaks.
                    String tmp = ar.html.replace("<blockquote>",
                            "<font size=\"50%\" color=\"#a8a8a8\">");
                    tmp = tmp.replace("</blockquote>", "</font><br /><br />");
                    ar.html = tmp;
                    rc.result.add(ar);
                }
            } else {
                Util.Log("GuokeParser", "parser comments : status <> success");
            }
        } catch (JSONException e) {
            Util.Log("parse comments failed, exception " + e);
            return null;
        }
        Util.Log("GuokeParser", "parse comments() time => " + (System.currentTimeMillis() - ts));
        return rc;
    }

    public static CommentResult queryEx(OrmLiteSqliteOpenHelper oh, long id, int page, long limit) {
        Util.Log("DataManager", "Comment queryEx() => " + id + " page => " + page);
        CommentResult rc = new CommentResult();
        rc.content_id = id;
        try {
            Dao<Comment, Long> da = oh.getDao(Comment.class);

            // page is 1-based: page 2 with limit 20 skips 20 rows and returns rows 21 to 40,
            // newest first by date_created.
            QueryBuilder<Comment, Long> qb = da.queryBuilder().orderBy("date_created", false)
                    .limit(limit).offset((page - 1) * limit);
            Where<Comment, Long> wh = qb.where();
            wh.eq("content_id", id);
            Util.Log("DataManager", "Comment queryEx() query => " + wh.toString());
            rc.result = (ArrayList<Comment>) da.query(qb.prepare());

            Dao<Author, String> dao = oh.getDao(Author.class);
            for (Comment c : rc.result) {
                // An author whose ukey has no row comes back as null here.
                c.author = dao.queryForId(c.author_ukey);
            }

            // A second, separate count query gives total over every stored comment of this
            // content, independent of page and limit.
            qb = da.queryBuilder().setCountOf(true);
            wh = qb.where();
            wh.eq("content_id", id);
            rc.total = (int) da.countOf(qb.prepare());

            Util.Log("DataManager", "Comment queryEx() result count => " + rc.result.size());
        } catch (SQLException e) {
            // On SQLException the partly filled result is still returned, e.g. comments without a
            // total.
            Util.Log("DataManager", "Comment queryEx() excpetion : " + e);
        }
        return rc;
    }
    
    /**
     * A null or empty list does nothing. Comments whose id already exists are skipped rather than
     * updated, so a stored liking_count is not refreshed, while every author goes through
     * Author.saveEx. Running inside callBatchTasks groups all writes into one batch; any exception
     * is logged and not rethrown.
     */
    public static void saveEx(OrmLiteSqliteOpenHelper oh, final ArrayList<Comment> list) {
        if (null != list && 0 != list.size()) {
            long ts = System.currentTimeMillis();
            final Dao<Comment, Long> da;
            try {
                da = oh.getDao(Comment.class);
                da.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                        for (Comment cm : list) {
                            if (!da.idExists(cm.id)) {
                                da.create(cm);
                            }
                            Author.saveEx(oh, cm.author);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                Util.Log("DataManager", "saveEx() comment list exception => " + e);
            }
            long delta = System.currentTimeMillis() - ts;
            Util.Log("DataManager", "saveEx comment () time => " + delta);
        }
    }

}
