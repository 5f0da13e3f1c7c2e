/*
 * Main screen holding the navigation drawer and a content container whose fragment is replaced
 * when a drawer item is picked. FragmentCreator maps the drawer position to a fragment and stores
 * that position as its section_number argument. Results with request code 1 are passed on as
 * reload calls to whichever content fragment is showing. onResume recolors the status bar from the
 * drawer's current position. Section fragments call back in to toggle the drawer and to style
 * their back button.
 */
package com.caldevik.guokereader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.UIUtils;
import com.caldevik.common.page.Util;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.ui.scientific.ScientificViewer;
import com.caldevik.guokereader.ui.settings.HistoryViewer;

public class MainActivity extends ActionBarActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Drawer positions; FRAGMENT_SETTING has no case in FragmentCreator, so newInstance returns
     * null for it.
     */
    public final static int FRAGMENT_SCIENTIFIC = 0;
    public final static int FRAGMENT_TEAM_VIEWER = 1;
    public final static int FRAGMENT_FAV = 2;
    public final static int FRAGMENT_HISTORY = 3;
    public final static int FRAGMENT_SETTING = 4;

	private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Status bar colors indexed by drawer position, in the order of the constants above.
     */
    private int[] COLOR_BACKGROUND = {
            R.color.scientfic_color,
            R.color.group_base,
            R.color.fav_color,
            R.color.history_color,
            R.color.settings_color
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
        Util.eventInit(this);

		// The drawer fragment comes from the layout and must be set up before any section calls
		// showNavigationDrawer or setBackButtonDrawable.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
							.findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
							(DrawerLayout) findViewById(R.id.drawer_layout));
	}

	public void setBackButtonDrawable(ImageView imageView) {
		// The call is ignored when either the drawer or the image is missing.
		if (mNavigationDrawerFragment != null && imageView != null) {
			mNavigationDrawerFragment.setBackButtonDrawable(imageView);
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// replace drops the previous section fragment, and commit only schedules the change, so
		// getCurrentFragment can still return the old fragment right after.
		fragmentManager.beginTransaction()
				.replace(R.id.container,
						 FragmentCreator.newInstance(position)).commit();
	}

	public void showNavigationDrawer() {
		mNavigationDrawerFragment.openOrClose();
	}

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	public void onSectionAttached(int number) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled: result 1 reloads any of the three viewer types, result 2
		// reloads only ScientificViewer, and other results do nothing.
		if (requestCode == 1) {
			LogUtils.LOGD("Settings", "reload() => " + resultCode);

			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (resultCode == 1) {
				if (fragment instanceof ScientificViewer) {
					((ScientificViewer) fragment).reload();
				}
                else if (fragment instanceof GroupFragment) {
					((GroupFragment) fragment).reload();
				}
                else if (fragment instanceof HistoryViewer) {
					((HistoryViewer) fragment).reload();
				}
			} else if (resultCode == 2) {
				if (fragment instanceof ScientificViewer) {
					((ScientificViewer) fragment).reload();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the drawer; other items go to the superclass, whose return value is passed
		// back.
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				mNavigationDrawerFragment.openOrClose();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
        Util.activityEvent(this, Util.EVENT_RESUME);
		// 用来更新statusbar的颜色
        LogUtils.LOGD("Main", "onResume() update status bar color !~");
        if (mNavigationDrawerFragment != null) {
            int i = mNavigationDrawerFragment.getCurrentSelectedPosition();
            // Only positions 0–3 recolor; for example, position 1 uses group_base, while position
            // 4 leaves the current color.
            if (i >= 0 && i < 4)
                UIUtils.setStatusBarColor(this, COLOR_BACKGROUND[i]);
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        Util.activityEvent(this, Util.EVENT_PAUSE);
    }

	public static class FragmentCreator {
        public static Fragment newInstance(int sectionNumber) {
            Fragment fragment = null;
			switch (sectionNumber) {
			case FRAGMENT_SCIENTIFIC:
				fragment = new ScientificViewer();
				break;

			case FRAGMENT_TEAM_VIEWER:
				fragment = new GroupFragment();
				break;

			case FRAGMENT_FAV:
				// Favourites reuse HistoryViewer, switched by init(true); the history position
				// uses a plain instance.
				HistoryViewer viewer = new HistoryViewer();
				viewer.init(true);
				fragment = viewer;
				break;

			case FRAGMENT_HISTORY:
				fragment = new HistoryViewer();
				break;
			}
			// Arguments are attached only when a fragment was created; unmatched positions return
			// null.
			if (fragment != null) {
				Bundle args = new Bundle();
				args.putInt("section_number", sectionNumber);
				fragment.setArguments(args);
			}
			return fragment;
		}
	}
}
