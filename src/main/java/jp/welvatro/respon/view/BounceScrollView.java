/*
 * A ScrollView that caps vertical over-scroll at a density-scaled distance, which can be switched
 * off. It records the scroll offset the framework passes to overScrollBy, and while that offset is
 * not negative it calls back into a PlayerFragment. The number set with setScrollEventCallNo
 * chooses the callback: 1 selects checkOutScreenView, 2 selects checkOutScreenView2(1), and any
 * other value, including the initial -1, selects none. getScrollViewY returns the recorded offset
 * and moves a negative one toward zero each time it is read.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 140;

    private Context mContext;
    private int mMaxYOverscrollDistance;

    private int eventCallNo = -1;
    private PlayerFragment parentPtr = null;
    private Boolean touchChkF = false;
    int scrollViewY = 0;

    public BounceScrollView(Context context) {
        super(context);
        mContext = context;
        initBounceScrollView();
    }

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBounceScrollView();
    }

    public BounceScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initBounceScrollView();
    }



    private void initBounceScrollView() {
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final float density = metrics.density;



        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
    }


    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Recorded before the callbacks run, so they can read it through the getters; a negative
        // value means the view is pulled down past its top.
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

        // The stored limit replaces the caller's maxOverScrollY, so it is 0 after
        // setBounceMode(false).
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
    }

    public void setScrollEventCallNo (int cp){
        eventCallNo = cp;
    }

    public void setParentPtr (PlayerFragment cp){
        parentPtr = cp;
    }

    /**
     * Returns the recorded value without the decay that getScrollViewY applies.
     */
    public int getScrollViewY_check() {
        return scrollViewY;
    }

    public int getScrollViewY() {

        int ret = scrollViewY;

        // A negative (bounced) offset is halved on each read until it settles at 0
        if (scrollViewY < 0) {
            // Java division truncates toward zero: starting from -100, reads return -100, -48,
            // -22, -9, -2, and then -2 / 2 + 2 = 1 is clamped to 0, where it stays.
            scrollViewY = (int) (scrollViewY / 2) + 2;
            if (scrollViewY > 0) {
                scrollViewY = 0;
            }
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
            // Recomputed from the current display density, which gives the construction-time value
            // unless the density has changed.
            mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
        } else {
            mMaxYOverscrollDistance = 0;
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch( event.getActionMasked() ) {
            // DOWN falls through into MOVE, so both set touchChkF; UP clears it, and every event
            // still goes on to ScrollView's own handling.
            case MotionEvent.ACTION_DOWN:
                touchChkF = true;
            case MotionEvent.ACTION_MOVE:
                touchChkF = true;
                break;
            case MotionEvent.ACTION_UP:
                touchChkF = false;
                break;
        }

        return super.onTouchEvent(event);
    }

}
