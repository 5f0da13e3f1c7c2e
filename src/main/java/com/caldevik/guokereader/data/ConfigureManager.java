/*
 * Holds the app's user settings in memory and on disk, using two SharedPreferences stores: a
 * private "config" file for offline mode, view type, filter type and the image-download flag, and
 * the default preferences for everything else. The constructor loads both stores, builds a fixed
 * list of sixteen sites and refreshes the ad switch, so the cached fields are valid from
 * construction on. Setters write through at once with commit. Getters of cached fields read
 * memory, and the remaining getters read storage on every call. It also reports network and login
 * state, and can store string lists as JSON in any named preference file.
 */
package com.caldevik.guokereader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigureManager {

	private static final String TAG = "ConfigureManager";

	/** 内容显示方式 : 文本样式 */
	public static final int TYPE_LAYOUT_TEXT = 0;
	/** 内容显示方式 : 图片样式 */
	public static final int TYPE_LAYOUT_TEXT_IMAGE = 1;

	/** 显示所有 */
	public static final int VIEW_TYPE_ALL = 0;
	/** 显示自己的 */
	public static final int VIEW_TYPE_MY = 1;

	/** 显示收藏 */
	public static final int VIEW_TYPE_STARRED = 2;

	/**  读取全部 */
	public static final int VIEW_TYPE_FILTER_ALL = 0;
	/**  读取未读 */
	public static final int VIEW_TYPE_FILTER_UNREAD = 1;

	/**  打开广告的次数 */
    public static final int OPEN_AD_COUNT = 30;

	/**
	 * These defaults only hold until readConfigure in the constructor replaces them with stored
	 * values.
	 */
	private int mViewType = VIEW_TYPE_ALL;
	private int mFilterType = VIEW_TYPE_FILTER_ALL;
	
	/**
	 * Index into the list built by initSiteList, persisted under "site".
	 */
	private int mCurrentSiteId = 0;
	private boolean mOffline = false;
	/**
	 * Stored as an int under "image_download" in the config file, and 0 when nothing was saved.
	 */
	private int mAllowDownloadImage = 0;
	private Context mContext;
	
	/**
	 * Obtained once here, but both network checks ask it for the active network on each call, so
	 * they reflect the state at call time.
	 */
	private ConnectivityManager mConnectivityManager;
	/**
	 * Filled only by initSiteList, whose insertion order fixes what each value of mCurrentSiteId
	 * means.
	 */
	private ArrayList<Site> mSiteList = new ArrayList<Site>();
	private int mArticleLayoutType = TYPE_LAYOUT_TEXT_IMAGE;
	
	/**
	 * In-app description of one site: a key string plus drawable and string resource ids for its
	 * logo, title and introduction. This differs from the database entity
	 * com.caldevik.guokereader.data.Site, which holds plain strings.
	 */
	public static class Site {
		public String key;
		public int icon;
		public int title;
		public int introduction;
		
		public Site(String key, int icon, int title, int introduction) {
			this.icon = icon;
			this.title = title;
			this.introduction = introduction;
			this.key = key;
		}
	}
	
	/**
	 * mContext must be set first because every later step reads preferences through it. The stored
	 * config is read before the site list is built, and the ad status is refreshed last.
	 */
	public ConfigureManager(Context context) {
		mContext = context;
		
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		readConfigure();
		initSiteList();
        setUpAdStatus ();
	}

    /**
     * Turns ads back on once the view counter reaches OPEN_AD_COUNT. With the counter at 30 or
     * more, or absent (its default is 30), the counter is reset to 0 and adv_status is forced
     * true. Below 30, the stored adv_status is read and written back unchanged. Example: 30 calls
     * to updateContentViewerCount starting from 0 leave the counter at 30, so the next
     * construction resets it and re-enables ads.
     */
    private void setUpAdStatus () {
        boolean adStatus = getBooleanSetting("adv_status", true);
        int count = getIntSetting ("content_view_count", OPEN_AD_COUNT);
        if (count >= OPEN_AD_COUNT) {
            count = 0;
            adStatus = true;
            setIntSetting("content_view_count", count);
            Util.Log("ConfigureManager", "count > 20 set Ad => true");
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("adv_status", adStatus);
        ed.commit();
    }

    /**
     * Adds one to the counter that setUpAdStatus checks. The constructor has already stored the
     * counter, so the default of 30 only applies if the key has since been removed.
     */
    public void updateContentViewerCount () {
        int c = getIntSetting("content_view_count", OPEN_AD_COUNT);
        c++;
        setIntSetting ("content_view_count", c);
    }

    /**
     * Stores the list as one JSON array string under key in the named private file, e.g.
     * ["a","b"]. An empty list stores null rather than "[]".
     */
    public static void setStringArrayPref(Context context, String file, String key, ArrayList<String> values) {
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray a = new JSONArray();
        for (String url : values) {
            a.put(url);
        }
        if (!values.isEmpty()) {
            editor.putString(key, a.toString());
        }
        else {
            editor.putString(key, null);
        }
        editor.commit();
    }
    
    /**
     * Reverse of setStringArrayPref. It returns an empty list, never null, when the key is missing
     * or holds text that is not a JSON array; in that case the parse error is only printed.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String file, String key) {
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        String json = prefs.getString(key, null);
        ArrayList<String> urls = new ArrayList<String>();
        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    String url = a.optString(i);
                    urls.add(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return urls;
    }

    /**
     * Values are the VIEW_TYPE_* constants. Code 3 tells saveConfigure to write only the "view"
     * entry.
     */
    public void setViewType (int t) {
		mViewType = t;
		saveConfigure(3);
	}
	
	public int getViewType () {
		return mViewType;
	}

	/**
	 * Values are the VIEW_TYPE_FILTER_* constants. Code 4 writes only the "filter" entry.
	 */
	public void setFilterType (int f) {
		mFilterType = f;
		saveConfigure(4);
	}
	
	public int getFilterType () {
		return mFilterType;
	}
	
	public boolean isOfflineMode () {
		return mOffline;
	}
	
	/**
	 * Code 2 tells saveConfigure to write only the "offline" entry.
	 */
	public void setOfflineMode (boolean o) {
		mOffline = o;
		saveConfigure(2);
	}

	/**
	 * Writes the config entries chosen by which: 2 is offline, 3 is view, 4 is filter, 5 is image
	 * download, and 0 writes all four. A 6 or any other value writes nothing but still commits.
	 */
	private void saveConfigure (int which) {
		SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		if (which == 2) ed.putBoolean("offline", mOffline);
		else if (which == 3) ed.putInt("view", mViewType);
		else if (which == 4) ed.putInt("filter", mFilterType);
		else if (which == 5) ed.putInt("image_download", mAllowDownloadImage);
		else if (which == 6) ;
		else if (which == 0) {
			ed.putBoolean("offline", mOffline);
			ed.putInt("view", mViewType);
			ed.putInt("filter", mFilterType);
			ed.putInt("image_download", mAllowDownloadImage);
		}
		ed.commit();
	}
	
	/**
	 * Reads the four cached config values from the "config" file, but reads the site index and
	 * layout from the default preferences, which is where setCurrentSiteId and
	 * setArticleLayoutType store them.
	 */
	private void readConfigure () {
		SharedPreferences sp = mContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		mOffline = sp.getBoolean("offline", Settings.DEFAULT_OFFLINE_MODE);
		mViewType = sp.getInt("view", VIEW_TYPE_ALL);
		mFilterType = sp.getInt("filter", VIEW_TYPE_FILTER_ALL);
		mAllowDownloadImage = sp.getInt("image_download", 0);
		mCurrentSiteId = getIntSetting("site", 0);
		mArticleLayoutType = getIntSetting ("layout", TYPE_LAYOUT_TEXT_IMAGE);
	}
	
	public int getAllowDownloadImage () {
		return mAllowDownloadImage;
	}
	
	/**
	 * Code 5 tells saveConfigure to write only "image_download".
	 */
	public void setAllowDownloadImage (int value) {
		mAllowDownloadImage = value;
		saveConfigure(5);
		
		Util.Log("ConfigureManager", "set download image type : " + mAllowDownloadImage);
	}
	
	/**
	 * The value is stored as a string and parsed here, so a stored value that is not a decimal
	 * integer throws NumberFormatException. The default is "1".
	 */
	public int getDownloadImageType () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String v = sp.getString("down_image", "1");
		return Integer.parseInt(v);
	}

	/**
	 * Uses the same string-to-int parsing as getDownloadImageType, with a default of 1.
	 */
	public int getDownloadNewsCountDesc () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String v = sp.getString("download_news", "1");
		return Integer.parseInt(v);
	}
	
	/**
	 * setFontSize stores the size as a string so this parse can read it back. The default of 2
	 * equals Settings.DEFAULT_CONTENT_FONT_SIZE.
	 */
	public int getFontSize () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String v = sp.getString("font_size", "2");
		return Integer.parseInt(v);
	}
	
	public void setFontSize (int size) {
		setStringSetting ("font_size", String.valueOf(size));
	}
	
	/**
	 * True only when an active network exists, is connected and is of Wi-Fi type. No network or a
	 * mobile connection gives false.
	 */
	public boolean getWifiConnected () {
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Unlike getWifiConnected, any connected network type counts.
	 */
	public boolean getNetworkConnected () {
	    NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
	    return (network != null && network.isConnected());
	}
	
	/**
	 * Reads the flag that setUpAdStatus refreshes at construction, so it becomes true again after
	 * every 30 counted content views.
	 */
	public boolean getAdmobEnable () {
		return getBooleanSetting("adv_status", true);
	}

	public void setClearFlag (boolean status) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("clear_flag", status);
		ed.commit();
	}

	/**
	 * Defaults to false when setClearFlag has never run.
	 */
	public boolean isClearFlag () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("clear_flag", false);
	}

	public boolean getArticleIconEnable () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return sp.getBoolean("article_icon", true);
	}

	public boolean getCommentIconEnable () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return sp.getBoolean("comment_icon", true);
	}

	public boolean getHardAccEnable () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return sp.getBoolean("hard_acc", true);
	}

	/**
	 * These generic accessors use the default preference store, not the "config" file, so their
	 * keys are separate from the saveConfigure entries.
	 */
	public boolean getBooleanSetting (String key, boolean def) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return sp.getBoolean(key, def);
	}

	public void setBooleanSetting (String key, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(key, value);
        ed.commit();
	}

	public String getStringSetting (String key, String def) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return sp.getString(key, def);
	}

	public void setStringSetting (String key, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, value);
        ed.commit();
	}

	public int getIntSetting (String key, int def) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return sp.getInt(key, def);
	}

	public void setIntSetting (String key, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(key, value);
        ed.commit();
	}

    /**
     * The user counts as logged in only when both the user key and the cookie are non-empty. Each
     * defaults to "", so a missing entry means logged out.
     */
    public boolean isUserLogin () {
        return !getUserKey().isEmpty() && !getCookie().isEmpty();
    }
    
    public String getUserName () {
        return getStringSetting("user_name", "");
    }
    
    public void setUserName (String name) {
        Util.Log("ConfigureManager", "setUserName() => " + name);
        setStringSetting ("user_name", name);
    }
    
    public String getUserKey () {
        return getStringSetting("user_key", "");
    }
    
    public void setUserKey (String key) {
        setStringSetting ("user_key", key);
    }
    
    public String getUserIcon () {
        return getStringSetting("user_icon", "");
    }
    
    public void setUserIcon (String icon) {
        Util.Log("ConfigureManager", "setUserIcon() => " + icon);
        setStringSetting ("user_icon", icon);
    }
    
    public String getCookie () {
        return getStringSetting("user_cookie", "");
    }
    
    public void setUserCookie (String cookie) {
        Util.Log("ConfigureManager", "setUserCookie()");
        setStringSetting ("user_cookie", cookie);
    }

	public boolean getDownloadNewsIconEnable () {
		return getBooleanSetting("download_news_icon", false);
	}

	public boolean getDownloadNewsImageEnable () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return sp.getBoolean("download_news_image", false);
	}

	public boolean getDownloadCommentIconEnable () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

		return sp.getBoolean("download_comment_icon", false);
	}

	public boolean getDownloadCommentEnable () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

		return sp.getBoolean("download_comment", false);
	}
	
	/**
	 * Order matters: each entry's position is the site id stored under "site", with "all" at index
	 * 0 as the default. Inserting or reordering entries changes which site a saved id selects.
	 */
	private void initSiteList () {
		mSiteList.add(new Site("all", R.drawable.site_logo, R.string.site_title_all, R.string.site_introduction_all));
		mSiteList.add(new Site("fact", R.drawable.site_fact, R.string.site_title_fact, R.string.site_introduction_fact));
		mSiteList.add(new Site("diy", R.drawable.site_diy, R.string.site_title_diy, R.string.site_introduction_diy));
		mSiteList.add(new Site("crime", R.drawable.site_crime, R.string.site_title_crime, R.string.site_introduction_crime));
		mSiteList.add(new Site("sex", R.drawable.site_sex, R.string.site_title_sex, R.string.site_introduction_sex));
		mSiteList.add(new Site("psybst", R.drawable.site_psybst, R.string.site_title_psybst, R.string.site_introduction_psybst));
		mSiteList.add(new Site("beauty", R.drawable.site_beauty, R.string.site_title_beauty, R.string.site_introduction_beauty));
		mSiteList.add(new Site("logos", R.drawable.site_logos, R.string.site_title_logos, R.string.site_introduction_logos));
		mSiteList.add(new Site("sciblog", R.drawable.site_sciblog, R.string.site_title_sciblog, R.string.site_introduction_sciblog));
		mSiteList.add(new Site("health", R.drawable.site_health, R.string.site_title_health, R.string.site_introduction_health));
		mSiteList.add(new Site("natural", R.drawable.site_natural, R.string.site_title_natural, R.string.site_introduction_natural));
		mSiteList.add(new Site("microsf", R.drawable.site_microsf, R.string.site_title_microsf, R.string.site_introduction_microsf));
		mSiteList.add(new Site("digest", R.drawable.site_digest, R.string.site_title_digest, R.string.site_introduction_digest));
		mSiteList.add(new Site("learning", R.drawable.site_learning, R.string.site_title_learning, R.string.site_introduction_learning));
		mSiteList.add(new Site("artsci", R.drawable.site_artsci, R.string.site_title_artsci, R.string.site_introduction_artsci));
		mSiteList.add(new Site("techb", R.drawable.site_techb, R.string.site_title_techb, R.string.site_introduction_techb));
	}
	
	/**
	 * Indexes without a range check, so an id outside 0 to 15, whether from setCurrentSiteId or
	 * from stored preferences, throws IndexOutOfBoundsException.
	 */
	public Site getCurrentSite () {
		return mSiteList.get(mCurrentSiteId);
	}

	public int getCurrentSiteId () {
		return mCurrentSiteId;
	}
	
	/**
	 * The caller must pass a valid index into getSiteList, because the value is stored without a
	 * check.
	 */
	public void setCurrentSiteId (int id) {
		mCurrentSiteId = id;
		setIntSetting("site", mCurrentSiteId);
	}
	
	/**
	 * Returns the internal list itself, so changes a caller makes also affect getCurrentSite.
	 */
	public ArrayList<Site> getSiteList () {
		return mSiteList;
	}

	public int getArticleLayoutType() {
		return mArticleLayoutType;
	}

	/**
	 * Updates the cached value and the "layout" entry that readConfigure loads. Expected values
	 * are the TYPE_LAYOUT_* constants.
	 */
	public void setArticleLayoutType(int articleLayoutType) {
		mArticleLayoutType = articleLayoutType;
		setIntSetting ("layout", articleLayoutType);
	}

	public boolean getNightMode () {
		return getBooleanSetting (Settings.NIGHT_MODE, Settings.DEFAULT_NIGHT_MODE);
	}
	
	public void setNightMode (boolean value) {
		setBooleanSetting (Settings.NIGHT_MODE, value);
	}
	
	/**
	 * The default here is true, while Settings.DEFAULT_CLICK_OPEN_URL is false; this getter does
	 * not use that constant.
	 */
	public boolean getShowUrlDialog () {
		return getBooleanSetting (Settings.CLICK_OPEN_URL, true);
	}
	
	public void setShowUrlDialog (boolean value) {
		setBooleanSetting (Settings.CLICK_OPEN_URL, value);
	}
}
