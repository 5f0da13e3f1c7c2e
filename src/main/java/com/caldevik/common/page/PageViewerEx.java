/*
 * Base fragment that runs one page request at a time through the page manager and switches between
 * the content, empty and progress views. request() records the request's ts and marks loading.
 * requestStarted then picks full-screen progress or an in-place loading hint, and the param goes
 * to the page manager with mRequestCallback. The callback posts the result to the UI thread. There
 * requestFinished drops any result whose ts is not the latest, lets the subclass update its views,
 * shows content or the empty view by isDataEmpty, and hides progress. onCreate must run before
 * updateUI or request, since both use mExManager.
 */
package com.caldevik.common.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 分页显示列表基类
 */
public abstract class PageViewerEx extends Fragment {

    /**
     * Subclasses may replace this before super.onCreate so every log line carries their own name.
     */
    protected String mDebugTag = "PageViewerEx";

    /**
     * True from request() until updateFinished, or a callback with no activity, clears it; while
     * set, request() drops new calls.
     */
    protected boolean mIsLoading = false;
    /**
     * ts of the last request sent by request(); requestFinished ignores results carrying any other
     * ts.
     */
    protected long mRequestTimeStamp = 0;
    protected View mRootView;
    /**
     * Found in onCreateView by the ids from getContentView, getEmptyView and getProgressView.
     * After a request finishes, one of content or empty is visible and the other is gone; progress
     * is shown only by emptyLoading.
     */
    protected View mContentView;
    protected View mEmptyView;
    protected View mProgressView;

    //common var
    protected ExManager mExManager;

    /**
     * 返回真表示当前数据为空
     */
    public abstract boolean isDataEmpty(RequestBaseParam requestParam);

    /**
     * 请求开始且当前数据为空时调用
     */
    public abstract void onEmptyLoading(final RequestBaseParam requestParam);

    public abstract void onInitView(View view, Bundle savedInstanceState);

    /**
     * Called on the UI thread for results that isSuccess accepts, before visibility is settled, so
     * data stored here decides isDataEmpty.
     */
    public abstract void onUpdateContent(View contentView, int result, RequestBaseParam param, IPageData pageData);

    /**
     * Called instead of onUpdateContent for every other result code.
     */
    public abstract void onUpdateEmpty(View emptyView, int result, RequestBaseParam param, IPageData pageData);

    public abstract void onRequestStarted(RequestBaseParam requestParam);

    public abstract void onRequestFinished(int result, RequestBaseParam param, IPageData pageData);

    public abstract void onDataLoading(RequestBaseParam requestParam);

    public abstract int getLayout();

    public abstract int getContentView();

    public abstract int getEmptyView();

    public abstract int getProgressView();

    public void debug(String function,String value){
        Util.Log(mDebugTag,function+"() => "+value);
    }
    public TextView bindTextView(View parent,int id){
        return (TextView)parent.findViewById(id);
    }
    public ImageView bindImageView(View parent,int id){
        return (ImageView)parent.findViewById(id);
    }
    /**
     * Needs mExManager, so it is only valid after onCreate; the app typeface is applied unless the
     * system font setting is on.
     */
    public void updateUI(TextView tv,String text){
        if(!mExManager.getConfigureManager().getUseSystemFont()){
            tv.setTypeface(mExManager.getTypeface());
        }
        tv.setText(text);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Util.debug(mDebugTag,"onCreateView","");
        // Inflated without attaching; the three ids must exist in getLayout(), or the later
        // setVisibility calls throw NullPointerException.
        mRootView = inflater.inflate(getLayout(), container, false);
        mContentView = mRootView.findViewById(getContentView());
        mProgressView = mRootView.findViewById(getProgressView());
        mEmptyView = mRootView.findViewById(getEmptyView());
        initView(mRootView, savedInstanceState);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.debug(mDebugTag,"onCreate","");
        // Assumes the hosting activity's application object is a MainApplication; the cast throws
        // otherwise.
        mExManager = ((MainApplication)getActivity().getApplication()).getExManager();
        super.onCreate(savedInstanceState);
    }

    private void requestFinished(final int result, final RequestBaseParam param, final IPageData pageData) {
        Util.Log(mDebugTag, "onRequestFinished()");
         // A result from an older request is dropped here, before any view change or subclass
         // callback.
         if (mRequestTimeStamp != param.ts) {
             debug("requestFinished", "Filter Request !");
             return;
         }
        // updateFinished runs first so mIsLoading is already false when onRequestFinished runs,
        // which lets the subclass issue a follow-up request from there.
        updateFinished(result, param, pageData);
        debug("onRequestFinished", "");
        onRequestFinished(result, param, pageData);
    }

    private void updateFinished(final int result, final RequestBaseParam param, final IPageData pageData){
        debug("updateFinished", "" + isSuccess(result));
        if (isSuccess(result)) {
            debug("updateFinished", "onUpdateContent");
            onUpdateContent(mContentView, result, param, pageData);
        } else {
            debug("updateFinished", "onUpdateEmpty");
            onUpdateEmpty(mEmptyView, result, param, pageData);
        }
        // Checked after the subclass update so the newly stored data decides which view shows.
        boolean isEmpty = isDataEmpty(param);
        debug("updateFinished", "isDataEmpty() ? " + isEmpty);
        if (isEmpty) {
            mEmptyView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
        mProgressView.setVisibility(View.GONE);
        mIsLoading = false;
    }

    /**
     * Only RESULT_OK and RESULT_REMOTE_304 count as success; every other code goes to onUpdateEmpty.
     */
    private boolean isSuccess(int result) {
        return ((result == PageManager.IRequest.RESULT_OK) || (result == PageManager.IRequest.RESULT_REMOTE_304));
    }

    protected void requestStarted(RequestBaseParam requestParam) {
        Util.Log(mDebugTag, "onRequestStarted() => " + requestParam);
        mIsLoading = true;
        // With nothing shown yet, progress replaces both the content and empty views; otherwise
        // the subclass shows its own hint in onDataLoading.
        if (isDataEmpty(requestParam)) {
            debug("requestStarted", "empty data loading...");
            emptyLoading(requestParam);
        } else {
            debug("requestStarted", "data loading...");
            onDataLoading(requestParam);
        }
        onRequestStarted(requestParam);
    }

    private void emptyLoading(final RequestBaseParam requestParam) {
        mProgressView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);
        onEmptyLoading(requestParam);
    }

    protected PageManager.IRequest mRequestCallback = new PageManager.IRequest() {
        @Override
        public void onLoadStarted(RequestBaseParam param) {
        }

        @Override
        public void onLoadFinished(final int result, final RequestBaseParam param, final IPageData pageData) {
            // View work is posted to the UI thread; when the fragment has no activity, only the
            // loading flag is cleared.
            if (PageViewerEx.this!=null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestFinished(result, param, pageData);
                    }
                });
            } else {
                Util.Log(mDebugTag, "onResult() => viewer is null.");
                mIsLoading = false;
            }

        }
    };

    public void request(RequestBaseParam requestParam) {
        // One request at a time: a call made while loading is dropped, not queued.
        if (mIsLoading) {
            Util.Log(mDebugTag, "request() => " + requestParam + " pending.");
            return;
        }
        mIsLoading = true;
        mRequestTimeStamp = requestParam.ts;
        requestStarted(requestParam);
        Util.Log(mDebugTag, "request() => " + requestParam);
        mExManager.getPageManager().request(requestParam, mRequestCallback);
    }

    private void initView(View view, Bundle savedInstanceState) {
        onInitView(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
