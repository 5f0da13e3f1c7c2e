package com.caldevik.common.page;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldevik.guokereader.data.Settings;

/**
 * The app's settings as the page framework sees them: guokereader's ConfigureManager plus the
 * login, font and per-file settings that the pages use.
 */
public class ConfigureManager extends com.caldevik.guokereader.data.ConfigureManager {

	/** 帖子主题色 */
	public static final int[] MATERIAL_COLOR = {
		0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF3949AB, 0xFF1E88E5, 0xFF00897B, 0xFF43A047, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A
	};

	/** font_size_new index : 很大, 较大, 正常, 较小, 很小 */
	private static final float[] FONT_SIZE_SCALE = {1.4f, 1.2f, 1.0f, 0.8f, 0.6f};

	private Context mContext;

	public ConfigureManager(Context context) {
		super(context);
		mContext = context;
	}

	public static int getIntSetting(Context context, String key, int def) {
		return Settings.getInt(context, key, def);
	}

	/**
	 * Font type 0 (the default) is the system font.
	 */
	public boolean getUseSystemFont() {
		return getIntSetting(Settings.FONT_TYPE, Settings.DEFAULT_FONT_TYPE) == 0;
	}

	public float getFontSizeScale() {
		return FONT_SIZE_SCALE[getIntSetting("font_size_new", 2)];
	}

	/**
	 * The login cookie; "" when not logged in.
	 */
	public String getCookies() {
		return getCookie();
	}

	public void setLoginInfo(String ukey, String cookie) {
		setUserKey(ukey);
		setUserCookie(cookie);
	}

	/**
	 * The value of the login cookie's access token, "" when there is none.
	 */
	public String getAccessToken() {
		for (String item : getCookies().split(";")) {
			int eq = item.indexOf('=');
			if (eq > 0 && item.substring(0, eq).trim().endsWith("access_token")) {
				return item.substring(eq + 1).trim();
			}
		}
		return "";
	}

	public String getStringSetting(String file, String key, String def) {
		return mContext.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
	}

	public void setStringSetting(String file, String key, String value) {
		SharedPreferences.Editor ed = mContext.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		ed.putString(key, value);
		ed.commit();
	}
}
