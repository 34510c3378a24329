/*
 * Turns calls from the rest of the app into HTTP requests, one public method per server endpoint.
 * Each method builds a header map that always carries the user agent, adds an optional list of
 * NameValuePair2 body pairs and a URL, then hands all three to a new HttpTask and starts it.
 * Hosts, session ids and tokens are read from SharedData statics at the moment of each call, so a
 * value changed there applies to the next request without rebuilding this object. getCookies and
 * the small getters read that same shared state.
 */
package jp.welvatro.respon.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.welvatro.respon.ResponApp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and dispatches every HTTP request the app makes. URLs use three kinds of host.
 * MIAS_SERVER and SharedData.mWelvatroServer get DEFAULT_HTTP_PROTOCOL prepended.
 * SharedData.mAttendserver and mNGCardSendURL are used exactly as stored, so they must already
 * contain the scheme. Each method returns false without sending when its guard fails. It returns
 * true once HttpTask.execute() has been called, so true does not mean the server accepted
 * anything; the outcome is delivered to recv.
 */
public class ResponNetwork {
	
	/**
	 * Application context passed to every HttpTask. It also serves debug logging and the
	 * package-manager lookup that builds the app_respon version string.
	 */
	ResponApp APP;
	/**
	 * Public and not final, so other code can reassign it at runtime. Each MIAS URL and each
	 * miashost fallback reads it at call time, so a change applies to later requests.
	 */
	public static String MIAS_SERVER = "login.vendor.example";
	public static final String DEFAULT_HTTP_PROTOCOL = "https://";
	
	/**
	 * Sent as the mailversion body field by app_mail_add, app_mail_delete and app_mail_auth.
	 */
	static final String MAIL_VERSION = "3";
	/**
	 * The process-wide CookieManager singleton. It is assigned and configured only in the
	 * constructor and is not read again in this class.
	 */
	CookieManager CMG;
	/**
	 * The two hook calls have empty bodies in this class, so the only real setup is turning on
	 * cookie acceptance on the shared CookieManager.
	 */
	public ResponNetwork (ResponApp app) {
		APP = app;
		cookieSyncManager_createInstance();
		
		CMG = CookieManager.getInstance();
		CMG.setAcceptCookie(true);
		removeExpiredCookieEX();
	}
	
