/*
 * Loads page data either from local storage or over HTTP, parses fetched bodies and saves what
 * parsed. request gets a new IPageData from pageDataCreator for the page type. A local read runs
 * getFromLocal on a new thread. A network read hands the page data a RequestCallback, and the page
 * data calls back into this class's HTTP helpers. A body that comes back is parsed on one new
 * thread and, on success, saved on another. The async helpers share one AsyncHttpClient, whose
 * cookie store persists, and also read the configure manager's cookie string, so
 * setConfigureManager must run before any network request.
 */
package com.caldevik.common.page;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.caldevik.guokereader.data.page.GroupExplorePageData;
import com.caldevik.guokereader.data.page.GroupMainPageData;
import com.caldevik.guokereader.data.page.GroupPostsPageData;
import com.caldevik.guokereader.data.page.GroupRankPageData;
import com.caldevik.guokereader.data.page.GroupTopicPageData;
import com.caldevik.guokereader.data.page.HistoryPageData;
import com.caldevik.guokereader.data.page.ScientificCommentPageData;
import com.caldevik.guokereader.data.page.ScientificContentPageData;
import com.caldevik.guokereader.data.page.ScientificPageData;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class PageManager {
	
	public static String TAG = "PageManager";

	/**
	 * Set as the shared client's default in the constructor, and also added per request by
	 * getPagesEx, getPages, getByDefaultHttpClient and postByDefaultHttpClient.
	 */
	public static final String USER_AGENT		= "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.122 Safari/537.36";
	public static final String IMAGE_FOLDER		= "/mnt/sdcard/.com.caldevik.guokr/images/";
	
	/**
	 * In milliseconds: 6 * 1000 gives a 6000 ms timeout on the shared async client.
	 */
	public static final int TIME_OUT = 6 * 1000;

	/**
	 * These codes are the values of RequestBaseParam.type that pageDataCreator maps to page
	 * classes: site pages are 1 to 3, group pages 10 to 14 and history 15; any other value gives
	 * null.
	 */
	public static final int PAGE_TYPE_SITE_SUMMARY = 1;
	public static final int PAGE_TYPE_SITE_CONTENT = 2;
	public static final int PAGE_TYPE_SITE_COMMENT = 3;

	public static final int PAGE_TYPE_GROUP_MAIN = 10;
	public static final int PAGE_TYPE_GROUP_EXPLORER = 11;
	public static final int PAGE_TYPE_GROUP_RANK = 12;
	public static final int PAGE_TYPE_GROUP_TOPIC = 13;
	public static final int PAGE_TYPE_GROUP_POST = 14;
	
	public static final int PAGE_TYPE_HISTORY = 15;

	/**
	 * HTTP helpers report back through this interface; result is SUCCESS or FAILURE, except in
	 * postPages, which passes the HTTP status code, and extend carries the body String when one is
	 * delivered.
	 */
	public interface RequestCallback {
		
		public static final int 	SUCCESS 		= 0;
		public static final int 	FAILURE 		= 1;
		public static final int 	NOCHANGE 		= 2;

		void onResult(Object task, long result, Object extend);
		
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public interface IRequest {
		
		/**
		 * Codes for onLoadFinished: OK after a local load or a parse that returned 1, REMOTE_304,
		 * NETWORK_ERROR when offline, PARSE_ERROR for an empty or failed parse, LOAD_FAILED for a
		 * null local load or a failed fetch.
		 */
		public static final int	RESULT_OK				= 0;
		public static final int	RESULT_FAILED			= 1;
		public static final int	RESULT_REMOTE_304		= 2;
		public static final int	RESULT_NETWORK_ERROR	= 10;
		public static final int	RESULT_PARSE_ERROR		= 11;
		public static final int	RESULT_LOAD_FAILED		= 12;

		/**
		 * It can run on the caller's thread (offline, empty body), on a worker thread (local load,
		 * parse) or on whatever thread delivers the HTTP result (304, failure).
		 */
		void onLoadFinished(int result, RequestBaseParam param, IPageData data);
		
		/**
		 * Only the local path calls this; remote loads go straight to onLoadFinished.
		 */
		void onLoadStarted(RequestBaseParam param);
		
	}
	
	/**
	 * Each call builds a new object, so no two requests share parse state; for example, type 13
	 * gives a GroupTopicPageData and type 4 gives null.
	 */
	public IPageData pageDataCreator(int type) {
		IPageData data;
		
		switch(type) {
		case PAGE_TYPE_SITE_CONTENT:
			data = new ScientificContentPageData();
			break;
		case PAGE_TYPE_SITE_COMMENT:
			data = new ScientificCommentPageData();
			break;
		case PAGE_TYPE_SITE_SUMMARY:
			data = new ScientificPageData();
			break;
			
		case PAGE_TYPE_GROUP_MAIN:
			data = new GroupMainPageData();
			break;
		case PAGE_TYPE_GROUP_EXPLORER:
			data = new GroupExplorePageData();
			break;
		case PAGE_TYPE_GROUP_RANK:
			data = new GroupRankPageData();
			break;
		case PAGE_TYPE_GROUP_TOPIC:
			data = new GroupTopicPageData();
			break;
		case PAGE_TYPE_GROUP_POST:
			data = new	GroupPostsPageData();
			break;
			
		case PAGE_TYPE_HISTORY:
			data = new	HistoryPageData();
			break;
			
		default:
			data = null;
			break;
		}
		
		return data;
	}
	
	
	/**
	 * This is the same store attached to the async client, so it holds cookies set by responses to
	 * requests made through that client.
	 */
	public List<Cookie> getCookies() {
		return myCookieStore.getCookies();
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private Context 			mContext;
	/**
	 * Also used for its underlying HttpClient in getsync and by the post, get and delete
	 * pass-throughs.
	 */
	public AsyncHttpClient mAsyncClient;
	/** async-http keeps a handler only weakly once the answer is read, so each is held here until it has run. */
	private final Set<AsyncHttpResponseHandler> mHandlers = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
	/**
	 * A snapshot of its cookies is passed to each parse in getPageFromRemote.
	 */
	private PersistentCookieStore	myCookieStore;
	private ExManager		mExManager;
	/**
	 * Set after construction through setConfigureManager; it supplies the connectivity flag and
	 * the Cookie header string.
	 */
	private ConfigureManager	mConfigureManager;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public PageManager(Context context, ExManager exManager) {
		mContext = context;
		mExManager = exManager;
		
		mAsyncClient = new AsyncHttpClient();
		mAsyncClient.setUserAgent(USER_AGENT);
		mAsyncClient.setTimeout(TIME_OUT);
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		myCookieStore = new PersistentCookieStore(MainApplication.getContext());
		mAsyncClient.setCookieStore(myCookieStore);
		/////////////////////////////////////////////////////////////////////////////////////////////////////
		
	}
	
	public ExManager getExManager() {
		return mExManager;
	}
	
	
	public void setConfigureManager(ConfigureManager mgr) {
		mConfigureManager = mgr;
	}
	
	
	/**
	 * The source is chosen by param.from; any value other than FROM_LOCAL or FROM_NETWORK starts
	 * nothing, and the callback is then never called.
	 */
	public void request(final RequestBaseParam param, IRequest request) {
		
		final IPageData pageData = pageDataCreator(param.type);
		final IRequest callback = request;
		
		debug("request", pageData.getDescription());
		
		if(param.from == RequestBaseParam.FROM_LOCAL) {
			getPageFromLocal(pageData, param, callback);
		} else if(param.from == RequestBaseParam.FROM_NETWORK) {
			getPageFromRemote(pageData, param, callback);
		}
		
	}
	
	/**
	 * Every call starts its own thread, so concurrent local loads do not queue behind each other,
	 * and callers must not expect results in request order.
	 */
	private void getPageFromLocal(final IPageData pageData, final RequestBaseParam param, final IRequest cb) {
		
		final IRequest callback = cb;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				
				String description = pageData.getDescription();
				debug("getPageFromLocal : " + description, "getData from local.");
				long ts;
				
				ts = System.currentTimeMillis();
		        // Both callbacks run on this worker thread, not on the caller's thread.
		        if(callback != null) {callback.onLoadStarted(param);}

		        // The object returned here, not the pageData argument, goes to onLoadFinished;
		        // null turns into RESULT_LOAD_FAILED with a null data argument.
		        IPageData localPageData = pageData.getFromLocal(PageManager.this, param);
		        
		        Util.Log("load " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
				
				int ret = IRequest.RESULT_OK;
				if(localPageData == null) {
					debug("getPageFromLocal : " + description, "localPageData is null.");
					ret = IRequest.RESULT_LOAD_FAILED;
				}
				else
				{
					debug("getPageFromLocal : " + description, "localPageData : " + localPageData.toString());
				}
				
				if(callback != null) { callback.onLoadFinished(ret, param, localPageData); }
			}
		});
		t.start();
		
	}
	
	private void getPageFromRemote(final IPageData pageData, final RequestBaseParam param, final IRequest cb) {
		
		String description = pageData.getDescription();
		debug("getPageFromRemote : " + description, "getData from remote.");

		// When offline, the result is reported at once on the calling thread and no request is
		// started.
		if(!mConfigureManager.getNetworkConnected()) {
			// 无网络
			debug("getPageFromRemote :  " + description, "network error, return");
			if(cb != null) { cb.onLoadFinished(IRequest.RESULT_NETWORK_ERROR, param, pageData); }
			return;
		}
		
		final String debugString = description;
		final IRequest callback = cb;
		
		// Captured before the fetch so that onResult can log how long the round trip took.
		final long ts = System.currentTimeMillis();
		
		RequestCallback requestCallback = new RequestCallback() {
			
			@Override
			public void onResult(Object task, long result, Object extend) {
				
		        Util.Log("getPageFromRemote :  " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
				
				// A 304 is passed on with the same empty pageData, and a failure as a failed load.
				// Any other result is treated as a body, and extend must then be the response String.
				if(result == 304) {
					debug("getPageFromRemote : " + debugString, "remote 304.");
					if(callback != null) {callback.onLoadFinished(IRequest.RESULT_REMOTE_304, param, pageData);}
				} else if(result == RequestCallback.FAILURE) {
					debug("getPageFromRemote : " + debugString, "remote failed.");
					if(callback != null) {callback.onLoadFinished(IRequest.RESULT_LOAD_FAILED, param, pageData);}
				} else {
					debug("getPageFromRemote : " + debugString, "remote " + result);

					// 交给解析线程
					parserPage(pageData, (String) extend, param, myCookieStore.getCookies(), callback);
				}
				
			}
		};
		
		// The page data chooses the URL and the helper. The load finishes only when that helper
		// calls requestCallback.onResult.
		pageData.getFromRemote(this, param, requestCallback);
		
	}

	/**
	 * Every log line has the form "fun() => param" under TAG.
	 */
	public void debug(String fun, String param) {
		Util.Log(TAG, fun + "() => " + param);
	}

	/**
	 * Headers are added in a fixed order: the caller's, then User-Agent, Accept, Accept-Encoding
	 * and Accept-Language, then the Cookie header when useCookie is true. They go through the
	 * array overload of get.
	 */
	public void getPagesEx(String url, HashMap<String, String> headers, final boolean useCookie, final RequestCallback callback) {
		Util.Log(TAG, "getPages() => " + url);
		// The headers go with this request only, not onto the shared client.
		ArrayList<Header> requestHeaders = new ArrayList<Header>();
		if (headers!= null) {
			Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator(); 
			while (iter.hasNext()) { 
			    Map.Entry<String, String> entry = iter.next(); 
			    String key = entry.getKey(); 
			    String val = entry.getValue(); 

			    requestHeaders.add(new BasicHeader(key,val));
			    Util.Log(TAG, "getPages() add to header => " + key + ":" + val);
			}
		}
		
		// 添加 user-agent
		requestHeaders.add(new BasicHeader("User-Agent", USER_AGENT));
		requestHeaders.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"));
		
		requestHeaders.add(new BasicHeader("Accept-Encoding", "gzip"));
		requestHeaders.add(new BasicHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6"));
		////////////////
		//cookies
		if(useCookie)
		{
			Util.Log(TAG, "getPages() use cookie");
			// The cookie is added here, and get below is given useCookie false, so the request
			// carries only this one Cookie header.
			requestHeaders.add(new BasicHeader("Cookie", mConfigureManager.getCookies()));
		}
		////////////////
		get(url, callback, "getPages()", false, requestHeaders.toArray(new Header[0]));
	}
	
	public void getPages(String url, HashMap<String, String> headers, final boolean useCookie, final RequestCallback callback) {
		Util.Log(TAG, "getPages() => " + url);
		
		// 添加 user-agent
		Request.Builder builder = new Request.Builder()
				.url(url)
				.addHeader("User-Agent", USER_AGENT)
				.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
				.addHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
		// The caller's headers replace the ones above of the same name.
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.header(entry.getKey(), entry.getValue());
			}
		}
		// Cookie is set last, so it replaces any Cookie entry the caller passed in headers.
		if (useCookie) {
			builder.header("Cookie", mConfigureManager.getCookies());
		}
		Request request = builder.build();
		
		HttpUtil.enqueue(request, new Callback() {
			
			@Override
			public void onFailure(Request failedRequest, IOException e) {
				Util.Log(TAG, "onResponse() exception => " + e.getMessage());
				// The callback is called without a null check: FAILURE on failure, and SUCCESS with the
				// body string on success; an error status is a failure too.
				callback.onResult(null, RequestCallback.FAILURE, null);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				// The body can be read only once, so it is kept in body for both the log and
				// the callback.
				String body = response.body().string();
				
				Util.Log(TAG, "onResponse() code => " + response.code());
				Util.Log(TAG, "onResponse() content => " + body);
				
				callback.onResult(null, response.isSuccessful() ? RequestCallback.SUCCESS : RequestCallback.FAILURE, response.isSuccessful() ? body : null);
			}
		});
	}
	
	/**
	 * The success path passes the raw HTTP status as result, not SUCCESS. getPageFromRemote will
	 * therefore treat any status other than 304 or 1 as a body. There is no connectivity check
	 * here, and apart from the client's defaults only the caller's headers and the cookie are
	 * sent.
	 */
	public void postPages(String url, HashMap<String, String> headers, RequestParams params, final boolean useCookie, final RequestCallback callback) {
		debug("postPages", url);
		
		// The headers go with this request only, not onto the shared client.
		ArrayList<Header> requestHeaders = new ArrayList<Header>();
		if (headers!= null) {
			Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator(); 
			while (iter.hasNext()) { 
			    Map.Entry<String, String> entry = iter.next(); 
			    String key = entry.getKey(); 
			    String val = entry.getValue(); 

			    requestHeaders.add(new BasicHeader(key,val));
			    Util.Log(TAG, "postPages() add to header => " + key + ":" + val);
			}
		}
		
		////////////////
		//cookies
		if(useCookie)
		{
			// Unlike getPagesEx, no fixed Accept or language headers are added before the cookie.
			requestHeaders.add(new BasicHeader("Cookie", mConfigureManager.getCookies()));
		}
		////////////////
		
		mAsyncClient.post(null, url, requestHeaders.toArray(new Header[0]), params, null, hold(new AsyncHttpResponseHandler() {

			public void onFailure(Throwable error, String content) {
				debug("postPages", "Failed => " + error);
				if (callback!=null)
				{
				    callback.onResult(null, RequestCallback.FAILURE, null);
				}
			}

			public void onSuccess(int statusCode, String content) {
				debug("postPages", " code: " + statusCode);
				debug("postPages", " content: " + content);
				if (callback!=null)
				{
				    callback.onResult(null, statusCode, content);
				}

			}

			@Override
			public void onFinish() {
				// Dropping the handler here ends the strong reference taken by hold, once the
				// library has finished with it.
				mHandlers.remove(this);
			}
		}));
	}
	
	/**
	 * The handler goes into the synchronized set, so concurrent requests can add and remove
	 * entries. The same handler is returned so the call can wrap an inline handler.
	 */
	private AsyncHttpResponseHandler hold(AsyncHttpResponseHandler handler) {
		mHandlers.add(handler);
		return handler;
	}
	
	
	
	//////////////////////////////////////////////////////

	public void get(String url, final RequestCallback callback, final String debugString, boolean useCookie, Header... headers) {
		
		// The header varargs go on this request only. On success the body is decoded and passed
		// with SUCCESS; any failure passes FAILURE with a null extend.
		Util.Log(TAG, debugString + " => " + url);
		
		// With no configure manager the request proceeds as if online.
		if(mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
			// A null mConfigureManager skips the network check, but useCookie still needs it
			// below.
			callback.onResult(null, RequestCallback.FAILURE, null);
		}
		else {
			final long ts = System.currentTimeMillis();
			
			if(useCookie)
			{
				Util.Log(TAG, "add cookie");
				// Like the given headers, the cookie goes with this request only.
				headers = Arrays.copyOf(headers, headers.length + 1);
				headers[headers.length - 1] = new BasicHeader("Cookie", mConfigureManager.getCookies());
			}
			
			mAsyncClient.get(null, url, headers, null, hold(new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {
					// called before request is started
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					
					String content;
					// The bytes are decoded with the platform default charset.
					content = new String(responseBody);
					
					Util.Log(TAG, debugString + " code => " + statusCode);
					Util.Log(TAG, debugString + " content => " + content);
					Util.Log(TAG, debugString + " time => " + (System.currentTimeMillis() - ts));
					
					if(callback != null) {callback.onResult(null, RequestCallback.SUCCESS, content);}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Util.Log(TAG, debugString + " content => " + statusCode);
					
					if(callback != null) {callback.onResult(null, RequestCallback.FAILURE, null);}
				}

				@Override
				public void onRetry() {
					// called when request is retried
				}
				
				@Override
				public void onFinish() {
					mHandlers.remove(this);
				}
			}));
		}
	}
	
	
	/**
	 * Runs on the calling thread through the shared client's underlying HttpClient, and returns
	 * null when execute throws. Because gzip and deflate are offered, the entity may be
	 * compressed; gzipStreamToString decodes the gzip case.
	 */
	public HttpResponse getsync(String url) {
		
		HttpGet httpGet = new HttpGet(url); 
		
		httpGet.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        // Unlike the async helpers, no User-Agent or Cookie header is added here.
        httpGet.addHeader("Accept-Encoding", "gzip,deflate,sdch");
		
        HttpResponse httpResponse = null;
        
        try {
        	httpResponse = mAsyncClient.getHttpClient().execute(httpGet);
        } catch (Exception e) {
			Util.Log(TAG, "getsync() " + url + " exception " + e);
        }
        
        return httpResponse;
	}
	
	/**
	 * This and the next two methods hand straight to the shared client, so they get its user
	 * agent, timeout and cookie store but none of this class's extra headers, logging or handler
	 * holding.
	 */
	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		mAsyncClient.post(url, params, responseHandler);
	}
	
	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		mAsyncClient.get(url, params, responseHandler);
	}
	
	public void delete(String url, AsyncHttpResponseHandler responseHandler) {
		mAsyncClient.delete(url, responseHandler);
	}
	
	/**
	 * Names match ignoring case and the first match wins. A null list or no match gives "". For
	 * example, name "SID" finds a cookie named "sid".
	 */
	public String getCookie(String name, List<Cookie> cookies)
	{
		if (cookies!=null)
		{
		    for(Cookie ck : cookies)
		    {
			    if (ck.getName().equalsIgnoreCase(name))
			    {
				    return ck.getValue();
			    }
		    }
		}
		return "";
	}
	
    /**
     * The empty-body check runs on the calling thread. Parsing runs on a new thread, so a long
     * parse does not hold up the thread that delivered the response.
     */
    private void parserPage(final IPageData pageData, final String stream, final RequestBaseParam param, final List<Cookie> cookies, final IRequest cb) {
        Util.Log(TAG, "parserPage()");
        
        if(stream == null || stream.length() == 0) {
        	Util.Log(TAG, "parserPage() => Empty content.");
        	if(cb != null) {cb.onLoadFinished(IRequest.RESULT_PARSE_ERROR, param, pageData);}
        	return;
        }

        Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				int result = pageData.parse(PageManager.this, stream, param, cookies);
				Util.Log("parse " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
				int ret;
				// 1 means the page was parsed successfully
				if(result == 1) {
					ret = IRequest.RESULT_OK;
					pageData.log();
					savePageData(pageData, param);
				}
				else
				{
					ret = IRequest.RESULT_PARSE_ERROR;
				}
				
				if(cb != null) {cb.onLoadFinished(ret, param, pageData);}
			}
        });
        t.start();
        
    }
    
    /**
     * Runs save on a separate thread and only logs the time taken. No result or error reaches the
     * caller.
     */
    private void savePageData(final IPageData pageData, final Object param) {
        Util.Log(TAG, "savePageData()");
        
       Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
		       long ts = System.currentTimeMillis();

				pageData.save(PageManager.this, param);
				
				Util.Log("save " + pageData.getDescription() + " time => " + (System.currentTimeMillis() - ts));
			}
       });

       t.start();
    }
    
    
    ////////////////////////////////////////////////
    public static String InputStreamTOString(InputStream in) throws Exception{   
        
        // Reads in 4096-byte chunks until read returns -1. ISO-8859-1 maps each byte to exactly
        // one char, so the string has one char per byte and the bytes can be recovered from it.
        // The stream is left open.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();    
        byte[] data = new byte[4096];    
        int count = -1;    
        while((count = in.read(data,0,4096)) != -1)    
            outStream.write(data, 0, count);    
         
        data = null;
        return new String(outStream.toByteArray(),"ISO-8859-1");    
    } 
    
    /**
     * The stream passed in is closed in every case, including when the GZIP header cannot be read,
     * which then returns "".
     */
    public static String gzipStreamToString(InputStream in) {
    	StringBuilder string = new StringBuilder();
    	try {
			GZIPInputStream gInputStream = new GZIPInputStream(in);
			// The reader decodes with the default charset and keeps a character whole when its
			// bytes come in two reads.
			InputStreamReader reader = new InputStreamReader(gInputStream);
			char[] data = new char[4096];    
			int readLength = -1;
			
			while((readLength = reader.read(data)) != -1)
			{
				string.append(data, 0, readLength);
			}
			
			// On an error, the text decoded up to that point is returned.
		} catch (Exception e) {
			Util.Log("gzipStreamToString( ) exception => " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
    	return string.toString();
    }
    ////////////////////////////////////////////////
    
    
    public HttpResponse postSync(String url, HashMap<String, String> header, HashMap<String, String> params) {
    	// Each call builds a new DefaultHttpClient. The shared client's cookie store and user
    	// agent are therefore not involved. Only the caller's headers are sent, and null comes
    	// back when execute throws.
    	Util.Log(TAG, "postSync() => " + url);
    	
    	HttpPost request = new HttpPost(url);
    	
		if (header!= null) {
			Iterator<Map.Entry<String, String>> iter = header.entrySet().iterator(); 
			while (iter.hasNext()) { 
			    Map.Entry<String, String> entry = iter.next(); 
			    String key = entry.getKey(); 
			    String val = entry.getValue(); 

			    request.addHeader(key,val);
			    Util.Log(TAG, "postSync() add to header => " + key + ":" + val);
			}
		}
		
		////////////////////////////////////////////////////////////
		
		DefaultHttpClient client = new DefaultHttpClient();
				
		StringBuilder stringEntity = new StringBuilder();
		
		
		// Pairs are joined as key=value without URL-encoding, in HashMap iteration order; for
		// example {"a":"1","b":"2"} can give "a=1&b=2".
		for (Map.Entry<String, String> c : params.entrySet())
        {
            // The separator goes only before the second and later pairs, so the text has no
            // leading "&".
            if (stringEntity.length() != 0) {
            	stringEntity.append("&");
            }
            stringEntity.append(c.getKey()).append("=").append(c.getValue());
        }
		
		Util.Log(TAG, "postSync() params => " + stringEntity.toString());
		
		HttpResponse httpResponse = null;
		
		try {
			
			StringEntity entity = new StringEntity(stringEntity.toString(),"UTF-8");
			request.setEntity(entity);
			httpResponse = client.execute(request);
			
		} catch (Exception e) {
			Util.Log(TAG, "postSync() exception => " + e);
		}
		
		return httpResponse;
		
    }

    /**
     * session is an output: the value of the first Set-Cookie header is appended to it. The body
     * is returned as a string, and "" on any exception.
     */
    public String getByDefaultHttpClient(String url, StringBuilder session, boolean useCookie) {
		
    	Util.Log(TAG, "getByDefaultHttpClient() => " + url);
    	
    	HttpGet request = new HttpGet(url);

    	
    	request.addHeader("User-agent", USER_AGENT);
		
    	if (useCookie)
		{
		    request.addHeader("Cookie", mConfigureManager.getCookies());
		    Util.Log(TAG, "add cookie");
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
        String s = "";
        try {
			HttpResponse httpResponse = client.execute(request) ;
			s = EntityUtils.toString(httpResponse.getEntity());
			Util.Log(TAG, "getByDefaultHttpClient() result => " + s);
			
			Header[] cookies = httpResponse.getHeaders( "set-cookie" );
			// Without a Set-Cookie header, session gets nothing and the body is still returned.
			String temp = cookies.length == 0 ? "" : cookies[0].getValue();
			// Only an exact match of this literal attribute text is removed. A header whose
			// attributes differ in order or content keeps them in what is appended to session.
			temp = temp.replace("Domain=www.guokr.com; Path=/; HttpOnly", "");
			session.append(temp);
			Util.Log(TAG, "getByDefaultHttpClient() get session");
		} catch (Exception e) {
			Util.Log(TAG, "getByDefaultHttpClient() exception => " + e);
			s = "";
		}
        // The client is made for this call only.
        client.getConnectionManager().shutdown();
        
        
        return s;
		
    }
    
    /**
     * Referer is set to the target URL itself. When useCookie is true, the configured cookie
     * string and the cookie argument are joined with ";". When it is false, the cookie argument is
     * not sent.
     */
    public String postByDefaultHttpClient(String url, List <NameValuePair> pairs, String cookie, boolean useCookie) {
		
    	Util.Log(TAG, "postByDefaultHttpClient() => " + url);
    	
    	HttpPost request = new HttpPost(url);
    	
    	request.addHeader("User-agent", USER_AGENT);
		request.addHeader("Referer", url);
		
		if (useCookie)
		{
			StringBuilder cookieSb = new StringBuilder(mConfigureManager.getCookies());
		    request.addHeader("Cookie", cookieSb.toString() + ";" + cookie);
		    Util.Log(TAG, "add cookie");
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
		
        String s = "";
        try {
        	// The pairs are form-encoded as UTF-8.
        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs,"UTF-8");
			
			Util.Log(TAG, "postByDefaultHttpClient() param => " + entity.toString());
			
			request.setEntity(entity);
			
			HttpResponse httpResponse = client.execute(request) ;
			
			// The body is returned whatever the status code; the code is only logged, and any
			// exception gives "".
			s = EntityUtils.toString(httpResponse.getEntity());
			
			int code = httpResponse.getStatusLine().getStatusCode();
			
			Util.Log(TAG, "postByDefaultHttpClient() code => " + code);
			Util.Log(TAG, "postByDefaultHttpClient() result => " + s);
			
		} catch (Exception e) {
			Util.Log(TAG, "postByDefaultHttpClient() exception => " + e);
			s = "";
		}
        // The client is made for this call only.
        client.getConnectionManager().shutdown();
        
        
        return s;
		
    }
    
    
}
