/*
 * Scrapes the group explore page of guokr.com rather than reading from the database. getFromRemote
 * builds the page URL from the request type and page number and asks PageManager to fetch it.
 * parse then runs Jsoup over the returned HTML, filling groups from the side-groups block and
 * explores from the titles list. getFromLocal returns null and save does nothing, so nothing is
 * kept locally.
 */
package com.caldevik.guokereader.data.page;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class GroupExplorePageData implements IPageData {

	public static class ExploreGroup {
		public String title;
		public String member;
		public String introduction;
		public String groupUrl;
		public String imageUrl;

		@Override
		public String toString() {
			return "ExploreGroup [title=" + title + ", member=" + member
					+ ", introduce=" + introduction + ", groupUrl=" + groupUrl
					+ ", imageUrl=" + imageUrl + "]";
		}

	}

	public static class ExploreItem {
		public String title;
		public String date;
		public String reply_num;
		public String post_url;
		public String author;
		public String groupUrl;
		public String groupTitle;
		public boolean best;

		@Override
		public String toString() {
			return "ExploreItem [title=" + title + ", date=" + date
					+ ", reply_num=" + reply_num + ", post_url=" + post_url
					+ ", author=" + author + ", groupUrl=" + groupUrl
					+ ", groupTitle=" + groupTitle + "]";
		}
	}

	public static class RequestParam extends RequestBaseParam {
		/**
		 * Appended directly to REQUEST_URL as a path segment.
		 */
		public String type;

		public RequestParam() {
			super(PageManager.PAGE_TYPE_GROUP_EXPLORER);
		}
	}

	public static final String REQUEST_URL = "http://www.guokr.com/group/explore/";

	/**
	 * parse never clears these lists, so repeated calls on one instance append to them.
	 */
	public ArrayList<ExploreItem> explores = new ArrayList<ExploreItem>();
	public ArrayList<ExploreGroup> groups = new ArrayList<ExploreGroup>();

	@Override
	public void log() {

	}

	@Override
	public String getDescription() {
		return "GroupExplorePageData";
	}

	private void debug(String fun, String message) {
		Util.Log(getDescription(), fun + "() => " + message);
	}

	@Override
	public IPageData getFromLocal(PageManager pageManager, Object extra) {
		return null;
	}

	@Override
	public void getFromRemote(PageManager pageManager, Object customParam,
			PageManager.RequestCallback callback) {
		RequestParam param = (RequestParam) customParam;
		// Example: type "t" with page 2 gives REQUEST_URL + "t/?page=2"; page 1 gets no query
		// string.
		String url = REQUEST_URL + param.type;
		if (param.page != 1) {
			url += "/?page=" + param.page;
		}

		HashMap<String, String> header = new HashMap<String, String>();
		// Asks the server for HTML, which parse expects.
		header.put("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		pageManager.getPages(url, header, false, callback);
	}

	@Override
	public void save(PageManager pageManager, Object customData) {

	}

	@Override
	public int parse(PageManager pageManager, String stream,
			Object customParam, List<Cookie> cookies) {
		long t1 = System.currentTimeMillis();
		Document doc = Jsoup.parse(stream);

		try {
			// group list
			Element root = doc.getElementsByClass("side-groups").first();
			// A missing or empty block is only logged; the explore list is still parsed.
			if (root == null || root.childNodeSize() == 0) {
				debug("parse", "no groups node.");
			} else {
				// Each child must contain an img, a gellipsis element and a span, and its first
				// child must be a link with title and href. If any is missing, a
				// NullPointerException is caught below and parse returns 0.
				for (Element r : root.children()) {
					ExploreGroup group = new ExploreGroup();
					group.imageUrl = r.getElementsByTag("img").first()
							.attr("src");
					group.introduction = r.getElementsByClass("gellipsis").first().text();
					group.member = r.getElementsByTag("span").first().text();
					group.title = r.child(0).attr("title");
					group.groupUrl = r.child(0).attr("href");

					groups.add(group);
					debug("parse", "Found group " + group);
				}
			}
			root = doc.getElementsByClass("titles").first();
			// Explore list.
			if (root == null || root.childNodeSize() == 0) {
				debug("parse", "no explore node.");
			} else {
				for (Element r : root.children()) {
					ExploreItem explore = new ExploreItem();
					Element temp;
					explore.date = r.getElementsByClass("post-time").first()
							.text();
					temp = r.getElementsByClass("post-reply_num").first();
					explore.reply_num = temp.text();
					temp = r.getElementsByClass("post-author").first().child(0);
					explore.groupUrl = temp.attr("href");
					explore.groupTitle = temp.text();
					temp = r.getElementsByClass("titles-txt").first();
					explore.post_url = temp.child(0).attr("href");
					explore.title = temp.child(0).text();
					// childNodeSize counts text nodes too, so any node beside the title link marks
					// the post as best.
					explore.best = temp.childNodeSize() != 1;

					explores.add(explore);
					debug("parse", "Found explore " + explore);
				}
			}
		} catch (Exception e) {
			debug("parse", "exception => " + e);
			// 0 reports failure and 1 success; items parsed before the exception stay in the
			// lists.
			return 0;
		}

		long t2 = System.currentTimeMillis();
		debug("parse", "time => " + (t2 - t1));
		return 1;
	}

}
