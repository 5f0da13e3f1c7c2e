/*
 * A list of ranked groups built on PullViewer, with four ranking kinds selected by index. The
 * selected index is kept in the "rank_tag" setting, read at start, and changed through
 * onSelectTag, which clears the list and reloads page 1. Automatic loading is on only for index 3.
 * Tapping a row opens GroupViewer with the group's name and numeric id.
 */
package com.caldevik.guokereader.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.page.GroupRankPageData;
import com.caldevik.guokereader.ui.group.post.GroupViewer;

import java.util.ArrayList;

public class GroupRank extends PullViewer {
	
	/**
	 * Indexed by mCurrent, and the chosen string is sent as the request type.
	 */
	public final String[] RANK_TAGS = {"publish", "active", "advance", "popular"};
	
	/**
	 * Index into RANK_TAGS, read from the "rank_tag" setting with 0 as the default.
	 */
	public int mCurrent = 0;

	static class RankViewHolder {
		TextView title;
		TextView rank;
		TextView member;
		SimpleDraweeView icon;
	}
	
	@Override
	public void onInitUI(View view, Bundle savedInstanceState) {
		mDebugTag = getClass().getSimpleName();
		
		mCurrent = mExManager.getConfigureManager().getIntSetting("rank_tag", 0);

		setAutoHideActionBarEnable();
		setProgressColor(getResources().getColor(R.color.group_color), R.drawable.progress2);
		
		// Only index 3 ("popular") turns on automatic loading when the view starts.
		if(mCurrent == 3) {
			setAutoLoadingEnable();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public RequestBaseParam createRequestParam(int page) {
		GroupRankPageData.RequestParam r = new GroupRankPageData.RequestParam();
		r.page = page;
		r.from = 1;
		// For example, with mCurrent 1 the request type is "active".
		r.type = RANK_TAGS[mCurrent];
		
		return r;
	}

	@Override
	public ArrayList getData(RequestBaseParam param, IPageData pageData) {
		GroupRankPageData pg = (GroupRankPageData) pageData;
		// A null page, or a page with no rank list, gives null.
		return (pg != null && pg.ranks != null) ? pg.ranks : null;
	}

	@Override
	public int getListLayout() {
		return R.layout.group_list_view_item_rank;
	}

	@Override
	public Object getListHolder(View convertView) {
		RankViewHolder holder = new RankViewHolder();
		holder.rank = bindTextView(convertView, R.id.gr_rank);
		holder.member = bindTextView(convertView, R.id.gr_member);
		holder.title = bindTextView(convertView, R.id.gr_title);
		holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.gr_icon);
		
		return holder;
	}

	@Override
	public void updateListLayout(View convertView, Object holder, Object item) {
		RankViewHolder rh = (RankViewHolder) holder;
		GroupRankPageData.RankItem r = (GroupRankPageData.RankItem) item;

		updateUI(rh.title, r.title);
		updateUI(rh.member, r.groupMembers);
		updateUI(rh.rank, r.rankNum);
		
		UIUtils.loadImage(rh.icon, r.image);
	}

	@Override
	public void onItemClick(View view, int position) {
		// As in the other lists, the position is shifted by 2 to get the data index. The group id
		// is parsed with Integer.parseInt, which throws NumberFormatException on text that is not
		// a number.
		GroupRankPageData.RankItem rank = (GroupRankPageData.RankItem) getDataItem(position - 2);
		Intent intent = new Intent(getActivity(), GroupViewer.class);
		intent.putExtra("groupName", rank.title);
		intent.putExtra("groupId", Integer.parseInt(rank.groupId));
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
	
	/**
	 * Selecting the current index does nothing. Otherwise it saves the new index, turns automatic
	 * loading on for index 3 and off for the others, then clears the list and requests page 1. An
	 * index outside 0..3 throws at the array lookup in the log line.
	 */
	public void onSelectTag(int position) {
		debug("onTagChanged", RANK_TAGS[position]);
		
		if(mCurrent != position) {
			mCurrent = position;
			mExManager.getConfigureManager().setIntSetting("rank_tag", position);
			if(position == 3) {
				setAutoLoadingEnable();
				setProgressColor(getResources().getColor(R.color.group_color), R.drawable.progress2);
			} else {
				mAutoLoadingEnable = false;
			}			
			mDatas.clear();
			requestData(1);
		}
	}

	public void reload() {
		mDatas.clear();
		requestData(1);
	}
}
