/*
 * Lists locally stored browsing records. In favorites mode it lists collected ones instead,
 * narrowed by a drop-down category, and reads pages only from local storage. init chooses the
 * mode, and its effect on the action bar holds only if init runs before onInitUI builds the bar
 * from that flag. In favorites mode each row's star toggles the collected flag and saves it to the
 * stored record, and picking a drop-down entry clears the list and loads page 1 with that position
 * as the request type. Tapping a row splits its resource id on ':' to open a group, a group post
 * or a site article.
 */
package com.caldevik.guokereader.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.page.HistoryPageData;
import com.caldevik.guokereader.ui.MainActivity;
import com.caldevik.guokereader.ui.other.DropdownListView;
import com.caldevik.guokereader.ui.scientific.ContentActivity;

import java.util.ArrayList;

/**
 * 收藏、浏览历史界面
 */
public class HistoryViewer extends PullViewer implements View.OnClickListener{

	private DropDownAdapter              mDropDownAdapter;
	private DropdownListView          mActionBarDropDownView;
	/**
	 * Set through init; it decides the action bar's colour, title and filter button, the star on
	 * each row and the request type.
	 */
	private boolean mIsCollectedView = false;
	/**
	 * Drop-down position picked in favorites mode, 0 to 3 over TAG_DESC; it is sent unchanged as
	 * the request type and marked with a check in the drop-down.
	 */
	private int                          mCurrentSelected = 0;

	public void init(boolean isCollectedView){
		mIsCollectedView = isCollectedView;
	}

