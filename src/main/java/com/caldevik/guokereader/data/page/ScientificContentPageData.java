/*
 * Fetches a single article by its id from a remote JSON endpoint and parses it with Gson into an
 * Article held in `content`. It also keeps a local copy as a Content record whose text is that
 * article serialized back to JSON. `getFromRemote` builds the request URL from the id, `parse`
 * fills `content`, `save` stores it under the result's id, and `getFromLocal` rebuilds a page from
 * the stored record.
 */
package com.caldevik.guokereader.data.page;

import com.google.gson.Gson;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.guokereader.data.Content;
import com.caldevik.guokereader.data.result.content.Article;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class ScientificContentPageData implements IPageData{
	public Article content;

	public static class RequestParam extends RequestBaseParam {
		public RequestParam() {
			super(PageManager.PAGE_TYPE_SITE_CONTENT);
		}
		
		public String id;
	}
	
	public static final String REQUEST_URL = "http://apis.guokr.com/minisite/article/";
	
	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		// The param must be a RequestParam whose id is a decimal number, since Long.parseLong
		// throws on anything else.
		RequestParam r = (RequestParam) param;
		Content cached = Content.queryEx(manager
				.getExManager().getDataManager(), Long.parseLong(r.id));
		
		// A fresh object is returned even when nothing is cached or decoding fails; its content is
		// then left null.
		ScientificContentPageData contentPageData = new ScientificContentPageData();
		if(cached != null) {
			try {
				if (cached.content != null) {
					contentPageData.content = new Gson().fromJson(cached.content, Article.class);
				}
			} catch (Exception e) {
			}
		}
		return contentPageData;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param,
			PageManager.RequestCallback callback) {
		RequestParam r = (RequestParam) param;
		// For id "123" the URL ends in "article/123.json"; no extra headers are sent.
		manager.getPages(REQUEST_URL + r.id + ".json", null, false, callback);
	}
	
	@Override
	public void save(PageManager manager, Object param) {
		// Nothing is stored unless an article with a result was parsed, because the record's id is
		// taken from that result.
		if(content != null && content.getResult() != null) {
			Gson gson = new Gson();
			String str = gson.toJson(content);
			Content content2save = new Content();
			content2save.content = str;
			content2save.id = content.getResult().getId().intValue();
			manager.getExManager().getDataManager().asyncSave(DataManager.TYPE_CONTENT, content2save);
			
		}
	}

	@Override
	public int parse(PageManager manager, String stream, Object param,
			List<Cookie> cookies) {
		Gson g = new Gson();
		content = g.fromJson(stream, Article.class);
		// Returns 1 when Gson produced an article and 0 when it returned null, as it does for an
		// empty stream.
		return content == null ? 0 : 1;
	}

	@Override
	public void log() {
		
	}
	
	@Override
	public String getDescription() {
		return this.getClass().getSimpleName();
	}
}
