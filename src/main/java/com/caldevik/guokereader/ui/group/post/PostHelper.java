/*
 * Lets the user write a reply to an article or group post on the site and send it. On start it
 * takes the title, id, quote and type from saved state or the launching intent, fills the header
 * views and calls prepare(). Without stored cookies, prepare() offers the login screen; otherwise
 * a background thread fetches the target page, keeps the session builder and parses a csrf token,
 * which is handed to the main thread. Sending needs that token: postComment() builds the form
 * fields, a second thread posts them, and onPostFinished() reports the outcome on the main thread,
 * finishing with RESULT_OK on success.
 */
package com.caldevik.guokereader.ui.group.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.network.GuokeParser;
import com.caldevik.guokereader.ui.LoginActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostHelper extends Activity {

	private static final String TAG = PostHelper.class.getSimpleName();

	/**
	 * Keys shared by the launching intent and the saved-instance bundle; EXTRA_TYPE holds an int,
	 * where 0 means article and 1 means group post, as mapped by getUrl().
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_QUOTE = "quto";
	public static final String EXTRA_TYPE = "type";

	/**
	 * Base URLs that getUrl() picks by mType; a page address is base + id + "/".
	 */
	public static final String TYPE_ARTICLE = "http://www.guokr.com/article/";
	public static final String TYPE_GROUP = "http://www.guokr.com/post/";

	private ExManager mExManager;
	private String mTitle;
	private String mId;
	private String mQuote;
	/**
	 * Csrf token parsed from the fetched page; it is null until prepare()'s fetch yields one, and
	 * onPostComment() refuses to send while it is null.
	 */
	private String mToken;
	/**
	 * Builder handed to the page fetch in prepare(); its text is appended after the stored cookies
	 * in post()'s Cookie header.
	 */
	private StringBuilder mSession;
	private int mType;

	private EditText mEditTextComment;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; onPostFinished()
	 * uses it to reach the views from the sending thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_comment);
		// Must be set before initView(), because initView() calls prepare(), and prepare()'s fetch
		// thread posts its result through myHandler.
		myHandler = new Handler();
		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		mExManager = ((MainApplication) this.getApplication()).getExManager();

		// A saved bundle takes priority over the intent, so a re-created screen keeps its target;
		// the token is not saved, and prepare() fetches it again.
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString(EXTRA_TITLE);
			mId = savedInstanceState.getString(EXTRA_ID);
			mQuote = savedInstanceState.getString(EXTRA_QUOTE);
			mType = savedInstanceState.getInt(EXTRA_TYPE);
		} else {
			Intent intent = getIntent();
			mTitle = intent.getStringExtra(EXTRA_TITLE);
			mId = intent.getStringExtra(EXTRA_ID);
			mQuote = intent.getStringExtra(EXTRA_QUOTE);
			// A missing type defaults to 0, which selects the article URL.
			mType = intent.getIntExtra(EXTRA_TYPE, 0);
		}

		TextView title = (TextView) findViewById(R.id.text_view_post_comment_title);
		title.setText(mTitle);
		// Only a non-empty title gets the "Re:" prefix; otherwise the view shows the raw value.
		if (mTitle != null && !mTitle.isEmpty()) {
			title.setText("Re:" + mTitle);
		}
		TextView quoteView = (TextView) findViewById(R.id.text_view_post_comment_quto);
		// The quote is HTML and is shown rendered; with no quote, its view is removed from the
		// layout.
		if (mQuote != null && !mQuote.isEmpty()) {
			quoteView.setText(Html.fromHtml(mQuote));
		} else {
			quoteView.setVisibility(View.GONE);
		}
		mEditTextComment = (EditText) findViewById(R.id.edit_view_post_comment_comment);

		prepare();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_TITLE, mTitle);
		outState.putString(EXTRA_ID, mId);
		outState.putString(EXTRA_QUOTE, mQuote);
		outState.putInt(EXTRA_TYPE, mType);
		super.onSaveInstanceState(outState);
	}

	private void prepare() {
		String cookie = mExManager.getConfigureManager().getCookies();
		// No stored cookie means the user is not logged in; the dialog either opens the login
		// screen or closes this one, and cancelling the dialog also closes it.
		if (cookie.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("还未登陆，要登陆吗?").setTitle("评论")
					.setNegativeButton("算了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
						}
					}).setPositiveButton("好吧", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(PostHelper.this, LoginActivity.class);
							// Request code 1; onActivityResult() calls prepare() again whatever
							// the result, so the dialog appears again if login left no cookie.
							startActivityForResult(intent, 1);
							overridePendingTransition(R.anim.anim_push_bottom_to_top, R.anim.anim_push_nothing);
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finish();
					overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
				}
			});
			builder.create().show();
		} else {
			// The page fetch runs off the main thread; the token is then stored on the main thread
			// while holding the activity's lock.
			new Thread(new Runnable() {
				@Override
				public void run() {
					StringBuilder session = new StringBuilder();
					String result = mExManager.getPageManager().getByDefaultHttpClient(getUrl() + mId + '/', session,
							true);
					mSession = session;
					// A null token leaves mToken null, so a later send is reported as failed
					// instead of being posted, and the user sees a page-load failure message.
					final String token = GuokeParser.parse_csrf_token(result);
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (PostHelper.this) {
								mToken = token;
							}
							if (null == token) {
								Util.showResult(PostHelper.this, "获取页面失败");
							}
						}
					});
				}
			}).start();
		}
	}

	public void onPostComment(View view) {
		Util.Log("onPostComment");
		String comment = mEditTextComment.getText().toString();
		// Empty input is only logged, and nothing is posted. Without the page's token nothing is
		// posted either, and the post is reported as failed.
		if (comment.isEmpty() || comment.length() == 0) {
			Util.Log("your content error !");
		} else if (mToken == null) {
			onPostFinished(1);
		} else {
			// No captcha is asked for, so an empty answer is passed.
			String captchaLoginAnswer = "";
			postComment(comment, captchaLoginAnswer);
		}
	}

	public void onPostCancel(View view) {
		Util.Log("onPostCancel");
		// The caller sees a cancel, and the slide-down animation replaces the default exit.
		setResult(RESULT_CANCELED, null);
		finish();
		overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
	}

	private void postComment(String comment, String seccode) {

		// The text box stays disabled while the post is sent; onPostFinished() enables it again
		// only on failure.
		if (mEditTextComment != null) {
			mEditTextComment.setEnabled(false);
		}

		// Order matters: the sending thread reads the body at index 1.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("csrf_token", mToken));
		// A plain reply is wrapped as an HTML paragraph, so "hi" becomes "<p>hi</p>"; a quoted
		// reply puts the quote inside grey blockquote tags, then a newline, then the unwrapped
		// text.
		if (mQuote == null || mQuote.isEmpty()) {
			nameValuePairs.add(new BasicNameValuePair("body", "<p>" + comment + "</p>"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("body", "[blockquote][color=#999999]" + mQuote
					+ "[/color][/blockquote]\n" + comment));
		}
		nameValuePairs.add(new BasicNameValuePair("captcha", ""));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The body built above.
				onPostFinished(post(nameValuePairs.get(1).getValue()));
			}
		}).start();
	}

	/**
	 * Sends the reply; 0 when the site accepted it, 1 otherwise.
	 */
	private int post ( String body ){
		HashMap<String,String> header = new HashMap<String,String>() ;
		// Referer and Cookie match the page fetched in prepare(); the cookie value is the stored
		// login cookies, then ";", then the session text.
		header.put("Referer", getUrl() + mId + "/");
		header.put("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64) "
					+ "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
		header.put("Cookie", mExManager.getConfigureManager().getCookies() + ";" + mSession);
		// postSync's entity would say text/plain; the site reads a form.
		header.put("Content-Type", "application/x-www-form-urlencoded");
		
		HashMap<String,String> pairs = new HashMap<String,String>() ;
		try {
			// Values are percent-encoded because they are sent as a form; if encoding throws, that
			// pair is left out and the post still goes ahead.
			pairs.put("body",URLEncoder.encode(body,"UTF-8"));
			pairs.put("csrf_token",URLEncoder.encode(mToken,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		pairs.put("captcha","");
		HttpResponse response = mExManager.getPageManager().postSync(getUrl() + mId + "/", header, pairs);
		// Only HTTP 200 counts as success; a null response or any other status gives 1.
		return (response != null && response.getStatusLine().getStatusCode() == 200) ? 0 : 1;
	}

	private void onPostFinished(int result) {
		// Runs on the main thread because it changes views and may finish the activity; result 1
		// keeps the screen open with the text box enabled for another try, and any other value
		// closes the screen with RESULT_OK.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PostHelper.this.setProgressBarIndeterminateVisibility(false);
				if (result == 1) {
					if (mEditTextComment != null) {
						mEditTextComment.setEnabled(true);
					}
					Util.showResult(PostHelper.this, "发表评论失败");
				} else {
					Util.showResult(PostHelper.this, "发表评论成功");
					PostHelper.this.setResult(RESULT_OK, null);
					PostHelper.this.finish();
					PostHelper.this.overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result is set before super so that the caller gets RESULT_CANCELED when Back closes
		// the screen.
		setResult(RESULT_CANCELED, null);
		super.onBackPressed();
		overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
	}

	private Handler myHandler;

	private String getUrl (){
		// Any type other than 0 or 1 gives an empty base, so the URL is just id + "/".
		if(mType == 0) return TYPE_ARTICLE;
		else if(mType == 1) return TYPE_GROUP;
		else return "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		// Back from LoginActivity: with the new cookie, fetch the token.
		prepare();
	}
}
