/*
 * Turns raw server responses into the app's model objects. Two static methods scan page HTML for
 * fixed text markers to pull out a csrf token and a captcha value. The instance methods parse
 * JSON: an article list and a single article share parseSummary and parseSite, call Author.parse
 * for the nested author, then copy the author's ukey and the site's key into the Summary. Private
 * helpers find elements in a jsoup tree by class, tag or slash-separated class path. The parser
 * keeps no state between calls.
 */
package com.caldevik.guokereader.network;

import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.Author;
import com.caldevik.guokereader.data.Content;
import com.caldevik.guokereader.data.Site;
import com.caldevik.guokereader.data.Summary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GuokeParser {
    public static final String TAG = "GuokeParser";
    private static final boolean DEBUG = true;

    /**
     * Returns the first element carrying the class, or null when there is none, so callers test
     * for null instead of catching an exception.
     */
    private Element getElementByClass(Element element, String clz) {
        Elements els = element.getElementsByClass(clz);
        if (null != els && 0 != els.size()) return els.first();
        else return null;
    }

    /**
     * Same contract as getElementByClass, matching by tag name.
     */
    private Element getElementByTag(Element element, String tag) {
        Elements els = element.getElementsByTag(tag);
        if (null != els && 0 != els.size()) return els.first();
        else return null;
    }

    /**
     * Each slash-separated part is a class name searched inside the element found by the previous
     * part, e.g. "post/title" finds the first post element and then the first title element within
     * it; any missing step makes the whole path return null.
     */
    private Element getElementByPath(Element element, String path) {
        Element retNode = element;
        String[] classes = path.split("/");
        for (int i = 0; i < classes.length; i++) {
            Element node = getElementByClass(retNode, classes[i]);
            if (null != node) {
                retNode = node;
            } else {
                Util.Log("node : " + classes[i] + " didn't exist.");
                retNode = null;
                break;
            }
        }
        return retNode;
    }

    /**
     * 分析页面中源码的g_csrf_token值
     */
    public static String parse_csrf_token(String stream) {
        String token = null;
        if (null == stream || stream.isEmpty()) return token;
        // Example: for page text containing g_csrf_token = "abc", the token is abc. The last
        // occurrence of the marker is used, and the value runs up to the next quote followed by a
        // comma.
        final String stub = "g_csrf_token = \"";
        int begin = stream.lastIndexOf(stub);
        if (begin < 0) {
            Util.Log(TAG, "parse_csrf_token() => cannot find csrf_token.");
            return token;
        }
        // token 以 "\"," 结尾
        int end = stream.indexOf("\",", begin + stub.length());
        if (end < 0) {
            Util.Log(TAG, "parse_csrf_token() => cannot find csrf_token.");
            return token;
        }
        token = stream.substring(begin + stub.length(), end);
        Util.Log(TAG, "parse_csrf_token() token => " + token);
        return token;
    }

    /**
     * 分析页面中对应值
     */
    public static String parse_captcha_rand(String stream) {
        String rand = null;
        if (null == stream || stream.isEmpty()) return rand;
        // Unlike the csrf scan, the first occurrence wins, and the value runs to the next quote
        // followed by a closing angle bracket; null is returned for empty input or when either
        // marker is missing.
        final String stub = "name=\"captcha_rand\" id=\"captchaRand\" value=\"";
        int begin = stream.indexOf(stub);
        if (begin < 0) {
            Util.Log(TAG, "parse_captcha_rand() => cannot find captcha_rand.");
            return rand;
        }

        stream.substring(Math.max(0, begin - 2), Math.min(stream.length(), begin + 80));

        // value 以 "\">" 结尾
        int end = stream.indexOf("\">", begin + stub.length());
        if (end < 0) {
            Util.Log(TAG,
                    "parse_captcha_rand() => cannot find captcha_rand x.");
            return rand;
        }
        rand = stream.substring(begin + stub.length(), end);
        Util.Log(TAG, "parse_captcha_rand() captcha => " + rand);
        return rand;
    }

    public ArrayList<Summary> parserJsonArticlesList(String stream) {
        long start, end;
        start = System.currentTimeMillis();
        ArrayList<Summary> result = new ArrayList<Summary>();
        try {
            JSONObject jobj = new JSONObject(stream);
            // A false ok flag yields an empty list; a missing ok, total or result key raises
            // JSONException and also yields an empty list.
            boolean ok = jobj.getBoolean("ok");
            if (true == ok) {
                int total = jobj.getInt("total");
                JSONArray ary = jobj.getJSONArray("result");
                int length = ary.length();
                for (int i = 0; i < length; i++) {
                    // Items are added as they are parsed, so a JSONException in a later item
                    // returns the items before it rather than nothing.
                    JSONObject obj = ary.getJSONObject(i);
                    Summary item = parseSummary(obj);
                    JSONObject authobj = obj.getJSONObject("author");
                    item.author = Author.parse(authobj);
                    item.site = parseSite(obj);
                    // Copies the author ukey and site key into flat summary fields alongside the
                    // nested objects.
                    item.author_ukey = item.author.ukey;
                    item.site_key = item.site.key;
                    Util.Log(TAG, "parserJsonArticlesList() => add " + item.toString());
                    result.add(item);
                }
            } else {
                Util.Log(TAG, "parserJsonArticlesList: status <> success");
            }

            end = System.currentTimeMillis();
        } catch (JSONException e) {
            Util.Log("[parserJsonArticlesList] failed, exception " + e);
            end = System.currentTimeMillis();
        }
        Util.Log(TAG, "parserJsonArticlesList() time => " + (end - start));

        return result;
    }

    /**
     * parse Site json.
     *
     * @param obj
     *            JSONObject
     * @return Site
     * @exception JSONException
     *                throws whenever there's something wrong with the JSONObject
     *                or it has incompatible type.
     */
    private Site parseSite(JSONObject obj) throws JSONException {
        Site site = new Site();
        // Site fields come from the nested minisite object; every field is required, so a missing
        // one aborts the caller's parse with JSONException.
        JSONObject minisite = obj.getJSONObject("minisite");
        site.date_created = minisite.getString("date_created");
        site.icon = minisite.getString("icon");
        site.introduction = minisite.getString("introduction");
        site.key = minisite.getString("key");
        site.name = minisite.getString("name");
        site.url = minisite.getString("url");

        // Keeps only the first 16 characters; a shorter string makes substring throw
        // StringIndexOutOfBoundsException, which the callers' JSONException handlers do not catch.
        site.date_created = site.date_created.substring(0, 16);
        return site;
    }

    /**
     * parse summary json.
     *
     * @param obj
     *            JSONObject
     * @return Summary
     * @exception JSONException
     *                throws whenever there's something wrong with the JSONObject
     *                or it has incompatible type.
     */
    private Summary parseSummary(JSONObject obj) throws JSONException {
        Summary content = new Summary();
        content.id = obj.getInt("id");
        content.date_published = obj.getString("date_published");
        content.summary = obj.getString("summary");
        content.title = obj.getString("title");
        content.image = obj.getString("image");
        content.image_description = obj.getString("image_description");
        content.small_image = obj.getString("small_image");
        content.url = obj.getString("url");
        content.recommends_count = obj.getInt("recommends_count");
        content.replies_count = obj.getInt("replies_count");
        // Trimmed to 16 characters like the site date, with the same requirement on length.
        content.date_published = content.date_published.substring(0, 16);
        return content;
    }

    /**
     * parserContent() 分析文章内容条目
     *
     * @param content
     * @return
     */
    public Content parserContent(String content) {
        Content result = null;
        long start, end;
        start = System.currentTimeMillis();
        try {
            JSONObject jobj = new JSONObject(content);
            // Article fields, summary fields, author and minisite all come from this one result
            // object; any missing key makes the method return null.
            JSONObject resobj = jobj.getJSONObject("result");

            result = new Content();
            result.id = resobj.getInt("id");
            result.content = resobj.getString("content");
            result.date_modified = resobj.getString("date_modified");
            result.is_show_summary = resobj.getBoolean("is_show_summary");
            result.is_replyable = resobj.getBoolean("is_replyable");
            result.copyright = resobj.getString("copyright");
            result.date_modified = result.date_modified.substring(0, 16);

            JSONArray jarray = resobj.getJSONArray("tags");
            StringBuilder tags = new StringBuilder();
            // Joins tags with commas and no spaces, e.g. ["a","b","c"] becomes "a,b,c"; an empty
            // array gives an empty string.
            for (int i = 0; i < jarray.length(); i++) {
                if (0 != i) tags.append(",");
                tags.append(jarray.getString(i));
            }
            result.tags = tags.toString();

            result.summary = parseSummary(resobj);
            JSONObject authobj = resobj.getJSONObject("author");
            result.summary.author = Author.parse(authobj);
            result.summary.site = parseSite(resobj);
            result.summary.author_ukey = result.summary.author.ukey;
            result.summary.site_key = result.summary.site.key;
            end = System.currentTimeMillis();
        } catch (JSONException e) {
            Util.Log("parserContent failed, exception " + e);
            return null;
        }
        // Timing is logged only on success; the failure path returns before reaching it.
        Util.Log(TAG, "parserContent() time => " + (end - start));
        return result;
    }
}
