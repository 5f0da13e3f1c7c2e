/*
 * Shows a modal dropdown list anchored under the action bar's custom view, stretched to the
 * window's full width and height. show() sets the size, background and input mode, lets the
 * superclass build the list, and then hands the list to relayoutListView(). That method restyles
 * the list, caps its height to the space below the anchor and makes touches on the surrounding
 * area close the popup. The restyling has to follow super.show(), because the list view only
 * exists once the popup is shown.
 */
package com.caldevik.guokereader.ui.other;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.caldevik.guokereader.R;

@SuppressLint("NewApi")
public class DropdownListView extends ListPopupWindow {
	private Activity mContext;
	private ActionBar mActionBar;
	private ColorDrawable mDropdownBackground;
	private Drawable mBackGround;
	private View.OnTouchListener mOnTouchListener;

	public DropdownListView(Activity context) {
		super(context);
		this.mContext = context;
		mDropdownBackground = new ColorDrawable(context.getResources().getColor(
				R.color.mini_month_today_outline_color));
		mActionBar = context.getActionBar();
		if (mActionBar != null)
			this.setAnchorView(mActionBar.getCustomView());
		// Modal mode makes the popup take touches and key events while it is open.
		this.setModal(true);
		this.setPromptPosition(POSITION_PROMPT_ABOVE);

	}

	public void show() {
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// The original background is captured only on the first show, before the dropdown color
		// replaces it.
		if (mBackGround == null)
			mBackGround = getBackground();
		setBackgroundDrawable(mDropdownBackground);
		setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		super.show();
		relayoutListView(getListView());
	}

	private void relayoutListView(final ListView listView) {
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDivider(null);
		final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) getListView()
				.getLayoutParams();
		// The height starts as wrap-content so the list can shrink to fit its items, and the
		// layout listener below caps it afterwards.
		layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		listView.setLayoutParams(layout);
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				int listHeight = listView.getHeight();
				// limit the list to the space below the action bar
				int formHeight = ((View) listView.getParent()).getHeight()
						- getAnchorView().getHeight();
				// Example: a 1200 px parent and a 100 px anchor give a cap of 1100, so a 1500 px
				// list is set to 1100 while a 600 px list stays as it is.
				if (listHeight > formHeight) {
					layout.height = formHeight;
					listView.setLayoutParams(layout);
				}
			}
		});
		View view = (View) listView.getParent();
		if (view != null) {
			// One touch listener is created and reused across shows. It consumes each touch on the
			// parent area and closes the popup.
			if (mOnTouchListener == null)
				mOnTouchListener = new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismiss();
						return true;
					}

				};
			view.setOnTouchListener(mOnTouchListener);
		}
	}

}
