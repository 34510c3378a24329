/*
 * A ScrollView with the same switchable, density-scaled over-scroll limit and PlayerFragment
 * callbacks as BounceScrollView, plus two additions. onScrollChanged tells a registered
 * ScrollToBottomListener whenever the visible bottom comes within scrollBottomMargin pixels of the
 * child's bottom. onTouchEvent tracks whether a finger is down. getScrollViewY reports the offset
 * recorded in overScrollBy only while a finger is down and returns 0 otherwise. The fragment
 * callbacks run only for offsets that are not negative, and only when setScrollEventCallNo has
 * chosen 1 or 2.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BounceScrollView_CourseInfo extends ScrollView {
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 140;

    private Context mContext;
    private int mMaxYOverscrollDistance;

    private int eventCallNo = -1;
    private PlayerFragment parentPtr = null;
    private Boolean touchChkF = false;
    int scrollViewY = 0;

    private ScrollToBottomListener scrollToBottomListener;
    private int scrollBottomMargin = 0;

    public BounceScrollView_CourseInfo(Context context) {
        super(context);
        mContext = context;
        initBounceScrollView();
    }

    public BounceScrollView_CourseInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBounceScrollView();
    }

    public BounceScrollView_CourseInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initBounceScrollView();
    }

    public void setScrollToBottomListener(ScrollToBottomListener scrollToBottomListener) {
        this.scrollToBottomListener = scrollToBottomListener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // Child 0 is taken as the whole scrolled content; with no listener or no child nothing is
        // checked.
        View scrollViewChild = getChildAt(0);

        if (null == scrollToBottomListener) {
            return;
        } else if (null == scrollViewChild) {
            return;
        }
        // Fires on every scroll change while the condition holds, not just once: with height 800,
        // child height 2400 and margin 100, any scrollY from 1500 upward (1500 + 800 >= 2300)
        // calls the listener.
        if (scrollY + getHeight() >= scrollViewChild.getHeight() - scrollBottomMargin) {
            scrollToBottomListener.onScrollToBottom(this);
        }
    }

    /**
     * Pixels before the content's end at which the listener starts firing; 0 means it fires only
     * once the end is fully in view.
     */
    public void setScrollBottomMargin (int cp) {
        scrollBottomMargin = cp;
    }

    private void initBounceScrollView() {
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final float density = metrics.density;

        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Recorded whether or not the callbacks run; getScrollViewY exposes it only during a
        // touch.
        scrollViewY = scrollY;

        if (scrollY >= 0) {

            if (eventCallNo == 1) {
                if (parentPtr != null) {
                    parentPtr.checkOutScreenView();
                }
            } else if (eventCallNo == 2){
                if (parentPtr != null) {
                    parentPtr.checkOutScreenView2(1);
                }
            }
        }

        // The caller's maxOverScrollY is ignored in favour of the stored limit, which is 0 after
        // setBounceMode(false).
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
    }

    public void setScrollEventCallNo (int cp){
        eventCallNo = cp;
    }

    public void setParentPtr (PlayerFragment cp){
        parentPtr = cp;
    }

    public int getScrollViewY() {

        int ret = 0;

        // After ACTION_UP or ACTION_CANCEL this returns 0, even while a bounce is still settling.
        if (touchChkF) {
            ret = scrollViewY;
        }

        return ret;
    }

    public void setScrollViewY (int cp){
        scrollViewY = cp;
    }


    public void setBounceMode (Boolean cp){
        if (cp) {
            final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            final float density = metrics.density;
            mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
        } else {
            mMaxYOverscrollDistance = 0;
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch( event.getActionMasked() ) {
            // DOWN falls through to MOVE. Only ACTION_UP or ACTION_CANCEL clears the flag that
            // getScrollViewY checks.
            case MotionEvent.ACTION_DOWN:
                touchChkF = true;
            case MotionEvent.ACTION_MOVE:
                touchChkF = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchChkF = false;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Implemented by whoever registers through setScrollToBottomListener; the argument is the view
     * that reached its bottom.
     */
    public interface ScrollToBottomListener {
        public void onScrollToBottom(BounceScrollView_CourseInfo scrollView);
    }
}
