/*
 * Loads one page of a group's posts from a JSON API and turns each entry into a PostItem.
 * getFromRemote builds the URL from the group id and the page number. parse copies the paging
 * metadata and appends each post to result. Nothing is cached locally, since getFromLocal returns
 * null and save does nothing. parsePost is public and static and works on any single post object,
 * and GroupInfo reads a group's own details from a JSON string through fromStream.
 */
package com.caldevik.guokereader.data.page;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.Author;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupPostsPageData implements IPageData {
	
	public static final String REQUEST_URL = "http://apis.guokr.com/group/post.json?retrieve_type=by_group&group_id=";
	/**
	 * Page size, used both as the limit parameter and to derive the offset.
	 */
	public static final int REQUEST_POST_COUNT = 50;
	
	/**
	 * now, ok, limit, offset and total mirror the top-level fields of the JSON response and are
	 * copied by parse.
	 */
	public String now;
    public boolean ok;
    public int limit;
    public long offset;
    public long total;
    
    public ArrayList<PostItem> result;
    
    public GroupPostsPageData() {
    	super();
    	result = new ArrayList<GroupPostsPageData.PostItem>();
	}
	
	@Override
	public void log() {
	}
	
	public String getDescription(){
		return "GroupPostsPageData";
	}

	public void debug(String fun, String message) {
		Util.Log(getDescription(), fun + "() => " + message);
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		return null;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback) {
		RequestParam r = (RequestParam) param;
		String groupId = r.groupId;
		// Pages are 1-based: page 1 gives offset 0 and page 3 gives offset 100, each with limit
		// 50.
		String str = "&offset=" + ((r.page - 1) * REQUEST_POST_COUNT);
		manager.getPages(REQUEST_URL + groupId + str + "&limit=" + REQUEST_POST_COUNT, null, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param) {
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		try {
			JSONObject obj = new JSONObject(stream);
			now = obj.getString("now");
			ok = obj.getBoolean("ok");
			limit = obj.getInt("limit");
			offset = obj.getLong("offset");
			total = obj.getLong("total");
			JSONArray array = obj.getJSONArray("result");
			for(int i = 0; i < array.length(); ++i){
				JSONObject r = array.getJSONObject(i);
				PostItem item = parsePost(r);
				result.add(item);
				debug("parse", "Found Post : " + item.toString());
			}
		} catch (Exception e) {
			debug("parse", "exception " + e.getMessage());
			return 0;
		}
		return 1;
	}
	
	/**
	 * Throws on a null object, and the JSON getters throw on any missing field, so every key read
	 * here is required.
	 */
	public static PostItem parsePost(JSONObject r) throws Exception{
		if(r == null){
			throw new Exception("PostItem is null.");
		}
		PostItem item = new PostItem();
		item.author = Author.parse(r.getJSONObject("author"));
		item.url = r.getString("url");
		item.title = r.getString("title");
		item.date_created = r.getString("date_created");
		// A value shaped like "yyyy-MM-ddTHH:mm:ss..." becomes "yyyy-MM-dd HH:mm" after the 'T' is
		// replaced and 16 characters are kept. This date is cut without a length check, so a
		// shorter string makes substring throw and parse reports 0.
		item.date_created = item.date_created.replace('T', ' ');
		item.date_created = item.date_created.substring(0, 16);
		item.date_last_replied = r.getString("date_last_replied");
		// Trimmed only when at least 16 characters long; shorter values are kept as given.
		if(item.date_last_replied != null && item.date_last_replied.length() >= 16){
			item.date_last_replied = item.date_last_replied.replace('T', ' ');
			item.date_last_replied = item.date_last_replied.substring(0, 16);
		}
		item.html = r.getString("html");
		item.ukey_author = r.getString("ukey_author");
		item.resource_url = r.getString("resource_url");
		item.replies_count = r.getInt("replies_count");
		item.recommends_count = r.getInt("recommends_count");
		item.id = r.getLong("id");
		item.is_replyable = r.getBoolean("is_replyable");
		item.is_stick = r.getBoolean("is_stick");
		item.is_digest = r.getBoolean("is_digest");
		return item;
	}
	
	public static class PostItem{
		public long id;
		public String url;
        public String title;
        public String date_created;
        public String date_last_replied;
        public String html;
        public String ukey_author;
        public String resource_url;
        public boolean is_replyable;
        public int replies_count;
        public int recommends_count;
		public Author author;
		public boolean is_stick;
		public boolean is_digest;
		@Override
		public String toString() {
			return "PostItem [id=" + id + ", url=" + url + ", title=" + title
					+ ", date_created=" + date_created
					+ ", date_last_replied=" + date_last_replied + ", html="
					+ html + ", ukey_author=" + ukey_author
					+ ", resource_url=" + resource_url + ", is_replyable="
					+ is_replyable + ", replies_count=" + replies_count
					+ ", recommends_count=" + recommends_count + ", author="
					+ author + "]";
		}
	}
	
	public static class RequestParam extends RequestBaseParam{
		public RequestParam() {
			super(PageManager.PAGE_TYPE_GROUP_POST);
		}
		/**
		 * Appended as-is after "group_id=" in the request URL.
		 */
		public String groupId;
	}
	
	public static class GroupInfo{
		public  boolean is_member;
		public  boolean is_indexable;
		public  boolean is_publicly_readable;
		public  boolean is_membership_applied;
		public  boolean is_application_required;
		public  int posts_count;
		public  int id;
		public  int members_count;
		public  String icon_large;
		public  String icon_small;
		public  String name;
		public  String level;
		public  String url;
		public  String introduction_summary;
		
		/**
		 * Reads the first element of the "result" array. An empty or null stream throws before any
		 * parsing, and any missing key throws from the JSON getters. The "icon" object must carry
		 * both "large" and "small".
		 */
		public void fromStream(String stream) throws Exception{
			if(stream == null || stream.length() == 0){
				throw new Exception("fromStream() Empty stream.");
			}
			JSONObject obj = new JSONObject(stream).getJSONArray("result").getJSONObject(0);
			if(obj == null){
				throw new Exception("fromStream() Empty result.");
			}
			is_member = obj.getBoolean("is_member");
			is_indexable = obj.getBoolean("is_indexable");
			is_publicly_readable = obj.getBoolean("is_publicly_readable");
			is_membership_applied = obj.getBoolean("is_membership_applied");
			is_application_required = obj.getBoolean("is_application_required");
			posts_count = obj.getInt("posts_count");
			id = obj.getInt("id");
			members_count = obj.getInt("members_count");
			icon_large = obj.getJSONObject("icon").getString("large");
			icon_small = obj.getJSONObject("icon").getString("small");
			name = obj.getString("name");
			level = obj.getString("level");
			url = obj.getString("url");
			introduction_summary = obj.getString("introduction_summary");
		}
	}
}
