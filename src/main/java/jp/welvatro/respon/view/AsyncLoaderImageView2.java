/*
 * Holds the activity and URL given to loadImageUrl and starts the fetch only when onSizeChanged
 * reports the view's first size, so the fetcher gets real pixel dimensions. loadImageUrl must
 * therefore be called before the first layout: if the view already has a size, the call only
 * stores the values and starts no load. The two- and three-argument constructors set the
 * placeholder drawable id handed to the fetcher, while the one-argument constructor leaves it at
 * 0.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.cache.Utils;

/**
 * <p>Image view that loads its image from a URL through the image fetcher
 * once its size is first known.
 */
public class AsyncLoaderImageView2 extends ImageView {
	private String url = null;
	private FragmentActivity act = null;
	private int defaultImageResId = 0;
    public AsyncLoaderImageView2(Context context) {
        super(context);
    }
    public AsyncLoaderImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        defaultImageResId = R.drawable.p_tx_1_hide;
    }
    public AsyncLoaderImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defaultImageResId = R.drawable.p_tx_1_hide;
    }
    
    public void loadImageUrl(FragmentActivity act,String url) {
    	this.act = act;
    	this.url = url;

    }
    
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	try {
    	// load only on the first layout, when the view gets its size
    	if(act != null && url != null && (oldw==0)&&(oldh==0)){
    		
    		Utils.getImageFetcher2(act).loadImage(url, this, defaultImageResId, w, h);
    	}
    	}catch(Exception e){
    		
    		// Any exception from the fetcher is swallowed and logged only when SharedData.DEBUG is
    		// on, so a failed load leaves the view unchanged.
    		debug("onSizeChanged e="+e);
    	}
	}
    
    private static void debug(String string) {
        if (SharedData.DEBUG)
            Log.d("Respon AsyncLoaderImageView2", string);
    }
}
