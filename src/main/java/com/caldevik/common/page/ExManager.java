/*
 * Builds one ConfigureManager and passes it to both the DataManager and the PageManager, so both
 * work from the same configuration; the PageManager also gets a reference back to this object. A
 * typeface is loaded from assets on first request and cached. The two static helpers put their
 * arguments into an Intent as extras for a viewer screen and start it through
 * UIUtils.startIntentWithAnimation.
 */
package com.caldevik.common.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.caldevik.guokereader.data.page.DataManager;
import com.caldevik.guokereader.ui.group.post.GroupViewer;
import com.caldevik.guokereader.ui.group.post.PostViewer;

public class ExManager {
    private static final String TAG = "ExManager";

    protected Context mContext;
    protected ConfigureManager mConfigureManager;
    protected PageManager mPageManager;
    protected DataManager mDataManager;
    private Typeface mTypeface = null;

    public ExManager(Context context) {
        mContext = context;

        mConfigureManager = new ConfigureManager(context);
        mDataManager = new DataManager(context);
        mDataManager.setConfigureManager(mConfigureManager);

        // The PageManager gets this object, so anything it reads through it here sees only the
        // fields already assigned above.
        mPageManager = new PageManager(context, this);
        mPageManager.setConfigureManager(mConfigureManager);
    }

    public Context getContext() {
        return mContext;
    }

    public Typeface getTypeface() {
        // The font is read from assets only while the cache is null, and later calls return the
        // stored instance.
        if (mTypeface == null)
            mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
        return mTypeface;
    }

    public ConfigureManager getConfigureManager() {
        return mConfigureManager;
    }

    public PageManager getPageManager() {
        return mPageManager;
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public static void startGroupViewer(Activity context, String groupTitle, String groupId) {
        Intent intent = new Intent(context, GroupViewer.class);

        intent.putExtra("groupName", groupTitle);
        // groupId is parsed here and stored as an int extra, so a null or non-numeric string
        // throws NumberFormatException before anything starts; startPostViewer stores groupId as a
        // String instead.
        intent.putExtra("groupId", Integer.parseInt(groupId));

        UIUtils.startIntentWithAnimation(intent, context);
    }

    public static void startPostViewer(Activity context, String postId, String postTitle, String groupId,
                                       String groupTitle, String postContent) {
        Intent intent = new Intent(context, PostViewer.class);

        intent.putExtra("postId", postId);
        intent.putExtra("postTitle", postTitle);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupTitle", groupTitle);
        intent.putExtra("postContent", postContent);

        UIUtils.startIntentWithAnimation(intent, context);
    }
}
