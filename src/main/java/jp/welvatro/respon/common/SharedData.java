/*
 * Holds the app's process-wide state as public static fields that any class reads and writes
 * directly: build flags, server host names, account and session data, GPS readings, attendance,
 * ranking and news caches, and version-check and maintenance status. No instance is ever created,
 * so every value lives until the process ends or some code assigns it again. The few static
 * helpers interpret that state: a language check that also refreshes mLang, a teacher check, a
 * card-type filter, and setup or reset of the JVM-wide default cookie handler.
 */
package jp.welvatro.respon.common;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedData {
    //アプリでの固有のフラグ
    /////////////////////////////////////////////////////////////////////////////////
    public static boolean DEBUG = false;
    public static boolean DBDEBUG = false;
    public static boolean PREFSDEBUG = false;
    /////////////////////////////////////////////////////////////////////////////////
    // バージョンによって処理を変更したい場合に使う
    public static int APP_VERSION = 1;

    public static final String STATUS_SERVER_TESTSV = "statusdev.service.example";
    public static final String OPENMANABA_SERVERNAME_TESTSV = "godev.service.example";
    public static final String GO_RESPON_SERVERNAME_TESTSV = "godev.service.example";
    public static final String WEB_RESPON_SERVERNAME_TESTSV = "https://godev.service.example";

    /**
     * Exposes the limit of 2000 to callers; nothing in this class checks input against it.
     */
    public static final int MAX_INPUT_LENGTH = 2000;

    public static final String MIAS_SERVER_TESTSV = "miasdev.service.example";

    /**
     * Database version markers are kept as strings, so any ordering done with String.compareTo
     * holds only while every marker has the same number of digits; for example "99" would sort
     * after "100".
     */
    public static final String DB_VERSION = "100";
    public static final String DB_VERSION101 = "101";
    public static final String DB_VERSION103 = "103";
    public static final String DB_VERSION104 = "104";
    public static final String DB_VERSION105 = "105";
    public static final String DB_VERSION106 = "106";
    public static final String DB_VERSION107 = "107";
    public static final String DB_VERSION108 = "108";
    public static final String DB_VERSION109 = "109";
    public static final String DB_VERSION110 = "110";
    public static final String DB_VERSION111 = "111";
    public static final String DB_VERSION112 = "112";
    public static final String DB_VERSION113 = "113";

    public static boolean mPlayerOpenPublic = false;

    // 使用するネットワークの定義
    public static ArrayList<String> mUseNetworkList = new ArrayList<String>();

    /**
     * Both server fields start null and stay null until some caller assigns them, so readers must
     * handle null.
     */
    public static String mWelvatroLoginServer = null;
    public static String mWelvatroServer = null;

    public static String mAppver_android = null;
    /**
     * Some identifiers start as empty strings and others as null, so a check written for one form
     * (isEmpty versus == null) misses the other.
     */
    public static String mDeviceId = "";
    public static String mAndroidId = "";
    public static String mSimSerialNumber = "";
    public static String mCountry = "jp";
    /**
     * Starts as "ja" but is overwritten with the device language each time isJapanese runs.
     */
    public static String mLang = "ja";
    public static String mMailaddr = null;
    public static int mMailaddrStatus = 0;
    public static String mRegistNumber = null;
    public static int mTapListIndex = 0;
    public static boolean mailInputEnd = false;
    public static String mMiasHost = null;
    public static String mMiasoid = null;
    public static String mMiasUntil = null;
    public static String mAttendserver = null;
    public static String mSystemid = null;
    public static String mTeacher = null;
    public static String mTrialmanaba = null;
    public static String mBeta = null;
    public static String mWelvatroSessionid = null;
    public static String mWelvatroUrl = null;
    public static String mWelvatroService = null;
    public static String mWelvatroUserId = null;
    public static String mWelvatroUserId2 = null;
    public static String mWelvatroName = null;
    public static String mWelvatroName_jp = null;
    public static String mWelvatroName_en = null;
    public static String mBahamatoken = null;
    public static String mWelvatroPc = null;
    public static String mCookies = null;
    public static String mWelvatroDiscernmentId = null;

    public static String mStudentID = null; //学生証番号

    /**
     * The list and map fields in these blocks start null and must be created before use, unlike
     * mUseNetworkList and mSessions, which are created when the class loads.
     */
    public static ArrayList<JSONObject> mNGCardList = null;
    public static String mNGCardSendURL = null;
    public static boolean mNGCardSendFlag = false;
    public static long mNGCardSendTime = 0;
    public static long mNGCardAppInfoTime = 0;
    public static boolean mPendingSendF = false;    // (true:送信中 false:通信可能）

    public static int mCurrentAccountNum = 0;
    public static ArrayList<JSONObject> mAccountList = null;
    public static int mNewdataid = 0;
    public static int mOlddataid = 0;
    public static int mCurrnetdataid = 0;

    public static String mGpsType = "none";
    public static long mGpsUpdateTime = 0;
    public static long mGpsTime = 0;
    public static double mGpsLatitude = 0.0;
    public static double mGpsLongitude = 0.0;
    public static float mGpsAccuracy = 20000.0f;
    public static float mGpsSpeed = 0.0f;
    public static JSONObject mCommentEntity = null;
    public static JSONObject mAttendEntity = null;
    public static int mAttendEntityReadCount = 0;
    public static int mCourseListReadCount = -1;
    public static int mCourseListDispCount = -1;
    public static int mCourseListScrollY = 0;
    public static ArrayList<String> mAttendEntityReadBuff = null;
    public static JSONObject mAttendEntityBaf = null;
    public static JSONArray mEntryAnswer = null;        // 講義個別　回答内容バックアップ
    public static HashMap<String, JSONArray> mAnserMap = null;                 // アンケート個別　回答内容バックアップ
    public static ArrayList<JSONObject> mAttendLogList = null;
    public static String mSess = null;
    public static HashMap<String, String> mSessions = new HashMap<String, String>();
    public static String mLastNewsId = "0";
    public static String mLastNewsId2 = "0";
    public static int mNewNewsCount = 0;
    public static int mNewRoomCount = 0;
    public static int mAttendLogBadgeCount = 0;
    public static boolean mPlayerStart = false;
    public static boolean mResponSettingBottomBarHidden = false;    // true の場合バナー表示を隠す
    /**
     * A static reference keeps this bitmap reachable for the life of the process until it is set
     * back to null.
     */
    public static Bitmap mBitmapCache = null;
    public static int mActionBarHeight = 0;
    public static String mUriSchemeCode = "";   // MiAS認証済のQRコード内容
    public static String mUriSchemeURL = "";   //URIスキームから開いた時のURL
    public static boolean mUriSchemeAlert = false; //URIスキームから開いた時のダイアログ表示フラグ
    public static long mGPSCheckTime = 0; //GPS受信チェック用　現在時刻保存
    public static long mGPSCheckTimeST = 0; //GPS受信チェック用　精度判定実行時刻保存
    public static int mGPSCheckCount = 0; //GPS受信チェック用　カウンター
    public static int mSettingEmailF = 0; //設定ページ表示時　押されたボタンにて文言を変更する
    public static String mUserAgent = "";


    //OpenManaba用変数
    public static String mSettingIconImageName = "";
    public static int IconSize = 340;
    public static String mOpenWelvatroUserName = "";
    public static String mOpenWelvatroPostName = "";
    public static String mOpenWelvatroIconName = "";
    public static Bitmap mOpenWelvatroIconBmpData = null;
    /**
     * This flag is a boxed Boolean, unlike its neighbours, so it can hold null, and unboxing a
     * null in a condition throws NullPointerException.
     */
    public static Boolean mOpenWelvatroIconChangeF = false;
    public static String mOpenWelvatroUserNameBASE = "";
    public static String mOpenWelvatroPostNameBASE = "";
    public static Bitmap mOpenWelvatroIconBmpDataBASE = null;
    public static boolean mChangeProfileF = false;
    public static boolean mOpenWelvatroProfileChangeF = false;
    public static boolean mOpenWelvatroImageLoadF = false;
    public static int mPlayerMoveCount = 0;

    public static boolean attendSyncCancelF = false;
    public static boolean settingURLPageF = false;
    public static boolean settingMoveTabForceF = false;
    public static int ccm_errorCount = 0;
    //バージョンアップ関連
    public static boolean mVerupNetF = false;
    public static boolean mVerupCheckF = false;
    public static boolean mVerupNewsMessageF = false;
    public static long mVerupCheckTime = 0;
    /**
     * The interval is computed in int arithmetic: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one
     * day, which fits well inside the int range. The field is not final, so it can be changed at
     * run time.
     */
    public static long VERUP_CHECK_TIME = (1 * 24 * 60 * 60 * 1000);   // 連続起動時のチェック間隔時間（ミリ秒)
    public static boolean mVerupCheckDebug = false;
    public static boolean mVerupMarketJumpF = false;
    public static int mVerupFontColor = 0;
    public static int mVerupTextID = 0;

    // メンテナンス関連
    public static int maintenanceMode = 0;           //0:OFF 1:ON
    public static String maintenanceJson = "";
    public static String maintenanceMessageA = "";     //日本語保存
    public static String maintenanceMessageB = "";     //日本語保存
    public static String maintenanceMessageA_en = "";  //英語保存
    public static String maintenanceMessageB_en = "";  //英語保存
    public static long maintenanceCheckTime = 0;    //前回取得時間
    public static long maintenanceTimeS = 0;        // メンテナンスの開始時刻
    public static long maintenanceTimeE = 0;

    //本番サーバリスト
    public static String SERVER_DOC_URL = "https://service.example/doc/";
    /**
     * Production names are non-final, so code elsewhere can redirect them at run time;
     * GP_SERVERNAME and GP_WER_SERVERNAME are the final exceptions.
     */
    public static String GO_RESPON_SERVERNAME = "go.service.example";
    public static String WEB_RESPON_SERVERNAME = "https://go.service.example";
    public static final String GP_SERVERNAME = "gp.service.example";
    public static final String GP_WER_SERVERNAME = "https://service.example/gp";
    public static String STATUS_SERVER = "status.service.example";
    public static String OPENMANABA_SERVERNAME = "go.service.example";
    public static String DBKEY_OPENMANABA_SERVERNAME = "open.portal.example";
    public static String DBKEY_OPENMANABA_SERVERNAME_DEV = "opendev.portal.example";

    public static final String KEY_SECRET_KEY = "RESPON_KEY";

    public static boolean mPayMemberF = false;

    //タブ定義
    public static int mTAB_layoutId = 0;

    public static boolean logSharedNewsF = false;       //新着フラグの同期を行う場合はtrue
    public static long logSharedNewsTime = 0;
    public static boolean historySvF = false;
    public static boolean historySvF_BK = false;
    public static int historyUserF = 0;
    public static int historyDLF = 0;
    public static String historyOpenF = "";
    public static int historyBarOpenStat = 0;
    public static int entitySelectTAB = 0;
    public static String autoSyncStatus = "";            //同期ボタンを押した際の表示メッセージ

    public static boolean moveGoToRoomWebViewF = false;
    public static String jumpRoomID = "";
    public static boolean roomGridViewRefreshF = false;

    /**
     * Card type number 7, one of the types accepted by checkCardType.
     */
    public static final int kujiTYPE = 7;

    /**
     * Holding the WebView in a static field keeps it, and everything it references, alive until
     * the field is set back to null.
     */
    public static WebView roomWebView = null;
    public static String mRoomAttendNum = "";
    public static long roomWebViewLastTime = 0;
    public static boolean roomWebViewErrorPageF = false;
    public static boolean roomCheckF = false;
    public static boolean roomWebViewAdminF = false;
    public static int mRoomOverflow = 0;
    public static int roomTimeoutCount = 0;         // タイムアウト発生回数

    public static final String GP_SERVERNAME_TESTSV = "gpdev.service.example";
    public static final String GP_WER_SERVERNAME_TESTSV = "https://service.example/_test/gp";
    public static String mGPJSON = "";

    public static boolean mGP = false;
    public static String mGP_season = "";
    public static String mGP_name = "";
    public static String mGP_name_en = "";
    public static long mGP_start_at = 0;
    public static long mGP_end_at = 0;
    public static long mGPAccessTime = 0;
    public static ArrayList<JSONObject> mGPCardList = null;
    public static boolean mGPLoadF = false;
    public static boolean mGPopenRankingActionBarF = false;
    public static boolean mGP_Type1CardF = false;
    public static int mGP_Type1Order = 0;
    public static int mGPopenRankingActionID = 0;

    public static int mGP_medal_count1 = 0;
    public static int mGP_medal_count2 = 0;
    public static int mGP_medal_count3 = 0;
    public static int mGP_api_type = 0;
    public static boolean mGP_ranking_update = false;
    public static int mGP_score_total = 0;
    public static int mGP_rank_total = 0;
    public static int mGP_rank_tie = 0;
    public static int mGP_participants = 0;
    public static long mGP_next_update = 0;
    public static int mGP_score_1st = -1;
    public static boolean mGP_3rd_openF = true;

    public static long appInfoServerAddressCheckTime = 0;       //AppInfoサーバー更新のタイムスタンプ
    public static long appInfoServerAddressCheckTime2 = 0;      //AppInfoサーバー更新のタイムスタンプ

    /**
     * Assigned only through initCookieManager and removeCookieManager, which also install it as
     * the JVM-wide default cookie handler.
     */
    public static CookieManager cookieManager = null;
    public static ByteArrayOutputStream mIconBitmapData = null;

    /**
     * Sixteen slots, indices 0 to 15, each null until assigned; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String mEditTextStr[] = new String[16];

    public static boolean inputTextMode = false;

    public static long clipTime = 0;

    // 通知グループフラグ
    public static String notificationTitle = "";
    public static String notificationMessage = "";
    public static int notificationTag = 1;

    public static boolean apiBahamaGetAttendCardUpdateF = false; //今Bahmat.apiBahamaGetAttendCardUpdateを実行しているのか

    public static boolean isJapanese() {
        // Every call overwrites the shared mLang with the default locale's language code, so after
        // the first call mLang reflects the device rather than the initial "ja".
        mLang = Locale.getDefault().getLanguage();
        // The code is lower-cased before comparing, so case does not matter: "JA" becomes "ja" and
        // returns true, while "en" returns false.
        if (mLang != null && mLang.toLowerCase().equals("ja") || mLang.toLowerCase().equals("jp")) {
            return true;
        } else {
            return false;
        }
    }

    // 先生ユーザー判定フラグ
    public static boolean isTeacher() {
        // Only the exact string "1" counts as a teacher; null, "", "01" or "true" all return
        // false.
        if (SharedData.mTeacher == null || SharedData.mTeacher.equals("1") == false) {
            return false;
        } else {
            return true;
        }
    }

    // 対象のカード種別か判定する
    public static boolean checkCardType(String oldtype) {
        boolean normalType = false;
        // ResponUtil turns the stored type string into a number, and only that number is tested
        // below.
        int cardtype = ResponUtil.getCardTypeNumber(oldtype);

        // Accepts 1, 2, 3, 4, 6 and kujiTYPE (7); 5 and every other number return false.
        if (cardtype == 1 || cardtype == 2 || cardtype == 3 ||
                cardtype == 4 || cardtype == 6 || cardtype == kujiTYPE) {
            normalType = true;
        }
        return normalType;
    }

    // cookie manager
    public static void initCookieManager() {
        // The manager is created lazily and only once. After removeCookieManager has run, the
        // field is non-null, so this call does nothing and keeps the fresh manager.
        if (SharedData.cookieManager == null) {
            cookieManager = new CookieManager();
            // Installing it as the default CookieHandler makes java.net connections such as
            // HttpURLConnection store and send cookies through this one shared manager.
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Always replaces the manager with a new empty one, which drops every stored cookie. Any
     * exception is swallowed, so the caller never sees a failure.
     */
    public static void removeCookieManager() {
        try {
            cookieManager = null;
            cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        } catch (Exception e) {
        }
    }
}
