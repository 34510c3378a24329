/*
 * Shows one of two screens, picked by the layout id passed to newInstance: a grid of chat rooms
 * that refreshes every 30 seconds, or a single room's chat page in a WebView shared through
 * SharedData. In room-list mode, onResume posts work that starts roomTimer; each tick runs
 * roomCheck, which sends the card ids from the local room table to APP.api_chatList. The response
 * rebuilds or patches the grid, deletes local rows that are no longer active, and chooses one
 * panel through roomDispMessage. Tapping a room runs roomMaxCheck, which checks the room again and
 * then opens the WebView layout. In WebView mode, setWebPage creates or reuses
 * SharedData.roomWebView, rewrites its cookies, loads the room URL and arms a 30-second timeout.
 * The flags roomListSetF and autoReloadF, together with several SharedData flags, carry state
 * between these steps.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.recruit_mp.android.headerfootergridview.HeaderFooterGridView;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomFragment extends Fragment implements ASDialogFragment.OnASDialogListener {
    /**
     * Static and assigned in every onCreateView from the host activity, so they always point at
     * the activity of the most recently created view of any instance.
     */
    static ResponApp APP = null;
    static TabActivity TAB = null;
    static BounceListView listview = null;
    static NewsListviewAdapter adp = null;
    static DialogFragment mDialog = null;
    /**
     * Created in onCreateView on the main thread; Timer tasks run on a background thread and post
     * through this handler so that all view work happens on the main thread.
     */
    Handler mHandler;

    /**
     * Rows read from the local room table at the start of each roomCheck. They are kept so the
     * response handler can find rows whose card is missing from the server's activelist and delete
     * them.
     */
    ArrayList<JSONObject> roomList = null;
    SwipeRefreshLayout swipeRefresh = null;

    /**
     * Chooses the debug action bar layout instead of the normal one. When true, onResume calls
     * setActionBar instead of TAB.onCreateOptionsMenu2.
     */
    boolean newsDebugFlag = false;
    public  View rootView = null;
    /**
     * At most one live Timer per fragment: each start replaces it, and pause, stop and view
     * destruction cancel it and set it to null.
     */
    Timer  roomTimer = null;

    /**
     * Becomes true once any room-list result (list, empty, error or hidden) has been shown. While
     * it is true, roomDispMessage ignores loading, error and coming-soon requests, so a failed
     * background refresh leaves the grid that is already visible in place.
     */
    boolean roomListSetF = false;
    boolean roomListOKF = false;
    /**
     * Gates roomCheckTask: a tick calls roomCheck only while this is true. roomDispMessage clears
     * it on error or coming soon and sets it on list or empty; the reload button and onResume set
     * it again.
     */
    boolean autoReloadF = true;
    /**
     * Last state recorded by roomDispMessage: 0 for list, 3 for error, 4 for coming soon. Only 3
     * is tested, to clear roomListSetF so that the next loading or error message is shown again.
     */
    int     roomListStatus = 0;
    CustomLoadingDialog loading = null;
    /**
     * Set just before and cleared just after roomMaxCheck inside the item click handler, and
     * cleared each time a list response is applied.
     */
    boolean gridViewTapF = false;
    /**
     * Footer added to the grid the first time a list is rebuilt; onCreateView resets it to null so
     * each new grid gets its own footer.
     */
    View    gridViewFooter = null;
    /**
     * Earliest time, in ms, at which getOverScrolled may log again; each log pushes it 1000 ms
     * ahead.
     */
    long readTime = 0;
    long readTimeWait = 0;
    long readTimeStart = 0;

    /**
     * Time of the last WebView load, pause or stop; onResume compares it with the current time to
     * decide whether to reload the page.
     */
    long webPageTime = 0;

    /**
     * Per-load WebView flags. roomTimeoutF is set when the page finishes, so the pending timeout
     * stays quiet. roomTimeoutF2 is set by the timeout, and roomLoadErrorF by a timeout or a load
     * error; either one stops a late onPageFinished from revealing the page.
     */
    boolean roomTimeoutF = false;
    boolean roomTimeoutF2 = false;
    boolean roomLoadErrorF = false;
    int      setWebPageCnt = 0;
    /**
     * Created on the first loaded resource and then reused; it runs the 30-second load timeout.
     */
    Handler room_handler = null;
    /**
     * Cleared just before each loadUrl and set on the first onLoadResource, so each load arms only
     * one timeout runnable.
     */
    boolean  roomTimeoutHandlerF = false;
    /**
     * URL most recently passed to setWebViewCookie; lastCookie logs the cookie names stored for
     * it.
     */
    String   cookieURL = "";

    /**
     * Copy of the last activelist applied to the grid, used to decide between patching items in
     * place and rebuilding the adapter. A null value forces a rebuild.
     */
    JSONArray roomJsonOLD = null;
    public static final String ARG_LAYOUTID = "arg_layoutid";
    /**
     * Replaced by the argument in onCreateView; every lifecycle method branches on it to act as
     * the room list or the room WebView.
     */
    int layoutId = R.layout.fragment_room;

    /**
     * Returns a new instance of this fragment for the given layout id.
     */
    public static RoomFragment newInstance(int layoutId) {
        RoomFragment fragment = new RoomFragment();
        // The layout id is stored in the arguments Bundle because the framework restores arguments
        // when it re-creates the fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUTID, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A public no-argument constructor is needed for the framework to re-create the fragment;
     * state comes only from the arguments.
     */
    public RoomFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        debug2("PlaceholderFragment onCreateView");
        Log.d("","room onCreateView");
        // Arguments must come from newInstance; without them getArguments() returns null and this
        // line throws.
        layoutId = getArguments().getInt(ARG_LAYOUTID);
        rootView = inflater.inflate(layoutId, container, false);

        // The host must be a TabActivity; any other activity fails this cast.
        TAB = (TabActivity) getActivity();
        APP = (ResponApp) TAB.getApplication();

        // The loading dialog is built here, which is why openLoading and closeLoading check it for
        // null.
        loading = new CustomLoadingDialog(getActivity());
        mHandler = new Handler();
        ActionBar actionBar = TAB.getSupportActionBar();

        SharedData.mLastNewsId2 = SharedData.mLastNewsId; //復帰用

        // Replaces the title and home icon with a custom view; both branches below inflate the
        // view for their mode.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        if( layoutId == R.layout.fragment_room_webview ) {
            View customNav = TAB.getLayoutInflater().inflate(R.layout.actionbar_room_webview, null);
            actionBar.setCustomView(customNav);
            // The inflated custom view is placed inside the activity's Toolbar; removing its
            // padding and content insets lets the custom bar fill the full width.
            Toolbar parent = (Toolbar) customNav.getParent();
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);

            // Force 0 attaches the shared WebView to this layout. If a WebView already exists and
            // was last used within 24 hours, the page is not reloaded.
            setWebPageCnt = 0;
            setWebPage(0);

        } else if( layoutId == R.layout.fragment_room ) {
            /* room tab */
            roomListSetF = false;
            // Reset so that the first response of this view is shown whatever the previous view
            // displayed.
            roomListOKF = false;
            autoReloadF = true;
            roomListStatus = 0;

            // If the fused provider is already requesting updates, updates are restarted only
            // while permission is still held; otherwise the activity runs its permission sequence.
            if( APP.getmFused().isRequestingLocationUpdate() ) {
                if( TAB.checkSupportFusedLocationPermission() ) {
                    TAB.startFusedLocation();
                }
            } else {
                TAB.CheckFusedLocationPermissionSequence();
            }

            // Forces the next list rebuild to add a footer to this view's new grid.
            gridViewFooter = null;

            // With no account, -1 matches no panel, so the grid and every message panel are
            // hidden; otherwise the loading panel is shown.
            if( SharedData.mCurrentAccountNum <= 0 ) {
                roomDispMessage(-1);
            } else {
                roomDispMessage(1);
            }

            View customNav;

            if( newsDebugFlag == false ) {
                customNav = TAB.getLayoutInflater().inflate(R.layout.actionbar_room, null);
            } else {
                customNav = TAB.getLayoutInflater().inflate(R.layout.actionbar_room_debug, null);
            }
            actionBar.setCustomView(customNav);
            Toolbar parent = (Toolbar) customNav.getParent();
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);

            // The banner stays hidden until the first layout pass starts its image load. For
            // non-Japanese users, the old background's drawable callback is detached before the
            // English banner is set.
            AsyncLoaderImageView it = (AsyncLoaderImageView)rootView.findViewById(R.id.banner);
            it.setVisibility(View.GONE);
            if( !SharedData.isJapanese() ){
                Drawable d = it.getBackground();
                if (d != null) {
                    d.setCallback( null );
                }
                it.setBackgroundResource(R.drawable.bg_asahinet_banner_en);
            }
            it.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shared tap throttle: while checkTapTime reports a recent tap the click is
                    // dropped, and setTapTime(1000) arms the throttle for this tap.
                    if (TAB.checkTapTime()) {
                        return;
                    }
                    TAB.setTapTime(1000);
                    String jumpURL = TAB.getBannerJumpURL();
                    // The jump URL can be null, and nothing is opened in that case; otherwise the
                    // URL goes to whatever app handles ACTION_VIEW.
                    if( jumpURL != null ) {
                        Uri uri = Uri.parse( jumpURL );
                        Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                        TAB.startActivity( intent );
                    }
                }
            });

            ViewTreeObserver vto;
            vto = rootView.getViewTreeObserver();
            // The listener removes itself on its first call, so the banner image and banner JSON
            // are requested only once per created view, after layout.
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            RoomFragment.this.removeGlobalOnLayoutListener(this);
                            AsyncLoaderImageView it = (AsyncLoaderImageView)rootView.findViewById(R.id.banner);
                            // Example: a Japanese locale gives SERVER_DOC_URL + "banner_ja.png?"
                            // followed by the option string from TabActivity; any other locale
                            // uses banner_en.png.
                            String bannerURL = SharedData.SERVER_DOC_URL + "banner_" + ( SharedData.isJapanese() ? "ja":"en") + ".png?" + TAB.getBannerOptionString();
                            try {
                                it.loadImageUrl(TAB, bannerURL);
                                it.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                // When loading fails the view is still shown, and it falls back to
                                // its background drawable.
                                it.setVisibility(View.VISIBLE);
                            }
                            try {
                                // Banner metadata comes from a fixed URL with the same option
                                // string; any failure is ignored.
                                String jsonURL = "https://respon.example/doc/banner.json?"+TAB.getBannerOptionString();
                                TAB.getBannerJSON(jsonURL);
                            } catch (Exception e) {
                            }
                        }
                    }
            );

            // A manual reload turns auto reload back on. After an error, roomListSetF is also
            // cleared so that roomDispMessage accepts the loading panel; then the timer restarts
            // with an immediate first tick.
            Button reload = (Button) rootView.findViewById(R.id.reload_button);
            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.d("","reload");
                    autoReloadF = true;
                    // Without this reset, a list that failed after a successful display would keep
                    // roomListSetF set, and the loading panel request below would be ignored.
                    if( roomListStatus == 3 ) {
                        roomListSetF = false;
                    }
                    roomDispMessage(1);
                    startRoomTimer();
                }
            });

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("","room onResume");
        if( layoutId == R.layout.fragment_room_webview ) {
            //Webページを開いていた
            long tt = System.currentTimeMillis() - webPageTime;
            // The reload threshold is 2 hours (7,200,000 ms) since webPageTime. For example,
            // returning 3 hours after a pause reloads the page with force 2, unless the error page
            // is on screen.
            Log.d("","onResume open webpage tt = "+tt+"/7200000/300000");
            if( tt > (2*60*60*1000) ){
                //2時間後 ただしエラーページ表示済みは除く
                if( SharedData.roomWebViewErrorPageF == false ) {
                    setWebPage(2);
                }
            }
            if( tt <= (1*100) ){
                Log.d("","1s check");
            }
        }
        // Posted so that this body runs after onResume has returned, on the main thread's queue.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(layoutId == R.layout.fragment_room ) {
                    // room one
                    autoReloadF = true;
                    // Same reset as the reload button: only an error state lets a new loading
                    // panel replace the current display.
                    if( roomListStatus == 3 ) {
                        roomListSetF = false;
                    }

                    if( SharedData.mCurrentAccountNum <= 0 ) {
                        roomDispMessage(-1);
                    } else {
                        roomDispMessage(1);
                    }
                    // The first tick runs at once, then one runs every 30 seconds until pause,
                    // stop or view destruction cancels the timer.
                    startRoomTimer();
                    try {
                        if (newsDebugFlag == false) {
                            TAB.onCreateOptionsMenu2();
                        } else {
                            setActionBar();
                        }
                    } catch (Exception e) {
                    }
                } else if (layoutId == R.layout.fragment_room_webview ) {
                    // room two
                    Log.d("","webview ");
                    // In WebView mode each 30-second tick calls the activity's roomCheck instead
                    // of this fragment's roomCheck.
                    startRoomTimerWebView();
                    setActionBar();
                } else {
                    /* room other */
                    TAB.onCreateOptionsMenu2();
                }
            }
        });
    }

    /**
     * Cancelling in onPause, and again in onStop, is safe because each call checks for null first.
     * The recorded time feeds the 2-hour reload check in onResume.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(roomTimer != null){
            Log.d("","pause timer");
            roomTimer.cancel();
            roomTimer = null;
        }
        if(layoutId == R.layout.fragment_room_webview ) {
            Log.d("","pause webpage");
            webPageTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if(roomTimer != null){
            Log.d("","stop timer");
            roomTimer.cancel();
            roomTimer = null;
        }
        if(layoutId == R.layout.fragment_room_webview ) {
            Log.d("","stop webpage");
            webPageTime = System.currentTimeMillis();
        }
    }

    /**
     * The WebView lives in SharedData, so it is only detached here. It is destroyed unless
     * moveGoToRoomWebViewF is still set; in that case it is kept and its time is stored for the
     * 24-hour check in setWebPage.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        try {
            Log.d("","destroy");
            if(roomTimer != null){
                Log.d("","end timer");
                roomTimer.cancel();
                roomTimer = null;
            }
            if(layoutId == R.layout.fragment_room_webview ) {
                lastCookie();
                if( SharedData.roomWebView != null ) {
                    LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.MainView);
                    layout.removeView(SharedData.roomWebView);

                    // backRoomPage clears this flag before leaving, so pressing back releases the
                    // WebView. Leaving by another route keeps the WebView for reuse.
                    if( SharedData.moveGoToRoomWebViewF == false ) {
                        APP.roomWebViewDestroy();
                    } else {
                        SharedData.roomWebViewLastTime = System.currentTimeMillis();
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the standard loading message; the null check covers calls made before onCreateView.
     */
    private void openLoading(){
        debug("openLoading");
        if(loading != null)
            loading.show(CustomLoadingDialog.MESSAGE_LOADING);

        return;
    }

    private void closeLoading(){
        debug("closeLoading");
        if(loading != null)
            loading.dismiss();

        return;
    }

    /**
     * Logs only when SharedData.DEBUG is set; debug2 logs unconditionally under the same tag.
     */
    private static void debug(String message){
        if(SharedData.DEBUG == true)
            Log.d("Respon RoomFragment", message);
    }

    private static void debug2(String message){
        Log.d("Respon RoomFragment", message);
    }

    /**
     * Logs at most once per second, for a positive scrollY or a pull past -200. For example,
     * scrollY -150 falls into neither branch and logs nothing.
     */
    public void getOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if( scrollY > 0 ){
            if( readTime < System.currentTimeMillis() ) {
                readTime = (System.currentTimeMillis() + 1000);
                debug2("getOverScrolled_d");
            }
        } else if( scrollY < -200 ){
            if(  readTime < System.currentTimeMillis() ) {
                readTime = (System.currentTimeMillis() + 1000);
                debug2("getOverScrolled_u");
            }
        } else {
            System.currentTimeMillis();
        }
    }

    /**
     * Sets the four colours the refresh spinner cycles through.
     */
    public void swipeRefresh_setColorSchemeResources() {
        swipeRefresh.setColorSchemeResources(R.color.prg_c1, R.color.prg_c2, R.color.prg_c3, R.color.prg_c4);
    }

    /**
     * Called by the banner's global layout listener to unregister itself after its first call.
     */
    public void removeGlobalOnLayoutListener( ViewTreeObserver.OnGlobalLayoutListener listener ) {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Builds an ASDialogFragment targeting this fragment, with only an OK button when cancel_btn
     * is null. The request ordinal passed to setup is the id that onMyDialog2Succeeded compares
     * against. Returns false if building or showing the dialog throws.
     */
    private boolean showDialog(final Context act, final String title, final String msg, final String ok_btn, final String cancel_btn, final ResponUtil.ASDialigRequestNumber req ){
        boolean ret = true;
        try {
            ASDialogFragment.Builder dialogBuilder = null;
            if( cancel_btn == null ) {
                dialogBuilder = new ASDialogFragment.Builder( RoomFragment.this )
                        .title( title )
                        .message(msg)
                        .positive(ok_btn);
            } else {
                dialogBuilder = new ASDialogFragment.Builder( RoomFragment.this )
                        .title( title )
                        .message( msg )
                        .positive(ok_btn)
                        .negative(cancel_btn);
            }
            dialogBuilder.setup(req.ordinal());
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }


    /**
     * The NULL and admin card-send requests need no action when confirmed; confirming the load-URL
     * error dialog returns to the room list.
     */
    @Override
    public void onMyDialog2Succeeded(int server_id, int which, Bundle extras) {
        if (server_id == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL.ordinal()
                || server_id == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_SEND.ordinal()) {
            return;
        }
        if (server_id == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ROOM_LOADURL_ERROR.ordinal()) {
            backRoomPage();
        }
    }

    /**
     * Acts only in WebView mode. The buttons are looked up through the activity because they live
     * in the action bar's custom view, not in rootView.
     */
    private void setActionBar(){
        if(layoutId == R.layout.fragment_room_webview ) {

            ActionBar actionBar = TAB.getSupportActionBar();
            View customNav = TAB.getLayoutInflater().inflate(R.layout.actionbar_room_webview, null);
            actionBar.setCustomView(customNav);

            Log.d("","webview btn");
            ImageButton btnWebViewBack = (ImageButton)TAB.findViewById(R.id.btnActionWebViewBack);
            btnWebViewBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d("","hit");
                    backRoomPage();
                }
            });
            ImageButton btnShare = (ImageButton)TAB.findViewById(R.id.btnActionShared);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d("","hit2");
                    // Asks the page's own script to copy the room link; the result is handled by
                    // the page.
                    SharedData.roomWebView.loadUrl("javascript:roomCommand(\"copy\")");
                }
            });
            TAB.onCreateOptionsMenu2();
            actionBar.show();
        }
    }

    /**
     * force selects the reload policy. 0 comes from onCreateView and attaches the view. 1 reloads
     * without attaching, used for reopen. 2 also adds "?foreground" to the URL. For example, a
     * kept WebView last used 25 hours ago turns force 0 into 2 and reloads.
     */
    void setWebPage(int force){
        Log.d("","setWebPage....");
        // Cleared so that the next list response rebuilds the grid instead of patching it.
        roomJsonOLD = null;
        webPageTime = System.currentTimeMillis();
        // The WebView is created with the activity as context and stored in SharedData so it can
        // outlive this fragment's view.
        if( SharedData.roomWebView == null ){
            Log.d("","webview create");
            SharedData.roomWebView = new WebView(TAB);
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.MainView);
            layout.addView(SharedData.roomWebView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            Log.d("","webview recycle");
            // Only force 0 attaches the existing view. Reopen and resume calls are made while the
            // view is already in this layout.
            if( force == 0 ){
                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.MainView);
                layout.addView(SharedData.roomWebView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                //前回アクセスしてから
                long tt = System.currentTimeMillis() - SharedData.roomWebViewLastTime;
                Log.d("","onResume open webpage tt = "+tt+"/7200000/900000");
                if( tt > (24*60*60*1000) ){
                    force = 2;
                } else {
                    // A kept page within 24 hours is not reloaded, but if it had been showing the
                    // error page, the error panel is shown again over it.
                    if( SharedData.roomWebViewErrorPageF == true ) {
                        roomWebViewDispMessage(3);
                    }
                    return;
                }
            }
        }
        // Hidden until onPageFinished fades it in, so a half-loaded page is never on screen.
        SharedData.roomWebView.setVisibility(View.INVISIBLE);

        // Reset for this load; stale values from an earlier timeout or error would otherwise keep
        // the new page hidden.
        roomTimeoutF = false;
        roomTimeoutF2 = false;
        roomLoadErrorF = false;

        WebViewClient client = new WebViewClient() {
            // Fades the page from 0 to 1 alpha over 800 ms; setFillAfter keeps it opaque after the
            // animation ends.
            public void onPageFinished(WebView view, String url) {
                if( roomLoadErrorF == false && roomTimeoutF2 == false ) {
                    SharedData.roomWebView.setVisibility(View.VISIBLE);
                    AlphaAnimation a = new AlphaAnimation(0f, 1f);
                    a.setDuration(800);
                    a.setFillAfter(true);
                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(a);
                    SharedData.roomWebView.startAnimation(animationSet);
                    roomWebViewDispMessage(0);
                }
                // Marks the load as finished, so the pending 30-second timeout runnable does
                // nothing.
                roomTimeoutF = true;
                //非選択状態を知らせる
                try {
                    if (SharedData.roomWebView != null) {
                        SharedData.roomWebView.loadUrl("javascript:roomCommand(\"foreground_2\")");
                    }
                } catch (Exception e) {
                }
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                debug("onPageStarted");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                if( request.isRedirect() || SharedData.mWelvatroServer.equals(target.getAuthority()) ) {
                    return false;
                }
                try {
                    TAB.startActivity( new Intent( Intent.ACTION_VIEW, target ) );
                } catch (Exception e) {
                }
                return true;
            }
            // The first resource of a load arms the timeout. The runnable captures the load
            // counter and acts only if no newer load has started and the page has not finished; it
            // then shows the error panel.
            public void	onLoadResource(WebView view, String url) {
                Log.d("", "onLoadResource");
                if( roomTimeoutHandlerF == false ) {
                    final int timer_cnt = SharedData.roomTimeoutCount;
                    roomTimeoutHandlerF = true;
                    Log.d("", "timer on "+timer_cnt);
                    try {
                        if (room_handler == null) {
                            room_handler = new Handler();
                        }
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                Log.d("", "timeout "+timer_cnt+","+SharedData.roomTimeoutCount);
                                // setWebPage increments the counter before each load. For example,
                                // a timeout armed for load 5 finds the counter at 6 after a reopen
                                // and does nothing.
                                if( timer_cnt == SharedData.roomTimeoutCount ) {
                                    if( roomTimeoutF == false ) {
                                        roomTimeoutF2 = true;
                                        roomLoadErrorF = true;
                                        Log.d("", "timeout message");
                                        roomWebViewDispMessage(3);
                                    }
                                }
                            }
                        };
                        room_handler.removeCallbacks(r);
                        room_handler.postDelayed(r, 30000);
                    } catch (Exception e) {
                    }

                }

            }

            // HTTP errors on images, scripts or other subresources are ignored; only a main-frame
            // HTTP error hides the page behind the error panel.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.d("","load error http");
                if( !request.isForMainFrame() ) {
                    return;
                }
                roomLoadErrorF = true;
                roomWebViewDispMessage(3);
            }

            // Any error reported by this callback marks the load as failed and shows the error
            // panel.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("","load error");
                roomLoadErrorF = true;
                roomWebViewDispMessage(3);
            }
        };
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        // Shows the loading panel while the WebView is hidden.
        roomWebViewDispMessage(1);

        String url = "https://"+SharedData.mWelvatroServer+"/t/chat_"+SharedData.jumpRoomID;
        if( force == 2 ) {//確実にログインが切れている場合(1日以上起動せずそのあと復帰したり)
            url += "?foreground";//判定が終わるまでは非選択状態
            url += "&manabaurl="+Uri.encode(SharedData.mWelvatroUrl);
        } else {
            url += "?manabaurl="+Uri.encode(SharedData.mWelvatroUrl);
        }
        Log.d("",""+url);

        SharedData.roomWebView.setWebViewClient( client );
        SharedData.roomWebView.setWebChromeClient( webChromeClient );
        SharedData.roomWebView.getSettings().setBuiltInZoomControls(false);
        SharedData.roomWebView.getSettings().setDomStorageEnabled(true);
        SharedData.roomWebView.getSettings().setUseWideViewPort(true);
        SharedData.roomWebView.getSettings().setLoadWithOverviewMode(true);
        SharedData.roomWebView.getSettings().setJavaScriptEnabled(true);
        SharedData.roomWebView.getSettings().setUserAgentString( APP.getUserAgent() );
        // Makes the host activity reachable from page scripts under the name "android".
        SharedData.roomWebView.addJavascriptInterface(TAB, "android");

        // Cookies are replaced before loadUrl so the first request carries the restored session.
        // The counter bump makes any timeout left from an earlier load inert.
        setWebViewCookie(url, SharedData.roomWebView);
        roomTimeoutHandlerF = false;
        SharedData.roomTimeoutCount++;
        SharedData.roomWebView.loadUrl(url);
    }

    /**
     * Only cookie names are logged: split("=", 2)[0] keeps the text before the first '='. The flow
     * is: log the names, remove every cookie, log again, restore the saved login cookies onto the
     * login server, then set bahamatoken on the room URL.
     */
    public void setWebViewCookie(String url,WebView webview) {
        cookieURL = ""+url;
        CookieManager cookieManager = CookieManager.getInstance();

        if( cookieManager.getCookie(url) != null ) {
            String chkcookie[] = cookieManager.getCookie(url).split(";");
            if( chkcookie != null ) {
                for (String c : chkcookie) {
                    Log.d("", c.split("=", 2)[0]);
                }
            }
        }

        try {
            cookieManager.removeAllCookies(null);
            APP.cookieSyncManager_sync();
        } catch (Exception e) {
        }

        Log.d("", "----------- clear --------");
        if( cookieManager.getCookie(url) != null ) {
            String chkcookie[] = cookieManager.getCookie(url).split(";");
            if( chkcookie != null ) {
                for (String c : chkcookie) {
                    Log.d("", c.split("=", 2)[0]);
                }
            }
        }
        Log.d("", "----------- clear check --------");
        // Nothing is restored when no cookies are saved; bahamatoken is still set below.
        if ( SharedData.mCookies != null && !SharedData.mCookies.isEmpty() ) {
            CookieManager cookieManager2 = CookieManager.getInstance();

            boolean cookie_set_f = false;
            try {
                // The saved string is first split on the "___=___;" separator. For example,
                // "a=1___=___;b=2" gives two cookies, while "a=1;b=2" gives a single piece, which
                // leaves cookie_set_f false.
                String cookie[] = SharedData.mCookies.split("___=___;");
                if( cookie != null ) {
                    Log.d("", "********************** cookie "+cookie.length);
                    // Version markers and bahamatoken pieces are skipped; each other piece is set
                    // on the login server and then synced.
                    if( cookie.length > 1 ) {
                        cookie_set_f = true;
                        for (String c : cookie) {
                            if (c.indexOf("cookie_ver") != -1) {
                                continue;//ver情報
                            }
                            if (c.contains("bahamatoken")) {
                                continue;//他で設定するのでスキップ
                            }
                            cookieManager2.setCookie(SharedData.mWelvatroLoginServer, c);
                            APP.cookieSyncManager_sync();
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Fallback for the plain format: "a=1;b=2" is split on ';' into "a=1" and "b=2", again
            // without bahamatoken.
            if( cookie_set_f == false ) {
                Log.d("", "********************** cookie ");
                String cookie2[] = SharedData.mCookies.split(";");
                for (String c : cookie2) {
                    if( c.contains("bahamatoken") ) {
                        continue;//他で設定するのでスキップ
                    }
                    cookieManager2.setCookie(SharedData.mWelvatroLoginServer, c);
                    APP.cookieSyncManager_sync();
                }
            }

        }
        // bahamatoken is set on the room URL itself rather than on the login server, which is why
        // the loops above skip it.
        cookieManager.setCookie(url, "bahamatoken=" + SharedData.mBahamatoken);
        APP.cookieSyncManager_sync();

        Log.d("", "----------- set --------");
        if( cookieManager.getCookie(url) != null ) {
            String chkcookie[] = cookieManager.getCookie(url).split(";");
            for (String c : chkcookie) {
                Log.d("", c.split("=", 2)[0]);
            }
        }
        Log.d("", "----------- end --------");

    }

    /**
     * Reopening reloads the page in the view that is already attached (force 1).
     */
    public void setWebViewReopen(){
        setWebPage(1);
    }

    public void setWebViewClose(){
        backRoomPage();
    }

    /**
     * Takes the word after the first token. For example, "go 12" gives "12", and " go 12" splits
     * into "", "go", "12", so the leading empty element moves pos to 1 and "12" is still chosen.
     * With too few words the index throws, the exception is caught, and the tab is not changed.
     */
    public void setWebViewGoNum(String num){
        try {
            String split[] = num.split(" ");
            int pos = 0;
            if( split[0].equals("")){
                pos = 1;
            }
            SharedData.mRoomAttendNum = split[pos+1];
            TAB.moveTabForce(0);
        } catch (Exception e) {
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so restarting needs a new Timer. The task runs
     * at once and then every 30,000 ms.
     */
    public void startRoomTimer(){
        try {
            Log.d("", "start timer ");
            if (roomTimer == null) {
                roomTimer = new Timer();
            } else {
                roomTimer.cancel();
                roomTimer = null;
                roomTimer = new Timer();
            }
            roomTimer.schedule(new roomCheckTask(), 0, 30000);
        } catch (Exception e) {
        }
    }

    /**
     * Same restart rule as startRoomTimer, with the WebView task.
     */
    public void startRoomTimerWebView(){
        try {
            Log.d("", "start timer ");
            if (roomTimer == null) {
                roomTimer = new Timer();
            } else {
                roomTimer.cancel();
                roomTimer = null;
                roomTimer = new Timer();
            }
            roomTimer.schedule(new roomCheckWebViewTask(), 0, 30000);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the Timer thread and posts through mHandler, so roomCheck and its view updates run
     * on the main thread.
     */
    public class roomCheckTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post( new Runnable() {
                public void run() {
                    Log.d("", "reload? "+autoReloadF);
                    if(autoReloadF == true) {
                        roomCheck();
                    }
                }
            });
        }
    }
    /**
     * Posts TAB.roomCheck to the main thread on each tick while the WebView screen is open.
     */
    public class roomCheckWebViewTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post( new Runnable() {
                public void run() {
                    Log.d("", "reload webview ");
                    TAB.roomCheck();
                }
            });
        }
    }

    /**
     * Does nothing without an account. A missing server, or the literal text "null", shows the
     * no-rooms panel instead of an error. The request sends the local card ids joined by commas;
     * for example, rows 3, 7 and 9 give "3,7,9", and an empty table gives "".
     */
    public void roomCheck(){
        Log.d("", "num = "+SharedData.mCurrentAccountNum+","+SharedData.mWelvatroServer);
        if( SharedData.mCurrentAccountNum <= 0 ) {
            return;
        }
        try {
            if( SharedData.mWelvatroServer == null ){
                //非対応はエラー表記ではない
                roomDispMessage(2);
                return;
            }
            if( SharedData.mWelvatroServer.equals("null") ){
                //非対応はエラー表記ではない
                roomDispMessage(2);
                return;
            }
        } catch (Exception e) {
        }

        try {
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String content) {
                    Log.d("", "chatlist = " + content);

                    if (content != null) {
                        try {
                            JSONObject json = null;
                            json = new JSONObject(content);
                            // A non-null status string means the server rejected the request. The
                            // app recovery step runs, the error panel is requested, and the
                            // new-room count drops to 0.
                            String err = APP.jsonStatusCheck(json);
                            if (err != null) {
                                Log.d("", "chatlist err = " + err);
                                //failed
                                TAB.roomAppRecovery();
                                // The error panel is requested before roomListSetF is set, so it
                                // appears only if nothing has been shown yet; otherwise the
                                // current grid stays.
                                roomDispMessage(3);
                                roomListSetF = true;
                                SharedData.mNewRoomCount = 0;

                                TAB.onCreateOptionsMenu2();
                            } else {
                                try {
                                    // "disable":"hide" shows the coming-soon panel, and the return
                                    // skips every grid update and local deletion.
                                    if ( json.has("disable") == true ) {
                                        String disable_result = "" + json.getString("disable");
                                        if( disable_result.equals("hide") ) {
                                            roomDispMessage(4);
                                            roomListSetF = true;
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    // The server may cap how many rooms are shown. The cap
                                    // defaults to 30 when absent, and an unparsable value leaves
                                    // the previous cap unchanged.
                                    if( json.has("overflow") ){
                                        String overflow = json.getString("overflow");
                                        SharedData.mRoomOverflow = Integer.parseInt( overflow );
                                    } else {
                                        SharedData.mRoomOverflow = 30;
                                    }
                                } catch (Exception e) {
                                }

                                List<RoomItem> chatViews = new ArrayList<RoomItem>();
                                HeaderFooterGridView gridView = (HeaderFooterGridView) rootView.findViewById(R.id.gridView1);
                                JSONArray activelist = json.getJSONArray("activelist");

                                JSONObject jsonObject;
                                Log.d("", "------------- gridview start");

                                boolean firstLoadF = true;

                                // The list counts as unchanged when it has the same length and the
                                // same cardId at every position. For example, old [A,B] and new
                                // [A,B] are patched in place; new [B,A] breaks at index 0 and is
                                // rebuilt.
                                if( roomJsonOLD != null ) {
                                    //前回と変化があるか
                                    Log.d("",""+activelist.length()+"=="+roomJsonOLD.length());
                                    if( activelist.length() == roomJsonOLD.length()) {
                                        try {
                                            int j = 0;
                                            for (j = 0; j < activelist.length(); j++) {
                                                JSONObject jsonNEW = activelist.getJSONObject(j);
                                                JSONObject jsonOLD = roomJsonOLD.getJSONObject(j);
                                                String newID = ResponUtil.getJsonStringByName(jsonNEW, "cardId");
                                                String oldId = ResponUtil.getJsonStringByName(jsonOLD, "cardId");
                                                Log.d("", "" + j + ":" + newID + "," + oldId);
                                                if( !newID.equals(oldId) ){
                                                    break;
                                                }
                                            }
                                            if( j == activelist.length() ){
                                                firstLoadF = false;//変化無し
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                // Rebuild path: only the first mRoomOverflow rooms become grid
                                // items, but all of them are saved in roomJsonOLD and counted. For
                                // example, a cap of 30 with 35 rooms gives 30 items, a count of
                                // 35, and a visible footer.
                                if( firstLoadF == true ) {
                                    roomJsonOLD = null;
                                    roomJsonOLD = new JSONArray();
                                    int newRoomCnt = 0;
                                    for (int i = 0; i < activelist.length(); i++) {
                                        jsonObject = activelist.getJSONObject(i);
                                        if( i < SharedData.mRoomOverflow ) {
                                            RoomItem item = new RoomItem(jsonObject, false);
                                            chatViews.add(item);
                                        }
                                        roomJsonOLD.put(jsonObject);
                                        newRoomCnt++;
                                    }
                                    SharedData.mNewRoomCount = newRoomCnt;
                                    TAB.onCreateOptionsMenu2();

                                    try{
                                        // The footer is inflated once per view. Each '%' in the
                                        // string resource is replaced by the cap, so "max % rooms"
                                        // reads "max 30 rooms".
                                        if( gridViewFooter == null ) {
                                            Log.d("","bb1");
                                            gridViewFooter = TAB.getLayoutInflater().inflate(R.layout.room_footer, null);
                                            TextView ft = (TextView)gridViewFooter.findViewById(R.id.room_max_message);
                                            ft.setText(getText(R.string.room_max_room).toString().replaceAll("%", Integer.toString(SharedData.mRoomOverflow)));
                                            gridView.addFooterView(gridViewFooter);
                                        }
                                        Log.d("","chkF2 = "+activelist.length()+"/"+SharedData.mRoomOverflow);
                                        if( activelist.length() > SharedData.mRoomOverflow ){
                                            Log.d("","aa1");
                                            if( gridViewFooter == null ){
                                                gridViewFooter.setVisibility(View.VISIBLE);
                                            } else {
                                                Log.d("","aa3");
                                                gridViewFooter.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            Log.d("","aa4");
                                            if( gridViewFooter != null ){
                                                Log.d("","aa5");
                                                gridViewFooter.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.d("",""+e.toString());
                                    }

                                    RoomListviewAdapter adapter = new RoomListviewAdapter(rootView.getContext(), R.layout.room_item, chatViews, TAB);
                                    gridView.setAdapter(adapter);
                                } else {
                                    // Patch path: adapter item i takes the new JSON. This relies
                                    // on the adapter from an earlier rebuild having the same
                                    // positions.
                                    for (int i = 0; i < activelist.length(); i++) {
                                        jsonObject = activelist.getJSONObject(i);
                                        if( i < SharedData.mRoomOverflow ) {
                                            RoomItem item = (RoomItem) gridView.getAdapter().getItem(i);
                                            item.setJson(jsonObject, false);
                                            Log.d("", "" + item.getCourseStringByName("coursenameloc"));
                                        }
                                    }
                                    // redraw the item views
                                    SharedData.roomGridViewRefreshF = true;
                                    // getView is called again with each visible child as the
                                    // recycled view to redraw it in place. Positions are offset by
                                    // the first visible position, and roomGridViewRefreshF is set
                                    // during the pass.
                                    for (int i = 0; i < gridView.getChildCount(); i++) {
                                        View view = gridView.getChildAt(i);
                                        gridView.getAdapter().getView(gridView.getFirstVisiblePosition() + i, view, gridView);
                                    }
                                    SharedData.roomGridViewRefreshF = false;
                                }
                                Log.d("", "------------- gridview end");
                                gridViewTapF = false;
                                // The listener is set again on every response; the id check skips
                                // footer taps, and the tap throttle drops repeated taps.
                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Log.d("","hit "+id+","+gridViewTapF);
                                        if( id < 0 ){
                                            return;//footer
                                        }
                                        if (TAB.checkTapTime()) {
                                            return;
                                        }
                                        TAB.setTapTime(1000);
                                        if (gridViewTapF == false) {
                                            SharedData.roomWebViewErrorPageF = false;
                                            gridViewTapF = true;
                                            RoomItem item = (RoomItem)parent.getItemAtPosition(position);
                                            String cardid = item.getCardID();
                                            Log.d("",""+item.getCardID());
                                            roomMaxCheck(cardid);
                                            gridViewTapF = false;
                                        }
                                    }
                                });
                                //削除処理
                                int i = 0;
                                // Local rows whose "cardid" matches no "cardId" in the response
                                // are removed from the local table. For example, local [3,7]
                                // against server [7] deletes row 3.
                                if(roomList != null) {
                                    for (i = 0; i < roomList.size(); i++) {
                                        boolean delF = true;
                                        JSONObject jsonObjectOLD = roomList.get(i);
                                        String oldCardid = ResponUtil.getJsonStringByName(jsonObjectOLD, "cardid");
                                        Log.d("","chk = "+oldCardid);
                                        int j=0;
                                        for (j = 0; j < activelist.length(); j++) {
                                            JSONObject jsonObjectNEW = activelist.getJSONObject(j);
                                            String newCardid = ResponUtil.getJsonStringByName(jsonObjectNEW, "cardId");
                                            Log.d("","   => "+newCardid);

                                            if( oldCardid.equals(newCardid) ){
                                                delF = false;
                                                break;
                                            }
                                        }
                                        if( delF == true ){
                                            Log.d("","delete "+oldCardid);
                                            APP.dbmDeleteRoomTable(jsonObjectOLD);
                                        }
                                    }
                                }

                                // Both outcomes set roomListSetF, so later loading or error
                                // requests no longer replace the screen.
                                if (activelist.length() == 0) {
                                    roomDispMessage(2);
                                    roomListSetF = true;
                                } else {
                                    roomDispMessage(0);
                                    roomListSetF = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // The error panel appears only if nothing was shown before; the new-room count is
                // reset only in that case.
                @Override
                public void onFailed(String str) {
                    Log.d("", "chatlist error");
                    //failed
                    roomDispMessage(3);
                    if( roomListSetF == false ){
                        //前回エラーじゃないのに今回エラー
                        SharedData.mNewRoomCount = 0;
                    }

                    roomListSetF = true;
                    TAB.onCreateOptionsMenu2();
                }
            };
            String cardlist = "";
            try {
                roomList = APP.dbmSelectRoomTable();
                if (roomList != null) {
                    for (int i = 0; i < roomList.size(); i++) {
                        cardlist += ResponUtil.getJsonStringByName(roomList.get(i), "cardid");
                        if (i != (roomList.size() - 1)) {
                            cardlist += ",";
                        }
                    }
                }
            } catch (Exception e) {

            }
            Log.d("","roomCheck22");
            Log.d("","cardlist22 = "+cardlist);
            // A false return means the request was never sent. The error panel is requested;
            // unlike onFailed, the count is reset only when a result has already been shown.
            if (!APP.api_chatList( cardlist, handler) ) {
                //通信エラー以前にアプリエラー
                roomDispMessage(3);
                if (roomListSetF == true) {
                    SharedData.mNewRoomCount = 0;
                }
                roomListSetF = true;
                TAB.invalidateOptionsMenu();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs the cookie names stored for the last room URL; it is called as the WebView view is
     * destroyed.
     */
    public void lastCookie(){
        String url = ""+cookieURL;
        if( !url.equals("") ) {
            Log.d("","----- last cookie s");
            CookieManager cookieManager = CookieManager.getInstance();

            if( cookieManager.getCookie(url) != null ) {
                String chkcookie[] = cookieManager.getCookie(url).split(";");
                if( chkcookie != null ) {
                    for (String c : chkcookie) {
                        Log.d("", c.split("=", 2)[0]);
                    }
                }
            }
            Log.d("","----- last cookie e");
        }
    }

    /**
     * An admin-opened room returns to the admin screen and clears the admin flag; any other room
     * returns to the room list. moveGoToRoomWebViewF is cleared first, so onDestroyView releases
     * the shared WebView instead of keeping it.
     */
    public void backRoomPage(){
        Log.d("", "back webview");
        if( SharedData.roomWebViewAdminF == true ) {
            //管理者からのルーム表示だった
            endRoom();
            SharedData.moveGoToRoomWebViewF = false;
            TAB.openFragment(R.layout.fragment_admin);
            SharedData.roomWebViewAdminF = false;
        } else {
            if( SharedData.moveGoToRoomWebViewF == true ) {
                endRoom();
                SharedData.moveGoToRoomWebViewF = false;
                TAB.openFragment(R.layout.fragment_room);
            } else {
                endRoom();
                SharedData.moveGoToRoomWebViewF = false;
                TAB.openFragment(R.layout.fragment_room);
            }
        }
    }

    public void endRoom(){
    }

    /**
     * message_type selects one state: 0 grid, 1 loading, 2 no rooms, 3 error, 4 coming soon; -1
     * hides all of them. Once roomListSetF is set, only 0, 2 and -1 still take effect.
     */
    public void roomDispMessage(int message_type){
        try {
            Log.d("","message_type = "+message_type);
            GridView gridView = (GridView) rootView.findViewById(R.id.gridView1);
            View room_load = rootView.findViewById(R.id.room_load);
            if (roomListSetF) {
                if (message_type == 1) {
                    return;
                }
                if (message_type == 3) {
                    return;
                }
                if (message_type == 4) {
                    return;
                }
            }
            // Showing the list resets the status to 0 and turns auto reload back on, so the
            // 30-second refresh continues.
            if (message_type == 0) {
                roomListStatus = 0;
                gridView.setVisibility(View.VISIBLE);
                autoReloadF = true;
                roomListOKF = true;
            } else {
                gridView.setVisibility(View.GONE);
            }
            if (message_type == 1) {
                room_load.setVisibility(View.VISIBLE);
            } else {
                room_load.setVisibility(View.INVISIBLE);
            }
            View no_room = rootView.findViewById(R.id.no_room);
            if (message_type == 2) {
                no_room.setVisibility(View.VISIBLE);
                autoReloadF = true;
            } else {
                no_room.setVisibility(View.INVISIBLE);
            }
            View room_error = rootView.findViewById(R.id.room_error);
            // Error and coming-soon states stop auto reload until the reload button or onResume
            // turns it on again.
            if (message_type == 3) {
                roomListStatus = 3;
                room_error.setVisibility(View.VISIBLE);
                autoReloadF = false;
            } else {
                room_error.setVisibility(View.INVISIBLE);
            }
            View room_coming_soon = rootView.findViewById(R.id.room_coming_soon);
            if (message_type == 4) {
                roomListStatus = 4;
                room_coming_soon.setVisibility(View.VISIBLE);
                autoReloadF = false;
            } else {
                room_coming_soon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 0 shows the page and clears the error flag, 1 shows the loading panel, and 3 shows the error
     * panel and sets roomWebViewErrorPageF. onResume and setWebPage read that flag to avoid
     * reloading over the error page or to show it again.
     */
    public void roomWebViewDispMessage(int message_type){
        try {
            if( message_type == 0 ) {
                SharedData.roomWebView.setVisibility(View.VISIBLE);
                SharedData.roomWebViewErrorPageF = false;
            } else {
                SharedData.roomWebView.setVisibility(View.INVISIBLE);
            }

            View room_load = rootView.findViewById(R.id.room_webview_load);
            if( message_type == 1 ){
                room_load.setVisibility(View.VISIBLE);
            } else {
                room_load.setVisibility(View.INVISIBLE);
            }

            View room_error = rootView.findViewById(R.id.room_webview_error);
            if( message_type == 3 ){
                room_error.setVisibility(View.VISIBLE);
                SharedData.roomWebViewErrorPageF = true;
            } else {
                room_error.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows an OK-only dialog with the NULL request, so confirming it does nothing else.
     */
    public void setAlert( String msg ){
        try {
            showDialog(TAB, "alert", "" + msg, "" + getResources().getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
        } catch (Exception e) {
        }
    }

    /**
     * With location permission, sends the page a list of name/value pairs through
     * roomCommand('location ...'); without permission it sends an empty list. GPS time is
     * converted from ms to seconds, so 123456 becomes "123".
     */
    public void setLocation(){
        try {
            Log.d("", "setLocation");
            if (TAB.checkSupportFusedLocationPermission()) {
                //GPS許可があるとき
                Log.d("", "gps ok?");
                // The version is "name/code". From API 28 the long version code is used, because
                // the int field is superseded there.
                String version = "";
                try {
                    PackageInfo packageInfo = APP.getPackageManager().getPackageInfo(APP.getPackageName(), PackageManager.GET_META_DATA);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        version = "" + packageInfo.versionName + "/" + packageInfo.versionCode;
                    } else {
                        version = packageInfo.versionName + "/" + packageInfo.getLongVersionCode();
                    }
                } catch (Exception e) {
                }
                String location = "";
                location = "[";
                location += "[\"app_gpsaccuracy\",\"" + Double.toString(SharedData.mGpsAccuracy) + "\"],";
                location += "[\"app_respon\",\"" + version + "\"],";
                try {
                    location += "[\"app_gpstime\",\"" + Long.toString(SharedData.mGpsTime / 1000) + "\"],";
                } catch (Exception e) {
                    APP.debug("bahama_rest_post error e=" + e);
                }
                location += "[\"app_android\",\"" + Build.MODEL + "/" + Build.BRAND + "/SDK" + Build.VERSION.SDK_INT + "\"],";
                location += "[\"app_gpsspeed\",\"" + Float.toString(SharedData.mGpsSpeed) + "\"],";
                location += "[\"app_gpslongitude\",\"" + Double.toString(SharedData.mGpsLongitude) + "\"],";
                location += "[\"app_gpslatitude\",\"" + Double.toString(SharedData.mGpsLatitude) + "\"],";
                location += "[\"app_miasoid\",\"" + SharedData.mMiasoid + "\"]";
                location += "]";
                Log.d("", "location .... webview : javascript:roomCommand('location " + location + "')");
                SharedData.roomWebView.loadUrl("javascript:roomCommand('location " + location + "')");
            } else {
                Log.d("", "gps ng");
                SharedData.roomWebView.loadUrl("javascript:roomCommand(\"location []\")");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the list again to check that the tapped card is still active and not full, where
     * att_num "-1" means full. A missing card or a bad response shows an error dialog, and a full
     * room shows the teacher or student message. Otherwise the old WebView is destroyed and the
     * WebView screen opens.
     */
    public void roomMaxCheck(final String checkCardID){
        if( SharedData.mCurrentAccountNum <= 0 ) {
            return;
        }
        try {
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String content) {
                    Log.d("", "chatlist = " + content);

                    if (content != null) {
                        try {
                            JSONObject json = null;
                            json = new JSONObject(content);
                            String err = APP.jsonStatusCheck(json);
                            if (err == null) {
                                //success
                                Log.d("","checkCardID = "+checkCardID);
                                JSONArray activelist = json.getJSONArray("activelist");
                                boolean findF = false;
                                boolean maxF = false;
                                for (int i = 0; i < activelist.length(); i++) {
                                    try {
                                        JSONObject jsonObject = activelist.getJSONObject(i);
                                        String cardId = ResponUtil.getJsonStringByName(jsonObject, "cardId");
                                        Log.d("", "" + cardId);
                                        if (cardId.equals(checkCardID) == true) {
                                            findF = true;
                                            String att_num = ResponUtil.getJsonStringByName(jsonObject, "att_num");
                                            if (att_num.equals("-1")) {
                                                maxF = true;
                                            } else {
                                                maxF = false;
                                            }
                                            break;
                                        }
                                    } catch (Exception e) {
                                        // A malformed entry ends the search, and the flags keep
                                        // the values they had before it.
                                        break;
                                    }
                                }

                                if (findF == false) {
                                    //もし無い場合が発生したら
                                    String title = getText(R.string.room_error_title).toString();
                                    String msg = getText(R.string.room_error_message).toString();
                                    showDialog(TAB, title, msg, "" + getResources().getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
                                } else {
                                    if (maxF == true) {
                                        if (SharedData.mTeacher != null && SharedData.mTeacher.equals("1")) {
                                            showDialog(TAB, getText(R.string.room_in_manin_title).toString(), getText(R.string.room_in_manin_admin_message).toString(), "" + getResources().getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
                                        } else {
                                            showDialog(TAB, getText(R.string.room_in_manin_title).toString(), getText(R.string.room_in_manin_message).toString(), "" + getResources().getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
                                        }
                                    } else {
                                        //ok
                                        SharedData.jumpRoomID = checkCardID;
                                        // Set before opening the WebView screen, so the new
                                        // WebView survives tab switches until back is pressed.
                                        SharedData.moveGoToRoomWebViewF = true;
                                        APP.roomWebViewDestroy();
                                        TAB.openFragment(R.layout.fragment_room_webview);
                                    }
                                }
                            } else {
                                String title = getText(R.string.room_error_title).toString();
                                String msg = getText(R.string.room_error_message).toString();
                                //jsonstatus
                                showDialog(TAB, title, msg, "" + getResources().getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
                            }
                        } catch (Exception e) {
                            String title = getText(R.string.room_error_title).toString();
                            String msg = getText(R.string.room_error_message).toString();
                            //json parse
                            showDialog(TAB, title, msg, "" + getResources().getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
                        }
                    }
                }

                // When the check request fails, the room opens anyway, and the WebView's own error
                // handling covers a room that cannot be reached.
                @Override
                public void onFailed(String str) {
                    SharedData.jumpRoomID = checkCardID;
                    SharedData.moveGoToRoomWebViewF = true;
                    APP.roomWebViewDestroy();
                    TAB.openFragment(R.layout.fragment_room_webview);
                }
            };
            String cardlist = "";
            try {
                ArrayList<JSONObject> roomList = APP.dbmSelectRoomTable();
                if (roomList != null) {
                    for (int i = 0; i < roomList.size(); i++) {
                        cardlist += ResponUtil.getJsonStringByName(roomList.get(i), "cardid");
                        if (i != (roomList.size() - 1)) {
                            cardlist += ",";
                        }
                    }
                }
            } catch (Exception e) {

            }
            Log.d("", "roomMaxCheck22");
            Log.d("", "cardlist22 = " + cardlist);
            APP.api_chatList(cardlist, handler);
        } catch (Exception e) {
        }
    }

    /**
     * Cancelling any dialog from this fragment needs no action.
     */
    @Override
    public void onMyDialog2Cancelled( int req, Bundle extras ) {
    }

}
