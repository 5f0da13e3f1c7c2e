/*
 * Shows the site's mobile sign-in page in a WebView. When the browser is sent to the site's home
 * page, it reads the session cookie, stores a six-character key cut from it along with the whole
 * cookie, and closes. Cookies are cleared before loading, so any key found comes from this
 * sign-in. A JavaScript bridge named local_obj passes page source to getUserInfo. getUserInfo
 * looks for a login callback payload and finishes with RESULT_OK once the payload parses and has
 * nick and icon fields.
 */
package com.caldevik.guokereader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	public final static String TAG = "LoginActivity";
	public final static String QQ_LOGIN = "http://www.cnbeta.com/user/login/qq?cb=pop&re=2";
	public final static String WEIBO_LOGIN = "https://account.guokr.com/weibo/sign_in/?success=http%3A%2F%2Fwww.guokr.com%2Fsso%2F%3Fsuppress_prompt%3D1%26lazy%3Dy%26success%3Dhttp%253A%252F%252Fwww.guokr.com%252F";
	public final static String LOGIN = "http://m.guokr.com/sso/mobile/?suppress_prompt=1&lazy=y&success=http%3A%2F%2Fm.guokr.com";
	private WebView mWebView;
	private String mCookie = "";
	private ExManager mExManager;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mExManager = ((MainApplication)getApplication()).getExManager();
		// Creates the sync manager that older Android versions require before CookieManager is
		// used.
		CookieSyncManager.createInstance(LoginActivity.this);
		mWebView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setBuiltInZoomControls(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setFocusable(true);
		mWebView.addJavascriptInterface(new InJavaScriptLocalObj(),
				"local_obj");
		// Clearing cookies first keeps a stale _ukey from a previous session from being read.
		CookieManager.getInstance().removeAllCookie();
		mWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
						Util.Log( TAG, "onPageFinished() => " + url);
						super.onPageFinished(view, url);
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						Util.Log( TAG, "onPageStarted() => " + url);
						// An exact match on the home page address marks a finished sign-in; the
						// activity finishes whether or not a key was found.
						if (url.equals("http://m.guokr.com/")) {
							String cookie = CookieManager.getInstance().getCookie("http://m.guokr.com/");
							int index = cookie.indexOf("_ukey=");
							if (index != -1) {
								index += "_ukey=".length();
								// The end index is the start plus six. For example, with cookie
								// "a=1; _ukey=abc123; b=2" the key stored is "abc123".
								String ukey = cookie.substring(index, index += 6);
								mExManager.getConfigureManager().setLoginInfo(ukey, cookie);
							}
							finish();
						}
						super.onPageStarted(view, url, favicon);
					}

				});
		mWebView.loadUrl(LOGIN);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void getUserInfo(String html) {
		String result = "";
		// Takes the text between the callback marker and the next ");". For example,
		// "loginCallBack(2,{"nick":"n","icon":"i"});" yields {"nick":"n","icon":"i"}.
		int index = html.indexOf("window.opener.loginCallBack(2,");
		if (index != -1) {
			index += "window.opener.loginCallBack(2,".length();
			int index2 = html.indexOf(");", index);
			if (index2 != -1) {
				result = html.substring(index, index2);
			}
		}
		if (!result.isEmpty()) {
			Util.Log( TAG, "getUserInfo() Found User info => " + result);
			try {
				JSONObject obj = new JSONObject(result);
				// getString throws JSONException for a missing field, so the result is set only
				// when both nick and icon exist.
				obj.getString("nick");
				obj.getString("icon");
				mCookie = CookieManager.getInstance().getCookie("widget.weibo.com");
				setResult(RESULT_OK);
				finish();
			} catch (JSONException e) {
				Util.Log( TAG, "getUserInfo() exception => " + e.toString());
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
	}

	/**
	 * Page scripts calling local_obj.showSource hand their HTML to getUserInfo.
	 */
	final class InJavaScriptLocalObj {
		public void showSource(String html) {
			getUserInfo(html);
		}
	}
}
