/*
 * A RelativeLayout that keeps a checked flag for the Checkable interface. setChecked and toggle
 * change only that flag, and every constructor runs initialize.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class NewsClickableItemLayout extends RelativeLayout implements Checkable{
	boolean checked = false;

	GradientDrawable bgShape = null;
	
	Handler mHandler = null;

	public NewsClickableItemLayout(Context context) {
		super(context);
		initialize();
	}
	public NewsClickableItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	public NewsClickableItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	/**
	 * The background is cast to GradientDrawable, so any other drawable type throws here. The
	 * Handler binds to the Looper of the constructing thread.
	 */
	private void initialize() {
		bgShape = (GradientDrawable)getBackground();
		mHandler = new Handler();
	}
	@Override
	public boolean isChecked() {
		return checked;
	}
	@Override
	public void setChecked(boolean flag) {
		checked = flag;
	}
	@Override
	public void toggle() {
		checked = !checked;
	}
}
