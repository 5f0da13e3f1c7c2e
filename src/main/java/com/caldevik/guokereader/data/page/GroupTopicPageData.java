/*
 * Loads one page of replies to a group post from a JSON API into TopicItem entries. getFromRemote
 * turns the post id and the 1-based page number into offset and limit parameters. parse copies the
 * response's paging metadata, then appends one TopicItem per reply to result. Nothing is cached,
 * since getFromLocal returns null and save does nothing.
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
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTopicPageData implements IPageData {
	
	public static final String REQUEST_URL = "http://apis.guokr.com/group/post_reply.json?retrieve_type=by_post&post_id=";
	public static final int REQUEST_POST_COUNT = 50;
	
	public String now;
    public boolean ok;
    public int limit;
    public long offset;
    public long total;
    
    public ArrayList<TopicItem> result = new ArrayList<GroupTopicPageData.TopicItem>();
    
    public GroupTopicPageData() {
	}
	
	@Override
	public void log() {
	}
	
	public String getDescription(){
		return "GroupTopicPageData";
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
		String topicId = r.topicId;
		// Page 1 gives offset 0 and page 2 gives offset 50.
		String str = "&offset=" + ((r.page - 1) * REQUEST_POST_COUNT);
		manager.getPages(REQUEST_URL + topicId + str + "&limit=" + REQUEST_POST_COUNT, null, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param) {
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		// status becomes 1 only after the loop finishes, so a JSONException reports 0 while
		// keeping replies already appended. Only JSONException is caught here; other runtime
		// exceptions, such as one from substring on a short date, propagate to the caller.
		int status = 0;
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
				TopicItem item = new TopicItem();
				item.author = Author.parse(r.getJSONObject("author"));
				item.url = r.getString("url");
				item.date_created = r.getString("date_created");
				// A value shaped like "yyyy-MM-ddTHH:mm:ss..." becomes "yyyy-MM-dd HH:mm".
				item.date_created = item.date_created.replace('T', ' ');
				item.date_created = item.date_created.substring(0, 16);
				item.html = r.getString("html");
				item.id = r.getLong("id");
				item.likings_count = r.getInt("likings_count");
				result.add(item);
				debug("parse", "Found Topic : " + item.toString());
			}
			status = 1;
		} catch (JSONException e) {
			debug("parse", "exception " + e.getMessage());
		}
		return status;
	}
	
	public static class TopicItem{
		public long id;
		public String url;
        public String date_created;
        public String html;
        public int likings_count;
		public Author author;
		public TopicItem() {
		}
		@Override
		public String toString() {
			return "TopicItem [id=" + id + ", url=" + url + ", date_created="
					+ date_created + ", html=" + html + ", author=" + author
					+ "]";
		}
	}
	
	public static class RequestParam extends RequestBaseParam{
		public RequestParam() {
			super(PageManager.PAGE_TYPE_GROUP_TOPIC);
		}
		/**
		 * Appended as-is after "post_id=" in the request URL.
		 */
		public String topicId;
	}
}
