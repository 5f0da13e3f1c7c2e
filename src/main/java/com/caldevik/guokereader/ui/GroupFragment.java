/*
 * Hosts a two-page pager inside the main container and replaces the activity's action bar with a
 * custom view whose title, tab buttons, filter button and underline indicator follow the selected
 * page. The inner adapter creates both page fragments once and keeps handing back the same
 * instances, so the outer code can cast getItem results to call onSelectTag and reload on the live
 * pages. Page changes reach onPageSelected through the indicator. It sets the title and shows the
 * filter only on the second page. The title and filter both open a dropdown whose choices either
 * retag the second page or open a group viewer.
 */
package com.caldevik.guokereader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.MainApplication;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.ui.group.GroupMain;
import com.caldevik.guokereader.ui.group.GroupRank;
import com.caldevik.guokereader.ui.group.post.GroupViewer;
import com.caldevik.guokereader.ui.other.DropdownMenu;
import com.viewpagerindicator.UnderlinePageIndicator;

public class GroupFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener{
	private TextView mTitleView;
	private TextView mActionBarTitle;
	private UnderlinePageIndicator mIndicator;
	private View mActionBarFilter;
	private View mCustomView;
	private ViewPager mPager;
	private PagerAdapter mAdapter;
	/**
	 * Index of the selected pager page, 0 or 1, used to look up the live page fragment.
	 */
	private int mCurrentPage = 0;
	/**
	 * Dropdown entry index; reloaded from the "rank_tag" setting each time page 1 is selected and
	 * updated when a tag is picked.
	 */
	private int mCurrentSelected = 0;
	private DropdownMenu mDropDownMenu;
	private ExManager mExManager;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fetched before onPageSelected runs, because that method reads a stored setting through
		// it.
		mExManager = ((MainApplication)getActivity().getApplication()).getExManager();
		View view = inflater.inflate(R.layout.group, container, false);
		initView(view);
		// Must follow initView, which creates the title view, filter view and adapter this call
		// uses.
		onPageSelected(0); // init the actionbar
		return view;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	private void initView(View view) {
		// The child fragment manager makes the two pages nested fragments of this one.
		mAdapter = new PagerAdapter(getChildFragmentManager());
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		initActionBar(view);
	}

	private void initActionBar(View view) {
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// Passing only DISPLAY_SHOW_CUSTOM clears every other display flag, so the title and home
		// icon stay hidden.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		mCustomView = getActivity().getLayoutInflater().inflate(
				R.layout.actionbar_group_layout, null);
		actionBar.setCustomView(
				mCustomView,
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		// The custom view's parent is cast to Toolbar, so this needs a toolbar-backed support
		// action bar; zero insets let the custom view span its full width.
		Toolbar parent = (Toolbar) mCustomView.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		UIUtils.setStatusBarColor(getActivity(), R.color.group_color);
		mActionBarTitle = (TextView) mCustomView.findViewById(R.id.ab_textview);
		// Both fields refer to the same view; clicks are wired through mTitleView and text is set
		// through mActionBarTitle.
		mTitleView = (TextView) mCustomView.findViewById(R.id.ab_textview);
		mActionBarFilter = mCustomView.findViewById(R.id.action_bar_filter);
		mTitleView.setOnClickListener(this);
		mActionBarFilter.setOnClickListener(this);
		ImageView back = (ImageView) mCustomView.findViewById(R.id.action_bar_back);
		back.setOnClickListener(this);
		mCustomView.findViewById(R.id.action_bar_hot_comment).setOnClickListener(this);
		mCustomView.findViewById(R.id.action_bar_all_group).setOnClickListener(this);
		((MainActivity) getActivity()).setBackButtonDrawable(back);
		mIndicator = (UnderlinePageIndicator) mCustomView.findViewById(R.id.underline_indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setFades(false);
		mIndicator.setSelectedColor(getResources().getColor(R.color.color_white));
		// We set our fragment as the indicator's listener
		mIndicator.setOnPageChangeListener(this);
		mIndicator.setCurrentItem(0);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		// The position indexes TITLES directly, so it must be 0 or 1.
		mActionBarTitle.setText(mAdapter.TITLES[ position ]);
		if (mCurrentPage == 1) {
			// Default 0 when nothing is stored; a dropdown built after this starts with the stored
			// entry highlighted.
			mCurrentSelected = mExManager.getConfigureManager().getIntSetting("rank_tag", 0);
			mActionBarFilter.setVisibility(View.VISIBLE);
		} else {
			mActionBarFilter.setVisibility(View.GONE);
		}
		((ActionBarActivity)getActivity()).getSupportActionBar().show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_bar_back:
				((MainActivity)getActivity()).showNavigationDrawer();
				break;
			// Title and filter open the same menu, anchored at the filter view.
			case R.id.ab_textview:
			case R.id.action_bar_filter:
				showDropMenu(mActionBarFilter);
				break;
			case R.id.action_bar_hot_comment:
				// Switching through the indicator moves the pager, which then reports the change
				// to onPageSelected.
				mIndicator.setCurrentItem(0);
				break;
			case R.id.action_bar_all_group:
				mIndicator.setCurrentItem(1);
				break;
		}
	}

	private void showDropMenu(View view) {
		LogUtils.LOGD("Group", "showDropMenu()");
		// Built once, on first use; its starting highlight is mCurrentSelected at that moment.
		if (mDropDownMenu == null) {
			mDropDownMenu = new DropdownMenu(
				view, getActivity(),
				new DropdownMenu.OnMenuItemClickListener() {
					public void onMenuItemClick(int position) {
						// Menu clicks act only while the current page is the rank page.
						if (mAdapter.getItem(mCurrentPage) instanceof GroupRank) {
							// Entries 0–3 are tags for GroupRank; any higher entry opens a
							// GroupViewer with an empty name and id -1 and re-highlights the last
							// tag. For example, picking 2 then 4 leaves entry 2 highlighted.
							if (position < 4) {
								((GroupRank) mAdapter.getItem(mCurrentPage))
										.onSelectTag(position);
								mCurrentSelected = position;
							} else {
								mDropDownMenu.select(mCurrentSelected);
								Intent intent = new Intent(getActivity(), GroupViewer.class);
								intent.putExtra("groupName", "");
								intent.putExtra("groupId", -1);
								UIUtils.startIntentWithAnimation(intent, getActivity());
							}
						}
					}
				},
				R.array.group_rank_menu,
				mCurrentSelected);
		}
		mDropDownMenu.showOrHideFilter(view);
	}

	public void reload() {
		// A recreated activity gets its result before the pager has created its pages; they load
		// with the new settings once created.
		if (mAdapter.getItem(mCurrentPage).getView() == null) {
			return;
		}
		// Page 0 is always GroupMain and page 1 GroupRank, so the else branch's cast holds while
		// the adapter has only these two.
		if (mAdapter.getItem(mCurrentPage) instanceof GroupMain) {
			((GroupMain) mAdapter.getItem(mCurrentPage)).reload();
		} else {
			((GroupRank) mAdapter.getItem(mCurrentPage)).reload();
		}
	}

	class PagerAdapter extends FragmentPagerAdapter {
		private GroupMain mGroupMain;
		private GroupRank mGroupRank;
		public String[] TITLES = { "小组热帖", "小组列表" };

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			// Instances are made once here and getItem returns them rather than new ones, so
			// getItem also serves as a lookup of the live pages.
			mGroupMain = new GroupMain();
			mGroupRank = new GroupRank();
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? mGroupMain : mGroupRank;
		}

		@Override
		public int getCount() {
			// Two titles give two pages.
			return TITLES.length;
		}
	}
}
