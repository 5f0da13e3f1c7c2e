/*
 * Wraps the app's HTTP traffic and an on-disk image cache. Asynchronous requests from get,
 * postComment, postPages and getImageByURL go through one shared AsyncHttpClient with a persistent
 * cookie store. Their handlers are registered through hold and dropped in onFinish, and results
 * reach callers as RequestCallback codes plus a payload. The blocking methods build a fresh
 * DefaultHttpClient per call, and the session text that getByDefaultHttpClient writes out can be
 * handed to postByDefaultHttpClient for its cookie. Calls that send a cookie read
 * ConfigureManager, so setConfigureManager must run before them, and getImageFile keeps every
 * resolved image path inside IMAGE_FOLDER.
 */
package com.caldevik.guokereader.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.ConfigureManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class RequestManager {
    //******************************************
    // final
    //******************************************
    // 调试
    public static String TAG = "XRequestManager";
    public static final String IMAGE_FOLDER = "/mnt/sdcard/.com.caldevik.cnbeta/images/";
    // User-Agent
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";
    // 网址
    public static final String URL_SITE_ARTICLES = "http://m.guokr.com/apis/minisite/article.json?retrieve_type=by_minisite";
    public static final String URL_SITE_CONTENT = "http://apis.guokr.com/minisite/article/";
    public static final String URL_SITE_COMMENTS = "http://m.guokr.com/apis/minisite/article_reply.json?";
    public static final String URL_USER_INFO = "http://apis.guokr.com/community/user/";
    /**
     * Milliseconds, given to the shared async client's setTimeout in the constructor.
     */
    private static final int TIME_OUT = 20000;
     // 每页的文章
    public static final int ARTICLE_COUNT_PER_PAGE = 10;
    
    public static final int PAGE_TYPE_GROUP_MAIN = 0;
    public static final int PAGE_TYPE_GROUP_POSTS = 1;
    public static final int PAGE_TYPE_GROUP_TOPIC = 2;
    public static final int PAGE_TYPE_GROUP_RANK = 3;
    
    public static final int COMMENTS_COUNT_PER_PAGE = 10;
    //******************************************
    // data
    //******************************************
    private Context mContext;
    /**
     * Built from the application context rather than mContext, so stored cookies outlive the
     * component that created this manager.
     */
    private PersistentCookieStore myCookieStore;
    /**
     * Null until setConfigureManager is called. While it is null, the offline checks are skipped,
     * but any request that asks for a cookie dereferences it.
     */
    private ConfigureManager mConfigureManager;
    
    private AsyncHttpClient mAsyncClient;
    /** async-http keeps a handler only weakly once the answer is read, so each is held here until it has run. */
    private final Set<AsyncHttpResponseHandler> mHandlers = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
    
    //******************************************
    // methods
    //******************************************
    public RequestManager(Context context) {
        mContext = context;
   
        mAsyncClient = new AsyncHttpClient();
        mAsyncClient.setTimeout(TIME_OUT);
        // The cookie store persists across app restarts and is attached to the shared client, so
        // every request made through mAsyncClient sends and saves cookies through it.
        myCookieStore = new PersistentCookieStore(MainApplication.getContext());
        mAsyncClient.setCookieStore(myCookieStore);
   
    }
    
    // get 同步阻塞方式
    @SuppressWarnings("deprecation")
    public String getByDefaultHttpClient(String url, StringBuilder session, boolean needCookie) {
        // Blocking GET that returns the body as text, or "" on any exception. The status code is
        // not checked, so an error page's body is returned like any other. The session builder is
        // an out-parameter that receives the name=value part of the first Set-Cookie header.
        Util.Log(TAG, "getByDefaultHttpClient() => " + url);
        
        HttpResponse response = null;
        String result = "";
        
        HttpGet request = new HttpGet(url);
        if (needCookie) {
            // Requires setConfigureManager to have been called, because mConfigureManager is read
            // without a null check.
            request.addHeader("Cookie", mConfigureManager.getCookie());
            Util.Log(TAG, "add cookie");
        }
        
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            response = httpClient.execute(request);
            result = EntityUtils.toString(response.getEntity());
            Util.Log(TAG, "getByDefaultHttpClient() result => " + result);
            
            // Without a Set-Cookie header, session gets nothing and the body is still returned.
            Header first = response.getFirstHeader("set-cookie");
            String ss = first == null ? "" : first.getValue();
            // Keeps only the text before the first ';', so "sid=abc; Path=/" appends "sid=abc".
            // When the header is missing, "" is split, and the builder is left unchanged.
            session.append(ss.split(";")[0]);
            Util.Log(TAG, "get session");
        } catch (Exception e) {
            Util.Log(TAG, "getByDefaultHttpClient() exception => " + e);
            result = "";
        }
        // The client is made for this call only.
        httpClient.getConnectionManager().shutdown();
        return result;
    }
    
    // use synchronous request to post
    public String postByDefaultHttpClient(String url, List<NameValuePair> valuePairs, String session, boolean needCookie) {
        // Blocking form POST that returns the body, or "" on any exception. The status code is
        // logged only and never changes the result.
        Util.Log(TAG, "postByDefaultHttpClient() => " + url);
        
        HttpResponse response = null;
        String result = "";
        HttpPost request = new HttpPost(url);
        
        // header
       
        request.addHeader("User-agent", USER_AGENT);
        request.addHeader("Referer", url);
        
        if (needCookie) {
            StringBuilder c = new StringBuilder(mConfigureManager.getCookie());
            // The cookie sent is the stored cookie, then ";rank=1;support=1;tip=1;", then session.
            // A session of "sid=abc" (as written by getByDefaultHttpClient) therefore ends the
            // header with "...tip=1;sid=abc".
            c.append(";rank=1;support=1;tip=1;");
            c.append(session);
            request.addHeader("Cookie", c.toString());
            Util.Log(TAG, "add cookie");
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // The fields are URL-encoded as UTF-8. The entity is built inside the try, so an
            // encoding failure also yields "".
            request.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
            response = httpClient.execute(request);
            result = EntityUtils.toString(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            Util.Log(TAG, "postByDefaultHttpClient() code => " + code);
            Util.Log(TAG, "postByDefaultHttpClient() result => " + result);
        } catch (Exception e) {
            Util.Log(TAG, "postByDefaultHttpClient() exception => " + e);
            result = "";
        }
        // The client is made for this call only.
        httpClient.getConnectionManager().shutdown();
        return result;
    }
 
    
    /**
     * Asynchronous GET that reports SUCCESS with the body as a String, or FAILURE with null. The
     * offline check calls callback without a null check, while the handler methods check for null,
     * so a null callback is only tolerated once the network is up.
     */
    public void get(String url, final RequestCallback callback, final String debugString, final boolean needCookie, Header... headers) {
        Util.Log(TAG, debugString + " => " + url);
        if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
            callback.onResult(null, RequestCallback.FAILURE, null);
            return;
        }

        // Start time, captured by the handler so the log line on success can show the elapsed
        // milliseconds.
        final long ts = System.currentTimeMillis();
            
        // Set on the shared client, so this User-agent also goes with every later request made
        // through mAsyncClient.
        mAsyncClient.addHeader("User-agent", USER_AGENT);
        if (needCookie) {
            Util.Log(TAG, "add cookie");
            // Like the given headers, the cookie goes with this request only.
            headers = Arrays.copyOf(headers, headers.length + 1);
            headers[headers.length - 1] = new BasicHeader("Cookie", mConfigureManager.getCookie());
        }
      
        // hold keeps the handler in mHandlers until onFinish removes it, which runs after either
        // onSuccess or onFailure.
        mAsyncClient.get(null, url, headers, null, hold(new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                Util.Log(TAG, debugString + " content => " + content);
                if (callback != null) {
                    callback.onResult(null, RequestCallback.FAILURE, null);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, String content) {
                Util.Log(TAG, debugString + " code => " + statusCode);
                Util.Log(TAG, debugString + " content => " + content);
                Util.Log(TAG, debugString + " time => " + (System.currentTimeMillis() - ts));
                if (callback != null) {
                    callback.onResult(null, RequestCallback.SUCCESS, content);
                }
            } 
            
            @Override
            public void onFinish() {
                mHandlers.remove(this);
            }
            
        }));
    }
    
    /**
     * Registers the handler and returns it unchanged, so a registration can wrap the handler
     * argument inline. Each handler passed here must remove itself in onFinish, or it stays in the
     * set.
     */
    private AsyncHttpResponseHandler hold(AsyncHttpResponseHandler handler) {
        mHandlers.add(handler);
        return handler;
    }
    
    /**
     * Blocking GET on the async client's underlying HttpClient that returns the raw response, or
     * null on any exception. The caller must read the entity and handle any gzip or deflate
     * encoding, since this method does neither.
     */
    public HttpResponse getsync(String url) {
        
        HttpGet request = new HttpGet(url);
        request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.addHeader("Accept-Encoding", "gzip,deflate,sdch");
        try {
            return mAsyncClient.getHttpClient().execute(request);
        } catch (Exception e) {
            Util.Log(TAG, "getsync() " + url + " exception " + e);
            return null;
        }
    }
    
    public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        // Passed straight through. The caller's handler is not put into mHandlers, so keeping it
        // alive is up to the caller.
        mAsyncClient.post(url, params, handler);
    }
    
    @SuppressWarnings("deprecation")
    public void postComment(long id, String content, String captcha, String csrf_token, String captcha_rand, String quote,
            final RequestCallback callback)
    {
        // Asynchronous form POST of a reply to the article page for id. It reports SUCCESS with
        // the response body or FAILURE with null, and the offline check calls callback without a
        // null check.
        Util.Log(TAG, "postComment() id => " + id + " content => " + content + " code => " + captcha + " rand => " + captcha_rand);
        if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
            callback.onResult(null, RequestCallback.FAILURE, null);
            return;
        }
        
        final long ts = System.currentTimeMillis();
        
        // params
        RequestParams params = new RequestParams();
        params.put("csrf_token", csrf_token);
        if (quote != null && quote.length() != 0) {
            // With a quote, the reply is wrapped in grey blockquote markup. Quote "hi" and content
            // "ok" give "[blockquote][color=#999999]hi[/color][/blockquote]\nok". A null or empty
            // quote sends content unchanged.
            params.put("reply", "[blockquote][color=#999999]" + quote + "[/color][/blockquote]\n" + content);
        } else {
            params.put("reply", content);
        }
        params.put("captcha", captcha);
        params.put("captcha_rand", captcha_rand);
        
        // The cookie goes with this request only, not onto the shared client.
        Header[] cookie = {new BasicHeader("cookie", mConfigureManager.getCookie())};
        // The URL is built from id alone, so the comment goes to that article's page rather than
        // to one of the API endpoints above.
        mAsyncClient.post(null, "http://www.guokr.com/article/" + id, cookie, params, null, hold(new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(Throwable error, String content)
            {
                Util.Log(TAG, " postComment() failed => " + content);
                if (callback != null) {
                    callback.onResult(null, RequestCallback.FAILURE, null);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, String content)
            {
                Util.Log(TAG, "postComment() code => " + statusCode);
                Util.Log(TAG, "postComment()  content => " + content);
                Util.Log(TAG, "postComment() time => " + (System.currentTimeMillis() - ts));
                if (callback != null) {
                    callback.onResult(null, RequestCallback.SUCCESS, content);
                }
            }
            
            @Override
            public void onFinish() {
                mHandlers.remove(this);
            }
        }));
    }

    /**
     * Callback contract shared by every async method here. task is always null in these calls,
     * result is a code, and extend carries a String body, a Bitmap or null depending on the
     * method.
     */
    public static interface RequestCallback {
        
        public static final int SUCCESS = 0;
        public static final int FAILURE = 1;
        /**
         * Not produced anywhere in this class. postPages passes the HTTP status as result instead
         * of these codes, so its callers see 200 rather than SUCCESS.
         */
        public static final int NOCHANGE = 2;
        
        void onResult(Object task, long result, Object extend);
    }
    
    /**
     * Pages are 1-based. Page 3 gives "&offset=20&limit=10", and page 1 gives offset 0.
     */
    public void getArticleListBySite(String siteKey, int page, RequestCallback callback) {
        StringBuilder sb = new StringBuilder();
        sb.append(URL_SITE_ARTICLES);
        sb.append("&offset=");
        sb.append((page - 1)* ARTICLE_COUNT_PER_PAGE);
        sb.append("&limit=" + ARTICLE_COUNT_PER_PAGE);
        // The key "all" leaves minisite_key off, which asks for articles from every minisite. Any
        // other key filters by that key.
        if (!siteKey.equals("all")) {
            sb.append("&minisite_key=" + siteKey);
        }
        get(sb.toString(), callback, "getArticleListBySite()", false);
    }
    
    
    /**
     * Builds the content URL by appending the article id and ".json", so id 42 requests
     * ".../minisite/article/42.json".
     */
    public void getContentById(long id, RequestCallback callback) {
        String url = URL_SITE_CONTENT + id + ".json";
        get(url, callback, "getContentById()", false);
    }
    
    /**
     * Same 1-based paging as the article list: page 2 gives offset 10 with limit 10. Comments are
     * requested in ascending order with desc=false.
     */
    public void getComments(long id, int page, RequestCallback callback) {
        
        String p1 = "article_id=" + id;
        String p2 = "&offset=" + (page - 1) * COMMENTS_COUNT_PER_PAGE;
        
        String url = URL_SITE_COMMENTS + p1 + p2 + "&limit=" + COMMENTS_COUNT_PER_PAGE + "&desc=false&retrieve_type=by_article";
        
        get(url, callback, "getComments()", false);
    }
    
    /**
     * ukey is appended verbatim, followed by ".json", with no URL encoding.
     */
    public void getUserInfo(String ukey, RequestCallback callback) {
        String url = URL_USER_INFO + ukey + ".json";
        get(url, callback, "getUserInfo()", false);
    }
    
    
    
    /**
     * Returns a Bitmap for strUrl through callback, reading from the cache when a file exists and
     * downloading otherwise. On both paths the callback runs on a new worker thread, not the
     * calling thread, except for the immediate FAILURE replies.
     */
    public void getImageByURL(String strUrl, boolean nonet, final RequestCallback callback) {
        Util.Log(TAG, "getImageByURL() request : " + strUrl);
        // A stored image is answered even offline; the network is checked only before a download.
        final String name = getLocalName(strUrl);

        if (isImageExist(name)) {
            Util.Log(TAG, "getImageByURL() get from local.");
            // decode off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap b = null;
                    try {
                        // decodeFile returns null for a file it cannot decode. That null is still
                        // reported as SUCCESS, so callers must check the Bitmap.
                        b = BitmapFactory.decodeFile(getImageFile(name).getPath());
                    } catch (IOException e) {
                        Util.Log(TAG, "getImageByURL() local exception " + e);
                    }
                    callback.onResult(null, RequestCallback.SUCCESS, b);
                }
            }).start();
        
        } else {
            // nonet lets the caller accept only cached images. An uncached image then fails at
            // once, without touching the network.
            if (nonet) {
                callback.onResult(null, RequestCallback.FAILURE, null);
                return;
            }
            
            if (mConfigureManager != null && !mConfigureManager.getNetworkConnected()) {
                callback.onResult(null, RequestCallback.FAILURE, null);
                return;
            }
            
            // BinaryHttpResponseHandler accepts only responses whose Content-Type is in this list,
            // and any other type goes to onFailure.
            String[] IMAGE_MIME_TYPES = {"image/png", "image/jpeg", "image/bmp", "image/gif", "image/x-icon"};
            mAsyncClient.get(strUrl, hold(new BinaryHttpResponseHandler(IMAGE_MIME_TYPES) {

                @Override
                public void onSuccess(final byte[] fileData) {
                    Util.Log(TAG, "getImageByURL() ok.");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The bytes are written to the cache before decoding, and saveToFile's
                            // result is ignored. A failed save still returns the decoded bitmap,
                            // and a later call will download the image again.
                            if (fileData == null || fileData.length <= 0) {
                                callback.onResult(null, RequestCallback.FAILURE, null);
                                return;
                            } else { 
                                saveToFile(name, fileData);
                                callback.onResult(null, RequestCallback.SUCCESS, BitmapFactory.decodeByteArray(fileData, 0, fileData.length));
                            }
                        }
                    }).start();
                    
                   
                    
                }
                @Override
                public void onFailure(Throwable e, String content) {
                    Util.Log(TAG, "getImageByURL() failed " + e);
                    callback.onResult(null, RequestCallback.FAILURE, null);
                }
                @Override
                public void onFinish() {
                    mHandlers.remove(this);
                }
            }));
                
        } // local
        
    }
    
    /**
     * 写数据到文件
     * @param file 文件名
     * @param data 字节数据
     */
    public boolean saveToFile(String file, byte[] data) {
        // Writes data to the cache path for file and returns true only after the write and the
        // close both succeed. An existing file is overwritten, and missing parent folders are
        // created first.
        boolean result = false;
        try {
            // Throws IOException for a name that resolves outside IMAGE_FOLDER. The catch turns
            // that into false, so nothing is written.
            File f = getImageFile(file);
            if(f.getParentFile().exists() == false){
                f.getParentFile().mkdirs();
            }
            Util.Log(TAG, "save path is : " + f.getPath());
            
            FileOutputStream fos = new FileOutputStream(f);
            
            try {
                fos.write(data, 0, data.length);
            } finally {
                fos.close();
            }
            result = true;
        } catch (Exception e) {
            Util.Log(TAG, "save exception " + e);
        }
        return result;
    }

    /**
     * 写数据到文件
     * @param file 文件名
     * @param is 输入数据流
     */
    public boolean saveToFile(String file, InputStream is) {
        // Streams is into the cache path for file in 1024-byte chunks until read returns -1. The
        // output file is closed here, but the input stream is left open for the caller to close.
        boolean result = false;
        try {
            File f = getImageFile(file);
            if(f.getParentFile().exists() == false){
                f.getParentFile().mkdirs();
            }
            Util.Log(TAG, "save path is : " + f.getPath());
            
            FileOutputStream fos = new FileOutputStream(f);
            
            try {
                byte[] buffer = new byte[1024];
                int len = 0;
                while((len = is.read(buffer)) != -1){
                    fos.write(buffer, 0, len);
                }
            } finally {
                fos.close();
            }
            result = true;
            return result;
            
        } catch (Exception e) {
            Util.Log(TAG, "save exception " + e);
        }
        return result;
    }
    
    public static String getLocalName(String strUrl) {
        return strUrl.substring("http://".length());
    }
    
    /**
     * Returns false both for a missing file and for a name that getImageFile rejects.
     */
    public static boolean isImageExist(String name) {
        try {
            File f = getImageFile(name);
            return f.exists();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both paths are made canonical before comparing, so ".." and symlinks are resolved. The name
     * "../x" resolves to ".../.com.caldevik.cnbeta/x", which lacks the "images/" prefix and
     * throws. The appended separator also rejects a sibling such as "images2/x".
     */
    private static File getImageFile(String name) throws IOException {
        File base = new File(IMAGE_FOLDER).getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid image path: " + name);
        }
        return f;
    }
    
    /**
     * Convenience form of isImageExist that maps the URL with getLocalName first.
     */
    public static boolean isURLImageExist(String strUrl) {
        String name = getLocalName(strUrl);
        return isImageExist(name);
    }
    
    
    public void setConfigureManager(ConfigureManager manager) {
        // Offline checks run only once this is set, and any call that adds a cookie needs it.
        mConfigureManager = manager;
    }
    
    /**
     * Returns an open stream on the cached file for strUrl, which the caller must close, or null
     * when the file is missing, unreadable or outside IMAGE_FOLDER. The name is derived the same
     * way as in getLocalName.
     */
    public static FileInputStream getLocalImageByURL(String strUrl) {
        
        String name = strUrl.substring("http://".length());
       
        File f;
        try {
            f = getImageFile(name);
        } catch (IOException e) {
            return null;
        }
        if (!f.exists()) {
            return null;
        }
        
        FileInputStream fis = null;
        try {
             fis = new FileInputStream(f);
             return fis;
        } catch (Exception e) {
            return null;
        }

    }
    
    public static String getFileExtension(String url) {
        String extension = "";
        int dot = url.lastIndexOf(".");
        if (dot > 0) {
            extension = url.substring(dot + 1);
        }
        return extension;
        
    }
    
    /**
     * Scales the width and height independently to exactly w by h, without keeping the aspect
     * ratio. A 200x100 bitmap scaled to 100x100 uses factors 0.5 and 1.0. The last argument to
     * createBitmap turns on filtering.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
    
    public void debug(String fun, String param)
    {
        // Produces log lines such as "postPages() => url".
        Util.Log(TAG, fun + "() => " + param);
    }

    // 自定义header 和params的请求
    public void getPages(String url, HashMap<String, String> headers, boolean needCookie, final RequestCallback callback) {
        Util.Log(TAG, "getPages() => " + url);
        // The headers go with this request only, not onto the shared client.
        ArrayList<Header> requestHeaders = new ArrayList<Header>();
        if (headers != null) {
            Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String value= entry.getValue();
                requestHeaders.add(new BasicHeader(key, value));
                Util.Log(TAG, "getPages() add to header => " + key + ":" + value);
            }
        }
     
        // The cookie is added here, and get is called with needCookie false so that it does not
        // append a second Cookie header.
        if (needCookie) {
            Util.Log(TAG, "getPages() use cookie");
            requestHeaders.add(new BasicHeader("Cookie", mConfigureManager.getCookie()));
        }
    
        get(url, callback, "getPages()", false, requestHeaders.toArray(new Header[0]));
    }
    
    /**
     * Asynchronous POST with custom headers. Unlike get, it has no offline check. On success it
     * passes the HTTP status code as the result, not RequestCallback.SUCCESS.
     */
    public void postPages(String url, HashMap<String, String> headers, RequestParams params, boolean needCookie, final RequestCallback callback) {
        debug("postPages", url);
          
        // The headers go with this request only, not onto the shared client.
        ArrayList<Header> requestHeaders = new ArrayList<Header>();
        if (headers != null) {
            Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String value= entry.getValue();
                requestHeaders.add(new BasicHeader(key, value));
                Util.Log(TAG, "postPages() add to header => " + key + ":" + value);
            }
        }
     
        if (needCookie) {
            // Reads mConfigureManager without a null check, so setConfigureManager must run before
            // any call with needCookie set.
            requestHeaders.add(new BasicHeader("Cookie", mConfigureManager.getCookie()));
        }
        
        mAsyncClient.post(null, url, requestHeaders.toArray(new Header[0]), params, null, hold(new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(Throwable error, String content) {
                debug("postPages", "Failed => " + error);
                if (callback != null) {
                    callback.onResult(null, RequestCallback.FAILURE, null);
                }
                
            }
            @Override
            public void onSuccess(int statusCode, String content) {
                debug("postPages", " code: " + statusCode);
                debug("postPages", " content: " + content);
                if (callback != null) {
                    // A caller testing result == SUCCESS (0) would never match here, because a
                    // successful response carries a status code such as 200.
                    callback.onResult(null, statusCode, content);
                }
            }
            @Override
            public void onFinish() {
                mHandlers.remove(this);
            }
        }));
    }
    
    
    

}
