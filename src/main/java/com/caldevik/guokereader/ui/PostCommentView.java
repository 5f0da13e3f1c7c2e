/*
 * Activity that posts a reply to one article, optionally quoting an earlier comment. The article
 * title, id and quote come from the launching intent or the saved state, and then prepare runs.
 * With no login cookie, prepare offers a login screen; otherwise a worker thread fetches the
 * article page and parses a form token and a captcha id from it, and back on the UI thread the
 * captcha image is loaded. Sending builds the form from the token, the reply text, the typed code
 * and the captcha id, posts it on another thread together with the session text from the page
 * fetch, and returns to the UI thread in onPostFinished.
 */
package com.caldevik.guokereader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.caldevik.guokereader.GuoKeManager;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.network.GuokeParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentView extends Activity implements
		android.view.MenuItem.OnMenuItemClickListener {

	private static final String TAG = "PostCommentView";

	/**
	 * These three values are read under the keys "title", "id" and "quto_cm_html", both from the
	 * intent and from saved state.
	 */
	private String mArticleTitle;
	private long mArticleId;
	private String mQuote;

	private TextView mTextViewTitle;
	private TextView mTextViewQuote;
	private EditText mEditTextComment;

	private EditText mEditTextCode;

	/**
	 * Captcha id parsed from the article page. It names the captcha image to load and is sent back
	 * as "captcha_rand" with the post.
	 */
	private String mCaptcha_rand;

	private ImageView mImageViewCode;

	private GuoKeManager mGuokeManager;
	/**
	 * A new builder is made for each page fetch and passed to the GET. Its text is sent with the
	 * POST, so a post relies on the most recent fetch.
	 */
	private StringBuilder mSession;
	private ProgressBar mProgressBarCode;
	
	/**
	 * Built when the activity object is constructed, so it posts to the main thread's looper.
	 * onPostFinished uses it to leave the worker thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the framework throws. This
		// feature is what setProgressBarIndeterminateVisibility toggles in postComment and
		// onPostFinished.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_post_comment);

		// Second main-thread handler, used by prepare to hand the parsed token and captcha id back
		// to the UI.
		myHandler = new Handler();
		mGuokeManager = new GuoKeManager(this);

		initView(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			onSettings();
			break;

		}

		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	/**
	 * Saved state takes precedence over the intent. A missing id becomes 0. The title gets an
	 * "Re:" prefix, and the quote is rendered from HTML or hidden when null or empty. It ends with
	 * prepare, so every creation, including after a rotation, fetches a new token and captcha.
	 */
	private void initView(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mArticleTitle = savedInstanceState.getString("title");
			mArticleId = savedInstanceState.getLong("id", 0);
			mQuote = savedInstanceState.getString("quto_cm_html");
		} else {
			Intent intent = getIntent();
			mArticleTitle = intent.getStringExtra("title");
			mArticleId = intent.getLongExtra("id", 0);
			mQuote = intent.getStringExtra("quto_cm_html");
		}

		mTextViewTitle = (TextView) findViewById(R.id.text_view_post_comment_title);
		mTextViewQuote = (TextView) findViewById(R.id.text_view_post_comment_quto);
		mEditTextComment = (EditText) findViewById(R.id.edit_view_post_comment_comment);

		mEditTextCode = (EditText) findViewById(R.id.edit_view_post_comment_safe_code);
		mImageViewCode = (ImageView) findViewById(R.id.image_view_post_comment_safe_code);
		mProgressBarCode = (ProgressBar) findViewById(R.id.progress_bar_post_comment_code);

		if (mArticleTitle != null && !mArticleTitle.isEmpty()) {
			mTextViewTitle.setText("Re:" + mArticleTitle);
		}

		if (mQuote != null && !mQuote.isEmpty()) {
			mTextViewQuote.setText(Html.fromHtml(mQuote));
		} else {
			mTextViewQuote.setVisibility(View.GONE);
		}

		prepare();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("title", mArticleTitle);
		outState.putLong("id", mArticleId);
		outState.putString("quto_cm_html", mQuote);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from LoginActivity: with the new cookie, fetch the token.
		prepare();
	}

	private void prepare() {
		String cookie = mGuokeManager.getConfigureManager().getCookie();

		// An empty cookie is taken to mean not logged in. Only then is the dialog shown. Declining
		// it or cancelling it closes the screen.
		if (cookie.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("还未登陆，要登陆吗?")
					.setTitle("评论")
					.setNegativeButton("算了",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									PostCommentView.this.finish();
									overridePendingTransition(0,
											R.anim.anim_push_top_to_bottom);
								}
							})
					.setPositiveButton("好吧",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									Intent intent = new Intent(
											PostCommentView.this,
											LoginActivity.class);
									// The result of this request comes back through
									// onActivityResult, which then retries prepare.
									startActivityForResult(intent, 1);
									overridePendingTransition(
											R.anim.anim_push_bottom_to_top,
											R.anim.anim_push_nothing);
								}
							});

			// Cancelling the dialog, for example with the back key, closes the screen in the same
			// way as the negative button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					PostCommentView.this.finish();
					overridePendingTransition(0,
							R.anim.anim_push_top_to_bottom);
				}
			});

			builder.create().show();
		} else {
			// The captcha image is hidden and its spinner shown until either the failure path or
			// getCaptchaImage takes over.
			mImageViewCode.setVisibility(View.GONE);
			mProgressBarCode.setVisibility(View.VISIBLE);

			new Thread(new Runnable() {
				@Override
				public void run() {
					mSession = new StringBuilder();
					String res = mGuokeManager
							.getRequestManager()
							.getByDefaultHttpClient(
									"https://www.guokr.com/article/" + mArticleId + "/",
									mSession, true);
					// Both values come from the same page response, so they belong to the same
					// fetch and session.
					final String token = GuokeParser.parse_csrf_token(res);
					final String rand = GuokeParser.parse_captcha_rand(res);

					// The token is handed over on the UI thread. When no token or captcha id could be
					// parsed, the failure is shown and the image comes back; a tap on it tries again.
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (PostCommentView.this) {
								mToken = token;
								mCaptcha_rand = rand;
							}

							if (token == null || rand == null || mSession == null) {
								mImageViewCode.setVisibility(View.VISIBLE);
								mProgressBarCode.setVisibility(View.GONE);
								Util.showResult(PostCommentView.this, "获取验证码失败");
							} else {
								getCaptchaImage();
							}
						}
					});
				}
			}).start();
		}
	}

	private Handler myHandler;

	private String mToken;

	/**
	 * With no captcha id it falls back to prepare, which fetches the page again. Otherwise it
	 * loads the image for the current id and shows the spinner until a completion or failure
	 * callback swaps them back.
	 */
	private void getCaptchaImage() {
		Util.Log(TAG, "getCaptchaImage()...");
		if (mCaptcha_rand == null) {
			prepare();
		} else {
			mImageViewCode.setVisibility(View.GONE);
			mProgressBarCode.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(
					"https://account.guokr.com/captcha/" + mCaptcha_rand,
					mImageViewCode, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// On failure the image view is shown again with a placeholder drawable
							// instead of the captcha.
							mImageViewCode.setVisibility(View.VISIBLE);
							mImageViewCode
									.setImageResource(R.drawable.safe_code);
							mProgressBarCode.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							mImageViewCode.setVisibility(View.VISIBLE);
							mProgressBarCode.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}
	}

	public void onPostComment(View v) {
		Util.Log("onPostComment");

		String content = mEditTextComment.getText().toString();

		// An empty comment is only logged; nothing is sent and the screen stays open. Before the
		// page's token has arrived nothing is sent either, and the post is reported as failed.
		if (content.isEmpty() || content.length() == 0) {
			Util.Log("your content error !");
		} else if (mToken == null) {
			onPostFinished(1);
		} else {
			// The typed captcha text is sent as it is. It is not checked here and may be empty.
			String code = mEditTextCode.getText().toString();
			postComment(content, code);
		}
	}

	/**
	 * Leaves with RESULT_CANCELED and the same slide-out animation used when a post succeeds.
	 */
	public void onPostCancel(View v) {
		Util.Log("onPostCancel");

		setResult(RESULT_CANCELED, null);

		finish();
		overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
	}

	/**
	 * Clears the typed code because it belongs to the old image. The image is then loaded again
	 * for the current captcha id, or the page is fetched again if no id is held.
	 */
	public void onRefreshSafeCode(View v) {
		Util.Log(TAG, "onRefreshSafeCode.");

		mEditTextCode.getText().clear();

		getCaptchaImage();
	}

	private void onSettings() {

	}

	/**
	 * The form carries four fields: csrf_token, reply, captcha and captcha_rand. The comment box,
	 * code box and captcha image are disabled and the title-bar spinner is shown while the request
	 * runs.
	 */
	private void postComment(String content, String seccode) {
		if (mEditTextComment != null) {
			// Inputs stay disabled until onPostFinished. Only a result of 1 enables them again.
			mEditTextComment.setEnabled(false);
		}

		if (mEditTextCode != null) {
			mEditTextCode.setEnabled(false);
		}

		if (mImageViewCode != null) {
			mImageViewCode.setEnabled(false);
		}

		setProgressBarIndeterminateVisibility(true);

		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("csrf_token", mToken));

		if (mQuote != null && !mQuote.isEmpty()) {
			// The quote is wrapped in markup ahead of the new text. For example, quote "Hi" and
			// content "Yes" become "[blockquote][color=#999999]Hi[/color][/blockquote]\nYes".
			nameValuePairs.add(new BasicNameValuePair("reply",
					"[blockquote][color=#999999]" + mQuote + "[/color][/blockquote]\n" + content));
		} else {
			nameValuePairs.add(new BasicNameValuePair("reply", content));
		}

		nameValuePairs.add(new BasicNameValuePair("captcha", seccode));
		nameValuePairs.add(new BasicNameValuePair("captcha_rand", mCaptcha_rand));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Posts to the same article address that prepare fetched, passing the session text
				// gathered by that fetch.
				String res = mGuokeManager.getRequestManager()
						.postByDefaultHttpClient(
								"https://www.guokr.com/article/" + mArticleId + "/",
								nameValuePairs, mSession.toString(), true);

				// The answer's "ok" tells whether the comment was added; no answer is a failure.
				boolean ok = false;
				try {
					// For example, {"ok":true} gives 0. {"ok":false}, a missing "ok" key, or text
					// that is not JSON gives 1.
					ok = new JSONObject(res).optBoolean("ok");
				} catch (JSONException e) {
					Util.Log(TAG, "postComment() => " + e);
				}
				onPostFinished(ok ? 0 : 1);
			}
		}).start();

	}

	/**
	 * Called from the worker thread, so the work is posted to the main thread. A result of 1
	 * re-enables the inputs and reports failure. Any other value reports success, sets RESULT_OK
	 * and closes the screen.
	 */
	private void onPostFinished(int result) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				if (result == 1) {
					if (mEditTextComment != null) {
						mEditTextComment.setEnabled(true);
					}

					if (mEditTextCode != null) {
						mEditTextCode.setEnabled(true);
					}

					if (mImageViewCode != null) {
						mImageViewCode.setEnabled(true);
					}

					Util.showResult(PostCommentView.this, "发表评论失败");
				} else {
					Util.showResult(PostCommentView.this, "发表评论成功");
					setResult(RESULT_OK, null);
					
					finish();
					overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED.
		setResult(RESULT_CANCELED, null);
		super.onBackPressed();
		overridePendingTransition(0, R.anim.anim_push_top_to_bottom);
	}
}
