/*
 * Scrapes the group front page HTML into GroupItem entries and keeps the first page cached as a
 * JSON string setting. PageManager drives the cycle. getFromLocal returns the cached first page or
 * null, getFromRemote fetches the URL for the requested page, parse fills items from the returned
 * markup, and save writes the first page back. Only page 1 is read from or written to the cache,
 * so later pages come from the network. parse appends to items without clearing it.
 */
package com.caldevik.guokereader.data.page;

import com.google.gson.Gson;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.guokereader.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GroupMainPageData implements IPageData {
	
	public static final String REQUEST_URL = "http://www.guokr.com/group/";
	
	/**
	 * Filled by parseGroup and serialized whole by Gson in save, so any field added to this class
	 * or to GroupItem ends up in the cached JSON.
	 */
	public ArrayList<GroupItem> items = new ArrayList<GroupItem>();
	
	@Override
	public void log() {
		Util.Log("DataManager", "======== ReferPageData ========");
		Util.Log("DataManager", this.toString());
		Util.Log("DataManager", "============== END =============");
	}
	
	public String getDescription(){
		return "GroupMainPageData";
	}

	public void debug(String fun, String message) {
		Util.Log(getDescription(), fun + "() => " + message);
	}
	
	/**
	 * Walks each "gclear" row inside the first "titles" element. A row's first child holds the
	 * like count and post id, its second the title, the author and group info and the thumbnails,
	 * and its third the comment count. Throws when no "titles" element exists, and a row with too
	 * few children raises an index exception from child(). parse turns either case into a 0
	 * result.
	 */
	private void parseGroup(Document root) throws Exception{
		Elements es = root.getElementsByClass("titles");
		if(es == null || es.size() == 0){
			throw new Exception("no titles node.");
		}
		es = es.first().getElementsByClass("gclear");
		for(Element e : es){
			GroupItem item = new GroupItem();
			Element likeNode = e.child(0);
			item.like = likeNode.text();
			item.id = likeNode.attr("data-post_id");
			Element titleContentNode = e.child(1);
			item.title = titleContentNode.child(0).text();
			// Children 1, 2 and 4 of the info block are read as the author link, the group link
			// and the date; children 0 and 3 are not read. When the block is absent these fields
			// stay null.
			Element tempNode = titleContentNode.getElementsByClass("title-info").first();
			if(tempNode != null){
				item.author = tempNode.child(1).text();
				item.authorUrl = tempNode.child(1).attr("href");
				item.group = tempNode.child(2).text();
				item.groupId = tempNode.child(2).attr("data-group_id");
				item.date = tempNode.child(4).text();
			}
			Elements imageNodes = titleContentNode.getElementsByClass("title-img");
			if(imageNodes == null || imageNodes.size() == 0){
			
			}else{
				// The array is sized to all thumbnail nodes and filled from the front. i advances
				// only for nodes whose style carries a background URL.
				int i = 0;
				item.images = new String[imageNodes.size()];
				for(Element element : imageNodes){
					String temp = element.attr("style");
					if(temp == null || !temp.startsWith("background-image: url(")){
						continue;
					}
					// Drops the prefix and the closing parenthesis. For example,
					// "background-image: url(a/w/80/h/80)" gives "a/w/80/h/80", which the next
					// line rewrites to "a/w/120/h/120".
					temp = temp.substring("background-image: url(".length(), temp.length() - 1);
					item.images[i] = temp.replace("w/80/h/80", "w/120/h/120");
					++i;
				}
			}
			item.comments = e.child(2).text();
			
			debug("parseGroup", "Found Group : " + item.toString());
			
			items.add(item);
		}
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		// A null return means nothing local is available. That holds for every page other than 1
		// and for an empty stored string.
		GroupMainPageData data = null;
		RequestParam r = (RequestParam) param;
		if(r.page == 1){
			Gson gson = new Gson();
			// The setting is stored under this class's description with key "key". The empty
			// default makes the length check skip Gson when nothing has been saved.
			String str = manager.getExManager().getConfigureManager().getStringSetting(getDescription(), "key", "");
			if(str.length() != 0){
				data = gson.fromJson(str, GroupMainPageData.class);
			}
		}
		return data;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback) {
		RequestParam r = (RequestParam) param;
		String url = REQUEST_URL;
		// Page 1 uses the bare URL, while page 3 becomes ".../group/?page=3".
		if(r.page != 1){
			url += "?page=" + r.page;
		}
		manager.getPages(url, null, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param) {
		RequestParam r = (RequestParam) param;
		if(r.page == 1){
			Gson gson = new Gson();
			String str = gson.toJson(this);
			manager.getExManager().getConfigureManager().setStringSetting(getDescription(), "key", str);
		}
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		
		long ts = System.currentTimeMillis();
		
		Document document = Jsoup.parse(stream);
		
		try {
			parseGroup(document);
		} catch (Exception e) {
			Util.Log("parser ReferPageData exception => " + e);
			return 0;
		}
		
		Util.Log("parese ReferPageData time => " + (System.currentTimeMillis() - ts));
		
		return 1;
	}
	
	public static class GroupItem{
		public String id;
		public String title;
		public String[] images;
		public String author;
		public String authorUrl;
		public String group;
		public String groupId;
		public String date;
		public String like;
		public String comments;
		@Override
		public String toString() {
			return "GroupItem{id='" + id + '\'' +
					", title='" + title + '\'' +
					", images=" + Arrays.toString(images) +
					", author='" + author + '\'' +
					", authorUrl='" + authorUrl + '\'' +
					", group='" + group + '\'' +
					", groupId='" + groupId + '\'' +
					", date='" + date + '\'' +
					", like='" + like + '\'' +
					", comments='" + comments + '\'' +
					'}';
		}
	}
	
	public static class RequestParam extends RequestBaseParam{
		public RequestParam() {
			super(PageManager.PAGE_TYPE_GROUP_MAIN);
		}
	}

}
