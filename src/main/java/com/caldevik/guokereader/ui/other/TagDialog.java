/*
 * Shows a drop-down popup with two filter tabs, channel and subject, each filling one GridView
 * with tag labels from a string array. Tapping a tag stores its index, clears the other kind's
 * index, dismisses the popup and reports a kind string plus the key at the same index of a
 * matching key array to the listener. showFilter swaps the grid's adapter and column count, marks
 * the active tab and sets mFilterType. The dismiss listener resets the tab and sets mFilterType
 * back to -1. Item clicks read mFilterType, so showFilter must run before the grid is tapped.
 */
package com.caldevik.guokereader.ui.other;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.caldevik.guokereader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = TagDialog.class.getSimpleName();

    /**
     * Used as indexes into the two-element arrays mView, mButtonTextView and mAdapter, so they
     * must stay 0 and 1.
     */
    public static int TYPE_CHANNEL = 0;
    public static int TYPE_SUBJECT = 1;

    private static final int[] DEFAULT_TEXT_RES_ID = {R.string.channel, R.string.subject};

    /**
     * The two tab views, by type; updateFilterButton casts each to a ViewGroup whose first child
     * must be a TextView.
     */
    private View[] mView = new View[2];

    private TextView[] mButtonTextView = new TextView[2];

    private SimpleAdapter[] mAdapter = new SimpleAdapter[2];

    // -1 when no channel is selected
    private int mChannelSelectedIndex = -1;
    // -1 when no subject is selected
    private int mSubjectSelectedIndex = -1;

    /**
     * The type whose grid is showing, or -1 while the popup is hidden; onItemClick treats every
     * value other than TYPE_CHANNEL as subject.
     */
    private int mFilterType = -1;

    private PopupWindow mPopupWindow;

    private Activity mParentActivity;

    private GridView mGridView;

    private View mTagsView;

    private OnFilterChangedListener mOnFilterChangedListener;

    public interface OnFilterChangedListener {
        void onFilterChanged(String byWhat, String key);
    }

    public TagDialog(View tagsView, Activity parentActivity, OnFilterChangedListener listener) {
        mOnFilterChangedListener = listener;
        mParentActivity = parentActivity;
        mTagsView = tagsView;
        LayoutInflater inflater = mParentActivity.getLayoutInflater();
        final View filterMenuView = inflater.inflate(R.layout.dialog_tags_layout, null);

        mView[TYPE_CHANNEL] = filterMenuView.findViewById(R.id.layoutType);
        mView[TYPE_CHANNEL].setOnClickListener(this);

        mView[TYPE_SUBJECT] = filterMenuView.findViewById(R.id.layoutNumber);
        mView[TYPE_SUBJECT].setOnClickListener(this);

        mButtonTextView[TYPE_CHANNEL] = (TextView) filterMenuView.findViewById(R.id.textViewType);
        mButtonTextView[TYPE_SUBJECT] = (TextView) filterMenuView.findViewById(R.id.textViewNumber);

        // The popup height is the display height minus the action bar dimension and the estimated
        // status bar, e.g. 1280 - 96 - 38 = 1146 pixels on a high-density screen with a 96-pixel
        // action bar.
        int statusBarHeight = getStatusBarHeight();

        WindowManager windowManager = (WindowManager) mParentActivity.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int height = windowManager.getDefaultDisplay().getHeight() - parentActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_height) - statusBarHeight;

        mPopupWindow = new PopupWindow(filterMenuView, WindowManager.LayoutParams.MATCH_PARENT, height, true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the active tab's inactive look and marks that no grid is showing.
                updateFilterButton(mView[mFilterType], false);
                mFilterType = -1;
            }
        });

        mGridView = (GridView) filterMenuView.findViewById(R.id.gridView);
        initAdapter();

        // The mask fills the popup area outside the grid; its onClick case dismisses the popup.
        View maskView = filterMenuView.findViewById(R.id.viewMask);
        maskView.setOnClickListener(this);

        // Outside touches are not delivered to the popup, so closing by tap goes through the mask
        // view or the tabs.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopupWindow != null ? mPopupWindow.isShowing() : false;
    }

    /**
     * Guesses the status bar height from the density bucket: 19 for low, 25 for medium, 38 for
     * high, and 25 for every other density, including anything above high.
     */
    private int getStatusBarHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mParentActivity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        int statusBarHeight = 0;
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = 19;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = 25;
                break;

            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = 38;
                break;

            default:
                statusBarHeight = 25;
                break;
        }

        return statusBarHeight;
    }

    /**
     * Builds one SimpleAdapter per type; each row is a map whose "content" entry is bound to
     * R.id.textView in list_item_tag.
     */
    private void initAdapter() {
        // channels
        List<HashMap<String, Object>> channelList = new ArrayList<HashMap<String, Object>>();
        String[] channels = mParentActivity.getResources().getStringArray(R.array.channel_description_list);
        int i = 0;

        for (i = 0; i < channels.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("content", channels[i]);
            channelList.add(map);
        }

        mAdapter[TYPE_CHANNEL] = new SimpleAdapter(mParentActivity, channelList,
                R.layout.list_item_tag, new String[] { "content" },
                new int[] { R.id.textView }) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View item = super.getView(position, convertView, parent);
                TextView text = (TextView) item.findViewById(R.id.textView);
                // The selected index is compared on every bind, so notifyDataSetChanged in
                // onItemClick is enough to recolour the old and new selection.
                text.setTextColor((position == mChannelSelectedIndex) ? 0xff303f9f : 0xff443c32);

                // route clicks on the item itself to onItemClick
                item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onItemClick(mGridView, v, position, getItemId(position));
                    }
                });
                return item;
            }

            @Override
            public boolean isEnabled(int position) {
                return super.isEnabled(position);
            }
        };

        // subjects
        ArrayList<HashMap<String, Object>> subjectList = new ArrayList<HashMap<String, Object>>();
        String subjects[] = mParentActivity.getResources().getStringArray(R.array.subject_description_list);

        for (i = 0; i < subjects.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("content", subjects[i]);
            subjectList.add(map);
        }

        // Records the real subject count before two blank cells are added; cells at or beyond it
        // are disabled and ignore taps. For example, 7 subjects plus 2 blanks give 9 cells, which
        // fill three rows of three.
        final int subjectLength = subjectList.size();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("content", "");

        // The same map object is added twice; both blank cells show an empty string.
        subjectList.add(map);
        subjectList.add(map);

        mAdapter[TYPE_SUBJECT] = new SimpleAdapter(mParentActivity, subjectList,
                R.layout.list_item_tag, new String[] { "content" },
                new int[] { R.id.textView }) {

            public View getView(final int position, View convertView, ViewGroup parent) {
                final View item = super.getView(position, convertView, parent);
                TextView text = (TextView) item.findViewById(R.id.textView);
                text.setTextColor((position == mSubjectSelectedIndex) ? 0xff303f9f : 0xff443c32);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position < subjectLength) {
                            onItemClick(mGridView, view, position, getItemId(position));
                        }
                    }
                });
                return item;
            }

            @Override
            public boolean isEnabled(int position) {
                return position < subjectLength;
            }
        };
    }

    public void reset() {
    }

    /**
     * Resets the previous tab's button, if any, then activates the new one and loads its adapter.
     * Channels get 2 columns and subjects 3 before the popup drops down below parent.
     */
    public void showFilter(View parent, int popupType) {
        if (mFilterType != -1) {
            updateFilterButton(mView[mFilterType], false);
        }

        updateFilterButton(mView[popupType], true);

        mGridView.setAdapter(mAdapter[popupType]);
        mFilterType = popupType;
        mGridView.setNumColumns((popupType == TYPE_CHANNEL) ? 2 : 3);
        mPopupWindow.showAsDropDown(parent);
    }

    private void updateFilterButton(View view, boolean active) {
        view.setBackgroundResource(active ? R.drawable.filter_item_selected : R.drawable.filter_item_background);
        Drawable drawable = mParentActivity.getResources().getDrawable(active ? R.drawable.ic_arrow1 : R.drawable.ic_arrow2);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first or the arrow would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        ViewGroup viewGroup = (ViewGroup) view;
        TextView tv = (TextView) viewGroup.getChildAt(0);
        tv.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Acts only when the tapped position differs from the stored one; tapping the current tag
     * again leaves the popup open and reports nothing. Because each branch clears the other index,
     * at most one of the two indexes is ever non-negative.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mFilterType == TYPE_CHANNEL) {
            if (mChannelSelectedIndex != position) {
                mChannelSelectedIndex = position;
                mSubjectSelectedIndex = -1;
                ((SimpleAdapter) parent.getAdapter()).notifyDataSetChanged();
                onFilter();
            }
        } else {
            if (mSubjectSelectedIndex != position) {
                mSubjectSelectedIndex = position;
                mChannelSelectedIndex = -1;
                ((SimpleAdapter) parent.getAdapter()).notifyDataSetChanged();
                onFilter();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The tab views re-anchor the popup on mTagsView and switch grids while it stays open; the
        // mask closes it.
        switch (view.getId()) {
            case R.id.layoutType: {
                showFilter(mTagsView, TYPE_CHANNEL);
                break;
            }

            case R.id.layoutNumber: {
                showFilter(mTagsView, TYPE_SUBJECT);
                break;
            }

            case R.id.viewMask: {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                break;
            }
        }
    }

    /**
     * Toggles the popup. When opening, it picks the channel tab if a channel is selected and
     * otherwise the subject tab, including when nothing is selected yet.
     */
    public void showOrHideFilter(View view) {
        if (isShowing()) {
            mPopupWindow.dismiss();
        } else {
            showFilter(view, mChannelSelectedIndex == -1 ? TYPE_SUBJECT : TYPE_CHANNEL);
        }
    }

    /**
     * Dismisses first, then maps the stored index into the key array. The key arrays must match
     * the description arrays in order and length, e.g. channel position 2 reports ("channel",
     * channel_key_list[2]). It relies on onItemClick having set one index to a valid position.
     */
    private void onFilter() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

        if (mOnFilterChangedListener != null) {
            String filterType = "";
            String filterName = "";

            if (mChannelSelectedIndex == -1) {
                filterType = "subject";
                filterName = mParentActivity.getResources().getStringArray(R.array.subject_key_list)[mSubjectSelectedIndex];
            } else {
                filterType = "channel";
                filterName = mParentActivity.getResources().getStringArray(R.array.channel_key_list)[mChannelSelectedIndex];
            }
            mOnFilterChangedListener.onFilterChanged(filterType, filterName);
        }
    }
}
