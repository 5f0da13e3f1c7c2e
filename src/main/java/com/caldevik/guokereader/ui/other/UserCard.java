/*
 * Builds and shows a dialog card with a user's avatar, name, gender, title and post, following and
 * follower counts. The data comes through mRequestCallback in two rounds: the first result makes
 * it call getUserInfo again with false, and only that second result hides the progress bar. Each
 * non-null result is posted to the card's view to fill the fields and start an avatar download.
 * The button only dismisses the dialog, and only on the user's own card.
 */
package com.caldevik.guokereader.ui.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.caldevik.guokereader.GuoKeManager;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.Author;
import com.caldevik.guokereader.network.RequestManager;

public class UserCard implements View.OnClickListener {
  public static final String TAG = "UserCard";

  private ImageView mImage;
  private TextView mName, mGender, mTitle;
  private TextView mPosts, mFollowings, mFollowers;
  private ProgressBar mProgress;

  /**
   * True until the first result arrives; it tells the callback whether to fetch a second time or
   * finish.
   */
  private boolean mInit = true;

  private String mUserKey = "";
  private boolean mSelf;
  private AlertDialog mDialog;

  private View mView;

  private GuoKeManager mGuokeManager;
  private DisplayImageOptions mDisplayImageOptions;

  /**
   * The avatar falls back to the account drawable for an empty or failed URI. The dialog is shown
   * at once, so constructing a UserCard is enough to display it.
   */
  public UserCard(Activity activity, String key, boolean self) {
    mDisplayImageOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.account)
        .showImageOnFail(R.drawable.account)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
    mUserKey = key;
    mSelf = self;
    mGuokeManager = new GuoKeManager(activity);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    mView = activity.getLayoutInflater().inflate(R.layout.pop_user_cards, null);

    initView(mView);

    builder.setView(mView);
    mDialog = builder.create();
    mDialog.show();
  }

  private void initView(View view) {
    mImage = (ImageView) view.findViewById(R.id.user_card_account);
    mName = (TextView) view.findViewById(R.id.user_card_account_name);
    mGender = (TextView) view.findViewById(R.id.user_card_account_gender);
    mTitle = (TextView) view.findViewById(R.id.user_card_account_title);

    mPosts = (TextView) view.findViewById(R.id.user_card_post);
    mFollowers = (TextView) view.findViewById(R.id.user_card_followers);
    mFollowings = (TextView) view.findViewById(R.id.user_card_followings);

    Button b = (Button) view.findViewById(R.id.user_card_button);
    // On another user's card the button gets a follow label and green background but is then
    // hidden, so only the own card can be clicked.
    if (!mSelf) {
      b.setText("关注");
      b.setBackgroundResource(R.drawable.green_button);
      b.setVisibility(View.GONE);
    }
    b.setOnClickListener(this);

    mProgress = (ProgressBar) view.findViewById(R.id.user_card_progress);
    // With a null user the user is loaded, from local storage first and then from the site.
    loadUserInfo(mUserKey, null);
  }

  /**
   * A supplied user is passed straight to the callback as a first-round result, so the second
   * fetch still happens while mInit is true.
   */
  private void loadUserInfo(String key, Author user) {
    mProgress.setVisibility(View.VISIBLE);

    if (user != null) { // If we have user info, just update it.
      mRequestCallback.onResult(null, 0, user);
    } else {
      mGuokeManager.getUserInfo(key, true, mRequestCallback);
    }
  }

  private void updateView(final Author user) {
    // Posting to mView queues the updates on that view's UI thread, whatever thread delivered the
    // callback.
    mView.post(new Runnable() {
      @Override
      public void run() {
        Util.Log(TAG, "updateView() => " + user.nickname + " post => " + user.ex_posts_count + " followers => " + user.followers_count + " followings => " + user.ex_followings_count);
        mFollowers.setText(String.valueOf(user.followers_count));
        mFollowings.setText(String.valueOf(user.ex_followings_count));
        mPosts.setText(String.valueOf(user.ex_posts_count));
        mName.setText(user.nickname);
        // A gender held as the text "null" counts as missing, like a real null, and falls back to
        // a fixed label.
        if (user.gender != null && !user.gender.equals("null"))
          mGender.setText(user.gender);
        else
          mGender.setText("性别未知");
        if (user.title != null && !user.title.isEmpty())
          mTitle.setText(user.title);
        else
          mTitle.setText("什么都不是");

        // The bitmap is set only on successful completion; every other outcome leaves the image
        // view as it was.
        ImageLoader.getInstance().loadImage(user.avatar_large, mDisplayImageOptions, new ImageLoadingListener() {
          @Override
          public void onLoadingStarted(String imageUri, View view) {

          }

          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

          }

          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (mImage != null) {
              mImage.setImageBitmap(loadedImage);
            }
          }

          @Override
          public void onLoadingCancelled(String imageUri, View view) {

          }
        });
      }
    });
  }

  private RequestManager.RequestCallback mRequestCallback = new RequestManager.RequestCallback() {

    @Override
    public void onResult(Object task, long requestID, Object result) {
      // A null result only logs; the fields keep their previous values and the round logic below
      // still runs.
      if (result == null) {
        Util.Log(TAG, "loadUserInfo() => Failed.");
      } else {
        Util.Log(TAG, "loadUserInfo() => update view.");
        final Author user = (Author) result;
        updateView(user);
      }
      // The first round starts the second request with this same callback; the second result
      // reaches the else branch, which hides the progress bar through the view's queue.
      if (mInit) {
        Util.Log(TAG, "loadUserInfo() => init.");
        mInit = false;
        mGuokeManager.getUserInfo(mUserKey, false, this);
      } else {
        mView.post(new Runnable() {
          @Override
          public void run() {
            mProgress.setVisibility(View.GONE);
          }
        });
      }
    }
  };

  @Override
  public void onClick(View v) {
    // Only logs and dismisses the dialog; on another user's card the hidden button does nothing.
    if (mSelf) {
      Util.Log(TAG, "logout()");
      mDialog.dismiss();
    }
  }
}
