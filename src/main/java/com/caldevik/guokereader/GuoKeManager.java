/*
 * Sits between the screens and the data layers: it builds a RequestManager for network calls, a
 * DataManager for local storage and one ConfigureManager that both share. Each get...FromNetwork
 * method first checks ConfigureManager for offline mode, then asks RequestManager for the raw
 * reply and passes a non-null reply string, with the caller's callback, to the matching
 * DataManager save method. Failures reach the caller through the same RequestCallback, and the
 * FromLocal methods go straight to DataManager.
 */
package com.caldevik.guokereader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caldevik.guokereader.data.Comment;
import com.caldevik.guokereader.data.ConfigureManager;
import com.caldevik.guokereader.data.page.DataManager;
import com.caldevik.guokereader.network.RequestManager;
import com.caldevik.guokereader.network.RequestManager.RequestCallback;
import com.caldevik.guokereader.ui.settings.SettingsActivity;

public class GuoKeManager {
    private static final String TAG = "GuoKeManager";

    private Context mContext;
    private RequestManager mRequestManager;
    /**
     * Public as well as exposed through getConfigureManager(); it is the same instance that is
     * wired into the data and request managers.
     */
    public ConfigureManager mConfigureManager;
    private DataManager mDataManager;

    /**
     * Both managers get the ConfigureManager created here, so a setting changed through
     * getConfigureManager() is visible to network and storage code alike.
     */
    public GuoKeManager(Context context) {
        mRequestManager = new RequestManager(context);
        mConfigureManager = new ConfigureManager(context);
        mDataManager = new DataManager(context);
        mDataManager.setConfigureManager(mConfigureManager);
        mRequestManager.setConfigureManager(mConfigureManager);
    }

    public RequestManager getRequestManager() {
        return mRequestManager;
    }

