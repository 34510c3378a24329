package jp.welvatro.respon.view;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import org.json.JSONObject;

/**
 * 設定画面用Fragment
 */
public class ResponSettingFragment extends Fragment implements View.OnClickListener, ASDialogFragment.OnASDialogListener, NetworkCallbackListener {

	static TabActivity TAB;
	static ResponApp APP;
	/** 画面への参照 */
	public View rootView = null;

	/** ダイアログ */
	DialogFragment mDialog;
	String mRegistNumber;

	/**
	 * Retry budgets for resending the address add and for code auth. Both belong to this fragment
	 * instance.
	 */
	int mailAddRetry = 3;
	int mailAuthRetry = 3;

	/**
	 * Registers the current server and user as an account, unless the duplicate check blocks it.
	 * On success it resets per-account state and saves.
	 */
	public void userCreateEXEC(){
		debug("Regist welvatro.");
		// Inside the anonymous handler "this" is the handler, so the fragment is captured here.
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
						// Runs the same duplicate check again once the server has answered,
						// because SharedData may have changed while the request was pending.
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
						// Clears news, history and badge state from any previous account before
						// the new account is saved. The data ids restart at -1 and the last news
						// id at "0".
						APP.initHistorySvData();
						SharedData.mLastNewsId = "0";
						SharedData.mNewdataid = -1;
						SharedData.mOlddataid = -1;
						SharedData.mCurrnetdataid = -1;
						SharedData.mAttendLogBadgeCount = 0;

						SharedData.mGPJSON = "";
						SharedData.mGP = false;
						SharedData.mGP = false;

						// Set before saveUserAccount and saveSharedData, so both persist the new
						// id.
						SharedData.mWelvatroDiscernmentId = ResponUtil.makeUserAccountURLKey_BASE();
						// The account is saved into the slot given by mTapListIndex.
						APP.saveUserAccount(null, SharedData.mTapListIndex);

						APP.saveSharedData();
						if ( mDialog != null ){
							mDialog.dismiss();
						}
						// The completion dialog reports to this fragment with request
						// ASDIALOGREQ_endmailregist.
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

		try {
			// tabIndex swaps list positions 2 and 3: mTapListIndex 2 reads mAccountList.get(2) and
			// mTapListIndex 3 reads get(1). Any other index skips the duplicate check. Any
			// exception in the check is ignored and registration goes ahead.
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
						// On the same server, the same user id gives "already registered". A
						// different user id is rejected only when neither this user (mTeacher) nor
						// the stored account (accountroll) is "1".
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
		// A false return means the request was not sent, so the offline error is shown at once.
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

        Log.d("","onclick?");

		if (v.getId() == R.id.btnSend) {
			// 連続押し監視
			if (TAB.checkTapTime()) {
				return;
			}
			TAB.setTapTime(2000);


			final EditText mailAddress = (EditText)rootView.findViewById(R.id.inpMail);
			// Captured so the reset callback can call onClick again with the same button.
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

						// An error status with mailstatus "ok" (any case) means the address is
						// already registered. It is reset on the server and this click is
						// replayed.
						if (erroCheck != null) {
							// 登録済みの場合はリセットして再送信する
							if (obj.has("mailstatus") &&  obj.getString("mailstatus").toLowerCase().equals("ok") ){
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
												// Decremented before the test, so from 3 the click
												// is replayed three times (2, 1, 0). At -1 the
												// offline error is shown.
												mailAddRetry -= 1;
												if ( mailAddRetry >= 0 ) {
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
							// A successful address add restarts the auth counter at 3 before the
							// status is checked.
							mailAuthRetry = 3;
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
				disableButton(v);
				if (APP.apiMailAdd(targetMail, dummy)) {
					// Stored only when the request was sent. Reset, auth and delete all read this
					// address.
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

			// The code step is accepted only when mMailaddrStatus is 1.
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
								// A server errmsg title and body are shown only when both are
								// non-empty. Otherwise the plain status error is used.
								if ( obj.has("errmsg") && !obj.isNull("errmsg")) {
									try {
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
					// Sends the code for the address stored by btnSend. mRegistNumber is kept only
					// when the request was sent.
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
							// Only after the server deletes the address is local state reset, the
							// address cleared and the email screen reopened.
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


			// A false return means the delete was not sent.
			if (!APP.apiMailDelete(SharedData.mMailaddr,success )){
				onError(getText(R.string.dialog_msg_offline).toString());
			};


		}else if (v.getId() == R.id.btnSettingWelvatroUrlNext){
			if (TAB.checkTapTime() ){
				return;
			}
			TAB.setTapTime(2000);
			disableButton(v);
			// The URL step is accepted only when mMailaddrStatus is 2. The button is already
			// disabled at this point.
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

								// getString throws when "trialmanaba" is missing, so such a
								// response ends in the catch below and shows the URL error.
								String tm = obj.getString("trialmanaba");
								if ( tm != null && tm.equals("1") ){
									enableButton();
									showDialog(TAB, getText(R.string.account_setting_error_open_title).toString(),
											getText(R.string.account_setting_error_open).toString(),
											getText(R.string.account_setting_error_open_OK).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountError);
								}
								else {
									// A server that reports debugserver "1" is rejected with the
									// URL error, not registered.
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
						// With no network, a non-null body is shown as the message. With a
						// network, every failure is reported as a bad URL.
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
					String s = APP.normalizeServerUrl(tubol);
					// Cookies and NG card parameters are cleared before a new server is queried.
					try {
						APP.cookieManager_removeAllCookie();
					}catch (Exception e) {}

					APP.initNGCardParam();
					if (APP.apiAppInfo(s,dummy)) {
						// The normalized URL is saved and written back to the field so the user
						// sees the form that was used.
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
			// Cancel has no tap-time guard. It resets shared data for the current status and
			// returns to the server screen.
			disableButton(v);
			debug("Regist Cancel.");
			APP.resetSharedData(SharedData.mMailaddrStatus,true);
			openFragment(R.layout.fragment_setting_welvatro);
		}
		else if (v.getId() == R.id.btnSettingWelvatroInfoRegist){
			disableButton(v);
			try {
				// When checkUseRoom is true, the chat list is left first. userCreateEXEC runs
				// whether the leave succeeds, fails or cannot be sent.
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
			APP.resetSharedData(SharedData.mMailaddrStatus,true);
			openFragment(R.layout.fragment_setting_welvatro);
		}
		else {
			// Any other view id goes to onClickActionButton.
			onClickActionButton(v);
		}
	}

}
