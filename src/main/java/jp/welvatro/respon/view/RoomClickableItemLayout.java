/*
 * RelativeLayout row that implements Checkable with a plain boolean. setChecked and toggle only
 * change that flag; they do not refresh drawable state or redraw.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class RoomClickableItemLayout extends RelativeLayout implements Checkable {

	boolean checked = false;
	GradientDrawable bgShape = null;
	Handler mHandler=null;

	public RoomClickableItemLayout(Context context) {
		super(context);
		initialize();
	}

	public RoomClickableItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public RoomClickableItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// Every constructor runs this. The cast throws ClassCastException if the background is set
		// but is not a GradientDrawable.
		bgShape = (GradientDrawable) this.getBackground();
		// The Handler binds to the looper of the thread constructing the view.
		mHandler = new Handler();

	}


	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
	}

}
