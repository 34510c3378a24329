/*
 * Runs one HTTP request on a background thread and reports the result to a caller's Handler as a
 * Bundle. The constructor that is used sets the mode: a multipart upload when image data is given,
 * otherwise a form-encoded POST or a GET. onPreExecute sets connection properties for the whole
 * process and prepares the shared cookie manager. doInBackground copies WebView cookies into that
 * manager and sends the request, httpResponse records the status, body and chosen Set-Cookie
 * values, and onPostExecute may write cookies back to the WebView before it sends the message.
 * Shared state in SharedData includes an error counter, a list of URLs in flight and a map of
 * session values.
 */
package jp.welvatro.respon.common;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;

/**
 ********************************************************************
 * Hppt通信タスク
 ********************************************************************
 */
public class HttpTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "HttpPostTask";
	/**
	 * Extra request headers, copied onto the connection as they are; null means none are added.
	 */
	private Map<String,String> mHeaders = null;

	private ResponApp APP; 

	// デフォルトのTimeout時間
	private int mTimeout = 10000; // ms

	// ポスト時のリクエストエンコーディング
	private final static String REQUEST_ENCODING = "UTF-8";
	// ポスト時のレスポンスエンコーディング
	private final static String RESPONSE_ENCODING = "UTF-8";

	/**
	 * Receives exactly one Message from onPostExecute; it must not be null, or sending the result
	 * fails on the UI thread.
	 */
	private Handler mHandler;
	private String mUrl;
	private List<NameValuePair2> mParams = null;
	/**
	 * When not null, doInBackground takes the multipart upload branch, whichever of isPost or
	 * mSyncCookie is set.
	 */
	private byte[] mImageData = null;

	private int mIndicator;

	/**
	 * Once this is set, onPostExecute reports failure even if a body was read, so each failure
	 * path assigns it and success paths leave it null.
	 */
	private String http_err_msg = null;
	private String http_ret_msg = null;
	/**
	 * Chosen Set-Cookie values as " name=value;" pairs, filled only on HTTP 200.
	 */
	private String http_ret_cookie_msg = null;

	private boolean mSyncCookie = true;

	/**
	 * Stays 0 until a response arrives; the upload branch sets it to 404 first so that a thrown
	 * exception is still reported with a status.
	 */
	private int mStatusCode = 0; //レスポンスのHTTPステータスコード

	// Postするか否かのフラグ
	private boolean isPost = true;
	private int cnt = 0;
	/**
	 ********************************************************************
	 * Http通信。POSTのHTTPクライアントコンストラクタ。 
	 * @param url URL
	 * @param params パラメータのリスト
	 * @param handler 呼び出し元にデータを返すためのハンドラ
	 * @param timeout タイムアウト時間
	 * @param indicator 呼び出し元に通知するための対象ID
	 * @param addSessionid 通信前にWebViewのCookieを同期するか否か
	 ********************************************************************
	 */
	public HttpTask(	ResponApp app,
						String url,
						Map<String,String> headers,
						List<NameValuePair2> params,
						Handler handler,
						int timeout,
						int indicator,
						boolean addSessionid){
		// A timeout of zero or less keeps the 10000 ms default, and a null params list is replaced
		// by an empty one so the add and remove helpers work.
		APP = app;
		mUrl = url;
		mHandler = handler;
		mIndicator = indicator;

		// timeoutが設定されている場合は上書き
		if (timeout > 0) {
			mTimeout = timeout;
		}

		// パラメータの設定
		if (params != null) {
			mParams = params;
		}else{
			mParams = new ArrayList<NameValuePair2>();
		}

		mHeaders = headers;
		mSyncCookie = addSessionid;
		// Each new task resets the process-wide error counter, so the count only covers requests
		// made since the last task was built.
		SharedData.ccm_errorCount = 0;
	}

	/**
	 ********************************************************************
	 * Http通信。POSTのHTTPクライアントコンストラクタ。 
	 * @param url URL
	 * @param params パラメータのリスト
	 * @param handler 呼び出し元にデータを返すためのハンドラ
	 ********************************************************************
	 */
	public HttpTask(	ResponApp app,
						String url,
						Map<String,String> headers,
						List<NameValuePair2> params,
						Handler handler,
						boolean addSessionid){
		// Postのデフォルト通信IDは -1
		this(app,url, headers, params, handler, -1, -1,addSessionid);
	}

	/**
	 ********************************************************************
	 * 画像送信用のコンストラクタ
	 * @param app ResponApp
	 * @param url URL
	 * @param params パラメータ
	 * @param imageData 画像データ
	 * @param handler 呼び出し元にデータを返すためのハンドラ
	 ********************************************************************
	 */
	public HttpTask(	ResponApp app,
						String url,
						Map<String,String> headers,
						List<NameValuePair2> params,
						byte[] imageData,
						Handler handler,
						boolean addSessionid){
		// Postのデフォルト通信IDは -1
		this(app,url, headers, params, handler, -1, -1,addSessionid);
		// Set after delegation; the image data is what sends this task down the upload branch, not
		// a separate flag.
		mImageData = imageData;
	}

	/**
	 ********************************************************************
	 * Http通信。GETのHTTPクライアントコンストラクタ。 
	 * @param url URL
	 * @param handler 呼び出し元にデータを返すためのハンドラ
	 ********************************************************************
	 */
	public 	HttpTask(	ResponApp app,
						String url,
						Map<String,String> headers,
						Handler handler,
						boolean addSessionid){
		// mParams stays null here, so addPostParam and removePostParam on a GET task return false,
		// and mTimeout keeps its 10000 ms default.
		mIndicator = -1;
		APP = app;
		mUrl = url;
		mHandler = handler;
		mHeaders=headers;
		isPost = false;
		mSyncCookie = addSessionid;
		SharedData.ccm_errorCount = 0;
	}

	/**
	 ********************************************************************
	 * Http通信。GETのHTTPクライアントコンストラクタ。 
	 * @param url URL
	 * @param handler 呼び出し元にデータを返すためのハンドラ
	 * @param timeout タイムアウト時間
	 * @param indicator 呼び出し元に通知するための対象ID
	 ********************************************************************
	 */
	public 	HttpTask(	ResponApp app,
						String url,
						Map<String,String> headers,
						Handler handler,
						int timeout,
						int indicator,
						boolean addSessionid){
		// Same as the GET constructor above, with a caller timeout that replaces the default only
		// when it is above zero.
		APP = app;
		mUrl = url;
		mHandler = handler;
		mIndicator = indicator;

		// timeoutが設定されている場合は上書き
		if (timeout > 0) {
			mTimeout = timeout;
		}
		mHeaders = headers;
		// GETフラグセット
		isPost = false;
		mSyncCookie = addSessionid;
		SharedData.ccm_errorCount = 0;
	}

	/**
	 ********************************************************************
	 * POST Param Add
	 * @param key
	 * @param value
	 ********************************************************************
	 */
	public boolean addPostParam(String key,String value){
		// Null keys or values are refused, and so is any call on a GET task, where mParams is
		// null.
		if (mParams!=null && key != null && value != null){
			mParams.add(new NameValuePair2(key,value));
			return true;
		}
		return false;
	}
	/**
	 ********************************************************************
	 * POST Param Delete
	 * @param key
	 ********************************************************************
	 */
	public boolean removePostParam(String key){
		if (key != null && mParams!=null ){
			// Removes only the first pair whose name matches, so a duplicate key needs one call
			// for each copy.
			for (int i=0;i<mParams.size();i++){
				NameValuePair2 data = mParams.get(i);
				String _key = data.getName();
				if (_key.equals(key)){
					mParams.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 ********************************************************************
	 * 事前処理
	 ********************************************************************
	 */
	@Override
	protected void onPreExecute(){
		try {
			// With "false" as the default the value is never null, so the settings change only
			// while keep-alive is unset or "false". They are system properties, so they apply to
			// every HttpURLConnection in the process.
			String keepAlive = System.getProperty("http.keepAlive","false");
			if (keepAlive == null){keepAlive = "false";};
			if (keepAlive.equals("false")){
				System.setProperty("http.keepAlive", "true");
				System.setProperty("http.maxConnections", "5");
				System.setProperty("http.maxRedirects", "20");
			}
		} catch (Exception e) {
			// なにもしない
		}
		// Runs on the UI thread before doInBackground, so the shared cookie manager exists before
		// cookies are copied into it.
		SharedData.initCookieManager();
	}

	// 通信によるクッキー取得
	@Override
	protected Void doInBackground(Void... params) {
		// URLエラーチェック
		try {
	        // This checks only URI syntax; the early return happens before the URL is added to
	        // mUseNetworkList, so nothing has to be removed.
	        new URI( mUrl );
		}catch( URISyntaxException e ) {
			http_err_msg = APP.getText( R.string.dialog_welvatro_url_error ).toString();
			return null ;
		}

		try{
			// Registers the URL as in flight; each branch below removes it again, either directly
			// or through httpResponse.
			SharedData.mUseNetworkList.add(mUrl);
			//--------------------------------------------------------
			//画像アップロードタスク
			//--------------------------------------------------------
			if(mImageData != null){
				try{
					// The upload always copies cookies, whatever addSessionid was.
					webView2HttpClientSyncCookies2(null, mUrl);
					mStatusCode = 404; //error code for Exception
					Environment.getExternalStorageDirectory();
					HttpMultipartRequest multipart = new HttpMultipartRequest(mUrl,"iconfile","icon.dat");
					CookieManager c = CookieManager.getInstance();
					String cookieString = c.getCookie(mUrl);
					// The response body of the upload becomes http_ret_msg directly; httpResponse
					// is not called, so no cookies are collected for uploads.
					http_ret_msg = multipart.send();
					mStatusCode = multipart.getStatCode();
				} catch (Exception e) {
					http_err_msg = APP.getText(R.string.dialog_welvatro_url_error ).toString();
					SharedData.ccm_errorCount += 1;
				}

				// 利用可能スレッドリクエスト削除
				try{
					if(SharedData.mUseNetworkList.contains(mUrl)){
						SharedData.mUseNetworkList.remove(mUrl);
					}
				}catch(Exception e1){
					// ignore
				}

			//----------------------------------
			//その他画像データ以外のPostタスク
			//----------------------------------
			} else if (this.isPost){
				if (mSyncCookie){
					webView2HttpClientSyncCookies2(null, mUrl);
				}
				URL url = new URL(mUrl);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setDoInput(true);
				connection.setReadTimeout(mTimeout);
				connection.setConnectTimeout(mTimeout);
				if(mHeaders != null){
					for(Map.Entry<String, String> entry : mHeaders.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						connection.setRequestProperty(key, value);
						// The header loop only copies values; the form Content-Type below is set
						// whatever the caller's headers say.
						if(key.toLowerCase().equals("content-type")){
							if(value.toLowerCase().equals("application/x-www-form-urlencoded")){
							}
						}
					}
				}
				if (mParams != null) {
					try{
						connection.setDoOutput(true);
						// addRequestProperty appends a value instead of replacing one, so a
						// Content-Type given in mHeaders stays next to this one.
						connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

						// The output stream is opened even when the list is empty, so an empty
						// params list still sends a POST with an empty body.
						OutputStream stream = connection.getOutputStream();

						if (mParams.size() > 0) {
							// NameValuePairに追加した値を文字列として取り出しています。
							Uri.Builder builder = new Uri.Builder();
							for (int j = 0; j < mParams.size(); j++) {
								NameValuePair2 param = (NameValuePair2)mParams.get(j);
								builder.appendQueryParameter(param.getName(), param.getValue());
							}
							// The encoded query has the form "a=1&b=x%20y": Uri.Builder
							// percent-encodes each name and value, which is how this body is
							// form-encoded.
							String query = builder.build().getEncodedQuery();
	
							PrintStream p = new PrintStream(stream);
							p.print(query);
							p.close();
						}
						stream.close();
					}catch( UnsupportedEncodingException e ) {
						// 利用可能スレッドリクエスト削除
						try{
							if(SharedData.mUseNetworkList.contains(mUrl)){
								SharedData.mUseNetworkList.remove(mUrl);
							}
						}catch(Exception e1){
							// ignore
						}
						SharedData.ccm_errorCount += 1;
						debug("error:" + e);
						http_err_msg = APP.getText( R.string.dialog_welvatro_url_error ).toString();
						// An encoding failure reports the URL error text, while any other write
						// failure below reports the offline text and closes the connection.
						return null;
					}catch( Exception e ) {
						// 利用可能スレッドリクエスト削除
						try{
							if(SharedData.mUseNetworkList.contains(mUrl)){
								SharedData.mUseNetworkList.remove(mUrl);
							}
						}catch(Exception e1){
							// ignore
						}
						SharedData.ccm_errorCount += 1;
						debug("error:" + e);
						http_err_msg = APP.getText( R.string.dialog_msg_offline).toString();
						connection.disconnect();
						return null;
					}
				}

				// Stays -1 if connect or getResponseCode throws, which sends httpResponse into its
				// default branch.
				int status = -1;
				StringBuffer b = new StringBuffer();

				try{
					connection.connect();
					b = new StringBuffer();
					status = connection.getResponseCode();

					Log.d("","+++++++++++++post status = "+status);
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();  
						String encode = RESPONSE_ENCODING;

						// 文字コードは各自の環境に合わせて下さい。  
						InputStreamReader isr = new InputStreamReader(is, encode);  
						BufferedReader reader = new BufferedReader(isr);
						String line;
						// readLine drops line breaks, so a body of several lines is joined with no
						// separators.
						while ((line = reader.readLine()) != null) {
							b.append(line);
						}
						reader.close();
						isr.close();
						is.close();
						System.out.println("result=" + b.toString());
					}else {
						http_err_msg = APP.getText( R.string.dialog_msg_offline).toString();
						// For a status other than 200 the error text also becomes the body, but
						// httpResponse chooses the final http_err_msg from the status.
						b.append( http_err_msg);
					}
				}catch( Exception e ){
					SharedData.ccm_errorCount += 1;
					// checkNetwork picks between the URL error text and the offline text. Because
					// status is still -1, httpResponse then replaces it with the offline text and
					// counts the error again.
					if (APP.checkNetwork() == true){
						http_err_msg = APP.getText( R.string.dialog_welvatro_url_error ).toString();
					}else{
						http_err_msg = APP.getText( R.string.dialog_msg_offline ).toString();
					}

					// 利用可能スレッドリクエスト削除
					try{
						if(SharedData.mUseNetworkList.contains(mUrl)){
							SharedData.mUseNetworkList.remove(mUrl);
						}
					}catch(Exception e1){
						SharedData.ccm_errorCount += 1;
					}

					b.append( http_err_msg );
				}
				// Called on success and on failure; it clears the in-flight entry and sets
				// mStatusCode and either http_ret_msg or http_err_msg.
				httpResponse(connection,status,b.toString());

				if ( connection != null ){
					try{
						connection.disconnect();
					}catch(Exception e1){
						// ignore
					}
				}
				return null;

			}
		//------------------------------------------
		//GETのタスク
		//------------------------------------------
			else {
				// Unlike POST, a GET sends no body, and any mParams are not used here.
				if (mSyncCookie){
					webView2HttpClientSyncCookies2(null, mUrl);
				}
				URL url = new URL(mUrl);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();

				connection.setRequestMethod("GET");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setDoInput(true);
				connection.setReadTimeout(mTimeout);
				connection.setConnectTimeout(mTimeout);
				if(mHeaders!=null){
					for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
					    String key = (String) entry.getKey();
					    String value = (String) entry.getValue();
			        	connection.setRequestProperty(key, value);
					}
				}

				int status = -1;
				StringBuffer b = new StringBuffer();

				try{
					connection.connect();

					b = new StringBuffer();
					status = connection.getResponseCode();
					Log.d("","+++++++++++++get status = "+status);
					// From here the GET path matches the POST path: read the body on 200 and
					// otherwise keep the error text for httpResponse.
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream is = connection.getInputStream();
						String encode = RESPONSE_ENCODING;

						InputStreamReader isr = new InputStreamReader(is, encode);  
						BufferedReader reader = new BufferedReader(isr);
						String line;
						while ((line = reader.readLine()) != null) {
							b.append(line);
						}
						reader.close();
						isr.close();
						is.close();
						System.out.println("result=" + b.toString());
					}else {
						http_err_msg = APP.getText( R.string.dialog_msg_offline).toString();
						b.append( http_err_msg);
					}

				}catch( Exception e ){
					Log.d("","error");
					SharedData.ccm_errorCount += 1;
					if (APP.checkNetwork() == true){
						http_err_msg = APP.getText( R.string.dialog_welvatro_url_error ).toString();
					}else{
						http_err_msg = APP.getText( R.string.dialog_msg_offline ).toString();
					}

					// 利用可能スレッドリクエスト削除
					try{
						if(SharedData.mUseNetworkList.contains(mUrl)){
							SharedData.mUseNetworkList.remove(mUrl);
						}
					}catch(Exception e1){
						SharedData.ccm_errorCount += 1;
					}

					b.append( http_err_msg );
				}
				// A status of -1 from a failed connect reaches the default branch of httpResponse,
				// so the offline text is what is reported in the end.
				httpResponse(connection,status,b.toString());

				if ( connection != null ){
					try{
						connection.disconnect();
					}catch(Exception e1){
						// ignore
					}
				}
			}
		} catch ( Exception e ) {
			// Reached by errors outside the inner try blocks, such as new URL rejecting a string
			// that passed the URI check, or an exception from openConnection or httpResponse.
			e.printStackTrace();
			SharedData.ccm_errorCount += 1;
			http_err_msg = APP.getText( R.string.dialog_welvatro_url_error ).toString();
			try{
				SharedData.mUseNetworkList.remove(mUrl);
			}catch(Exception e1){
				// ignore
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		Log.d("","onPostExecute **** "+mUrl);
		//------------------------------
		//  set cookie for load from save
		//------------------------------
		try{
			//アイコンファイル
			if(mUrl.indexOf("app_courseinfo_")!=-1 && mUrl.indexOf("_icon")!=-1){
				debug(" icon ... ");
			}
			else 
				//お知らせ画面
				if(mUrl.indexOf("app_news")!=-1 || mUrl.indexOf("app_recovery")!=-1){
					Log.d("","app_news!= "+SharedData.mMailaddrStatus+","+SharedData.mWelvatroUrl+","+SharedData.mWelvatroPc);
					if(APP.isWelvatroLogin()){
						// Reads from the shared java.net cookie store, which holds what was copied
						// in from the WebView before the request plus anything the response set.
						List<HttpCookie> obj = SharedData.cookieManager.getCookieStore().get(URI.create(mUrl));
						String ret = "";
						int bit = 0;
						for(int i = 0 ; i<obj.size();i++){
							HttpCookie htc = obj.get(i);
							String name = htc.getName();
							String value = htc.getValue();
							String path = htc.getPath();
							Date now = null;
							long maxAge = htc.getMaxAge();
							Log.d("","END ************ END "+name+":"+maxAge);
							String expires = "";
							// Only cookies with a positive max age get an expires attribute. Max
							// age is in seconds and is added as whole minutes, so 3600 gives now
							// plus 60 minutes and 59 gives now plus 0.
							if(maxAge > 0){

								try{
									now = new Date();
									Log.d("","now1 = "+now);
									TimeZone gmt = TimeZone.getTimeZone("GMT");
									// The cookie date form "EEE, dd-MMM-yyyy HH:mm:ss z" in GMT
									// with an English locale, so month and day names do not depend
									// on the device language.
									SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.UK);
									sdf.setTimeZone(gmt);
									Calendar instance = Calendar.getInstance();
									instance.setTimeZone(gmt);
									instance.setTime(now);
									try{
										instance.add(Calendar.MINUTE, (int) (maxAge / 60));
										expires = sdf.format(instance.getTime());
										Log.d("","now2 = "+instance);
										Log.d("","now3 = "+expires);
									}catch(Exception e){
										debug("date error..."+e);
									}
								}catch(Exception e){
									debug("date error..."+e);
								}
							}
							//set new cookie
							String cookie = "";
							cookie = name + "=" + value + ";";
							if(path!=null && !path.equals("")){
								cookie += "path=" + path + ";";
							}
							boolean set = false;
							if (expires!=null && !expires.equals("")){
								set=true;
								cookie+= "expires=" + expires + ";";
							}
							// A cookie is written back only if it got an expiry, except that the
							// token cookie named here is always written, even with no expiry, so
							// it lasts only for the session.
							if(name.equals("bahamatoken")){
								set = true;
							}
							debug(name+","+maxAge+","+expires);
							if(set){
								debug("cookie = "+cookie);
								try{
									CookieManager.getInstance().setCookie("https://"+SharedData.mWelvatroServer, cookie);
									APP.cookieSyncManager_sync();
								}catch(Exception e){
									debug("write error..."+e);
								}
								ret +=cookie;
								// "___=___;" separates the stored cookies inside ret; it reads as
								// a name=value pair, so the whole string still splits on ";".
								ret +="___=___;";
								//フラグ
								if(name.equals("sessionid")){
									// sessionidはフラグに含めない
								}else
								if(name.equals("manabaname")){
									// Each known cookie name sets one bit in the mask; only
									// cookies written above count toward it.
									bit |= 1;
								}else
								if(name.equals("manabaservice")){
									bit |= 2;
								}else
								if(name.equals("manabaname_en")){
									bit |= 4;
								}else
								if(name.equals("manabauserid")){
									bit |= 8;
								}else
								if(name.equals("manabaurl")){
									bit |= 16;
								}else
								if(name.equals("bahamatoken")){
									bit |= 32;
								}else
								if(name.equals("manabapc")){
									bit |= 64;
								}
							}
						}
						//データの正常付加
						if(!ret.equals("")){
							debug("******** "+bit);
							// 95 is bits 1+2+4+8+16+64, so every flagged cookie except bit 32 is
							// present; 127 has all seven. Only then is the cookie string saved to
							// the current account, with the version marker in front.
							if(bit == 95 || bit==127){
								ret = "cookie_ver1___=___;" + ret;
								SharedData.mCookies = "" + ret;
								APP.saveUserAccount(null, SharedData.mCurrentAccountNum);
							}
						}
						debug("--------------------------- renew");
						debug("--------------------------- write data");
						debug(ret);

						debug("--------------------------- split");
						// The split is used only to log pieces; ret itself is not changed.
						String[] cookiets = ret.split("###");
						for(int i=0;i<cookiets.length;i++){
							debug(""+cookiets[i]);
						}
					}
			}
			debug("+++++++++++++++++++++++++++++++++");
		}catch(Exception e){
			// ignore
		}
		// --- send data
		Message message = new Message();
		Bundle bundle = new Bundle();
		// Success means only that no error text was set; the status is sent either way, and on
		// failure the cookie string is sent empty.
		if ( http_err_msg != null ) {
			bundle.putBoolean( "http_success", false  );
			bundle.putString( "http_response", http_err_msg );
			bundle.putString( "http_response_cookies", "" );
			bundle.putInt("http_status", mStatusCode);
		} else {
			bundle.putBoolean( "http_success", true );
			bundle.putString( "http_response", http_ret_msg );
			bundle.putString( "http_response_cookies", http_ret_cookie_msg );
			bundle.putInt("http_status", mStatusCode);
		}
		message.setData( bundle );
		// Message is created with new instead of obtain, and the Handler gets its data only
		// through these four Bundle keys.
		mHandler.sendMessage( message );
	}
		 

	private void debug(String txt){
		if(SharedData.DEBUG)Log.d("Respon HttpTask",txt);
	}


	/**
	 * Must run before onPostExecute reads the result fields; it is called from doInBackground for
	 * GET and POST only.
	 */
	private void httpResponse(HttpURLConnection connection,int status,String body) throws IOException{
		try{
			if(SharedData.mUseNetworkList.contains(mUrl)){
				SharedData.mUseNetworkList.remove(mUrl);
			}
		}catch(Exception e){
			// ignore
		}
		mStatusCode = status;
		switch( status ) {
		case HttpURLConnection.HTTP_OK:
			// OK
			http_ret_msg = body;
			List<NameValuePair2> tempCookieList = new ArrayList<NameValuePair2>();
			Map<String,List<String>> cookies = connection.getHeaderFields();
			Log.d("","********************** cookies :"+cookies.keySet());
			// Looks up the header by its exact case "Set-Cookie"; cookies sent under another case
			// of the name are not found here.
			List<String> cookieAry = cookies.get("Set-Cookie");
			if (cookieAry != null ){
				for (String s : cookieAry ){
					Log.d("","" + HttpCookie.parse(s).size());
					Log.d("","**** cookieB "+ HttpCookie.parse(s).get(0).getName());

					// Only the first cookie that parse returns for each header value is used.
					HttpCookie cookieB = HttpCookie.parse(s).get(0);
					Log.d("","" + HttpCookie.parse(s).size());

					Log.d("","domain = " + cookieB.getDomain());
					// Only these nine names go into the cookie string sent to the caller; other
					// cookies are passed over.
					if( 	cookieB.getName().equals("sessionid") ||
							cookieB.getName().equals("manabaurl")||
							cookieB.getName().equals("manabaservice")||
							cookieB.getName().equals("manabaname") ||
							cookieB.getName().equals("manabaname_en")||
							cookieB.getName().equals("manabauserid")||
							cookieB.getName().equals("bahamatoken") ||
							cookieB.getName().equals("manabapc") ||
							cookieB.getName().equals("SESSION")) {
						tempCookieList.add( new NameValuePair2( cookieB.getName(), cookieB.getValue() ) ) ;
					}
					
					if(SharedData.mAttendserver!=null){
						if(cookieB.getDomain()!=null){
							if( 	cookieB.getName().equals("SESSION") &&
									SharedData.mAttendserver.endsWith(cookieB.getDomain()) ) {
								// The session key is the last path segment: for "/x/abc" split
								// gives ["", "x", "abc"] and the key is "abc". A path of "/"
								// splits to an empty array and is skipped.
								String[] pathStr = new URL(mUrl).getPath().split("/");
								if(pathStr!=null && pathStr.length > 0){
									String sessionKey = pathStr[pathStr.length - 1];
									SharedData.mSessions.put(sessionKey, cookieB.getValue());
								}
							}
						}
					}

				}
			}

			// Cookieの整理
			http_ret_cookie_msg = "";
			// Each cookie adds " name=value;", so two cookies give " a=1; b=2;". An empty list
			// leaves the string "" rather than null.
			StringBuilder tmpCookies = new StringBuilder();
			for( int i = 0; i < tempCookieList.size(); i++ ) {
				NameValuePair2 nvp = tempCookieList.get( i );
				tmpCookies.append( " "+ nvp.getName() + "=" + nvp.getValue()+ ";") ;
			}
			http_ret_cookie_msg = tmpCookies.toString();
			break;
		// 404 reports the URL error text; every other status other than 200, including -1, reports
		// the offline text.
		case HttpURLConnection.HTTP_NOT_FOUND:
			// NOT FOUND
			SharedData.ccm_errorCount += 1;
			debug("error:Not Found");
			http_err_msg = APP.getText( R.string.dialog_welvatro_url_error ).toString();
			break;
		default:
			// ERROR
			SharedData.ccm_errorCount += 1;
			http_err_msg = APP.getText( R.string.dialog_msg_offline).toString();
		}
	}



	/**
	 * Makes the shared java.net cookie manager hold exactly the cookies the WebView has for this
	 * URL. Nothing changes when the WebView has no cookies or none for this URL.
	 */
	public void webView2HttpClientSyncCookies2(HttpURLConnection connection, String url)
	{try{
		Log.d("","bahamatoken " + (SharedData.mBahamatoken != null ? "set" : "null"));
		Log.d("","cookie set " + url);
		if (CookieManager.getInstance() != null && CookieManager.getInstance().hasCookies()) {
			//set cookie
			CookieManager mCookieManager = CookieManager.getInstance();
			String cookie = mCookieManager.getCookie(url);
			Log.d("","cookie base = "+(cookie != null));
			if(cookie != null){
				String[] cookies = cookie.split(";");
				if(cookies != null){
					URI uri = URI.create(url);
					Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();
					List<String> li = new ArrayList<String>();

					//すべてのcookieを削除する
					SharedData.cookieManager.getCookieStore().removeAll();
					SharedData.removeCookieManager();

					for( int i = 0;i<cookies.length;i++){
						try{
							// Everything after the first "=" is kept as the value, and
							// entries without "=" are skipped.
							String[] co = cookies[i].trim().split("=", 2);
							if(co != null && co.length >= 2){
								String name = co[0];
								String val = co[1];
								// Rebuilds each pair as "name=value;" with no attributes; the
								// manager then treats it as a Set-Cookie for this URI.
								li.add(""+name+"="+val+";");
								Log.d("","SyncCookie :"+name);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					cookieMap.put("Set-Cookie", li);
					// put treats the list as Set-Cookie headers of a response from this URI, which
					// stores the cookies for it.
					SharedData.cookieManager.put(uri,cookieMap);
				}
			}
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	}



}
