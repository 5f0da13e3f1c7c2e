/*
 * Shows the navigation sections in a single-choice list and reports the chosen section to the host
 * activity through NavigationDrawerCallbacks. The position is read from settings in onCreate and
 * checked when the list view is built. It is reported again when the activity calls setUp with its
 * DrawerLayout, and each later choice is saved back to settings. The drawer's slide drives a
 * DrawerArrowDrawable, which a section can show as its back button.
 */
package com.caldevik.guokereader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.caldevik.common.page.ConfigureManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.Guoke;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.ui.settings.SettingsActivity;

/**
 * 侧边导航 : the sections of MainActivity. The last section shown is kept under
 * Guoke.CONFIG_SELECT_POS; Settings opens SettingsActivity for result 1 instead of a section.
 */
public class NavigationDrawerFragment extends Fragment {

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private ConfigureManager mConfigureManager;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;
	private DrawerArrowDrawable mArrowDrawable;
	private int mCurrentSelectedPosition;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement NavigationDrawerCallbacks; otherwise this cast throws
		// ClassCastException on attach.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfigureManager = ((MainApplication) getActivity().getApplication()).getExManager().getConfigureManager();
		// Starts on the saved section, falling back to MainActivity.FRAGMENT_SCIENTIFIC when
		// nothing was stored.
		mCurrentSelectedPosition = mConfigureManager.getIntSetting(Guoke.CONFIG_SELECT_POS, MainActivity.FRAGMENT_SCIENTIFIC);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(getResources().getColor(R.color.color_white));
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.navigation_sections)));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	/**
	 * Must run after onCreateView, because selectItem uses mDrawerListView. Its selectItem call
	 * reports the saved section, so the host's first section comes from here. Until this runs,
	 * setBackButtonDrawable sets a null drawable.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mArrowDrawable = new DrawerArrowDrawable(getActivity());
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				mArrowDrawable.setProgress(slideOffset);
			}
		});
		selectItem(mCurrentSelectedPosition);
	}

	private void selectItem(int position) {
		// mDrawerLayout is null until setUp has run, and then there is no drawer to close.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		// Settings is not a section. The check goes back to the current position, the saved choice
		// is left alone, and the host gets no callback; SettingsActivity opens for request code 1.
		if (position == MainActivity.FRAGMENT_SETTING) {
			mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
			getActivity().startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 1);
			return;
		}
		mCurrentSelectedPosition = position;
		mConfigureManager.setIntSetting(Guoke.CONFIG_SELECT_POS, position);
		mDrawerListView.setItemChecked(position, true);
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	/**
	 * Needs setUp first, because mDrawerLayout is null before it.
	 */
	public void openOrClose() {
		if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		} else {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}

	public int getCurrentSelectedPosition() {
		return mCurrentSelectedPosition;
	}

	/**
	 * The section's back button shows the drawer's arrow, which follows the drawer as it slides.
	 */
	public void setBackButtonDrawable(ImageView imageView) {
		imageView.setImageDrawable(mArrowDrawable);
	}
}
