/*
 * A paged list of group topics built on PullViewer. For each page number it makes a request with
 * from=1, takes the topic list out of the returned GroupMainPageData, and binds each row's title,
 * counts, group and images. The last page data is kept in mPageData, which isDataEmpty checks.
 * Paging ends at page 3. Tapping a row opens the post viewer for that topic.
 */
package com.caldevik.guokereader.ui.group;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.page.GroupMainPageData;

import java.util.ArrayList;

public class GroupMain extends PullViewer {

	public static final String TAG = GroupMain.class.getSimpleName();

	/**
	 * Caches one row's views. image0 is the single-image slot, and imagesLayout holds the
	 * three-image strip that is looked up again on each bind.
	 */
	static class TopicViewHolder {
		TextView title;
		TextView likes;
		TextView comments;
		TextView group;
		
		SimpleDraweeView image0;
		View imagesLayout;  
		
	}

	/**
	 * isLastPage compares the current page with this value, so at most three pages are requested.
	 */
	public static final int MAX_PAGE = 3;

	private GroupMainPageData mPageData;

	/**
	 * Images are cached in memory and on disk, and the default picture is shown while loading, on
	 * failure and for an empty address.
	 */
	protected DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.resetViewBeforeLoading(true).cacheOnDisc(true).showImageForEmptyUri(R.drawable.default_picture)
			.showImageOnFail(R.drawable.default_picture).showImageOnLoading(R.drawable.default_picture).build();

	@Override
	public void onInitUI(View view, Bundle savedInstanceState) {
		mDebugTag = getClass().getSimpleName();

		setAutoHideActionBarEnable();
		setAutoLoadingEnable();
		setProgressColor(getResources().getColor(R.color.group_color), R.drawable.progress2);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public RequestBaseParam createRequestParam(int page) {	
		GroupMainPageData.RequestParam r = new GroupMainPageData.RequestParam();
		
		// from is always 1. Only the page number changes between requests.
		r.from = 1;
		r.page = page;

		return r;
	}

	@Override
	public ArrayList getData(RequestBaseParam param, IPageData pageData) {
		ArrayList<GroupMainPageData.GroupItem> list = null;

		if (pageData != null) {
			mPageData = (GroupMainPageData) pageData;
			list = mPageData.items;
		} else {
			mPageData = null;
		}

		return list;
	}

	@Override
	public int getListLayout() {		
		return R.layout.group_list_view_item_main;
	}

	@Override
	public Object getListHolder(View convertView) {
		TopicViewHolder holder = new TopicViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.list_view_item_title);
		holder.likes = (TextView) convertView.findViewById(R.id.list_view_item_like);
		holder.comments = (TextView) convertView.findViewById(R.id.list_view_item_comments);
		holder.group = (TextView) convertView.findViewById(R.id.list_view_item_group);
		holder.image0 = (SimpleDraweeView) convertView.findViewById(R.id.list_view_item_image);
		holder.imagesLayout = convertView.findViewById(R.id.imagesLayout);
		
		return holder;
	}

	@Override
	public void updateListLayout(View convertView, Object viewHolder, Object dataItem) {
		GroupMainPageData.GroupItem item = (GroupMainPageData.GroupItem) dataItem;
		TopicViewHolder holder = (TopicViewHolder) viewHolder;

		updateUI(holder.title, item.title);
		updateUI(holder.likes, item.like);
		updateUI(holder.comments, item.comments);
		updateUI(holder.group, item.group);
		
		// Three or more images fill the three-image strip with images[0..2] and ignore the rest;
		// for example, 5 images show only the first three. One or two images show images[0] in the
		// single slot. No images hide both.
		if(item.images != null && item.images.length != 0) {
			if(item.images.length >= 3) {
				holder.image0.setVisibility(View.GONE);
				UIUtils.loadImage((SimpleDraweeView) holder.imagesLayout.findViewById(R.id.list_view_item_image1), item.images[0]);
				UIUtils.loadImage((SimpleDraweeView) holder.imagesLayout.findViewById(R.id.list_view_item_image2), item.images[1]);
				UIUtils.loadImage((SimpleDraweeView) holder.imagesLayout.findViewById(R.id.list_view_item_image3), item.images[2]);
				holder.imagesLayout.setVisibility(View.VISIBLE);
			} else {
				UIUtils.loadImage(holder.image0, item.images[0]);
				holder.image0.setVisibility(View.VISIBLE);
				holder.imagesLayout.setVisibility(View.GONE);
			}
		} else {
			holder.image0.setVisibility(View.GONE);
			holder.imagesLayout.setVisibility(View.GONE);
		}
		
		
	
	}

	@Override
	public void onItemClick(View view, int position) {
		// The list position is shifted by 2 to get the data index, so position 2 maps to item 0.
		// Ids are passed as strings.
		GroupMainPageData.GroupItem item = (GroupMainPageData.GroupItem) getDataItem(position - 2);
		ExManager.startPostViewer(getActivity(), 
				String.valueOf(item.id), item.title, 
				String.valueOf(item.groupId), item.group, null);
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
	public void onEmptyLoading(RequestBaseParam requestParam) {
		
	}

	@Override
	public boolean isDataEmpty(RequestBaseParam requestParam) {
		return (mPageData == null || mPageData.items.size() == 0);
	}

	@Override
	protected boolean isLastPage() {
		return mCurrentPage >= MAX_PAGE;
	}

	/**
	 * Clears the shown rows before requesting page 1, so the old items are not merged with the new
	 * ones.
	 */
	public void reload() {
		mDatas.clear();
		requestData(1);
	}
}
