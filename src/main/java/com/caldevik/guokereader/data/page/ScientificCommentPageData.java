/*
 * Loads an article's comments either from local storage or from a JSON API, and stores freshly
 * fetched ones. getFromLocal queries stored comments for the article and page and reports them as
 * one block starting at offset 0. getFromRemote requests up to 999 comments per page, and parse
 * hands the body to Comment.parseList. save queues the parsed list for asynchronous storage and
 * reads result, which is null after a failed parse.
 */
package com.caldevik.guokereader.data.page;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.guokereader.data.Comment;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class ScientificCommentPageData implements IPageData {

	public static final String TAG = ScientificCommentPageData.class.getSimpleName();
	
	public static final String URL_SITE_COMMENTS = "http://m.guokr.com/apis/minisite/article_reply.json?";
	public static final int COMMENTS_COUNT_PER_PAGE = 999;
	
	public Comment.CommentResult result;
	
	@Override
	public void log() {
	}
	
	@Override
	public String getDescription(){
		return TAG;
	}

	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		RequestParam rr = (RequestParam) param;
		Comment.CommentResult commentResult = Comment.queryEx(manager.getExManager().getDataManager(),
				rr.articleId, rr.page, 99999L);
		
		ScientificCommentPageData pageData = new ScientificCommentPageData();
		pageData.result = commentResult;
		// Local results are treated as one complete set: offset is 0 and total equals the number
		// of comments returned.
		pageData.result.offset = 0;
		pageData.result.total = pageData.result.result.size();
		return pageData;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback) {
		RequestParam r = (RequestParam) param;
		String articleId = "article_id=" + r.articleId;
		// Page 1 gives offset 0 and page 2 gives offset 999.
		String offset = "&offset=" + ((r.page - 1) * COMMENTS_COUNT_PER_PAGE);
		manager.getPages(URL_SITE_COMMENTS + articleId + offset + 
				"&limit=" + COMMENTS_COUNT_PER_PAGE + "&desc=false&retrieve_type=by_article",
				null, false, callback);
	}

	@Override
	public void save(PageManager manager, Object param) {
		manager.getExManager().getDataManager().asyncSave(DataManager.TYPE_COMMENTS_LIST, result.result);
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		RequestParam r = (RequestParam) param;
		result = Comment.parseList(stream, r.articleId);
		// A null result from parseList maps to 0, and anything else maps to 1.
		return result == null ? 0 : 1;
	}
	
	public static class RequestParam extends RequestBaseParam{
		public RequestParam() {
			super(PageManager.PAGE_TYPE_SITE_COMMENT);
		}
		public long articleId;
	}

}
