/*
 * An ImageView that hands its URL to the fetcher from Utils.getImageFetcher. loadImageUrl only
 * records the activity and URL and shows the android:src image as the background. The fetch then
 * happens in onSizeChanged on the first layout, using the measured width and height.
 * loadImageUrlEX fetches at once, with a size the caller gives.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.cache.Utils;

public class AsyncLoaderImageView extends ImageView {

    private FragmentActivity act;
    private String url;
    private int defaultImageResId = 0;
    boolean resizeOFF = false;

    public AsyncLoaderImageView(Context context) {
        super(context);
    }

    public AsyncLoaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads the resource id of android:src from the XML attributes, 0 when absent, and passes
        // it to the fetcher as the placeholder.
        this.defaultImageResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
    }

    public AsyncLoaderImageView(Context _c, AttributeSet as) {
        this(_c, as, 0);
        this.defaultImageResId = as.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

    }

    public void loadImageUrl(FragmentActivity activity, String url) {
        this.act         = activity;
        this.url         = url;

        if (defaultImageResId!=0)
            setBackgroundResource(defaultImageResId);
    }


    public void loadImageUrlEX(FragmentActivity activity, String url, int _w, int _h) {
        this.act         = activity;
        this.url         = url;

        try {
            Log.d("", "loadImageUrlEX " + url);
            Utils.getImageFetcher(act).loadImage(this.url, this, defaultImageResId, _w, _h);
        } catch (Exception e) {
            Log.d("", "onSizeChanged e="+e);
        }
    }

    public void setResizeOff() {
        resizeOFF = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {

            // setResizeOff skips the load for the next size change only, then resets itself. A
            // load needs oldw and oldh to both be 0, so if loadImageUrl is called after the view
            // is laid out, nothing loads until the size changes from 0x0 again.
            if (!resizeOFF) {
                //初回のサイズ確定時のみ読み込む
                if (act != null && url != null && oldw == 0 && oldh == 0){
                    Log.d("", "loadImage onSizeChange");
                    Utils.getImageFetcher(act).loadImage(url, this, defaultImageResId, w, h);
                }


            }else resizeOFF = false;
        } catch (Exception e) {
            debug("onSizeChanged e=" + e);
        }
    }

    private static void debug(String message) {
        if (SharedData.DEBUG)
            Log.d("Respon AsyncLoaderImageView", message);
    }

}
