/*
 * Pull-to-refresh list fragment built on the base request flow. It keeps loaded items in mDatas
 * and feeds them to a PullAdapter whose holders and row binding come from the subclass. Pulls,
 * retry taps and scrolling to the end become page requests. The first request can be a local
 * preload of page 1, followed by page 1 from the network unless onlyFromLocal(). Pages above 1 are
 * turned back into page 1 until page 1 has loaded successfully with onlyFromLocal() false.
 * Optional features add a loading footer that fetches the next page automatically, and hide or
 * show the action bar by scroll direction.
 */
package com.caldevik.common.page;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.caldevik.guokereader.R;
import com.caldevik.trd.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 下拉刷新列表
 */
public abstract class PullViewer extends PageViewerEx implements ListView.OnItemClickListener{

    protected PullToRefreshListView mListView;
    protected PullAdapter mAdapter;
    /**
     * Raw list shared with the adapter; page 1 replaces it (possibly with null from getData) and
     * later pages append to it.
     */
    protected ArrayList mDatas = new ArrayList();
    /**
     * Page of the last successful result, set in onUpdateContent; onScrollToEnd asks for the page
     * after it.
     */
    protected int mCurrentPage = 1;
    protected long mCurrentTs = 0;
    protected IPageData mPageData;
    /**
     * Pixel sizes read in initActionBarAutoHide; the signal sums clamped scroll deltas while they
     * keep one direction.
     */
    private int mActionBarAutoHideSensitivity = 0;
    private int mActionBarAutoHideMinY = 0;
    private int mActionBarAutoHideSignal = 0;
    private boolean mActionBarShown = true;
    private boolean mAutoHideActionBarEnable = false;
    protected boolean mAutoLoadingEnable = false;
    /**
     * Set while the first page 1 request, sent with FROM_LOCAL, is outstanding.
     */
    protected boolean mInitLoading = false;
    private View mLoadingView;
    /**
     * Becomes true once page 1 succeeds with onlyFromLocal() false; until then requestData(int)
     * rewrites every page to 1.
     */
    protected boolean mPage1updated = false;

    public abstract boolean getDoInitLoading();
    public abstract boolean onlyFromLocal();
    public abstract void onItemClick(View view,int pos);
    public abstract ArrayList getData(RequestBaseParam param, IPageData pageData);
    public abstract int getListLayout();
    public abstract Object getListHolder(View view);
    public abstract void updateListLayout(View view, Object holder, Object data);
    public abstract RequestBaseParam createRequestParam(int page);
    public abstract void onInitUI(View contentView, Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class logs under the concrete class name.
        mDebugTag = this.getClass().getSimpleName();
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        // The id from getContentView must name a PullToRefreshListView; initAdapter needs
        // mListView set first.
        mListView = (PullToRefreshListView) mContentView;
        initAdapter();

        mListView.setPullRefreshEnable(true);
        // Built-in load-more stays off; next pages come from onScrollToEnd instead.
        mListView.setPullLoadEnable(false);
        mListView.getRefreshableView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mListView.getRefreshableView().setDrawSelectorOnTop(true);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData(1);
            }

