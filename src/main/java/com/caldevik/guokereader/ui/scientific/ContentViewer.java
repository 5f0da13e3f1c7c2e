/*
 * Shows one article, chosen by id, inside a WebViewEx as a page of the PageViewerEx base. The
 * first request reads local data; if onRequestFinished sees no content on that first load it
 * requests once from the network, and tapping the empty view retries from the network. Content
 * arrives in onUpdateContent, which stores it in mContentPageData, renders it and writes any
 * history record asked for earlier. The hosting activity calls the share, collect, reload, title,
 * author and history methods, most of which do nothing while content is missing.
 */
package com.caldevik.guokereader.ui.scientific;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.PageViewerEx;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.page.ScientificContentPageData;
import com.caldevik.guokereader.ui.other.UserCard;
import com.caldevik.guokereader.ui.other.WebViewEx;

/**
 * 文章内容 展示器（Core）
 */
public class ContentViewer extends PageViewerEx{
	
	private static final String TAG = ContentViewer.class.getSimpleName();
	
	// Views
	private View mProgressBar2;
	public WebViewEx mWebView;
	
	// Data
	private long mArticleId;
	/**
	 * True until the one automatic fallback to the network has been made.
	 */
	private boolean mInitLoading = true;
	private ScientificContentPageData mContentPageData;
	/**
	 * Raised when history was requested before content arrived; it is not cleared afterward.
	 */
	private boolean mRecordHistory;
	
	/**
	 * Must be set before the view is initialized, since onInitView issues the first request with
	 * this id.
	 */
	public void setArticleId(long id){
		mArticleId = id;
	}
	
