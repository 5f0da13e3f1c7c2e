/*
 * Scrapes the group ranking page into RankItem rows, and can also walk the popular ranking pages
 * in turn, writing each page's rows to a text file. In normal use PageManager calls getFromRemote
 * with a rank type and a page, then parse appends rows to ranks; there is no local cache.
 * dumpAllGroups chains requests: each callback parses its page, writes the file and only then
 * requests the next page. Pages are therefore fetched strictly in order, and any failure stops the
 * chain.
 */
package com.caldevik.guokereader.data.page;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GroupRankPageData implements IPageData {
	
	public static final String REQUEST_URL = "http://www.guokr.com/group/rank/";
	
	public ArrayList<RankItem> ranks;
	
	public GroupRankPageData() {
		super();
		ranks = new ArrayList<GroupRankPageData.RankItem>();
	}
	
	@Override
	public void log() {
	}
	
	public String getDescription(){
		return "GroupRankPageData";
	}

	private void debug(String fun, String message) {
		Util.Log(getDescription(), fun + "() => " + message);
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		return null;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback) {
		RequestParam r = (RequestParam) param;
		// The type string becomes a path segment. Only the "popular" type adds a page query, so
		// other types fetch a single page. r.type must not be null, because equals is called on
		// it.
		String url = REQUEST_URL + r.type;
		if(r.type.equals("popular") && r.page != 1){
			url += "/?page=" + r.page;
		}
		
		// An empty header map is passed here, while dumpAllGroups sets an Accept header.
		HashMap<String, String> headers = new HashMap<String, String>();
		
		manager.getPages(url, headers, false, callback);
	}
	
	/**
	 * The chain continues through the request callback rather than the call stack. Starting at 1
	 * fetches, parses and saves pages 1 through 13, and the guard returns once page 14 is
	 * requested.
	 */
	public void dumpAllGroups(final PageManager manager, final int page){
		if(page > 13){
			return;
		}
		String url = REQUEST_URL + "popular/?page=" + page;
		debug("dumpAllGroups", "dump page => " + page);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		
		manager.getPages(url, headers, false, new PageManager.RequestCallback() {
			@Override
			public void onResult(Object task, long result, Object extend) {
				// The callback's extend argument carries the response body. A null or empty body
				// is treated as an HTTP failure and ends the chain.
				String str = (String)extend;
				if(str == null || str.length() == 0){
					debug("dumpAllGroups", "dump page => " + page + " http failed.");
					return;
				}
				//success
				int p = parse(manager, str, null, null);
				if(p == 0){
					debug("dumpAllGroups", "dump page => " + page + " parse failed.");
					return;
				}
				dumpToFile(page, ranks);
				debug("dumpAllGroups", "dump page => " + page + " save finished.");
				dumpAllGroups(manager, page + 1);
			}
		});
	}
	
	/**
	 * Writes one line per row, as groupId,title,image, into a file named ranks_<page>.txt.
	 */
	private void dumpToFile(int page, ArrayList<RankItem> ranks){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < ranks.size(); ++i){
			sb.append(ranks.get(i).groupId + ",");
			sb.append(ranks.get(i).title + ",");
			sb.append(ranks.get(i).image + "\n");
		}
		String fileName = "ranks_" + page;
		saveToFile(fileName, sb.toString().getBytes());
	}
	
	/**
	 * Returns true only after the whole byte array was written; any exception is logged and gives
	 * false. The finally block closes the stream even when write fails.
	 */
	private boolean saveToFile(String fileName, byte[] data){
		boolean result = false;
		try {
			String sdcardPath = "/mnt/sdcard/";
			File file = new File(sdcardPath + fileName + ".txt");
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			debug("dumpAllGroups", "save path is : " + file.getPath());
			
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data, 0, data.length);
			} finally {
				fos.close();
			}
			result = true;
		} catch (Exception e) {
			debug("dumpAllGroups", "save exception " + fileName + " " + e);
		}
		return result;
	}

	@Override
	public void save(PageManager manager, Object param) {
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		
		long ts = System.currentTimeMillis();
		
		Document document = Jsoup.parse(stream);
		Element ranksNode;
		try {
			// Each child of the first "ranks" element is one row. The row's first child holds the
			// rank number, the group link with its icon and the title, and its second child holds
			// the member count and the join button.
			ranksNode = document.getElementsByClass("ranks").first();
			if(ranksNode == null || ranksNode.childNodeSize() == 0){
				throw new Exception("No ranks node.");
			}
			Elements children = ranksNode.children();
			for(Element e : children){
				RankItem rankItem = new RankItem();
				rankItem.rankNum = e.child(0).child(0).text();
				rankItem.groupId = e.child(0).child(1).attr("data-group_id");
				rankItem.image = e.child(0).child(1).child(0).attr("src");
				// Swaps the icon URL's size token, so ".../24x24/x.png" becomes ".../48x48/x.png".
				rankItem.image = rankItem.image.replace("24x24", "48x48");
				rankItem.title = e.child(0).child(2).text();
				rankItem.groupMembers = e.child(1).child(0).text();
				String joinText = e.child(1).child(1).text();
				// join becomes true when the button text does not contain "加入"; otherwise it keeps
				// the default false.
				if(!joinText.contains("加入")){
					rankItem.join = true;
				}
				ranks.add(rankItem);
				debug("parse", "Found " + rankItem);
			}
		} catch (Exception e) {
			debug("parse", "exception => " + e);
			return 0;
		}
		debug("parse", "time => " + (System.currentTimeMillis() - ts));
		return 1;
	}
	
	public static class RankItem{
		public String rankNum;
	    public String groupId;
	    public String image;
	    public String title;
	    public String groupMembers;
	    public boolean join;
		@Override
		public String toString() {
			return "RankItem [rankNum=" + rankNum + ", groupId=" + groupId
					+ ", image=" + image + ", title=" + title
					+ ", groupMembers=" + groupMembers + ", join=" + join + "]";
		}
	}
	
	public static class RequestParam extends RequestBaseParam{
		public RequestParam() {
			super(PageManager.PAGE_TYPE_GROUP_RANK);
		}
		public String type;
	}

}
