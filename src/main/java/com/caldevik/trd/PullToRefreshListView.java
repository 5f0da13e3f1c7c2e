/*
 * Lets the user drag the list's top down to grow a header and, past a threshold, start a refresh.
 * onTouchEvent tracks each drag's y position. While the first row is showing, it feeds half of
 * each move into the height of the header text. On release it either locks the header at the
 * refresh height and calls OnRefreshListener.onRefresh, or collapses it. The listener must call
 * onRefreshComplete to collapse the header and allow the next pull; onLoadMore is never called
 * here.
 */
package com.caldevik.trd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表。
 * Header 0 is the pull header, header 1 a blank view of the action bar's height (removed by
 * setActionBarPaddingEnable(false)), so adapter rows start at position 2 (or 1 without padding).
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Each pixel of finger movement adds half a pixel of header height; for example, a 240 px drag
     * grows the header by 120 px.
     */
    private static final float PULL_RESISTANCE = 0.5f;
    /**
     * Header height, in dp, that a pull must reach to trigger a refresh.
     */
    private static final int REFRESH_HEIGHT_DP = 60;

    private LinearLayout mHeaderView;
    private TextView mHeaderText;
    private View mActionBarPadding;
    private boolean mActionBarPaddingEnable = true;
    private int mRefreshHeight;

    private OnRefreshListener mListener;
    private boolean mPullRefreshEnable = true;
    private boolean mRefreshing = false;
    private boolean mPulling = false;
    /**
     * -1 means no y is known for the current gesture; the next MOVE then only records its
     * position.
     */
    private float mLastY = -1;
    // Kept as float so slow drags of a pixel or less still add up.
    private float mPullHeight = 0;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // At density 2.0 this gives 60 × 2 = 120 px; the int cast drops any fraction.
        mRefreshHeight = (int) (REFRESH_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

        // The header wraps its text, whose own height is what grows while pulling.
        mHeaderView = new LinearLayout(context);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        mHeaderText.setText("下拉刷新");
        mHeaderView.addView(mHeaderText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Added as not selectable, so a tap on the header never counts as a row click.
        addHeaderView(mHeaderView, null, false);

        // Blank space under the overlaying action bar.
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    context.getResources().getDisplayMetrics());
        }
        mActionBarPadding = new View(context);
        mActionBarPadding.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, actionBarHeight));
        addHeaderView(mActionBarPadding, null, false);
    }

    public ListView getRefreshableView() {
        return this;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    /**
     * There is no load-more footer, so this does nothing: PullViewer pages through onScrollToEnd.
     */
    public void setPullLoadEnable(boolean enable) {
    }

    /**
     * Acts only when the state changes, so the padding view is never added twice or removed when
     * absent. Adapter row positions shift by one either way.
     */
    public void setActionBarPaddingEnable(boolean enable) {
        if (enable == mActionBarPaddingEnable) {
            return;
        }
        mActionBarPaddingEnable = enable;
        if (enable) {
            addHeaderView(mActionBarPadding, null, false);
        } else {
            removeHeaderView(mActionBarPadding);
        }
    }

    /**
     * Only the first colour tints the header; callers pass a drawable id as the second.
     */
    public void setProgressBarColor(int color, int progressDrawableId) {
        mHeaderText.setTextColor(color);
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        // mRefreshing is cleared before setHeaderHeight so that the label drops back to the pull
        // prompt rather than the refreshing text.
        setHeaderHeight(0);
    }

    /**
     * The label follows the state: the refreshing text while a refresh runs, the release text once
     * the height reaches mRefreshHeight, and the pull text below that.
     */
    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
        lp.height = height;
        mHeaderText.setLayoutParams(lp);
        if (mRefreshing) {
            mHeaderText.setText("正在刷新…");
        } else if (height >= mRefreshHeight) {
            mHeaderText.setText("松开刷新");
        } else {
            mHeaderText.setText("下拉刷新");
        }
    }

    private int getHeaderHeight() {
        return mHeaderText.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY < 0) {
                    // The list took the gesture over from a child, so DOWN never came here.
                    mLastY = ev.getY();
                    break;
                }
                // dy is positive when the finger moves down.
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                // Pulls only from the top and never during a refresh. Once a pull has height,
                // upward moves also count, shrinking it until it clamps at 0. Returning true keeps
                // the list from scrolling meanwhile.
                if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
                        && (dy > 0 || mPullHeight > 0)) {
                    mPulling = true;
                    mPullHeight = Math.max(0, mPullHeight + dy * PULL_RESISTANCE);
                    setHeaderHeight((int) mPullHeight);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // A gesture that never pulled falls through to the list's normal handling.
                if (mPulling) {
                    mPulling = false;
                    mPullHeight = 0;
                    // Decides on the header height reached, not on the last move. With
                    // mRefreshHeight at 120, a 240 px drag gives 120 and triggers a refresh, while
                    // a 200 px drag gives 100 and collapses.
                    if (getHeaderHeight() >= mRefreshHeight) {
                        mRefreshing = true;
                        setHeaderHeight(mRefreshHeight);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                    // The list must not take the end of a pull as a click on a row.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
