/*
 * Shows the splash screen, starts the startup requests through the ResponApp object and then opens
 * TabActivity. A Timer ticks every 500 ms and posts each tick to a main-thread Handler, which
 * counts TimerCount down or jumps to zero once the app reports ready. checkCount records how many
 * startup requests were started, and the tick waits for that many loaded items. A deep-link intent
 * is parsed into SharedData and saved to preferences. onResume either opens the store page or
 * finishes the splash when the user comes back to it.
 */
package jp.welvatro.respon;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.Timer;
import java.util.TimerTask;

import jp.welvatro.respon.common.SharedData;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static handles to this instance and the application, which the timer runnables use to start
     * TabActivity.
     */
    static SplashActivity ACT;
    static ResponApp APP;
    Handler mHandler;

    Timer splashTimer = null;
    /**
     * TimerCount is the number of remaining 500 ms ticks, and checkCount is how many startup
     * requests were started, from 0 to 2.
     */
    int TimerCount = 0;
    int checkCount = 0;
    DialogFragment mDialog;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // コンテキストの取得
        APP = (ResponApp) this.getApplication();
        ACT = this;

        APP.getLogSharedNewsF();

        setContentView(R.layout.activity_splash);

        ActionBar ab = getSupportActionBar();
        ab.hide();

        // Forty ticks give a wait of at most about 20 seconds. A failed version check or no
        // network cuts it to one tick, so the app moves on after about 600 ms.
        TimerCount = 40;
        if (APP.checkNetwork()) {

            if (!APP.checkAppVersion(this)){
                TimerCount = 1;
            }

            if (APP.isWelvatroLogin()) {

                if (APP.getNewsRequest(this)) {
                    checkCount++;
                }

                if (APP.getPreparedEntityRequest()) {
                    checkCount++;
                }

            }
            // If the version check cut the wait but requests are in flight, the full wait is
            // restored so the readiness check can still end it early.
            if (TimerCount==1 && checkCount>=1) {
                TimerCount = 40;
            }
        } else {
            TimerCount = 1;
        }

        // The Handler is created on the main thread in onCreate, so posts from the Timer thread
        // run on the UI thread.
        mHandler = new Handler();
        splashTimer = new Timer();
        splashTimer.schedule(new checkTimerTask(), 500, 500);

        getIntentData();

    }


    @Override
    public void onResume() {
        super.onResume();
        debug("Activity onResume");
        // The first resume marks the intent with finish=1, and a later resume, such as returning
        // from TabActivity, finishes the splash.
        Intent intent = getIntent();
        // The flag is cleared before use, so the store page opens once per time the flag is set.
        if(SharedData.mVerupMarketJumpF){
            SharedData.mVerupMarketJumpF = false;
            // マーケットのアプリページを開く
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=jp.welvatro.respon"));
            startActivity(marketIntent);
        } else {
            if(intent!=null) {
                if (intent.getIntExtra("finish", 0) == 1) {
                    finish();
                } else {
                    intent.putExtra("finish", 1);
                }
            }
        }
    }

    /**
     * Homeが押された時
     */
    @Override
    public void onUserLeaveHint() {
        // APP is static and assigned in onCreate, so the check covers a call that comes before
        // onCreate.
        if (APP != null) {
            APP.onUserLeaveHint();
        }
    }


    /**
     * 終了時
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ACT is cleared only when it still points to this instance, so a newer splash stays
        // reachable.
        if (ACT == this) {
            ACT = null;
        }
        // The timer may already be cancelled or null; exceptions here are ignored so
        // APP.onTerminate still runs.
        try{
            splashTimer.cancel();
            splashTimer = null;
        }catch (Exception e){

        }
        if (APP != null) {
            APP.onTerminate();
        }
    }


//　************************************************************
    /**
     * デバッグ
     */
    private static void debug(final String message) {
        if (SharedData.DEBUG) Log.d("Respon SplashActivity", message);
    }
    //***************************************************************
    //    リソースのフック
    //***************************************************************
    @Override
    public Resources getResources() {
        // Below API 25 the resources are wrapped so one system boolean can be overridden; newer
        // versions use the normal resources.
        if(Build.VERSION.SDK_INT<25) {
            return new ResourceFix(super.getResources());
        } else {
            return super.getResources();
        }
    }

    /**
     * Reports the framework bool split_action_bar_is_narrow as true; every other id, and the case
     * where the lookup finds nothing, falls back to the real value.
     */
    private class ResourceFix extends Resources {
        private int targetId = 0;
        ResourceFix(Resources resources) {
            super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
            targetId = Resources.getSystem().getIdentifier("split_action_bar_is_narrow", "bool", "android");
        }

        @Override
        public boolean getBoolean(int id) throws NotFoundException {
            return ((targetId == id) || super.getBoolean(id));
        }
    }

    /********************************************************************/
    /**
     * Intent情報の取得
     */
    public void getIntentData(){

        // Parses a view intent of the form prefix/open/url/code and stores the url and code in
        // SharedData. The saved preference value is url/code/current millis.
        try{
            // Intent の取得
            SharedData.mUriSchemeAlert = false;
            SharedData.mUriSchemeCode = "";
            Intent intent;
            Log.d("", "***************************************************"+ "SplashActivity");
            intent = this.getIntent();
            if(intent!=null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    Uri uri = intent.getData();
                    Log.d("", "" + uri);

                    if (uri != null && uri.toString().startsWith("asahinetrespon://asahinet/")){

                        String schemeData = uri.toString();
                        schemeData = schemeData.replaceAll("asahinetrespon://asahinet/","");
                        // After the prefix is removed, "open/abc/123" splits to
                        // ["open","abc","123"] with chk 0, while "/open/abc/123" gives a leading
                        // "" and chk 1.
                        String[] schemes = schemeData.split("/");
                        Log.d("", ""+ schemes.length);
                        int chk = 0;
                        if(schemes[0].equals("")){
                            chk = 1;
                        }
                        // At least three parts after the offset are needed; for "/open/abc/123"
                        // that means length 4, so URL "abc" and code "123" are saved.
                        if(schemes.length>=chk + 3) {
                            if (schemes[chk].equals("open")) {
                                SharedData.mUriSchemeURL = "" + schemes[chk + 1];
                                SharedData.mUriSchemeCode = "" + schemes[chk + 2];
                                //取得したものを保存
                                APP.setPrefsData("openmanaba_autocode", ""
                                        + SharedData.mUriSchemeURL
                                        + "/"
                                        + SharedData.mUriSchemeCode
                                        + "/"
                                        + System.currentTimeMillis());
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            debug("" + e.toString());
        }
    }

    /**
     * Runs on the Timer's background thread and does all its work on the main thread through
     * mHandler.
     */
    public class checkTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    debug("App status="+ APP.getAppStatus() + " data="+ APP.countInitData());
                    // Readiness is app status 1 with at least checkCount items loaded; with
                    // checkCount 0, a status of 1 alone ends the wait.
                    if(APP.getAppStatus()== 1 && APP.countInitData()>=checkCount){
                        TimerCount=0;
                    }
                    TimerCount--;
                    if (TimerCount<=0) {
                        // TabActivity starts 100 ms later, which is before the next 500 ms tick.
                        // Cancelling the timer then stops further ticks from launching it again.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    Intent in = new Intent(ACT, TabActivity.class);
                                    ACT.startActivity(in);
                                    if (splashTimer != null) {
                                        splashTimer.cancel();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }, 100);
                    }
                }
            });
        }
    }


}
