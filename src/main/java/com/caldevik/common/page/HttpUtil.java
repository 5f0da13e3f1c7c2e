/*
 * Sends HTTP requests asynchronously through one shared OkHttp client. The client's connect
 * timeout is PageManager.TIME_OUT milliseconds. getMethod builds a GET carrying PageManager's
 * User-Agent header and hands it to enqueue.
 */
package com.caldevik.common.page;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

/**
 * One OkHttp client for the whole app; callbacks arrive on OkHttp's own threads.
 */
public class HttpUtil {
	private static final OkHttpClient mClient = new OkHttpClient();

	static {
		// Runs once when the class loads, so the timeout is in place before any call can reach the
		// client.
		mClient.setConnectTimeout(PageManager.TIME_OUT, TimeUnit.MILLISECONDS);
	}

	public static void enqueue(Request request, Callback callback) {
		mClient.newCall(request).enqueue(callback);
	}

	public static void getMethod(String url, Callback callback) {
		enqueue(new Request.Builder().url(url).addHeader("User-Agent", PageManager.USER_AGENT).build(), callback);
	}
}
