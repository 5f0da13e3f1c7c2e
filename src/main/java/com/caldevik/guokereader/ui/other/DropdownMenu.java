/*
 * Builds a popup menu from a string-array resource and reports the chosen row's position to a
 * listener. The constructor inflates the menu layout, sizes a PopupWindow to the display height
 * minus the action bar and an estimated status bar, and fills the list through initAdapter(). Row
 * clicks go through onItemClick(), which records the new index, recolors the rows and, through
 * onFilter(), closes the popup and notifies the listener. Clicks on the mask view only close the
 * popup. mSelectedIndex is the shared state: getView() reads it for coloring, and select() can set
 * it from outside.
 */
package com.caldevik.guokereader.ui.other;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.caldevik.common.page.LogUtils;
import com.caldevik.guokereader.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DropdownMenu implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	public final static String TAG = TagDialog.class.getSimpleName();
	private View mTagsView;
	private Activity mParentActivity;
	private ListView mListView;
	private SimpleAdapter mAdapter;
	/**
	 * Index of the highlighted row. The value -1 matches no row, so nothing is highlighted.
	 */
	private int mSelectedIndex = -1;
	private OnMenuItemClickListener mOnFilterChangedListener;
	private PopupWindow mPopupWindow;

	/**
	 * 
	 * @param v
	 *            Click Event View
	 * @param context
	 *            parent activity
	 */
	public DropdownMenu(View v, Activity context,
			OnMenuItemClickListener onFilterChangedListener, int stringArrayId,
			int selected) {
		this.mOnFilterChangedListener = onFilterChangedListener;
		this.mParentActivity = context;
		this.mTagsView = v;
		this.mSelectedIndex = selected;

		View view = mParentActivity.getLayoutInflater().inflate(
				R.layout.dropdown_menu, null);
		int statusBarHeight = getStatusBarHeight();
		WindowManager wm = (WindowManager) mParentActivity
				.getSystemService(Context.WINDOW_SERVICE);
		// Example: an 800 px display, a 48 px action bar and a 25 px status bar estimate give a
		// popup height of 727 px.
		int windowHeight = wm.getDefaultDisplay().getHeight()
				- context.getResources().getDimensionPixelSize(
						R.dimen.action_bar_height)
				- statusBarHeight;
		this.mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, windowHeight, true);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
			}
		});

		this.mListView = (ListView) view.findViewById(R.id.listView);
		this.initAdapter(stringArrayId);
		view.findViewById(R.id.viewMask).setOnClickListener(this);

		// These settings override the focusable flag passed to the constructor above, so the popup
		// is shown without taking focus.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void dismiss() {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	public boolean isShowing() {
		if (mPopupWindow != null) {
			return mPopupWindow.isShowing();
		}
		return false;
	}

	public void reset() {
	}

	public void select(int position) {
		// The adapter is not refreshed here, so the new highlight appears only when the rows are
		// next drawn.
		mSelectedIndex = position;
	}

	/**
	 * Get The StatusBar Height
	 * 
	 * @return status bar height in pixels
	 */
	private int getStatusBarHeight() {
		int result = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mParentActivity
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Each density bucket maps to a fixed value, and any density not listed falls back to the
		// medium value.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			result = 38;
			break;
		case DisplayMetrics.DENSITY_LOW:
			result = 19;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			result = 25;
			break;
		default:
			result = 25;
			break;
		}
		return result;
	}

	/**
	 * Initial Adapter
	 */
	private void initAdapter(int stringArrayId) {
		ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
		String[] tags = mParentActivity.getResources().getStringArray(
				stringArrayId);

		for (int i = 0; i < tags.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Each row is a one-entry map whose "content" key the adapter binds to the row's text
			// view.
			map.put("content", tags[i]);
			listData.add(map);
			LogUtils.LOGD(TAG, "Add Menu : " + tags[i]);
		}
		mAdapter = new SimpleAdapter(mParentActivity, listData,
				R.layout.list_item_tag, new String[] { "content" },
				new int[] { R.id.textView }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup group) {
				final View view = super.getView(position, convertView, group);
				TextView txtView = (TextView) view.findViewById(R.id.textView);
				// Both colors are set on every call because convertView may be a recycled row that
				// still carries another row's color.
				txtView.setTextColor(position == mSelectedIndex ? Color
						.parseColor("#FFf7552d") : Color.parseColor("#B2000000"));
				// Clicks are handled on each row view rather than through the list's item
				// listener, so onItemClick() receives a null AdapterView.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(null, v, position, getItemId(position));
					}
				});
				return view;
			}

			@Override
			public boolean isEnabled(int position) {
				return super.isEnabled(position);
			}
		};
		mListView.setAdapter(mAdapter);
	}

	public void showFilter(View anchor) {
		mPopupWindow.showAsDropDown(anchor);
	}

	/**
	 * ListItem OnClick Event
	 */
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
		int previousSelectedIndex = mSelectedIndex;
		mSelectedIndex = position;
		// Clicking the row that is already selected does nothing: the popup stays open and the
		// listener is not called.
		if (previousSelectedIndex != mSelectedIndex) {
			mAdapter.notifyDataSetChanged();
			onFilter();
		}
	}

	/**
	 * Event OnClick
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.viewMask:
			if (this.mPopupWindow != null)
				this.mPopupWindow.dismiss();
			break;
		}
	}

	/**
	 * Show or Hide Filter
	 */
	public void showOrHideFilter(View anchor) {
		// A second call while the popup is showing closes it without notifying the listener.
		if (isShowing()) {
			mPopupWindow.dismiss();
		} else {
			showFilter(anchor);
		}
	}

	/**
	 * On Filter
	 */
	private void onFilter() {
		// The popup is closed before the listener runs, so the listener sees the menu already
		// hidden.
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
		if (mOnFilterChangedListener != null)
			mOnFilterChangedListener.onMenuItemClick(mSelectedIndex);
	}

	public interface OnMenuItemClickListener {
		public abstract void onMenuItemClick(int position);
	}
}
