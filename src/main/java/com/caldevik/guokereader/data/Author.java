/*
 * Models a user as an ORMLite table row keyed by ukey and turns the service's JSON into it.
 * parse(JSONObject) reads the basic fields every author object must have, parseEx adds the
 * optional ex_ fields, each only if its key is present, and parse(String) runs both on the result
 * object of a full reply. saveEx stores an author so that a bare author from a comment never
 * overwrites a stored detailed one, and queryEx reads one back by ukey.
 */
package com.caldevik.guokereader.data;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.caldevik.guokereader.Util;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Author {

    @DatabaseField
    public String resource_url;
    @DatabaseField
    public String nickname;
    @DatabaseField
    public String title;
    /**
     * ukey is the primary key, so saveEx and queryEx identify authors by it alone.
     */
    @DatabaseField(id = true)
    public String ukey;
    @DatabaseField
    public String url;
    @DatabaseField
    public String gender;
    @DatabaseField
    public boolean is_title_authorized;
    @DatabaseField
    public int followers_count;

    /**
     * The three avatar URLs come from the nested avatar object, not from top-level keys.
     */
    @DatabaseField
    public String avatar_large;
    @DatabaseField
    public String avatar_normal;
    @DatabaseField
    public String avatar_small;
    
    // ex
    @DatabaseField
    public int ex_followings_count;
    @DatabaseField
    public int ex_answer_supports_count;
    @DatabaseField
    public int ex_baskets_count;
    @DatabaseField
    public int ex_posts_count;
    @DatabaseField
    public int ex_blogs_count;
    @DatabaseField
    public int ex_questions_count;
    @DatabaseField
    public int ex_answers_count;
    @DatabaseField
    public int ex_activities_count;

    @DatabaseField
    public int ex_badge_counts_gold;
    @DatabaseField
    public int ex_badge_counts_silver;
    @DatabaseField
    public int ex_badge_counts_copper;
    @DatabaseField
    public int ex_badge_counts_total;

    @DatabaseField
    public String ex_blog_title;
    @DatabaseField
    public String ex_city;
    @DatabaseField
    public String ex_area;
    
    @DatabaseField
    public String ex_introduction;
    @DatabaseField
    public String ex_blog_url;
    @DatabaseField
    public String ex_date_created;

    /**
     * Taggings are stored as one comma-joined string rather than a list.
     */
    @DatabaseField
    public String ex_taggings;
    
    /**
     * Shows only ukey and nickname, e.g. {ukey = k1, nickname = n1}.
     */
    @Override
    public String toString() {
        String ret;
        ret = "ukey = " + ukey;
        ret += ", nickname = " + nickname;
        return "{"+ ret +"}";
    }
    
    /**
     * A detailed author (ex_date_created set, which only the user reply gives) replaces the row
     * with the same ukey. An author parsed from a comment or summary is only added when no row
     * has its ukey, so it leaves stored ex_ data as it is. A null author is ignored, and SQL
     * errors are only logged.
     */
    public static void saveEx(OrmLiteSqliteOpenHelper oh, final Author author) {
        if (null != author) {
            try {
                Dao<Author, String> da = oh.getDao(Author.class);
                if (null == author.ex_date_created) {
                    da.createIfNotExists(author);
                } else {
                    da.createOrUpdate(author);
                }
            } catch (SQLException e) {
                Util.Log("DataManager", "Author saveEx() exception => " + e);
            }
        }
    }
    
    /**
     * Expects a reply whose result key holds the author object. A null stream or a failure in the
     * basic fields returns null, but a JSONException thrown inside parseEx leaves ea holding the
     * author already parsed, with the ex_ fields read so far, since parseEx fills that same
     * object.
     */
    public static Author parse(final String stream) {
        Author ea = null;
        if (null != stream) {
            try {
                JSONObject jo = new JSONObject(stream);
                JSONObject ea_json = jo.getJSONObject("result");
                ea = Author.parse(ea_json);
                ea = Author.parseEx(ea_json, ea);
            } catch (JSONException e) {
                Util.Log("DataManager", "parse Author exception => " + e);
            }
        }
        return ea;
    }
    
    /**
     * Every key read here is required: a missing one throws JSONException, including any of large,
     * normal and small inside avatar. The ex_ fields keep Java defaults (0 or null).
     */
    public static Author parse(final JSONObject ea_json) throws JSONException {
        Author ea = new Author();
        ea.nickname = ea_json.getString("nickname");
        ea.resource_url = ea_json.getString("resource_url");
        ea.title = ea_json.getString("title");
        ea.ukey = ea_json.getString("ukey");
        ea.url = ea_json.getString("url");
        ea.gender = ea_json.getString("gender");
        ea.followers_count = ea_json.getInt("followers_count");
        ea.is_title_authorized = ea_json.getBoolean("is_title_authorized");
        
        JSONObject ov = ea_json.getJSONObject("avatar");
        ea.avatar_large = ov.getString("large");
        ea.avatar_normal = ov.getString("normal");
        ea.avatar_small = ov.getString("small");
        return ea;
    }
    
    /**
     * Each ex_ field is set only when its key is present, so an absent key leaves the field as it
     * was on ea; for a fresh author from parse that means 0 or null. badge_counts, once present,
     * needs all four of copper, total, silver and gold.
     */
    public static Author parseEx(final JSONObject ea_json, Author ea) throws JSONException {
        if (ea_json.has("answers_count")) {
            ea.ex_answers_count = ea_json.getInt("answers_count");
        }
        if (ea_json.has("activities_count")) {
            ea.ex_activities_count = ea_json.getInt("activities_count");
        }
        if (ea_json.has("followings_count")) {
            ea.ex_followings_count = ea_json.getInt("followings_count");
        }
        if (ea_json.has("answer_supports_count")) {
            ea.ex_answer_supports_count = ea_json.getInt("answer_supports_count");
        }
        if (ea_json.has("questions_count")) {
            ea.ex_questions_count = ea_json.getInt("questions_count");
        }
        if (ea_json.has("answers_count")) {
            ea.ex_answers_count = ea_json.getInt("answers_count");
        }
        if (ea_json.has("blogs_count")) {
            ea.ex_blogs_count = ea_json.getInt("blogs_count");
        }
        if (ea_json.has("baskets_count")) {
            ea.ex_baskets_count = ea_json.getInt("baskets_count");
        }
        if (ea_json.has("posts_count")) {
            ea.ex_posts_count = ea_json.getInt("posts_count");
        }
        if (ea_json.has("badge_counts")) {
            JSONObject ov = ea_json.getJSONObject("badge_counts");
            ea.ex_badge_counts_copper = ov.getInt("copper");
            ea.ex_badge_counts_total = ov.getInt("total");
            ea.ex_badge_counts_silver = ov.getInt("silver");
            ea.ex_badge_counts_gold = ov.getInt("gold");
        }
        if (ea_json.has("blog_title")) {
            ea.ex_blog_title = ea_json.getString("blog_title");
        }
        if (ea_json.has("city")) {
            ea.ex_city = ea_json.getString("city");
        }
        if (ea_json.has("area")) {
            ea.ex_area = ea_json.getString("area");
        }
        if (ea_json.has("introduction")) {
            ea.ex_introduction = ea_json.getString("introduction");
        }
        if (ea_json.has("blog_url")) {
            ea.ex_blog_url = ea_json.getString("blog_url");
        }
        if (ea_json.has("date_created")) {
            ea.ex_date_created = ea_json.getString("date_created");
            // Keeps the first 16 characters, e.g. a value shaped yyyy-MM-ddTHH:mm:ss becomes
            // yyyy-MM-ddTHH:mm; a shorter string throws StringIndexOutOfBoundsException, which
            // parse(String) does not catch.
            ea.ex_date_created = ea.ex_date_created.substring(0, 16);
        }
        if (ea_json.has("taggings")) {
            // Joins the array with commas and no spaces: ["a","b","c"] gives "a,b,c", and an empty
            // array gives an empty string rather than null.
            StringBuilder sb = new StringBuilder();
            JSONArray ar = ea_json.getJSONArray("taggings");
            for (int i = 0; i < ar.length(); i++) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(ar.getString(i));
            }
            ea.ex_taggings = sb.toString();
        }
        return ea;
    }
    
    /**
     * Returns null both when no row has this ukey and when the query throws SQLException, so a
     * caller cannot tell the two apart.
     */
    public static Author queryEx(OrmLiteSqliteOpenHelper oh, String user_ukey) {
        Util.Log("DataManager", "queryEx() userinfo => " + user_ukey);
        Author ea = null;
        try {
            Dao<Author, String> da = oh.getDao(Author.class);
            ea = da.queryForId(user_ukey);
        } catch (SQLException e) {
            Util.Log("DataManager", "queryEx() userinfo exception => " + e);
        }
        return ea;
    }
}
