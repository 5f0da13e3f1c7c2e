/*
 * Hosts the settings fragment full-screen under a custom action bar and allows swiping back from
 * the left edge. While the activity is resumed the fragment listens to the default shared
 * preferences, and onPause removes it so no callbacks reach a paused screen. The system back key
 * and the action bar's back image both end in the same animated finish.
 */
package com.caldevik.guokereader.ui.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevik.common.page.UIUtils;
import com.caldevik.common.page.Util;
import com.caldevik.guokereader.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class SettingsActivity extends SwipeBackActivity implements View.OnClickListener {
	
	private SwipeBackLayout mSwipeBackLayout;
	private SettingFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initActionBar();

		// Display the fragment as the main content.
        mSettingsFragment = new SettingFragment();
        // Replacing the root content view puts the fragment in place, as the activity sets no
        // layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, mSettingsFragment)
                .commit();
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		View view = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
		actionBar.setCustomView(view, 
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 
						ActionBar.LayoutParams.MATCH_PARENT));
		// Only the custom view is shown, which hides the default title and icon.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// actionbar back
		ImageView back = (ImageView) view.findViewById(R.id.action_bar_back);
		back.setOnClickListener(this);
		
		view.setBackgroundColor(getResources().getColor(R.color.settings_color));		
		
		// title
		TextView title_tv = (TextView) view.findViewById(R.id.action_bar_title);
		title_tv.setText(R.string.settings_title);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling so the activity finishes with the shared animation.
		UIUtils.finishWithAnimation(this);
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
		PreferenceManager.getDefaultSharedPreferences(this)
	        .registerOnSharedPreferenceChangeListener(mSettingsFragment);
		
		Util.activityEvent(this, Util.EVENT_RESUME);
    }


	@Override
	protected void onPause() {
		super.onPause();
		
		PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(mSettingsFragment);
		
		Util.activityEvent(this, Util.EVENT_PAUSE);
	}

	@Override
	public void onClick(View v) {
		// Only the action bar back image is given this listener, so any click here acts as back.
		onBackPressed();
	}
}
