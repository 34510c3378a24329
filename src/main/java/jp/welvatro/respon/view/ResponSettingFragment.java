/*
 * Drives the settings tab. Every settings screen is a separate instance of this one class, and the
 * layout id stored in its arguments decides which branch of onCreateView wires the view.
 * openFragment stacks screens on the container's back stack and popFragment removes them. Most
 * actions start a request through the application object, then react in HttpHandler callbacks by
 * opening ASDialogFragment dialogs, whose answers come back through onMyDialog2Succeeded keyed by
 * request number. Screens share state through static SharedData fields and the static APP, TAB and
 * MyFragment references, which each onCreateView overwrites.
 */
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
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import jp.welvatro.respon.DebugHelper;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import org.json.JSONObject;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import org.json.JSONArray;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_1;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_3;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_4;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL;
import android.widget.CheckBox;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.app.Activity;
import android.content.DialogInterface;
import jp.welvatro.respon.common.LogUtil;
import jp.welvatro.respon.common.cache.Utils;
import android.webkit.JavascriptInterface;
import java.util.TimerTask;

/*========================================================================
 * 各設定用フラグメント
 *========================================================================*/

public class ResponSettingFragment extends Fragment implements View.OnClickListener,
        ASDialogFragment.OnASDialogListener, NetworkCallbackListener {

    /**
     * Application object, cast from the activity's Application in onCreateView. Network requests,
     * preferences, account storage and cookie handling in this class all go through it.
     */
    static ResponApp APP;
    //オープンmanaba
    static ResponSettingFragment MyFragment;
    /**
     * Static, so every instance of this fragment shares the same activity and app references.
     *
     * These are static, so all instances of this fragment share the same activity and application
     * references.
     */
    static TabActivity TAB;

    String debugGitHash = "9f7ab0ac";

    // 自動ログインシンク
    boolean AUTO_LOG_SYNC_F = true;

    /** 画面への参照 */
    public View rootView = null;

    /**
     * clearTapTimer checks the current screen layout here.
     */
    // レイアウトId
    public int layoutId = 0; //表示しているフラグメントのレイアウトID

    /**
     * Text field on the current screen whose soft keyboard openFragment closes before it stacks
     * the next screen. onCreateView resets it to null, and only the email, confirmation and URL
     * screens set it again.
     */
    EditText mInputEditText;
    /** ダイアログ */
    DialogFragment mDialog;

    /**
     * Holds the one button that disableButton turned off, so enableButton can turn it back on and
     * clear the slot. If a second button is disabled first, the reference is replaced and only
     * that later button comes back.
     */
    View mDisableButton = null;
    /**
     * Created in onCreateView on the main thread with the current looper. Runnables posted to it
     * from network callbacks, the sync callbacks and the icon timer task therefore run on the UI
     * thread.
     */
    Handler mHandler = null;
    Handler mHandler2 = null;

    /**
     * Confirmation number last typed on the confirmation screen. It is stored only after
     * apiMailAuth accepts the request.
     */
    String mRegistNumber;
    /**
     * Replays left for the mail registration after the server reports the address as already
     * registered. It is set to 3 when the email screen is built. Each successful reset subtracts
     * one and replays while the result is still 0 or more, so 3 gives three replays, and the
     * fourth reset reports an error.
     */
    int mailAddRetry = 3;
    /**
     * Set to 3 on a valid mail response and decreased by one on each error response to the
     * confirmation-number check.
     */
    int mailAuthRetry = 3;

    /**
     * Slots 3 to 5 hold the list positions of the three account rows used by setCheckBoxActive.
     *
     * Row position of each block: 0/1/2 are the empty openWelvatro/account1/account2 blocks, 3/4/5
     * the same accounts when registered, 6 the policy row (FAQ is the next row), 7 the debug
     * icon-test row, and 8 the profile row. Every entry is refilled on each rebuild.
     */
    int[] accountPositionTBL = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /* ★アイコンリスト関連の変数★ */
    int ICON_BITMAP_SIZE = 800;

    /**
     * List built by setMultiUserSetting. setCheckBoxActive reads it to restyle the rows on screen
     * without rebuilding the list.
     */
    ListView accountListView = null;
    /**
     * Adapter installed by the latest setMultiUserSetting. It keeps the checkbox state for account
     * rows that are off screen.
     */
    SettingListviewAdapter accountSettingListviewAdapter = null;
    /**
     * Zero-based account index: 0 is openWelvatro, 1 and 2 are accounts 1 and 2, and -1 means no
     * account is current.
     */
    //選択中のアカウント（0始まり）
    int selectAccountID = 0;

    // onResume処理の二重実行防止ロック
    public boolean resumeLock = false;
    /**
     * One-shot guard for the icon list's first global layout pass, which makes the preview square.
     * Building the profile or icon list screen clears it again.
     */
    public boolean IconListF = false;
    public boolean IconListF2 = false;
    public boolean IconReadF = false;

    /**
     * Display width in pixels, read when the profile or icon list screen is built. The crop area
     * is a square of this side, so pinch limits, drag clamping and the final crop are all measured
     * against it.
     */
    int screenWidth = 0;
    /**
     * Display height, read only on the profile screen, where it sizes the enlarged icon.
     */
    int screenHeight = 0;

    /*=========================================================
     *  タブ内フラグメント表示制御
     *=========================================================*/
    public static ResponSettingFragment newInstance(int layoutId) {
        // The layout id is stored under arg_layoutid. onCreateView reads it back to inflate and
        // wire that screen, so the arguments must be set before the fragment is added.
        ResponSettingFragment fragment = new ResponSettingFragment();

        Bundle args = new Bundle();

        args.putInt("arg_layoutid", layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a new instance showing in_layoutId on top of the container and records it on the back
     * stack. Before that it sets the bottom bar, dismisses open CustomDialogs and closes the
     * keyboard. The bar is hidden when this instance is the profile screen or when the target is
     * an icon list or the info-registration screen. Otherwise it is shown, and the options menu is
     * invalidated only if the flag actually changed.
     */
    public void openFragment(int in_layoutId) {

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
            if (SharedData.mResponSettingBottomBarHidden) {
                SharedData.mResponSettingBottomBarHidden = false;
                TAB.invalidateOptionsMenu();
            }
        }

        FragmentManager manager = TAB.getSupportFragmentManager();
        // Opening another screen drops any pending move home that a sync finished in the
        // background had requested.
        moveTopMenuF = false;

        //表示中のCustomDialogを閉じて削除する
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            // Checks the fragments at indexes below the back-stack count and dismisses and removes
            // each CustomDialog, so a dialog from this screen does not stay over the next one. A
            // failure on one entry is swallowed and the scan goes on.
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

        // The layout id is logged in hex, the same form used for the fragment tag below.
        debug("openFragment id=" + Integer.toString(in_layoutId, 16) + " stack=" + manager.getBackStackEntryCount());

        // The keyboard is closed while its field is still attached; the new screen is added over
        // this one and does not replace it.
        if (mInputEditText != null) {
            APP.closeSoftKeyboard(mInputEditText);
        }

        // add keeps the current screen alive under the new one, so popping returns to it as it
        // was. The tag is "tag" plus the layout id in hex; a layout id of 255 would give tagff.
        FragmentTransaction transaction = manager.beginTransaction();
        String keyStr = Integer.toString(in_layoutId, 16);
        transaction.add(R.id.container, ResponSettingFragment.newInstance(in_layoutId), "tag" + keyStr);
        transaction.addToBackStack(null);
        transaction.commit();

        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            Fragment f = manager.getFragments().get(i);
        }
    }

    /**
     * Pops the top screen only while the back stack has two or more entries, so the first settings
     * screen is never removed. Afterwards the tab's action bar is restored. If that throws,
     * resumeSettingFragment2 is called instead. Every failure is swallowed.
     */
    public void popFragment() {
        try {
            FragmentManager manager = TAB.getSupportFragmentManager();
            debug("popFragment start stack=" + manager.getBackStackEntryCount());

            debug("popFragment start DEB1");

            // Example: with the main screen and a web view stacked the count is 2, and one pop
            // leaves the main screen. With a single entry nothing is popped, but the action bar is
            // still refreshed below.
            if (manager.getBackStackEntryCount() >= 2) {
                manager.popBackStack();
            }

            // The web view screen returns right after restoring the action bar and does not reach
            // stopTimerTask.
            if ((layoutId == R.layout.fragment_setting_webview)) {
                try {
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

    // 設定メイン画面戻りフラグ
    //アプリが前面にない時、後でホームへ移動するフラグ
    boolean moveTopMenuF = false;

    /*==============================================================
     * manabaログイン用（OK時）
     *==============================================================*/
    //ダイレクトログインフラグ
    boolean directLoginF = false;
    /**
     * Account number to switch to after a login that was not started with directLoginF. A value of
     * 0 or less takes the normal start path, which selects account number 1.
     */
    int directLoginUserID = 0;        //具体的に認証エラーになるアカウントを指定する用

    /**
     * Two-button dialog handler that works only while mDialog is set. The positive button makes
     * this instance the direct-login target and starts APP.directLogin. The negative button only
     * releases buttonLockF.
     */
    View.OnClickListener urlInputClick_OpenWelvatro = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mDialog != null) {
                mDialog.dismiss();

                if (v.getId() == R.id.positive_button) {

                    try {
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
        // Dialog handler that releases buttonLockF for any button. On the positive button it
        // clears cookies and opens the URL entry screen.
        @Override
        public void onClick(View v) {
            buttonLockF = false;
            if (mDialog != null) {
                mDialog.dismiss();

                if (v.getId() == R.id.positive_button) {
                    /* welvatro URL設定に移動 */
                    try {
                        // Cookies are cleared before the URL screen opens, so the web login that
                        // follows starts without the previous session. A failure here does not
                        // stop the move.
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
        // Re-authentication dialog handler. Positive runs a direct login again for the current
        // account number. Negative opens the URL entry screen for account 1 (mTapListIndex 2) and
        // hides the bottom bar. buttonLockF is released afterwards in every case.
        @Override
        public void onClick(View v) {

            if (mDialog != null) {
                try {
                    mDialog.dismiss();
                    if (v.getId() == R.id.positive_button) {
                        //◎再認証
                        directLoginF = true;
                        // The current account number is kept so that directLoginEnd switches back
                        // to this same account after a successful login.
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
            buttonLockF = false;
        }
    };

    /**
     * When true, list taps are ignored. Each handler sets it before opening a dialog, so repeated
     * taps cannot stack dialogs. Rebuilding the list clears it.
     */
    //クールドプリベント
    boolean buttonLockF = false;


    /**
     * Finger position at the previous drag event, or -1 when the next move should only record a
     * starting point. Down, up and active pinches set it back to -1.
     */
    int nowDx = 0;
    int nowDy = 0;

    // アイコン設定画面付加情報受け取り
    boolean openSettingIconImageF = false;

    /*========= アイコン画像拡大縮小関連（以下） =========*/
    long iconScaleTime = 0;
    /**
     * Scale of the picked bitmap in the crop view. Picking a picture or building the icon list
     * sets it to 1.0. When the crop is saved, view offsets are divided by it to get bitmap
     * coordinates.
     */
    float iconScaleFactor = 1.f;
    /**
     * Displayed size of the picked bitmap. After the icon list is built it is -1, which tells the
     * first drag to read the size from the image view.
     */
    int iconImageWidth = 0;
    int iconImageHeight = 0;
    /**
     * Picture picked from the grid. It is already upscaled so its shorter side is at least
     * screenWidth. It is recycled when another picture is picked and after the crop is saved.
     */
    Bitmap icon2BmpDataSRC = null;
    /**
     * Top-left corner of the picture inside the crop view. It is saved after each drag and pick so
     * the layout listener can put the view back after a layout pass.
     */
    int iconImagePosX = 0;
    int iconImagePosY = 0;

    /**
     * Created on the icon list screen and fed every touch of the touch view. Its listener updates
     * iconScaleFactor and the picture's bounds.
     */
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

            // Dragging is held off until one second after this event. The touch handler returns
            // early while the current time is below iconScaleTime.
            iconScaleTime = System.currentTimeMillis() + 1000;
            float factor = detector.getScaleFactor();
            // The detector reports the change since its previous event, so it is multiplied into
            // the stored factor. Example: stored 1.0 and a pinch of 1.2 give 1.2, and a 1080-wide
            // bitmap then spans 1296 pixels.
            factor = iconScaleFactor * factor;
            int wide = (int) (iconImageWidth * factor);
            int high = (int) (iconImageHeight * factor);

            //縮小しすぎ・画面幅より小さくなる場合は反映しない
            if (!(factor < 0.1f) && (wide >= screenWidth) && (high >= screenWidth)) {

                // Reached only when the factor is at least 0.1 and the scaled picture still covers
                // the screen-wide square. Example: a 1080-wide bitmap at 0.9 would be 972 wide, so
                // that pinch is ignored and the old factor stays.
                iconScaleFactor = factor;
                int x = 0;
                int y = 0;
                try {
                    ImageView imageV = (ImageView) rootView.findViewById(R.id.setting_imageE);
                    x = (int) imageV.getX();
                    y = (int) imageV.getY();
                    // The picture is clamped so it still covers the square. Its left and top edges
                    // may not move right of or below 0. If its right or bottom edge would fall
                    // inside the square it is pushed back. Example: 1296 wide at x -300 ends at
                    // 996, below 1080, so x becomes -216.
                    if (x > 0) {
                        x = 0;
                    }
                    if (y > 0) {
                        y = 0;
                    }
                    int dX = (wide + x);
                    int dY = (high + y);
                    if (dX < screenWidth) {
                        x = screenWidth - wide;
                    }
                    if (dY < screenWidth) {
                        y = screenWidth - high;
                    }
                    // layout() places the view directly. The layout listener on this view later
                    // puts the stored position and scale back after a layout pass.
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
            // Starts the drag hold-off as soon as the pinch begins, before the first scale event
            // arrives.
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
            // Clearing the hold-off lets the next touch drag the picture again right away.
            iconScaleTime = 0;
            super.onScaleEnd(detector);
        }
    };

    /**
     * These are the length limits for the post name and the user name.
     *
     * Limits are inclusive: a 16-character name passes, 17 is rejected.
     */
    int MAX_POST_NAME_LEN = 16;
    int MAX_USER_NAME_LEN = 16;

    /**
     * Count of onStatus progress callbacks in the current sync. It is static, so it survives the
     * fragment instance being replaced, and startSync resets it to 0 when a sync starts.
     */
    static int attendSyncReadCnt = 0;
    // 共有
    static boolean attendSyncReadF = false;
    static boolean attendSyncReadF2 = false;

    /**
     * Set when the server rejects the user name as an NG word. It stays set until the field is
     * edited, and while set it keeps the save button disabled.
     */
    boolean UserName_NGWordF = false;
    /**
     * Same as UserName_NGWordF, for the post name.
     */
    boolean PostName_NGWordF = false;

    /* ▽出席履歴取得状況 */
    CustomLoadingDialog loading2 = null;
    // 同期中のロード表示ダイアログ
    CustomLoadingDialogAttendLog loading3 = null;

    /**
     * Marks that the preview height has a new target. iconTimerTask steps the height toward it and
     * clears the flag on arrival.
     */
    boolean iconLayoutF = false;

    /*========================
     * アイコンレイアウトの種類
     *========================*/
    int iconLayoutTYPE = 1;

    /**
     * setIconLayout ignores calls until this time, one second after the last call it accepted.
     */
    long iconChangeTime = 0L;
    Timer iconTimer = null;

    /*
     * アプリ設定画面
     *
     */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout comes from the arguments and decides the branch below. Most branches also
		// register this instance with TAB.setSettingFragment under a small index. The static
		// references are refreshed first because every branch uses them.
		debug("PlaceholderFragment onCreateView");

		Bundle arg = getArguments();
		layoutId = arg.getInt("arg_layoutid");
		rootView = inflater.inflate(layoutId, container, false);
		// A newly built view lets the next onResume run its one-time refresh once more.
		resumeLock = false;


		TAB = (TabActivity)getActivity();
		APP = (ResponApp)TAB.getApplication();
		// APP.directLogin is handed MyFragment, so the most recently built screen is the one
		// passed to it.
		MyFragment = this;

		mHandler = new Handler();
		mHandler2 = new Handler();

		// Cleared so a screen without a text field does not keep the previous screen's field for
		// openFragment to act on.
		mInputEditText = null;

		// Runs before the branches below, so it sees SharedData flags such as settingURLPageF as
		// they were before this screen changes them.
		setActionBar(layoutId);

		// 登録
		if( layoutId == R.layout.fragment_setting_email ){

			mailAddRetry = 3;
			// The email screen is the root of the settings flow. The tab's record of settings
			// fragments is cleared and this one is registered at index 0.
			TAB.resetSettingFragment();
			TAB.setSettingFragment(this,0);

			Button btnSubmit = (Button) rootView.findViewById(R.id.btnSend);
			if (btnSubmit != null) {
				btnSubmit.setOnClickListener(this);
			}
			// リスト作成
			List<DefaultItemData> list = new ArrayList<DefaultItemData>();
			// Rows: 0 is the policy, 1 the FAQ and 2 the version text. Only rows 0 and 1 react to
			// taps, and both open the web view, with mTapListIndex naming the document.
			list.add(new DefaultItemData(getText(R.string.setting_welvatro_label_policy).toString(), "", false));
			list.add(new DefaultItemData(getText(R.string.setting_welvatro_label_faq).toString(), "", false));
			// リスト作成
			try {
				PackageInfo packageInfo = TAB.getPackageManager().getPackageInfo(TAB.getPackageName(), PackageManager.GET_META_DATA);
				// A non-empty DebugHelper.DebugMessage is added on a second line of the version
				// row.
				if( DebugHelper.DebugMessage != null && DebugHelper.DebugMessage.equals("") == false ) {
					list.add(new DefaultItemData("", "Version " + packageInfo.versionName + "/" + android.os.Build.MODEL + "/" + "SDK" + Build.VERSION.SDK_INT + "\n" + DebugHelper.DebugMessage, false));
				}
				else{
					list.add(new DefaultItemData("", "Version " + packageInfo.versionName + "/" + android.os.Build.MODEL + "/" + "SDK" + Build.VERSION.SDK_INT , false));
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("SAMPLE", "エラー.");
			}

			ListView pListView = (ListView) rootView.findViewById(R.id.ListView);
			if(pListView != null){
				DefaultListviewAdapter adapter = new DefaultListviewAdapter(
						rootView.getContext(),
						R.layout.default_listview_item,
						list);

				pListView.setAdapter(adapter);

				//リストビューの項目をクリックした場合の処理
				pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick( AdapterView<?> parent, View view, int position, long id) {

						if( position >= 0 && position <= 1 ){
							debug("Test onItemClick" + position);

							switch (position) {
								case 0:
									SharedData.mTapListIndex = 0;
									openFragment(R.layout.fragment_setting_webview);
									break;
								case 1:
									SharedData.mTapListIndex = 1;
									openFragment(R.layout.fragment_setting_webview);
									break;
								default:
									break;
							}
						}
					}
				});

				pListView.setFocusable(true);
			}

			mInputEditText = (EditText) rootView.findViewById(R.id.inpMail);
		}
		else
		// 確認
		if( layoutId == R.layout.fragment_setting_email2) {

			// Marks that the confirmation screen was shown. The main screen clears it when the
			// first account has no URL cookie key.
			SharedData.mSettingEmailF = 1;

			debug("PlaceholderFragment:"+"fragment_setting_email2");
			TAB.setSettingFragment(this,1);

			// The confirmation screen shows the address that the email screen sent.
			TextView tv = (TextView)rootView.findViewById(R.id.email);
			if( tv != null ){
				tv.setText(SharedData.mMailaddr);
			}

			Button btnSubmit = (Button) rootView.findViewById(R.id.btnBack);
			if (btnSubmit != null) {
				btnSubmit.setOnClickListener(this);
			}
			btnSubmit = (Button) rootView.findViewById(R.id.btnNext);
			if (btnSubmit != null) {
				btnSubmit.setOnClickListener(this);
			}
			mInputEditText = (EditText) rootView.findViewById(R.id.inpNumber);
		}
		else
		// welcome
		if( layoutId == R.layout.fragment_setting_welvatro) {

			// Entering the main screen ends any URL-page action bar state and makes this the root
			// settings fragment again.
			SharedData.settingURLPageF = false;
			TAB.resetSettingFragment();
			TAB.setSettingFragment(this,0);

			// History state is unknown (0) until historyAPI answers for this screen.
			SharedData.historyDLF = 0;
			SharedData.historyUserF = 0;
			boolean settingMoveTabForceF = false;

			// Set after a new registration. With AUTO_LOG_SYNC_F on, the sync lock dialog is
			// prepared and the history requests below are skipped. With it off the view is
			// returned as it is, before the list is built and before clearTapTimer runs.
			if( SharedData.settingMoveTabForceF == true ){

				if( AUTO_LOG_SYNC_F == true ){
					// Only creates the dialog. startSync, called from onResume, shows it.
					setLoading3();

					settingMoveTabForceF = true;
				}
				else{
					return rootView;
				}
			}

			// アカウントが
			if( SharedData.mCurrentAccountNum > 0 ){
				// The current account's stored values are loaded before the news count and the
				// list use them.
				APP.loadUserAccount(SharedData.mCurrentAccountNum);

				// 新着お知らせ登録
				SharedData.mNewNewsCount = 0;
				// Counts stored news entries newer than the last one opened. Example: mLastNewsId
				// 120 and ids 118, 121 and 125 give 2. With mLastNewsId null every entry counts,
				// and an entry whose id does not parse is skipped with a debug line.
				ArrayList<JSONObject> jsonNewsList = APP.dbmGetNewsList(true);
				if( jsonNewsList != null ){
					JSONObject jsonObjectNews = null;
					for(int iL=0; iL<jsonNewsList.size(); iL++ ) {
						jsonObjectNews = jsonNewsList.get(iL);

						try {
							long newsid = Long.parseLong(ResponUtil.getJsonStringByName(jsonObjectNews, "newsid"));
							if( SharedData.mLastNewsId == null || Long.parseLong(SharedData.mLastNewsId) < newsid ){
								SharedData.mNewNewsCount++;
							}
						}
						catch(Exception e){
							debug("CheckNewsId error="+e);
						}
					}

				}

			}

			JSONObject jsonObject = null;
			if( SharedData.mAccountList != null )  {
				// Slot 0 of the account list is the openWelvatro account. Below, only whether it
				// has a URL cookie key matters.
				jsonObject = SharedData.mAccountList.get(0);
			}

			// Committed profile values are restored from preferences only while the committed user
			// name is empty. A null preference becomes an empty string. The committed bitmap is
			// recycled and dropped at the same time.
			if( SharedData.mOpenWelvatroUserNameBASE.equals("") == true ) {
				SharedData.mOpenWelvatroUserNameBASE = APP.getPrefsData("open_welvatro_user_name", "");
				if( SharedData.mOpenWelvatroUserNameBASE == null  ) {
					SharedData.mOpenWelvatroUserNameBASE = "";
				}

				SharedData.mOpenWelvatroPostNameBASE = APP.getPrefsData("open_welvatro_post_name", "");
				if( SharedData.mOpenWelvatroPostNameBASE == null  ) {
					SharedData.mOpenWelvatroPostNameBASE = "";
				}

				SharedData.mOpenWelvatroIconName = APP.getPrefsData("open_welvatro_icon_name", "");
				if( SharedData.mOpenWelvatroIconName == null  ) {
					SharedData.mOpenWelvatroIconName = "";
				}

				try {
					if( SharedData.mOpenWelvatroIconBmpDataBASE != null ){
						SharedData.mOpenWelvatroIconBmpDataBASE.recycle();
						SharedData.mOpenWelvatroIconBmpDataBASE = null;
					}
				}
				catch(Exception e){

				}
				SharedData.mOpenWelvatroIconBmpDataBASE = null;
			}

			Log.d("","*********** user_name = " + SharedData.mOpenWelvatroUserNameBASE );

			// Every path calls setMultiUserSetting. The only difference is that mSettingEmailF,
			// set to 1 by the confirmation screen, is reset here when the first account has no
			// welvatro cookie URL.
			if( jsonObject != null && jsonObject.has("cookie_manabaurl") ) {
				if( SharedData.mCurrentAccountNum == 1 ) {
					setMultiUserSetting();
				}
				else{
					setMultiUserSetting();
				}
			}
			else{

				if (SharedData.mSettingEmailF == 1) {

					SharedData.mSettingEmailF = 0;
					setMultiUserSetting();
				} else {

					setMultiUserSetting();
				}
			}

			// History and user info are fetched only for account 1 or 2 (account numbers 2 and 3)
			// and only when no sync after registration is pending. Both callbacks rebuild the
			// list.
			if( settingMoveTabForceF == false && (SharedData.mCurrentAccountNum == 2 || SharedData.mCurrentAccountNum == 3) ){
				historyAPI();
				userinfoAPI();
			}
		}
		else
		// URL登録
		if( layoutId == R.layout.fragment_setting_welvatro_url) {

			// settingURLPageF tells setActionBar to show the URL-entry bar. It is consumed the
			// next time the bar is built.
			SharedData.settingURLPageF = true;
			TAB.setSettingFragment(this,1);

			debug("PlaceholderFragment:"+"fragment_setting_welvatro_url");
			Button btnSubmit = (Button) rootView.findViewById(R.id.btnSettingWelvatroUrlNext);
			if (btnSubmit != null) {
				btnSubmit.setOnClickListener(this);
			}

			// リスト作成
			List<DefaultItemData> list = new ArrayList<DefaultItemData>();
			// There is a single row, and a tap at any position shows the same informational
			// dialog.
			list.add(new DefaultItemData(getText(R.string.setting_welvatro_label_what_is_welvatro).toString(), "", false));

			ListView pListView = (ListView) rootView.findViewById(R.id.ListView);
			if(pListView != null){
				DefaultListviewAdapter adapter = new DefaultListviewAdapter(
						rootView.getContext(),
						R.layout.default_listview_item,
						list
				);

				pListView.setAdapter(adapter);

				//リストビューの項目をクリックした場合の処理
				final FragmentManager fm = getActivity().getSupportFragmentManager();
				pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						CustomDialog dialog = new CustomDialog(
								getText(R.string.setting_welvatro_label_what_is_welvatro).toString(),
								getText(R.string.setting_welvatro_label_what_is_welvatro_discription).toString(),
								getText(R.string.dialog_btn_ok).toString(),
								null,
								null);

						// Not cancelable, so only its OK button closes it.
						dialog.setCancelable(false);
						dialog.show(fm, "Infomation");
					}
				});

				pListView.setFocusable(true);
			}

			mInputEditText = (EditText) rootView.findViewById(R.id.inpUrl);

		}
		else
		// マナバログイン
		if( layoutId == R.layout.fragment_setting_welvatro_login) {

			// The web login also asks for the URL-page action bar and registers under index 2.
			SharedData.settingURLPageF = true;
			TAB.setSettingFragment(this,2);

			debug("PlaceholderFragment:"+"fragment_setting_welvatro_login");

			// Runs only after the URL screen stored a login server. Without one the screen stays
			// blank.
			if( SharedData.mWelvatroLoginServer != null ){

				final ProgressBar progressBar = new ProgressBar(getActivity());

				// マナバ情報初期化
				SharedData.mCookies = null;
				// Session values from a previous login are cleared, so the success test after each
				// page load sees only cookies from this login.
				SharedData.mWelvatroServer = null;
				SharedData.mWelvatroSessionid = null;
				SharedData.mWelvatroUrl = null;
				SharedData.mWelvatroService = null;
				SharedData.mWelvatroUserId = null;
				SharedData.mWelvatroName = null;
				SharedData.mWelvatroName_jp = "";
				SharedData.mWelvatroName_en = "";

				SharedData.mBahamatoken = null;
				SharedData.mWelvatroPc = null;

				// The bottom bar is hidden for the whole web login.
				SharedData.mResponSettingBottomBarHidden = true;
				TAB.invalidateOptionsMenu();

				//WebViewの設定
				final WebViewClient webViewClient = new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						debug("onPageStarted");
						progressBar.setVisibility(ProgressBar.VISIBLE);
					}
					@Override
					public void onPageFinished(WebView view, String url) {

						// Each page of the login flow ends here. Cookies for the page URL are
						// parsed every time, so values build up across pages until the success
						// test passes.
						debug("onPageFinished");

						CookieManager cookieManager = CookieManager.getInstance();
						// With no cookies at all, the page load only logs and the user stays on
						// the page.
						if( cookieManager.hasCookies() ){

							SharedData.mCookies = cookieManager.getCookie(url);
							if( SharedData.mCookies == null ){
								return;
							}

							// The cookie header is name=value pairs joined by semicolons. Example:
							// "sessionid=ab%2Fc; x=1" gives two pairs. Splitting with a limit of 2
							// keeps any '=' that belongs to the value.
							String[] strAryCookie = SharedData.mCookies.split(";");
							String[] strAryKeyValue = null;

							debug("Cookies received.");

							for(String value: strAryCookie ){

								strAryKeyValue = null;
								if( value.indexOf("=") != -1 ) {
									strAryKeyValue = value.split("=", 2);
									if( strAryKeyValue != null && strAryKeyValue.length >= 2 ) {

										try {

											// 空白・改行を除去
											if (strAryKeyValue[0].indexOf(" ") != -1) {
												// Spaces are removed from key and value, and CR and
												// LF from the value, before matching. The value of
												// every known key is URL-decoded as UTF-8, so
												// "ab%2Fc" is stored as "ab/c". A decoding failure
												// skips only that pair.
												strAryKeyValue[0] = strAryKeyValue[0].replace(" ", "");
											}

											if (strAryKeyValue[1].indexOf(" ") != -1) {
												strAryKeyValue[1] = strAryKeyValue[1].replace(" ", "");
											}

											if (strAryKeyValue[1].indexOf("\r") != -1) {
												strAryKeyValue[1] = strAryKeyValue[1].replace("\r", "");
											}

											if (strAryKeyValue[1].indexOf("\n") != -1) {
												strAryKeyValue[1] = strAryKeyValue[1].replace("\n", "");
											}

											if (strAryKeyValue[0].equals("manabaurl")) {
												debug("Cookie OK :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
												SharedData.mWelvatroUrl = URLDecoder.decode(strAryKeyValue[1], "UTF8");
											} else if (strAryKeyValue[0].equals("sessionid")) {
												debug("Cookie OK :" + strAryKeyValue[0]);
												SharedData.mWelvatroSessionid = URLDecoder.decode(strAryKeyValue[1], "UTF8");
											} else if (strAryKeyValue[0].equals("manabaservice")) {
												debug("Cookie OK :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
												SharedData.mWelvatroService = URLDecoder.decode(strAryKeyValue[1], "UTF8");
											} else if (strAryKeyValue[0].equals("manabaname")) {
												debug("Cookie OK :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
												// mWelvatroName follows the app language: the Japanese
												// cookie when mLang is "ja", the English one
												// otherwise. With mLang null it is left unset. Both
												// names are always stored in mWelvatroName_jp and
												// mWelvatroName_en.
												if (SharedData.mLang != null && SharedData.mLang.equals("ja")) {
													SharedData.mWelvatroName = URLDecoder.decode(strAryKeyValue[1], "UTF8");
												}
												SharedData.mWelvatroName_jp = URLDecoder.decode(strAryKeyValue[1], "UTF8");
											} else if (strAryKeyValue[0].equals("manabaname_en")) {
												debug("Cookie OK :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
												if (SharedData.mLang != null && SharedData.mLang.equals("ja") == false) {
													SharedData.mWelvatroName = URLDecoder.decode(strAryKeyValue[1], "UTF8");
												}
												SharedData.mWelvatroName_en = URLDecoder.decode(strAryKeyValue[1], "UTF8");
											} else if (strAryKeyValue[0].equals("manabauserid")) {
												debug("Cookie OK :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
												SharedData.mWelvatroUserId = URLDecoder.decode(strAryKeyValue[1], "UTF8");
												debug("Cookie OK :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
											} else if (strAryKeyValue[0].equals("bahamatoken")) {
												debug("Cookie OK :" + strAryKeyValue[0]);
												SharedData.mBahamatoken = URLDecoder.decode(strAryKeyValue[1], "UTF8");
											} else if (strAryKeyValue[0].equals("manabapc")) {
												debug("Cookie OK :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
												SharedData.mWelvatroPc = URLDecoder.decode(strAryKeyValue[1], "UTF8");
											} else {
												debug("Cookie NG :" + strAryKeyValue[0] + "=" + strAryKeyValue[1]);
											}
										}
										catch(Exception e){
											debug("error:"+e);
										}
									}
								}

							}

							// Login counts as successful only when the URL, PC and token cookies
							// are all present and non-empty. With only some of them the user stays
							// on the page.
							boolean urlFoundF = false;
							boolean loginSuccessF = false;

							if( SharedData.mWelvatroUrl != null && SharedData.mWelvatroUrl.length() > 0 ){
								urlFoundF = true;
							}

							// URL・PC版・トークンが揃えばログイン成功
							if( urlFoundF
									&& SharedData.mWelvatroPc != null && SharedData.mWelvatroPc.length() > 0
									&& SharedData.mBahamatoken != null && SharedData.mBahamatoken.length() > 0 ){
								loginSuccessF = true;
							}

							if( loginSuccessF == true ) {

								Uri uri = Uri.parse(url);
								// The server host is taken from the page that finished the login,
								// not from the text typed on the URL screen.
								SharedData.mWelvatroServer = uri.getHost();
								debug("mWelvatroServer :" + SharedData.mWelvatroServer);

								// Transit screen
								view.post(new Runnable(){
									@Override
									public void run() {

										openFragment(R.layout.fragment_setting_welvatro_info_regist);
									}
								});

							}
						}
						else{
							debug("Cookie is NULL.");
						}

						progressBar.setVisibility(ProgressBar.GONE);
					}
				};

				WebChromeClient webChromeClient = new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						progressBar.setProgress(newProgress);
					}
				};

				//WebViewにWebViewClientを設定
				final WebView webView = (WebView) rootView.findViewById(R.id.WebView);
				webView.setWebViewClient(webViewClient);
				webView.setWebChromeClient(webChromeClient);
				// Zoom controls are on for the login page, unlike the document web view.
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setUserAgentString(APP.getUserAgent());

				// The auto-login endpoint on the chosen server. The mail address and miasoid
				// cookies are set for this exact URL before it is loaded.
				String url = "https://"+ SharedData.mWelvatroLoginServer+ "/ct/app_autologin";
				Log.d("","autologin");

				CookieManager cookieManager = CookieManager.getInstance();
				String mailaddr = "mailaddr="+SharedData.mMailaddr;
				cookieManager.setCookie(url, mailaddr);
				Log.d("", "" + mailaddr );

				String miasoid = "miasoid="+SharedData.mMiasoid;
				cookieManager.setCookie(url, miasoid);
				Log.d("", "miasoid set" );

				cookieManager.setAcceptThirdPartyCookies(webView, true);

				webView.loadUrl(url);
			}
		}
		else
		// open welvatro name 登録
		if( layoutId == R.layout.fragment_setting_welvatro_info_regist) {

			// Registration summary screen, registered under index 3.
			TAB.setSettingFragment(this,3);

			debug("PlaceholderFragment:"+"fragment_setting_welvatro_info_regist");

			// Built only after a login produced a URL cookie. Otherwise the screen stays empty and
			// has no buttons.
			if( SharedData.mWelvatroUrl != null && SharedData.mWelvatroUrl.length() > 0  ){

				APP.saveSharedData_dummy();

				// リスト作成
				List<DefaultItemData> list = new ArrayList<DefaultItemData>();

				if( SharedData.mWelvatroUrl == null ){
					list.add( new DefaultItemData(getText(R.string.setting_welvatro_label_none).toString(), "", false));
				}
				else {
					list.add( new DefaultItemData(getText(R.string.setting_welvatro_label_system).toString(), SharedData.mWelvatroService, false));
					list.add( new DefaultItemData(getText(R.string.setting_welvatro_label_url).toString(), ""+SharedData.mWelvatroLoginServer, false));
					list.add( new DefaultItemData(getText(R.string.setting_welvatro_label_id).toString(), SharedData.mWelvatroUserId, false));
					// The name row shows the Japanese or the English name cookie, depending on the
					// app language.
					if( SharedData.isJapanese() ) {
						list.add(new DefaultItemData(getText(R.string.setting_welvatro_label_name).toString(), SharedData.mWelvatroName_jp, false));
					}
					else{
						list.add(new DefaultItemData(getText(R.string.setting_welvatro_label_name).toString(), SharedData.mWelvatroName_en, false));
					}
				}

				ListView pListView = (ListView) rootView.findViewById(R.id.ListView);
				if(pListView != null){
					DefaultListviewAdapter adapter = new DefaultListviewAdapter(
							rootView.getContext(),
							R.layout.default_listview_item,
							list
					);
					pListView.setAdapter(adapter);
				}

				final Button btnCancel = (Button) rootView.findViewById(R.id.btnSettingWelvatroInfoRegistCancel);
				final Button btnRegist = (Button) rootView.findViewById(R.id.btnSettingWelvatroInfoRegist);

				// Both buttons stay hidden until the app-info response arrives. Register appears
				// only when infoStatusCheck accepts the response. Cancel appears after any
				// response without an error status. An error status or an unparsable body shows a
				// dialog and leaves both hidden. If the request cannot be sent at all, only cancel
				// appears.
				btnCancel.setVisibility(View.GONE);
				btnRegist.setVisibility(View.GONE);

				// ネットワーク応答
				final HttpHandler httpHandler = new HttpHandler(){
					@Override
					public void onCompleted(String response){

						try {

							debug("OK." + response);
							JSONObject jsonObject = new JSONObject(response);

							// Error check
							String errorMsg = APP.jsonStatusCheck(jsonObject);
							if( errorMsg != null ){
								ResponSettingFragment.this.onError(errorMsg);
							}
							else{

								APP.setAppInfoNGCardParam(jsonObject);

								// Passing false makes infoStatusCheck store the values without
								// opening the login screen again.
								if( infoStatusCheck(jsonObject,false) == false ) {
									ResponSettingFragment.this.onError(getText(R.string.dialog_msg_offline).toString());
								}
								else{
									btnRegist.setVisibility(View.VISIBLE);
									btnRegist.setOnClickListener(ResponSettingFragment.this);
								}

								btnCancel.setVisibility(View.VISIBLE);
								btnCancel.setOnClickListener(ResponSettingFragment.this);

								APP.saveSharedData_dummy();

							}


						} catch (Exception e) {

							debug("Api error:/app/app_info:" + e);
							ResponSettingFragment.this.onError(getText(R.string.dialog_msg_offline).toString());
						}
					}

					@Override
					public void onFailed(String error){

						ResponSettingFragment.this.onError(getText(R.string.dialog_msg_offline).toString());

					}

				};

				// NG card parameters are reset before the request and filled again from its
				// response.
				APP.initNGCardParam();
				if (APP.apiAppInfo(SharedData.mWelvatroLoginServer, httpHandler) == true) {

					// 成功時挙動
					debug("App info sucess.");
				}
				else {
					// 失敗時挙動
					debug("App info failed.");
					onError(getText(R.string.dialog_msg_offline).toString());
					btnCancel.setVisibility(View.VISIBLE);

				}

			}
		}
		else
		// WebView
		if( layoutId == R.layout.fragment_setting_webview) {

			// Serves both documents. mTapListIndex 0 loads the policy and 1 the FAQ, both set by
			// the tapped list. Any other value leaves the view blank.
			TAB.setSettingFragment(this,1);
			final WebView webview = (WebView) rootView.findViewById(R.id.WebView);

			final ImageButton btnWebBack = (ImageButton) rootView.findViewById(R.id.btnWebBack);
			final ImageButton btnWebForward = (ImageButton) rootView.findViewById(R.id.btnWebForward);
			final ImageButton btnWebReload = (ImageButton) rootView.findViewById(R.id.btnWebReload);
			final ProgressBar progressBar = new ProgressBar(getActivity());

			//WebViewの設定
			final WebViewClient webViewClient = new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					debug("onPageStarted");
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}

				// The back and forward buttons are enabled at full opacity only when the page
				// history allows that move. Otherwise they are disabled at half opacity.
				@Override
				public void onPageFinished(WebView view, String url) {
					// 戻るボタン
					if( webview.canGoBack() ) {
						btnWebBack.setEnabled(true);
						btnWebBack.setAlpha(1.0f);
					}
					else{
						btnWebBack.setEnabled(false);
						btnWebBack.setAlpha(0.5f);

					}

					// 進むボタン
					if( webview.canGoForward() ) {
						btnWebForward.setEnabled(true);
						btnWebForward.setAlpha(1.0f);
					}
					else{
						btnWebForward.setEnabled(false);
						btnWebForward.setAlpha(0.5f);
					}

					progressBar.setVisibility(ProgressBar.GONE);
				}
			};

			WebChromeClient webChromeClient = new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					progressBar.setProgress(newProgress);
				}
			};

			//WebViewにWebViewClientを設定
			webview.setWebViewClient(webViewClient);
			webview.setWebChromeClient(webChromeClient);
			webview.getSettings().setBuiltInZoomControls(false);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setUserAgentString(APP.getUserAgent());


			// Each document comes in a ja and an en variant. Example: the FAQ on a non-Japanese
			// device loads SERVER_DOC_URL plus faq_en.htm.
			String loatTarget = "ja.htm";
			if( SharedData.isJapanese() == false ){
				loatTarget = "en.htm";
			}

			// 利用規約
			if( SharedData.mTapListIndex == 0 ) {

				webview.loadUrl( SharedData.SERVER_DOC_URL + "agreement_"+ loatTarget );
			}
			else
			// FAQ
			if( SharedData.mTapListIndex == 1 ) {
				webview.loadUrl( SharedData.SERVER_DOC_URL + "faq_"+ loatTarget );
			}

			//戻るボタン
			btnWebBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if( webview.canGoBack() ) {
						webview.goBack();
					}
				}
			});
			//進むボタン
			btnWebForward.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if( webview.canGoForward() ) {
						webview.goForward();
					}
				}
			});
			//リロードボタン
			btnWebReload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					webview.reload();
				}
			});

		}
		else
		// Profile
		if( layoutId == R.layout.fragment_setting_openmanaba_profile) {

			TAB.setSettingFragment(this,1);
			// The loading dialog exists only on the profile screen, so openLoading and
			// closeLoading do nothing on the other screens.
			loading2 = new CustomLoadingDialog(getActivity());

			final Button btnIconList = (Button)rootView.findViewById(R.id.btnSettingIconList);

			btnIconList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {


					// 同時に押せないようにロックをかける
					if (TAB.checkTapTime()) {
						return;
					} else {
						// A tap inside the current lock window is dropped, so the permission
						// sequence starts only once per two seconds.
						TAB.setTapTime(2000);
					}

					TAB.CheckStorePermissionSequence();

				}
			});

			final EditText editPostName = (EditText)rootView.findViewById(R.id.inpHostName);
			final EditText editUserName = (EditText)rootView.findViewById(R.id.inpUserName);
			final TextView errorPostName = (TextView)rootView.findViewById(R.id.inpHostError);
			final TextView errorUserName = (TextView)rootView.findViewById(R.id.inpUserError);

			// The fields start from the working copies, which the profile row tap on the main
			// screen reset to the committed values.
			editPostName.setText(SharedData.mOpenWelvatroPostName);
			editUserName.setText(SharedData.mOpenWelvatroUserName);

			// Clearing the NG flags and checking once here sets the save button state before the
			// first edit.
			UserName_NGWordF = false;
			PostName_NGWordF = false;
			checkSendButton();

			editPostName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

					// Each edit writes the working copy straight into SharedData and marks the
					// profile as changed, which is what allows the save button. Any NG flag on
					// this field is cleared, since the rejected text has been edited.
					SharedData.mOpenWelvatroPostName = ""+ s.toString();
					SharedData.mOpenWelvatroProfileChangeF = true;

					PostName_NGWordF = false;
					checkSendButton();

				}
			});

			editUserName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

					SharedData.mOpenWelvatroUserName = ""+ s.toString();
					SharedData.mOpenWelvatroProfileChangeF = true;

					UserName_NGWordF = false;
					checkSendButton();
				}
			});


			// キーボードの表示非表示のリスナー設定
			final LinearLayout layoutM = (LinearLayout)rootView.findViewById(R.id.rootMainView);

			// Tapping the background hides the keyboard and moves focus to the layout. That focus
			// change also triggers the text fields' focus-loss listeners.
			layoutM.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try{

						InputMethodManager inputMethodManager = (InputMethodManager) APP.getSystemService(Context.INPUT_METHOD_SERVICE);

						inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

						layoutM.requestFocus();
					}
					catch(Exception e){

					}
				}
			});

			editPostName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					// When a name field loses focus the keyboard is hidden, whatever took the
					// focus.
					if( hasFocus == false ){
						try{
							InputMethodManager inputMethodManager = (InputMethodManager) APP.getSystemService(Context.INPUT_METHOD_SERVICE);

							inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
						}
						catch(Exception e){
						}
					}

				}
			});

			editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					if( hasFocus == false ){
						try{
							InputMethodManager inputMethodManager = (InputMethodManager) APP.getSystemService(Context.INPUT_METHOD_SERVICE);

							inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
						}
						catch(Exception e){
						}
					}

				}
			});

			if( SharedData.mOpenWelvatroImageLoadF == false ) {

				SharedData.mOpenWelvatroImageLoadF = true;

				final AsyncLoaderImageView iconImage = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImage);
				if( iconImage != null ){
					String url = "https://"+ SharedData.mOpenWelvatroIconName;
					Log.d("","" + url );
					iconImage.loadImageUrl(TAB, url);
				}

				final AsyncLoaderImageView iconImageBig = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImageBig);
				if( iconImageBig != null ){
					// replaceAll takes a regular expression, so each dot in the pattern matches
					// any character, not only a literal dot.
					String url = "https://"+ SharedData.mOpenWelvatroIconName.replaceAll(".app.png",".appl.jpg");
					Log.d("","" + url );
					iconImageBig.loadImageUrl(TAB, url);
				}


			}

			// The icon list guards are cleared here too, so the next icon list screen sizes its
			// preview again.
			IconListF = false;
			IconListF2 = false;

			WindowManager wm = (WindowManager) TAB.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);

			screenWidth = size.x;
			screenHeight = size.y;

			final ImageView iconMask  = (ImageView)rootView.findViewById(R.id.IconImageMask);
			final AsyncLoaderImageView iconBig  = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImageBig);

			iconMask.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					iconMask.setVisibility(View.GONE);
					iconBig.setVisibility(View.GONE);
					return true;
				}
			});
			// 現在のレイアウトパラメータを保持する LayoutParams クラスのオブジェクトを取得
			ViewGroup.LayoutParams params = iconBig.getLayoutParams();
			// 横幅・高さを設定
			params.width = (screenWidth * 80) / 100;
			// Example: a 1080 by 1920 display makes the enlarged icon 864 by 1536, 80 percent of
			// each side.
			params.height = (screenHeight * 80) /100;
			iconBig.setLayoutParams(params);

			final AsyncLoaderImageView iconImage  = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImage);
			iconImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the small icon shows the enlarged icon over a mask, and touching
					// the mask hides both. Both handlers consume every event.
					iconMask.setVisibility(View.VISIBLE);
					iconBig.setVisibility(View.VISIBLE);
					return true;
				}
			});

		}
		else
		// Icon List
		if( layoutId == R.layout.fragment_setting_icon_list ||
			layoutId == R.layout.fragment_setting_icon_list_mini) {


			IconListF = false;
			IconListF2 = false;

			// The icon list registers under index 2.
			TAB.setSettingFragment(this,2);
			setTimerTask();

			ImageView imageB2 = (ImageView) rootView.findViewById(R.id.setting_imageB2);
			WindowManager wm = (WindowManager) TAB.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);

			// The mask bitmap is a square whose side is the display width, the same size as the
			// crop area.
			imageB2.setImageBitmap(TAB.setMaskBitmap(size.x, size.x));

			// Only the width is refreshed here. Every size on this screen is measured against it.
			screenWidth = size.x;

			// Grid cells are a quarter of the width minus 4 pixels; a width of 1080 gives 266.
			SharedData.IconSize = size.x / 4 - 4;


			// A new screen starts with no picture, at the origin and with the full-height preview.
			iconImagePosX = 0;
			iconImagePosY = 0;
			icon2BmpDataSRC = null;
			iconLayoutTYPE = 1;
			ViewTreeObserver vto0 = imageB2.getViewTreeObserver();
			vto0.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Runs once. The first layout pass sets the preview background's height to the
					// screen width, making it square.
					if (IconListF == false) {

						IconListF = true;
						ImageView i = (ImageView) rootView.findViewById(R.id.setting_imageB);
						ViewGroup.LayoutParams params = i.getLayoutParams();
						params.height = screenWidth;
						i.setLayoutParams(params);

					}
				}
			});

			ImageView image = (ImageView) rootView.findViewById(R.id.setting_imageE);
			ViewTreeObserver vto = image.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// A later layout pass undoes positions set by layout(), so each pass puts the
					// picked bitmap back at its stored position and scaled size.
					if (icon2BmpDataSRC != null) {

						ImageView i = (ImageView) rootView.findViewById(R.id.setting_imageE);
						i.setImageBitmap(icon2BmpDataSRC);
						iconImageWidth = (int) (icon2BmpDataSRC.getWidth() * iconScaleFactor);
						iconImageHeight = (int) (icon2BmpDataSRC.getHeight() * iconScaleFactor);
						i.layout(iconImagePosX, iconImagePosY, iconImageWidth + iconImagePosX + 0, iconImageHeight + iconImagePosY + 0);
						Log.d("", i.getWidth() + "," + i.getHeight());
					}

				}
			});

			GridView gv = (GridView) rootView.findViewById(R.id.gridView1);
			gv.setAdapter(TAB.getImageFileList());
			gv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int mTouchX = (int) event.getX();
					int mTouchY = (int) event.getY();

					// A touch reported above the grid's top edge, as when a drag leaves the grid
					// upward, collapses the preview to a third of the width. Returning false lets
					// the grid still scroll and handle item clicks.
					if (mTouchY < 0) {
						setIconLayout(0);
					}
					return false;
				}
			});

				gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					Log.d("", "hit grid");
					IconItem mItem = (IconItem) parent.getItemAtPosition(position);

					try {
						ImageView image = (ImageView) rootView.findViewById(R.id.setting_imageE);

						Bitmap bmpTemp = null;

						// The previous picture is recycled before the newly selected one is loaded
						// by its id.
						if( icon2BmpDataSRC != null ){
							icon2BmpDataSRC.recycle();
						}
						icon2BmpDataSRC = null;

						if (icon2BmpDataSRC == null) {
							long iResId = mItem.getID();
							icon2BmpDataSRC = TAB.getBitmapFromID2(iResId);

							int width = icon2BmpDataSRC.getWidth();
							int height = icon2BmpDataSRC.getHeight();

							Log.d("", "load ..." + width + "," + height);

							// A picture smaller than the crop square is upscaled so its shorter
							// side equals screenWidth, keeping its aspect ratio. Example: 600 by
							// 900 on a 1080 screen becomes 1080 by 1620. A picture already at
							// least that large keeps its size.
							if (width < height) {
								if (width < screenWidth) {

									int new_width = screenWidth;
									int new_height = (height * screenWidth) / width;

									// リサイズするBitmap
									bmpTemp = TAB.resizeBitmap(icon2BmpDataSRC, new_width, new_height);
									// 一度リサイズをしたBitmapをnullに(必須かは不明だけど)
									icon2BmpDataSRC.recycle();
									icon2BmpDataSRC = null;

									icon2BmpDataSRC = bmpTemp;
								}
							} else {
								if (height < screenWidth) {

									int new_width = (width * screenWidth) / height;
									int new_height = screenWidth;

									// リサイズするBitmap
									bmpTemp = TAB.resizeBitmap(icon2BmpDataSRC, new_width, new_height);
									// 一度リサイズをしたBitmapをnullに(必須かは不明だけど)
									icon2BmpDataSRC.recycle();
									icon2BmpDataSRC = null;

									icon2BmpDataSRC = bmpTemp;
								}

							}
						}

						if (icon2BmpDataSRC != null) {

							// A new picture starts at the top-left with scale 1.
							IconReadF = false;
							image.setImageBitmap(icon2BmpDataSRC);
							iconImageWidth = icon2BmpDataSRC.getWidth();
							iconImageHeight = icon2BmpDataSRC.getHeight();
							image.layout(0, 0, iconImageWidth + 0, iconImageHeight + 0);

							iconImagePosX = 0;
							iconImagePosY = 0;
							iconScaleFactor = 1.0F;

						}

						// Once a picture is loaded, the action bar's save button is enabled and
						// turned orange.
						Button actionBtn = (Button) TAB.getSupportActionBar().getCustomView().findViewById(R.id.btnActionIcon);
						if (actionBtn != null) {
							actionBtn.setTextColor(Color.parseColor("#ff8800"));
							actionBtn.setEnabled(true);
						}

						// Picking a picture expands the preview back to the full square.
						setIconLayout(1);

					} catch (Exception e) {
					}
				}
			});

			_gestureDetector = new ScaleGestureDetector(TAB, _simpleListener);
			// Scale, drag state and the document index are reset each time the icon list is built.
			iconScaleTime = 0L;
			iconScaleFactor = 1.0F;
			openSettingIconImageF = false;

			nowDx = 0;
			nowDy = 0;
			SharedData.mTapListIndex = 0;
			// -1 makes the first drag read the image view's current size.
			iconImageWidth = -1;
			iconImageHeight = -1;
			ImageView touchView = (ImageView) rootView.findViewById(R.id.setting_touchView);
			touchView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Every event goes to the scale detector first. While the hold-off from a
					// pinch is active, the drag origin is reset and the event consumed.
					_gestureDetector.onTouchEvent(event);
					if (iconScaleTime > System.currentTimeMillis()) {
						nowDx = -1;
						nowDy = -1;
						return true;
					}

					// Any touch in the crop area expands the preview back to the full square.
					setIconLayout(1);

					int mTouchX = (int) event.getX();
					int mTouchY = (int) event.getY();
					Log.d("", "img=" + mTouchX + "," + mTouchY + ",action=" + event.getAction());
					Log.d("", "img=" + (mTouchX - nowDx) + "," + (mTouchY - nowDy) + ",action=" + event.getAction());
					switch (event.getAction()) {
						// タッチした瞬間の処理
						case MotionEvent.ACTION_DOWN:
							nowDx = -1;
							nowDy = -1;
							break;
						// タッチしたまま動いた場合の処理
						case MotionEvent.ACTION_MOVE:

							ImageView imageB = (ImageView) rootView.findViewById(R.id.setting_imageB);

							// The first move after a down only records its point. Later moves
							// shift the picture by the distance since the previous event.
							if (nowDx == -1 || nowDy == -1) {

								// 初回だけ
								if (iconImageWidth == -1) {

									ImageView i = (ImageView) rootView.findViewById(R.id.setting_imageE);
									iconImageWidth = i.getWidth();
									iconImageHeight = i.getHeight();
								}

							} else {
								ImageView i = (ImageView) rootView.findViewById(R.id.setting_imageE);
								// New position = view position + finger delta. It is then clamped
								// so the picture covers the square: the left and top edges stay at
								// or beyond the square's, and the right and bottom edges may not
								// move inside it. Example: a 1620-high picture in a 1080 square
								// may take y from -540 to 0, and a drag that would give 50 stops
								// at 0.
								int posX = (int) (mTouchX - nowDx + i.getX());
								int posY = (int) (mTouchY - nowDy + i.getY());

								if (posX > imageB.getX()) {
									posX = (int) imageB.getX();
								}
								if (posY > imageB.getY()) {
									posY = (int) imageB.getY();
								}
								if (posX + i.getWidth() < imageB.getX() + imageB.getWidth()) {
									posX = imageB.getWidth() - i.getWidth();
								}
								if (posY + i.getHeight() < imageB.getY() + imageB.getHeight()) {
									posY = imageB.getHeight() - i.getHeight();
								}

								i.layout(posX, posY, i.getWidth() + posX, i.getHeight() + posY);

								Log.d("", posX + "," + posY);

								Log.d("", "i2=" + i.getWidth() + "," + i.getHeight());
								Log.d("", "i3=" + imageB.getWidth() + "," + imageB.getHeight());

								// Stored so the layout listener can put the picture back after a
								// layout pass.
								iconImagePosX = posX;
								iconImagePosY = posY;
							}

							nowDx = mTouchX;
							nowDy = mTouchY;

							break;
						// 指が離れた時
						case MotionEvent.ACTION_UP:
							nowDx = -1;
							nowDy = -1;
							break;

					}

					return true;
				}

			});
		}

		// State 0 marks the call made when the view is created.
		clearTapTimer(0);
		return rootView;
	}

    /*
     * Profile settings screen. It loads and edits the user name, post name and icon. Each field has a
     * working copy (mOpenWelvatroUserName, mOpenWelvatroPostName, mOpenWelvatroIconBmpData) and a committed
     * copy whose name ends in BASE. Failed or finished loads copy the committed values back into the
     * working ones.
     */
    private void openLoading() {
        debug("openLoading");
        if (loading2 != null)
            loading2.show();
    }

    private void closeLoading() {
        debug("closeLoading");
        if (loading2 != null)
            loading2.dismiss();
    }

    /**
     * Switches the preview between a third of the screen width (type 0) and the full width (any
     * other type). A call within one second of the last accepted one is ignored. A call naming the
     * current type only restarts that one-second window. Example: a width of 1080 makes the
     * collapsed preview 360 high.
     */
    public void setIconLayout(int type) {
        try {
            if (iconChangeTime > System.currentTimeMillis()) {
                return;
            }
            iconChangeTime = System.currentTimeMillis() + 1000;
            if (type == iconLayoutTYPE) {
                return;
            }

            iconLayoutTYPE = type;
            ImageView iv1 = (ImageView) rootView.findViewById(R.id.setting_imageB2);
            ViewGroup.LayoutParams lp = iv1.getLayoutParams();
            if (type == 0) {
                IconReadF = false;
                lp.height = screenWidth / 3;
                iv1.setLayoutParams(lp);
                iconLayoutF = true;
            } else {
                IconReadF = false;
                lp.height = screenWidth;
                iv1.setLayoutParams(lp);
                iconLayoutF = true;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Shows one status per name field. The action bar's save button is enabled only when the
     * profile was edited and both names are non-empty, at most 16 characters and not flagged as NG
     * words. For each field the messages take priority in this order: NG word, empty, too long.
     * Example: a 17-character post name shows the length message and disables the button.
     */
    public void checkSendButton() {
        TextView tv1 = (TextView) rootView.findViewById(R.id.inpHostError);
        TextView tv2 = (TextView) rootView.findViewById(R.id.inpUserError);
        boolean btnF = true;

        if (SharedData.mOpenWelvatroProfileChangeF == false) {
            btnF = false;
        }

        if (PostName_NGWordF == true) {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(getText(R.string.setting_profile_error_message2).toString());
            btnF = false;
        } else if (SharedData.mOpenWelvatroPostName.length() <= 0) {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(getText(R.string.setting_profile_error_message4).toString());
            btnF = false;
        } else if (SharedData.mOpenWelvatroPostName.length() <= MAX_POST_NAME_LEN) {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText("");
        } else {
            tv1.setText(getText(R.string.setting_profile_error_message1).toString());
            tv1.setVisibility(View.VISIBLE);
            btnF = false;
        }

        if (UserName_NGWordF == true) {
            tv2.setText(getText(R.string.setting_profile_error_message2).toString());
            tv2.setVisibility(View.VISIBLE);
            btnF = false;
        } else if (SharedData.mOpenWelvatroUserName.length() <= 0) {
            tv2.setText(getText(R.string.setting_profile_error_message4).toString());
            tv2.setVisibility(View.VISIBLE);
            btnF = false;
        } else if (SharedData.mOpenWelvatroUserName.length() <= MAX_USER_NAME_LEN) {
            tv2.setText("");
            tv2.setVisibility(View.VISIBLE);
        } else {
            tv2.setText(getText(R.string.setting_profile_error_message1).toString());
            tv2.setVisibility(View.VISIBLE);
            btnF = false;
        }

        // The button is in the custom action bar view that setActionBar set for the profile
        // screen. When it is absent, the button is left as it is.
        Button btnP = (Button) TAB.getSupportActionBar().getCustomView().findViewById(R.id.btnActionProfile);

        if (btnP != null) {
            if (btnF) {
                btnP.setTextColor(Color.parseColor("#ff8800"));
                btnP.setEnabled(true);
            } else {
                btnP.setEnabled(false);
                btnP.setTextColor(Color.parseColor("#FFD9B2"));
            }
        }
    }

    /**
     * First step of loading the profile. It fetches the user's screen name, commits it and stores
     * it, then goes on through requestTrialCourse(0), getCourseInfo and getCourseIcon. On failure
     * the working values are reset to the committed ones and the profile screen is opened anyway.
     */
    public void getUserInfo() {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);
                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey == null) {
                        SharedData.mOpenWelvatroUserNameBASE = json.getString("screenname");
                        APP.setPrefsData("open_welvatro_user_name", SharedData.mOpenWelvatroUserNameBASE);
                        // On success the chain goes on and this callback returns. The reset below
                        // runs only on error.
                        requestTrialCourse(0);
                        return;
                    }else {
                        onError(getText(R.string.dialog_msg_offline).toString());
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }

                // The working copies go back to the committed values. A changed icon bitmap is
                // recycled first, because the committed one replaces it.
                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }

            @Override
            public void onFailed(String html) {
                onError(getText(R.string.dialog_msg_offline).toString());

                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }
        };

        //Tapボタン無効時間
        TAB.setTapTime(2000);

        // If the request cannot be sent, the error is shown and the main list is rebuilt instead
        // of opening the profile.
        if (APP.apiUserInfo(hh)) {
            debug("Send mail sucess.");
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());

            setMultiUserSetting();
        }
    }

    /**
     * First step of saving. It sends the new user name. On success the name is committed and
     * stored, mChangeProfileF is set for the main screen's onResume, and requestTrialCourse(1)
     * goes on with the post name. An NGWords error flags the user name and shows a dialog. Other
     * errors show the offline message.
     */
    public void setUserInfoEdit(String username) {
        //Tapボタン無効時間
        TAB.setTapTime(2000);

        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    closeLoading();
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);

                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey != null) {
                        if (errorkey.equals("NGWords")) {
                            UserName_NGWordF = true;
                            showDialog(
                                    TAB,
                                    null,
                                    getText(R.string.setting_profile_error_message2).toString(),
                                    getText(R.string.dialog_btn_ok).toString(),
                                    null,
                                    ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL
                            );

                            // Re-evaluating disables the save button and shows the NG-word message
                            // under the user name.
                            checkSendButton();

                        } else {
                            onError(getText(R.string.dialog_msg_offline).toString());
                        }
                    } else {
                        SharedData.mOpenWelvatroUserNameBASE = SharedData.mOpenWelvatroUserName;
                        APP.setPrefsData("open_welvatro_user_name", SharedData.mOpenWelvatroUserNameBASE);
                        SharedData.mChangeProfileF = true;
                        requestTrialCourse(1);
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }
            }

            @Override
            public void onFailed(String html) {
                closeLoading();
                onError(getText(R.string.dialog_msg_offline).toString());
            }
        };

        // The loading dialog opens only when the request was sent, and each callback closes it.
        if (APP.apiUserInfoEdit(username, hh)) {
            openLoading();
            debug("Send mail sucess.");
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    /**
     * Loads the post name from the course with this oid, commits it, stores it and finishes
     * through getCourseIcon. Every failure path resets the working copies and opens the profile
     * screen, as getUserInfo does.
     */
    public void getCourseInfo(String oid) {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);
                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey == null) {
                        SharedData.mOpenWelvatroPostNameBASE = json.getJSONObject("courseinfo").getString("nameloc");
                        APP.setPrefsData("open_welvatro_post_name", SharedData.mOpenWelvatroPostNameBASE);

                        //ここにアイコンの読み込みを入れる
                        getCourseIcon(oid);

                        return;
                    }else  {
                        onError(getText(R.string.dialog_msg_offline).toString());
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }

                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }

            @Override
            public void onFailed(String html) {
                onError(getText(R.string.dialog_msg_offline).toString());

                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }
        };

        if (APP.apiCourseInfo(oid, hh)) {
            debug("Send mail sucess.");
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());

            SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
            SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
            if (SharedData.mOpenWelvatroIconChangeF == true) {
                try {
                    if (SharedData.mOpenWelvatroIconBmpData != null) {
                        SharedData.mOpenWelvatroIconBmpData.recycle();
                        SharedData.mOpenWelvatroIconBmpData = null;
                    }
                } catch (Exception e) {
                }
            }
            SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

            //通信が完了したら、画面を再生成する。
            openFragment(R.layout.fragment_setting_openmanaba_profile);

            SharedData.mResponSettingBottomBarHidden = true;
            TAB.invalidateOptionsMenu();
        }
    }

    /**
     * Last step of loading. It copies the committed values into the working ones and opens the
     * profile screen, which then shows them.
     */
    public void getCourseIcon(String oid) {

        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
        if (SharedData.mOpenWelvatroIconChangeF == true) {
            try {
                if (SharedData.mOpenWelvatroIconBmpData != null) {
                    SharedData.mOpenWelvatroIconBmpData.recycle();
                    SharedData.mOpenWelvatroIconBmpData = null;
                }
            } catch (Exception e) {
            }
        }
        SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

        //通信が完了したら、画面を再生成する。
        openFragment(R.layout.fragment_setting_openmanaba_profile);

        SharedData.mResponSettingBottomBarHidden = true;
        TAB.invalidateOptionsMenu();
    }

    /**
     * Second step of saving. It sends the post name and commits it on success. If the icon
     * changed, the icon is written locally, the change flag is cleared and setCourseInfoIcon
     * follows. Otherwise the saved dialog appears, and its OK returns through userProfileSave. An
     * NGWords error flags the post name.
     */
    public void setCourseInfoEdit(String oid, String postname) {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    closeLoading();
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);

                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey != null) {
                        if (errorkey.equals("NGWords")) {
                            PostName_NGWordF = true;
                            showDialog(
                                    TAB,
                                    null,
                                    getText(R.string.setting_profile_error_message2).toString(),
                                    getText(R.string.dialog_btn_ok).toString(),
                                    null,
                                    ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL
                            );

                            checkSendButton();

                        } else {
                            onError(getText(R.string.dialog_msg_offline).toString());
                        }
                    } else {
                        SharedData.mOpenWelvatroPostNameBASE = SharedData.mOpenWelvatroPostName;

                        //Tapボタン無効時間
                        TAB.setTapTime(2000);

                        // A changed icon gets the longer 10-second tap lock, because another
                        // request follows.
                        if (SharedData.mOpenWelvatroIconBmpData != null && SharedData.mOpenWelvatroIconChangeF == true) {
                            //Tapボタン無効時間
                            TAB.setTapTime(10000);

                            // Save the changed icon bitmap locally before uploading it
                            APP.setPrefsData("open_welvatro_icon_file", "1");
                            TAB.savePng(SharedData.mOpenWelvatroIconBmpData);
                            TAB.loadPng();
                            // Clearing the flag before the request means a later cancel on the
                            // main screen will not recycle this bitmap.
                            SharedData.mOpenWelvatroIconChangeF = false;

                            byte[] bb = {0, 1, 2, 3};
                            setCourseInfoIcon(oid, bb);
                        } else {
                            showDialog(
                                    TAB,
                                    null,
                                    getText(R.string.setting_profile_send_message).toString(),
                                    getText(R.string.dialog_btn_ok).toString(),
                                    null,
                                    ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userProfileSave
                            );
                        }
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }
            }

            @Override
            public void onFailed(String html) {
                closeLoading();
                onError(getText(R.string.dialog_msg_offline).toString());
            }
        };

        if (APP.apiCourseInfoEdit(oid, postname, hh)) {
            debug("Send mail sucess.");
            openLoading();
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    /**
     * Last step of a save that includes a new icon. On success the committed bitmap is replaced by
     * the working one, the old committed bitmap is recycled, and the saved dialog is shown.
     */
    public void setCourseInfoIcon(String oid, byte[] bb) {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    closeLoading();
                    Log.d("", "OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);

                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey != null) {
                        onError(getText(R.string.dialog_msg_offline).toString());

                    } else {
                        //Tapボタン無効時間
                        TAB.setTapTime(2000);

                        try {
                            if (SharedData.mOpenWelvatroIconBmpDataBASE != null) {
                                SharedData.mOpenWelvatroIconBmpDataBASE.recycle();
                                SharedData.mOpenWelvatroIconBmpDataBASE = null;
                            }
                        } catch (Exception e) {
                        }
                        // From here the working and committed references point to the same bitmap.
                        SharedData.mOpenWelvatroIconBmpDataBASE = SharedData.mOpenWelvatroIconBmpData;

                        showDialog(
                                TAB,
                                null,
                                getText(R.string.setting_profile_send_message).toString(),
                                getText(R.string.dialog_btn_ok).toString(),
                                null,
                                ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userProfileSave
                        );
                    }
                } catch (Exception e) {
                    Log.d("", "******************************* error");
                    onError(getText(R.string.dialog_msg_offline).toString());
                }
            }

            @Override
            public void onFailed(String html) {
                Log.d("", "******************************* error2 " + html);
                closeLoading();
                onError(getText(R.string.dialog_msg_offline).toString());
            }
        };

        if (APP.apiCourseInfoIcon(oid, bb, hh)) {
            debug("Send mail sucess.");
            openLoading();
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    /*
     * ResponSettingFragment
     * ＜画面概要＞
     * 設定画面
     *
     */
    /***
     *ライフサイクル処理
     *****/

    /** onResume */
    @Override
    public void onResume() {
        // The refresh is posted to mHandler so it runs after the current lifecycle callbacks. A
        // pending move home comes first, then the return from the icon image, then the one-time
        // refresh guarded by resumeLock. clearTapTimer(1) runs unless one of the first two steps
        // returned.
        super.onResume();
        debug("onResume " + Integer.toString(layoutId, 16));
        Log.d("", "onResume ++++ ");

        // 画面状態の更新はハンドラ経由で行う
        mHandler.post(new Runnable(){
            public void run() {
                debug("******************** onResume");

                // トップのタブへ強制移動
                if(layoutId == R.layout.fragment_setting_welvatro && moveTopMenuF) {
                    // Set when a sync finished while the app was in the background. The move home
                    // happens now that the main screen is visible again.
                    moveTopMenuF = false;
                    Log.d("", "move!!!");
                    TAB.moveTabForce(0);
                    return;
                }

                // アイコン設定画面付加情報受け取り
                if(openSettingIconImageF) {
                    openSettingIconImageF = false;
                    ResponSettingFragment.this.setIconImageView();
                    return;
                }

                // 二重起動防止のためのロック
                if (resumeLock == false) {
                    // resumeLock stays set until the next onCreateView, so returning to this
                    // screen later does not repeat the block below.
                    resumeLock = true;

                    if(layoutId == R.layout.fragment_setting_openmanaba_profile) {
                        // オープンマナバ登録画面

                        // 下部タブバーは非表示
                        SharedData.mResponSettingBottomBarHidden = true;
                        TAB.invalidateOptionsMenu();
                        // 送信ボタンの状態を確認
                        mHandler.post(new Runnable() {
                            public void run() {
                                ResponSettingFragment.this.checkSendButton();
                            }
                        });

                        // アイコン画像の確認
                        if(SharedData.mOpenWelvatroIconBmpData != null) {
                            // アイコン画像をセットする
                            AsyncLoaderImageView icon = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImage);
                            // A locally picked icon replaces the remote images. A circular copy
                            // goes into the small view and the full bitmap into the large one.
                            if(icon != null) {
                                Bitmap circle_bitmap = TAB.setCircleBitmap(SharedData.mOpenWelvatroIconBmpData);
                                if(circle_bitmap != null) {
                                    icon.setImageBitmap(circle_bitmap);
                                }
                            }

                            // 大きいアイコン画像をセットする
                            AsyncLoaderImageView icon2 = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImageBig);
                            if(icon2 != null) {
                                icon2.setImageBitmap(SharedData.mOpenWelvatroIconBmpData);
                            }
                        }
                    } else if (layoutId == R.layout.fragment_setting_icon_list ||
                            layoutId == R.layout.fragment_setting_icon_list_mini ||
                            layoutId == R.layout.fragment_setting_icon_image) {
                        // とくになにもしない
                    } else if(layoutId == R.layout.fragment_setting_welvatro) {
                        // 設定画面
                        debug("******************** onResume fragment_setting_welvatro");

                        // Runs after a new registration. It clears room, notification and GP
                        // state, goes home when auto sync is off, and starts a room check plus
                        // news for account 1 when online and logged in. When auto sync is on it
                        // starts the log sync. Without auto sync it returns here and skips the
                        // action bar refresh.
                        if(SharedData.settingMoveTabForceF) {
                            // 各種状態をリセットする
                            try {
                                SharedData.settingMoveTabForceF = false;
                                SharedData.moveGoToRoomWebViewF = false;
                                SharedData.roomCheckF = false;
                                APP.roomWebViewDestroy2(false);
                                enableButton();
                                SharedData.mResponSettingBottomBarHidden = false;
                                SharedData.mGPLoadF = false;
                                SharedData.appInfoServerAddressCheckTime = 0;
                                SharedData.appInfoServerAddressCheckTime2 = 0;
                                try {
                                    APP.cancelLocalNotificationTAG();
                                } catch(Exception ee) {}
                                if(AUTO_LOG_SYNC_F == false) {
                                    SharedData.mNewRoomCount = 0;
                                    SharedData.roomCheckF = false;
                                    TAB.moveTabForce(0);
                                }
                                TAB.resetTitleBarCount();

                                if(APP.checkNetwork()) {
                                    if(APP.isWelvatroLogin()) {
                                        APP.getPreparedEntityRequest();
                                        APP.newsAppLoadF = false;
                                        TAB.roomCheck();
                                        // ニュース取得リクエスト
                                        if (SharedData.mCurrentAccountNum == 1) {
                                            APP.getNewsRequest(TAB);
                                        }
                                    }
                                }

                                if(AUTO_LOG_SYNC_F) {
                                    startSync();
                                }
                            }
                            catch(Exception e) {
                            }

                            if(AUTO_LOG_SYNC_F == false) return;
                        }

                        // プロファイル切替完了時の処理
                        if(SharedData.mChangeProfileF) {
                            // A finished profile save rebuilds the list so the new names appear.
                            SharedData.mChangeProfileF = false;
                            ResponSettingFragment.this.setMultiUserSetting();
                        }

                        if(SharedData.mCurrentAccountNum > 0) {
                            // 切替先のユーザ設定を読み込む
                            APP.loadUserAccount(SharedData.mCurrentAccountNum);

                            // 最新ニュースIDとデータベースを比べ、未読のニュースがいくつあるか算出
                            SharedData.mNewNewsCount = 0;
                            // Same unread count as in onCreateView. It is done again because the
                            // account may have changed while the screen was away.
                            ArrayList<JSONObject> newsArray = APP.dbmGetNewsList(true);
                            if(newsArray != null) {
                                for (int t = 0; t < newsArray.size(); ++t) {
                                    JSONObject obj = newsArray.get(t);
                                    try {
                                        long obj_newsid = Long.parseLong(ResponUtil.getJsonStringByName(obj, "newsid"));
                                        // 最後に開いた時のIDと比較
                                        if (SharedData.mLastNewsId == null || Long.parseLong(SharedData.mLastNewsId) < obj_newsid) {
                                            ++SharedData.mNewNewsCount;
                                        }
                                    } catch (Exception e_newsid) {
                                        debug("CheckNewsId error=" + e_newsid);
                                    }
                                }
                            }
                        }

                        // 下部タブバーを再表示
                        SharedData.mResponSettingBottomBarHidden = false;
                        TAB.invalidateOptionsMenu();
                    }

                    // アクションバーを変更します。
                    ResponSettingFragment.this.setActionBar(layoutId);

                    // ボタンを有効化
                    enableButton();
                }
                // State 1 also releases the tab lock for the main and URL screens.
                clearTapTimer(1);
            }
        });
    }

    /** onDestroyView */
    @Override
    public void onDestroyView() {
        // Destroying any settings screen's view calls stopLocation(false) and onTerminate on the
        // application object.
        super.onDestroyView();
        if(APP != null) {
            APP.stopLocation(false);
            APP.onTerminate();
        }
    }


    /***
     *お試し用
     *****/

    /** requestTrialCourse */
    public boolean requestTrialCourse(int setType) {
        // Fetches the course list and takes the oid of its first course. setType 0 (loading)
        // stores the course icon name as server host plus path and goes on with getCourseInfo.
        // setType 1 (saving) goes on with setCourseInfoEdit. Returns whether the request was sent.
        // For setType 0, every failure path resets the working copies and opens the profile. For
        // setType 1 only the error is shown.
        boolean b = false;
        try {
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String result) {
                    try {
                        closeLoading();

                        JSONObject jsonObj = null;
                        jsonObj = new JSONObject(result);
                        debug(jsonObj.toString(4));
                        String errCode = APP.jsonStatusCheck(jsonObj);
                        if(errCode != null) {
                            onError(getText(R.string.dialog_msg_offline).toString());
                            TAB.setTapTime(1000);
                        }
                        else if(jsonObj.has("course") && !jsonObj.isNull("course")) {
                            JSONArray jsonObj2 = jsonObj.getJSONArray("course");
                            // An empty list, or a first course without an oid, shows no error. It
                            // falls through to the reset below, which acts only for setType 0.
                            if (jsonObj2 != null && jsonObj2.length() >= 1) {
                                JSONObject jsonObj3 = jsonObj2.getJSONObject(0);
                                if(jsonObj3 != null && ResponUtil.getJsonStringByName(jsonObj3, "oid") != null) {
                                    String oid = ResponUtil.getJsonStringByName(jsonObj3, "oid");
                                    TAB.setTapTime(2000);

                                    if (setType == 0) {
                                        SharedData.mOpenWelvatroIconName = SharedData.mWelvatroServer + ResponUtil.getJsonStringByName(jsonObj3, "courseicon");
                                        APP.setPrefsData("open_welvatro_icon_name", SharedData.mOpenWelvatroIconName);
                                        Log.d("", SharedData.mOpenWelvatroIconName+"");
                                        // コース情報を取得
                                        getCourseInfo(oid);
                                    }
                                    else if (setType == 1) {
                                        // コース情報を編集
                                        setCourseInfoEdit(oid, SharedData.mOpenWelvatroPostName);
                                    }

                                    return;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        debug("requestTrialCourse:" + e);
                        onError(getText(R.string.dialog_msg_offline).toString());
                        TAB.setTapTime(1000);
                    }

                    if (setType == 0) {
                        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                        if(SharedData.mOpenWelvatroIconChangeF) {
                            // 保持しているアイコンのメモリを解放
                            try {
                                if (SharedData.mOpenWelvatroIconBmpData != null) {
                                    SharedData.mOpenWelvatroIconBmpData.recycle();
                                    SharedData.mOpenWelvatroIconBmpData = null;
                                }
                            } catch (Exception e2) {
                            }
                        }
                        SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                        // プロフィール画面を表示
                        openFragment(R.layout.fragment_setting_openmanaba_profile);

                        // 下部タブバーを非表示にする
                        SharedData.mResponSettingBottomBarHidden = true;
                        TAB.invalidateOptionsMenu();
                    }
                }

                @Override
                public void onFailed(String error) {
                    closeLoading();
                    debug("requestTrialCourse:" + error);
                    onError(getText(R.string.dialog_msg_offline).toString());
                    TAB.setTapTime(1000);

                    if (setType == 0) {
                        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                        if(SharedData.mOpenWelvatroIconChangeF) {
                            // 保持しているアイコンのメモリを解放
                            try {
                                if (SharedData.mOpenWelvatroIconBmpData != null) {
                                    SharedData.mOpenWelvatroIconBmpData.recycle();
                                    SharedData.mOpenWelvatroIconBmpData = null;
                                }
                            } catch (Exception e2) {
                            }
                        }
                        SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                        // プロフィール画面を表示
                        openFragment(R.layout.fragment_setting_openmanaba_profile);

                        // 下部タブバーを非表示にする
                        SharedData.mResponSettingBottomBarHidden = true;
                        TAB.invalidateOptionsMenu();
                    }
                }
            };
            b = APP.apiGetCourseList(handler);
            if (b == false) {
                onError(getText(R.string.dialog_msg_offline).toString());
                TAB.setTapTime(1000);

                if (setType == 0) {
                    SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                    SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                    if(SharedData.mOpenWelvatroIconChangeF) {
                        // 保持しているアイコンのメモリを解放
                        try {
                            if (SharedData.mOpenWelvatroIconBmpData != null) {
                                SharedData.mOpenWelvatroIconBmpData.recycle();
                                SharedData.mOpenWelvatroIconBmpData = null;
                            }
                        } catch (Exception e2) {
                        }
                    }
                    SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                    // プロフィール画面を表示
                    openFragment(R.layout.fragment_setting_openmanaba_profile);

                    // 下部タブバーを非表示にする
                    SharedData.mResponSettingBottomBarHidden = true;
                    TAB.invalidateOptionsMenu();
                }
            } else {
                openLoading();
            }
        } catch (Exception e) {
            // An exception while starting the request shows the trial network-error dialog instead
            // of the offline message.
            debug("requestTrialCourse error e=" + e);
            showDialog(TAB, null,
                    getText(R.string.dialog_msg_trial_newcardi_network_error).toString(),
                    getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
            TAB.setTapTime(1000);

            if (setType == 0) {
                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if(SharedData.mOpenWelvatroIconChangeF) {
                    // 保持しているアイコンのメモリを解放
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    }catch( Exception e2) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                // プロフィール画面を表示
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                // 下部タブバーを非表示にする
                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }
        }

        return b;
    }

    /***
     * アクションバーの設定を行います。
     *
     *****/

    /** setActionBar */
    private void setActionBar(int resId) {
        // Replaces the action bar with a custom view chosen by screen. The profile and icon list
        // screens are chosen by layoutId. The rest use id, which settingURLPageF remaps: the main
        // screen with the flag set gets the URL bar and consumes the flag, and the URL screen
        // without it gets the main bar. Every bar button listener goes to onClick.
        ActionBar ab = TAB.getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // 現在のレイアウトIDを元に判定する
        int id = layoutId;

        // タブ毎にリソースをかえる
        Log.d("", "********** setActionBar" + id + "," + layoutId);
        if(id == R.layout.fragment_setting_welvatro) {
            debug("********** flag..." + SharedData.settingURLPageF);
            if(SharedData.settingURLPageF) {
                // WEBページのURL表示
                SharedData.settingURLPageF = false;
                SharedData.mResponSettingBottomBarHidden = true;
                id = R.layout.fragment_setting_welvatro_url;
            }
        }
        else if(id == R.layout.fragment_setting_welvatro_url) {
            if(SharedData.settingURLPageF == false) {
                // 通常形設定項目の表示
                id = R.layout.fragment_setting_welvatro;
            }
            else {
                SharedData.settingURLPageF = false;
                SharedData.mResponSettingBottomBarHidden = true;
            }
        }

        debug("id=2131427474,2131427471");
        try {
            if (layoutId == R.layout.fragment_setting_openmanaba_profile) {
                // オープンマナバ登録画面
                Log.d("","*************************** setActonbar...");
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting_profile, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                // The custom view's parent is the Toolbar. Zeroing its padding and content insets
                // lets the view span the full width of the bar.
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);


                Button btn = null;

                // 戻るボタン
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionBack);
                if (btn != null) btn.setOnClickListener(this);

                // オープンマナバ適用ボタン
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionProfile);
                if (btn != null) btn.setOnClickListener(this);

                // 空のボタン
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionClear);
                // The clear button is kept invisible rather than removed, so the bar layout stays
                // balanced.
                if (btn != null) btn.setVisibility(View.INVISIBLE);

            } else if (layoutId == R.layout.fragment_setting_icon_list ||
                    layoutId == R.layout.fragment_setting_icon_list_mini) {
                // オープンマナバ登録 アイコン選択画面
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting_icon_list, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);

                Button btn = null;

                // 戻るボタン
                ImageButton ibtn = (ImageButton) ab.getCustomView().findViewById(R.id.btnActionBack);
                if (ibtn != null) ibtn.setOnClickListener(this);

                // アイコンボタン（無効状態で表示）
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionIcon);
                if (btn != null) {
                    btn.setOnClickListener(this);
                    // The icon save button starts disabled and grey until a picture is picked from
                    // the grid.
                    btn.setEnabled(false);
                    btn.setTextColor(Color.parseColor("#e0e0e0"));
                }
            } else if (id == R.layout.fragment_setting_icon_image) {
                // 使わない
            } else if (id == R.layout.fragment_setting_welvatro_url ||
                    id == R.layout.fragment_setting_webview ||
                    id == R.layout.fragment_setting_welvatro_login ||
                    id == R.layout.fragment_setting_welvatro_info_regist) {
                debug("********** setting_welvatro");
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting_welvatro, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);

                Button btn = null;
                ImageButton ibtn = null;

                // 戻るボタン
                ibtn = (ImageButton) ab.getCustomView().findViewById(R.id.btnActionBack);
                if(id == R.layout.fragment_setting_webview) {
                    // WEBページ
                    TextView title = (TextView) ab.getCustomView().findViewById(R.id.title);
                    // The web view bar's title follows the document index: 0 is the policy and 1
                    // the FAQ.
                    if(SharedData.mTapListIndex == 0) {
                        title.setText(getText(R.string.setting_welvatro_label_policy));
                    }
                    else if(SharedData.mTapListIndex == 1) {
                        title.setText(getText(R.string.setting_welvatro_label_faq));
                    }
                    // During registration the back button is hidden, so only the screen's own
                    // buttons leave it.
                    if (ibtn != null) ibtn.setOnClickListener(this);
                }
                else if(id == R.layout.fragment_setting_welvatro_info_regist) {
                    // manaba連携登録中
                    if (ibtn != null) ibtn.setVisibility(View.INVISIBLE);
                }
                else {
                    if (ibtn != null) ibtn.setOnClickListener(this);
                }

                // 空のボタン
                btn = (Button)ab.getCustomView().findViewById(R.id.btnActionClear);
                if(btn != null) btn.setVisibility(View.INVISIBLE);

            } else {
                TextView tv = null;
                Button btn = null;

                // その他の画面は編集ボタン
                Log.d("", "********** setting " + SharedData.mMailaddrStatus);
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);

                tv = (TextView)ab.getCustomView().findViewById(R.id.title);
                // The title switches to the logged-in text when APP reports a login or the mail
                // address is verified (status 2).
                if(APP.isWelvatroLogin()) {
                    tv.setText(getText(R.string.title_setting_login));
                }
                if(SharedData.mMailaddrStatus == 2) {
                    tv.setText(getText(R.string.title_setting_login));
                }

                // 空のボタン
                Button clearBtn = (Button)ab.getCustomView().findViewById(R.id.btnActionClear);

                // 編集ボタン
                btn = (Button)ab.getCustomView().findViewById(R.id.btnActionEdit);
                // The edit button leads through two confirmations to the full reset. It is shown
                // only for a verified mail address (status 2 or more).
                if(btn != null) {
                    if (SharedData.mMailaddrStatus < 2)
                        btn.setVisibility(View.INVISIBLE);
                    else
                        btn.setOnClickListener(this);
                }
                if(clearBtn != null) clearBtn.setVisibility(View.INVISIBLE);
            }

            // タイトルバーの右側ボタンを調整
            TAB.onCreateOptionsMenu2();
        }
        catch(Exception e) {}

    }

    /*
     * 設定画面用Fragment
     */
	public void userCreateEXEC(){
		// Registers the logged-in account in the slot named by mTapListIndex: 1 is openWelvatro, 2
		// is account 1 and 3 is account 2. The account in the other numbered slot is checked
		// before sending and again when the response arrives. On success the per-account news and
		// data ids are reset, a new discernment key is made, the account is saved, and a dialog
		// opens whose OK comes back as ASDIALOGREQ_endmailregist.
		debug("Regist welvatro.");
		final ResponSettingFragment settingFragment = this;

		HttpHandler success = new HttpHandler() {
			@Override
			public void onCompleted( String jsonString )
			{
				try {
					JSONObject obj = new JSONObject(jsonString);
					String erroCheck = APP.jsonStatusCheck(obj);
					if (erroCheck != null) {
						onError(erroCheck);
					}
					else {
						SharedData.mResponSettingBottomBarHidden = false;
						try {
							// Duplicate check against the other numbered account. Registering
							// account 1 (mTapListIndex 2) reads slot 2, registering account 2 (3)
							// reads slot 1, and openWelvatro (1) skips the check. The same server
							// with the same user id is refused as already registered. The same
							// server with a different id is refused unless the new login or the
							// stored account is a teacher or has role 1.
							int tabIndex = 0;
							if ( SharedData.mTapListIndex == 2 ) {
								tabIndex = 3;
							}
							else if (SharedData.mTapListIndex == 3) {
								tabIndex = 2;
							}
							if ( tabIndex > 0 ){
								if ( SharedData.mAccountList != null  ) {
									JSONObject jobj = SharedData.mAccountList.get(tabIndex - 1 );
									if ( jobj != null && jobj.has("cookie_manabaurl") ){
										if (SharedData.mWelvatroLoginServer.equals(ResponUtil.getJsonStringByName(jobj,"baseurl"))) {
                                            String regDiscVal = ResponUtil.getJsonStringByName(jobj, "cookie_manabauserid");
                                            if (regDiscVal.equals(SharedData.mWelvatroUserId)) {
                                                if ( mDialog != null ) {
                                                    mDialog.dismiss();
                                                }
                                                showDialog(TAB, getText(R.string.regist_account_already_title).toString(),
                                                        getText(R.string.regist_account_already_mess).toString(),
                                                        getText(R.string.regist_account_already_OK).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountError);
                                                return;
                                            } else if (!SharedData.mTeacher.equals("1") && !ResponUtil.getJsonStringByName(jobj, "accountroll").equals("1")) {
                                                if ( mDialog != null ) {
                                                    mDialog.dismiss();
                                                }
                                                showDialog(TAB, getText(R.string.account_setting_error_accountoverlap_title).toString(),
                                                        getText(R.string.account_setting_error_accountoverlap).toString(),
                                                        getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountError);
                                                return;
                                            }
                                        }
									}
								}
							}
						}
						catch ( Exception sse ){
						}
						// History and data ids start from scratch for the newly registered
						// account.
						APP.initHistorySvData();
						SharedData.mLastNewsId = "0";
						SharedData.mNewdataid = -1;
						SharedData.mOlddataid = -1;
						SharedData.mCurrnetdataid = -1;
						SharedData.mAttendLogBadgeCount = 0;

						SharedData.mGPJSON = "";
						SharedData.mGP = false;
						SharedData.mGP = false;

						// A new discernment key is made before saving, so the saved account
						// carries it.
						SharedData.mWelvatroDiscernmentId = ResponUtil.makeUserAccountURLKey_BASE();
						APP.saveUserAccount(null, SharedData.mTapListIndex);

						APP.saveSharedData();
						if ( mDialog != null ){
							mDialog.dismiss();
						}
						new ASDialogFragment.Builder(settingFragment)
								.title(getText(R.string.dialog_msg_complete_welvatro_registered_title).toString())
								.message(getText(R.string.dialog_msg_complete_welvatro_registered).toString())
								.positive(getText(R.string.dialog_btn_ok).toString())
								.setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_endmailregist.ordinal());
					}
				} catch (Exception e) {
					debug("Api error:/app/app_miasinfo_set:" + e);
					onError(getText(R.string.dialog_msg_offline).toString());
				}
			}

			@Override
			public void onFailed( String jsonString )
			{
				onError(getText(R.string.dialog_msg_offline).toString());
			}
		};

		// The same check runs before the request, so a known duplicate is refused without
		// contacting the server. An exception anywhere in the check skips the rest of it.
		try {
			int tabIndex = 0;
			if ( SharedData.mTapListIndex == 2 ) {
				tabIndex = 3;
			}
			else if (SharedData.mTapListIndex == 3) {
				tabIndex = 2;
			}
			if ( tabIndex > 0 ){
				if ( SharedData.mAccountList != null  ) {
					JSONObject jobj = SharedData.mAccountList.get(tabIndex - 1 );
					if ( jobj != null && jobj.has("cookie_manabaurl") ){
						if (SharedData.mWelvatroLoginServer.equals(ResponUtil.getJsonStringByName(jobj,"baseurl"))) {
                            String regDiscVal = ResponUtil.getJsonStringByName(jobj, "cookie_manabauserid");
                            if (regDiscVal.equals(SharedData.mWelvatroUserId)) {
                                if ( mDialog != null ) {
                                    mDialog.dismiss();
                                }
                                showDialog(TAB, getText(R.string.regist_account_already_title).toString(),
                                        getText(R.string.regist_account_already_mess).toString(),
                                        getText(R.string.regist_account_already_OK).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountError);
                                return;
                            } else if (!SharedData.mTeacher.equals("1") && !ResponUtil.getJsonStringByName(jobj, "accountroll").equals("1")) {
                                if ( mDialog != null ) {
                                    mDialog.dismiss();
                                }
                                showDialog(TAB, getText(R.string.account_setting_error_accountoverlap_title).toString(),
                                        getText(R.string.account_setting_error_accountoverlap).toString(),
                                        getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountError);
                                return;
                            }
                        }
					}
				}
			}
		}
		catch ( Exception sse ){
		}
		if (!APP.apiAppMiasinfoSet(SharedData.mWelvatroLoginServer,success)) {
			debug("Api error:/app/app_miasinfo_set:");
			onError(getText(R.string.dialog_msg_offline).toString());
		}else {
			debug("Api :/app/app_miasinfo_set:OK");
		}

	}

	/**
	 * クリックリスナー
	 */
	@Override
	public void onClick(View v) {

        // Routes every button on these screens by view id. Ids not listed here go to
        // onClickActionButton for the action bar buttons. Most handlers drop taps inside the tab
        // lock window and then start a new window.
        Log.d("","onclick?");

		if (v.getId() == R.id.btnSend) {
			// 連続押し監視
			if (TAB.checkTapTime()) {
				return;
			}
			TAB.setTapTime(2000);


			final EditText mailAddress = (EditText)rootView.findViewById(R.id.inpMail);
			// The listener and view are kept so that, after a reset, this same click can be
			// replayed.
			final View.OnClickListener l = this;
			final View fv = v;
			HttpHandler dummy = new HttpHandler() {

				@Override
				public void onCompleted( String jsonString )
				{
					try {
						APP.debug("OK." + jsonString );
						JSONObject obj = new JSONObject(jsonString);

						String erroCheck = APP.jsonStatusCheck(obj);

						if (erroCheck != null) {
							// 登録済みの場合はリセットして再送信する
							if (obj.has("mailstatus") &&  obj.getString("mailstatus").toLowerCase().equals("ok") ){
								// An error together with mailstatus ok means the address is
								// already registered. The registration is reset through
								// apiAppReset and the click replayed, limited by mailAddRetry.
								HttpHandler success = new HttpHandler() {
									@Override
									public void onCompleted( String jsonString )
									{
										try {
											JSONObject obj = new JSONObject(jsonString);
											String erroCheck = APP.jsonStatusCheck(obj);
											if (erroCheck != null) {
												onError(getText(R.string.dialog_msg_offline).toString());
											}
											else {
												mailAddRetry -= 1;
												if ( mailAddRetry >= 0 ) {
													// The replay must pass the tap guard this click set.
													TAB.setTapTime(-1);
													l.onClick(fv);
												}
												else {
													onError(getText(R.string.dialog_msg_offline).toString());
												}
											}
										} catch (Exception e) {
											onError(getText(R.string.dialog_msg_offline).toString());
										}
									}

									@Override
									public void onFailed( String jsonString )
									{
										onError(getText(R.string.dialog_msg_offline).toString());
									}
								};

								APP.apiAppReset(SharedData.mMailaddr,success);
							}else{
								onError(erroCheck);
							}
						}
						else {
							mailAuthRetry = 3;
							// A fresh valid response restores the full count of confirmation
							// attempts before the status is handled.
							mailStatusCheck(obj);
						}

					} catch (Exception e) {
						onError(getText(R.string.dialog_msg_offline).toString());
					}
				}

				@Override
				public void onFailed( String jsonString )
				{
					onError(getText(R.string.dialog_msg_offline).toString());
				}
			};

			// Example: " AbC " loses one trailing space and is lower-cased and trimmed, giving
			// "abc". An entry of only spaces is dropped without a request.
			if ( mailAddress.getText() != null && mailAddress.getText().toString().length() > 0){
				String s = ""+mailAddress.getText().toString();
				if ( s.endsWith(" ")){
					s = s.substring(0,s.length()-1);
				}
				String ds = ""+s.toLowerCase();
				String targetMail = ds.trim();
                Log.d("","mail = ["+ds+"],["+targetMail+"]");
				if ( targetMail.length() <= 0 ) {
					return;
				}
				// The send button stays disabled until a dialog answer or a later screen calls
				// enableButton.
				disableButton(v);
				if (APP.apiMailAdd(targetMail, dummy)) {
					// The address is stored only once the request is sent, so mailStatusCheck and
					// the screens that follow can use it.
					SharedData.mMailaddr = targetMail;
					debug("Send mail sucess.");
				} else {
					debug("Send mail failed.");
					onError(getText(R.string.dialog_msg_offline).toString());
				}
				try {
					mailAddress.clearFocus();
				} catch (Exception e) {
				}
			}
		}
		else if (v.getId() == R.id.btnNext){

			if (TAB.checkTapTime() ){
				return;
			}
			TAB.setTapTime(2000);

			// The confirmation number is checked only while the address is pending (status 1). In
			// any other status the tap does nothing after the lock.
			if ( SharedData.mMailaddrStatus == 1 ) {

				final EditText number = (EditText) rootView.findViewById(R.id.inpNumber);

				HttpHandler dummy = new HttpHandler() {

					@Override
					public void onCompleted( String jsonString )
					{
						try {
							APP.debug("OK." + jsonString );
							JSONObject obj = new JSONObject(jsonString);

							String erroCheck = APP.jsonStatusCheck(obj);
							if (erroCheck != null) {
                                mailAuthRetry -= 1;
								if ( obj.has("errmsg") && !obj.isNull("errmsg")) {
									try {
										// An errmsg object with both a title and a body gives a
										// titled dialog. Otherwise the plain error text is shown.
										JSONObject errobj = obj.getJSONObject("errmsg");
										String title = ResponUtil.getJsonStringByName(errobj,"title");
										String body = ResponUtil.getJsonStringByName(errobj,"body");
										if ( title != null && title.length() > 0  && body != null && body.length() > 0){

											onError(title,body);

										}
										else {
											onError(erroCheck);
										}
									}catch (Exception e2){
                                        onError(erroCheck);
									}
								}else{
									onError(erroCheck);
								}
							}
							else {
								mailStatusCheck(obj);
							}

						} catch (Exception e) {
							debug("Api error:/app/app_mail_auth:" + e);
							onError(getText(R.string.dialog_msg_offline).toString());
						}

					}

					@Override
					public void onFailed( String jsonString )
					{
						onError(getText(R.string.dialog_msg_offline).toString());
					}
				};

				if (number.getText() != null && number.getText().toString().length() > 0) {
					disableButton(v);
					if (APP.apiMailAuth(SharedData.mMailaddr, number.getText().toString(), dummy)) {
						mRegistNumber = number.getText().toString();
						debug("Auth mail sucess.");
						try {
							number.clearFocus();
						} catch (Exception e) {
						}
					} else {
						onError(getText(R.string.dialog_msg_offline).toString());
					}
				}
			}

		}else if (v.getId() == R.id.btnBack){

			if (TAB.checkTapTime() ){
				return;
			}
			// Going back deletes the pending address on the server, then resets shared data and
			// opens the email screen. This lock lasts one second, shorter than the others.
			TAB.setTapTime(1000);
			disableButton(v);

			HttpHandler success = new HttpHandler() {
				@Override
				public void onCompleted( String jsonString )
				{
					try {
						JSONObject obj = new JSONObject(jsonString);
						String erroCheck = APP.jsonStatusCheck(obj);
						if (erroCheck != null) {
							onError(erroCheck);
						}
						else {
							APP.resetSharedData(0,false);
							SharedData.mMailaddr = null;
							openFragment(R.layout.fragment_setting_email);
						}
					} catch (Exception e) {
						debug("Api error:/app/app_mail_auth:" + e);
						onError(null);
					}
				}

				@Override
				public void onFailed( String jsonString )
				{
					onError(getText(R.string.dialog_msg_offline).toString());

				}
			};


			if (!APP.apiMailDelete(SharedData.mMailaddr,success )){
				onError(getText(R.string.dialog_msg_offline).toString());
			};


		}else if (v.getId() == R.id.btnSettingWelvatroUrlNext){
			if (TAB.checkTapTime() ){
				return;
			}
			TAB.setTapTime(2000);
			disableButton(v);
			// URL entry is accepted only after the mail address is verified (status 2). Otherwise
			// the button just stays disabled.
			if ( SharedData.mMailaddrStatus == 2 ){
				final EditText inpUrl = (EditText) rootView.findViewById(R.id.inpUrl);

				HttpHandler dummy = new HttpHandler() {

					@Override
					public void onCompleted( String jsonString )
					{
						try {
							APP.debug("OK." + jsonString );
							JSONObject obj = new JSONObject(jsonString);

							String erroCheck = APP.jsonStatusCheck(obj);

							if (erroCheck != null) {
								// An empty error text falls back to the generic URL error.
								if ( erroCheck.length() > 0){
									onError(erroCheck);
								}
								else {
									onError(getText(R.string.dialog_welvatro_url_error).toString());
								}
								enableButton();
							}
							else {
								APP.setAppInfoNGCardParam(obj);

								// A trial flag of 1 or a debug server flag of 1 refuses the
								// server. Anything else goes through infoStatusCheck, which opens
								// the web login.
								String tm = obj.getString("trialmanaba");
								if ( tm != null && tm.equals("1") ){
									enableButton();
									showDialog(TAB, getText(R.string.account_setting_error_open_title).toString(),
											getText(R.string.account_setting_error_open).toString(),
											getText(R.string.account_setting_error_open_OK).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountError);
								}
								else {
									Boolean dserber = false;
									if (obj.has("debugserver")) {
										String debugServer = obj.getString("debugserver");
										if ( debugServer != null && debugServer.equals("1")) {
											dserber = true;
										}
									}

									if ( dserber ){
										enableButton();
										onError(getText(R.string.dialog_welvatro_url_error).toString());
									}
									else {
										infoStatusCheck(obj, true);
										enableButton();
									}
								}
							}

						} catch (Exception e) {
							debug("Api error:/app/app_info:" + e);
							onError(getText(R.string.dialog_welvatro_url_error).toString());
							enableButton();
						}
					}

					@Override
					public void onFailed( String jsonString )
					{
						// With the network up the URL error is shown. When offline, the callback's
						// text is shown, or the offline text if there is none.
						if ( jsonString != null ) {
							if ( APP.checkNetwork()  ) {
								onError(getText(R.string.dialog_welvatro_url_error).toString());
							}
							else {
								onError(jsonString);
							}
						}
						else {
							if ( APP.checkNetwork()  ) {
								onError(getText(R.string.dialog_welvatro_url_error).toString());
							}
							else {
								onError(getText(R.string.dialog_msg_offline).toString());
							}
						}
						enableButton();
					}
				};

				if (inpUrl.getText() != null && inpUrl.getText().length() > 0) {
					String tubol = inpUrl.getText().toString().trim();
					// The trimmed text is normalized by APP.normalizeServerUrl. Only when the
					// request is sent is the normalized value stored as the login server and
					// written back into the field.
					String s = APP.normalizeServerUrl(tubol);
					try {
						APP.cookieManager_removeAllCookie();
					}catch (Exception e) {}

					// NG card parameters are reset before each app-info request and filled from
					// its response.
					APP.initNGCardParam();
					if (APP.apiAppInfo(s,dummy)) {
						SharedData.mWelvatroLoginServer = s;
						inpUrl.setText(SharedData.mWelvatroLoginServer);
						debug("App info success.");
					}else{
						if ( APP.checkNetwork()  ) {
							debug("App info failed.");
							onError(getText(R.string.dialog_welvatro_url_error).toString());
						}
						else {
							onError(getText(R.string.dialog_msg_offline).toString());
						}
					}
				}
				else {
					debug("App info failed1.");
					onError(getText(R.string.dialog_welvatro_url_error).toString());
				}
			}
		}
		else if (v.getId() == R.id.btnSettingWelvatroInfoRegistCancel){
			disableButton(v);
			debug("Regist Cancel.");
			// Cancel discards the login by resetting shared data while keeping the mail status,
			// then returns to the main screen.
			APP.resetSharedData(SharedData.mMailaddrStatus,true);
			openFragment(R.layout.fragment_setting_welvatro);
		}
		else if (v.getId() == R.id.btnSettingWelvatroInfoRegist){
			disableButton(v);
			try {
				// When a room web view exists, the chat is left first. Registration goes ahead
				// whether leaving succeeds, fails or cannot be sent.
				if ( checkUseRoom() ) {
					HttpHandler success = new HttpHandler() {
						@Override
						public void onCompleted( String jsonString )
						{
							userCreateEXEC();
						}

						@Override
						public void onFailed( String jsonString )
						{
							userCreateEXEC();
						}
					};

					if ( APP.api_chatListLeave_no_cookie(success) == false ) {
						userCreateEXEC();
					}

				}
				else {
					userCreateEXEC();
				}
			} catch (Exception e) {

			}
		}
		else if (v.getId() == R.id.btnSettingIconOk){
		}
		else if (v.getId() == R.id.btnSettingIconCancel){
			if (TAB.checkTapTime() ){
				return;
			}
			TAB.setTapTime(2000);

			disableButton(v);
			// Like the registration cancel, this keeps the mail status and returns to the main
			// screen.
			APP.resetSharedData(SharedData.mMailaddrStatus,true);
			openFragment(R.layout.fragment_setting_welvatro);
		}
		else {
			onClickActionButton(v);
		}
	}

    /**
     * Same as the back button's path but without the tap lock or button disabling. It deletes the
     * pending address, then resets and opens the email screen.
     */
    public void backSettingEmail() {
        HttpHandler requset = new HttpHandler() {
            @Override
            public void onCompleted(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String error = APP.jsonStatusCheck(jsonObject);
                    if (error != null) {
                        ResponSettingFragment.this.onError(error);
                    } else {
                        APP.resetSharedData(0, false);
                        SharedData.mMailaddr = null;
                        openFragment(R.layout.fragment_setting_email);
                    }

                } catch (Exception e) {
                    debug("Api error:/app/app_mail_auth:" + e);
                    ResponSettingFragment.this.onError(null);
                }
            }

            @Override
            public void onFailed(String error) {
                ResponSettingFragment.this.onError(getText(R.string.dialog_msg_offline).toString());
            }
        };

        boolean reject = APP.apiMailDelete(SharedData.mMailaddr, requset);
        if (!reject) {
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    /**
     * Handles the buttons of the custom action bars that setActionBar installs.
     */
    public void onClickActionButton(View v) {
        if (v.getId() == R.id.btnActionEdit) {    //Email
            debug("onClickActionButton btnActionEdit");
            disableButton(v);
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // Edit opens the first of two confirmations (ASDIALOGREQ_1, then ASDIALOGREQ_2). Only
            // after both does userResetEXEC clear every account.
            mDialog = new ASDialogFragment.Builder(this)
                    .title(getText(R.string.dialog_msg_edit_title).toString())
                    .message(getText(R.string.dialog_msg_edit).toString())
                    .positive(getText(R.string.dialog_btn_ok).toString())
                    .negative(getText(R.string.dialog_btn_cancel).toString())
                    .setup(ASDIALOGREQ_1.ordinal());
        } else if (v.getId() == R.id.btnActionClear) { //Email
            debug("onClickActionButton btnActionClear");
            if (SharedData.mMailaddr == null) {
                return;
            }

            if (mDialog != null) {
                mDialog.dismiss();
            }

        } else if (v.getId() == R.id.btnActionIcon) {    //Welvatro
            try {
                if (icon2BmpDataSRC != null) {
                    int icon_size = ICON_BITMAP_SIZE;
                    IconReadF = false;
                    ImageView es = (ImageView) rootView.findViewById(R.id.setting_imageE);
                    // The crop maps the on-screen square back to bitmap pixels by dividing the
                    // view's negative offset and the screen width by the scale. Example: view at x
                    // -300, scale 1.5 and width 1080 give a source square from x 200 with side
                    // 720, resized to ICON_BITMAP_SIZE on each side.
                    int x = (int) (-1 * es.getX() / iconScaleFactor);
                    int y = (int) (-1 * es.getY() / iconScaleFactor);
                    int w = (int) (screenWidth / iconScaleFactor);
                    int h = (int) (screenWidth / iconScaleFactor);
                    // A working icon cropped earlier is recycled before being replaced. The
                    // committed one is left alone.
                    if (SharedData.mOpenWelvatroIconChangeF) {
                        try {
                            if (SharedData.mOpenWelvatroIconBmpData != null) {
                                SharedData.mOpenWelvatroIconBmpData.recycle();
                                SharedData.mOpenWelvatroIconBmpData = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                    SharedData.mOpenWelvatroIconBmpData = TAB.resizeBitmap(icon2BmpDataSRC, icon_size, icon_size, x, y, w, h);
                    // Both flags are set, so the profile screen's save button can become enabled
                    // and the save sends the icon too.
                    SharedData.mOpenWelvatroIconChangeF = true;
                    SharedData.mOpenWelvatroProfileChangeF = true;

                    enableButton();
                    try {
                        if (icon2BmpDataSRC != null) {
                            icon2BmpDataSRC.recycle();
                            icon2BmpDataSRC = null;
                        }
                    } catch (Exception ee) {
                    }

                    TAB.SettingBackKey();
                }
            } catch (Exception e) {
            }
        } else if (v.getId() == R.id.btnActionProfile) {    //Welvatro
            // The rules of checkSendButton are checked again here before the save starts.
            boolean ok = SharedData.mOpenWelvatroProfileChangeF;
            if (PostName_NGWordF || SharedData.mOpenWelvatroPostName.length() <= 0 || SharedData.mOpenWelvatroPostName.length() > MAX_POST_NAME_LEN)
                ok = false;
            if (UserName_NGWordF || SharedData.mOpenWelvatroUserName.length() <= 0 || SharedData.mOpenWelvatroUserName.length() > MAX_USER_NAME_LEN)
                ok = false;
            if (ok) {
                enableButton();
                if (TAB.checkTapTime())
                    return;
                TAB.setTapTime(2000);
                setUserInfoEdit(SharedData.mOpenWelvatroUserName);
            }

        } else if (v.getId() == R.id.btnActionBack) {    //Welvatro
            enableButton();
            TAB.SettingBackKey();
        }
    }

    public void disableButton(View v) {
        if (v != null) {
            mDisableButton = v;
            mDisableButton.setEnabled(false);
        }
    }

    public void enableButton() {
        if (mDisableButton != null) {
            mDisableButton.setEnabled(true);
            mDisableButton = null;
        }
    }

    /**
     * Acts on mailstatus. ok marks the address verified (2), takes miasoid and until from the
     * response or else from preferences, saves, and shows a dialog that returns as ASDIALOGREQ_4.
     * pending marks it pending (1), opens the confirmation screen and saves. none and error reset
     * shared data and forget the address. Any other value, or a missing field, does nothing.
     */
    public void mailStatusCheck(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has("mailstatus")) {
                String mailStatus = jsonObject.getString("mailstatus").toLowerCase();
                if (mailStatus.equals("ok")) {
                    SharedData.mMailaddrStatus = 2;    //valid
                    if (jsonObject.has("miasoid")) {
                        SharedData.mMiasoid = jsonObject.getString("miasoid");
                    } else {
                        SharedData.mMiasoid = APP.getPrefsData("miasoid", null);
                        debug("mailStatusCheck ok:miasoid=" + SharedData.mMiasoid);
                    }
                    if (jsonObject.has("until")) {
                        SharedData.mMiasUntil = jsonObject.getString("until");
                    } else {
                        SharedData.mMiasUntil = APP.getPrefsData("until", null);
                    }
                    String title = getText(R.string.dialog_msg_complete_registered_title).toString();
                    // Each % in the message is replaced by the address. Example: "Sent to %"
                    // becomes "Sent to " followed by the address.
                    String msg = getText(R.string.dialog_msg_complete_registered).toString().replaceAll("%", SharedData.mMailaddr);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    new ASDialogFragment.Builder(this)
                            .title(title)
                            .message(msg)
                            .positive(getText(R.string.dialog_btn_ok).toString())
                            .setup(ASDIALOGREQ_4.ordinal());

                    APP.saveSharedData();

                } else if (mailStatus.equals("pending")) {
                    SharedData.mMailaddrStatus = 1;    //pending
                    openFragment(R.layout.fragment_setting_email2);
                    APP.saveSharedData();
                } else if (mailStatus.equals("none")) {
                    APP.resetSharedData(0, false);
                    SharedData.mMailaddr = null;
                    //メールアドレス無し
                    onError(getText(R.string.dialog_msg_offline).toString());
                } else if (mailStatus.equals("error")) {
                    APP.resetSharedData(0, false);
                    SharedData.mMailaddr = null;
                    //不正なメールアドレス
                    onError(APP.jsonStatusCheck(jsonObject));
                }
            }
        } catch (Exception e) {
            debug("error:" + e);
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    /**
     * Copies each field found in the app-info response into SharedData and leaves absent ones
     * unchanged. miashost and miasoid are taken only when non-empty. Returns true once everything
     * is stored, and false for a null object or a JSON error, which also shows an error. With
     * start_flag the web login screen opens.
     */
    public boolean infoStatusCheck(JSONObject jsonObject, boolean start_flag) {
        boolean ret = false;
        if (jsonObject != null) {
            try {
                if (jsonObject.has("attendserver")) {
                    SharedData.mAttendserver = jsonObject.getString("attendserver");
                }
                if (jsonObject.has("systemid")) {
                    SharedData.mSystemid = jsonObject.getString("systemid");
                }
                if (jsonObject.has("teacher")) {
                    SharedData.mTeacher = jsonObject.getString("teacher");
                }
                if (jsonObject.has("miasinfo")
                        && jsonObject.optJSONObject("miasinfo") != null) {
                    JSONObject data = jsonObject.getJSONObject("miasinfo");
                    if (data.optString("miashost", "").length() > 0)
                        SharedData.mMiasHost = data.getString("miashost");
                    if (data.optString("miasoid", "").length() > 0)
                        SharedData.mMiasoid = data.getString("miasoid");
                }
                if (jsonObject.has("trialmanaba")) {
                    SharedData.mTrialmanaba = jsonObject.getString("trialmanaba");
                }
                if (jsonObject.has("beta")) {
                    SharedData.mBeta = jsonObject.getString("beta");
                }
                if (jsonObject.has("appver_android")) {
                    SharedData.mAppver_android = jsonObject.getString("appver_android");
                }
                try {
                    String loginsrv = SharedData.mWelvatroLoginServer;
                    Log.d("", "loginserver_now=" + loginsrv);
                    // responserver replaces the login server's host only when
                    // APP.checkAccountBooking accepts it for this user id. A different value, or
                    // any exception, leaves the server as it is.
                    if (jsonObject.has("responserver")) {//responserverがあるなら
                        if (jsonObject.getString("responserver") != null) {//responserverがnullで無いなら
                            boolean same = false;
                            try {
                                same = APP.checkAccountBooking(jsonObject.getString("responserver"), "" + SharedData.mWelvatroUserId);
                            } catch (Exception eee) {
                            }
                            if (same) {
                                //loginserverを置き換える
                                SharedData.mWelvatroServer = Uri.parse(jsonObject.getString("responserver")).getHost();
                                Log.d("", "welvatroServer_new=" + SharedData.mWelvatroServer);

                                SharedData.mWelvatroLoginServer = SharedData.mWelvatroServer;
                                APP.setResponUrl();//API設定
                            }
                            //responserverはnullではないが違う場合は何もしない
                        }
                    } else {
                        Log.d("", "loginserver_new= no_data!");
                        //responserver自体がない場合は何もしない
                    }
                } catch (Exception eee) {
                }

                APP.saveSharedData();
                debug("infoStatusCheck:OK");
                if (start_flag)
                {
                    openFragment(R.layout.fragment_setting_welvatro_login);
                }
                ret = true;
            } catch (Exception e) {
                debug("error:" + e);
                onError("Json error");
            }
        }
        return ret;
    }

    /**
     * A null or empty message falls back to the offline text. Both forms come back as
     * ASDIALOGREQ_3, whose answer turns the disabled button back on.
     */
    public void onError(String message) {
        if (message != null && message.length() > 0) {
            new ASDialogFragment.Builder(this)
                    .message(message)
                    .positive(getText(R.string.dialog_btn_ok).toString())
                    .setup(ASDIALOGREQ_3.ordinal());
        } else {
            new ASDialogFragment.Builder(this)
                    .message(getText(R.string.dialog_msg_offline).toString())
                    .positive(getText(R.string.dialog_btn_ok).toString())
                    .setup(ASDIALOGREQ_3.ordinal());
        }
    }

    public void onError(String title, String message) {
        new ASDialogFragment.Builder(this)
                .title(title)
                .message(message)
                .positive(getText(R.string.dialog_btn_ok).toString())
                .setup(ASDIALOGREQ_3.ordinal());
    }

    /**
     * Logs only while SharedData.DEBUG is set.
     */
    private static void debug(String msg) {
        if (SharedData.DEBUG)
            Log.d("Respon ResponSetting", msg);
    }

    public void setMyFragment() {
        MyFragment = this;
    }

    /**
     * Switches to the account picked in the change dialog. mTapListIndex 1 to 3 becomes
     * selectAccountID 0 to 2 and account number 1 to 3. The checkbox styling changes first. Then
     * profile, NG card and room state is cleared and the tab goes home.
     */
    public void userChangeEXEC() {
        Log.d("", "userChangeEXEC");
        setCheckBoxActive(SharedData.mTapListIndex - 1);                     //見た目だけ変更します、データの呼び出しは後程
        selectAccountID = SharedData.mTapListIndex - 1;
        APP.changeUserAccount(selectAccountID + 1, true);
        TAB.invalidateOptionsMenu();
        //マナバデータを変更時に初期化
        SharedData.mOpenWelvatroUserName = "";
        SharedData.mOpenWelvatroPostName = "";
        SharedData.mOpenWelvatroIconName = "";
        SharedData.mOpenWelvatroIconBmpData = null;

        // The committed profile values are cleared too, so the next main screen loads them from
        // preferences for the new account.
        SharedData.mOpenWelvatroUserNameBASE = "";
        SharedData.mOpenWelvatroPostNameBASE = "";
        SharedData.mOpenWelvatroIconBmpDataBASE = null;

        //NGCard関連
        SharedData.mNGCardSendURL = null;
        SharedData.mNGCardSendFlag = false;
        SharedData.mNGCardList = null;
        SharedData.mNGCardAppInfoTime = 0;

        SharedData.jumpRoomID = "";
        // WebView強制表示 解除
        SharedData.moveGoToRoomWebViewF = false;
        SharedData.roomCheckF = false;

        SharedData.mNewRoomCount = 0;
        // RoomWebViewを一度破棄
        APP.roomWebViewDestroy2(false);
        try {
            SharedData.mGPLoadF = false;  //GoPowerの再取得
            SharedData.appInfoServerAddressCheckTime = 0;
            SharedData.appInfoServerAddressCheckTime2 = 0;
            SharedData.settingMoveTabForceF = false;
            SharedData.moveGoToRoomWebViewF = false;
            enableButton();                  //操作可能にする
            SharedData.mResponSettingBottomBarHidden = false;
            try {
                APP.cancelLocalNotificationTAG();                 //アカウントを変えた時にローカル通知を削除
            } catch (Exception ex) {
            }
            SharedData.mNewRoomCount = 0;//ルームのバッジを削除
            SharedData.roomCheckF = false;//ルームの定期取得停止
            TAB.moveTabForce(0);                         //news-tabを表示させる
            TAB.resetTitleBarCount();                  //news-tabのバッジを削除
            // Requests go out only when online and logged in. Account number 2 or 3 starts a room
            // check, and account number 1 requests news.
            if (APP.checkNetwork() && APP.isWelvatroLogin()) {

                APP.getPreparedEntityRequest();
                APP.newsAppLoadF = false;
                //ルーム取得
                if (SharedData.mCurrentAccountNum >= 2) {
                    TAB.roomCheck();
                }
                //ルームが無い場合はお知らせだけ取得
                if (SharedData.mCurrentAccountNum == 1) {
                    APP.getNewsRequest(TAB);
                }
            }
        } catch (Exception eee) {
        }
    }

    /**
     * True whenever a room web view exists. Callers use it to decide whether to leave the chat
     * before changing accounts.
     */
    public boolean checkUseRoom() {//ルームを使っているとTrue
        boolean index = false;
        try {
            if (SharedData.roomWebView != null) {
                index = true;
            }
        } catch (Exception e) {
        }
        return index;
    }

    /**
     * Only the positive button switches. When a room is in use, the chat is left first and
     * buttonLockF stays set until the switch, which runs whatever the leave result is.
     */
    private void userChangeClick(int whichButton) {
        buttonLockF = false;
        // Any other button leaves the account unchanged.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            try {
                if (checkUseRoom()) {
                    //ロックON
                    buttonLockF = true;
                    HttpHandler requset = new HttpHandler() {
                        @Override
                        public void onCompleted(String response) {
                            userChangeEXEC();//you leave this chat.レスポンス後
                        }

                        @Override
                        public void onFailed(String error) {
                            userChangeEXEC();//you leave this chat.レスポンス後
                        }
                    };

                    boolean reject = APP.api_chatListLeave(requset);
                    if (!reject) {
                        userChangeEXEC();
                    }
                } else {
                    userChangeEXEC();
                }
            } catch (Exception e) {
            }
        }
    }

    private void userAccountError(int whichButton) {
        buttonLockF = false;
        TAB.invalidateOptionsMenu();
        // After a refused registration the login data is reset, keeping the mail status, and the
        // main screen opens again. The button pressed does not matter.
        APP.resetSharedData(SharedData.mMailaddrStatus, true);
        openFragment(R.layout.fragment_setting_welvatro);
    }


    private void userProfileSave(int whichButton) {
        buttonLockF = false;
        // After the saved dialog, -1 clears the tap lock and the back key leaves the profile
        // screen.
        TAB.setTapTime(-1);
        enableButton();
        TAB.SettingBackKey();
    }

    //trueの位置をセット
    void setCheckBoxActive(int p) {
        // Marks account p (0 to 2) as checked and the others as unchecked in the adapter, then
        // restyles the rows now on screen. Rows scrolled off get the state from the adapter later.
        // Example: first visible position 2 and account row 4 give child 2. An absent slot (-999)
        // has no visible row, and an exception for one account is swallowed.
        for (int i = 0; i < 3; i++) {
            try {
                if (p == i) {
                    accountSettingListviewAdapter.setCheckBox(accountPositionTBL[i + 3], true);
                    ListView list = accountListView;
                    int first = list.getFirstVisiblePosition();
                    View view = list.getChildAt(accountPositionTBL[i + 3] - first);
                    if (view != null) {
                        CheckBox ch = (CheckBox) view.findViewById(R.id.listView_sep_check);
                        if (ch != null) {
                            ch.setChecked(true);
                            view.setBackgroundColor(Color.parseColor("#face20"));
                        }
                    }
                } else {
                    accountSettingListviewAdapter.setCheckBox(accountPositionTBL[i + 3], false);
                    ListView list = accountListView;
                    int first = list.getFirstVisiblePosition();
                    View view = list.getChildAt(accountPositionTBL[i + 3] - first);
                    if (view != null) {
                        CheckBox ch = (CheckBox) view.findViewById(R.id.listView_sep_check);
                        if (ch != null) {
                            ch.setChecked(false);
                            view.setBackgroundColor(Color.parseColor("#e8e8e8"));
                        }
                    }
                }
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Called after APP.directLogin; loginMode 1 means success. A direct login started from this
     * screen switches to account number 1, resets its per-account ids, saves it, rebuilds the list
     * and posts a move home with buttons locked. Any other success switches to directLoginUserID,
     * or to account number 1 with reset ids when that is 0 or less. A failure shows a dialog only
     * for a direct login.
     */
    public void directLoginEnd(int loginMode) {
        Log.d("", "directLogin = " + loginMode + "," + directLoginF + "," + layoutId);
        if (loginMode == 1) {  //成功

            if (directLoginF) {
                APP.changeUserAccount(1, true);

                SharedData.mLastNewsId = "0";
                SharedData.mNewdataid = -1;
                SharedData.mOlddataid = -1;
                SharedData.mCurrnetdataid = -1;
                SharedData.mGPJSON = "";
                SharedData.mGP = false;
                // A new discernment key is made before the account is saved.
                SharedData.mWelvatroDiscernmentId = ResponUtil.makeUserAccountURLKey_BASE();//一応、ここでもキーを作り替え
                APP.saveUserAccount(null, 1);
                directLoginF = false;

                setMultiUserSetting();
                TAB.invalidateOptionsMenu();//Logoutボタンを戻す

                //移動前の準備(状態のリセット)
                buttonLockF = true;   //ボタンロック
                SharedData.mGPLoadF = false;  //GoPowerの再取得
                SharedData.appInfoServerAddressCheckTime = 0;
                SharedData.appInfoServerAddressCheckTime2 = 0;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("", "move page!!");
                        try {
                            APP.cancelLocalNotificationTAG();
                        } catch (Exception ex) {
                        }

                        TAB.resetTitleBarCount();
                        startSyncDirectLogin();//遷移開始
                    }
                });

                return;
            } else {

                if (directLoginUserID <= 0)//通常の起動
                {
                    APP.changeUserAccount(1, true);
                    //lastnewsdata=0 newdataid=-1 oldid=-1 currentid=-1 gpjson= gp=false
                    SharedData.mLastNewsId = "0";
                    SharedData.mNewdataid = -1;
                    SharedData.mOlddataid = -1;
                    SharedData.mCurrnetdataid = -1;
                    SharedData.mGPJSON = "";
                    SharedData.mGP = false;
                    SharedData.mWelvatroDiscernmentId = ResponUtil.makeUserAccountURLKey_BASE();//一応、ここでもキーを作り替え
                    APP.saveUserAccount(null, 1);
                } else {
                    APP.changeUserAccount(directLoginUserID, true);
                }

                buttonLockF = false;
            }
        } else {          //失敗
            if (directLoginF) {            //失敗ならエラー表示
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                //ネットワークエラーです。ページ移動できません。
                showDialog(TAB,
                        getText(R.string.dialog_msg_logout_networkerror_title).toString(),
                        getText(R.string.dialog_msg_logout_networkerror).toString(),
                        getText(R.string.dialog_btn_ok).toString(),
                        null,
                        ASDIALOGREQ_NULL);
            }
        }
        // Every path except the direct-login success ends here, clearing the flag and rebuilding
        // the list.
        directLoginF = false;
        setMultiUserSetting();
        TAB.invalidateOptionsMenu();//Logoutボタンを戻す
        return;
    }

    /*
     * Settings screen. It builds one flat ListView from the signed-in mail address, the openWelvatro
     * account, accounts 1 and 2, system rows, optional debug rows and a version row. Because the rows
     * are flat, taps are routed by list position through accountPositionTBL.
     */
    void setMultiUserSetting(){
        Log.d("","setMultiUserSetting");

        //message
        if(SharedData.mailInputEnd == true) {
            // mailInputEnd is set when mail verification finishes. Its dialog is shown once, and
            // the answer comes back as ASDIALOGREQ_userAccountSetting.
            SharedData.mailInputEnd = false;
            if (mDialog != null) {
                mDialog.dismiss();
            }

            new ASDialogFragment.Builder(this)
                    .title(getText(R.string.mailauth_end_title).toString())
                    .message(getText(R.string.mailauth_end_message).toString())
                    .positive(getText(R.string.mailauth_end_OK1).toString())
                    .negative(getText(R.string.mailauth_end_OK2).toString())
                    .setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountSetting.ordinal());
        }


        // mTapListIndex is -1 until a row is tapped.
        SharedData.mTapListIndex = -1;
        // 先頭2行（セクション見出し・メールアドレス）より後の行数
        int  i = 0;

        SettingListviewAdapter settingListAdapter;
        JSONObject account0 = null;
        JSONObject account1 = null;
        JSONObject account2 = null;

        List<SettingItemData> dataList = new ArrayList<SettingItemData>();

        //Section1 welvatro ------------------------------------------------------
        dataList.add(new SettingItemData(getText(R.string.setting_welvatro_section1).toString(), "", true, true, false));
        dataList.add(new SettingItemData(SharedData.mMailaddr, "", false));


        //アカウント
        buttonLockF = false;
        // Slots start at -999, a position no row can have, so range tests for missing blocks never
        // match. The policy and debug slots get temporary values that are computed again below.
        accountPositionTBL[0] = -999;
        accountPositionTBL[1] = -999;
        accountPositionTBL[2] = -999;
        accountPositionTBL[3] = -999;
        accountPositionTBL[4] = -999;
        accountPositionTBL[5] = -999;
        accountPositionTBL[6] = 5;
        accountPositionTBL[7] = 6;
        accountPositionTBL[8] = -999;


        selectAccountID = -1;
        // Account number 1 to 3 becomes index 0 to 2. No current account gives -1.
        if( SharedData.mCurrentAccountNum>0 ){
            selectAccountID = SharedData.mCurrentAccountNum-1;
        }


        if( SharedData.mAccountList != null ) {
            // Slots 0 to 2 are read directly, so a non-null account list must hold at least three
            // entries. A null entry means an empty slot.
            account0 = SharedData.mAccountList.get(0);
            account1 = SharedData.mAccountList.get(1);
            account2 = SharedData.mAccountList.get(2);
        }
        boolean userInfoF = false;
        if( account0 != null && account0.has("cookie_manabaurl") ){
            //openWelvatro
            boolean activeF=false;

            // Profile editing is offered only when openWelvatro is the current account.
            if( selectAccountID == 0 ){
                activeF = true;
                userInfoF = true;
            }

            String s1 = getText(R.string.accountHeader0).toString();
            String s2;

            //openWelvatro ID   BASE値取得のみ
            if( SharedData.mOpenWelvatroUserNameBASE.equals("") ) {
                // While no committed user name exists, the stored user id stands in for it until
                // getUserInfo fetches the screen name.
                SharedData.mOpenWelvatroUserNameBASE = ResponUtil.getJsonStringByName(account0, "cookie_manabauserid");
            }
            if( SharedData.isJapanese() == true) {
                s2 = ResponUtil.getJsonStringByName(account0, "cookie_manabauserid");
            } else {
                s2 = ResponUtil.getJsonStringByName(account0, "cookie_manabauserid");
            }
            dataList.add(new SettingItemData( s1, "" , true, false, activeF ));
            dataList.add(new SettingItemData( "" , s2, false));

            // Registered openWelvatro takes two rows: header, then ID.
            accountPositionTBL[3] = i+2;
            i +=2;

        }else{
            String s1 = getText(R.string.accountHeader0).toString();
            dataList.add(new SettingItemData( s1 , "", true, false, false));

            dataList.add(new SettingItemData("open_welvatro_none_name", getText(R.string.account_empty_message_openmanaba).toString(), false));
            // An empty openWelvatro block also takes two rows: header and message. Example: it
            // sits at rows 2 and 3, and either row opens the login prompt.
            accountPositionTBL[0] = i+2;
            i +=2;
        }
        boolean accountXXF = false;
        if( account1 != null && account1.has("cookie_manabaurl") ){
            boolean activeF=false;

            if( selectAccountID == 1 ){
                activeF = true;
            }

            boolean accountRollF = false;
            boolean accountBackF = false;
            boolean accountHistoryF = false;


            try {
                String cookieAccountroll = ResponUtil.getJsonStringByName(account1, "accountroll");
                if (cookieAccountroll != null) {
                    if (cookieAccountroll.equals("1")) {
                        accountRollF = true;
                    }
                }
            }catch(Exception e){}



            String s1 = getText(R.string.accountHeader1).toString()+" 1";
            String s2 = "";
            String s3 = "";
            String s4 = "";
            String s5 = "";

            //ID+名前
            if( SharedData.isJapanese() == true) {
                s2 = ResponUtil.getJsonStringByName(account1, "cookie_manabauserid") + "/" +ResponUtil.getJsonStringByName(account1, "cookie_manabaname");
            } else {
                s2 = ResponUtil.getJsonStringByName(account1, "cookie_manabauserid")  + "/" +ResponUtil.getJsonStringByName(account1, "cookie_manabaname_en");
            }

            String serviceName = ResponUtil.getJsonStringByName(account1, "cookie_manabaservice");

            s3 = ResponUtil.getJsonStringByName(account1, "baseurl");


            // The history flags are not kept per account, so both account blocks read the same
            // values. Only the current account shows them.
            accountHistoryF = checkHistoryActiveSvF();
            int status = checkHistoryF();
            if(status != 0)
                accountBackF = true;

            // Status text: 1 shows the OK text with the back flag, 2 shows the NG text without it.
            // Status 0, or an account that is not current, shows nothing and no back flag.
            if(activeF == true) {
                if (status == 1) {
                    accountBackF = true;
                    s4 = getText(R.string.setting_history_service_ok).toString();
                } else if (status == 2) {
                    accountBackF = false;
                    s4 = getText(R.string.setting_history_service_ng).toString();
                }
            }else{
                accountBackF = false;
            }

            if(activeF == true && accountHistoryF == true){
                s5 = getText(R.string.setting_history_service_link).toString();
            }

            dataList.add(new SettingItemData( s1, serviceName, true, false, activeF ));
            dataList.add(new SettingItemData( "" , s3, false, 0));
            dataList.add(new SettingItemData( "" , s2, false, 1, s4, accountBackF));
            dataList.add(new SettingItemData( "" , s5, false, 1, "", accountHistoryF));

            // Example: with openWelvatro registered (i = 2), account 1's header is at row 4. It
            // occupies rows 4..7.
            accountPositionTBL[4] = i+2;
            i += 4;

            accountXXF = true;

        }else{
            dataList.add(new SettingItemData( getText(R.string.accountHeader1).toString()+" 1", "", true, false, false ));
            dataList.add(new SettingItemData( getText(R.string.account_empty_message).toString(), "", false));

            // An empty account 1 takes two rows. With openWelvatro also empty it starts at row 4.
            accountPositionTBL[1] = i + 2;
            i += 2;
        }


        // アカウント2 の欄はアカウント1 かアカウント2 が登録済みのときだけ表示
        if( accountXXF == true || (account2 != null && account2.has("cookie_manabaurl") ) ){
            if(  account2 != null && account2.has("cookie_manabaurl") ){
                boolean activeF=false;

                if( selectAccountID == 2 ){
                    activeF = true;
                }

                boolean accountRollF = false;
                boolean accountBackF = false;
                boolean accountHistoryF = false;

                try {
                    String cookieAccountroll = ResponUtil.getJsonStringByName(account2, "accountroll");
                    if (cookieAccountroll != null) {
                        if (cookieAccountroll.equals("1")) {
                            accountRollF = true;
                        }
                    }
                }catch(Exception e){}


                String s1 = getText(R.string.accountHeader1).toString()+" 2";
                String s2 = "";
                String s3 = "";
                String s4 = "";
                String s5 = "";

                //ID+名前
                if( SharedData.isJapanese() == true) {
                    s2 = ResponUtil.getJsonStringByName(account2, "cookie_manabauserid") + "/" +ResponUtil.getJsonStringByName(account2, "cookie_manabaname");
                } else {
                    s2 = ResponUtil.getJsonStringByName(account2, "cookie_manabauserid")  + "/" +ResponUtil.getJsonStringByName(account2, "cookie_manabaname_en");
                }

                String serviceName = ResponUtil.getJsonStringByName(account2, "cookie_manabaservice");

                s3 = ResponUtil.getJsonStringByName(account2, "baseurl");


                accountHistoryF = checkHistoryActiveSvF();
                int status = checkHistoryF();
                if(status != 0)
                    accountBackF = true;

                if(activeF == true) {
                    if (status == 1) {
                        accountBackF = true;
                        s4 = getText(R.string.setting_history_service_ok).toString();
                    } else if (status == 2) {
                        accountBackF = false;
                        s4 = getText(R.string.setting_history_service_ng).toString();
                    }
                }else{
                    accountBackF = false;
                }

                if(activeF == true && accountHistoryF == true){
                    s5 = getText(R.string.setting_history_service_link).toString();
                }

                dataList.add(new SettingItemData( s1, serviceName, true, false, activeF ));
                dataList.add(new SettingItemData( "" , s3, false, 0));
                dataList.add(new SettingItemData( "" , s2, false, 1, s4, accountBackF));
                dataList.add(new SettingItemData( "" , s5, false, 1, "", accountHistoryF));

                // Account 2 takes four rows after account 1's block; with all three accounts
                // registered it starts at row 8.
                accountPositionTBL[5] = i+2;
                i +=4;
            }else {
                dataList.add(new SettingItemData( getText(R.string.accountHeader1).toString()+" 2", "", true, false, false));
                dataList.add(new SettingItemData(getText(R.string.account_empty_message).toString(), "", false));
                accountPositionTBL[2] = i+2;
                i +=2;
            }
        }

        //System
        dataList.add(new SettingItemData( "", "", true ));

        // The profile row exists only when openWelvatro is registered and current. It comes right
        // after the section break; with all three accounts registered i goes from 10 to 11 and the
        // row is 13.
        if( userInfoF == true ){
            dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_profile).toString(), "", false));
            i++;
            accountPositionTBL[8] = i+2;
        }

        // The policy row is at i+3 (two top rows plus the section break), and the FAQ follows it.
        // Example: with only the two empty blocks shown, i is 4 and the policy is row 7.
        accountPositionTBL[6] = i+3;
        if( userInfoF == true ){
            dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_policy).toString(), "", false, 2));
        }else{
            dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_policy).toString(), "", false));
        }

        dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_faq).toString(), "", false, 2));


        //debug
        try {
            // Debug builds with a current account add an icon-test row at i+5. When cookies are
            // known, a cookie-reset row follows it, and then each cookie gets its own row.
            if( SharedData.DEBUG ){
                accountPositionTBL[7] = -999;
                if( SharedData.mCurrentAccountNum > 0 ) {
                    accountPositionTBL[7] = i + 5;
                    dataList.add(new SettingItemData("icon image test", "", false));
                    if (SharedData.mCookies != null) {
                        debug("++++++++++++++++++++++" + SharedData.mCookies);
                        dataList.add(new SettingItemData("cookieTime reset", "", false));

                        int flag = 0;
                        // A cookie string joined with the ___=___; separator lists each part
                        // separately and skips parts that contain cookie_ver. A single part is
                        // listed split on semicolons.
                        String[] cookieArray = SharedData.mCookies.split("___=___;");
                        if (cookieArray != null) {
                            Log.d("", "********************** cookie " + cookieArray.length);
                            if (cookieArray.length > 1) {
                                int a;
                                for (String cookieString : cookieArray) {
                                    a = cookieString.indexOf("cookie_ver");
                                    if (a == -1) { //versionは無視
                                        String[] Cookiestr = cookieString.split(";");
                                        if (Cookiestr != null) {
                                            for (String Cookiestr2 : Cookiestr) {
                                                dataList.add(new SettingItemData("", "" + Cookiestr2, false));
                                            }
                                            dataList.add(new SettingItemData("------------", "", false));
                                        }
                                    }
                                }
                                flag = 1;
                            }
                        }
                        if (flag == 0) { //1つだけ
                            String[] cookieArray2 = SharedData.mCookies.split(";");
                            for (String cookieString : cookieArray2) {
                                dataList.add(new SettingItemData("", "" + cookieString, false));
                                dataList.add(new SettingItemData("------------", "", false));
                            }
                        }
                    }



                }
            }
        }catch(Exception e){
        }


        //version
        try {
            PackageInfo packageInfo = TAB.getPackageManager().getPackageInfo(TAB.getPackageName(), PackageManager.GET_META_DATA);
            if( DebugHelper.DebugMessage != null && DebugHelper.DebugMessage.equals("") == false ){
                dataList.add(new SettingItemData( "", "Version "+packageInfo.versionName+"/"+Build.MODEL+"/SDK"+Build.VERSION.SDK_INT+"\n"+DebugHelper.DebugMessage, false, 2));
            }else {
                dataList.add(new SettingItemData("", "Version " + packageInfo.versionName + "/" + Build.MODEL + "/SDK" + Build.VERSION.SDK_INT, false, 2));
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SAMPLE", "エラー.");
        }


        ListView listView = (ListView) rootView.findViewById(R.id.ListView);
        listView.setDivider( new ColorDrawable(Color.TRANSPARENT));
        accountListView = listView;
        if( listView != null ) {
            // Both branches install a new adapter, so every rebuild replaces the list contents
            // with dataList.
            if ((SettingListviewAdapter) listView.getAdapter() == null) {
                settingListAdapter = new SettingListviewAdapter(rootView.getContext(), R.layout.setting_listview_item, dataList);
                listView.setAdapter(settingListAdapter);
            } else {
                settingListAdapter = new SettingListviewAdapter(rootView.getContext(), R.layout.setting_listview_item, dataList);
                listView.setAdapter(settingListAdapter);
            }

            accountSettingListviewAdapter = settingListAdapter;
            final ResponSettingFragment fragment = this;

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignored while a dialog opened by an earlier tap is still open.
                    if(buttonLockF == true) return;

                    // Unregistered openWelvatro: sets directLoginF and asks for confirmation before
                    // direct login. mTapListIndex 1/2/3 means openWelvatro/account1/account2.
                    if (position == accountPositionTBL[0] || position == (accountPositionTBL[0] + 1)) { //　アカウント登録URL入力(openmanaba)
                                buttonLockF = true;
                                SharedData.mTapListIndex = 1;
                                directLoginF = true;
                                showDialog(TAB, getText(R.string.account_direct_login_title).toString(), getText(R.string.account_direct_login_message).toString(), getText(R.string.dialog_btn_ok).toString(), getText(R.string.dialog_btn_cancel).toString(), ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick_OpenWelvatro);

                    } else if (position == accountPositionTBL[1] || position == (accountPositionTBL[1] + 1)) { //　アカウント登録URL入力1
                                // A tap on either row of an empty account 1 asks to register it.
                                // The answer continues in ASDIALOGREQ_urlInputClick.
                                buttonLockF = true;
                                SharedData.mTapListIndex = 2;

                                new ASDialogFragment.Builder(fragment).title(getText(R.string.account_regist_confirm_title).toString()).message(getText(R.string.account_regist_confirm_mess).toString()).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick.ordinal());

                    } else if (position == accountPositionTBL[2] || position == (accountPositionTBL[2] + 1)) { //　アカウント登録URL入力2
                        buttonLockF = true;
                        SharedData.mTapListIndex = 3;

                        new ASDialogFragment.Builder(fragment).title(getText(R.string.account_regist_confirm_title).toString()).message(getText(R.string.account_regist_confirm_mess).toString()).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick.ordinal());

                    } else if(position >= accountPositionTBL[3] && position <= (accountPositionTBL[3]+1)){ // 0 open welvatro :: アカウント選択
                        // openWelvatro's header or ID row. Tapping the current account only
                        // releases the lock. If another account is current, the change dialog
                        // opens.
                        buttonLockF = true;
                        SharedData.mTapListIndex = 1;

                        JSONObject account;
                        if( selectAccountID == 0 ){
                            buttonLockF = false;
                        }else{
                            //アカウント変更
                            account = SharedData.mAccountList.get(0);
                            String messString = getText(R.string.account_change_open_mess).toString();
                            // The account's service, user id and name fill the %1$@, %2$@ and %3$@
                            // placeholders of the message.
                            messString = messString.replace("%1$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabaservice"));
                            messString = messString.replace("%2$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabauserid"));
                            messString = messString.replace("%3$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabaname"));

                            new ASDialogFragment.Builder(fragment).title(getText(R.string.account_change_welvatro_title).toString()).message(messString).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userChangeClick.ordinal());
                        }


                    } else if ((position >= accountPositionTBL[4]  && position <= (accountPositionTBL[4] + 3)) || (position >= accountPositionTBL[5]  && position <= (accountPositionTBL[5]+3))) { // 1 2 アカウント選択/削除
                        // Any of the four rows of a registered account 1 or 2. On the current
                        // account, the fourth row opens the history page in a browser when history
                        // is active, and the other rows offer deletion. On an account that is not
                        // current, every row offers a switch.
                        buttonLockF = true;
                        boolean accountXXF = false; // true: アカウント1, false: アカウント2
                        if( position >= accountPositionTBL[4]  && position <= (accountPositionTBL[4]+3) ){
                            //アカウント1の選択
                            accountXXF = true;
                            SharedData.mTapListIndex = 2;
                        }else{
                            //アカウント2の選択
                            SharedData.mTapListIndex = 3;
                        }


                        if( (accountXXF == true && selectAccountID == 1) || (accountXXF == false && selectAccountID == 2) ){
                            boolean historyF = false;
                            if( accountXXF == true ){
                                if( checkHistoryActiveSvF() == true && position == (accountPositionTBL[4]+3) ){
                                    historyF = true;
                                }
                            }else{
                                if( checkHistoryActiveSvF() == true && position == (accountPositionTBL[5]+3) ){
                                    historyF = true;
                                }
                            }
                            if( historyF == true ){
                                try {
                                    Uri uri = APP.getHistoryURL();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    TAB.startActivity(intent);
                                }catch(Exception e){
                                }
                                buttonLockF = false;
                            }

                            //アカウント削除
                            if( historyF == false ) {
                                JSONObject account;
                                if (accountXXF == true) {
                                    account = SharedData.mAccountList.get(1);
                                } else {
                                    account = SharedData.mAccountList.get(2);
                                }

                                String messString = getText(R.string.account_delete_mess).toString();
                                messString = messString.replace("%1$@", "" + ResponUtil.getJsonStringByName(account, "cookie_manabaservice"));
                                messString = messString.replace("%2$@", "" + ResponUtil.getJsonStringByName(account, "baseurl"));
                                messString = messString.replace("%3$@", "" + ResponUtil.getJsonStringByName(account, "cookie_manabauserid"));
                                messString = messString.replace("%4$@", "" + ResponUtil.getJsonStringByName(account, "cookie_manabaname"));
                                new ASDialogFragment.Builder(fragment).title(getText(R.string.account_delete_title).toString()).message(messString).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userDeleteClick.ordinal());
                            }
                        }else{
                            //アカウント変更
                            JSONObject account = null;
                            if( accountXXF == true ){
                                account = SharedData.mAccountList.get(1);
                            }else{
                                account = SharedData.mAccountList.get(2);

                            }

                            String messString = getText(R.string.account_change_welvatro_mess).toString();
                            messString = messString.replace("%1$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabaservice"));
                            messString = messString.replace("%2$@", ""+ResponUtil.getJsonStringByName(account, "baseurl"));
                            messString = messString.replace("%3$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabauserid"));
                            messString = messString.replace("%4$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabaname"));

                            new ASDialogFragment.Builder(fragment).title(getText(R.string.account_change_welvatro_title).toString()).message(messString).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userChangeClick.ordinal());
                        }

                    }else if( position >= accountPositionTBL[6]  && position <= (accountPositionTBL[6]+1) ){ // 利用規約 / FAQ
                        // Example: the policy at 14 and a tap on 15 give mTapListIndex 1, the FAQ
                        // document.
                        SharedData.mTapListIndex = position - accountPositionTBL[6];
                        openFragment( R.layout.fragment_setting_webview );

                    }else if( position == accountPositionTBL[8] ){ // プロフィール変更
                        // Profile row. The working copies are reset to the committed values, the
                        // change flags are cleared and remote images may load again. Then
                        // getUserInfo refreshes the names and opens the profile screen.
                        SharedData.mTapListIndex = 0;

                        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;

                        if( SharedData.mOpenWelvatroIconChangeF == true ){
                            try{
                                if( SharedData.mOpenWelvatroIconBmpData != null){
                                    SharedData.mOpenWelvatroIconBmpData.recycle();
                                    SharedData.mOpenWelvatroIconBmpData = null;
                                }
                            }catch(Exception e){
                            }
                        }
                        SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                        SharedData.mOpenWelvatroIconChangeF = false;
                        SharedData.mOpenWelvatroProfileChangeF = false;
                        SharedData.mOpenWelvatroImageLoadF = false;

                        getUserInfo();

                    }else if( SharedData.DEBUG == true && position == (accountPositionTBL[7]+1) ){ // debug: cookie 削除

                        // Debug cookie reset. All cookies are removed, mCookies is replaced by a
                        // marker text, and the account is saved with it.
                        if( SharedData.DEBUG == true ) {
                            try{
                                if (SharedData.mCurrentAccountNum > 0) {
                                    APP.cookieManager_removeAllCookie();
                                    APP.cookieManager_removeAllCookie2();
                                    APP.removeAllCookies();
                                    APP.cookieSyncManager_sync();

                                    SharedData.mCookies = "cookie_delete";

                                    APP.saveUserAccount(null, SharedData.mCurrentAccountNum);

                                    showDialog(TAB, "debug", "cookie を削除しました", getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);

                                }
                            }catch(Exception e){}
                        }

                    }else if( SharedData.DEBUG == true && position == accountPositionTBL[7] ){
                        // icon image test: 何もしない
                    }
                }


                void setCheckBoxActive(int accountNo){
                    for(int n=0;n<3; n++) {
                        try {
                            if (accountNo == n) {
                                accountSettingListviewAdapter.setCheckBox(accountPositionTBL[n+3], true);

                                ListView listView = accountListView;
                                int first = listView.getFirstVisiblePosition();
                                View v = listView.getChildAt(accountPositionTBL[n+3] - first);
                                if (v != null) {
                                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.listView_sep_check);
                                    if (checkBox != null) {
                                        checkBox.setChecked(true);
                                        v.setBackgroundColor(Color.parseColor("#ffb000"));
                                    }
                                }
                            } else {
                                accountSettingListviewAdapter.setCheckBox(accountPositionTBL[n+3], false);
                                ListView listView = accountListView;
                                int first = listView.getFirstVisiblePosition();
                                View v = listView.getChildAt(accountPositionTBL[n+3] - first);
                                if (v != null) {
                                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.listView_sep_check);
                                    if (checkBox != null) {
                                        checkBox.setChecked(false);
                                        v.setBackgroundColor(Color.parseColor("#DDDDDD"));
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });

            // ListView をフォーカス可能にする
            listView.setFocusable(true);
        }
    }

	/**
	 * Deletes the account named by mTapListIndex, along with its caches, GP and NG card data and
	 * sync flag. It then makes another registered account current. From openWelvatro it tries
	 * account 1, then account 2, then openWelvatro. From account 1 it tries account 2, then
	 * openWelvatro. From account 2 it tries account 1, then openWelvatro. Otherwise it tries only
	 * openWelvatro. Finally the list is rebuilt and a posted runnable resets the tab state and
	 * goes home.
	 */
	public void userDeleteEXEC(){

		//周辺通信を初期化
		APP.dbmDeletePlayerCacheAccount();
		APP.dbmDeleteRoomAccount();
		
		SharedData.jumpRoomID = "";
		SharedData.moveGoToRoomWebViewF = false;

		SharedData.roomCheckF = false;
		APP.roomWebViewDestroy2(false);

		//■ログアウト時はGPカード情報を削除する
		APP.deleteGPCard(false);

		//■ログアウト時は新着を削除する
		SharedData.mNewRoomCount = 0;
		SharedData.roomCheckF = false;

		//DNカード初期化処理
		SharedData.mStudentID = null;
		SharedData.mNGCardSendURL = null;
		SharedData.mNGCardSendFlag = false;
		SharedData.mNGCardSendTime = 0;
		// The send-date preference is kept per account number; account 1 (number 2) uses
		// ngcard_senddate_2.
		APP.setPrefsData( "ngcard_senddate_" + (SharedData.mCurrentAccountNum), "0" );

		// NGカード情報を初期化
		SharedData.mNGCardList = null;
		SharedData.mNGCardAppInfoTime = 0;

		//■アカウントを削除
		APP.deleteUserAccount(SharedData.mTapListIndex);

		//■同期フラグを切る
		APP.deleteAutoSyncFlag(SharedData.mTapListIndex);

		//タブ設定
		if( selectAccountID == 0 ){

			int src = selectAccountID + 1;
			// Example from openWelvatro (0): src runs 1, 2 and then wraps to 0. The first slot
			// with a URL cookie key becomes current, and null slots are skipped.
			for( int i=0; i<3; i++ ){
				if( src>2 ) src = 0;
				if( SharedData.mAccountList.get(src)==null  ) {
					src ++;
					continue;
				}
				if( SharedData.mAccountList.get(src).has("cookie_manabaurl") ){
					SharedData.mTapListIndex = src + 1;
					setCheckBoxActive( SharedData.mTapListIndex -1 );
					selectAccountID = SharedData.mTapListIndex - 1;
					APP.changeUserAccount(  selectAccountID +1, true );
					break;
				}else{
					src ++;
				}
			}

		}else if( selectAccountID == 1 ){
			int src = 2;
			boolean fin = false;
			if( SharedData.mAccountList.get(src)!=null ){
				if( SharedData.mAccountList.get(src).has("cookie_manabaurl") ){

					fin = true;
					SharedData.mTapListIndex = src + 1;
					setCheckBoxActive( SharedData.mTapListIndex -1 );
					selectAccountID = SharedData.mTapListIndex - 1;
					APP.changeUserAccount(  selectAccountID +1, true );
				}
			}
			if( fin==false ){
				src = 0;
				if( SharedData.mAccountList.get(src)!=null  ){
					if( SharedData.mAccountList.get(src).has("cookie_manabaurl") ){
						SharedData.mTapListIndex = src + 1;
						setCheckBoxActive( SharedData.mTapListIndex -1 );
						selectAccountID = SharedData.mTapListIndex - 1;
						APP.changeUserAccount(  selectAccountID +1, true );
						fin = true;
					}
				}
			}

		}else if( selectAccountID == 2 ){
			int src = 1;
			boolean fin = false;
			if( SharedData.mAccountList.get(src)!=null ){
				if( SharedData.mAccountList.get(src).has("cookie_manabaurl") ){
					fin = true;
					SharedData.mTapListIndex = src + 1;
					setCheckBoxActive( SharedData.mTapListIndex -1 );
					selectAccountID = SharedData.mTapListIndex - 1;
					APP.changeUserAccount(  selectAccountID +1, true );
				}
			}
			if( fin==false ){
				src = 0;
				if( SharedData.mAccountList.get(src)!=null ){
					if( SharedData.mAccountList.get(src).has("cookie_manabaurl") ){

						fin = true;
						SharedData.mTapListIndex = src + 1;
						setCheckBoxActive( SharedData.mTapListIndex -1 );
						selectAccountID = SharedData.mTapListIndex - 1;
						APP.changeUserAccount(  selectAccountID +1, true );
					}
				}
			}
		}else{
			int src = 0;
			if( SharedData.mAccountList.get(src)!=null ){
				if( SharedData.mAccountList.get(src).has("cookie_manabaurl") ){
					SharedData.mTapListIndex = src + 1;
					setCheckBoxActive( SharedData.mTapListIndex -1 );
					selectAccountID = SharedData.mTapListIndex - 1;
					APP.changeUserAccount(  selectAccountID +1, true );
				}
			}
		}



		setMultiUserSetting();


		TAB.invalidateOptionsMenu();

		// Posted so that the tab reset and the move home run after the list rebuild above has
		// returned.
		mHandler.post(new Runnable(){
			@Override
			public void run() {

				try{

					//タブ移動抑止フラグを初期化
					SharedData.settingMoveTabForceF = false;

					//ボタン初期化
			    	enableButton();

					SharedData.mResponSettingBottomBarHidden = false;

					//GPカードのロード済みフラグを初期化
					SharedData.mGPLoadF = false;

					// NGカードサーバー更新時間などを初期化
					SharedData.appInfoServerAddressCheckTime = 0;
					SharedData.appInfoServerAddressCheckTime2 = 0;

					// NGカード情報を初期化
					SharedData.mNGCardList = null;
					SharedData.mNGCardAppInfoTime = 0;

					// ローカル通知をキャンセル
					try{
						APP.cancelLocalNotificationTAG();
					}catch(Exception e){

					}

					//■ログアウト時は新着を削除する
					SharedData.mNewRoomCount = 0;
					SharedData.roomCheckF = false;


					//ホームへ移動
					TAB.moveTabForce(0);

					//ヘッダーバーのカウンター表示を初期化
					TAB.resetTitleBarCount();

					// New data is requested only when an account remains, the network is up and
					// welvatro is logged in. Two or more accounts trigger a room check; exactly one
					// triggers a news request.
					if( SharedData.mCurrentAccountNum>0 && APP.checkNetwork()==true && APP.isWelvatroLogin() ){

						//GPカードリクエスト
	    				APP.getPreparedEntityRequest();

	    				//新着リクエスト
	    				APP.newsAppLoadF = false;
						if( SharedData.mCurrentAccountNum >= 2 ){
							//アカウントが２つ以上あるなら、ルームチェックを動かす
							TAB.roomCheck();
						}
						if( SharedData.mCurrentAccountNum == 1 ){
							//アカウントが１つなら、新着リクエストを動かす
							APP.getNewsRequest(TAB);
						}
					}

				}catch(Exception e){

				}
			}
		});

	}



	/**
	 * Full reset behind the edit button. It deletes GP data and every account cache, clears the
	 * image cache and all profile values, clears every sync flag, resets all accounts and returns
	 * to the email screen.
	 */
	public void userResetEXEC(){

		APP.deleteGPCard(true);

		// ローカルDB プレイヤーキャッシュを全部削除（周辺通信）
		APP.dbmDeletePlayerCacheAccountALL();
		APP.dbmDeleteRoomAccountALL();

		SharedData.jumpRoomID = "";
		SharedData.moveGoToRoomWebViewF = false;

		SharedData.roomCheckF = false;
		APP.roomWebViewDestroy2(false);

		//■ログアウト時は新着を削除する
		SharedData.mNewRoomCount = 0;
		SharedData.roomCheckF = false;

		try{


			Log.d("", "**************************** clear");

			Utils.getImageFetcher2(TAB).clearCache();

		}catch(Exception e){
			e.printStackTrace();
		}


		try{
			// Only the committed bitmap is recycled here. The working reference is simply dropped
			// below.
			if( SharedData.mOpenWelvatroIconBmpDataBASE!=null ){
				SharedData.mOpenWelvatroIconBmpDataBASE.recycle();
				SharedData.mOpenWelvatroIconBmpDataBASE = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		SharedData.mOpenWelvatroUserName = "";
		SharedData.mOpenWelvatroPostName = "";
		SharedData.mOpenWelvatroIconName = "";
		SharedData.mOpenWelvatroIconBmpData = null;

		SharedData.mOpenWelvatroUserNameBASE = "";
		SharedData.mOpenWelvatroPostNameBASE = "";
		SharedData.mOpenWelvatroIconBmpDataBASE = null;


		//同期フラグを全部切る
		APP.deleteAutoSyncFlag(-1);

		//■全アカウントをリセットする
		APP.resetAllAccount();



		//画面遷移
		openFragment( R.layout.fragment_setting_email );

		//ヘッダー更新
		TAB.invalidateOptionsMenu();

	}


	// ロック中ディアログ
	private void setLoading3(){
		// Creates the sync lock dialog without showing it. Cancelling it or tapping its message
		// sets attendSyncCancelF once and locks taps for two seconds.
		loading3 = new CustomLoadingDialogAttendLog(getActivity());
		loading3.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				if( SharedData.attendSyncCancelF==false ){

					SharedData.attendSyncCancelF = true;

					TAB.setTapTime(2000);

				}

			}

		});

		try{

			// 閉じるメッセージの修飾
			TextView closeMess = (TextView) loading3.rootView.findViewById(R.id.txt_message);
			if (closeMess != null) {
				closeMess.setClickable(true);
				closeMess.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {

						if( SharedData.attendSyncCancelF==false ){

							SharedData.attendSyncCancelF = true;

							TAB.setTapTime(2000);

						}

					}
				});
			}
		}catch(Exception e){

		}
	}

	private void openLoading3(){
		debug("openLoading");
		if( loading3!=null ) loading3.show(CustomLoadingDialog.MESSAGE_LOADING);
	}
	private void closeLoading3(){
		debug("closeLoading");
		if( loading3!=null ) loading3.dismiss();
	}



	/**
	 * After a direct login, room badges and polling are cleared and the first tab is shown.
	 */
	public void startSyncDirectLogin(){

		SharedData.mNewRoomCount = 0;
		SharedData.roomCheckF = false;

		//■ホームへ
		TAB.moveTabForce(0);

	}

	/**
	 * Registers this fragment for the sync callbacks, then starts synclog_sub_LOSS or, if that
	 * does not start, synclog. When either starts, the lock dialog opens and the cancel flag and
	 * progress count are reset. The callbacks below close it.
	 */
	public void startSync(){

		//SD同期アップロード安定化
		APP.SyncDBCardDataValidation();

		APP.setNetworkCallbackListener(this);


		if( APP.synclog_sub_LOSS() ){

			// ロックスクリーン
			openLoading3();
			attendSyncReadF = true;
			attendSyncReadCnt = 0;
			SharedData.attendSyncCancelF = false;

		}else if( APP.synclog() ){

			// ロックスクリーン
			openLoading3();
			attendSyncReadF = true;
			attendSyncReadCnt = 0;
			SharedData.attendSyncCancelF = false;

		}else{

			// With no sync started, no callback is expected, and the lock dialog stays closed.
			attendSyncReadF = false;

		}

	}

	/**
	 * Closes the lock dialog and locks taps for one second. If progress was reported or
	 * attendSyncReadF2 is set, the lock is five seconds and the read buffer is cleared. In the
	 * foreground the app goes home after 500 ms. In the background, moveTopMenuF leaves that to
	 * the next onResume of the main screen.
	 */
	@Override
	public void onCompleted(JSONObject roomsJson) {
		Log.d("", "onComp = " + roomsJson);

		// ロックスクリーン解除
		closeLoading3();
		SharedData.attendSyncCancelF = false;

		attendSyncReadF = false;

		TAB.setTapTime(1000);
		if(attendSyncReadCnt>0||attendSyncReadF2){
			TAB.setTapTime(5000);
			if( SharedData.mAttendEntityReadBuff!=null) SharedData.mAttendEntityReadBuff.clear();
		}

		if( APP.isAppOnTop() ){

			mHandler.postDelayed(new Runnable(){
				public void run(){

					SharedData.mNewRoomCount = 0;
					SharedData.roomCheckF = false;

					//■ホームへ
					TAB.moveTabForce(0);

				}
			}, 500);

		}else{

			moveTopMenuF = true;

		}


	}
	/**
	 * Like onCompleted, but it also removes the network listener and, in the foreground, goes home
	 * at once.
	 */
	@Override
	public void onFailed(String message) {
		Log.d("", "onFailed = " + message);

		// ロックスクリーン解除
		closeLoading3();

		APP.removeNetworkCallbackListener();
		attendSyncReadF = false;
		TAB.setTapTime(1000);
		if(attendSyncReadCnt>0||attendSyncReadF2){
			TAB.setTapTime(5000);
			if( SharedData.mAttendEntityReadBuff!=null) SharedData.mAttendEntityReadBuff.clear();
		}


		if( APP.isAppOnTop() ){


			SharedData.mNewRoomCount = 0;
			SharedData.roomCheckF = false;

			//■ホームへ
			TAB.moveTabForce(0);

		}else{

			moveTopMenuF = true;

		}

	}
	/**
	 * Each progress callback adds one to the count and rewrites the dialog message, with %1$@
	 * becoming the count and %2$@ the status text. Example: the third callback with status "rooms"
	 * gives 3 and rooms.
	 */
	@Override
	public void onStatus(String status) {
		Log.d("", "onStatus = " + status);

		attendSyncReadCnt ++;
		if (loading3 != null) {

			String mess = getText(R.string.log_sync_message).toString().replace( "%1$@", "" + attendSyncReadCnt );
			mess = mess.replace( "%2$@", status + "" );

			loading3.show2(CustomLoadingDialog.MESSAGE_LOADING,
					mess);
			Log.d("", "message - " + mess );
		}

	}



	/**
	 * Wrapper over the ASDialogFragment builder. A null title or negative label is passed to the
	 * builder as it is. The ordinal of number is the request number that onMyDialog2Succeeded
	 * later switches on.
	 */
	private void showDialog(Context context, String title, String message, String btn1, String btn2, final ResponUtil.ASDialigRequestNumber number) {

		new ASDialogFragment.Builder(this)
							.title( title )
							.message( message )
							.positive( btn1 )
							.negative( btn2 )
							.setup( number.ordinal() );

	}

	/**
	 * Handles dialog answers by request number. Edit (1) leads to the reset confirmation (2) and
	 * then userResetEXEC. Deletion asks twice (userDeleteClick, then userDeleteClick2) before
	 * userDeleteEXEC. Error dialogs (3) only turn the disabled button back on.
	 */
	@Override
	public void onMyDialog2Succeeded(int requestNumber, int which, Bundle param) {

		// AS切り替え
		if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_1.ordinal() ){

			// positive
			if( which == DialogInterface.BUTTON_POSITIVE ){

				Log.d( LogUtil.TAG(this), "ASDialog Positive:" + requestNumber);
				// ボタンを押せるようにする
		    	enableButton();

		    	new ASDialogFragment.Builder(this)
									.title( getText(R.string.dialog_msg_edit_title).toString() )
									.message( getText(R.string.account_delete_confirm_mess).toString() )
									.positive( getText(R.string.dialog_btn_ok).toString() )
									.negative( getText(R.string.dialog_btn_cancel).toString() )
									.setup( ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_2.ordinal() );

			}
			// negative
			else if( which == DialogInterface.BUTTON_NEGATIVE ){

				Log.d( LogUtil.TAG(this), "ASDialog Negative:" + requestNumber);
				// ボタンを押せるようにする
		    	enableButton();

			}

		}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_2.ordinal() ){

			// positive
			if( which == DialogInterface.BUTTON_POSITIVE ){

				try{

					Log.d( LogUtil.TAG(this), "ASDialog Positive:" + requestNumber);

					//トークを使っている場合、トーク情報を削除する
					if(	checkUseRoom() ){

						HttpHandler handler = new HttpHandler() {
							@Override
							public void onCompleted(String result) {
								userResetEXEC();
							}
							@Override
							public void onFailed(String errorMessage) {
								userResetEXEC();
							}
						};

						//■API ルームの離脱
						if( APP.api_chatListLeave(handler)==true ){
						}else{
							userResetEXEC();
						}

					}else{

						//■周辺通信の情報を削除する
						//■ログアウト時はGPカード情報を削除する
						//■ログアウト時は新着を削除する
						userResetEXEC();

					}

				}catch(Exception e){

				}

			}
			// negative
			else if( which == DialogInterface.BUTTON_NEGATIVE ){

				// ボタンを押せるようにする
		    	enableButton();

				Log.d( LogUtil.TAG(this), "ASDialog Negative:" + requestNumber);

			}


    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_3.ordinal() ){

			// ボタンを押せるようにする
	    	enableButton();


    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_4.ordinal() ){

    		try{
    			// The whole back stack is popped before the welvatro setting screen opens, so it
    			// becomes the only entry.
    			TAB.getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);

    		}catch(Exception e){}
			openFragment( R.layout.fragment_setting_welvatro );

    		// commit is asynchronous, so the new main screen's onCreateView runs after this flag
    		// is set, and its list build shows the verification dialog.
    		SharedData.mailInputEnd = true;

    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountSetting.ordinal() ){


			// positive
			if( which == DialogInterface.BUTTON_POSITIVE ){

				directLoginF = true;
				directLoginUserID = SharedData.mCurrentAccountNum;
				APP.directLogin( MyFragment );

			}
			// negative
			else if( which == DialogInterface.BUTTON_NEGATIVE ){

				//URL入力画面へ
				SharedData.mTapListIndex = 2;
				openFragment( R.layout.fragment_setting_welvatro_url );
				SharedData.mResponSettingBottomBarHidden = true;
				TAB.invalidateOptionsMenu();

			}

    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_endmailregist.ordinal() ){

    		// Same order as above: the flag is set before the new main screen is built. That
    		// screen prepares the sync dialog, and its onResume starts the sync.
    		openFragment( R.layout.fragment_setting_welvatro );

			//ホーム以外に行かないようにする
			SharedData.settingMoveTabForceF = true;

    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick.ordinal() ){

			// The lock is released for any button, including cancel.
			buttonLockF = false;

			// positive
			if( which == DialogInterface.BUTTON_POSITIVE ){


				try{
					APP.cookieManager_removeAllCookie();

				}catch( Exception e ){
					e.printStackTrace();
				}

		    	openFragment( R.layout.fragment_setting_welvatro_url );

				SharedData.mResponSettingBottomBarHidden = true;
				TAB.invalidateOptionsMenu();


			}

		}else
		if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick_OpenWelvatro.ordinal() ){

			// positive
			if( which == DialogInterface.BUTTON_POSITIVE ){

				//ログイン画面へ
				setMyFragment();
				directLoginF = true;

				Log.d("", this.layoutId +"," +directLoginF);
				APP.directLogin(MyFragment);

			}else



			// negative
			if( which == DialogInterface.BUTTON_NEGATIVE ){

				buttonLockF = false;

			}



		}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userDeleteClick.ordinal() ){

    		// The lock is released before the second confirmation. A cancel there leaves it
    		// released.
    		buttonLockF = false;

			// positive
			if( which == DialogInterface.BUTTON_POSITIVE ){

				new ASDialogFragment.Builder(this)
				.title( getText(R.string.account_delete_confirm_title).toString() )
				.message( getText(R.string.account_delete_confirm_mess).toString() )
				.positive( getText(R.string.dialog_btn_ok).toString() )
				.negative( getText(R.string.dialog_btn_cancel).toString() )
				.setup( ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userDeleteClick2.ordinal() );

			}


    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userDeleteClick2.ordinal() ){

    		buttonLockF = false;

			// positive
			if( which == DialogInterface.BUTTON_POSITIVE ){

				try{

					//トークを使っている場合、トーク情報を削除する
					if(	checkUseRoom() ){
						// The list stays locked while the chat is left. Deletion runs whatever the
						// leave result is.
						buttonLockF = true;

						HttpHandler handler = new HttpHandler() {
							@Override
							public void onCompleted(String result) {
								userDeleteEXEC();
							}
							@Override
							public void onFailed(String errorMessage) {
								userDeleteEXEC();
							}
						};

						//■API ルームの離脱
						if( APP.api_chatListLeave(handler)==true ){
						}else{
							userDeleteEXEC();
						}

					}else{

						userDeleteEXEC();

					}


				}catch(Exception e){

				}

			}

    	}else
		if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userChangeClick.ordinal() ){

			userChangeClick(which);

    	}else
		if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountError.ordinal() ){

			userAccountError(which);

    	}else
		if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userProfileSave.ordinal() ){

			userProfileSave(which);

    	}



	}

	@Override
	public void onMyDialog2Cancelled(int requestNumber, Bundle param) {

		// キャンセル
		if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountSetting.ordinal() ){
			// Only the re-authentication dialog releases the list lock when cancelled.
			buttonLockF = false;

		}

	}


	// アクティビティ帰り
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		    	
    	// Request 1000 with RESULT_OK opens the icon picker: the mini layout for 32 images or
    	// fewer, the full layout above that.
    	if( requestCode == 1000 ) {
    		if( resultCode == Activity.RESULT_OK ) {

				if( TAB.getImageFileCount() <= 32 ) {
					openFragment( R.layout.fragment_setting_icon_list_mini );

				}else {
					openFragment( R.layout.fragment_setting_icon_list );
				}

    		}
    	}

    }

	//■画面に応じてタブ制限を開放
	public void clearTapTimer( int state ){

		try{

			boolean saveF = false;

			if( layoutId==R.layout.fragment_setting_icon_list_mini ){ saveF = true; }
			if( layoutId==R.layout.fragment_setting_icon_list ){ saveF = true; }
			// The welvatro and URL screens release the tab lock only when state is 1. The icon lists
			// and profile screen always do.
			if( layoutId==R.layout.fragment_setting_welvatro ){
				if( state==1 ) saveF = true;
			}
			if( layoutId==R.layout.fragment_setting_welvatro_url ){
				if( state==1 ) saveF = true;
			}
			if( layoutId==R.layout.fragment_setting_openmanaba_profile ){
				saveF = true;
			}

			//タブタイムを戻す
			if( saveF ){
				// 100 ms leaves only a very short lock. Screens that do not match keep whatever
				// lock is set.
				if( TAB!=null ){
					//タブ制限を開放
					TAB.setTapTime(100);
				}
			}

		}catch(Exception e){

		}

	}


	public void setWebViewSaveFormData(WebView requestWebView){
    	// Turns off form-data saving on a WebView given by the caller; null is ignored.
    	if(requestWebView!=null)requestWebView.getSettings().setSaveFormData(false);
    }

	// 履歴APIの状態を取得する
    public void historyAPI(){

    	// Resets both history flags to 0, then requests the student history state. With status ok,
    	// historyUserF becomes 1 for active and 2 for inactive and otherwise stays 0, and
    	// historyDLF becomes 1 when dlstatus is ok and 2 otherwise. A failure resets both. Either
    	// way the list is rebuilt.
    	SharedData.historyDLF = 0;
    	SharedData.historyUserF = 0;

    	HttpHandler handler = new HttpHandler() {
			@Override
			public void onCompleted(String result) {

				try{

					JSONObject json = new JSONObject( result );

					if( json.has("status") ){
						if( json.getString("status").equals("ok") ){


							if( json.has("idstatus") ){
								if( json.getString("idstatus").equals("active") ){
									SharedData.historyUserF = 1;
								}else
								if( json.getString("idstatus").equals("inactive") ){
									SharedData.historyUserF = 2;
								}
							}

							if( json.has("dlstatus") && json.getString("dlstatus").equals("ok") ){
								SharedData.historyDLF = 1;
							}else{
								SharedData.historyDLF = 2;
							}

						}
					}

					setMultiUserSetting();

				}catch(Exception e){

				}



			}
			@Override
			public void onFailed(String errorMessage) {

				SharedData.historyUserF = 0;
				SharedData.historyDLF = 0;

				setMultiUserSetting();

			}
		};



    	//■API 受信
		APP.apiStudentHistory(handler);

    }

    // 共通設定を見る
    public int checkHistoryF(){

    	// 0 is unknown, 1 active and 2 inactive, as set by historyAPI.
    	int ret = SharedData.historyUserF;
		return ret;

    }

    // 共通設定を見る
    public boolean checkHistoryActiveSvF(){


    	// The history link is active only for non-teachers, and only when APP.checkHistorySvF()
    	// accepts the server and the download status is ok.
    	boolean ret = false;

		boolean checkTeacher = checkTeacherF();
		if( !checkTeacher ){

			boolean dlOkF = ( SharedData.historyDLF==1 );
			//■サーバー条件を満たした場合
			if( APP.checkHistorySvF() ){
				ret = dlOkF;
			}

		}
		return ret;

    }

    // 教員かどうか
    public boolean checkTeacherF(){

    	boolean ret = false;

		try{
			// mTeacher comes from the app-info response, and only the text 1 counts as a teacher.
			if( SharedData.mTeacher!=null && SharedData.mTeacher.equals("1") ){
				ret = true;
			}
		}catch(Exception e){

		}
		return ret;

    }

    /**
     * Callable from page scripts through the JavascriptInterface annotation when this object is
     * added to a WebView. It shows a fixed dialog.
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
            // Example on a 1080 screen while collapsing: 1080, 880, 680, 480, then 280, which is
            // clamped to 360 and ends the steps. Expanding climbs by 200 and is clamped at 1080.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iconLayoutF) {
                        // The view may already be gone when a late tick runs.
                        if (rootView == null) return;

                        ImageView iconView = rootView.findViewById(R.id.setting_imageB2);
                        ViewGroup.LayoutParams iconSize = iconView.getLayoutParams();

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
                            iconView.setLayoutParams(iconSize);

                        } else {
                            Log.d("", "bb" +iconSize.height + "," + screenWidth);
                            IconReadF = false;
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

    /**
     * Refreshes the Japanese and English screen names of the current account. With status ok they
     * are saved to the account and the list is rebuilt. Failures are ignored.
     */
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
                            SharedData.mWelvatroName_jp = jsonobject.getString("screenname");
                            SharedData.mWelvatroName_en = jsonobject.getString("screenname_en");
                            APP.saveUserAccount(null, SharedData.mCurrentAccountNum);
                            setMultiUserSetting();
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailed(String result) {
            }
        };
        APP.apiUserInfoName(callback);
    }
    public void setIconImageView() {

    }
}
