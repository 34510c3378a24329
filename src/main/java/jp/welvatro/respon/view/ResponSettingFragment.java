package jp.welvatro.respon.view;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import java.util.Timer;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.SharedData;

/*========================================================================
 * 各設定用フラグメント
 *========================================================================*/

public class ResponSettingFragment extends Fragment implements View.OnClickListener,
        ASDialogFragment.OnASDialogListener, NetworkCallbackListener {

    static ResponApp APP;
    static ResponSettingFragment MyFragment;
    static TabActivity TAB;

    String debugGitHash = "9f7ab0ac";

    boolean AUTO_LOG_SYNC_F = true;

    public View rootView = null;

    public int layoutId = 0; //表示しているフラグメントのレイアウトID

    EditText mInputEditText;
    DialogFragment mDialog;

    View mDisableButton = null;
    Handler mHandler = null;
    Handler mHandler2 = null;

    String mRegistNumber;
    int mailAddRetry = 3;
    int mailAuthRetry = 3;

    int[] accountPositionTBL = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /* ★アイコンリスト関連の変数★ */
    int ICON_BITMAP_SIZE = 800;

    ListView accountListView = null;
    SettingListviewAdapter accountSettingListviewAdapter = null;
    int selectAccountID = 0;

    public boolean resumeLock = false;
    public boolean IconListF = false;
    public boolean IconListF2 = false;
    public boolean IconReadF = false;

    int screenWidth = 0;
    int screenHeight = 0;

    /*=========================================================
     *  タブ内フラグメント表示制御
     *=========================================================*/
    public static ResponSettingFragment newInstance(int layoutId) {
        // The layout id goes into the fragment arguments, so it is still there when the fragment
        // is recreated.
        ResponSettingFragment fragment = new ResponSettingFragment();

        Bundle args = new Bundle();

        args.putInt("arg_layoutid", layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    public void openFragment(int in_layoutId) {

        // This first test looks at this fragment's own layoutId, while the branches below look at
        // the target in_layoutId.
        if (layoutId == R.layout.fragment_setting_openmanaba_profile) {

            SharedData.mResponSettingBottomBarHidden = true;
            TAB.invalidateOptionsMenu();

        } else /* リストへ遷移 */
        if ((in_layoutId == R.layout.fragment_setting_icon_list) ||
                (in_layoutId == R.layout.fragment_setting_icon_list_mini)) {
            SharedData.mResponSettingBottomBarHidden = true;
            TAB.invalidateOptionsMenu();
        } else if (in_layoutId == R.layout.fragment_setting_welvatro_info_regist) {
            SharedData.mResponSettingBottomBarHidden = true;
            TAB.invalidateOptionsMenu();
        } else /* 他の設定画面は問答無用でボトムバー表示 */
        {
            // The menu is rebuilt only when the flag actually changes from hidden to shown.
            if (SharedData.mResponSettingBottomBarHidden) {
                SharedData.mResponSettingBottomBarHidden = false;
                TAB.invalidateOptionsMenu();
            }
        }

        FragmentManager manager = TAB.getSupportFragmentManager();
        // This flag is reset every time a new screen is opened.
        moveTopMenuF = false;

        //表示中のCustomDialogを閉じて削除する
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            Fragment f = manager.getFragments().get(i);
            if (f != null) {
                try {
                    if (f instanceof CustomDialog) {
                        ((CustomDialog) f).dismiss();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.remove(f);
                        transaction.commit();
                    }
                } catch (Exception e) {
                }
            }
        }

        debug("openFragment id=" + Integer.toString(in_layoutId, 16) + " stack=" + manager.getBackStackEntryCount());

        if (mInputEditText != null) {
            APP.closeSoftKeyboard(mInputEditText);
        }

        FragmentTransaction transaction = manager.beginTransaction();
        String keyStr = Integer.toString(in_layoutId, 16);
        // The tag is the layout id in hex. For example, 0x7f0b0042 gives "tag7f0b0042".
        transaction.add(R.id.container, ResponSettingFragment.newInstance(in_layoutId), "tag" + keyStr);
        // Putting the transaction on the back stack lets popFragment return to the screen
        // underneath.
        transaction.addToBackStack(null);
        transaction.commit();

        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            Fragment f = manager.getFragments().get(i);
        }
    }

    public void popFragment() {
        try {
            FragmentManager manager = TAB.getSupportFragmentManager();
            debug("popFragment start stack=" + manager.getBackStackEntryCount());

            debug("popFragment start DEB1");

            // The last entry is never popped, so the root settings screen stays in place.
            if (manager.getBackStackEntryCount() >= 2) {
                manager.popBackStack();
            }

            // The webview screen returns early and never reaches stopTimerTask.
            if ((layoutId == R.layout.fragment_setting_webview)) {
                try {
                    // If restoring the tab action bar throws, resumeSettingFragment2 is used as
                    // the fallback.
                    TAB.setTabFragmentAactionBar();
                } catch (Exception e) {
                    TAB.resumeSettingFragment2();
                }
                debug("popFragment start DEB2");
                return;
            }

            try {
                stopTimerTask();
            } catch (Exception e) {
            }

            try {
                TAB.setTabFragmentAactionBar();
            } catch (Exception e) {
                TAB.resumeSettingFragment2();
            }
        } catch (Exception e) {
        }
    }

    boolean moveTopMenuF = false;

    /*==============================================================
     * manabaログイン用（OK時）
     *==============================================================*/
    boolean directLoginF = false;
    int directLoginUserID = 0;        //具体的に認証エラーになるアカウントを指定する用

    View.OnClickListener urlInputClick_OpenWelvatro = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mDialog != null) {
                mDialog.dismiss();

                // On OK, buttonLockF is left set while the direct login runs. Only Cancel releases
                // it here.
                if (v.getId() == R.id.positive_button) {

                    try {
                        // setMyFragment runs before MyFragment is passed to directLogin.
                        setMyFragment();
                        directLoginF = true;
                        Log.d("", layoutId + "," + directLoginF);
                        APP.directLogin(MyFragment);
                    } catch (Exception e) {
                    }
                    return;
                } else if (v.getId() == R.id.negative_button) {
                    buttonLockF = false;
                    return;
                }
            }
        }
    };

    /*==============================================================
     * manabaログイン用ダイアログボタン処理
     *==============================================================*/
    View.OnClickListener urlInputClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buttonLockF = false;
            if (mDialog != null) {
                mDialog.dismiss();

                if (v.getId() == R.id.positive_button) {
                    /* welvatro URL設定に移動 */
                    try {
                        APP.cookieManager_removeAllCookie();
                    } catch (Exception e) {
                    }
                    openFragment(R.layout.fragment_setting_welvatro_url);
                    // openFragment shows the bottom bar for the welvatro URL screen, so it is hidden
                    // again here after the call.
                    SharedData.mResponSettingBottomBarHidden = true;
                    TAB.invalidateOptionsMenu();
                }
            }
        }
    };

    /*==============================================================
     * 再認証ダイアログのボタン処理
     *==============================================================*/
    View.OnClickListener userAccountSetting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mDialog != null) {
                try {
                    mDialog.dismiss();
                    if (v.getId() == R.id.positive_button) {
                        //◎再認証
                        directLoginF = true;
                        // The re-login targets the account that is current right now.
                        directLoginUserID = SharedData.mCurrentAccountNum;
                        APP.directLogin(MyFragment);
                    }
                    if (v.getId() == R.id.negative_button) {
                        //◎キャンセル→welvatro URL設定を開く
                        SharedData.mTapListIndex = 2;
                        openFragment(R.layout.fragment_setting_welvatro_url);
                        SharedData.mResponSettingBottomBarHidden = true;
                        TAB.invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                }
            }
            // The lock is released on every path, whether or not a dialog was showing.
            buttonLockF = false;
        }
    };

    boolean buttonLockF = false;


    int nowDx = 0;
    int nowDy = 0;

    boolean openSettingIconImageF = false;

    /*========= アイコン画像拡大縮小関連（以下） =========*/
    long iconScaleTime = 0;
    float iconScaleFactor = 1.f;
    int iconImageWidth = 0;
    int iconImageHeight = 0;
    Bitmap icon2BmpDataSRC = null;
    int iconImagePosX = 0;
    int iconImagePosY = 0;

    private ScaleGestureDetector _gestureDetector;

    /* ＠アイコン画像のスケーリング設定＠ */
    private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d("", "********* Scale3");

            // This holds a time one second after the latest scale event. onScaleEnd clears it back
            // to 0.
            iconScaleTime = System.currentTimeMillis() + 1000;
            float factor = detector.getScaleFactor();
            // The detector reports the change since the last event, so it is multiplied into the
            // running factor. For example, 1.5 × 0.8 gives 1.2, and an 800 px wide image becomes
            // 960 px.
            factor = iconScaleFactor * factor;
            int wide = (int) (iconImageWidth * factor);
            int high = (int) (iconImageHeight * factor);

            //縮小しすぎ・画面幅より小さくなる場合は反映しない
            if (!(factor < 0.1f) && (wide >= screenWidth) && (high >= screenWidth)) {

                iconScaleFactor = factor;
                int x = 0;
                int y = 0;
                try {
                    ImageView imageV = (ImageView) rootView.findViewById(R.id.setting_imageE);
                    x = (int) imageV.getX();
                    y = (int) imageV.getY();
                    // Clamping x and y to 0 or less keeps the left and top edges from moving into
                    // the screen.
                    if (x > 0) {
                        x = 0;
                    }
                    if (y > 0) {
                        y = 0;
                    }
                    int dX = (wide + x);
                    int dY = (high + y);
                    // If the right edge would fall inside the screen, the image is shifted back so
                    // the edge lines up. For example, screenWidth 1080, wide 1200 and x −200 give
                    // dX 1000, so x becomes −120.
                    if (dX < screenWidth) {
                        x = screenWidth - wide;
                    }
                    if (dY < screenWidth) {
                        y = screenWidth - high;
                    }
                    imageV.layout(x, y, x + wide, y + high);
                } catch (Exception e) {
                }
            }

            Log.d("", "onScale : " + detector.getScaleFactor());
            return true;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d("", "********* Scale1");
            iconScaleTime = System.currentTimeMillis() + 1000;

            return super.onScaleBegin(detector);
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d("", "********* Scale2");
            iconScaleTime = 0;
            super.onScaleEnd(detector);
        }
    };

    /**
     * These are the length limits for the post name and the user name.
     */
    int MAX_POST_NAME_LEN = 16;
    int MAX_USER_NAME_LEN = 16;

    static int attendSyncReadCnt = 0;
    static boolean attendSyncReadF = false;
    static boolean attendSyncReadF2 = false;

    boolean UserName_NGWordF = false;
    boolean PostName_NGWordF = false;

    /* ▽出席履歴取得状況 */
    CustomLoadingDialog loading2 = null;
    CustomLoadingDialogAttendLog loading3 = null;

    boolean iconLayoutF = false;

    /*========================
     * アイコンレイアウトの種類
     *========================*/
    int iconLayoutTYPE = 1;

    long iconChangeTime = 0L;
    Timer iconTimer = null;
}
