/*
 * A ListView that lets the list be pulled past its top and bottom by a limited distance scaled to
 * screen density, and that reports each over-scroll to whichever of four fragments has been
 * registered with it. Every constructor stores the context and runs the same setup. That setup
 * fixes the vertical limit once, in pixels, and turns off the scrolling cache and fading edges.
 * overScrollBy puts that limit in place of the framework's own, and onOverScrolled hands each
 * resulting position to the registered fragments before ListView's own handling runs.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;

public class BounceListView extends ListView {
    /**
     * Limit in density-independent pixels; initBounceListView turns it into device pixels.
     */
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 100;

    private Context mContext;
    private int mMaxYOverscrollDistance;
    AdminFragment parentAdminFragment = null;
    NewsFragment parentNewsFragment = null;
    AttendLogFragment parentAttendLogFragment = null;
    RoomFragment parentRoomFragment = null;

    public BounceListView(Context context) {
        super(context);
        mContext = context;
        initBounceListView();
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBounceListView();
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initBounceListView();
    }

    private void initBounceListView() {
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        final float density = metrics.density;

        // The cast truncates: at density 2.625, 2.625 × 100 = 262.5 becomes 262 px; at density 1
        // it stays 100 px.
        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);

        super.setScrollingCacheEnabled(false);
        // OVER_SCROLL_ALWAYS lets the list bounce even when its content is too short to scroll.
        super.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
        super.setFadingEdgeLength(0);
        super.setVerticalFadingEdgeEnabled(false);
        super.setHorizontalFadingEdgeEnabled(false);

        removeEdgeEffect(mContext, this);
    }


    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        // Only the vertical limit is replaced; the caller's maxOverScrollY is ignored, so a drag
        // or fling can go at most mMaxYOverscrollDistance past the end.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
    }

    public static void removeEdgeEffect(Context context, View view) {
        try {
            EdgeEffect mEdgeGlowLeft = new EdgeEffect(context);
            mEdgeGlowLeft.setSize(0, 0);
            EdgeEffect mEdgeGlowRight = new EdgeEffect(context);
            mEdgeGlowRight.setSize(0, 0);
        } catch (Exception ignore) { }
    }



    public static Drawable getResourcesEX(Resources res, int resId) {
        Drawable drawable = null;
        // A null theme resolves the drawable without applying any theme attributes.
        drawable = ResourcesCompat.getDrawable(res, resId, null);
        return drawable;
    }

    /**
     * Each setter replaces its earlier value, and passing null stops the calls to that fragment.
     */
    public void setParentAdminFragment (AdminFragment cp){
        parentAdminFragment = cp;
    }
    public void setParentNewsFragment (NewsFragment cp){
        parentNewsFragment = cp;
    }
    public void setParentAttendLogFragment (AttendLogFragment cp){
        parentAttendLogFragment = cp;
    }

    public void setParentRoomFragment (RoomFragment cp){
        parentRoomFragment = cp;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Each registered fragment is called in turn, in this fixed order, and more than one may
        // be set at once; the ones left null are skipped.
        if (parentAdminFragment != null) {
            parentAdminFragment.getOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
        if (parentNewsFragment != null) {
            parentNewsFragment.getOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
        if (parentAttendLogFragment != null) {
            parentAttendLogFragment.getOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
        if (parentRoomFragment != null) {
            parentRoomFragment.getOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
        // The fragments see the new position before ListView's own handling of it runs.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }


}
