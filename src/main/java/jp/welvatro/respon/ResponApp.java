package jp.welvatro.respon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import jp.welvatro.respon.common.CardValidation;
import jp.welvatro.respon.common.DbManagerCipher;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces;
import jp.welvatro.respon.common.LocalNotificationReceiver;
import jp.welvatro.respon.common.LocalNotificationWorker;
import jp.welvatro.respon.common.NameValuePair2;
import jp.welvatro.respon.common.ResponNetwork;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.SoundManager;
import jp.welvatro.respon.common.fusedlocation.FusedLocationManager;
import jp.welvatro.respon.common.fusedlocation.LocationUpdatesBroadcastReceiver;
import jp.welvatro.respon.common.notificationchannel.NotificationChannelManager;

import org.json.JSONArray;
import org.json.JSONObject;
import android.widget.EditText;
import java.net.URLDecoder;
import jp.welvatro.respon.view.ResponSettingFragment;

/**
 * The application: creates the network, database, sound and location parts that the screens
 * share, and holds the account, preference and start-up state.
 */
public class ResponApp extends Application implements Configuration.Provider {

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
		registerLocationReceiver();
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

	/**
	 * The user leaves the app (Home): a reminder of the cards not sent yet is scheduled; it is
	 * posted only if the app is still not on top when it is due.
	 */
	public void onUserLeaveHint() {
		debug("onUserLeaveHint");
		scheduleLocalNotification();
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
		List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
		if (running == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo p : running) {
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
						readAppStatus(body, json);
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

	/** Takes an app_status reply: the newest version, the maintenance period and the history service. */
	void readAppStatus(String body, JSONObject json) {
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
		SharedData.historySvF = "1".equals(json.optString("history", "0"));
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

		// cookiesdata は "cookie_ver1___=___;" の後に "name=value;path=...;expires=...;___=___;" が続く形か、
		// ログイン直後に保存される CookieManager の "name=value; name=value" の形
		if (SharedData.mCookies != null && SharedData.mWelvatroServer != null) {
			CookieManager cm = CookieManager.getInstance();
			boolean ver1 = SharedData.mCookies.startsWith("cookie_ver1");
			for (String cookie : SharedData.mCookies.split(ver1 ? "___=___;" : ";")) {
				cookie = cookie.trim();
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
			row.put("gp", SharedData.mGPJSON);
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

	public static final int CARDTYPE_PAIR = 6;
	public static final int CARDTYPE_MARK = 4;

	/** Same hook from the pause of the entry and player screens. */
	public void onUserLeaveHint2() {
		debug("onUserLeaveHint2");
		scheduleLocalNotification();
	}

	public FusedLocationManager getmFused() {
		return mFused;
	}

	/**
	 * Notes when a send asked for the location (the GPS check time); the fix itself comes from
	 * the location updates.
	 */
	public void checkLocation() {
		SharedData.mGPSCheckTime = System.currentTimeMillis();
	}

	/**
	 * A fix is usable when one was received within the last ten minutes.
	 */
	public boolean checkLocation2() {
		return SharedData.mGpsTime > 0 && System.currentTimeMillis() - SharedData.mGpsUpdateTime < 10 * 60 * 1000L;
	}

	public void stopLocation(boolean all) {
		mFused.StopLocationUpdate();
	}

	public void setLogSharedNewsF() {
		SharedData.logSharedNewsF = true;
		SharedData.logSharedNewsTime = System.currentTimeMillis();
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean("log_shared_news", true)
				.putLong("log_shared_news_time", SharedData.logSharedNewsTime).apply();
	}

	public void roomWebViewDestroy() {
		if (SharedData.roomWebView != null) {
			SharedData.roomWebView.destroy();
			SharedData.roomWebView = null;
		}
	}

	/**
	 * A ready reply can be answered when it names its card (a numeric cardId), the card's course
	 * and the token for the post.
	 */
	public boolean ReadyCardDataValidation(JSONObject card) {
		return ResponUtil.getJsonLongByName(card, "cardId") != null && card.optJSONObject("course") != null
				&& ResponUtil.getJsonStringByName(card, "authenticity_token") != null
				&& ResponUtil.getJsonStringByName(card, "authenticity_token").length() > 0;
	}

	/**
	 * Draws the screen (the view and the bottom bar under it) at an eighth of its size into
	 * SharedData.mBitmapCache; scaled up again as a background it shows blurred.
	 */
	public void applyBlur(Activity act, View root, View bottomBar) {
		try {
			int w = root.getWidth();
			int h = root.getHeight() + (bottomBar != null ? bottomBar.getHeight() : 0);
			if (w <= 0 || h <= 0) {
				return;
			}
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			root.draw(canvas);
			if (bottomBar != null) {
				canvas.translate(0, root.getHeight());
				bottomBar.draw(canvas);
			}
			SharedData.mBitmapCache = Bitmap.createScaledBitmap(bmp, Math.max(1, w / 8), Math.max(1, h / 8), true);
			bmp.recycle();
		} catch (Exception e) {
			debug("applyBlur " + e);
		}
	}

	public void closeSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	//***************************************************************
	//    GP (ranking) and history
	//***************************************************************
	/** True while the GP season has not produced a ranking yet (before its start, or no rank). */
	boolean gpStartTimeF = true;

	public boolean apiGPCardInfo(HttpHandler h) {
		return network.app_gp_card_info(SharedData.GP_SERVERNAME, h);
	}

	/**
	 * Loads the account's saved GP info (its row's gp column) and ranking-bar state, then its GP
	 * cards.
	 */
	public void initGPData() {
		JSONObject row = dbm.selectUserAccountByID("" + SharedData.mCurrentAccountNum);
		SharedData.mGPJSON = row != null ? row.optString("gp", "") : "";
		SharedData.mGPAccessTime = Long.parseLong(getPrefsData("gp_access_" + SharedData.mCurrentAccountNum, "0"));
		setGPData(SharedData.mGPJSON);
		String[] open = getPrefsData("gp_open_" + SharedData.mCurrentAccountNum, "false,0").split(",");
		SharedData.mGPopenRankingActionBarF = Boolean.parseBoolean(open[0]);
		SharedData.mGPopenRankingActionID = Integer.parseInt(open[1]);
		loadGPCard();
		SharedData.mGP_medal_count1 = getGPMedalCount(0);
		SharedData.mGP_medal_count2 = getGPMedalCount(1);
		SharedData.mGP_medal_count3 = getGPMedalCount(2);
	}

	/**
	 * Reads a GP reply (status "0") into SharedData.mGP*; anything else turns GP off.
	 */
	public void setGPData(String gpJson) {
		try {
			JSONObject json = new JSONObject(gpJson);
			SharedData.mGP = "0".equals(ResponUtil.getJsonStringByName(json, "status"));
			SharedData.mGP_season = json.optString("season", "");
			SharedData.mGP_name = json.optString("name", "");
			SharedData.mGP_name_en = json.optString("name_en", "");
			SharedData.mGP_start_at = json.optLong("start_at", 0);
			SharedData.mGP_end_at = json.optLong("end_at", 0);
			SharedData.mGP_score_total = json.optInt("score_total", 0);
			SharedData.mGP_rank_total = json.optInt("rank_total", 0);
			SharedData.mGP_rank_tie = json.optInt("rank_tie", 0);
			SharedData.mGP_participants = json.optInt("participants", 0);
			SharedData.mGP_next_update = json.optLong("next_update", 0);
			SharedData.mGP_score_1st = json.optInt("score_1st", -1);
			setGPStartTimeF();
		} catch (Exception e) {
			SharedData.mGP = false;
		}
	}

	/** Keeps SharedData.mGPJSON in the gp column of the current account's row. */
	public void saveGPInfo() {
		JSONObject row = dbm.selectUserAccountByID("" + SharedData.mCurrentAccountNum);
		if (row == null) {
			return;
		}
		try {
			row.put("gp", SharedData.mGPJSON);
			dbm.updateUserAccount(row);
		} catch (Exception e) {
			debug("saveGPInfo " + e);
		}
	}

	/** The GP info of this account has been fetched (mGPLoadF); the next fetch is due in an hour. */
	public void setGPAPIAccess() {
		SharedData.mGPLoadF = true;
		SharedData.mGPAccessTime = System.currentTimeMillis();
		setPrefsData("gp_access_" + SharedData.mCurrentAccountNum, Long.toString(SharedData.mGPAccessTime));
	}

	/**
	 * The GP info is asked for when logged in: once after each login or account change
	 * (mGPLoadF cleared), then at most once an hour, and before that only after the season's
	 * next update time.
	 */
	public boolean checkGPAPIAccess() {
		if (!isWelvatroLogin()) {
			return false;
		}
		long now = System.currentTimeMillis();
		return !SharedData.mGPLoadF || now - SharedData.mGPAccessTime > 60 * 60 * 1000L
				|| (SharedData.mGP_next_update > 0 && now / 1000 >= SharedData.mGP_next_update);
	}

	public boolean checkGPCardInfoAPIAccess() {
		return SharedData.mBahamatoken != null && SharedData.mBahamatoken.length() > 0;
	}

	/** GP is on while a season reported by the GP server is running. */
	public boolean checkGPServer() {
		long now = ResponUtil.currentTimeSec();
		return SharedData.mGP && SharedData.mGP_start_at <= now && now <= SharedData.mGP_end_at;
	}

	public void setGPStartTimeF() {
		gpStartTimeF = ResponUtil.currentTimeSec() < SharedData.mGP_start_at || SharedData.mGP_rank_total <= 0;
	}

	public boolean checkGPStartTime() {
		return gpStartTimeF;
	}

	/**
	 * Keeps a GP card (card id, arrival order, season) for the account, then reloads the list the
	 * medal counts read.
	 */
	public void saveGPCard(JSONObject entry, JSONObject entry2, int orderOfArrival) {
		try {
			JSONObject gp = new JSONObject();
			gp.put("cardid", ResponUtil.getJsonStringByName(entry, "cardId"));
			gp.put("orderofarrival", orderOfArrival);
			gp.put("season", SharedData.mGP_season);
			Long accepted = ResponUtil.getJsonLongByName(entry2, "accepted");
			gp.put("createdat", accepted != null && accepted > 0 ? accepted : ResponUtil.currentTimeSec());
			gp.put("accountkey", ResponUtil.makeUserAccountURLKey());
			dbm.insertGPData(gp);
		} catch (Exception e) {
			debug("saveGPCard " + e);
		}
		loadGPCard();
	}

	public void loadGPCard() {
		SharedData.mGPCardList = dbm.selectGPDataByAccountKey(null, SharedData.mGP_start_at, SharedData.mGP_end_at);
	}

	/** Number of GP cards taken in place rank+1 (0 gold, 1 silver, 2 bronze). */
	public int getGPMedalCount(int rank) {
		int n = 0;
		if (SharedData.mGPCardList != null) {
			for (JSONObject card : SharedData.mGPCardList) {
				if (card.optLong("orderofarrival", 0) == rank + 1) {
					n++;
				}
			}
		}
		return n;
	}

	public int getGMPoint() {
		return SharedData.mGP_score_total;
	}

	public int getGMTopPoint() {
		return SharedData.mGP_score_1st;
	}

	public int getGPRankPoint() {
		return SharedData.mGP_rank_total;
	}

	public int getGPRankTie() {
		return SharedData.mGP_rank_tie;
	}

	public void saveGPOpenStatus(int accountNo, boolean barOpen, int actionId) {
		setPrefsData("gp_open_" + accountNo, barOpen + "," + actionId);
	}

	public boolean checkHistorySvF() {
		return SharedData.historySvF;
	}

	/** The student's page on the account's server. */
	public Uri getHistoryURL() {
		return Uri.parse("https://" + SharedData.mWelvatroServer + "/ct/studenthistory");
	}

	/** Relays each location fix (LocationUpdatesBroadcastReceiver) into SharedData.mGps*. */
	LocationUpdatesBroadcastReceiver mLocationReceiver;

	void registerLocationReceiver() {
		if (mLocationReceiver != null) {
			mLocationReceiver.Unregister();
		}
		mLocationReceiver = LocationUpdatesBroadcastReceiver.Register(this, new LocationUpdatesBroadcastReceiver.LUBroadcastListener() {
			@Override
			public void onEventInvoked(Location loc) {
				SharedData.mGpsType = loc.getProvider();
				SharedData.mGpsTime = loc.getTime();
				SharedData.mGpsUpdateTime = System.currentTimeMillis();
				SharedData.mGpsLatitude = loc.getLatitude();
				SharedData.mGpsLongitude = loc.getLongitude();
				SharedData.mGpsAccuracy = loc.getAccuracy();
				SharedData.mGpsSpeed = loc.getSpeed();
			}
		});
	}

	public String getUserAgent() {
		return SharedData.mUserAgent;
	}

	/** The card's colour number: color1 of a log (or of the log an entity carries), 0 when none. */
	public int getCardColorNo(JSONObject json) {
		try {
			JSONObject log = (json.has("log") && !json.isNull("log")) ? json.getJSONObject("log") : json;
			String c = ResponUtil.getJsonStringByName(log, "color1");
			return Math.max(0, Integer.parseInt(c));
		} catch (Exception e) {
			return 0;
		}
	}

	private int cardColor(int arrayId, int colorNo) {
		TypedArray a = getResources().obtainTypedArray(arrayId);
		int color = a.getColor((colorNo >= 0 && colorNo < a.length()) ? colorNo : 0, 0);
		a.recycle();
		return color;
	}

	public void changeBallonNumberImage(ImageView v, int colorNo) {
		if (v == null) return;
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(cardColor(R.array.card_colors, colorNo));
		v.setImageDrawable(d);
	}

	public void changeBigBallonNumberImage(TextView cardNo, int colorNo) {
		if (cardNo == null) return;
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadius(24 * getResources().getDisplayMetrics().density);
		d.setColor(cardColor(R.array.card_colors, colorNo));
		cardNo.setBackground(d);
		cardNo.setTextColor(Color.WHITE);
	}

	public void changeCardBackgroundColorView(View v, int colorNo) {
		if (v == null || colorNo == 0) return;
		v.setBackgroundColor(cardColor(R.array.card_bg_colors, colorNo));
	}

	//***************************************************************
	//    タブ画面から呼ばれるもの
	//***************************************************************
	/** The bottom tab TabActivity marks as selected. */
	int tabIndex = 0;

	public void moveTabIndex(int index) {
		tabIndex = index;
	}

	/** app_info of the account's server, for the NG-card fields (setAppInfoNGCardParam). */
	public boolean api_ngcardURLCheck(HttpHandler h) {
		String host = SharedData.mWelvatroLoginServer != null && SharedData.mWelvatroLoginServer.length() > 0
				? SharedData.mWelvatroLoginServer : SharedData.mWelvatroServer;
		return network.app_info(host, h);
	}

	public boolean api_versionCheck(HttpHandler h) {
		return network.app_status(h);
	}

	public void initNGCardParam() {
		SharedData.mNGCardSendURL = null;
		SharedData.mNGCardSendFlag = false;
	}

	/** Takes the NG-card report address and switch from an app_info reply. */
	public void setAppInfoNGCardParam(JSONObject json) {
		String url = ResponUtil.getJsonStringByName(json, "ngcard_url");
		SharedData.mNGCardSendURL = url != null && url.length() > 0 ? url : null;
		SharedData.mNGCardSendFlag = "1".equals(ResponUtil.getJsonStringByName(json, "ngcard_send"));
		SharedData.historySvF = "1".equals(ResponUtil.getJsonStringByName(json, "studenthistory"));
	}

	//***************************************************************
	//    カードの検査
	//***************************************************************
	/** A card the player can show: a numeric cardId and its questions. */
	private boolean playerCardValidation(JSONObject card) {
		return card != null && ResponUtil.getJsonLongByName(card, "cardId") != null
				&& card.optJSONObject("questions") != null;
	}

	public boolean NewsPlayerDataValidation(JSONObject card) {
		return playerCardValidation(card);
	}

	public boolean AdminCloseCardPlayerDataValidation(JSONObject card) {
		return playerCardValidation(card);
	}

	public boolean AdminCloseCardPlayerDataValidation2(JSONObject card) {
		return playerCardValidation(card);
	}

	/** A card of the teacher's list: a well-formed attend number ("id") and a numeric cardId. */
	public boolean AdminCardDataValidation(JSONObject card) {
		return card != null && CardValidation.CardValidationPrepareAttendData(card);
	}

	/** A row of the closed-card list: a well-formed attend number ("cardno") and a numeric "cardid". */
	public boolean AdminCloseCardDataValidation(JSONObject row) {
		String no = ResponUtil.getJsonStringByName(row, "cardno");
		return no != null && (no.length() == 9 || no.length() == 12) && ResponUtil.validate_verhoeff(no)
				&& ResponUtil.getJsonLongByName(row, "cardid") != null;
	}

	/** Before a sync: entries without an attend number can be neither sent nor matched, so they go. */
	public void SyncDBCardDataValidation() {
		for (JSONObject entry : dbm.getAttendLogList(true)) {
			String no = ResponUtil.getJsonStringByName(entry, "attend_number");
			if (no == null || no.length() == 0) {
				dbm.deleteAttendLog(entry);
			}
		}
	}

	/**
	 * A type-6 card's earlier answers may come as an object {"qN": value}; they are stored as the
	 * [["qN", value], ...] pairs the other card types use.
	 */
	public void changeType6AnswerData(JSONObject json) {
		try {
			if (ResponUtil.getCardTypeNumber(ResponUtil.getJsonStringByName(json, "attend_number")) != 6) {
				return;
			}
			JSONObject answers = json.optJSONObject("answers");
			if (answers == null) {
				return;
			}
			JSONArray pairs = new JSONArray();
			for (java.util.Iterator<String> it = answers.keys(); it.hasNext();) {
				String key = it.next();
				pairs.put(new JSONArray().put(key).put(answers.getString(key)));
			}
			json.put("answers", pairs);
		} catch (Exception e) {
			debug("changeType6AnswerData " + e);
		}
	}

	//***************************************************************
	//    出席記録の更新
	//***************************************************************
	/**
	 * Fetches the card of each entry (by cardId, or by attend number for an entry made without
	 * one, cardId "0"), takes its id, course and questions into the entry and writes the entry;
	 * h hears once when all are done. False when nothing could be sent.
	 */
	public boolean apiBahamaGetAttendCardUpdate(final ArrayList<JSONObject> entries, final HttpHandler h) {
		final ArrayList<JSONObject> todo = new ArrayList<JSONObject>(entries);
		final int[] pending = { 0 };
		for (final JSONObject entry : todo) {
			String cardId = ResponUtil.getJsonStringByName(entry, "cardId");
			HttpHandler one = new HttpHandler() {
				public void onCompleted(String body) {
					try {
						JSONObject json = new JSONObject(body);
						JSONArray cards = json.optJSONArray("card");
						if (jsonStatusCheck(json) == null && cards != null && cards.length() > 0) {
							JSONObject card = cards.getJSONObject(0);
							entry.put("cardId", ResponUtil.getJsonStringByName(card, "cardId"));
							if (card.optJSONObject("course") != null) entry.put("course", card.getJSONObject("course"));
							if (card.optJSONObject("questions") != null) entry.put("questions", card.getJSONObject("questions"));
							if (card.optJSONArray("role") != null) entry.put("role", card.getJSONArray("role"));
							// an entry of the log keeps its row (one made without a cardId is not found by it)
							if (ResponUtil.getJsonStringByName(entry, "idx") != null) dbm.updateAttendLog(entry);
							else dbm.replaceInsertAttendLog(entry);
							dbm.insertAttendCourse(entry);
						}
					} catch (Exception e) {
						debug("apiBahamaGetAttendCardUpdate " + e);
					}
					done();
				}

				public void onFailed(String error) {
					done();
				}

				void done() {
					if (--pending[0] == 0) {
						SharedData.apiBahamaGetAttendCardUpdateF = false;
						h.onCompleted("{\"status\":\"ok\"}");
					}
				}
			};
			pending[0]++;
			boolean sent = cardId == null || cardId.equals("0")
					? network.bahama_rest_card(ResponUtil.getJsonStringByName(entry, "attend_number"), one)
					: network.bahama_rest_cardByCardID(cardId, one);
			if (!sent) {
				pending[0]--;
			}
		}
		if (pending[0] == 0) {
			SharedData.apiBahamaGetAttendCardUpdateF = false;
			return false;
		}
		return true;
	}

	/**
	 * One log request for the entries' cards; each entry takes its card's log, authorized,
	 * validUntil and answer count in place (writeDb: the log's colour and protect level are
	 * written too), then h hears a status-ok reply. False when no entry has a cardId.
	 */
	public boolean apiBahamaGetAttendCardUpdateLog(final ArrayList<JSONObject> entries, final HttpHandler h, final boolean writeDb) {
		ArrayList<String> ids = new ArrayList<String>();
		for (JSONObject entry : entries) {
			Long cardId = ResponUtil.getJsonLongByName(entry, "cardId");
			if (cardId != null && cardId != 0 && !ids.contains("" + cardId)) {
				ids.add("" + cardId);
			}
		}
		if (ids.isEmpty()) {
			return false;
		}
		return network.bahama_rest_log(String.join(",", ids), new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					JSONArray cards = json.optJSONArray("card");
					for (int i = 0; cards != null && i < cards.length(); i++) {
						JSONObject card = cards.getJSONObject(i);
						String cardId = ResponUtil.getJsonStringByName(card, "cardId");
						for (JSONObject entry : entries) {
							if (cardId == null || !cardId.equals(ResponUtil.getJsonStringByName(entry, "cardId"))) {
								continue;
							}
							JSONObject log = card.optJSONObject("log");
							if (log != null) {
								entry.put("log", log);
								entry.put("log_color1", log.optString("color1", ""));
								entry.put("log_protectlevel", log.optString("protectlevel", ""));
							}
							if (card.optJSONArray("authorized") != null) entry.put("authorized", card.getJSONArray("authorized"));
							if (ResponUtil.getJsonStringByName(card, "validUntil") != null) entry.put("validUntil", ResponUtil.getJsonStringByName(card, "validUntil"));
							if (ResponUtil.getJsonStringByName(card, "answers") != null) entry.put("answers_count", ResponUtil.getJsonStringByName(card, "answers"));
							if (writeDb && ResponUtil.getJsonStringByName(entry, "idx") != null) {
								dbm.updateAttendLog(entry);
							}
						}
					}
				} catch (Exception e) {
					debug("apiBahamaGetAttendCardUpdateLog " + e);
				}
				h.onCompleted("{\"status\":\"ok\"}");
			}

			public void onFailed(String error) {
				h.onFailed(error);
			}
		});
	}

	//***************************************************************
	//    出席記録の同期
	//***************************************************************
	Interfaces.NetworkCallbackListener networkCallbackListener = null;
	/** Entries written by the sync running now. */
	int syncCount = 0;

	public void setNetworkCallbackListener(Interfaces.NetworkCallbackListener l) {
		networkCallbackListener = l;
	}

	public void removeNetworkCallbackListener() {
		networkCallbackListener = null;
	}

	/**
	 * Fetches the account's answered cards from app_attendlog, five a page, into the log. The ids
	 * of the account row keep the place: mNewdataid the newest log id fetched, mCurrnetdataid the
	 * id older pages go on from (0 once the oldest was reached), mOlddataid the oldest fetched;
	 * -1 means never synced. Newer logs are fetched first, then older ones. Each page reports
	 * onStatus, the end onCompleted (or onFailed); SharedData.attendSyncCancelF stops it after
	 * the page in flight. False when it cannot start.
	 */
	public boolean synclog() {
		if (networkCallbackListener == null || !isWelvatroLogin()) {
			return false;
		}
		syncCount = 0;
		if (SharedData.mNewdataid <= 0) {
			return synclogPage(0, 0, false);
		}
		return synclogPage(SharedData.mNewdataid, -1, true);
	}

	private boolean synclogPage(int since, int until, final boolean newer) {
		return network.app_attendlog(since, until, new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					String err = jsonStatusCheck(json);
					if (err != null) {
						synclogEnd(err);
						return;
					}
					JSONArray cards = json.getJSONArray("card");
					for (int i = 0; i < cards.length(); i++) {
						JSONObject card = cards.getJSONObject(i);
						int logId = ResponUtil.getJsonIntByName(card, "logid");
						dbm.replaceInsertAttendLog(synclogEntry(card));
						dbm.insertAttendCourse(synclogEntry(card));
						syncCount++;
						if (logId > SharedData.mNewdataid) SharedData.mNewdataid = logId;
						if (!newer && (SharedData.mCurrnetdataid <= 0 || logId < SharedData.mCurrnetdataid)) SharedData.mCurrnetdataid = logId;
						if (SharedData.mOlddataid <= 0 || logId < SharedData.mOlddataid) SharedData.mOlddataid = logId;
					}
					if (!newer && cards.length() < 5) {
						SharedData.mCurrnetdataid = 0;
					}
					saveUserAccount(null, SharedData.mCurrentAccountNum);
					if (networkCallbackListener != null) {
						networkCallbackListener.onStatus(Integer.toString(syncCount));
					}
					boolean next = false;
					if (!SharedData.attendSyncCancelF) {
						if (newer && cards.length() >= 5) {
							next = synclogPage(SharedData.mNewdataid, -1, true);
						} else if (SharedData.mCurrnetdataid > 0) {
							next = synclogPage(-1, SharedData.mCurrnetdataid, false);
						}
					}
					if (!next) {
						synclogEnd(null);
					}
				} catch (Exception e) {
					synclogEnd("" + e);
				}
			}

			public void onFailed(String error) {
				synclogEnd(error);
			}
		});
	}

	/** An entry of the log from a card of app_attendlog, answered and sent. */
	private JSONObject synclogEntry(JSONObject card) throws Exception {
		JSONObject entry = new JSONObject(card.toString());
		entry.put("attend_number", ResponUtil.getJsonStringByName(card, "id"));
		entry.put("attend_status", ResponUtil.ATTEND_STATE.P_complete.getStatusCode());
		entry.put("entered", ResponUtil.getJsonStringByName(card, "posted"));
		entry.put("localposted", ResponUtil.getJsonStringByName(card, "posted"));
		entry.put("order_of_arrival", card.optString("orderOfArrival", "0"));
		entry.put("studentid", card.optString("studentId", ""));
		return entry;
	}

	private void synclogEnd(String error) {
		Interfaces.NetworkCallbackListener l = networkCallbackListener;
		networkCallbackListener = null;
		SharedData.attendSyncCancelF = false;
		if (l == null) {
			return;
		}
		if (error != null) {
			l.onFailed(error);
		} else {
			try {
				l.onCompleted(new JSONObject().put("status", "ok").put("count", syncCount));
			} catch (Exception e) {
				l.onFailed("" + e);
			}
		}
	}

	/**
	 * The cards recorded as lost (LOSSCARD_TABLE) are fetched by cardId and written into the log,
	 * then dropped from the table unless the server refused, one after another with the synclog
	 * listener protocol. False when there are none (or they cannot be fetched).
	 */
	public boolean synclog_sub_LOSS() {
		final ArrayList<JSONObject> lost = dbm.selectLossCardData();
		if (networkCallbackListener == null || lost.isEmpty()) {
			return false;
		}
		syncCount = 0;
		return synclogLoss(lost, 0);
	}

	private boolean synclogLoss(final ArrayList<JSONObject> lost, final int index) {
		final String cardId = ResponUtil.getJsonStringByName(lost.get(index), "cardid");
		return network.bahama_rest_cardByCardID(cardId, new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					JSONArray cards = json.optJSONArray("card");
					if (jsonStatusCheck(json) == null && cards != null && cards.length() > 0) {
						JSONObject entry = new JSONObject(cards.getJSONObject(0).toString());
						entry.put("attend_number", ResponUtil.getJsonStringByName(entry, "id"));
						entry.put("attend_status", ResponUtil.ATTEND_STATE.P_complete.getStatusCode());
						dbm.replaceInsertAttendLog(entry);
						dbm.insertAttendCourse(entry);
						syncCount++;
					}
					// a refused fetch (an expired login) stored nothing: the card stays recorded as lost
					if (jsonStatusCheck(json) == null) {
						dbm.deleteLossCardData(cardId);
					}
				} catch (Exception e) {
					debug("synclog_sub_LOSS " + e);
				}
				if (networkCallbackListener != null) {
					networkCallbackListener.onStatus(Integer.toString(syncCount));
				}
				if (SharedData.attendSyncCancelF || index + 1 >= lost.size() || !synclogLoss(lost, index + 1)) {
					synclogEnd(null);
				}
			}

			public void onFailed(String error) {
				synclogEnd(error);
			}
		});
	}

	//***************************************************************
	//    ローカル通知
	//***************************************************************
	/** Tag (and unique name) of the scheduled reminder work. */
	static final String NOTIFICATION_WORK_TAG = "LocalNotification";
	/** Seconds after leaving until the reminder is due. */
	static final long NOTIFICATION_DELAY_SEC = 5;

	/**
	 * WorkManager is set up by the app itself (the library's start-up provider is not merged); the
	 * app runs in the one process named after its package, where the scheduled work runs.
	 */
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
	}

	/**
	 * When the account has drafts or cards waiting to be sent, LocalNotificationWorker is
	 * scheduled (replacing one scheduled before) with the title and message it posts.
	 */
	void scheduleLocalNotification() {
		if (SharedData.mCurrentAccountNum <= 0) {
			return;
		}
		int unsent = dbm.countAttendLogBadge();
		if (unsent <= 0) {
			return;
		}
		SharedData.notificationTitle = getString(R.string.app_name);
		SharedData.notificationMessage = getString(R.string.notification_unsent_message).replaceAll("%", Integer.toString(unsent));
		String tag = NOTIFICATION_WORK_TAG + SharedData.notificationTag;
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
				.setInitialDelay(NOTIFICATION_DELAY_SEC, TimeUnit.SECONDS).addTag(tag)
				.setInputData(new Data.Builder().putString("title", SharedData.notificationTitle)
						.putString("message", SharedData.notificationMessage).build()).build();
		WorkManager.getInstance(this).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
	}

	/** Account changed or reset: the scheduled reminder is cancelled and a posted one removed. */
	public void cancelLocalNotificationTAG() {
		WorkManager.getInstance(this).cancelAllWorkByTag(NOTIFICATION_WORK_TAG + SharedData.notificationTag);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(LocalNotificationReceiver.NOTIFICATION_ID);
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

	/** Forgets the learning-history state of the previous account (not whether the server has it). */
	public void initHistorySvData() {
		SharedData.historyUserF = 0;
		SharedData.historyDLF = 0;
		SharedData.historyOpenF = "";
		SharedData.historyBarOpenStat = 0;
	}

	/** The learning-history status of the account (idstatus, dlstatus), with its API token. */
	public boolean apiStudentHistory(HttpHandler h) {
		if (SharedData.mWelvatroServer == null) {
			return false;
		}
		return network.app_get_studentdata(SharedData.mWelvatroServer + "/app/app_studentdata", h);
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

	/** The java.net cookie store of the requests. */
	public void cookieManager_removeAllCookie2() {
		SharedData.removeCookieManager();
	}

	public void removeAllCookies() {
		network.removeAllCookies();
	}

	/** How many of the rooms (comma-separated card ids) are still active: app_chatlist?mode=count, reply "count". */
	public boolean api_chatListCount(String cardIds, HttpHandler h) {
		return network.app_chatlist_count(cardIds, h);
	}
}
