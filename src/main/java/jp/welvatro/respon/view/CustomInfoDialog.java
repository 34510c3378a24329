/*
 * A Dialog styled with Theme_CustomProgressDialog whose custom_info_dialog layout shows an image
 * or a web page in its news_view element and has a close button. Closing goes through
 * dismiss(int), which waits 300 ms on a Handler before dismissing; show and show2 just show the
 * dialog. setURL configures that element as a WebView with JavaScript, DOM storage and page-width
 * fitting, then loads the given address. If that load reports an error, it loads a bundled error
 * page once.
 */
package jp.welvatro.respon.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.welvatro.respon.R;

public class CustomInfoDialog extends Dialog {

    private Context context;
    public View rootView = null;
    private Handler handler = null;

    public static int MESSAGE_LOADING = 1;
    public static int MESSAGE_NETWORK_ERROR = 2;
    public static int MESSAGE_ADMIN_LIST_ZERO = 3;

    boolean mIsFailure = false;
    boolean mErrorPageF = false;

    public CustomInfoDialog(Context context) {
        super(context, R.style.Theme_CustomProgressDialog);
        this.context = context;
        // Handler() binds to the constructing thread's looper, so the delayed dismiss runs on that
        // thread.
        this.handler = new Handler();
        rootView = getLayoutInflater().inflate(R.layout.custom_info_dialog, null);
        this.setContentView(rootView);

        ImageButton closeBtn = rootView.findViewById(R.id.close_button);
        // A layout without close_button simply gets no close handler instead of failing.
        if (null != closeBtn) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss(0);
                }
            });
        }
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
            // Dismisses 300 ms later rather than at once; the message value does not change this.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 300);
        }
    }

    public void setImage(int imgRsrc) {

        try {
            // news_view is cast to ImageView here; any exception, including a failed cast, is
            // swallowed and leaves the view as it was.
            ImageView img = (ImageView) this.rootView.findViewById(R.id.news_view);
            img.setImageResource(imgRsrc);
        } catch (Exception e) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setURL(String url, String cacheURL) {

        // Both flags are reset on every call, so each setURL gets its own single fallback to the
        // error page.
        mIsFailure = false;
        mErrorPageF = false;

        final WebView WebView = this.rootView.findViewById(R.id.news_view);
        WebViewClient mWebViewClient = new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url,Bitmap favicon) {}

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("", "PageFinished " + mIsFailure);

                // Fall back to the bundled error page once after a failed load
                if (mIsFailure) {
                    // mErrorPageF stops a loop: the error page's own onPageFinished still sees
                    // mIsFailure set and would otherwise load it again and again.
                    if (!mErrorPageF) {
                        mErrorPageF = true;
                        WebView.loadUrl("file:///android_asset/info_error.html");
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only marks the failure; the switch to the error page waits until onPageFinished.
                mIsFailure = true;
            }

        };

        WebChromeClient mWebChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {}
        };
        WebView.setWebViewClient(mWebViewClient);
        WebView.setWebChromeClient(mWebChromeClient);

        WebView.getSettings().setBuiltInZoomControls(false);
        WebView.getSettings().setDomStorageEnabled(true);
        // A wide viewport with overview mode scales the page to fit the dialog's width.
        WebView.getSettings().setUseWideViewPort(true);
        WebView.getSettings().setLoadWithOverviewMode(true);
        WebView.getSettings().setJavaScriptEnabled(true);
        // The second argument becomes the WebView's user agent string, not an address to load.
        WebView.getSettings().setUserAgentString(cacheURL);
        WebView.loadUrl(url);

    }

}