            @Override
            public void onLoadMore() {
                //do nothing.
            }
        });
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new ListView.OnScrollListener() {

            static final int ITEMS_THRESHOLD = 3;
            int lastFvi = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(mAutoHideActionBarEnable){
                    // Row positions, not pixels, are passed. currentY is 0 while the first visible
                    // row index is 3 or less, and MAX_VALUE otherwise. deltaY is MIN_VALUE when
                    // that index went down (scrolling back up), MAX_VALUE when it went up, and 0
                    // when it is unchanged.
                    onMainContentScrolled((firstVisibleItem <= ITEMS_THRESHOLD) ? 0 : Integer.MAX_VALUE,
                            lastFvi - firstVisibleItem > 0 ? Integer.MIN_VALUE :
                                    (lastFvi == firstVisibleItem ? 0 : Integer.MAX_VALUE));
                }
                lastFvi = firstVisibleItem;
                // Example: 20 rows with rows 15 to 19 visible gives 15 + 5 == 20, so the end is
                // reached; onScrollToEnd decides whether to load.
                if( (firstVisibleItem+visibleItemCount) == totalItemCount){
                    onScrollToEnd();
                }
            }
        });
        // The empty view must be a TextView; tapping it requests page 1 again.
        TextView em = (TextView) mEmptyView;
        em.setText("似乎没有内容，请点击此处重试。");
        em.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData(1);
            }
        });

        // Subclass UI setup runs before initLoading so its state is ready for the first request.
        onInitUI(view, savedInstanceState);
        initLoading();
    }

    /** Makes mAdapter with the current getListLayout() and sets it on the list. */
    protected void initAdapter(){
        mAdapter = new PullAdapter(getActivity(), getListLayout());
        // When the list_anim setting is on (default true), the adapter is wrapped in a bottom-in
        // animation that needs the inner ListView to animate.
        if(mExManager.getConfigureManager().getBooleanSetting("list_anim",true)){
            SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
            swingBottomInAnimationAdapter.setInitialDelayMillis(300);
            swingBottomInAnimationAdapter.setAbsListView(mListView.getRefreshableView());
            mListView.setAdapter(swingBottomInAnimationAdapter);
        }else{
            mListView.setAdapter(mAdapter);
        }
    }

    public void setAutoLoadingEnable(){
        // Inflated once here and added per request in onRequestStarted; call before
        // setProgressColor so the footer bar is colored too.
        mLoadingView = LayoutInflater.from(getActivity()).inflate(R.layout.list_view_item_loading_footer,null,false);
        mAutoLoadingEnable = true;
    }
    public void setAutoHideActionBarEnable(){
        // Uses mListView, so call only after onInitView.
        registerActionBarAutoHide(mListView.getRefreshableView());
    }
    /**
     * onScrollToEnd stops auto-loading when an override returns true.
     */
    protected boolean isLastPage() {
        return false;
    }

    public void setProgressColor(int color,int color_dark){
        ((CircularProgressView)mProgressView).setColor(color);
        mListView.setProgressBarColor(color,color_dark);
        if(mLoadingView!=null){
            ((CircularProgressView)mLoadingView.findViewById(R.id.progressBar)).setColor(color);
        }
    }

    protected void initLoading(){
        if(getDoInitLoading()){
            debug("onInitView","init loading ....");
            mInitLoading = true;
            // Page 1 is asked for with FROM_LOCAL first; onRequestFinished follows with another
            // page 1 request unless onlyFromLocal().
            RequestBaseParam requestParam = createRequestParam(1);
            requestParam.from = RequestBaseParam.FROM_LOCAL;
            requestData(requestParam);
        }
    }
    public void requestData(int page) {
        RequestBaseParam requestParam = createRequestParam(page);
        // Example: before mPage1updated, requestData(2) becomes a page 1 request, so
        // onUpdateContent replaces the list instead of appending; with onlyFromLocal() true the
        // page is kept.
        if(! (onlyFromLocal() ||mPage1updated)) {
            requestParam.page = 1;
        }
        requestData(requestParam);
    }

    public void requestData(RequestBaseParam requestParam){
        mCurrentTs = requestParam.ts;
        request(requestParam);
    }

    public class PullAdapter extends PageAdapter{
        public PullAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public Object getViewHolder(View v) {
            return getListHolder(v);
        }

        @Override
        public void updateView(View v, Object holder,Object data) {
            updateListLayout(v, holder, data);
        }
    }
    static class RankViewHolder {
        TextView rank;
        TextView title;
        TextView member;
        ImageView icon;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {onItemClick(
            view, position);
    }

    public Object getDataItem(int pos) {
        // Returns null when there is no list; otherwise an out-of-range position throws, as
        // ArrayList.get does.
        if (mDatas == null) {
            return null;
        }
        synchronized (mDatas) {
            return mDatas.get(pos);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.page_pull_view;
    }

    @Override
    public int getEmptyView() {
        return R.id.empty_view;
    }

    @Override
    public int getProgressView() {
        return R.id.progress_bar;
    }

    @Override
    public int getContentView() {
        return R.id.gr_list_view;
    }

    @Override
    public void onEmptyLoading(RequestBaseParam requestParam) {
    }

    @Override
    public void onDataLoading(RequestBaseParam requestParam) {
    }

    @Override
    public void onUpdateContent(View contentView, int result, RequestBaseParam param, IPageData pageData) {
        mPageData = pageData;
        // Taken before the null check, so a later page that yields no items still counts as the
        // current page.
        mCurrentPage = param.page;
        if(mCurrentPage==1){
            // A null result leaves mDatas null, which isDataEmpty reports as empty.
            mDatas = getData(param,mPageData);
        }else {
            ArrayList newData = getData(param,mPageData);
            // A later page with no list changes neither the data nor the adapter.
            if(newData==null){
                return;
            }
            // Page 1 may have left no list.
            if(mDatas==null){
                mDatas = new ArrayList();
            }
            mDatas.addAll(newData);
        }
        mAdapter.reload(mDatas);
        // Only page 1 jumps back to the top; appended pages keep the scroll position.
        if (mCurrentPage == 1) {
            mListView.getRefreshableView().setSelectionFromTop(0, 0);
        }

    }

    @Override
    public void onUpdateEmpty(View emptyView, int result, RequestBaseParam param, IPageData pageData) {

    }

    @Override
    public boolean isDataEmpty(RequestBaseParam requestParam) {
        return (mDatas == null || mDatas.size() == 0);
    }

    @Override
    public void onRequestStarted(RequestBaseParam requestParam) {
        if(mAutoLoadingEnable){
            // The footer shows only while a page other than 1 loads.
            if(requestParam.page!=1){
                mListView.getRefreshableView().addFooterView(mLoadingView);
            }
        }
    }

    @Override
    public void onRequestFinished(int result, RequestBaseParam param, IPageData pageData) {
        if(mAutoLoadingEnable){
            // Removed on every finish, whatever page was asked for.
            mListView.getRefreshableView().removeFooterView(mLoadingView);
        }

        // After the local preload, page 1 is requested again and the method returns early, so the
        // preload neither sets mPage1updated nor completes the pull refresh.
        if(mInitLoading){
            mInitLoading = false;
            if(onlyFromLocal()){//设置仅本地后不再重新从网络加载。
                //do nothing
            }else{
                requestData(1);
                return;
            }
        }
        // Same success codes that isSuccess accepts in the base class.
        if (param.page == 1
            && (result==PageManager.IRequest.RESULT_OK || result==PageManager.IRequest.RESULT_REMOTE_304)
            && (!onlyFromLocal())) {
            mPage1updated = true;
        }
        mListView.onRefreshComplete();
    }

    protected void registerActionBarAutoHide(ListView listView) {
        initActionBarAutoHide();
        mAutoHideActionBarEnable = true;
    }
    protected void onScrollToEnd(){
        // Needs the footer feature, no request in flight and isLastPage() false, so repeated
        // onScroll calls at the end send one request.
        if(mAutoLoadingEnable && (!mIsLoading) && (!isLastPage())){
            debug("onScrollToEnd","Auto Loading next page ...");
            requestData(mCurrentPage + 1);
        }
    }
    private void initActionBarAutoHide() {
        mActionBarAutoHideMinY = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_min_y);
        mActionBarAutoHideSensitivity = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_sensivity);
    }

    private void onMainContentScrolled(int currentY, int deltaY) {
        // Constrain the scroll delta to the sensitivity range
        deltaY = deltaY > mActionBarAutoHideSensitivity ? mActionBarAutoHideSensitivity :
                deltaY < -mActionBarAutoHideSensitivity ? -mActionBarAutoHideSensitivity :
                        deltaY;
        // Example with sensitivity S: the signal is +S from scrolling down, then an upward
        // MIN_VALUE is clamped to -S. Its sign is opposite, so the signal resets to -S, which then
        // shows the bar. A zero delta leaves the signal as it is, since the sign product is 0.
        if (Math.signum(deltaY) * Math.signum(mActionBarAutoHideSignal) < 0) {
            // deltaY is a motion opposite to the accumulating signal, so reset signal
            mActionBarAutoHideSignal = deltaY;
        } else {
            // add to accumulating signal
            mActionBarAutoHideSignal += deltaY;
        }

        // currentY 0 near the top shows the bar when the minimum is positive; MAX_VALUE never
        // does, so below the top only upward motion shows it.
        boolean shouldShow = currentY < mActionBarAutoHideMinY ||
                (mActionBarAutoHideSignal <= -mActionBarAutoHideSensitivity);
        autoShowOrHideActionBar(shouldShow);
    }

    protected void autoShowOrHideActionBar(boolean show) {
        // Repeated calls with the same state are skipped, so the bar changes once per switch.
        if (show == mActionBarShown) {
            return;
        }

        mActionBarShown = show;
        if (show) {
            // Hosts that are ActionBarActivity use the support action bar; other hosts use the
            // framework one.
            if (getActivity() instanceof ActionBarActivity) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().show();
            }else{
                getActivity().getActionBar().show();
            }
        } else {
            if (getActivity() instanceof ActionBarActivity) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
            }else{
                getActivity().getActionBar().hide();
            }
        }

    }
}
