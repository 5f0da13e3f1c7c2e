/*
 * Shows the settings screen: it loads the preference list from XML, fills each choice preference's
 * summary from its stored integer index, and on a tap opens a single-choice dialog, an info
 * dialog, a cache-clearing job or an update check. Choice values live in the configure manager
 * taken from the application object in onCreate, so onCreate must run before any dialog or summary
 * update. The hosting activity registers this fragment as a shared-preference listener while it is
 * resumed. Changes reported there become the activity's result code, so the caller can tell what
 * to reload.
 */
package com.caldevik.guokereader.ui.settings;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.MainApplication;
import com.caldevik.common.page.Util;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.Settings;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.IOException;

public class SettingFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
	private final static String TAG = SettingFragment.class.getSimpleName();
	/**
	 * Result code handed to the activity: 0 until a change is seen, 1 after a font or
	 * image-download change, 2 after a site-mode change when 1 was not already set.
	 */
	private int mReloadWhat;
	private ExManager mExManager;
	private MaterialDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// Every read and write of the choice settings below goes through this manager, so it must
		// be set before anything else runs.
		mExManager = ((MainApplication)getActivity().getApplication()).getExManager();
		// Each choice shows its current option text as its summary, because the stored value is an
		// index into the matching description array.
		updatePreference("setting_font_size", Settings.DEFAULT_CONTENT_FONT_SIZE, R.array.setting_font_size_desc);
		updatePreference("setting_font_type", Settings.DEFAULT_FONT_TYPE, R.array.setting_font_type_desc);
		updatePreference("setting_download_image", Settings.DEFAULT_IMAGE_DOWNLOAD_RULE, R.array.setting_download_image_desc);
		updatePreference("setting_site_mode", Settings.DEFAULT_SITE_MODE, R.array.setting_site_mode_desc);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_setting_viewer, null);
    }
    
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
		String key = preference.getKey();
		// Preferences with no key, and keys not listed below, only get the default handling.
		if (key != null && !key.isEmpty()) {
			if (key.equals("setting_font_size")) {
				showSingleChoiceDialog(R.string.setting_font_size, R.array.setting_font_size_desc, "setting_font_size", Settings.DEFAULT_CONTENT_FONT_SIZE);
			} else if (key.equals("setting_font_type")) {
				showSingleChoiceDialog(R.string.setting_font_type, R.array.setting_font_type_desc, "setting_font_type", Settings.DEFAULT_FONT_TYPE);
			} else if (key.equals("setting_download_image")) {
				showSingleChoiceDialog(R.string.setting_download_image, R.array.setting_download_image_desc, "setting_download_image", Settings.DEFAULT_IMAGE_DOWNLOAD_RULE);
			} else if (key.equals("setting_site_mode")) {
				showSingleChoiceDialog(R.string.setting_site_mode, R.array.setting_site_mode_desc, "setting_site_mode", Settings.DEFAULT_SITE_MODE);
			} else if (key.equals("setting_other_about")) {
				showAboutDialog();
			} else if (key.equals("setting_other_donation")) {
				showDonationDialog();
			} else if (key.equals("setting_other_clear")) {
				showClearDialog();
			} else if (key.equals("setting_other_upgrade")) {
				showCheckVersionDialog();
			}
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	}
	
	private void showSingleChoiceDialog(int titleId, int itemsId, String key, int defaultV) {
		// The stored index preselects the matching row, so the dialog opens on the current choice.
		int currentValue = mExManager.getConfigureManager().getIntSetting(key, defaultV);
		new MaterialDialog.Builder(getActivity())
        .title(titleId)
        .items(itemsId)
        .theme(Theme.LIGHT)
        .itemsCallbackSingleChoice(currentValue, new MaterialDialog.ListCallbackSingleChoice(){

			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView,
					int which, CharSequence text) {
				dialog.dismiss();
				// The chosen row's position becomes the new value, so picking the third row stores
				// 2, and the summary is redrawn from it at once.
				mExManager.getConfigureManager().setIntSetting(key, which);
				updatePreference(key, defaultV, itemsId);
				return false;
			}
        })
        .show();
	}
	
	private void updatePreference(String key, int defaultV, int itemsId) {
		int value = mExManager.getConfigureManager().getIntSetting(key, defaultV);
		// The stored value must be a valid index into the array: with a three-entry array, a value
		// of 2 shows the third entry.
		String summary = getResources().getStringArray(itemsId)[value];
		Preference pref = this.findPreference(key);
		pref.setSummary(summary);
	}
	
	private void showAboutDialog() {
		new MaterialDialog.Builder(getActivity())
        .title(R.string.setting_other_about)
        .content(R.string.setting_other_about_message)
        .positiveText("确定")
        .theme(Theme.LIGHT)
        .show();
	}
	
	private void showDonationDialog() {
		new MaterialDialog.Builder(getActivity())
        .title(R.string.setting_other_donation)
        .content(R.string.setting_other_donation_message)
        .positiveText("ヾ(￣▽￣)Bye~Bye~")
        .negativeText("O(∩_∩)O好的")
        .theme(Theme.LIGHT)
        .callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				dialog.dismiss();
				// Copies the account text to the clipboard, then opens the payment app by its
				// package name if it is installed, or its web payment page in a browser if it is
				// not.
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
						Context.CLIPBOARD_SERVICE);
				clipboard.setText("donation@example.com");
				// launch the Alipay app, or its payment page if the app is missing
				Intent launchIntent = getActivity().getPackageManager()
						.getLaunchIntentForPackage("com.eg.android.AlipayGphone");
				if (launchIntent != null) {
					startActivity(launchIntent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://shenghuo.alipay.com/send/payment/fill.htm?_tosheet=true"));
					startActivity(intent);
				}
			}
        })
        .show();
	}
	
	private void showClearDialog() {
		// The user cannot cancel this dialog, so it stays up until the worker thread dismisses it.
		final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        .title(R.string.setting_other_clear)
        .customView(R.layout.dialog_progress, false)
        .cancelable(false)
        .theme(Theme.LIGHT)
        .build();
        dialog.show();
        
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Keeps the progress dialog on screen for at least one second before the
					// deletion starts.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				LogUtils.LOGD(TAG, "start to delete image folder ...");
				File file = new File("/mnt/sdcard/.com.caldevik.guokr/");
		        if (file.exists()) {
					// Removes the image folder and everything in it through a shell command.
					String cmd = "rm -r /mnt/sdcard/.com.caldevik.guokr/";
					Runtime runtime = Runtime.getRuntime();
					try {
						// Waits for the removal to finish before the flag is set and the dialog
						// closes.
						runtime.exec(cmd).waitFor();
					} catch (IOException | InterruptedException e) {
						LogUtils.LOGD(TAG, "delete image folder exception " + e);
					}
				}
				LogUtils.LOGD(TAG, "delete image folder finish.");
				// The flag is set whether the folder existed or not and whether the removal
				// failed, since errors here are only logged.
				mExManager.getConfigureManager().setClearFlag(true);
				LogUtils.LOGD(TAG, "set clear flag finish.");
				dialog.dismiss();
			}
			
		}).start();
	}
	
	private void showCheckVersionDialog() {
		// Closes a progress dialog left from an earlier check, so repeated taps don't stack them.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new MaterialDialog.Builder(getActivity())
			.title("获取最新版本")
	        .content("检查中...")
	        .progress(true, 0)
	        .show(); 
		// With the automatic popup off, the listener below decides what to show for each status.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				// The screen was left before the answer came: there is nothing to show it on.
				if (getActivity() == null) {
					return;
				}
				// The progress dialog is closed and cleared for every status, including unknown
				// ones that show nothing else.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				switch (updateStatus) {
		        case 0: // has update
		        	Util.Log(TAG, "upgrade() => new update.");
		            UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
		            break;
		        case 1: // has no update
		        	Util.Log(TAG, "upgrade() => no update.");
		            new MaterialDialog.Builder(getActivity())
					.title("获取最新版本")
			        .content("已经是最新版了!")
			        .positiveText(android.R.string.ok)
			        .show(); 
		            break;
		        case 2: // no wifi
		        case 3: // time out
		        	Util.Log(TAG, "upgrade()  => time out or no wifi!");
		        	new MaterialDialog.Builder(getActivity())
					.title("获取最新版本")
			        .content("检查更新失败，请检查网络后重试!")
			        .positiveText(android.R.string.ok)
			        .show(); 
		            break;
		        default:
		        	break;
		        }
			}
		});
		// Starts the check; this comes after the listener is set so the result reaches it.
		UmengUpdateAgent.forceUpdate(getActivity());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		LogUtils.LOGD("Settings", "onSharedPreferenceChanged() => " + key);
		// Font and image changes take precedence, since once 1 is set a site-mode change leaves
		// it. Site mode then font size gives 1, and font size then site mode also stays at 1.
		if (key.equals("setting_font_size") || 
			key.equals("setting_font_type") || 
			key.equals("setting_download_image")) {
			mReloadWhat = 1;
			getActivity().setResult(mReloadWhat);
		} else if (key.equals("setting_site_mode") && 
				   mReloadWhat != 1) {
			mReloadWhat = 2;
			getActivity().setResult(mReloadWhat);
		}
	}

	@Override
	public void onClick(View v) {
		
	}
}
