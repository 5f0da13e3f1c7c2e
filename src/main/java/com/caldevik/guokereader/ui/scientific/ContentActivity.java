/*
 * Shows a swipeable pager of article pages, one ContentViewer fragment per id in sids, under a
 * sliding-up comment panel whose title bar (ActionBarEx) holds star, share and option buttons and
 * a comment-count label. The ids, starred flags and current index come from the saved bundle if
 * there is one, else from the launching intent, under the keys written by onSaveInstanceState.
 * Each page selection updates the current index and id, refreshes the star icon, resets the
 * comment label, asks the CommentViewer fragment to load comments and asks the page to record
 * history. Comment loads report back through onLoadCommentsFinished, which updates the label and
 * remembers fully loaded ids. Menu and font actions go to the current page, or to the pages kept
 * within CACHE_PAGES of it.
 */
package com.caldevik.guokereader.ui.scientific;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.MainApplication;
import com.caldevik.common.page.UIUtils;
import com.caldevik.common.page.Util;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.Content;
import com.caldevik.guokereader.data.Settings;
import com.caldevik.guokereader.ui.PostCommentView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.HashSet;

public class ContentActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener,
		SlidingUpPanelLayout.PanelSlideListener, 
		PopupMenu.OnMenuItemClickListener{
	
	private static final String TAG = ContentActivity.class.getSimpleName();
	
	/**
	 * Pages kept alive on each side of the current one; also sets the window that getRelatedViewer
	 * scans.
	 */
	public static final int CACHE_PAGES = 2;
	
	private UnderlinePageIndicator mIndicator;
	private ViewPager mPager;
	private ExManager mExManager;
	private ContentPagerAdapter mAdapter;
	private SlidingUpPanelLayout mSlidingUpPanel;
	private ActionBarEx mActionBarEx;
	
	/**
	 * Article ids indexed by pager position; starreds is read at the same index, so it must be at
	 * least as long as sids.
	 */
	private long[] sids = null;
	private boolean[] starreds = null;
	private int mCurrentIndex;
	private long mCurrentArticleId;
	
	/**
	 * Ids whose comments loaded fully (success and last page); their count is not animated again
	 * and CommentViewer is told they are already loaded.
	 */
	private HashSet<Long> mLoadedCommentIds = new HashSet<Long>();
	
	/**
	 * May return null when the fragment for the current index is not attached yet.
	 */
	public ContentViewer getContentViewer(){
		return getCurrentFragment();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		mExManager = ((MainApplication)getApplication()).getExManager();
		
		// The saved bundle wins over the intent, so after recreation the pager returns to the page
		// last shown rather than the one first opened.
		if(savedInstanceState != null){
			sids = savedInstanceState.getLongArray("article_ids");
			starreds = savedInstanceState.getBooleanArray("article_starreds");
			mCurrentIndex = savedInstanceState.getInt("current_id", 0);
		}else{
			sids = getIntent().getLongArrayExtra("article_ids");
			starreds = getIntent().getBooleanArrayExtra("article_starreds");
			mCurrentIndex = getIntent().getIntExtra("current_id", 0);
		}
		
		// Must run before the indicator jumps to mCurrentIndex, because that jump calls
		// onPageSelected, which uses mActionBarEx.
		initSlidingUpPanel();
		
		mAdapter = new ContentPagerAdapter(getSupportFragmentManager());
				
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		
		mIndicator = (UnderlinePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// The listener is registered before setCurrentItem so that jumping to a non-zero index
		// reaches onPageSelected.
		mIndicator.setOnPageChangeListener(this);
		mIndicator.setCurrentItem(mCurrentIndex);
		
		mPager.setOffscreenPageLimit(CACHE_PAGES);
		
		mIndicator.setSelectedColor(getResources().getColor(R.color.scientfic_color));
		
		// Page 0 gets no selection callback from setCurrentItem, so notify it here
		if(mCurrentIndex == 0){
			onPageSelected(mCurrentIndex);
		}		
	}
	
	private void initSlidingUpPanel(){
		mSlidingUpPanel = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
		// An anchor point of 0 leaves the panel with no intermediate resting position.
		mSlidingUpPanel.setAnchorPoint(0);
		mSlidingUpPanel.setPanelSlideListener(this);
		mSlidingUpPanel.setEnableDragViewTouchEvents(true);
		
		// The comment title bar is the drag handle; ActionBarEx reads its buttons from the same
		// layout.
		View dragView = findViewById(R.id.comment_viewer_title);
		mSlidingUpPanel.setDragView(dragView);
		
		mActionBarEx = new ActionBarEx();
	}
	
	/**
	 * quote is null when posting from the menu; the title is null if the article content has not
	 * loaded yet.
	 */
	public void onPostComment(String quote){
		Intent intent = new Intent(this, PostCommentView.class);
		intent.putExtra("id", mCurrentArticleId);
		intent.putExtra("title", getContentViewer().getTitle());
		intent.putExtra("quto_cm_html", quote);
		UIUtils.startIntentWithAnimation(intent, this);
	};
	
	private void onOption(final View anchor){
		PopupMenu popup = new PopupMenu(this, anchor);
		MenuInflater inflater = popup.getMenuInflater();
		Menu menu = popup.getMenu();
		inflater.inflate(R.menu.content_viewer, menu);
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/************************************************
	 * Notify current content id
	 */
	@Override
	public void onPageSelected(int position) {
		LogUtils.LOGD(TAG, "onPageSelected : "+position);
		
		mCurrentIndex = position;
		// position is always within the adapter count, which is sids.length.
		mCurrentArticleId = sids[position];
		
		mActionBarEx.starred.setImageResource(starreds[position] ? 
				R.drawable.rating_important : R.drawable.rating_not_important);
		
		// Called with the id just stored, so the id check in onLoadCommentStart passes and the
		// label resets to zero with progress shown.
		onLoadCommentStart(mCurrentArticleId);
		
		// Load comment
		CommentViewer viewer = (CommentViewer)getSupportFragmentManager()
				.findFragmentById(R.id.layout_frament);
		if(viewer != null && mLoadedCommentIds != null){
			// The second argument tells the viewer whether this article's comments were already
			// loaded completely.
			viewer.loadComment(mCurrentArticleId, mLoadedCommentIds.contains(mCurrentArticleId));
		}else{
			LogUtils.LOGD(TAG, "onPageSelected() => load comments failed, viewer is null.");
		}
		
		// History record 
		if(getContentViewer() != null){
			getContentViewer().tryToRecordHistory();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}	
			
	/************************************************************************************
	 * some notify method from first-level fragment's
	 */
	public void markCommentLoaded(long articleId){
		LogUtils.LOGD(TAG, "markCommentLoaded() => "+articleId);
		mLoadedCommentIds.add(articleId);
	}
	
	public void onLoadContentFinish(long id, Content result) {
	}

	public void onLoadContentStart(long id) {
	}

	/**
	 * Only the current article may reset the bar; starts reported for other pages are only logged.
	 */
	public void onLoadCommentStart(long id) {
		if(id != mCurrentArticleId){
			LogUtils.LOGD(TAG, "onLoadCommentStart() Not current aritlce => "+id);
		}else{
			mActionBarEx.onCommentLoadStart(id);
		}
	}

	public void onLoadCommentsFinished(boolean success, boolean last, long id, long count) {
		// The label follows only the current article, but a full load is remembered for any id;
		// the label updates before markCommentLoaded, so the first full load still animates.
		if(id == mCurrentArticleId){
			mActionBarEx.onCommentLoadFinished(success, last, id, count);
		}
		
		if(success && last){
			markCommentLoaded(id);
		}
	}
	
	/************************************************************************************
	 * Save state
	 */	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Keys match those read in onCreate; the array values are restored as they were.
		outState.putLongArray("article_ids", sids);
		outState.putBooleanArray("article_starreds", starreds);
		outState.putInt("current_id", mCurrentIndex);
		super.onSaveInstanceState(outState);
	}
		
	/************************************************************************************
	 * Some internal helper method
	 */
	private ContentViewer getCurrentFragment(){
		return (ContentViewer)getFragmentByIndex(mCurrentIndex);
	}
	
	private Fragment getFragmentByIndex(int index){
		// FragmentPagerAdapter tags the fragments it adds as "android:switcher:<pager
		// id>:<position>", so this finds a page only while the manager still holds it and
		// otherwise returns null.
		return getSupportFragmentManager()
				.findFragmentByTag("android:switcher:"+R.id.pager+":"+index);
	}
	
	@Override
	public void onBackPressed(){
		// Back first collapses an expanded comment panel and leaves the activity only on a second
		// press.
		if(mSlidingUpPanel.isExpanded()){
			mSlidingUpPanel.collapsePane();
		}else{
			super.onBackPressed();
			UIUtils.finishWithAnimation(this);
		}
	}
	
	/************************************************************************************
	 * Sliding update listener
	 */
	@Override
	public void onPanelSlide(View panel, float slideOffset) {
		// The panel's slide offset becomes the button alpha; ActionBarEx.onClick ignores clicks
		// below 0.2, so the buttons act disabled while faded.
		mActionBarEx.updateMenuOpt(slideOffset);
	}

	@Override
	public void onPanelCollapsed(View panel) {
	}

	@Override
	public void onPanelExpanded(View panel) {
	}

	@Override
	public void onPanelAnchored(View panel) {
	}
	
	/************************************************************************************
	 * Popup menu item selected
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_reload:
			getContentViewer().reload(true);
			break;
			
		case R.id.action_font_size:
			changeFont();
			break;
			
		case R.id.action_load_src:
			getContentViewer().showSrcPage();
			break;

		case R.id.action_post_comment:
			onPostComment(null);
			break;

		case R.id.action_author_info:
			getContentViewer().showAuthorInfo();
			break;

		default:
			break;
		}
		// Every item, unknown ones included, is reported as handled.
		return true;
	}
	
	/************************************************************************************
	 * Change all related viewers' font size
	 */
	private void changeFont(){
		LogUtils.LOGD(TAG, "changeFont()");
		// The stored font size doubles as the preselected list index, and the chosen index is
		// written back, so setting values are positions in setting_font_size_desc.
		int value = mExManager.getConfigureManager()
				.getIntSetting("setting_font_size", Settings.DEFAULT_CONTENT_FONT_SIZE);		
		new MaterialDialog.Builder(this)
			.title(R.string.setting_font_size)
			.items(R.array.setting_font_size_desc)
			.theme(Theme.LIGHT)
			.itemsCallbackSingleChoice(value, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog,
                    View itemView, int which, CharSequence text) {
            	dialog.dismiss();
            	mExManager.getConfigureManager()
            		.setIntSetting("setting_font_size", which);
            	reloadRelatedViewer();
                return false;
            }
        })
        .show();
	}
	
	/**
	 * reload(false) re-renders already loaded content without a network request, which is enough
	 * to apply the new font size.
	 */
	private void reloadRelatedViewer(){
		LogUtils.LOGD(TAG, "reloadRelatedViewer()");
		ContentViewer[] viewer = getRelatedViewer();
		if(viewer != null){
			for(int k = 0 ; k < viewer.length ; k++){
				if(viewer[k] != null){
					viewer[k].reload(false);
				}
			}
		}
	}
	
	/**
	 * Returns up to 2 * CACHE_PAGES + 1 = 5 pages around the current one, or null when there are
	 * no ids. With mCurrentIndex 0 and ten ids, k runs -2..2, only 0, 1 and 2 are valid, so slots
	 * 3 and 4 stay null; callers must skip null slots.
	 */
	private ContentViewer[] getRelatedViewer(){
		ContentViewer[] viewer = null; 
		if(sids != null && sids.length != 0){
			viewer = new ContentViewer[5];
			int index = 0;
			for(int k = mCurrentIndex - CACHE_PAGES; k <= mCurrentIndex + CACHE_PAGES;k++){
				if(k >= 0 && k < sids.length){
					viewer[index++] = (ContentViewer)getFragmentByIndex(k);
				}
			}
		}else{
			LogUtils.LOGD(TAG, "getRelatedViewer() => sid is null.");
		}
		return viewer;
	}
		
	/************************************************************************************
	 * Action Bar Ex
	 */
	class ActionBarEx implements View.OnClickListener{
		
		public ImageButton starred, share, option;
		public TextView text;
		public View progress, titleView;
		/**
		 * Last count shown; the next count animation starts from it.
		 */
		public long mCommentCount;
		
		public ActionBarEx(){
			View titleLayout = findViewById(R.id.comment_viewer_title);
			starred = (ImageButton)titleLayout.findViewById(R.id.comment_viewer_starred);
			share = (ImageButton)titleLayout.findViewById(R.id.comment_viewer_shared);
			option = (ImageButton)titleLayout.findViewById(R.id.comment_viewer_option);
			text = (TextView)titleLayout.findViewById(R.id.comment_viewer_textview);
			progress = titleLayout.findViewById(R.id.comment_viewer_progress);
			
			share.setOnClickListener(this);
			starred.setOnClickListener(this);
			option.setOnClickListener(this);
			
			titleView = titleLayout;
		}
		
		public void updateMenuOpt(float alpha){
			starred.setAlpha(alpha);
			share.setAlpha(alpha);
			option.setAlpha(alpha);
		}
		
		public void onCommentLoadStart(long id){
			// Resets the count so the next animation starts from 0, and shows the progress again.
			text.setText("0 + 条评论");
			mCommentCount = 0;
			progress.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Traces: not last with count 20 gives "20 + 条评论"; failed last with nothing counted gives
		 * the failure text; successful last with count 35 on an id not yet marked animates from
		 * mCommentCount to 35.
		 */
		public void onCommentLoadFinished(boolean success, boolean last, long id, long count){
			progress.setVisibility(View.GONE);
			// Stops a running count animation so its later frames cannot overwrite the text set
			// below.
			if(mValueAnimator != null){
				mValueAnimator.cancel();
			}
			String message = "";
			// Until the last page arrives, the text shows a partial count with "+". The failure
			// text appears only when no comments were counted yet; else the partial count stays.
			if(!last){
				message = ""+count+" + 条评论";
			}else if(success == false){
				// Load failed
				if(mCommentCount == 0){
					message = "加载评论失败";
				}else{
					message = ""+mCommentCount+" + 条评论";
				}
			}else {
				// Load successed => do animation
				message = ""+count+" 条评论";
				LogUtils.LOGD(TAG, "From "+mCommentCount+" To "+count);
				if(!mLoadedCommentIds.contains(id)){
					performAnimate(text, (int)mCommentCount, (int)count);
				}				
				mCommentCount = count;
			}
			mCommentCount = count;
			text.setText(message);
		}
		
		private ValueAnimator mValueAnimator;
		
		/**
		 * The animator counts 1..100 over 800 ms; each step becomes a fraction that IntEvaluator
		 * maps between start and end. Padding follows the digits of end, so for end 35 the format
		 * is "%02d" and an interim 7 shows as "07 条评论", keeping the width steady.
		 */
		private void performAnimate(final TextView target, final int start, final int end){
			mValueAnimator = ValueAnimator.ofInt(1, 100);
			String formater;
			if(end < 10){
				formater = "%01d 条评论";
			}else if(end < 100){
				formater = "%02d 条评论";
			}else if(end < 1000){
				formater = "%03d 条评论";
			}else{
				formater = "%04d 条评论";
			}
			final String format = formater;
			
			mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				private IntEvaluator mEvaluator = new IntEvaluator();
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					int currentValue = (Integer)animator.getAnimatedValue();
					float fraction = currentValue / 100f;
	                int value = mEvaluator.evaluate(fraction, start, end);
					target.setText(String.format(format, value));
				}
			});
			mValueAnimator.setDuration(800).start();
		}
		
		@Override
		public void onClick(View view) {
			// A faded button (alpha below 0.2, set from the panel slide) is treated as disabled.
			if(view.getAlpha() < 0.2f){
				// Just not enabled, overridder it.
				return;
			}
			
			if(view == share){				
				getContentViewer().sharePage();
			}else if(view == option){
				onOption(view);
			}else if(view == starred){
				// Starred current page
				onStarred();
			}
		}
		
		/**
		 * Sends the new state to the page, then flips the local flag and icon at the same index so
		 * they match what collectPage was asked to store.
		 */
		private void onStarred(){
			LogUtils.LOGD(TAG, "onStarred()");
			int index = mCurrentIndex;
			getContentViewer().collectPage(!starreds[index]);
			starreds[index] = !starreds[index];
			starred.setImageResource(starreds[index] ? 
					R.drawable.rating_important : R.drawable.rating_not_important);
		}
	}
	/** End Action Bar Ex **/
	
	class ContentPagerAdapter extends FragmentPagerAdapter{
		public ContentPagerAdapter(FragmentManager fm){
			super(fm);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container,
				int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}
		
		@Override
		public Fragment getItem(int index) {
			ContentViewer fragment = new ContentViewer();
			fragment.setArticleId(sids[index]);
			return fragment;
		}
		@Override
		public int getCount() {
			// Zero pages when no ids were supplied.
			return sids != null ? sids.length : 0;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.activityEvent(this, Util.EVENT_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		Util.activityEvent(this, Util.EVENT_PAUSE);
	}
}
