package jp.welvatro.respon.view;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.welvatro.respon.DebugHelper;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import org.json.JSONObject;

/**
 * アプリ設定画面
 *
 */
public class ResponSettingFragment extends Fragment implements View.OnClickListener, ASDialogFragment.OnASDialogListener, NetworkCallbackListener {
	/**
	 * These statics are overwritten by each onCreateView, so they always refer to the most
	 * recently created settings fragment and its activity.
	 */
	static ResponApp APP = null;
	static ResponSettingFragment MyFragment = null;
	static TabActivity TAB = null;
	private ScaleGestureDetector _gestureDetector;
	EditText mInputEditText = null;
	public View rootView = null;

	boolean	AUTO_LOG_SYNC_F = true;

	Handler	mHandler = null;
	Handler	mHandler2 = null;
	int mailAddRetry = 3;

	public boolean	resumeLock = false;
	public boolean IconListF = false;
	public boolean IconListF2 = false;
	public boolean IconReadF = false;

	int screenWidth = 0;
	int screenHeight = 0;

	CustomLoadingDialog	loading2 = null;

	boolean	UserName_NGWordF = false;
	boolean	PostName_NGWordF = false;


	public int layoutId = 0;

	int iconLayoutTYPE = 1;
	int nowDx = 0;
	int nowDy = 0;
	boolean openSettingIconImageF = false;
	long iconScaleTime = 0L;
	float iconScaleFactor = 1.0F;
	int iconImageWidth = 0;
	int iconImageHeight = 0;
	Bitmap icon2BmpDataSRC = null;
	int iconImagePosX = 0;
	int iconImagePosY = 0;

