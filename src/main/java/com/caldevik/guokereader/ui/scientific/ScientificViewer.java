/*
 * Shows a paged list of article summaries fetched from the network and builds a custom action bar
 * when the viewer is created. Each row's layout, and whether it shows the image and the summary,
 * follows a display-mode setting. createRequestParam builds the request for each page, and getData
 * records the total, offset and row count from each answer so isLastPage can tell when to stop; a
 * page-1 request resets those counters. The tag filter and reload both clear the list and request
 * page 1 again. Opening an item records it in History and starts ContentActivity with the id and
 * collected flag of every loaded article.
 */
package com.caldevik.guokereader.ui.scientific;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.caldevik.common.page.ConfigureManager;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.Settings;
import com.caldevik.guokereader.data.page.ScientificPageData;
import com.caldevik.guokereader.ui.MainActivity;
import com.caldevik.guokereader.ui.other.TagDialog;

import java.util.ArrayList;

public class ScientificViewer extends PullViewer implements View.OnClickListener {

	private TagDialog mTagDialog;
	/**
	 * Display mode, read from the site-mode setting in onCreate and again in reload; it picks the
	 * row layout and decides whether each row shows the image, the summary or both.
	 */
	private int mMode = 0;
	/**
	 * mByWhat and mKey are sent with every request; only the tag dialog changes them, and they
	 * start as "subject" with an empty key.
	 */
	private String mByWhat = "subject";
	private String mKey = "";
	/** Paging state from the last answer; isLastPage() reads all three. */
	private long mTotal, mRow, mOffset;