	@Override
	public void onInitUI(View view, Bundle savedInstanceState) {
		// 启用自动隐藏ActionBar功能
		setAutoHideActionBarEnable();

		setProgressColor(getResources().getColor(R.color.history_color), R.drawable.progress1);
		// Pull-to-refresh is off; records come only from local storage.
		mListView.setPullRefreshEnable(false);
		// The header added below pads for the action bar, so the list's own padding row goes.
		mListView.setActionBarPaddingEnable(false);
		// Add a header view to pad the space where the action bar might overlap the items in
		// the ListView.
		TextView tv = new TextView(getActivity());
		tv.setText("");
		// The height matches the action bar dimension, so the first record starts below the bar.
		tv.setHeight((int) getActivity().getResources().getDimension(R.dimen.action_bar_height));
		mListView.addHeaderView(tv);
		mListView.setHeaderDividersEnabled(false);
		initActionBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public RequestBaseParam createRequestParam(int page) {

		// The favorites view passes the drop-down position as the type; the history view always
		// asks for all records.
		HistoryPageData.RequestParam r = new HistoryPageData.RequestParam(mIsCollectedView ? mCurrentSelected : History.ALL_HISTORY);
		r.page = page;
		r.from = RequestBaseParam.FROM_LOCAL;
		return r;
	}

	@Override
	public ArrayList getData(RequestBaseParam param, IPageData pageData) {
		ArrayList<History> historyList = null;
		// With no page data this returns null rather than an empty list.
		if (pageData != null)
		{
			HistoryPageData page = (HistoryPageData) pageData;
			historyList = page.historyList;
		}
		return historyList;
	}

	@Override
	public int getListLayout() {
		return R.layout.history_list_view_item;
	}

	@Override
	public Object getListHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.list_view_item_title);
		holder.content = (TextView) convertView.findViewById(R.id.list_view_item_content);
		holder.time = (TextView) convertView.findViewById(R.id.list_view_item_time);
		holder.collected = (ImageView) convertView.findViewById(R.id.list_view_item_collected);
		return holder;
	}

	@Override
	public void updateListLayout(View convertView, Object holder, Object item) {
		History history = (History) item;
		ViewHolder viewHolder = (ViewHolder) holder;
		updateUI(viewHolder.title, history.title);
		updateUI(viewHolder.time, history.date);
		updateUI(viewHolder.content, history.content);

		if (mIsCollectedView) {
			// The row's History is carried on the star as its tag so onClick knows which record to
			// toggle; the listener and tag are set on every bind because rows are reused.
			viewHolder.collected.setOnClickListener(this);
			viewHolder.collected.setTag(history);
			viewHolder.collected.setImageResource(history.collected == 1 ? R.drawable.ic_star_grey
					: R.drawable.ic_star_outline_grey);
			viewHolder.collected.setVisibility(View.VISIBLE);
		}
		else{
			// The history view hides the star entirely.
			viewHolder.collected.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// The adapter index is the position minus two: position 2 is the first record.
		History history = (History) mAdapter.getItem(position - 2);
		// Example: a site item saved by ScientificViewer as "<type>:12345" splits into two parts
		// and opens article 12345. A group post needs a third part; ids[2] and ids[1] go to
		// startPostViewer along with the content and title.
		String[] ids = history.resourceId.split(":");
		if (ids.length < 2) {
			LogUtils.LOGD(mDebugTag, "onItemClick() resouceId : " + history.resourceId + " Invailed.");
			return;
		}
		LogUtils.LOGD(mDebugTag, "onItemClick() resouceId : " + ids[1] + " resouceType : " + history.resoucetype);
		// Resource types other than these three do nothing.
		if (history.resoucetype == History.TYPE_GROUP) {
			ExManager.startGroupViewer(getActivity(), history.title, ids[1]);
		}
		else if (history.resoucetype == History.TYPE_GROUP_ITEM){
			if (ids.length < 3) {
				LogUtils.LOGD(mDebugTag, "onItemClick() resouceId : " + history.resourceId + " Invailed.");
				return;
			}
			ExManager.startPostViewer(getActivity(), ids[2], history.content, ids[1], history.title, "");
		}
		else if (history.resoucetype == History.TYPE_SITE_ITEM){
			// Opens the reader with a one-article list, so current_id is 0 and the star state
			// comes from the record's collected flag.
			long[] article_ids = new long[1];
			boolean[] starreds = new boolean[1];
			article_ids[0] = Long.parseLong(ids[1]);
			starreds[0] =  history.collected == 1;

			Intent intent = new Intent(getActivity(), ContentActivity.class);
			intent.putExtra("article_ids", article_ids);
			intent.putExtra("article_starreds", starreds);
			intent.putExtra("current_id", 0);
			UIUtils.startIntentWithAnimation(intent, getActivity());
		}
	}

	@Override
	public boolean getDoInitLoading() {
		return true;
	}

	@Override
	public boolean onlyFromLocal() {
		return true;
	}

	@Override
	protected boolean isLastPage() {
		// Always false, so this viewer never marks the end of the list itself.
		return false;
	}

	private void initActionBar(){
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		// 自定义ActionBar
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// 导入自定义ActionBar的 layoutresource id文件
		View actionBarView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_history, null);

		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		Toolbar parent = (Toolbar) actionBarView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		// The colour, title and filter button all depend on mIsCollectedView, which init has to
		// set before this runs.
		UIUtils.setStatusBarColor(getActivity(), mIsCollectedView ? R.color.fav_color : R.color.history_color);
		ImageView back = (ImageView) actionBarView.findViewById(R.id.action_bar_back);
		back.setOnClickListener(this);

		actionBarView.findViewById(R.id.action_bar_filter).setOnClickListener(this);

		((MainActivity) getActivity()).setBackButtonDrawable(back);

		if (mIsCollectedView){
			TextView title = ((TextView) actionBarView.findViewById(R.id.action_bar_title));
			title.setText("收藏夹");
			actionBarView.setBackgroundColor(getResources().getColor(R.color.fav_color));
			initDropDown(actionBarView.findViewById(R.id.action_bar_filter));
		} else {
			// Without a drop-down the filter button is hidden, so its click never reaches onClick,
			// where mActionBarDropDownView would still be unset.
			actionBarView.findViewById(R.id.action_bar_filter).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_bar_back:
				((MainActivity) getActivity()).showNavigationDrawer();
				break;
			case R.id.action_bar_filter:
				// Reached only in the favorites view, where initDropDown has created the
				// drop-down.
				mActionBarDropDownView.show();
				break;
			// 收藏
			case R.id.list_view_item_collected:{
				History history = (History) view.getTag();
				if (history != null) {
					onCollected(history, (ImageView) view);
				}
				break;
			}
			default:
		}
	}

	/**
	 * 收藏资源
	 */
	private void onCollected(History history, ImageView view) {
		debug("Menu", "onCollected()");

		// Defaults to the collected hint and switches to the other hint when the star is turned
		// off.
		int res = R.string.collected_hint;
		if (history != null) {
			// Only 1 counts as collected; any other value toggles to 1.
			if (history.collected == 1) {
				debug("Menu", "onCollected() un-collected.");
				history.collected = 0;
				res = R.string.un_collected_hint;
			} else {
				debug("Menu", "onCollected() collected.");
				history.collected = 1;
			}

			view.setImageResource(history.collected == 1 ? R.drawable.ic_star_grey : R.drawable.ic_star_outline_grey);

			// Saves the stored record with the new flag: the row's object holds the shown relative
			// time in place of the stored date.
			History stored = History.load(mExManager.getDataManager(), history.resourceId, history.resoucetype);
			stored.collected = history.collected;
			History.save(mExManager.getDataManager(), stored);
			UIUtils.showMessage(getActivity(), res);
		}
	}

	private void initDropDown(View anchor){
		mActionBarDropDownView = new DropdownListView(getActivity());
		mActionBarDropDownView.setAnchorView(anchor);

		mDropDownAdapter = new DropDownAdapter();
		mActionBarDropDownView.setAdapter(mDropDownAdapter);
		mActionBarDropDownView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The new category is stored before reload, because createRequestParam reads it
				// for the page-1 request.
				mActionBarDropDownView.dismiss();
				mCurrentSelected = position;
				reload();
			}
		});
	}

	public void reload() {
		// Clears the shown records before page 1 so the new category's results replace the old
		// ones instead of following them.
		mDatas.clear();
		requestData(1);
	}

	static class ViewHolder {
		TextView content;
		TextView title;
		TextView time;
		ImageView collected;
	}

	class DropDownAdapter extends BaseAdapter {

		/**
		 * Labels in position order; each position is the request type sent in the favorites view.
		 */
		public final String[] TAG_DESC = { "全部记录", "主题站记录", "小组记录", "小组帖子记录" };

		@Override
		public int getCount() {
			// Entries appear only while mCurrentPage is 1; on any other page the drop-down is
			// empty.
			return mCurrentPage == 1 ? TAG_DESC.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return mCurrentPage == 1 ? TAG_DESC[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DropDownViewHolder holder;
			if (convertView == null) {
				holder = new DropDownViewHolder();
				// Each row is inflated once and its holder kept as the view's tag for reuse.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_drop_down_item, null);
				holder.mImageView = (ImageView) convertView.findViewById(R.id.image_view_selected);
				holder.mTextView = (TextView) convertView.findViewById(R.id.text_view_text);
				convertView.setTag(holder);
			} else {
				holder = (DropDownViewHolder) convertView.getTag();
			}

			holder.mTextView.setText((String) getItem(position));
			if (mCurrentSelected == position) {
				holder.mImageView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the check's space, so every label keeps the same position
				// whether or not it is selected.
				holder.mImageView.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

	static class DropDownViewHolder {
		ImageView mImageView;
		TextView mTextView;
	}
}
