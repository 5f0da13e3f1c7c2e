/*
 * Slides the window's action bar up out of view by given amounts, never further than its own
 * height. The first call finds the bar among the children of the content view's parent and
 * measures it. Each later slideBy() adds to a running offset that is clamped to between minus the
 * bar height and 0. In overlay mode only the bar moves; otherwise the whole container shifts up
 * and grows so the content still fills the window. reset() restores the layout and forces a new
 * measurement on the next slide.
 */
package com.caldevik.guokereader.ui.other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

public class ActionBarSlider {

	private boolean mInvalid;
	private boolean mOverlayMode;
	/**
	 * Running offset in pixels: 0 means the bar is fully shown, and minus the bar height means it
	 * is fully hidden.
	 */
	private float mOffset = 0F;

	private int mContentViewHeight;
	private final Activity mActivity;

	private ViewGroup mContainer;
	private ViewGroup mActionBar;

	private int mHeightParam;

	public ActionBarSlider(Activity activity) {
		mActivity = activity;
		mInvalid = true;
	}

	public void slideBy(float offset) {
		// Views are looked up lazily on the first call after construction or reset(). The bar is
		// the first container child group whose resource name contains "action"; without one,
		// nothing slides.
		if (mInvalid) {
			ViewGroup content = (ViewGroup) ((ViewGroup) mActivity.getWindow().getDecorView())
					.findViewById(android.R.id.content);
			if (content == null) {
				return;
			}
			mContainer = (ViewGroup) content.getParent();
			for (int i = 0; i < mContainer.getChildCount(); i++) {
				View child = mContainer.getChildAt(i);
				String identifier = mActivity.getResources().getResourceName(child.getId());
				if (mActionBar == null && child instanceof ViewGroup
						&& identifier.toLowerCase(Locale.ENGLISH).contains("action")) {
					mActionBar = (ViewGroup) child;
				}
			}
			// mInvalid stays true, so the next call searches again.
			if (mActionBar == null) {
				return;
			}
			// Measured once per lookup; the original height parameter is kept so that reset() can
			// restore it.
			mContentViewHeight = mContainer.getHeight() - mActionBar.getHeight();
			mHeightParam = mContainer.getLayoutParams().height;
			// Overlay mode means the content starts above the bar's bottom edge, so the bar floats
			// over the content and only the bar has to move.
			mOverlayMode = content.getTop() < mActionBar.getHeight();
			mInvalid = false;
		}
		if (mContainer != null && mActionBar != null) {
			int actionBarHeight = mActionBar.getHeight();
			float newOffset = mOffset + offset;
			// Keeps the offset within range: with a 100px bar, an offset of -30 and slideBy(-90),
			// the move becomes -70 and the offset ends at -100.
			if (newOffset < -actionBarHeight) {
				offset = -actionBarHeight - mOffset;
			} else if (newOffset > 0F) {
				offset = 0F - mOffset;
			}
			mOffset += offset;
			if (!mOverlayMode) {
				mContainer.setTranslationY(mOffset);
				// The container grows by as much as it moved up: content 900, bar 100 and offset
				// -100 give 1100, so its bottom edge stays in place.
				mContainer.getLayoutParams().height = Math.round(mContentViewHeight + actionBarHeight - mOffset);
			} else {
				mActionBar.setTranslationY(mOffset);
			}
			mContainer.requestLayout();
		}
	}

	public void setOffset(float offset) {
		mOffset = offset;
		// Sliding by zero applies the new value with the same clamping and lookup.
		slideBy(0F);
	}

	public void hide() {
		// Needs an earlier slideBy() call to have found the bar; without a bar it does nothing.
		if (mActionBar != null) {
			slideBy(-mActionBar.getHeight());
		}
	}

	public void show() {
		if (mActionBar != null) {
			slideBy(mActionBar.getHeight());
		}
	}

	public void reset() {
		// mActionBar is kept, so the next lookup reuses the same bar and only measures it again.
		mInvalid = true;
		if (mContainer != null && mActionBar != null) {
			mOffset = 0F;
			mContainer.setTranslationY(0F);
			mActionBar.setTranslationY(0F);
			// Restores the height parameter recorded at lookup, undoing the growth added by
			// slideBy().
			mContainer.getLayoutParams().height = mHeightParam;
			mContainer.requestLayout();
		}
	}
}
