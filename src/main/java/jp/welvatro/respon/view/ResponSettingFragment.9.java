package jp.welvatro.respon.view;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import java.util.TimerTask;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import org.json.JSONObject;

public class ResponSettingFragment extends Fragment
        implements View.OnClickListener, ASDialogFragment.OnASDialogListener, NetworkCallbackListener {
    static ResponApp APP = null;
    static TabActivity TAB = null;
    public View rootView = null;
    Handler mHandler = null;
    public boolean IconReadF = false;
    int screenWidth = 0;
    int iconLayoutTYPE = 1;
    boolean iconLayoutF = false;

    /**
     * Callable from JavaScript once this object is registered with a WebView.
     */
    @JavascriptInterface
    public void hogeToast() {
        showDialog(TAB,
                "java script test",
                "hoge", getText(R.string.dialog_btn_ok).toString(),
                null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
    }


    void setTimerTask() {
    }

    void stopTimerTask() {

    }

    // Steps the icon height toward its target size on each tick
    public class iconTimerTask extends TimerTask {
        @Override
        public void run() {
            // A TimerTask runs on a timer thread, so the view changes are posted through mHandler
            // to run on that handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ticks do nothing once iconLayoutF is cleared; this task never cancels
                    // itself.
                    if (iconLayoutF) {
                        if (rootView == null) return;

                        ImageView iconView = rootView.findViewById(R.id.setting_imageB2);
                        ViewGroup.LayoutParams iconSize = iconView.getLayoutParams();

                        // Type 0 shrinks the icon to a third of screenWidth in 200-pixel steps and
                        // clamps the last step. For example, at width 1080 the height goes 900,
                        // 700, 500, then 360.
                        if (iconLayoutTYPE == 0) {
                            Log.d("", "aa" +iconSize.height + "," + screenWidth);
                            IconReadF = false;
                            if (iconSize.height > screenWidth / 3) {
                                iconSize.height -= 200;

                                if (iconSize.height <= screenWidth / 3) {
                                    iconSize.height = screenWidth / 3;
                                    iconLayoutF = false;
                                }
                            } else {
                                iconSize.height = screenWidth / 3;
                                iconLayoutF = false;
                            }
                            // Changed params take effect only when they are set back on the view.
                            iconView.setLayoutParams(iconSize);

                        } else {
                            Log.d("", "bb" +iconSize.height + "," + screenWidth);
                            IconReadF = false;
                            // Grows the icon to screenWidth in 200-pixel steps and clamps the last
                            // step. For example, at width 1080 the height goes 360, 560, 760, 960,
                            // then 1080.
                            if (iconSize.height < screenWidth) {
                                iconSize.height += 200;

                                if (iconSize.height >= screenWidth) {
                                    iconSize.height = screenWidth;
                                    iconLayoutF = false;
                                }
                            } else {
                                iconSize.height = screenWidth;
                                iconLayoutF = false;
                            }
                            iconView.setLayoutParams(iconSize);
                        }
                    }
                }
            });
        }
    }

    public void userinfoAPI() {
        HttpHandler callback = new HttpHandler() {
            @Override
            public void onCompleted(String result) {
                try {
                    JSONObject jsonobject = new JSONObject(result);
                    Log.d("", "userinfoAPI = " + jsonobject);
                    if (jsonobject.has("status")) {
                        if (jsonobject.getString("status").equals("ok")) {
                            Log.d("","old = "+SharedData.mWelvatroUserId);
                            Log.d("","old = "+SharedData.mWelvatroName_jp);
                            Log.d("","old = "+SharedData.mWelvatroName_en);
                            // The names are assigned one at a time. If "screenname_en" is missing,
                            // the Japanese name has already been replaced, the exception is
                            // swallowed, and the account is not saved.
                            SharedData.mWelvatroName_jp = jsonobject.getString("screenname");
                            SharedData.mWelvatroName_en = jsonobject.getString("screenname_en");
                            // Persists the new names before setMultiUserSetting runs.
                            APP.saveUserAccount(null, SharedData.mCurrentAccountNum);
                            setMultiUserSetting();
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Failures leave the shared user data unchanged.
            @Override
            public void onFailed(String result) {
            }
        };
        APP.apiUserInfoName(callback);
    }
    public void setIconImageView() {

    }
}
