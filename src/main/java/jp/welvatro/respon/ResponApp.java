package jp.welvatro.respon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.welvatro.respon.common.DbManagerCipher;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.NameValuePair2;
import jp.welvatro.respon.common.ResponNetwork;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.SoundManager;
import jp.welvatro.respon.common.fusedlocation.FusedLocationManager;
import jp.welvatro.respon.common.notificationchannel.NotificationChannelManager;
import jp.welvatro.respon.view.ResponSettingFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: creates the network, database, sound and location parts that the screens
 * share, and holds the account, preference and start-up state.
 */
public class ResponApp extends Application {

	static final String PREFS_NAME = "respon_prefs";

	ResponNetwork network;
	DbManagerCipher dbm;
	SoundManager soundManager;
	FusedLocationManager mFused;

	public boolean newsAppLoadF = false;

	/** 1 once the status/version check has finished, successfully or not. */
	int appStatus = 0;
	/** Number of start-up data requests (news, prepared cards) that have finished. */
	int initDataCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedData.initCookieManager();
		SharedData.mAndroidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		SharedData.isJapanese();
		network = new ResponNetwork(this);
		SharedData.mUserAgent = "respon/" + SharedData.APP_VERSION + ".0 (Linux; U; Android " + Build.VERSION.RELEASE
				+ "; " + SharedData.mLang + "-" + SharedData.mCountry + "; " + Build.MODEL + " " + Build.BRAND + ")";

		dbm = new DbManagerCipher(this);
		dbm.createTables();
		dbm.db_migration();