	@Override
	public void onInitView(View v, Bundle savedInstanceState) {
		// A second progress bar, separate from the base progress view, shown while data is loading
		// and hidden when the request finishes.
		mProgressBar2 = v.findViewById(R.id.progress_bar2);
		mWebView = (WebViewEx)v.findViewById(R.id.web_view);
		mWebView.initWebView(mExManager);
				
		// The first request is a non-network one (FROM_LOCAL).
		requestLoad(false);
		
		// The empty-view layout must be a TextView for this cast to hold.
		final TextView em = (TextView) mEmptyView;
		em.setText("似乎没有内容，请点击此处重试。");
		em.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLoad(true);
			}
		});
	}
		
	/*************************************************************
	 * Reqeust
	 */
	private void requestLoad(boolean fromNet){
		// The id travels as a string; fromNet picks between the network and local source.
		final ScientificContentPageData.RequestParam param = new ScientificContentPageData.RequestParam();
		param.from = fromNet ? RequestBaseParam.FROM_NETWORK : RequestBaseParam.FROM_LOCAL; 
		param.id = String.valueOf(mArticleId);
		request(param);
	}
	
	/*************************************************************
	 * Something relation with resource id
	 */
	@Override
	public int getLayout() {
		// These resource ids tell the base class which layout and which views to use for the
		// empty, progress and content states.
		return R.layout.fragment_content_viewer;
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
		return R.id.web_view;
	}
	
	/*************************************************************
	 * Loading
	 */
	@Override
	public void onRequestStarted(RequestBaseParam requestParam) {
	}

	@Override
	public void onEmptyLoading(RequestBaseParam requestParam) {
		// nothing
	}

	@Override
	public void onDataLoading(RequestBaseParam requestParam) {
		mProgressBar2.setVisibility(View.VISIBLE);
	}

	/*************************************************************
	 * Update or reqeust finished
	 */
	@Override
	public void onRequestFinished(int result,
			RequestBaseParam param, IPageData pageData) {
		mProgressBar2.setVisibility(View.GONE);
		
		// Nothing cached on the first load: fall back to the network once
		if(isDataEmpty(param) && mInitLoading){
			mInitLoading = false;
			requestLoad(true);
		}		
	}

	/*************************************************************
	 * Data is avaiable
	 */
	@Override
	public void onUpdateContent(View contentView, int result,
			RequestBaseParam param, IPageData pageData) {
		// Data without content is ignored, so previously rendered content stays shown.
		final ScientificContentPageData pg = (ScientificContentPageData)pageData;
		if(pg != null && pg.content != null){
			mContentPageData = pg;
			((WebViewEx)mContentView).loadContent(mContentPageData.content);
			if(mRecordHistory){
				tryToRecordHistory();
			}
		}
	}

	@Override
	public void onUpdateEmpty(View emptyView, int result,
			RequestBaseParam param, IPageData pageData) {
	}

	@Override
	public boolean isDataEmpty(RequestBaseParam requestParam) {
		// Ignores the parameter; only whether content has been stored matters, so null may be
		// passed.
		return mContentPageData == null || mContentPageData.content == null;
	}
	
	/*****************************************************************
	 * Contruct / Destory
	 */
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
	}
	
	/*****************************************************************
	 * Show Author information
	 */
	public void showAuthorInfo(){
		Util.Log(TAG, "showAuthorInfo() => " + mArticleId);
		// Returns without showing anything when content is not loaded, as the author key comes
		// from it.
		if(isDataEmpty(null)){
			return;
		}
		new UserCard(getActivity(), mContentPageData.content.getResult().getAuthor().getUkey(), false);
	}
	
	/** The loaded article's title, or null before it loads. */
	public String getTitle(){
		return isDataEmpty(null) ? null : mContentPageData.content.getResult().getTitle();
	}
	
	public void showSrcPage(){
		Util.Log(TAG, "showSrcPage() => " + mArticleId);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Builds the article's web address from the id alone, so it works before content loads.
		intent.setData(Uri.parse("http://www.guokr.com/article/"+mArticleId));
		UIUtils.startIntentWithAnimation(intent, getActivity());
	}
	
	public void sharePage(){
		if(mContentPageData != null && mContentPageData.content != null
				&& mContentPageData.content.getResult() != null){
			String title, url;
			title = mContentPageData.content.getResult().getTitle();
			url = mContentPageData.content.getResult().getUrl();
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// Share text combines the loaded title and URL; nothing is sent when content is
			// missing.
			sendIntent.putExtra(Intent.EXTRA_TEXT, "这个有意思 ⇒_⇒  【"+title+"】("+url+") --- 分享自果壳EX阅读器");
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "分享到"));
		}else{
			LogUtils.LOGD(TAG, "sharePage() Empty content.");      
		}
	}
	
	public void collectPage(boolean collect){
		if(mContentPageData != null && mContentPageData.content != null
				&& mContentPageData.content.getResult() != null){
			int res = R.string.collected_hint;
			// Save to database
			String uniqueId = History.TYPE_SITE_ITEM+":"+String.valueOf(mArticleId);
	        History history = History.load(mExManager.getDataManager(), uniqueId, History.TYPE_SITE_ITEM);
	        // An existing entry only has its collected flag changed; otherwise a new one is
	        // created with the minisite name, or 果壳网 when there is none.
	        if(history != null){
	        	history.collected = collect ? 1 : 0;
	        	History.save(mExManager.getDataManager(), history);
	        }else{
	            // 新近条目, 写入数据库
	            History.create(mContentPageData.content.getResult().getMinisite() == null 
	            		? "果壳网" : mContentPageData.content.getResult().getMinisite().getName(), 
	                    mContentPageData.content.getResult().getTitle(),
	                    uniqueId, History.TYPE_SITE_ITEM, collect,
	                    mExManager.getDataManager());
	        }
			if(!collect){
				res = R.string.un_collected_hint;
				LogUtils.LOGD(TAG, "collectPage() un-collected.");
			}else{
				LogUtils.LOGD(TAG, "collectPage() collected.");
			}
			UIUtils.showMessage(getActivity(), res);
		}else{
			LogUtils.LOGD(TAG,"collectPage() Empty content.");
		}
	}
	
	public void reload(boolean fromNet){
		// A network reload always requests; a local one only re-renders content already held and
		// is skipped while a request is running.
		if(fromNet){
			requestLoad(true);
		}else{
			if(!mIsLoading && mContentPageData != null){
				// For font resize or similar changes there is no need to
				// reload the content from net, just re-render the loaded one.
				mWebView.loadContent(mContentPageData.content);
			}
		}
	}
	
	/**
	 * Records the history entry now if content is loaded, otherwise
	 * defers it until the content arrives.
	 */
	public void tryToRecordHistory(){
		LogUtils.LOGD(TAG, "tryToRecordHistory() sid : "+mArticleId);
		if(mContentPageData != null && mContentPageData.content != null){
			recordHistory();
		}else{
			mRecordHistory = true;
		}
	}
	
	/**
	 * Requires loaded content; it is reached only after that check in tryToRecordHistory.
	 */
	private void recordHistory(){
		History.create(mContentPageData.content.getResult().getMinisite() == null 
        		? "果壳网" : mContentPageData.content.getResult().getMinisite().getName(), 
                mContentPageData.content.getResult().getTitle(),
                History.TYPE_SITE_ITEM+":"+String.valueOf(mArticleId),
                History.TYPE_SITE_ITEM, mExManager.getDataManager());
	}
}
