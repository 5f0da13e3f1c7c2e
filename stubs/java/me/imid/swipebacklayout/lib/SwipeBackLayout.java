// Stand-in for the SwipeBackLayout library (not served): a layout around the activity's content
// that follows a drag from the enabled edge and closes the activity when the drag goes past a
// third of its width.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the SwipeBackLayout library, which drags with a ViewDragHelper, draws an edge shadow and
 * scrim and also finishes on a fast fling, this stub only shifts the content with translationX and
 * finishes on distance alone.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;

    private static final int EDGE_SIZE_DP = 20;

    private Activity mActivity;
    private int mEdge = EDGE_LEFT;
    private float mDownX;
    private boolean mDragging;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public void setEdgeTrackingEnabled(int edge) {
        mEdge = edge;
    }

    /**
     * Moves the decor view's content into this layout.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float edge = EDGE_SIZE_DP * getResources().getDisplayMetrics().density;
            mDownX = ev.getX();
            mDragging = ((mEdge & EDGE_LEFT) != 0 && mDownX <= edge)
                    || ((mEdge & EDGE_RIGHT) != 0 && mDownX >= getWidth() - edge);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging || getChildCount() == 0) {
            return super.onTouchEvent(ev);
        }
        View content = getChildAt(0);
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (Math.abs(dx) > getWidth() / 3f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mActivity.finish();
                } else {
                    content.setTranslationX(0);
                }
                break;
        }
        return true;
    }
}