		soundManager = new SoundManager(this);
		mFused = new FusedLocationManager(this);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannelManager.Create(this, NotificationChannelManager.NOTIFICATION_CHANNELID_01,
					R.string.notification_channel_name, R.string.notification_channel_description);
		}

		loadSharedData();
		// 保存済みアカウントの読み込み
		SharedData.mCurrentAccountNum = Integer.parseInt(getPrefsData("current_account", "0"));
		loadAccountList();
		if (SharedData.mCurrentAccountNum > 0) {
			loadUserAccount(SharedData.mCurrentAccountNum);
		}
	}

	/**
	 * Called again and again by the screens while the app runs, so it only flushes state and
	 * leaves the database open.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		cookieSyncManager_sync();
	}

	public void onUserLeaveHint() {
		debug("onUserLeaveHint");
	}

	public void debug(String msg) {
		if (SharedData.DEBUG) Log.d("Respon App", msg);
	}

	//***************************************************************
	//    ネットワーク
	//***************************************************************
	public boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isAppOnTop() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
			if (p.processName.equals(getPackageName())) {
				return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	public boolean isWelvatroLogin() {
		return SharedData.mCurrentAccountNum > 0
				&& SharedData.mBahamatoken != null && SharedData.mBahamatoken.length() > 0;
	}

	public void cookieManager_removeAllCookie() {
		CookieManager.getInstance().removeAllCookies(null);
	}

	public void cookieSyncManager_sync() {
		CookieManager.getInstance().flush();
	}

	/**
	 * Starts the status/version check. Its reply fills the version-up and maintenance fields of
	 * SharedData; either way getAppStatus() turns 1 when it has finished.
	 */
	public boolean checkAppVersion(Activity act) {
		SharedData.mVerupCheckTime = System.currentTimeMillis();
		boolean sent = network.app_status(new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					if (jsonStatusCheck(json) == null) {
						String ver = ResponUtil.getJsonStringByName(json, "android_version");
						SharedData.mVerupCheckF = ver != null && Integer.parseInt(ver) > SharedData.APP_VERSION;
						SharedData.maintenanceJson = body;
						SharedData.maintenanceCheckTime = System.currentTimeMillis();
						SharedData.maintenanceMode = Integer.parseInt(json.optString("maintenance", "0"));
						SharedData.maintenanceTimeS = Long.parseLong(json.optString("maintenance_start", "0"));
						SharedData.maintenanceTimeE = Long.parseLong(json.optString("maintenance_end", "0"));
						SharedData.maintenanceMessageA = json.optString("maintenance_message_a", "");
						SharedData.maintenanceMessageB = json.optString("maintenance_message_b", "");
						SharedData.maintenanceMessageA_en = json.optString("maintenance_message_a_en", "");
						SharedData.maintenanceMessageB_en = json.optString("maintenance_message_b_en", "");
					}
				} catch (Exception e) {
					debug("checkAppVersion " + e);
				}
				appStatus = 1;
			}

			public void onFailed(String error) {
				debug("checkAppVersion failed " + error);
				appStatus = 1;
			}
		});
		return sent;
	}

	public int getAppStatus() {
		return appStatus;
	}

	public int countInitData() {
		return initDataCount;
	}

	/**
	 * Null when the reply's status is ok; otherwise its error text, or the status itself when
	 * there is none.
	 */
	public String jsonStatusCheck(JSONObject json) {
		String status = ResponUtil.getJsonStringByName(json, "status");
		if ("ok".equals(status)) {
			return null;
		}
		String error = ResponUtil.getJsonStringByName(json, "error");
		return error != null ? error : (status != null ? status : "");
	}

	/**
	 * Loads the news into the database and counts the unread ones.
	 */
	public boolean getNewsRequest(Context ctx) {
		return network.app_news(new HttpHandler() {
			public void onCompleted(String body) {
				try {
					dbm.updateNewsList(new JSONObject(body));
					int count = 0;
					for (JSONObject news : dbm.getNewsList(true)) {
						if (ResponUtil.isUnReadNews(news)) count++;
					}
					SharedData.mNewNewsCount = count;
					newsAppLoadF = true;
				} catch (Exception e) {
					debug("getNewsRequest " + e);
				}
				initDataCount++;
			}

			public void onFailed(String error) {
				initDataCount++;
			}
		});
	}

	/**
	 * Brings the prepared-attend table in line with the account's open cards: drops the cards no
	 * longer listed, then fetches and stores the ones not stored yet.
	 */
	public boolean getPreparedEntityRequest() {
		final HttpHandler cardHandler = new HttpHandler() {
			public void onCompleted(String body) {
				try {
					dbm.updatePrepareAttendTable(new JSONObject(body));
				} catch (Exception e) {
					debug("getPreparedEntityRequest " + e);
				}
				initDataCount++;
			}

			public void onFailed(String error) {
				initDataCount++;
			}
		};
		return network.app_attendlist(0, false, new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					if (jsonStatusCheck(json) == null) {
						JSONArray list = json.getJSONArray("list");
						dbm.deletePrepareAttendTable(list);
						// "[n1,n2]" の形で、まだ保存していない出席番号
						String missing = dbm.getPrepareAttendList(list);
						if (missing != null && network.bahama_rest_card(missing.substring(1, missing.length() - 1), cardHandler)) {
							return;
						}
					}
				} catch (Exception e) {
					debug("getPreparedEntityRequest " + e);
				}
				initDataCount++;
			}

			public void onFailed(String error) {
				initDataCount++;
			}
		});
	}

	//***************************************************************
	//    プリファレンス
	//***************************************************************
	public String getPrefsData(String key, String def) {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(key, def);
	}

	public void setPrefsData(String key, String value) {
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public void removePrefsData(String key) {
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(key).apply();
	}

	public void getLogSharedNewsF() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedData.logSharedNewsF = prefs.getBoolean("log_shared_news", false);
		SharedData.logSharedNewsTime = prefs.getLong("log_shared_news_time", 0);
	}

	//***************************************************************
	//    アカウント
	//***************************************************************
	void loadAccountList() {
		SharedData.mAccountList = new ArrayList<JSONObject>();
		for (int i = 1; i <= 4; i++) {
			SharedData.mAccountList.add(dbm.selectUserAccountByID("" + i));
		}
	}

	/**
	 * Reads the account row into SharedData and puts its login cookies back into the WebView
	 * cookie jar.
	 */
	public void loadUserAccount(int accountNo) {
		JSONObject row = dbm.selectUserAccountByID("" + accountNo);
		if (row == null) {
			return;
		}
		SharedData.mWelvatroServer = row.optString("welvatro_hosturl", null);
		SharedData.mWelvatroLoginServer = row.optString("baseurl", null);
		SharedData.mWelvatroUrl = row.optString("cookie_manabaurl", null);
		SharedData.mWelvatroService = row.optString("cookie_manabaservice", null);
		SharedData.mWelvatroUserId = row.optString("cookie_manabauserid", null);
		SharedData.mWelvatroName = row.optString("cookie_manabaname", null);
		SharedData.mWelvatroName_en = row.optString("cookie_manabaname_en", null);
		SharedData.mBahamatoken = row.optString("cookie_bahamatoken", null);
		SharedData.mWelvatroPc = row.optString("cookie_manabapc", null);
		SharedData.mWelvatroSessionid = row.optString("cookie_welvatro_sessionid", null);
		SharedData.mTeacher = row.optString("accountroll", null);
		SharedData.mLastNewsId = "" + row.optLong("newsid", 0);
		SharedData.mAttendserver = row.optString("attendserverurl", null);
		SharedData.mSystemid = row.optString("systemid", null);
		SharedData.mTrialmanaba = row.optString("trialmanaba", null);
		SharedData.mCookies = row.optString("cookiesdata", null);
		SharedData.mNewdataid = (int) row.optLong("newdataid", 0);
		SharedData.mOlddataid = (int) row.optLong("olddataid", 0);
		SharedData.mCurrnetdataid = (int) row.optLong("currentdataid", 0);
		SharedData.mWelvatroDiscernmentId = row.optString("account_url_key", null);
		SharedData.mStudentID = row.optString("studentid", null);

		// cookiesdata は "cookie_ver1___=___;" の後に "name=value;path=...;expires=...;___=___;" が続く形
		if (SharedData.mCookies != null && SharedData.mWelvatroServer != null) {
			CookieManager cm = CookieManager.getInstance();
			for (String cookie : SharedData.mCookies.split("___=___;")) {
				if (cookie.length() > 0 && !cookie.equals("cookie_ver1")) {
					cm.setCookie("https://" + SharedData.mWelvatroServer, cookie);
				}
			}
			cookieSyncManager_sync();
		}
	}

	/**
	 * Writes the logged-in state of SharedData into the account's row, keeping the row's other
	 * columns, and refreshes the account list. The account saved is the logged-in one, so it
	 * becomes the current account.
	 */
	public void saveUserAccount(JSONObject src, int accountNo) {
		if (accountNo <= 0) {
			return;
		}
		if (SharedData.mCurrentAccountNum != accountNo) {
			SharedData.mCurrentAccountNum = accountNo;
			setPrefsData("current_account", "" + accountNo);
		}
		try {
			JSONObject row = dbm.selectUserAccountByID("" + accountNo);
			if (row == null) {
				row = new JSONObject();
			}
			row.put("id", accountNo);
			row.put("welvatro_hosturl", SharedData.mWelvatroServer);
			row.put("baseurl", SharedData.mWelvatroLoginServer);
			row.put("cookie_manabaurl", SharedData.mWelvatroUrl);
			row.put("cookie_manabaservice", SharedData.mWelvatroService);
			row.put("cookie_manabauserid", SharedData.mWelvatroUserId);
			row.put("cookie_manabaname", SharedData.mWelvatroName);
			row.put("cookie_manabaname_en", SharedData.mWelvatroName_en);
			row.put("cookie_bahamatoken", SharedData.mBahamatoken);
			row.put("cookie_manabapc", SharedData.mWelvatroPc);
			row.put("cookie_welvatro_sessionid", SharedData.mWelvatroSessionid);
			row.put("accountroll", SharedData.mTeacher);
			row.put("newsid", SharedData.mLastNewsId);
			row.put("attendserverurl", SharedData.mAttendserver);
			row.put("systemid", SharedData.mSystemid);
			row.put("trialmanaba", SharedData.mTrialmanaba);
			row.put("cookiesdata", SharedData.mCookies);
			row.put("newdataid", SharedData.mNewdataid);
			row.put("olddataid", SharedData.mOlddataid);
			row.put("currentdataid", SharedData.mCurrnetdataid);
			row.put("account_url_key", SharedData.mWelvatroDiscernmentId);
			row.put("studentid", SharedData.mStudentID);
			dbm.updateUserAccount(row);
		} catch (Exception e) {
			debug("saveUserAccount " + e);
		}
		loadAccountList();
	}

	// Requests: each hands on to ResponNetwork; true when sent, the reply then reaches h.
	public boolean apiAppInfo(String host, HttpHandler h) {
		return network.app_info(host, h);
	}

	public boolean apiAppMiasinfoSet(String host, HttpHandler h) {
		return network.app_miasinfo_set(host, h);
	}

	public void apiAppReset(String mail, HttpHandler h) {
		network.app_reset(mail, h);
	}

	public boolean apiMailAdd(String mail, HttpHandler h) {
		return network.app_mail_add(mail, h);
	}

	public boolean apiMailAuth(String mail, String authKey, HttpHandler h) {
		return network.app_mail_auth(mail, authKey, h);
	}

	public boolean apiMailDelete(String mail, HttpHandler h) {
		return network.app_mail_delete(mail, h);
	}

	public boolean apiNews(HttpHandler h) {
		return network.app_news(h);
	}

	public boolean apiRecovery(HttpHandler h) {
		return network.app_recovery(SharedData.mBahamatoken, h);
	}

	public boolean apiGetCourseList(HttpHandler h) {
		return network.app_courselist(h);
	}

	public boolean apiGetCourseaAtendlistClosed(String type, HttpHandler h) {
		return network.app_courseattendlist_closed(type, h);
	}

	public boolean apiGetAttendList_Admin(int since, HttpHandler h) {
		return network.app_attendlist_admin(since, true, h);
	}

	public boolean apiCloseCard(String cardId, HttpHandler h) {
		return network.app_close_card(cardId, h);
	}

	public boolean apiPublishPlayer(String attendNumber, String logStatus, HttpHandler h) {
		return network.app_cardconf(attendNumber, logStatus, h);
	}

	public boolean apiNewCardCheck(String oid, int cardType, HttpHandler h) {
		return network.app_newcard_check(oid, cardType, h);
	}

	public boolean apiNewCardi(String oid, HttpHandler h) {
		return network.app_newcardi(oid, h);
	}

	public boolean apiNewCardiT3(String oid, List<NameValuePair2> post, HttpHandler h) {
		return network.app_newcardiT3(oid, post, h);
	}

	public boolean apiUserInfo(HttpHandler h) {
		return network.app_userinfo(h);
	}

	public void apiUserInfoName(HttpHandler h) {
		network.app_userinfo(h);
	}

	public boolean apiUserInfoEdit(String name, HttpHandler h) {
		return network.app_userinfo_edit(name, h);
	}

	public boolean apiCourseInfo(String oid, HttpHandler h) {
		return network.app_courseinfo(oid, h);
	}

	public boolean apiCourseInfoEdit(String oid, String gname, HttpHandler h) {
		return network.app_courseinfo_edit(oid, gname, h);
	}

	public boolean apiCourseInfoIcon(String oid, byte[] img, HttpHandler h) {
		return network.app_courseinfo_icon(oid, img, h);
	}

	public boolean apiBahamaAttendReady(String attendNumber, String cardId, HttpHandler h) {
		return network.bahama_rest_answer(attendNumber, cardId, h);
	}

	public boolean apiBahamaAttendPost(JSONObject entry, HttpHandler h) {
		return network.bahama_rest_post(entry, h);
	}

	public boolean apiBahamaAttendPostNGCard(JSONObject entry, HttpHandler h) {
		return network.bahama_rest_post_ngcard(entry, h);
	}

	public boolean apiBahamaGetAttendCard(String ids, HttpHandler h) {
		return network.bahama_rest_card(ids, h);
	}

	public boolean apiBahamaGetAttendCardByCardId(String cardId, HttpHandler h) {
		return network.bahama_rest_cardByCardID(cardId, h);
	}

	public boolean apiBahamaGetCardLog(String cardId, HttpHandler h) {
		return network.bahama_rest_log(cardId, h);
	}

	public boolean apiBahamaGetForbidden(String cardId, HttpHandler h) {
		return network.bahama_rest_forbid(cardId, h);
	}

	public boolean apiBahamaGetMaxStar(String cardId, HttpHandler h) {
		return network.bahama_rest_star(cardId, h);
	}

	public boolean apiBahamaGrantStar(String cardId, String answerId, HttpHandler h) {
		return network.bahama_rest_star_grant(cardId, answerId, h);
	}

	public boolean apiBahamaRemoveStar(String cardId, String answerId, HttpHandler h) {
		return network.bahama_rest_star_remove(cardId, answerId, h);
	}

	public boolean apiBahamaAddForbidden(String cardId, String qkey, String answerId, boolean all, HttpHandler h) {
		return network.bahama_rest_forbid_add(cardId, qkey, answerId, all, h);
	}

	public boolean apiBahamaRemoveForbidden(String cardId, Object qkey, String answerId, boolean all, HttpHandler h) {
		return network.bahama_rest_forbid_remove(cardId, (String) qkey, answerId, all, h);
	}

	public boolean api_chatList(String cardIds, HttpHandler h) {
		return network.app_chatlist(cardIds, h);
	}

	public boolean api_chatListLeave(HttpHandler h) {
		return network.app_chatlist_leave(h);
	}

	public boolean api_chatListLeave_no_cookie(HttpHandler h) {
		return network.app_chatlist_leave_no_cookie(h);
	}

	/** app_attendlist from since; the listed cards are stored as prepared cards before h gets the reply. */
	public boolean apiGetAttendListAndUpdateDB(int since, final HttpHandler h) {
		return network.app_attendlist(since, false, new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					if (jsonStatusCheck(json) == null) {
						dbm.updatePrepareAttendTable(json);
					}
				} catch (Exception e) {
					debug("apiGetAttendListAndUpdateDB " + e);
				}
				h.onCompleted(body);
			}

			public void onFailed(String error) {
				h.onFailed(error);
			}
		});
	}

	// Database: each hands on to DbManagerCipher.
	public ArrayList<JSONObject> dbmGetAttendLogList(boolean desc) {
		return dbm.getAttendLogList(desc);
	}

	public JSONObject dbmGetAttendLogById(String attendNumber, String cardId) {
		return dbm.getAttendLogById(attendNumber, cardId);
	}

	public JSONObject dbmGetAttendLogByAttendNum(String attendNumber) {
		return dbm.getAttendLogByAttendNum(attendNumber);
	}

	public int dbmGetAttendLogCount(String attendNumber, String cardId) {
		return dbm.getAttendLogCount(attendNumber, cardId);
	}

	public long dbmInsertAttendLog(JSONObject card) {
		return dbm.insertAttendLog(card);
	}

	public int dbmUpdateAttendLog(JSONObject card) {
		return dbm.updateAttendLog(card);
	}

	public int dbmDeleteAttendLog(JSONObject card) {
		return dbm.deleteAttendLog(card);
	}

	public long dbmInsertAttendCourse(JSONObject json) {
		return dbm.insertAttendCourse(json);
	}

	public JSONObject dbmGetPrepareAttendLogById(String attendNumber, String cardId) {
		return dbm.getPrepareAttendLogById(attendNumber, cardId);
	}

	public ArrayList<JSONObject> dbmGetPrepareAttendLogBetween(String from, String to) {
		return dbm.getPrepareAttendLogBetween(from, to);
	}

	public ArrayList<JSONObject> dbmGetNewsList(boolean desc) {
		return dbm.getNewsList(desc);
	}

	public int dbmUpdateNewsList(JSONObject json) {
		return dbm.updateNewsList(json);
	}

	public ArrayList<JSONObject> dbmGetNGCardData() {
		return dbm.selectNGCardDataByAccountKey();
	}

	public long dbmInsertNGCardData(JSONObject json) {
		return dbm.insertNGCardData(json);
	}

	public ArrayList<JSONObject> dbmSelectPlayerCacheTable() {
		return dbm.selectPlayerCacheTable();
	}

	public long dbmInstartPlayerCacheTable(String cardId) {
		return dbm.insertPlayerCacheTable(cardId);
	}

	public long dbmUpdatePlayerCacheTable(JSONObject json) {
		return dbm.updatePlayerCacheTable(json);
	}

	public long dbmDeletePlayerCacheTable(JSONObject json) {
		return dbm.deletePlayerCacheTable(json);
	}

	public long dbmInstartPlayerCacheJSON(String cardId, int jsonId, String json) {
		return dbm.insertPlayerCacheJSON(cardId, jsonId, json);
	}

	public ArrayList<JSONObject> dbmSelectPlayerCacheJSON(String cardId) {
		return dbm.selectPlayerCacheJSON(cardId);
	}

	public long dbmDeletePlayerCacheJSON(JSONObject json) {
		return dbm.deletePlayerCacheJSON(json);
	}

	public long dbmDeletePlayerCacheAccount() {
		return dbm.deletePlayerCacheTable_account();
	}

	public long dbmDeletePlayerCacheAccountALL() {
		return dbm.deletePlayerCacheTable_accountALL();
	}

	public ArrayList<JSONObject> dbmSelectRoomTable() {
		return dbm.selectRoomTable();
	}

	public long dbmInstartRoomTable(String cardId) {
		return dbm.insertRoomTable(cardId);
	}

	public long dbmDeleteRoomTable(JSONObject json) {
		return dbm.deleteRoomTable(json);
	}

	public long dbmDeleteRoomAccount() {
		return dbm.deleteRoomTable_account();
	}

	public long dbmDeleteRoomAccountALL() {
		return dbm.deleteRoomTable_accountALL();
	}

	//***************************************************************
	//    設定画面: メール登録・アカウント
	//***************************************************************
	/**
	 * Reads what saveSharedData wrote: the mail registration, which is not tied to an account.
	 */
	void loadSharedData() {
		SharedData.mMailaddr = getPrefsData("mailaddr", null);
		SharedData.mMailaddrStatus = Integer.parseInt(getPrefsData("mailaddr_status", "0"));
		SharedData.mMiasoid = getPrefsData("miasoid", null);
		SharedData.mMiasUntil = getPrefsData("until", null);
		SharedData.mMiasHost = getPrefsData("miashost", null);
	}

	public void saveSharedData() {
		SharedPreferences.Editor e = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		putOrRemove(e, "mailaddr", SharedData.mMailaddr);
		e.putString("mailaddr_status", "" + SharedData.mMailaddrStatus);
		putOrRemove(e, "miasoid", SharedData.mMiasoid);
		putOrRemove(e, "until", SharedData.mMiasUntil);
		putOrRemove(e, "miashost", SharedData.mMiasHost);
		e.apply();
	}

	private static void putOrRemove(SharedPreferences.Editor e, String key, String value) {
		if (value == null) {
			e.remove(key);
		} else {
			e.putString(key, value);
		}
	}

	/**
	 * Called while the login info screen is open, before the user registers the account: nothing
	 * is stored until then.
	 */
	public void saveSharedData_dummy() {
		debug("saveSharedData_dummy mWelvatroServer=" + SharedData.mWelvatroServer);
	}

	/**
	 * Sets the mail status (keepMail false also forgets the address and its MIAS id) and puts the
	 * current account's login back in place of a login that was not registered; then saves.
	 */
	public void resetSharedData(int mailaddrStatus, boolean keepMail) {
		SharedData.mMailaddrStatus = mailaddrStatus;
		if (!keepMail) {
			SharedData.mMailaddr = null;
			SharedData.mMiasoid = null;
			SharedData.mMiasUntil = null;
			SharedData.mMiasHost = null;
		}
		clearLoginData();
		if (SharedData.mCurrentAccountNum > 0) {
			loadUserAccount(SharedData.mCurrentAccountNum);
		}
		saveSharedData();
	}

	/** Forgets the login held in SharedData (not the saved accounts). */
	void clearLoginData() {
		SharedData.mWelvatroServer = null;
		SharedData.mWelvatroLoginServer = null;
		SharedData.mWelvatroUrl = null;
		SharedData.mWelvatroService = null;
		SharedData.mWelvatroUserId = null;
		SharedData.mWelvatroName = null;
		SharedData.mWelvatroName_jp = null;
		SharedData.mWelvatroName_en = null;
		SharedData.mBahamatoken = null;
		SharedData.mWelvatroPc = null;
		SharedData.mWelvatroSessionid = null;
		SharedData.mCookies = null;
		SharedData.mAttendserver = null;
		SharedData.mSystemid = null;
		SharedData.mTeacher = null;
		SharedData.mTrialmanaba = null;
		SharedData.mWelvatroDiscernmentId = null;
		SharedData.mStudentID = null;
	}

	/**
	 * Makes the account (1 open account, 2 and 3 accounts 1 and 2) the current one and remembers
	 * it, so the next start opens it; reload loads its login into SharedData.
	 */
	public void changeUserAccount(int accountNo, boolean reload) {
		SharedData.mCurrentAccountNum = accountNo;
		setPrefsData("current_account", "" + accountNo);
		if (reload) {
			clearLoginData();
			loadUserAccount(accountNo);
		}
		SharedData.autoSyncStatus = getPrefsData("autosync_" + accountNo, "");
	}

	/**
	 * Deletes the account of the slot (1-based) with its data; when it was the current one, no
	 * account is current until the caller picks another.
	 */
	public void deleteUserAccount(int accountNo) {
		JSONObject row = dbm.selectUserAccountByID("" + accountNo);
		String key = row == null ? null : ResponUtil.getJsonStringByName(row, "account_url_key");
		if (key != null && key.length() > 0) {
			dbm.deleteAllTablesByURLKey(key);
		}
		try {
			dbm.updateUserAccount(new JSONObject().put("id", accountNo));
		} catch (Exception e) {
			debug("deleteUserAccount " + e);
		}
		if (SharedData.mCurrentAccountNum == accountNo) {
			clearLoginData();
			SharedData.mCurrentAccountNum = 0;
			setPrefsData("current_account", "0");
		}
		loadAccountList();
	}

	/** Deletes every account with its data and the mail registration. */
	public void resetAllAccount() {
		for (int i = 1; i <= 4; i++) {
			deleteUserAccount(i);
		}
		clearLoginData();
		SharedData.mCurrentAccountNum = 0;
		setPrefsData("current_account", "0");
		resetSharedData(0, false);
	}

	/** Removes the auto-sync setting of the slot (1-based), or of every slot for -1. */
	public void deleteAutoSyncFlag(int accountNo) {
		for (int i = 1; i <= 4; i++) {
			if (accountNo == -1 || accountNo == i) {
				removePrefsData("autosync_" + i);
			}
		}
		SharedData.autoSyncStatus = "";
	}

	/**
	 * True when the account may move to the server of responserver: no other saved account is
	 * the same user on that server.
	 */
	public boolean checkAccountBooking(String responserverUrl, String userId) {
		String host = Uri.parse(responserverUrl).getHost();
		if (host == null) {
			return false;
		}
		for (JSONObject row : SharedData.mAccountList) {
			if (row != null && host.equals(ResponUtil.getJsonStringByName(row, "welvatro_hosturl"))
					&& userId.equals(ResponUtil.getJsonStringByName(row, "cookie_manabauserid"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The requests read SharedData.mWelvatroServer and mWelvatroLoginServer when they are built,
	 * so a new server needs nothing more than a note in the log.
	 */
	public void setResponUrl() {
		debug("setResponUrl " + SharedData.mWelvatroLoginServer);
	}

	/**
	 * The server name as the requests use it: the host (and port) of a typed URL, without scheme
	 * or path, lower-cased.
	 */
	public String normalizeServerUrl(String typed) {
		String s = typed.trim();
		int scheme = s.indexOf("://");
		if (scheme >= 0) {
			s = s.substring(scheme + 3);
		}
		int slash = s.indexOf('/');
		if (slash >= 0) {
			s = s.substring(0, slash);
		}
		return s.toLowerCase();
	}

	/**
	 * Logs the open account in: the MIAS server gives the open account of the registered mail
	 * (app_trialinfo), the open server logs it in (app_directlogin) and its settings are read
	 * (app_info); the login is then saved as account 1. The fragment hears the end through
	 * directLoginEnd (1 logged in, 0 failed).
	 */
	public void directLogin(final ResponSettingFragment frag) {
		final HttpHandler infoHandler = new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					if (jsonStatusCheck(json) == null) {
						SharedData.mAttendserver = json.getString("attendserver");
						SharedData.mSystemid = json.getString("systemid");
						SharedData.mTeacher = json.optString("teacher", "0");
						SharedData.mTrialmanaba = json.optString("trialmanaba", "1");
						setAppInfoNGCardParam(json);
						JSONObject row = dbm.selectUserAccountByID("1");
						String key = row == null ? null : ResponUtil.getJsonStringByName(row, "account_url_key");
						SharedData.mWelvatroDiscernmentId = key != null ? key : ResponUtil.makeUserAccountURLKey_BASE();
						saveUserAccount(null, 1);
						frag.directLoginEnd(1);
						return;
					}
				} catch (Exception e) {
					debug("directLogin app_info " + e);
				}
				frag.directLoginEnd(0);
			}

			public void onFailed(String error) {
				frag.directLoginEnd(0);
			}
		};
		final HttpHandler loginHandler = new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					if (jsonStatusCheck(json) == null && setDirectLoginCookies(json.getJSONArray("list"))
							&& network.app_info(SharedData.mWelvatroServer, infoHandler)) {
						return;
					}
				} catch (Exception e) {
					debug("directLogin " + e);
				}
				frag.directLoginEnd(0);
			}

			public void onFailed(String error) {
				frag.directLoginEnd(0);
			}
		};
		boolean sent = network.app_trialinfo(SharedData.mMailaddr, new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					if (jsonStatusCheck(json) == null && network.app_directlogin(json.getString("userid"),
							json.getString("passwd"), json.getString("host"), SharedData.mMiasoid, loginHandler)) {
						return;
					}
				} catch (Exception e) {
					debug("directLogin app_trialinfo " + e);
				}
				frag.directLoginEnd(0);
			}

			public void onFailed(String error) {
				frag.directLoginEnd(0);
			}
		});
		if (!sent) {
			frag.directLoginEnd(0);
		}
	}

	/**
	 * Takes the login cookies of an app_directlogin reply ({name, value, expires}) into SharedData
	 * and the WebView cookie jar of the open server. True when the login is complete.
	 */
	boolean setDirectLoginCookies(JSONArray list) throws Exception {
		clearLoginData();
		SharedData.mWelvatroServer = SharedData.OPENMANABA_SERVERNAME;
		SharedData.mWelvatroLoginServer = SharedData.OPENMANABA_SERVERNAME;
		StringBuilder saved = new StringBuilder("cookie_ver1___=___;");
		CookieManager cm = CookieManager.getInstance();
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			String name = c.getString("name");
			String value = URLDecoder.decode(c.getString("value"), "UTF8");
			String cookie = name + "=" + c.getString("value") + ";path=/;expires=" + c.optString("expires") + ";";
			cm.setCookie("https://" + SharedData.mWelvatroServer, cookie);
			saved.append(cookie).append("___=___;");
			if (name.equals("manabaurl")) {
				SharedData.mWelvatroUrl = value;
			} else if (name.equals("sessionid")) {
				SharedData.mWelvatroSessionid = value;
			} else if (name.equals("manabaservice")) {
				SharedData.mWelvatroService = value;
			} else if (name.equals("manabaname")) {
				SharedData.mWelvatroName_jp = value;
			} else if (name.equals("manabaname_en")) {
				SharedData.mWelvatroName_en = value;
			} else if (name.equals("manabauserid")) {
				SharedData.mWelvatroUserId = value;
			} else if (name.equals("bahamatoken")) {
				SharedData.mBahamatoken = value;
			} else if (name.equals("manabapc")) {
				SharedData.mWelvatroPc = value;
			}
		}
		cookieSyncManager_sync();
		SharedData.mWelvatroName = SharedData.isJapanese() ? SharedData.mWelvatroName_jp : SharedData.mWelvatroName_en;
		SharedData.mCookies = saved.toString();
		return SharedData.mWelvatroUrl != null && SharedData.mWelvatroPc != null && SharedData.mBahamatoken != null;
	}

	/** The NG-card send URL and flag are unknown until an app_info reply gives them. */
	public void initNGCardParam() {
		SharedData.mNGCardSendURL = null;
		SharedData.mNGCardSendFlag = false;
	}

	/**
	 * Takes the server-wide settings of an app_info reply: the NG-card send URL and flag
	 * (ngcard_url, ngcard_send) and whether the server keeps learning histories (studenthistory).
	 */
	public void setAppInfoNGCardParam(JSONObject json) {
		SharedData.mNGCardSendURL = json.optString("ngcard_url", null);
		SharedData.mNGCardSendFlag = "1".equals(json.optString("ngcard_send"));
		SharedData.historySvF = "1".equals(json.optString("studenthistory"));
		SharedData.mNGCardAppInfoTime = System.currentTimeMillis();
	}

	/** Forgets the learning-history state of the previous account (not whether the server has it). */
	public void initHistorySvData() {
		SharedData.historyUserF = 0;
		SharedData.historyDLF = 0;
		SharedData.historyOpenF = "";
		SharedData.historyBarOpenStat = 0;
	}

	public boolean checkHistorySvF() {
		return SharedData.historySvF;
	}

	/** The learning-history status of the account (idstatus, dlstatus), with its API token. */
	public boolean apiStudentHistory(HttpHandler h) {
		if (SharedData.mWelvatroServer == null) {
			return false;
		}
		return network.app_get_studentdata(SharedData.mWelvatroServer + "/app/app_studentdata", h);
	}

	/** The account's learning-history page on its server. */
	public Uri getHistoryURL() {
		return Uri.parse("https://" + SharedData.mWelvatroServer + "/ct/studenthistory");
	}

	public String getUserAgent() {
		return SharedData.mUserAgent;
	}

	//***************************************************************
	//    ログ同期
	//***************************************************************
	NetworkCallbackListener networkCallbackListener = null;

	public void setNetworkCallbackListener(NetworkCallbackListener l) {
		networkCallbackListener = l;
	}

	public void removeNetworkCallbackListener() {
		networkCallbackListener = null;
	}

	/** Nothing to repair in the log rows before a sync: they are written whole by updateAttendLogList. */
	public void SyncDBCardDataValidation() {
		debug("SyncDBCardDataValidation");
	}

	/**
	 * Fetches the cards of LOSSCARD_TABLE (entries whose card was lost on the way) one by one into
	 * the attend log, dropping each from the table; false when there are none.
	 */
	public boolean synclog_sub_LOSS() {
		ArrayList<JSONObject> lost = dbm.selectLossCardData();
		if (lost.isEmpty() || !isWelvatroLogin() || networkCallbackListener == null) {
			return false;
		}
		return synclogLoss(lost, 0);
	}

	private boolean synclogLoss(final ArrayList<JSONObject> lost, final int index) {
		final NetworkCallbackListener l = networkCallbackListener;
		final String cardId = ResponUtil.getJsonStringByName(lost.get(index), "cardid");
		return network.bahama_rest_cardByCardID(cardId, new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					String error = jsonStatusCheck(json);
					if (error != null) {
						endSync(l, null, error);
						return;
					}
					dbm.updateAttendLogList(json);
					dbm.deleteLossCardData(cardId);
					l.onStatus(cardId);
					if (index + 1 >= lost.size() || SharedData.attendSyncCancelF || !synclogLoss(lost, index + 1)) {
						endSync(l, json, null);
					}
				} catch (Exception e) {
					endSync(l, null, e.toString());
				}
			}

			public void onFailed(String error) {
				endSync(l, null, error);
			}
		});
	}

	/**
	 * Fetches the account's entry log from the server five at a time, newest first, into the
	 * attend log, until a page comes back empty or the user cancels; reports each page
	 * (onStatus), then the end (onCompleted / onFailed) to the listener set before.
	 */
	public boolean synclog() {
		if (!isWelvatroLogin() || networkCallbackListener == null) {
			return false;
		}
		return synclogPage(0);
	}

	private boolean synclogPage(final int until) {
		final NetworkCallbackListener l = networkCallbackListener;
		HttpHandler h = new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					String error = jsonStatusCheck(json);
					if (error != null) {
						endSync(l, null, error);
						return;
					}
					JSONArray cards = json.optJSONArray("card");
					if (cards == null || cards.length() == 0 || SharedData.attendSyncCancelF) {
						endSync(l, json, null);
						return;
					}
					dbm.updateAttendLogList(json);
					int oldest = Integer.MAX_VALUE;
					for (int i = 0; i < cards.length(); i++) {
						oldest = Math.min(oldest, cards.getJSONObject(i).optInt("idx", oldest));
					}
					l.onStatus(ResponUtil.getJsonStringByName(cards.getJSONObject(0), "attend_number"));
					if (oldest == Integer.MAX_VALUE || oldest <= 1 || !synclogPage(oldest)) {
						endSync(l, json, null);
					}
				} catch (Exception e) {
					endSync(l, null, e.toString());
				}
			}

			public void onFailed(String error) {
				endSync(l, null, error);
			}
		};
		return until == 0 ? network.app_attendlog(0, 0, h) : network.app_attendlog(-1, until, h);
	}

	private void endSync(NetworkCallbackListener l, JSONObject json, String error) {
		removeNetworkCallbackListener();
		if (error == null) {
			l.onCompleted(json);
		} else {
			l.onFailed(error);
		}
	}

	//***************************************************************
	//    後始末・画面補助
	//***************************************************************
	/** The variant used on account switch/delete/reset: also forgets the room page's state. */
	public void roomWebViewDestroy2(boolean keep) {
		try {
			if (SharedData.roomWebView != null) {
				SharedData.roomWebView.destroy();
			}
		} catch (Exception e) {
			debug("roomWebViewDestroy2 " + e);
		}
		SharedData.roomWebView = null;
		SharedData.roomWebViewLastTime = 0;
		SharedData.roomWebViewErrorPageF = false;
	}

	/** Takes back the posted local notification (account change/delete/reset). */
	public void cancelLocalNotificationTAG() {
		android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(SharedData.notificationTag);
	}

	/** Forgets the GP ranking of the current account (all false) or of every account (all true). */
	public void deleteGPCard(boolean all) {
		SharedData.mGPJSON = "";
		SharedData.mGP = false;
		SharedData.mGPCardList = null;
		SharedData.mGPLoadF = false;
		SharedData.mGPAccessTime = 0;
		SharedData.mGP_medal_count1 = 0;
		SharedData.mGP_medal_count2 = 0;
		SharedData.mGP_medal_count3 = 0;
	}

	public void stopLocation(boolean keep) {
		mFused.StopLocationUpdate();
	}

	/** The java.net cookie store of the requests. */
	public void cookieManager_removeAllCookie2() {
		SharedData.removeCookieManager();
	}

	public void removeAllCookies() {
		network.removeAllCookies();
	}

	public void closeSoftKeyboard(EditText v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
