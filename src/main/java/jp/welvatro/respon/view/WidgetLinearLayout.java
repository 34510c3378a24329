/*
 * Draws a white, anti-aliased rounded rectangle of radius 12 over the whole area of a
 * LinearLayout, behind its children. onLayout stores the view's local bounds in mBound and onDraw
 * paints the rectangle into them. The constructor turns drawing on for this ViewGroup and moves it
 * to a software layer.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a white rounded rectangle as its background.
 */
public class WidgetLinearLayout extends LinearLayout {
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private RectF mBound = new RectF();
	private float  radius = 12.0f;

	public WidgetLinearLayout(Context context) {
		// All constructors funnel into the two-argument one, which sets up the paint; defStyle is
		// dropped.
		this(context, null);
	}
	
	public WidgetLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		try{
			// ViewGroups skip onDraw by default, so without this line the rectangle would never be
			// painted.
			setWillNotDraw(false);
			mPaint.setColor(Color.parseColor("#ffffff"));
			mPaint.setStyle(Paint.Style.FILL);
			
			//set value
			radius = (float) 12;

			// draw on a software layer
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public WidgetLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Bounds are in the view's own coordinates, e.g. l=10, r=110, t=0, b=40 gives a 100 by 40
		// rectangle at 0,0.
		mBound.set(0,0,r - l,b - t);
		Log.d("Respon", "onLayout(" + mBound.left + "," + mBound.top + "," + mBound.right + "," + mBound.bottom);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Children are drawn after onDraw, so the rectangle ends up behind them.
		canvas.drawRoundRect(mBound, radius, radius, mPaint);
		Log.d("Respon", "onDraw(" + mBound.left + "," + mBound.top + "," + mBound.right + "," + mBound.bottom);
		
	}
}