	/**
	 * Shows the default picture for an empty URI, a failed load and while loading, and caches in
	 * memory and on disc; views are reset before loading so a reused row does not keep its old
	 * image.
	 */
	protected DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.default_picture)
			.showImageOnFail(R.drawable.default_picture)
			.showImageOnLoading(R.drawable.default_picture)
			.build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read here so the first rows use the stored mode; reload reads it again after a settings
		// change.
		mMode = ConfigureManager.getIntSetting(getActivity(), "setting_site_mode", Settings.DEFAULT_SITE_MODE);
		// 初始化ActionBar
		initActionBar();
	}

	@Override
	public void onInitUI(View view, Bundle savedInstanceState) {
		// 启用自动隐藏ActionBar功能
		setAutoHideActionBarEnable();
		// 启用自动加载功能
		setAutoLoadingEnable();
		setProgressColor(getResources().getColor(R.color.scientfic_color), R.drawable.progress1);
	}

	private void initActionBar(){
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		// 自定义ActionBar
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			// 导入自定义ActionBar的 layoutresource id文件
			View actionBarView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_scientific, null);

			actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

			// The custom view's parent is a Toolbar; zeroing its content insets lets the custom
			// view span the full width.
			Toolbar parent = (Toolbar) actionBarView.getParent();
			parent.setContentInsetsAbsolute(0, 0);

			UIUtils.setStatusBarColor(getActivity(), R.color.scientfic_color);
			ImageView back = (ImageView) actionBarView.findViewById(R.id.action_bar_back);
			back.setOnClickListener(this);

			actionBarView.findViewById(R.id.action_bar_filter).setOnClickListener(this);

			((MainActivity) getActivity()).setBackButtonDrawable(back);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public RequestBaseParam createRequestParam(int page) {
		ScientificPageData.RequestParam r = new ScientificPageData.RequestParam();
		r.page = page;
		r.what = mByWhat;
		r.key = mKey;

		// Always fetched from the network, in line with onlyFromLocal returning false.
		r.from = RequestBaseParam.FROM_NETWORK;

		// A first-page request clears the paging state, so until its answer arrives isLastPage
		// sees 0 >= 0 and reports true.
		if (page == 1) {
			mOffset = 0;
			mRow = 0;
			mTotal = 0;
		}

		return r;
	}

	@Override
	public ArrayList getData(RequestBaseParam param, IPageData pageData) {
		ScientificPageData pg = (ScientificPageData) pageData;
		// A null answer keeps the last total and offset but sets the row count to zero.
		if (pg != null) {
			mTotal = pg.total;
			mRow = pg.result.size();
			mOffset = pg.offset;
		} else {
			mRow = 0;
		}
		return pg == null ? null : pg.result;
	}

	@Override
	protected boolean isLastPage() {
		// Example: offset 20 with 10 rows against a total of 30 gives 30 >= 30, so this is the
		// last page; a total of 45 would allow another request.
		return (mOffset + mRow) >= mTotal;
	}

	@Override
	public int getListLayout() {
		// Card mode has its own layout; every other mode shares one, and updateListLayout hides
		// parts of it.
		return mMode == Settings.SCIENTIFIC_MODE_CARD ? R.layout.list_view_item_scientfic_card : R.layout.list_view_item_scientfic;
	}

	@Override
	public Object getListHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.image = (SimpleDraweeView) convertView.findViewById(R.id.list_view_item_image);
		holder.title = (TextView) convertView.findViewById(R.id.list_view_item_title);
		holder.author = (TextView) convertView.findViewById(R.id.list_view_item_author);
		holder.comment = (TextView) convertView.findViewById(R.id.list_view_item_comments);
		holder.summary = (TextView) convertView.findViewById(R.id.list_view_item_summary);
		return holder;
	}

	@Override
	public void updateListLayout(View convertView, Object holder, Object item) {
		ScientificPageData.Summary sm = (ScientificPageData.Summary) item;
		ViewHolder vh = (ViewHolder) holder;
		updateUI(vh.title, sm.title);
		updateUI(vh.author, sm.author.nickname + " | " + sm.date_published);
		updateUI(vh.comment, String.valueOf(sm.replies_count));

		// Each branch sets both visibilities, since rows are reused.
		if (mMode == Settings.SCIENTIFIC_MODE_IMAGE) {
			// 显示图片，不显示摘要
			vh.image.setVisibility(View.VISIBLE);
			UIUtils.loadImage(vh.image, sm.image_info_url);
			vh.summary.setVisibility(View.GONE);
		}
		else if (mMode == Settings.SCIENTIFIC_MODE_TEXT) {
			// 显示摘要，不显示图片
			vh.image.setVisibility(View.GONE);
			vh.summary.setVisibility(View.VISIBLE);
			updateUI(vh.summary, sm.summary);
		}
		else {
			// Any mode other than image or text, such as card mode, shows both the picture and the
			// summary.
			vh.image.setVisibility(View.VISIBLE);
			vh.summary.setVisibility(View.VISIBLE);
			updateUI(vh.summary, sm.summary);
			UIUtils.loadImage(vh.image, sm.image_info_url);
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// The ids and collected flags of every loaded item go to ContentActivity, so the reader
		// can move across all of them and not only the tapped one.
		int count = mAdapter.getCount();
		long[] ids = new long[count];
		boolean[] starreds = new boolean[count];

		for (int i = 0; i < count; i++) {
			ScientificPageData.Summary summary = (ScientificPageData.Summary) getDataItem(i);
			ids[i] = summary.id;
			starreds[i] = summary.collected;
		}

		// List positions run two ahead of the data index: position 2 is item 0, and that index is
		// also sent as current_id.
		ScientificPageData.Summary sm = (ScientificPageData.Summary) getDataItem(position - 2);
		// Stored under the resource id "<TYPE_SITE_ITEM>:<article id>", the format HistoryViewer
		// splits on ':' to reopen the article; a summary without a minisite is filed under the
		// fixed site name.
		History.create(sm.minisite == null ? "果壳网" : sm.minisite.name, sm.title, History.TYPE_SITE_ITEM + ":" + String.valueOf(sm.id), History.TYPE_SITE_ITEM,
				mExManager.getDataManager());

		Intent intent = new Intent(getActivity(), ContentActivity.class);
		intent.putExtra("article_ids", ids);
		intent.putExtra("article_starreds", starreds);
		intent.putExtra("current_id", position - 2);
		UIUtils.startIntentWithAnimation(intent, getActivity());
	}

	@Override
	public boolean getDoInitLoading() {
		return true;
	}

	@Override
	public boolean onlyFromLocal() {
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_bar_back:
				((MainActivity) getActivity()).showNavigationDrawer();
				break;
			case R.id.action_bar_filter:
				onFilter(view);
				break;
			default:
		}
	}

	private void onFilter(View view){
		// The dialog is created once and reused; its listener reads and writes this viewer's
		// filter fields.
		if (mTagDialog == null)
			mTagDialog = new TagDialog(view, getActivity(), new TagDialog.OnFilterChangedListener() {
				@Override
				public void onFilterChanged(String byWhat, String key) {
					debug("onFilter", "byWhat ? " + byWhat + " key ? " + key);
					// Only a changed key triggers a reload; a new byWhat with the same key is not
					// applied. The list is cleared before page 1 so old rows are not mixed with
					// the new results.
					if (!key.equals(mKey)) {
						mByWhat = byWhat;
						mKey = key;

						mDatas.clear();
						requestData(1);
					}
				}
			});

		mTagDialog.showOrHideFilter(view);
	}

	/**
	 * Re-reads the display mode and restarts from page 1 with a new adapter, so rows are rebuilt
	 * with the current setting's layout.
	 */
	public void reload() {
		LogUtils.LOGD("ScientificViewer", "reload() !!!!");
		mDatas.clear();
		mMode = ConfigureManager.getIntSetting(getActivity(), "setting_site_mode", Settings.DEFAULT_SITE_MODE);
		initAdapter();
		requestData(1);
	}

	static class ViewHolder {
		SimpleDraweeView image;
		TextView title;
		TextView author;
		TextView comment;
		TextView summary;
	}
}
