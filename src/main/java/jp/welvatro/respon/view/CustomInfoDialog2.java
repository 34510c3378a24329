/*
 * A Dialog with the same theme as CustomInfoDialog whose custom_info_dialog2 layout holds a
 * ViewPager. setPage fills that pager through a CustomPagerAdapter with four plain views coloured
 * red, green, blue and yellow, added in that order. dismiss(int) waits 2000 ms on a Handler
 * created on the constructing thread before closing; show and show2 just show the dialog.
 */
package jp.welvatro.respon.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import jp.welvatro.respon.R;

public class CustomInfoDialog2 extends Dialog {

    private Context context;
    public View rootView = null;
    private Handler handler = null;

    public static int MESSAGE_LOADING = 1;
    public static int MESSAGE_NETWORK_ERROR = 2;
    public static int MESSAGE_ADMIN_LIST_ZERO = 3;

    public CustomInfoDialog2(Context context) {
        super(context, R.style.Theme_CustomProgressDialog);
        this.context = context;
        this.handler = new Handler();
        rootView = getLayoutInflater().inflate(R.layout.custom_info_dialog2, null);
        setContentView(rootView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void show(int message) {
        this.show();
    }

    public void show2(int message, String imageUrl) {
        this.show();
    }

    public void dismiss(int message) {
        if (this.rootView != null) {

            // The delay here is 2000 ms, against 300 ms in CustomInfoDialog; the message value has
            // no effect.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 2000);
        }
    }

    public void setPage() {

        ViewPager mViewPager = (ViewPager) this.rootView.findViewById(R.id.news_view);
        // Each call builds a new adapter, so calling setPage again replaces the pages instead of
        // adding to them.
        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(context);

        View red = new View(context);
        View green = new View(context);
        View blue = new View(context);
        View yellow = new View(context);

        red.setBackgroundColor(Color.RED);
        green.setBackgroundColor(Color.GREEN);
        blue.setBackgroundColor(Color.BLUE);
        yellow.setBackgroundColor(Color.YELLOW);

        mCustomPagerAdapter.addView(red);
        mCustomPagerAdapter.addView(green);
        mCustomPagerAdapter.addView(blue);
        mCustomPagerAdapter.addView(yellow);

        mViewPager.setAdapter(mCustomPagerAdapter);
    }

}