	/**
	 * Builds one of several settings screens, chosen by the layout id passed as "arg_layoutid".
	 * Each screen registers itself with TAB.setSettingFragment under its own index.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		debug("PlaceholderFragment onCreateView");

		Bundle arg = getArguments();
		layoutId = arg.getInt("arg_layoutid");
		rootView = inflater.inflate(layoutId, container, false);
		resumeLock = false;


		TAB = (TabActivity)getActivity();
		APP = (ResponApp)TAB.getApplication();
		MyFragment = this;

		mHandler = new Handler();
		mHandler2 = new Handler();

		mInputEditText = null;

		setActionBar(layoutId);

		// 登録
		if( layoutId == R.layout.fragment_setting_email ){

			// The email screen resets the retry count and the activity's fragment registrations
			// before registering as index 0.
			mailAddRetry = 3;
			TAB.resetSettingFragment();
			TAB.setSettingFragment(this,0);

			Button btnSubmit = (Button) rootView.findViewById(R.id.btnSend);
			if (btnSubmit != null) {
				btnSubmit.setOnClickListener(this);
			}
			// リスト作成
			List<DefaultItemData> list = new ArrayList<DefaultItemData>();
			list.add(new DefaultItemData(getText(R.string.setting_welvatro_label_policy).toString(), "", false));
			list.add(new DefaultItemData(getText(R.string.setting_welvatro_label_faq).toString(), "", false));
			// リスト作成
			try {
				PackageInfo packageInfo = TAB.getPackageManager().getPackageInfo(TAB.getPackageName(), PackageManager.GET_META_DATA);
				// The debug message is appended as a second line only when it is non-empty.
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

						// Only the policy and FAQ rows open a page, passing the choice through
						// SharedData.mTapListIndex. The version row does nothing.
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

			// Marks that the welcome screen is reached from email confirmation; the welcome screen
			// resets it.
			SharedData.mSettingEmailF = 1;

			debug("PlaceholderFragment:"+"fragment_setting_email2");
			TAB.setSettingFragment(this,1);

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

			SharedData.settingURLPageF = false;
			TAB.resetSettingFragment();
			TAB.setSettingFragment(this,0);

			SharedData.historyDLF = 0;
			SharedData.historyUserF = 0;
			boolean settingMoveTabForceF = false;

			// When a forced tab move is pending, the loading dialog is shown and the history and
			// user info calls below are skipped. If AUTO_LOG_SYNC_F is false, the view is returned
			// at once without reaching clearTapTimer.
			if( SharedData.settingMoveTabForceF == true ){

				if( AUTO_LOG_SYNC_F == true ){
					setLoading3();

					settingMoveTabForceF = true;
				}
				else{
					return rootView;
				}
			}

			// アカウントが
			if( SharedData.mCurrentAccountNum > 0 ){
				APP.loadUserAccount(SharedData.mCurrentAccountNum);

				// 新着お知らせ登録
				SharedData.mNewNewsCount = 0;
				ArrayList<JSONObject> jsonNewsList = APP.dbmGetNewsList(true);
				if( jsonNewsList != null ){
					JSONObject jsonObjectNews = null;
					for(int iL=0; iL<jsonNewsList.size(); iL++ ) {
						jsonObjectNews = jsonNewsList.get(iL);

						try {
							long newsid = Long.parseLong(ResponUtil.getJsonStringByName(jsonObjectNews, "newsid"));
							// A news item counts as new when its id is greater than mLastNewsId,
							// or always when none is stored. Example: mLastNewsId "100" with ids
							// 99, 101 and 105 gives a count of 2. An id that fails to parse is
							// logged and skipped.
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
				jsonObject = SharedData.mAccountList.get(0);
			}

			// The profile is reloaded from preferences only while the user name is empty, and a
			// null from getPrefsData becomes "". The cached icon bitmap is recycled and dropped.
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

			// History and user info are fetched only for account numbers 2 and 3.
			if( settingMoveTabForceF == false && (SharedData.mCurrentAccountNum == 2 || SharedData.mCurrentAccountNum == 3) ){
				historyAPI();
				userinfoAPI();
			}
		}
		else
		// URL登録
		if( layoutId == R.layout.fragment_setting_welvatro_url) {

			SharedData.settingURLPageF = true;
			TAB.setSettingFragment(this,1);

			debug("PlaceholderFragment:"+"fragment_setting_welvatro_url");
			Button btnSubmit = (Button) rootView.findViewById(R.id.btnSettingWelvatroUrlNext);
			if (btnSubmit != null) {
				btnSubmit.setOnClickListener(this);
			}

			// リスト作成
			List<DefaultItemData> list = new ArrayList<DefaultItemData>();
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

			SharedData.settingURLPageF = true;
			TAB.setSettingFragment(this,2);

			debug("PlaceholderFragment:"+"fragment_setting_welvatro_login");

			if( SharedData.mWelvatroLoginServer != null ){

				final ProgressBar progressBar = new ProgressBar(getActivity());

				// マナバ情報初期化
				SharedData.mCookies = null;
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

						debug("onPageFinished");

						CookieManager cookieManager = CookieManager.getInstance();
						if( cookieManager.hasCookies() ){

							SharedData.mCookies = cookieManager.getCookie(url);
							// With no cookie for this URL the method returns before the progress
							// bar is hidden.
							if( SharedData.mCookies == null ){
								return;
							}

							// CookieManager returns cookies as "name=value; name=value", so every
							// name after the first starts with a space, which is removed below.
							String[] strAryCookie = SharedData.mCookies.split(";");
							String[] strAryKeyValue = null;

							debug("Cookies received.");

							for(String value: strAryCookie ){

								strAryKeyValue = null;
								if( value.indexOf("=") != -1 ) {
									strAryKeyValue = value.split("=");
									if( strAryKeyValue != null && strAryKeyValue.length >= 2 ) {

										// If decoding fails for one cookie, the error is logged
										// and only that cookie is skipped.
										try {

											// 空白・改行を除去
											if (strAryKeyValue[0].indexOf(" ") != -1) {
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
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setUserAgentString(APP.getUserAgent());

				String url = "https://"+ SharedData.mWelvatroLoginServer+ "/ct/app_autologin";
				Log.d("","autologin");

				CookieManager cookieManager = CookieManager.getInstance();
				// Both cookies are set on the autologin URL before loadUrl, so the first request
				// carries them.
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

			TAB.setSettingFragment(this,3);

			debug("PlaceholderFragment:"+"fragment_setting_welvatro_info_regist");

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

				// Both buttons stay hidden until the app info response arrives.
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

								// Register appears only when infoStatusCheck passes. Cancel
								// appears whenever the response parses without a status error.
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

				// NG card parameters are reset before the request. The response handler fills them
				// through setAppInfoNGCardParam.
				APP.initNGCardParam();
				if (APP.apiAppInfo(SharedData.mWelvatroLoginServer, httpHandler) == true) {

					// 成功時挙動
					debug("App info sucess.");
				}
				else {
					// 失敗時挙動
					debug("App info failed.");
					// If the request cannot be started, only cancel is shown.
					onError(getText(R.string.dialog_msg_offline).toString());
					btnCancel.setVisibility(View.VISIBLE);

				}

			}
		}
		else
		// WebView
		if( layoutId == R.layout.fragment_setting_webview) {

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


			// Documents are chosen by language, for example "agreement_ja.htm" or "faq_en.htm". An
			// mTapListIndex other than 0 or 1 loads nothing.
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
			loading2 = new CustomLoadingDialog(getActivity());

			final Button btnIconList = (Button)rootView.findViewById(R.id.btnSettingIconList);

			btnIconList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {


					// 同時に押せないようにロックをかける
					if (TAB.checkTapTime()) {
						return;
					} else {
						TAB.setTapTime(2000);
					}

					TAB.CheckStorePermissionSequence();

				}
			});

			final EditText editPostName = (EditText)rootView.findViewById(R.id.inpHostName);
			final EditText editUserName = (EditText)rootView.findViewById(R.id.inpUserName);
			final TextView errorPostName = (TextView)rootView.findViewById(R.id.inpHostError);
			final TextView errorUserName = (TextView)rootView.findViewById(R.id.inpUserError);

			editPostName.setText(SharedData.mOpenWelvatroPostName);
			editUserName.setText(SharedData.mOpenWelvatroUserName);

			// NG flags are cleared and the send button is re-checked on open and after every edit.
			// Each edit also marks the profile as changed.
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

			// The flag is set before loading, so the icons are fetched only once for as long as it
			// stays true.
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
					// replaceAll takes a regular expression, so each "." in the pattern matches
					// any character.
					String url = "https://"+ SharedData.mOpenWelvatroIconName.replaceAll(".app.png",".appl.jpg");
					Log.d("","" + url );
					iconImageBig.loadImageUrl(TAB, url);
				}


			}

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

			// Touching the mask hides the enlarged icon; touching the small icon shows it again.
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
			params.height = (screenHeight * 80) /100;
			iconBig.setLayoutParams(params);

			final AsyncLoaderImageView iconImage  = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImage);
			iconImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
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

			TAB.setSettingFragment(this,2);
			setTimerTask();

			ImageView imageB2 = (ImageView) rootView.findViewById(R.id.setting_imageB2);
			WindowManager wm = (WindowManager) TAB.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);

			imageB2.setImageBitmap(TAB.setMaskBitmap(size.x, size.x));

			screenWidth = size.x;

			// Four icons per row, with 4 pixels taken off each. A 1080-pixel-wide screen gives
			// 266.
			SharedData.IconSize = size.x / 4 - 4;


			iconImagePosX = 0;
			iconImagePosY = 0;
			icon2BmpDataSRC = null;
			iconLayoutTYPE = 1;
			ViewTreeObserver vto0 = imageB2.getViewTreeObserver();
			vto0.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// IconListF makes this run only on the first layout pass. The frame imageB is
					// made square, as tall as the screen is wide.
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
					// Runs on every layout pass. A position set by calling layout() directly is
					// replaced by the parent's next layout, so this reapplies the bitmap, the
					// scale factor and the stored drag position each time.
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

					// A touch above the grid's top edge (negative y) switches the icon layout with
					// setIconLayout(0). Returning false leaves scrolling and item clicks to the
					// grid.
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

						// The previous bitmap is recycled before the next one is loaded, so only
						// one source bitmap is held at a time.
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

							// Scales up so the shorter side equals screenWidth, keeping the aspect
							// ratio. Images whose shorter side already reaches screenWidth are
							// kept as they are. Example: 600x900 on a 1080-wide screen becomes
							// 1080x1620.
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

							IconReadF = false;
							image.setImageBitmap(icon2BmpDataSRC);
							iconImageWidth = icon2BmpDataSRC.getWidth();
							iconImageHeight = icon2BmpDataSRC.getHeight();
							image.layout(0, 0, iconImageWidth + 0, iconImageHeight + 0);

							// A newly chosen image starts at the top-left corner at scale 1.
							iconImagePosX = 0;
							iconImagePosY = 0;
							iconScaleFactor = 1.0F;

						}

						// Choosing an image enables the action bar button and colours it to show
						// it can be used.
						Button actionBtn = (Button) TAB.getSupportActionBar().getCustomView().findViewById(R.id.btnActionIcon);
						if (actionBtn != null) {
							actionBtn.setTextColor(Color.parseColor("#ff8800"));
							actionBtn.setEnabled(true);
						}

						setIconLayout(1);

					} catch (Exception e) {
					}
				}
			});

			// Scale and drag state start from scratch on each new icon list screen.
			_gestureDetector = new ScaleGestureDetector(TAB, _simpleListener);
			iconScaleTime = 0L;
			iconScaleFactor = 1.0F;
			openSettingIconImageF = false;

			nowDx = 0;
			nowDy = 0;
			SharedData.mTapListIndex = 0;
			iconImageWidth = -1;
			iconImageHeight = -1;
			ImageView touchView = (ImageView) rootView.findViewById(R.id.setting_touchView);
			touchView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// The scale detector sees every event first. While iconScaleTime lies in the
					// future, dragging is suppressed and the anchor is cleared, so the next move
					// starts fresh.
					_gestureDetector.onTouchEvent(event);
					if (iconScaleTime > System.currentTimeMillis()) {
						nowDx = -1;
						nowDy = -1;
						return true;
					}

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

							// nowDx and nowDy of -1 mean there is no anchor yet. The first move
							// after a touch-down only records the anchor and does not move the
							// image.
							if (nowDx == -1 || nowDy == -1) {

								// 初回だけ
								if (iconImageWidth == -1) {

									ImageView i = (ImageView) rootView.findViewById(R.id.setting_imageE);
									iconImageWidth = i.getWidth();
									iconImageHeight = i.getHeight();
								}

							} else {
								ImageView i = (ImageView) rootView.findViewById(R.id.setting_imageE);
								// The finger movement since the last event is added to the image's
								// current position. Example: anchor x 500, touch x 520 and image
								// at x -100 give posX -80.
								int posX = (int) (mTouchX - nowDx + i.getX());
								int posY = (int) (mTouchY - nowDy + i.getY());

								// Clamp so the image keeps covering the frame imageB. Its left and
								// top edges may not move inside the frame, and neither may its
								// right and bottom edges. With the frame at x 0 and 1080 wide, a
								// 1620-wide image stays between -540 and 0.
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

								// Kept so the layout listener can restore this position after the
								// next layout pass.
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

		// Runs for every screen; only the early return of the welcome screen skips it.
		clearTapTimer(0);
		return rootView;
	}

}
