/*
 * Stand-in for HoloGraph's pie chart view (com.echo.holographlibrary.PieGraph, a customised fork that
 * is not served anywhere), written from its callers in this app (view/PlayerFragment.java, layouts
 * fragment_player*.xml). It draws its slices as a ring (graph mode 0) or a full pie (mode 1), each
 * with its alpha and title, filled with its colour or its picture (the choice's pattern, tiled at the
 * slice's bitmap size, which the player sets to the size it gives the same pattern on the bars),
 * animates the values towards their goals, and reports the slice a tap lands on.
 */
package com.echo.holographlibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class PieGraph extends View {

	public interface OnSliceClickedListener {
		void onClick(int index);
	}

	private static final float INNER_RATIO = 0.5f;

	private final ArrayList<PieSlice> mSlices = new ArrayList<PieSlice>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private final HashMap<String, Shader> mPatterns = new HashMap<String, Shader>();
	private OnSliceClickedListener mListener;
	private ValueAnimator mAnimator;
	private int mDuration = 300;
	private boolean mDrawTitle = false;
	private int mGraphMode = 0;
	private int mSelectedIndex = -1;

	public PieGraph(Context context) {
		this(context, null);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PieGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint.setColor(0xFF000000);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void addSlice(PieSlice slice) {
		mSlices.add(slice);
		postInvalidate();
	}

	public void removeSlices() {
		mSlices.clear();
		postInvalidate();
	}

	public ArrayList<PieSlice> getSlices() {
		return mSlices;
	}

	public PieSlice getSlice(int index) {
		return (index >= 0 && index < mSlices.size()) ? mSlices.get(index) : null;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public void setDrawTitle(boolean drawTitle) {
		mDrawTitle = drawTitle;
		postInvalidate();
	}

	public void setFontColor(int color) {
		mTextPaint.setColor(color);
		postInvalidate();
	}

	/** 0: a ring, 1: a full pie. */
	public void setGraphMode(int mode) {
		mGraphMode = mode;
		postInvalidate();
	}

	public void setOnSliceClickedListener(OnSliceClickedListener listener) {
		mListener = listener;
	}

	public boolean isAnimating() {
		return mAnimator != null && mAnimator.isRunning();
	}

	public void cancelAnimating() {
		if (mAnimator != null) mAnimator.cancel();
	}

	/** Moves every slice's value from where it is to its goal value over the duration. */
	public void animateToGoalValues() {
		cancelAnimating();
		for (PieSlice s : mSlices) s.setOldValue(s.getValue());
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(mDuration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (PieSlice s : mSlices) s.setValue(s.getOldValue() + (s.getGoalValue() - s.getOldValue()) * f);
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				for (PieSlice s : mSlices) s.setValue(s.getGoalValue());
			}
		});
		mAnimator.start();
	}

	private float total() {
		float total = 0;
		for (PieSlice s : mSlices) total += Math.max(0f, s.getValue());
		return total;
	}

	private float radius() {
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	private float innerRadius() {
		return mGraphMode == 1 ? 0f : radius() * INNER_RATIO;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = total();
		float radius = radius();
		if (total <= 0 || radius <= 0) return;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float inner = innerRadius();
		// a ring is one thick stroke along the middle circle; a pie fills from the centre
		float r = (radius + inner) / 2f;
		float o = inner > 0 ? r : radius;
		mOval.set(cx - o, cy - o, cx + o, cy + o);
		mPaint.setStyle(inner > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
		mPaint.setStrokeWidth(radius - inner);
		float start = -90f;
		for (int i = 0; i < mSlices.size(); i++) {
			PieSlice s = mSlices.get(i);
			float sweep = 360f * Math.max(0f, s.getValue()) / total;
			if (sweep <= 0) continue;
			int alpha = Math.round(255 * Math.max(0f, Math.min(1f, s.getAlpha())));
			mPaint.setColor(i == mSelectedIndex ? s.getSelectedColor() : s.getColor());
			mPaint.setAlpha(alpha);
			mPaint.setShader(i == mSelectedIndex ? null : pattern(s));
			canvas.drawArc(mOval, start, sweep, inner <= 0, mPaint);
			mPaint.setShader(null);

			double mid = Math.toRadians(start + sweep / 2f);
			float px = cx + (float) (Math.cos(mid) * r);
			float py = cy + (float) (Math.sin(mid) * r);
			if (mDrawTitle && s.getTitle() != null) {
				mTextPaint.setAlpha(alpha);
				canvas.drawText(s.getTitle(), px, py - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
			}
			start += sweep;
		}
	}

	/** The slice's picture as a tiled fill at its bitmap size (its own size when none is set), or null. */
	private Shader pattern(PieSlice s) {
		if (s.getBackground() == 0) return null;
		String key = s.getBackground() + ":" + s.getBitmapWidth() + "x" + s.getBitmapHeight();
		if (!mPatterns.containsKey(key)) {
			Bitmap b = BitmapFactory.decodeResource(getResources(), s.getBackground());
			if (b != null && s.getBitmapWidth() > 0 && s.getBitmapHeight() > 0) {
				b = Bitmap.createScaledBitmap(b, s.getBitmapWidth(), s.getBitmapHeight(), false);
			}
			mPatterns.put(key, b == null ? null : new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}
		return mPatterns.get(key);
	}

	/** The index of the slice under (x, y), or -1. */
	private int sliceAt(float x, float y) {
		float total = total();
		float radius = radius();
		if (total <= 0) return -1;
		float dx = x - (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f);
		float dy = y - (getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
		double dist = Math.sqrt(dx * dx + dy * dy);
		if (dist > radius || dist < innerRadius()) return -1;
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
		float start = 0;
		for (int i = 0; i < mSlices.size(); i++) {
			float sweep = 360f * Math.max(0f, mSlices.get(i).getValue()) / total;
			if (angle >= start && angle < start + sweep) return i;
			start += sweep;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				mSelectedIndex = sliceAt(event.getX(), event.getY());
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				int index = sliceAt(event.getX(), event.getY());
				mSelectedIndex = -1;
				invalidate();
				if (mListener != null && index >= 0) mListener.onClick(index);
				performClick();
				return true;
			case MotionEvent.ACTION_CANCEL:
				mSelectedIndex = -1;
				invalidate();
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
