package com.caldevik.common.page;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 页面数据 : PageManager creates one per request type and drives it through these calls.
 */
public interface IPageData {

	String getDescription();

	/**
	 * Runs on a worker thread; null means nothing could be loaded.
	 */
	IPageData getFromLocal(PageManager manager, Object param);

	void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback);

	/**
	 * Returns 1 when the page was parsed.
	 */
	int parse(PageManager manager, String stream, Object param, List<Cookie> cookies);

	void save(PageManager manager, Object param);

	void log();
}
