/*
 * Shows one group post in a screen that closes with a swipe. The post id, titles and group come
 * from the intent, and the screen closes at once if the id is empty or "0". An optional JSON copy
 * of the post is decoded with Gson, and all of it is handed to a PostFragment that fills the
 * window content.
 */
package com.caldevik.guokereader.ui.group.post;

import android.os.Bundle;

import com.google.gson.Gson;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.page.GroupPostsPageData;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class PostViewer extends SwipeBackActivity {

	public static final String TAG = PostViewer.class.getSimpleName();

	private PostFragment mPostFragment;
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String id = getIntent().getStringExtra("postId");
		String title = getIntent().getStringExtra("postTitle");
		String groupId = getIntent().getStringExtra("groupId");
		String groupTitle = getIntent().getStringExtra("groupTitle");
		// An id of "0" is treated like a missing one, and the screen finishes before any fragment
		// is created.
		if (id.length() == 0 || id.equals("0")) {
			Util.Log(this.getClass().getSimpleName(), "Invalied post id.");
			this.finish();
			return;
		}

		GroupPostsPageData.PostItem postItem = null;
		// This extra is optional; without it postItem stays null and the fragment gets only the
		// ids and titles.
		String jsonData = getIntent().getStringExtra("postContent");
		if (jsonData != null && jsonData.length() != 0) {
			postItem = new Gson().fromJson(jsonData, GroupPostsPageData.PostItem.class);
		}

		mPostFragment = new PostFragment();
		mPostFragment.init(id, title, postItem, groupId, groupTitle);

		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mPostFragment).commit();

		mSwipeBackLayout = getSwipeBackLayout();
		// Only a drag that starts at the left edge closes the screen.
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UIUtils.finishWithAnimation(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume here and pause below are reported in pairs to the common helper.
		com.caldevik.common.page.Util.activityEvent(this, com.caldevik.common.page.Util.EVENT_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.caldevik.common.page.Util.activityEvent(this, com.caldevik.common.page.Util.EVENT_PAUSE);
	}

}
