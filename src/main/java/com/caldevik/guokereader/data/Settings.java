/*
 * Names the default-preference keys and default values for font, image download, offline, site
 * mode, night mode and URL-dialog settings, plus static readers that take a Context. Each reader
 * fetches the default SharedPreferences on every call and returns the given default when the key
 * is missing.
 */
package com.caldevik.guokereader.data;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings holder
 */
public class Settings {
    public static final String FONT_TYPE = "setting_font_type";
    public static final String USE_SYSTEM_FONT = "system_font";
    public static final boolean DEFAULT_USE_SYSTEM_FONT = true;
    public static final int DEFAULT_FONT_TYPE = 0;

    public static final String CONTENT_FONT_SIZE = "setting_font_size";
    public static final int DEFAULT_CONTENT_FONT_SIZE = 2;
    
    public static final String IMAGE_DOWNLOAD_RULE = "setting_download_image";
    public static final int DEFAULT_IMAGE_DOWNLOAD_RULE = 1;

    public static final String OFFLINE_MODE = "offline_mode";
    /**
     * ConfigureManager.readConfigure uses this default for its own "offline" entry in the "config"
     * file, not for the OFFLINE_MODE key.
     */
    public static final boolean DEFAULT_OFFLINE_MODE = false;
    
    public static final String SITE_MODE = "setting_site_mode";
    public static final int DEFAULT_SITE_MODE = 0;
    
    /**
     * Same key as SITE_MODE, so both names read and write one stored value; the SCIENTIFIC_MODE_*
     * constants are its values.
     */
    public static final String SCIENTIFIC_MODE = "setting_site_mode";

    public static final int SCIENTIFIC_MODE_IMAGE = 0;

    public static final int SCIENTIFIC_MODE_TEXT = 1;

    public static final int SCIENTIFIC_MODE_CARD = 2;

	/**
	 * ConfigureManager.getNightMode and setNightMode read and write this key, with
	 * DEFAULT_NIGHT_MODE as the default.
	 */
	public static final String NIGHT_MODE = "night_mode";

	public static final boolean DEFAULT_NIGHT_MODE = false;

    public static final String CLICK_OPEN_URL = "show_url_dlg";
    public static final boolean DEFAULT_CLICK_OPEN_URL = false;

    /**
     * The value under key must have been stored as an int; a value of another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int getInt (Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }
    
    public static String getString (Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean getBoolean (Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }    
}
