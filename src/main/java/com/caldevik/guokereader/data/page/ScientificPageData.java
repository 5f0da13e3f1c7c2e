/*
 * Loads paged lists of article summaries from a remote API and builds Summary objects with nested
 * Subject, Author, Channel and Minisite parts. `getFromRemote` derives the retrieve type, key
 * filter, offset and limit from the RequestParam. `parse` reads the response envelope, then turns
 * each result entry into a Summary, and each Summary checks the History store for its own
 * collected flag. Only page 1 is cached: `save` writes the whole object as Gson JSON into a
 * settings store, and `getFromLocal` reads it back, both using a key built from the description,
 * `what` and `key`.
 */
package com.caldevik.guokereader.data.page;

import com.google.gson.Gson;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.History;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScientificPageData implements IPageData {
	public static class RequestParam extends RequestBaseParam {
		public RequestParam() {
			super(PageManager.PAGE_TYPE_SITE_SUMMARY);
		}
		
		public String what;
		public String key;	
	}
	
	public static final String REQUEST_URL = "http://www.guokr.com/apis/minisite/article.json?retrieve_type=";
	public static final int REQUEST_COUNT = 20;
	
	/**
	 * Yields 0 when the key is absent, so optional counts default instead of throwing.
	 */
	public static int getJsonInt(JSONObject object, String key) throws Exception {
		if(object.has(key)) {
			return object.getInt(key);
		} else {
			return 0;
		}
	}
	
	/**
	 * Yields an empty string when the key is absent.
	 */
	public static String getJsonString(JSONObject object, String key) throws Exception {
		if(object.has(key)) {
			return object.getString(key);
		} else {
			return "";
		}
	}
	
	/**
	 * Treats an absent key and an explicit JSON null alike, returning null for both.
	 */
	public static JSONObject getJsonObject(JSONObject object, String key) throws Exception {
		if(object.has(key)) {
			if(object.isNull(key)) {
				return null;
			}
			return object.getJSONObject(key);
		} else {
			return null;
		}
	}
	
	public static class Summary {
		public String image;
		public boolean is_replyable;
		/**
		 * Starts empty, so it stays an empty list when the response has no channels.
		 */
		public ArrayList<Channel> channels = new ArrayList<Channel>();
		public String preface;
		public long id;
		public Subject subject;
		public String copyright;
		public Author author;
		public String image_description;
		public boolean is_show_summary;
		public String minisite_key;
		public String image_info_url;
		public int image_info_width;
		public int image_info_height;
		public String subject_key;
		public Minisite minisite;
		public String tags[];
		public boolean is_author_external;
		public int recommends_count;
		public int replies_count;
		public String date_modified;
		public String title_hide;
		public String url;
		public String title;
		public String summary;
		public String ukey_author;
		public String date_published;
		public String resource_url;
		public String date_created;
		public String small_image;
		public boolean collected;
		
		@Override
		public String toString() {
			return "Summary [image=" + image + ", is_replyable=" + is_replyable
					+ ", channels=" + channels + ", preface=" + preface
					+ ", id=" + id + ", subject=" + subject + ", copyright="
					+ copyright + ", author=" + author
					+ ", image_description=" + image_description
					+ ", is_show_summary=" + is_show_summary
					+ ", minisite_key=" + minisite_key + ", image_info_url="
					+ image_info_url + ", image_info_width=" + image_info_width
					+ ", image_info_height=" + image_info_height
					+ ", subject_key=" + subject_key + ", minisite="
					+ minisite + ", tags=" + Arrays.toString(tags)
					+ ", is_author_external=" + is_author_external
					+ ", recommends_count=" + recommends_count
					+ ", replies_count=" + replies_count + ", date_modified="
					+ date_modified + ", title_hide=" + title_hide + ", url="
					+ url + ", title=" + title + ", summary=" + summary
					+ ", ukey_author=" + ukey_author + ", date_published="
					+ date_published + ", resource_url=" + resource_url
					+ ", date_created=" + date_created + ", small_image="
					+ small_image + "]";
		}

		/**
		 * Most fields are read with getString, getInt or getBoolean, which throw when a key is
		 * missing. One incomplete entry therefore aborts this constructor, and in parse the rest
		 * of the page as well. Only channels, author, minisite and tags are optional.
		 */
		public Summary(JSONObject resultObj, PageManager manager) throws Exception {
			if (resultObj == null) {
				throw new Exception("Summary() Empty result.");
			}
			image = resultObj.getString("image");
			is_replyable = resultObj.getBoolean("is_replyable");
			if (resultObj.has("channels")) {
				JSONArray channels_json = resultObj.getJSONArray("channels");
				for(int ic = 0; ic < channels_json.length(); ic++) {
					JSONObject channel_json = channels_json.getJSONObject(ic);
					Channel channel = new Channel().fromJSON(channel_json);
					this.channels.add(channel);
				}
			}
			
			preface = resultObj.getString("preface");
			id = resultObj.getInt("id");
			// getJSONObject throws when the key is missing, so a subject object is required here.
			JSONObject subjectObject = resultObj.getJSONObject("subject");
			if (subjectObject != null) {
				subject = new Subject().fromJSON(subjectObject);
			} 
			copyright = resultObj.getString("copyright");
			if (resultObj.has("author")) {
				JSONObject author_json = resultObj.getJSONObject("author");
				this.author = new Author().fromJSON(author_json);
			} 
			image_description = resultObj.getString("image_description");
			is_show_summary = resultObj.getBoolean("is_show_summary");
			minisite_key = resultObj.getString("minisite_key");
			// image_info and its url, width and height are all required.
			JSONObject image_info = resultObj.getJSONObject("image_info");
			image_info_url = image_info.getString("url");
			image_info_width = image_info.getInt("width");
			image_info_height = image_info.getInt("height");
			subject_key = resultObj.getString("subject_key");
			// isNull is true both for a missing key and for JSON null, so minisite stays null in
			// either case.
			if (!resultObj.isNull("minisite")) {
				JSONObject minisite_json = resultObj.getJSONObject("minisite");
				minisite = new Minisite().fromJSON(minisite_json);
			}
			// When tags is absent the array stays null rather than empty.
			if (resultObj.has("tags")) {
				JSONArray tags_json = resultObj.getJSONArray("tags");
				tags = new String[tags_json.length()];
				for (int i = 0; i < tags.length; i++) {
					tags[i] = tags_json.getString(i);
				}
			}
			// Takes the first 16 characters and turns the "T" separator into a space, so
			// "YYYY-MM-DDThh:mm:ss..." becomes "YYYY-MM-DD hh:mm". Shorter input throws.
			date_published = resultObj.getString("date_published").substring(0, 16);
			date_published = date_published.replace("T", " ");
			replies_count = resultObj.getInt("replies_count");
			is_author_external = resultObj.getBoolean("is_author_external");
			recommends_count = resultObj.getInt("recommends_count");
			title_hide = resultObj.getString("title_hide");
			date_modified = resultObj.getString("date_modified");
			url = resultObj.getString("url");
			title = resultObj.getString("title");
			small_image = resultObj.getString("small_image");
			summary = resultObj.getString("summary");
			ukey_author = resultObj.getString("ukey_author");
			date_created = resultObj.getString("date_created");
			resource_url = resultObj.getString("resource_url");
			// The History key is TYPE_SITE_ITEM, a colon and the summary id, so id 42 gives
			// TYPE_SITE_ITEM followed by ":42". collected is true only when such a record exists
			// and its collected value is 1.
			History history = History.load(manager.getExManager().getDataManager(), History.TYPE_SITE_ITEM+":"+String.valueOf(id), History.TYPE_SITE_ITEM);
			if(history != null && history.collected == 1) {
				this.collected = true;
			} else {
				this.collected = false;
			}
		}
	}

	
	public static class Subject {
		public int articles_count;
		public String url;
		public String date_created;
		public String name;
		public String key;
		/**
		 * Fills this instance and returns it, so it can be chained on `new Subject()`; null input
		 * returns null instead.
		 */
		public Subject fromJSON(JSONObject object) throws Exception {
			if(object == null) return null;
			this.url = object.getString("url");
			this.date_created = object.getString("date_created");
			this.name = object.getString("name");
			this.key = object.getString("key");
			this.articles_count = object.getInt("articles_count");
			return this;
		}
	}

	public static class Author {
		public int followers_count;
		public String ukey;
		public String nickname;
		public String title;
		public String avatar_large;
		public String avatar_normal;
		public String avatar_small;
		public String url;
		public String gender;
		public String resource_url;
		/**
		 * The top-level fields fall back to defaults through the helpers, but the avatar object
		 * and its large, normal and small entries are required.
		 */
		public Author fromJSON(JSONObject object) throws Exception {
			if(object == null) return null;
			this.followers_count = getJsonInt(object, "followers_count");
			this.ukey = getJsonString(object, "ukey");
			this.nickname = getJsonString(object, "nickname");
			this.title = getJsonString(object, "title");
			this.url = getJsonString(object, "url");
			this.gender = getJsonString(object, "gender");
			this.resource_url = getJsonString(object, "resource_url");
			JSONObject avatar_json = object.getJSONObject("avatar");
			this.avatar_large = avatar_json.getString("large");
			this.avatar_normal = avatar_json.getString("normal");
			this.avatar_small = avatar_json.getString("small");
			return this;
		}
	}

	public static class Channel {
		public String name;
		public String url;
		public String key;
		public String date_created;
		public int articles_count;
		public Channel fromJSON(JSONObject object) throws Exception {
			if(object == null) return null;
			this.name = object.getString("name");
			this.url = object.getString("url");
			this.key = object.getString("key");
			this.key = object.getString("key");
			this.date_created = object.getString("date_created");
			this.articles_count = object.getInt("articles_count");
			return this;
		}
	}

	public static class Minisite {
		public String date_created;
		public String icon;
		public String introduction;
		public String key;
		public String url;
		public String name;
		public Minisite fromJSON(JSONObject object) throws Exception {
			if(object == null) return null;
			this.name = object.getString("name");
			this.url = object.getString("url");
			this.introduction = object.getString("introduction");
			this.key = object.getString("key");
			this.date_created = object.getString("date_created");
			this.icon = object.getString("icon");
			return this;
		}
	}
	
	/**
	 * Envelope values copied from the response by parse.
	 */
	public String now;
	public boolean ok;
	public int limit;
	public long offset;
	public long total;
	/**
	 * parse appends to this list without clearing it first.
	 */
	public ArrayList<Summary> result = new ArrayList<Summary>();
	
	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		// Stays null unless page 1 was requested and something was stored for it.
		ScientificPageData cached = null;
		RequestParam r = (RequestParam) param;
		if(r.page == 1) {
			Gson gson = new Gson();
			// The key joins the description, `what` and `key`, so what "channel" with a null key
			// gives "ScientificPageDatachannelnull"; save builds the same key.
			String json = manager.getExManager().getConfigureManager().getStringSetting(getDescription()+r.what+r.key, "key", "");
			if(json.length() != 0) {
				cached = gson.fromJson(json, ScientificPageData.class);
			}
		}
		return cached;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param,
			PageManager.RequestCallback callback) {
		RequestParam r = (RequestParam) param;
		StringBuilder url = new StringBuilder(REQUEST_URL);
		// A channel request without a key falls back to by_subject; otherwise the type is "by_"
		// plus `what`, e.g. what "subject" with key "x" gives "by_subject&subject_key=x".
		if(r.what.equals("channel") && (r.key == null || r.key.length() == 0)) {
			url.append("by_subject");
		} else {
			url.append("by_"+r.what);
		}
		if(r.key != null && r.key.length() != 0) {
			url.append("&"+r.what+"_key="+r.key);
		}
		
		// Page 1 is offset 0, page 2 is 20, page 3 is 40, each with limit 20.
		int offset = (r.page - 1) * REQUEST_COUNT;
		// Page 0 or a negative page would give a negative offset, so it is raised to 0.
		if(offset < 0) {
			offset = 0;
		}
		url.append("&offset="+offset);
		url.append("&limit="+REQUEST_COUNT);
		// These headers go with the request alongside the URL.
		HashMap<String, String> heads = new HashMap<String, String>();
		heads.put("Referer", "http://www.guokr.com/scientific/");
		heads.put("X-Requested-With", "XMLHttpRequest");
		manager.getPages(url.toString(), heads, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param) {
		RequestParam r = (RequestParam) param;
		// The whole object, envelope and result list included, is stored as JSON, but only for the
		// first page.
		if(r.page == 1) {
			Gson gson = new Gson();
			String str = gson.toJson(this);
			manager.getExManager().getConfigureManager().setStringSetting(getDescription()+r.what+r.key, "key", str);
		}
	}

	@Override
	public int parse(PageManager manager, String stream, Object param,
			List<Cookie> cookies) {
		// Any failure, including one inside a Summary constructor, is caught and logged, and 0 is
		// returned. Fields and summaries read before the failure stay set. 1 is returned only when
		// every entry parsed.
		try {
			JSONObject object = new JSONObject(stream);
			now = object.getString("now");
			ok = object.getBoolean("ok");
			limit = object.getInt("limit");
			offset = object.getLong("offset");
			total = object.getLong("total");
			JSONArray result_json = object.getJSONArray("result");
			for(int i = 0; i < result_json.length(); i++) {
				JSONObject summaryObj = result_json.getJSONObject(i);
				Summary summary = new Summary(summaryObj, manager);
				result.add(summary);
				// Uses Summary.toString to log every field of each parsed item.
				debug("parse", "Found Summary : "+ summary);
			}
			return 1;
		} catch (Exception e) {
			debug("parse","exception "+e.getMessage());
		}
		return 0;
	}
	
	public void debug(String func, String msg) {
		Util.Log(getDescription(), func+"() => "+msg);
	}
	
	@Override
	public String getDescription() {
		// This fixed name serves both as the log tag and as the prefix of the cache key.
		return "ScientificPageData";
	}

	@Override
	public void log() {
	}
}