    public ConfigureManager getConfigureManager() {
        return mConfigureManager;
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    /**
     * xtask is the caller's tag and is echoed back as the task argument of every reply. A reply of
     * result 0 with a null extend means no network data, and the caller should read local data
     * instead; it is sent for the my and starred view types, for offline mode, for a failed
     * request and for an empty body.
     */
    public void getSiteSummaryFromNetwork(String site, final int page, final RequestCallback callback, final Object xtask) {
        Util.Log(TAG, "getSiteSummaryFromNetwork() => " + site + " page => " + page);
        int viewType = mConfigureManager.getViewType();
        // These view types never go to the network for summaries, just as in offline mode.
        if (viewType == ConfigureManager.VIEW_TYPE_MY || viewType == ConfigureManager.VIEW_TYPE_STARRED ||
                        mConfigureManager.isOfflineMode()) {
            Util.Log(TAG, "getSiteSummaryFromNetwork() => offline mode or view type");
            callback.onResult(xtask, 0, null);
            return;
        }
        Util.Log(TAG, "getSiteSummaryFromNetwork() => load from network.");
        mRequestManager.getArticleListBySite(site, page, new RequestCallback() {
            public void onResult(final Object task, long result, Object extend) {
                // A failure or an empty body gets the same reply as offline mode, so the
                // caller falls back to local data.
                if (result == RequestCallback.FAILURE || extend == null) {
                    Util.Log(TAG, "getSiteArticles() => load from network failed, reload from local.");
                    // failed, reload from local
                    callback.onResult(xtask, 0, null);
                    return;
                }

                Util.Log(TAG, "getSiteArticles() => load from network success.");
                // The raw reply string goes to DataManager together with the caller's callback and
                // xtask.
                mDataManager.saveSummaryList((String) extend, callback, xtask);
            }
        });
    }

    /**
     * The wrapper replaces DataManager's task and result code with xtask and 0 and passes only
     * extend on, so the result value never tells a local failure from an empty page.
     */
    public void getSiteSummaryFromLocal(final String siteKey, int page, final RequestCallback callback, final Object xtask) {
        Util.Log(TAG, "getSiteSummaryFromLocal() => " + siteKey + " page => " + page);
        mDataManager.getArticleListBySite(siteKey, page, new RequestCallback() {
            @Override
            public void onResult(final Object task, long result, Object extend) {
                callback.onResult(xtask, 0, extend);
            }
        });
    }

    /**
     * Offline mode and a null reply body both reply FAILURE with a null task and null extend;
     * success is judged by a non-null body alone, not by the result code.
     */
    public void getSiteContentFromNetwork(final long id, final RequestCallback callback) {
        Util.Log(TAG, "getSiteContentFromNetwork() => " + id);
        if (mConfigureManager.isOfflineMode()) {
            Util.Log(TAG, "getSiteContentFromNetwork() => load from local.");
            // network error
            callback.onResult(null, RequestCallback.FAILURE, null);
            return;
        }

        Util.Log(TAG, "getSiteContentFromNetwork() => load from network.");
        mRequestManager.getContentById(id, new RequestCallback() {
            @Override
            public void onResult(final Object task, long result, Object extend) {
                if (extend == null) {
                    Util.Log(TAG, "getSiteArticles() => load from network failed.");
                    // network error
                    callback.onResult(null, RequestCallback.FAILURE, null);
                    return;
                }

                Util.Log(TAG, "getSiteArticles() => load from network success.");
                mDataManager.saveContent((String) extend, callback);
            }
        });
    }

    public void getSiteContentFromLocal(long id, final RequestCallback callback) {
        Util.Log(TAG, "getSiteContentFromLocal() => " + id);
        mDataManager.getSiteContent(id, callback);
    }

    public void getSiteCommentsFromLocal(final long id, int page, RequestCallback callback) {
        Util.Log(TAG, "getSiteCommentsFromLocal() => " + id);
        mDataManager.getSiteComments(id, page, callback);
    }

    /**
     * On offline mode or a null body the reply is FAILURE with a CommentResult that carries only
     * content_id and an empty list, so the caller still knows which content the failed request was
     * for.
     */
    public void getSiteCommentsFromNetwork(final long id, int page, final RequestCallback callback) {
        Util.Log(TAG, "getSiteCommentsFromNetwork() => " + id + " page => " + page);
        if (mConfigureManager.isOfflineMode()) {
            Util.Log(TAG, "getSiteCommentsFromNetwork() => load from local.");
            // network error
            Comment.CommentResult rt = new Comment.CommentResult();
            rt.content_id = id;
            callback.onResult(null, RequestCallback.FAILURE, rt);
            return;
        }

        Util.Log(TAG, "getSiteCommentsFromNetwork() => load from network.");
        mRequestManager.getComments(id, page, new RequestCallback() {
            @Override
            public void onResult(final Object task, long result, Object extend) {
                if (extend == null) {
                    Util.Log(TAG, "getSiteCommentsFromNetwork() => load from network failed.");
                    // network error
                    Comment.CommentResult rt = new Comment.CommentResult();
                    rt.content_id = id;
                    callback.onResult(null, RequestCallback.FAILURE, rt);
                    return;
                }

                Util.Log(TAG, "getSiteCommentsFromNetwork() => load from network success.");
                mDataManager.saveComments(id, (String) extend, callback);
            }
        });
    }

    /**
     * The result comes back to the given activity's onActivityResult with requestCode.
     */
    public void showSettings(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
    }

    public void getUserInfo(String userKey, boolean fromlocal, final RequestCallback callback) {
        Util.Log(TAG, "getUserInfo() => " + userKey + " fromlocal => " + fromlocal);
        // Offline mode forces the local path whatever fromlocal says: offline with fromlocal false
        // still reads local data, and only online with fromlocal false goes to the network.
        if (mConfigureManager.isOfflineMode() ? true : fromlocal) {
            mDataManager.getUserInfo(userKey, callback);
        } else {
            mRequestManager.getUserInfo(userKey, new RequestCallback() {
                @Override
                public void onResult(final Object task, long result, Object extend) {
                    if (extend == null) {
                        Util.Log(TAG, "getUserInfo() => load from network failed.");
                        // network error
                        callback.onResult(null, RequestCallback.FAILURE, null);
                        return;
                    }

                    Util.Log(TAG, "getUserInfo() => load from network success.");
                    // As on the other network paths, a non-null body is handed to DataManager with
                    // the caller's callback.
                    mDataManager.saveUserInfo((String) extend, callback);
                }
            });
        }
    }

    /**
     * Only raises the clear flag in ConfigureManager; this method itself removes no stored data.
     */
    public void clearData() {
        mConfigureManager.setClearFlag(true);
        Util.Log(TAG, "set clear flag finish.");
    }
}