	/**
	 * Needs only a non-empty mailAddr; appid comes from SharedData.mAndroidId through getAppId.
	 * Unlike app_mail_add, it sends no lang or mailversion field.
	 */
	public boolean app_trialinfo(String mailAddr, HttpHandler recv) {
		if (mailAddr == null || mailAddr.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("appid", getAppId()));
		post.add(new NameValuePair2("mailaddr", mailAddr));
		
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + MIAS_SERVER + "/app/app_trialinfo", headers, post, recv, false);
		request.execute();
		return true;
	}
	
	/**
	 * All four arguments must be non-empty. The miashost argument only chooses the host the
	 * request goes to.
	 */
	public boolean app_directlogin(String userid, String passwd, String miashost, String miasoid, HttpHandler recv) {
		if (userid == null || userid.length() <=0 || passwd == null || passwd.length() <=0 || miashost == null || miashost.length() <=0
				 || miasoid == null || miasoid.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("userid", userid));
		post.add(new NameValuePair2("passwd", passwd));
		// The body's miashost field is always MIAS_SERVER and never the miashost argument, so the
		// two can differ.
		post.add(new NameValuePair2("miashost", MIAS_SERVER));
		post.add(new NameValuePair2("miasoid", miasoid));
		
		String connectAddr = DEFAULT_HTTP_PROTOCOL + miashost + "/app/app_directlogin";
		
		APP.debug("app_directlogin :" + connectAddr );
		HttpTask request = new HttpTask(APP, connectAddr, headers, post, recv, true);
		request.execute();
		
		return true;
	}
	
	
	/**
	 * app_mail_add and app_mail_delete build identical bodies (appid, lang, mailaddr, mailversion)
	 * and differ only in the endpoint path. lang is taken from SharedData.mLang and is sent even
	 * when null.
	 */
	public boolean app_mail_add(String mailAddr, HttpHandler recv) {
		if (mailAddr == null || mailAddr.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("appid", getAppId()));
		post.add(new NameValuePair2("lang", getLang()));
		post.add(new NameValuePair2("mailaddr", mailAddr));
		post.add(new NameValuePair2("mailversion", MAIL_VERSION));
				
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + MIAS_SERVER + "/app/app_mail_add", headers, post, recv, false);
		request.execute();	
		
		return true;
	}
	public boolean app_mail_delete(String mailAddr, HttpHandler recv) {
		if (mailAddr == null || mailAddr.length() <=0) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("appid", getAppId()));
		post.add(new NameValuePair2("lang", getLang()));
		post.add(new NameValuePair2("mailaddr", mailAddr));
		post.add(new NameValuePair2("mailversion", MAIL_VERSION));
		
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + MIAS_SERVER + "/app/app_mail_delete", headers, post, recv, false);
		request.execute();
				
		return true;
	}

	/**
	 * Same body as app_mail_add plus authkey, and both mailAddr and authKey must be non-empty. For
	 * example, ("x@y", "") returns false without sending anything.
	 */
	public boolean app_mail_auth(String mailAddr, String authKey, HttpHandler recv) {
		if (mailAddr == null || mailAddr.length() <=0 || authKey == null || authKey.length() <= 0) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("appid", getAppId()));
		post.add(new NameValuePair2("lang", getLang()));
		post.add(new NameValuePair2("mailaddr", mailAddr));
		post.add(new NameValuePair2("authkey", authKey));
		post.add(new NameValuePair2("mailversion", MAIL_VERSION));
		
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + MIAS_SERVER + "/app/app_mail_auth", headers, post, recv, false);
		request.execute();
				
		return true;
	}
	/**
	 * Sends only appid and mailaddr, with no lang or mailversion, to the MIAS reset endpoint.
	 */
	public boolean app_reset(String mailAddr, HttpHandler recv) {
		if (mailAddr == null || mailAddr.length() <=0) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("appid", getAppId()));
		post.add(new NameValuePair2("mailaddr", mailAddr));
		
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + MIAS_SERVER + "/app/app_reset", headers, post, recv, false);
		request.execute();
				
		return true;
	}

	
	/**
	 * Requires only mWelvatroServer. The body is an empty list.
	 */
	public boolean app_logout(HttpHandler recv) {
		if (SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_logout", headers, post, recv, true);
		request.execute();
		return true;
	}
	
	/**
	 * Uses the HttpTask overload with no body list. The caller supplies the host without a scheme,
	 * and DEFAULT_HTTP_PROTOCOL is prepended.
	 */
	public boolean app_info(String host,HttpHandler recv) {
		if (host == null || host.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		String sendaddr = DEFAULT_HTTP_PROTOCOL + host + "/app/app_info";
		APP.debug("app_info :" +  sendaddr);
		HttpTask request = new HttpTask(APP, sendaddr, headers, recv, true);
		request.execute();
				
		return true;
	}
	/**
	 * mMiasoid must be non-null but may be empty. The body's miashost is SharedData.mMiasHost when
	 * it is set and MIAS_SERVER otherwise.
	 */
	public boolean app_miasinfo_set(String host,HttpHandler recv) {
		if (host == null || host.length() <=0 || SharedData.mMiasoid == null) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String sendaddr = DEFAULT_HTTP_PROTOCOL + host + "/app/app_miasinfo_set";
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		
		APP.debug("app_miasinfo_set :" + sendaddr );
		
		if (SharedData.mMiasHost != null) {
			post.add(new NameValuePair2("miashost", SharedData.mMiasHost));
		} else {
			post.add(new NameValuePair2("miashost", MIAS_SERVER));
		}
		post.add(new NameValuePair2("miasoid", SharedData.mMiasoid));
		HttpTask request = new HttpTask(APP, sendaddr, headers, post, recv, true);
		request.execute();
			
		return true;
	}
	public boolean app_miasinfo_delete(String host,HttpHandler recv) {
		// The empty if-block with an else holds the same three conditions as app_miasinfo_set's
		// guard, written the other way round. The request that follows is identical apart from the
		// path.
		if (host != null && host.length() > 0&& SharedData.mMiasoid != null) {
		}else {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		String sendaddr = DEFAULT_HTTP_PROTOCOL + host + "/app/app_miasinfo_delete";
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		
		APP.debug("app_miasinfo_delete :" + sendaddr );
		
		if (SharedData.mMiasHost != null) {
			post.add(new NameValuePair2("miashost", SharedData.mMiasHost));
		} else {
			post.add(new NameValuePair2("miashost", MIAS_SERVER));
		}
		post.add(new NameValuePair2("miasoid", SharedData.mMiasoid));
		HttpTask request = new HttpTask(APP, sendaddr, headers, post, recv, true);
		request.execute();
				
		return true;
	}
	
	
	public boolean app_news(HttpHandler recv) {
		if (SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		APP.debug("app_news :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_news");
		
		// When mLastNewsId is null, the URL ends in a bare "?". With an id of 42 it ends in
		// "?since=42". The debug line logs the URL without any query.
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_news?" + (SharedData.mLastNewsId != null ? "since=" + SharedData.mLastNewsId : ""), headers, recv, true);
		request.execute();
		return true;
	}
	
	
	/**
	 * Has no guard, so it returns true even when mWelvatroServer or bahamatoken is null. The body
	 * is the single bahamatoken pair.
	 */
	public boolean app_recovery(String bahamatoken, HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("bahamatoken", bahamatoken));
		
		// This overload takes two extra numeric arguments that no other method here passes. Their
		// effect is decided inside HttpTask.
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_recovery", headers, post, recv, 8000, -1, true);
		request.execute();
				
		return true;
	}

	
	
	
	public boolean app_attendlist(int newsLog, boolean roomOnly, HttpHandler recv) {
		if (SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		String option = null;
		
		// When newsLog is 0 or less with roomOnly true, the chain builds
		// "?enable=room&role=teacher&recentonly=1". The first segment always begins the query
		// with "?", so later additions always append with "&".
		if (newsLog > 0) {
			option = "?since=" +  newsLog;
		} else {
			option = "?enable=room";
		}
		if (roomOnly) {
			option = (option == null ? "?" : option + "&") + "role=teacher";
		}
		
		
		if (option == null) {
			option = "?recentonly=1";
		} else {
			option = option + "&recentonly=1";
		}
		
		APP.debug("app_attendlist :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_attendlist" + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_attendlist" + (option == null ? "" : option), headers, recv, true);
		request.execute();
	
		return true;
	}
	
	/**
	 * Builds the same first two query segments as app_attendlist but never adds recentonly=1. For
	 * example, newsLog 12 with roomOnly false gives "?since=12". Its debug line reuses the
	 * "app_attendlist" label.
	 */
	public boolean app_attendlist_admin(int newsLog, boolean roomOnly, HttpHandler recv) {
		if (SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		String option = null;
		
		if (newsLog > 0) {
			option = "?since=" +  newsLog;
		} else {
			option = "?enable=room";
		}
		if (roomOnly) {
			option = (option == null ? "?" : option + "&") + "role=teacher";
		}
		APP.debug("app_attendlist :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_attendlist" + (option != null ? option : ""));
		
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_attendlist" + (option == null ? "" : option), headers, recv, true);
		request.execute();
	
		return true;
	}

	public boolean app_courselist(HttpHandler recv) {
		if (SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		APP.debug("app_courselist :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courselist");
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courselist"  , headers, recv, true);
		request.execute();

		return true;
	}
	
	
	
	/**
	 * type is appended directly to the path after an underscore, so "2" requests
	 * "/app/app_courseattendlist_closed_2". It is not URL-encoded.
	 */
	public boolean app_courseattendlist_closed(String type,HttpHandler recv) {
		if (type == null || type.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0 ) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		APP.debug("app_courseattendlist_closed :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courseattendlist_closed_" + type );
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courseattendlist_closed_" + type, headers, recv, true);
		request.execute();
				
		return true;
	}

	/**
	 * cardid and closed are sent twice, in the body and in the query string. cardId goes into the
	 * query unencoded.
	 */
	public boolean app_close_card(String cardId, HttpHandler recv) {
		if (cardId == null || cardId.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0 ) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("cardid", cardId));
		post.add(new NameValuePair2("closed", Long.toString(ResponUtil.currentTimeSec())));
		
		APP.debug("app_closecard :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_closecard?" + cardId);
		// currentTimeSec is called again here, separately from the body value. If the second
		// changes between the two calls, the query and body timestamps differ by one.
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_closecard?cardid=" + cardId + "&closed=" + Long.toString(ResponUtil.currentTimeSec()), headers, post, recv, true);
		request.execute();
				
		return true;
	}

	public boolean app_cardconf(String attend_number, String logStatus, HttpHandler recv) {
		if (attend_number == null || attend_number.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("cardid", attend_number));
		// _logStatus is added only when non-empty, so a null or "" status sends a body with cardid
		// alone. The "?" in the debug line exists only in the log; the request has no query.
		if (logStatus != null && logStatus.length() > 0) {
			post.add(new NameValuePair2("_logStatus", logStatus));
		}
		
		
		APP.debug("app_cardconf :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_cardconf?" + attend_number);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_cardconf", headers, post, recv, true);
		request.execute();
				
		return true;
	}

	/**
	 * The type argument selects only the path suffix. For example, type "5" posts to
	 * "/app/app_newcardi_5".
	 */
	public boolean app_newcardi(String type, HttpHandler recv) {
		if (type == null || type.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0 ) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		// The body's type field is always the literal "2", whatever the argument is.
		post.add(new NameValuePair2("type", "2"));
		post.add(new NameValuePair2("lang", getLang()));
	
		APP.debug("app_newcardi :" + DEFAULT_HTTP_PROTOCOL +  SharedData.mWelvatroServer + "/app/app_newcardi_" + type);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_newcardi_" + type, headers, post, recv, true);
		request.execute();
				
		return true;
	}

	
	public boolean app_userinfo_edit(String gScreenName, HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("gscreenname", gScreenName));
		
		
		APP.debug("app_userinfo_edit :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_userinfo_edit");
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_userinfo_edit", headers, post, recv, true);
		request.execute();
				
		return true;
	}
	
	/**
	 * Has no guard. The multipart field metadata goes in as ordinary NameValuePair2 entries, and
	 * the image bytes in src go through the HttpTask overload that takes a byte array. How the two
	 * are combined on the wire is decided inside HttpTask.
	 */
	public boolean app_userinfo_icon(byte[] src, HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		headers.put("enctype", "multipart/form-data");
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("type", "file"));
		post.add(new NameValuePair2("name", "iconfile"));
		post.add(new NameValuePair2("Content-Disposition", "form-data; name=\"iconfile\";"));
		post.add(new NameValuePair2("Content-Transfer-Encoding", "binary"));
		post.add(new NameValuePair2("Content-Type", "image/jpeg"));
		APP.debug("app_userinfo_icno :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_userinfo_icon");
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_userinfo_icon", headers, post, src, recv, true);
		request.execute();
				
		return true;
	}

	public boolean app_userinfo(HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		APP.debug("app_userinfo:" + SharedData.mWelvatroServer + "/app/app_userinfo");
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_userinfo", headers, recv, true);
		request.execute();
				
		return true;
	}

	
	/**
	 * Only attend_number and the server are checked. gname is sent as given, even when null. The
	 * number is placed in the middle of the path, for example "/app/app_courseinfo_7_edit".
	 */
	public boolean app_courseinfo_edit(String attend_number, String gname, HttpHandler recv) {
		if (attend_number == null || attend_number.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0  ) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("gname", gname));
		APP.debug("app_courseinfo_edit :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courseinfo_" + attend_number + "_edit");
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courseinfo_" + attend_number + "_edit", headers, post, recv, true);
		request.execute();
				
		return true;
	}	

	
	
	public boolean app_courseinfo(String attend_number, HttpHandler recv) {
		if (attend_number == null || attend_number.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0  ) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		APP.debug("app_courseinfo:" + SharedData.mWelvatroServer + "/app/app_courseinfo_" + attend_number);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courseinfo_" + attend_number, headers, recv, true);
		request.execute();
				
		return true;
	}	
	
	public boolean app_courseinfo_icon(String attend_number, byte[] src, HttpHandler recv) {
		if (attend_number == null || attend_number.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0  ) {
			return false;
		}
		
		String boundary = "*****" + UUID.randomUUID().toString() + "*****";
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		headers.put("enctype", "multipart/form-data");
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("type", "file"));
		post.add(new NameValuePair2("name", "iconfile"));
		post.add(new NameValuePair2("Content-Disposition", "form-data; name=\"iconfile\";"));
		post.add(new NameValuePair2("Content-Transfer-Encoding", "binary"));
		post.add(new NameValuePair2("Content-Type", "image/jpeg"));
		APP.debug("app_userinfo_icno :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_courseinfo_" + attend_number + "_icon");
		HttpTask request = new HttpTask(APP,DEFAULT_HTTP_PROTOCOL +  SharedData.mWelvatroServer + "/app/app_courseinfo_" + attend_number + "_icon", headers, post, src, recv, true);
		request.execute();
				
		return true;
	}
	
	/**
	 * cardType is appended as a decimal query value, so ("7", 3) requests
	 * "/app/app_newcardcheck_7?type=3".
	 */
	public boolean app_newcard_check(String attendnumber, int cardType, HttpHandler recv) {
		if (attendnumber == null || attendnumber.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0  ) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		APP.debug("app_newcardcheck :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_newcardcheck_" + attendnumber + "?type=" + cardType);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_newcardcheck_" + attendnumber + "?type=" + cardType, headers, recv, true);
		request.execute();
				
		return true;
	}	

	/**
	 * The caller supplies the entire body list, which is passed through unchanged. Unlike
	 * app_newcardi, nothing here adds the type or lang fields.
	 */
	public boolean app_newcardiT3(String type, List<NameValuePair2> post, HttpHandler recv) {
		if (type == null || type.length() <= 0 || SharedData.mWelvatroServer == null || SharedData.mWelvatroServer.length() <=0 ) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		APP.debug("app_newcardi :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_newcardi_" + type);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_newcardi_" + type, headers, post, recv, true);
		request.execute();
				
		return true;
	}	
	
	/**
	 * Has no guard. The query always begins with "?enable=room", so every extra segment starts
	 * with "&".
	 */
	public boolean app_attendlog(int since, int until, HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		StringBuilder sb = new StringBuilder();
		
		// The first matching case wins. since -1 with until 10 adds "&until=10&count=5". since 3
		// with until -1 adds "&since=3&count=5". Both 0 adds only "&count=5". Any other pair, such
		// as both -1 or both positive, adds nothing.
		if(since == -1 && until != -1) {
			sb.append("&until=" + until);
			sb.append("&count=5");
		}
		else if(since != -1 && until == -1) {
			sb.append("&since=" + since);
			sb.append("&count=5");
		}
		else if(since == 0 && until == 0) {
			sb.append("&count=5");
		}
		
		APP.debug("attendlog:" + SharedData.mWelvatroServer + "/app/app_attendlog" + sb.toString());
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_attendlog?enable=room" + sb.toString(), headers, recv, true);
		request.execute();
		return true;
	}
	
	
	/**
	 * Has no guard and returns true on every call. The token travels in the X-Respon-API-Key
	 * header rather than the query, and mAttendserver is used as stored, without
	 * DEFAULT_HTTP_PROTOCOL.
	 */
	public boolean bahama_v1_answer(String cardId, HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		headers.put("X-Respon-API-Key", SharedData.mBahamatoken);
		
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/v1/" + SharedData.mSystemid + "/cards/" + cardId + "/my/answer", headers, recv, false);
		request.execute();
		
		return true;
	}

	
	/**
	 * Only the token is URL-encoded; cardId goes into the query as given. For example, a token of
	 * "a+b" becomes "a%2Bb".
	 */
	public boolean bahama_rest_cardByCardID(String cardId, HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || cardId == null || cardId.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option = "?cardId=" + cardId + "&token=" + urlEncode(SharedData.mBahamatoken);
		
		APP.debug("bahama_rest_cardByCardID :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/card" + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/card" + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}
	
	/**
	 * Same request shape as bahama_rest_cardByCardID, but the card is selected by an "id"
	 * parameter instead of "cardId".
	 */
	public boolean bahama_rest_card(String id, HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || id == null || id.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option = "?id=" + id + "&token=" + urlEncode(SharedData.mBahamatoken);
		
		APP.debug("bahama_rest_card :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/card" + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/card" + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}

	
	/**
	 * The attend id becomes a path segment and cardId becomes the id parameter. cardId is not
	 * checked by the guard.
	 */
	public boolean bahama_rest_answer(String attendId,String cardId,HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || attendId == null || attendId.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option = "/" + attendId + "?token=" + urlEncode(SharedData.mBahamatoken);
		// Only a card type number of exactly 1 adds "&enable=room". For example, this gives
		// "/X?token=T&enable=room&id=C". If getCardTypeNumber throws, the flag is left out and the
		// request still goes.
		try {
			if (ResponUtil.getCardTypeNumber(attendId) == 1) {
				option += "&enable=room";
				Log.d("", "room!!");
			}
		} catch (Exception e) {
		}
		option += "&id="+cardId;
		APP.debug("bahama_rest_answer :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/answer" + (option != null ? option : ""));
		Log.d("new_api", "bahama_rest_answer cardId="+cardId);
		
		// the token is masked before the query goes to the system log
		Log.d("new_api", "bahama_rest_answer query ="+option.replace(urlEncode(SharedData.mBahamatoken), "***"));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/answer" + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}
	
	
	/**
	 * Copies fields from a stored answer JSON into a form body, then posts it to
	 * "/rest/<systemid>/answer/<cardId>". Fields missing from the JSON come back from
	 * getJsonStringByName as "" and are sent as empty values.
	 */
	public boolean bahama_rest_post(JSONObject json,HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || json == null
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		headers.put("Content-Type" , "application/x-www-form-urlencoded");
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("insertdb", "1"));
		post.add(new NameValuePair2("authenticity_token", getJsonStringByName(json, "authenticity_token")));
		post.add(new NameValuePair2("ver", "2"));

		// Free-form answer pairs are forwarded only when the card type number from attend_number
		// is 2 or more.
		if (ResponUtil.getCardTypeNumber(getJsonStringByName(json, "attend_number")) >= 2) {
			try {
				if (json.has("answers") && !json.isNull("answers")) {
					JSONArray answers = json.getJSONArray("answers");
					for (int i = 0; i < answers.length(); i++) {
						JSONArray keyval = answers.getJSONArray(i);
						// Each entry must be a [name, value] array with both parts non-empty.
						// Names starting with "app" or equal to "posted" are skipped because this
						// method adds those itself. For example, ["q1","A"] is sent and
						// ["app_x","1"] is dropped. An exception stops the loop, but pairs already
						// added stay.
						if (keyval == null || keyval.length() < 2 || keyval.getString(0) == null || keyval.getString(1) == null || keyval.getString(0).length() <=0 || keyval.getString(1).length() <=0 
								|| keyval.getString(0).startsWith("app") || keyval.getString(0).equals("posted")) {
							continue;
						}
						post.add(new NameValuePair2(keyval.getString(0), keyval.getString(1)));
						APP.debug("send param " + keyval.getString(0) + "=" + keyval.getString(1));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (getJsonStringByName(json, "trial") != null && getJsonStringByName(json, "trial").equals("1") ) {
			post.add(new NameValuePair2("trial", "1"));
		}
		
		if (getJsonStringByName(json, "send_anonymous") != null && getJsonStringByName(json, "send_anonymous").equals("1") ) {
			post.add(new NameValuePair2("anonymous", "1"));
		}

		// posted carries the JSON's localposted value. The answer loop's filtering means this is
		// the only posted pair in the body.
		post.add(new NameValuePair2("posted", getJsonStringByName(json, "localposted")));
		
		try {
			// gpstime is treated as milliseconds and sent as whole seconds, so 1500 becomes "1".
			// If it is missing or not numeric, the parse throws and no app_gpstime pair is added
			// at all.
			post.add(new NameValuePair2("app_gpstime", Long.toString(Long.parseLong(getJsonStringByName(json, "gpstime")) /1000)));
		} catch (Exception e) {
			APP.debug("bahama_rest_post error e=" + e);
		}
		post.add(new NameValuePair2("app_gpslatitude", getJsonStringByName(json, "latitude")));
		post.add(new NameValuePair2("app_gpslongitude", getJsonStringByName(json, "longitude")));
		if (getJsonStringByName(json, "gpsaccuracy") != null) {
			post.add(new NameValuePair2("app_gpsaccuracy", getJsonStringByName(json, "gpsaccuracy")));
		} else {
			post.add(new NameValuePair2("app_gpsaccuracy", Double.toString(SharedData.mGpsAccuracy)));
		}
		
		if (getJsonStringByName(json, "gpsspeed") != null) {
			post.add(new NameValuePair2("app_gpsspeed", getJsonStringByName(json, "gpsspeed")));
		}
		
		String respon_version = "";
		try {
			// Below API 28 the int versionCode is used; from API 28 on, getLongVersionCode is
			// used. Both give "name/code", for example "2.1/45". If the lookup fails, app_respon
			// is sent as "".
			PackageInfo info = APP.getPackageManager().getPackageInfo(APP.getPackageName(), PackageManager.GET_META_DATA);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				respon_version = info.versionName+"/"+info.versionCode;
			}else{
				respon_version = info.versionName+"/"+info.getLongVersionCode();
			}
		} catch (Exception e) {
		}
		post.add(new NameValuePair2("app_respon", respon_version));
		post.add(new NameValuePair2("app_miasoid", SharedData.mMiasoid));
		post.add(new NameValuePair2("app_android", Build.MODEL + "/" + Build.BRAND + "/SDK" + Build.VERSION.SDK_INT));
		
		APP.debug("bahama_rest_answer_post :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/answer/" + getJsonStringByName(json, "cardId"));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/answer/" + getJsonStringByName(json, "cardId"), headers, post, recv, false);
		request.execute();
		
		return true;		
	}
	
	public boolean bahama_rest_log(String id,HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || id == null || id.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option = "?id=" + id + "&token=" + urlEncode(SharedData.mBahamatoken);
		
		APP.debug("bahama_rest_log :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/log" + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/log" + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}

	public boolean bahama_rest_forbid(String id,HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || id == null || id.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option = "?token=" + urlEncode(SharedData.mBahamatoken);
		
		APP.debug("bahama_rest_forbid :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/forbid/" +  id + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/forbid/" +  id + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}
	
	/**
	 * The guard requires textId even when all is true, although that path leaves it out. The gid
	 * argument is not used.
	 */
	public boolean bahama_rest_forbid_add(String  forbidId, String gid, String textId, boolean all, HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || forbidId == null || forbidId.length() <= 0
				|| textId == null || textId.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		// all false gives "/forbid/F/T/alltext?token=..." and all true gives
		// "/forbid/F/alltext?token=...". The token is URL-encoded and the ids are not.
		option = forbidId + "/" + textId + "/alltext?token=" + urlEncode(SharedData.mBahamatoken);
		// 全て追加
		if (all) {
			option = forbidId +  "/alltext?token=" + urlEncode(SharedData.mBahamatoken);
		}
		
		APP.debug("bahama_rest_forbid_add :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/forbid/" + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/forbid/" + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}
	
	/**
	 * Mirrors bahama_rest_forbid_add under "/permit/" instead of "/forbid/". The same textId
	 * requirement applies, and gid is likewise not used.
	 */
	public boolean bahama_rest_forbid_remove(String forbidId, String gid, String textId, boolean all, HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || forbidId == null || forbidId.length() <= 0
				|| textId == null || textId.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option = "/permit/" + forbidId + "/" + textId + "/alltext?token=" + urlEncode(SharedData.mBahamatoken);
		if (all) {
			option = "/permit/" + forbidId + "/alltext?token=" + urlEncode(SharedData.mBahamatoken);
		}
		
		APP.debug("bahama_rest_forbid_remove :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}
	
	/**
	 * The star methods share one URL scheme: "/star/T" reads, and "/star/T/U/add" or
	 * "/star/T/U/del" changes a user's star. Each appends the encoded token as the only query
	 * parameter.
	 */
	public boolean bahama_rest_star(String textId, HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || textId == null || textId.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option =  "?token=" + urlEncode(SharedData.mBahamatoken);

		APP.debug("bahama_rest_star :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/star/" +  textId + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/star/" +  textId + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}

	public boolean bahama_rest_star_grant(String textId, String userId,HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || textId == null || textId.length() <= 0
				|| userId == null || userId.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option =  "?token=" + urlEncode(SharedData.mBahamatoken);

		APP.debug("bahama_rest_star :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/star/" +  textId + "/" + userId + "/add" + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/star/" +  textId + "/" + userId + "/add" + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}
	
	public boolean bahama_rest_star_remove(String textId, String userId,HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || textId == null || textId.length() <= 0
				|| userId == null || userId.length() <= 0
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		
		String option = null;
		option =  "?token=" + urlEncode(SharedData.mBahamatoken);

		APP.debug("bahama_rest_star :" + SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/star/" +  textId + "/" + userId + "/del" + (option != null ? option : ""));
		HttpTask request = new HttpTask(APP, SharedData.mAttendserver + "/rest/" + SharedData.mSystemid + "/star/" +  textId + "/" + userId + "/del" + (option == null ? "" : option), headers, recv, false);
		request.execute();
		
		return true;
	}

	
	/**
	 * Never returns null: a missing key or a JSON null ends in "". The != null checks at call
	 * sites therefore pass even for absent fields, which are then sent as empty strings. Each miss
	 * also writes a debug line naming the key.
	 */
	private String  getJsonStringByName(JSONObject json,String name) {
		try {
			return json.getString(name);
		} catch (Exception e) {
		}
		APP.debug("bahama_rest_answer_post getJsonStringByName(" + name + ")");
		return "";
	}
	
	/**
	 * Returns "" whenever mWelvatroUrl is null, even if other session fields are set. Otherwise each
	 * non-null field becomes " name=value;", with name and value URL-encoded, in the fixed order
	 * below. For example, a sessionid of "a b" gives " sessionid=a+b;". A pair whose encoding
	 * throws is dropped on its own, and the rest are still returned.
	 */
	public String getCookies() {
		if (SharedData.mWelvatroUrl == null) {
			return "";
		}
		List<NameValuePair2> tmp = new ArrayList<NameValuePair2>();
		
		if (SharedData.mWelvatroSessionid != null) {
			tmp.add(new NameValuePair2("sessionid", SharedData.mWelvatroSessionid));
		}
		if (SharedData.mWelvatroService != null) {
			tmp.add(new NameValuePair2("manabaservice", SharedData.mWelvatroService));
		}
		
		if (SharedData.mWelvatroName_jp != null) {
			tmp.add(new NameValuePair2("manabaname", SharedData.mWelvatroName_jp));
		}
		if (SharedData.mWelvatroName_en != null) {
			tmp.add(new NameValuePair2("manabaname_en", SharedData.mWelvatroName_en));
		}
		
		if (SharedData.mWelvatroUserId != null) {
			tmp.add(new NameValuePair2("manabauserid", SharedData.mWelvatroUserId));
		}
		if (SharedData.mBahamatoken != null) {
			tmp.add(new NameValuePair2("bahamatoken", SharedData.mBahamatoken));
		}

		if (SharedData.mWelvatroPc != null) {
			tmp.add(new NameValuePair2("manabapc", SharedData.mWelvatroPc));
		}
		
		String ret = "";
		for (int i = 0; i < tmp.size(); ++i) {
			NameValuePair2 param = (NameValuePair2) tmp.get(i);
			try {
				ret += " " + URLEncoder.encode(param.getName(), "UTF8") + "=" + URLEncoder.encode(param.getValue(), "UTF8") + ";";
			} catch (Exception e) {}
		}
		
		return ret;
	}
	
	/**
	 * Delegates entirely to ResponApp; the CMG field is not used here.
	 */
	public void removeAllCookies() {
		APP.cookieManager_removeAllCookie();
	}
	
	public void removeExpiredCookieEX() {
	}

	
	public void cookieSyncManager_createInstance() {
	}
	/**
	 * These getters return SharedData values as stored, so a null becomes a null header or body
	 * value. No defaulting happens here.
	 */
	public String getUserAgent() {
		return SharedData.mUserAgent;
	}
	
	public String getAppId() {
		return SharedData.mAndroidId;
	}
	
	public String getLang() {
		return SharedData.mLang;
	}

	
	/**
	 * Encodes as UTF-8. If encoding throws, including the NullPointerException URLEncoder gives
	 * for null, the input is returned unchanged, so a null token yields null.
	 */
	public String urlEncode(String param) {
		try {
			param = URLEncoder.encode(param, "UTF-8");
		} catch (Exception e) {}
		return param;
	}
	
	
	/**
	 * Host comes from SharedData.STATUS_SERVER rather than an argument. The debug line reuses the
	 * "app_info" label.
	 */
	public boolean app_status(HttpHandler recv) {
		String host = SharedData.STATUS_SERVER;
		if (host == null || host.length() <=0) {
			return false;
		}
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		String sendaddr = DEFAULT_HTTP_PROTOCOL + host + "/app/app_status";
		APP.debug("app_info :" +  sendaddr);
		HttpTask request = new HttpTask(APP, sendaddr , headers, recv, true);
		request.execute();
		return true;
	}
	
	public boolean app_gp_info(String host, HttpHandler recv) {
		if (host == null || host.length() <=0) {
			return false;
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("USER-AGENT", getUserAgent());
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + host + "/gp/info", headers, recv, false);
		request.execute();
		return true;
	}
	
	/**
	 * Sends mBahamatoken in the X-Respon-API-Key header without checking it; only the host
	 * argument is validated.
	 */
	public boolean app_gp_card_info(String host, HttpHandler recv) {
		if (host == null || host.length() <=0) {
			return false;
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("USER-AGENT", getUserAgent());
		headers.put("X-Respon-API-Key", SharedData.mBahamatoken);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + host + "/gp/cardinfo", headers, recv, false);
		request.execute();
		return true;
	}
	
	/**
	 * Builds a body much like bahama_rest_post, with three differences. authenticity_token comes
	 * from SharedData.mBahamatoken rather than the JSON, and cardId and attend_status are added as
	 * body fields. The URL is SharedData.mNGCardSendURL used as stored, with nothing appended.
	 */
	public boolean bahama_rest_post_ngcard(JSONObject json, HttpHandler recv) {
		if (SharedData.mAttendserver == null || SharedData.mAttendserver.length() <= 0 || json == null
				|| SharedData.mSystemid == null || SharedData.mSystemid.length() <= 0
				|| SharedData.mBahamatoken == null || SharedData.mBahamatoken.length() <= 0 ) {
			return false;
		}
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		headers.put("Content-Type" , "application/x-www-form-urlencoded");
		
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		post.add(new NameValuePair2("insertdb", "1"));
		post.add(new NameValuePair2("authenticity_token", SharedData.mBahamatoken));
		post.add(new NameValuePair2("cardId", getJsonStringByName(json, "cardId")));
		if (ResponUtil.getCardTypeNumber(getJsonStringByName(json, "attend_number")) >= 2) {
			try {
				if (json.has("answers") && !json.isNull("answers")) {
					JSONArray answers = json.getJSONArray("answers");
					for (int i = 0; i < answers.length(); i++) {
						JSONArray keyval = answers.getJSONArray(i);
						if (keyval == null || keyval.length() < 2 || keyval.getString(0) == null || keyval.getString(1) == null || keyval.getString(0).length() <=0 || keyval.getString(1).length() <=0 
								|| keyval.getString(0).startsWith("app") || keyval.getString(0).equals("posted")) {
							continue;
						}
						post.add(new NameValuePair2(keyval.getString(0), keyval.getString(1)));
						APP.debug("send param " + keyval.getString(0) + "=" + keyval.getString(1));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (getJsonStringByName(json, "trial") != null && getJsonStringByName(json, "trial").equals("1") ) {
			post.add(new NameValuePair2("trial", "1"));
		}
		
		if (getJsonStringByName(json, "send_anonymous") != null && getJsonStringByName(json, "send_anonymous").equals("1") ) {
			post.add(new NameValuePair2("anonymous", "1"));
		}

		post.add(new NameValuePair2("posted", getJsonStringByName(json, "localposted")));
		
		try {
			post.add(new NameValuePair2("app_gpstime", Long.toString(Long.parseLong(getJsonStringByName(json, "gpstime")) /1000)));
		} catch (Exception e) {
			APP.debug("bahama_rest_post error e=" + e);
		}
		post.add(new NameValuePair2("app_gpslatitude", getJsonStringByName(json, "latitude")));
		post.add(new NameValuePair2("app_gpslongitude", getJsonStringByName(json, "longitude")));
		if (getJsonStringByName(json, "gpsaccuracy") != null) {
			post.add(new NameValuePair2("app_gpsaccuracy", getJsonStringByName(json, "gpsaccuracy")));
		} else {
			post.add(new NameValuePair2("app_gpsaccuracy", Double.toString(SharedData.mGpsAccuracy)));
		}
		
		if (getJsonStringByName(json, "gpsspeed") != null) {
			post.add(new NameValuePair2("app_gpsspeed", getJsonStringByName(json, "gpsspeed")));
		}
		post.add(new NameValuePair2("attend_status", getJsonStringByName(json, "attend_status")));
		String respon_version = "";
		try {
			PackageInfo info = APP.getPackageManager().getPackageInfo(APP.getPackageName(), PackageManager.GET_META_DATA);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				respon_version = info.versionName+"/"+info.versionCode;
			}else{
				respon_version = info.versionName+"/"+info.getLongVersionCode();
			}
		} catch (Exception e) {
		}
		post.add(new NameValuePair2("app_respon", respon_version));
		post.add(new NameValuePair2("app_miasoid", SharedData.mMiasoid));
		post.add(new NameValuePair2("app_android", Build.MODEL + "/" + Build.BRAND + "/SDK" + Build.VERSION.SDK_INT));

		// The guard does not check mNGCardSendURL, so a null stored URL is still handed to
		// HttpTask.
		String sendaddr = SharedData.mNGCardSendURL;
		Log.d("", "bahama_rest_answer_post :" + sendaddr);
		// only the parameter count is logged; the parameters carry the API token
		Log.d("","" + post.size());
		APP.debug("bahama_rest_answer_post :" + sendaddr);
		HttpTask request = new HttpTask(APP, sendaddr , headers, post, recv, false);
		request.execute();
		
		
		return true;		
	}
	
	/**
	 * The host argument is the whole URL after the scheme, path included, since nothing is
	 * appended to it. The token goes in the X-Respon-API-Key header.
	 */
	public boolean app_get_studentdata(String host, HttpHandler recv) {
		if (host == null || host.length() <=0) {
			return false;
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("USER-AGENT", getUserAgent());
		headers.put("X-Respon-API-Key", SharedData.mBahamatoken);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + host, headers, recv, false);
		request.execute();
		return true;
	}
	
	
	/**
	 * id is added only when non-null and non-empty; otherwise the body list is empty.
	 * app_chatlist_count sends the same body with "?mode=count" on the URL.
	 */
	public boolean app_chatlist(String id,HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		if (id != null && !id.equals("")) {
			post.add(new NameValuePair2("id", id));
		}
		APP.debug("app_chatlist :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist");
		APP.debug("app_chatlist :" + id);
		
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist", headers, post, recv, true);
		request.execute();
	
		return true;
	}

	public boolean app_chatlist_count(String id,HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		if (id != null && !id.equals("")) {
			post.add(new NameValuePair2("id", id));
		}
		APP.debug("app_chatlist :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist?mode=count");
		APP.debug("app_chatlist :" + id);
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist?mode=count", headers, post, recv, true);
		request.execute();
	
		return true;
	}	
	
	public boolean app_chatlist_leave(HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		APP.debug("app_chatlist :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist?mode=leave");
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist?mode=leave", headers, post, recv, true);
		request.execute();
	
		return true;
	}	

	/**
	 * Identical to app_chatlist_leave except that the last HttpTask argument is false instead of
	 * true. Its debug line carries a trailing " no" that is not part of the URL.
	 */
	public boolean app_chatlist_leave_no_cookie(HttpHandler recv) {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("USER-AGENT", getUserAgent());
		List<NameValuePair2> post = new ArrayList<NameValuePair2>();
		APP.debug("app_chatlist :" + DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist?mode=leave no");
		HttpTask request = new HttpTask(APP, DEFAULT_HTTP_PROTOCOL + SharedData.mWelvatroServer + "/app/app_chatlist?mode=leave", headers, post, recv, false);
		request.execute();
	
		return true;
	}	

	/**
	 * Returns false on every call and sends nothing; the handler is never invoked.
	 */
	public boolean app_usericon(HttpHandler recv) {
		return false;
	}
}
