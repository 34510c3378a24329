/*
 * Makes a RelativeLayout row checkable by passing the checked state to a child CheckBox with id
 * checkbox, so list views that check Checkable rows drive that box. The child is looked up again
 * on every call, so a row without it reads as unchecked and ignores setChecked.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import jp.welvatro.respon.R;

public class AdminClickableItemLayout extends RelativeLayout implements Checkable {

    private CheckBox mCheckBox;

    public AdminClickableItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public AdminClickableItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AdminClickableItemLayout(Context context) {
        super(context);
        initialize();
    }

    @Override
    public boolean isChecked() {

        mCheckBox = (CheckBox) findViewById(R.id.checkbox);
        if (mCheckBox != null) {
            return mCheckBox.isChecked();
        } else {
            return false;
        }
    }

    @Override
    public void setChecked(boolean checked) {

        mCheckBox = (CheckBox) findViewById(R.id.checkbox);
        if (mCheckBox != null) {
            mCheckBox.setChecked(checked);
        }
    }

    /**
     * toggle does nothing, so the state changes only through setChecked.
     */
    @Override
    public void toggle() {
    }

    private void initialize() {

    }
}
