package jp.welvatro.respon.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.LogUtil;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.cache.Utils;
import org.json.JSONObject;

public class ResponSettingFragment extends Fragment implements View.OnClickListener, ASDialogFragment.OnASDialogListener, NetworkCallbackListener {

	/**
	 * These are static, so all instances of this fragment share the same activity and application
	 * references.
	 */
	static TabActivity TAB = null;
	static ResponApp APP = null;

	public View rootView = null;

	Handler mHandler = null;

	//選択中のアカウント（0始まり）
	int selectAccountID = 0;

	//クールドプリベント
	boolean buttonLockF = false;

	//ダイレクトログインフラグ
	boolean directLoginF = false;
	int directLoginUserID = 0;

	//オープンmanaba
	static ResponSettingFragment MyFragment;

	// 同期中のロード表示ダイアログ
	CustomLoadingDialogAttendLog loading3 = null;

	//アプリが前面にない時、後でホームへ移動するフラグ
	boolean moveTopMenuF = false;

	/**
	 * clearTapTimer checks the current screen layout here.
	 */
	public int layoutId = 0;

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
		// The key is built from the account count before deletion. With 2 accounts the key is
		// "ngcard_senddate_2".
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

			// The replacement account is searched as 1, 2, then 0, wrapping past 2. Slot 0 is the
			// one just deleted, so it is picked only if it still has "cookie_manabaurl". If no
			// slot qualifies, the selection is left unchanged.
			int src = selectAccountID + 1;
			for( int i=0; i<3; i++ ){
				if( src>2 ) src = 0;
				if( SharedData.mAccountList.get(src)==null  ) {
					src ++;
					continue;
				}
				if( SharedData.mAccountList.get(src).has("cookie_manabaurl") ){
					// mTapListIndex is 1-based and selectAccountID is 0-based; changeUserAccount
					// takes the 1-based number. For example, src 2 gives tap index 3, selection 2,
					// and account 3.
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
			// After deleting slot 1, slot 2 is tried first, then slot 0.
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
			// After deleting slot 2, slot 1 is tried first, then slot 0.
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
			// Any other selection only falls back to slot 0.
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

		// The UI reset runs on the handler after the account switch. Any exception is swallowed,
		// so a failure part way leaves the remaining steps undone.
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
			// The bitmap is recycled before the reference is dropped, so its memory is freed now.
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
		loading3 = new CustomLoadingDialogAttendLog(getActivity());
		loading3.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// Cancelling and tapping the message share this guard, so the cancel flag is set
				// and the tap time extended only once.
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



	public void startSyncDirectLogin(){

		SharedData.mNewRoomCount = 0;
		SharedData.roomCheckF = false;

		//■ホームへ
		TAB.moveTabForce(0);

	}

	// 共有
	static boolean attendSyncReadF = false;
	static boolean attendSyncReadF2 = false;
	static int attendSyncReadCnt = 0;
	public void startSync(){

		//SD同期アップロード安定化
		APP.SyncDBCardDataValidation();

		// The listener is registered before the sync starts so onStatus, onCompleted and onFailed
		// reach this fragment.
		APP.setNetworkCallbackListener(this);


		// The LOSS sync is tried first, and the normal sync only if it did not start. The lock
		// screen and counter reset happen only when one of them started.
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

			attendSyncReadF = false;

		}

	}

	@Override
	public void onCompleted(JSONObject roomsJson) {
		Log.d("", "onComp = " + roomsJson);

		// ロックスクリーン解除
		closeLoading3();
		SharedData.attendSyncCancelF = false;

		attendSyncReadF = false;

		TAB.setTapTime(1000);
		// If any status arrived or attendSyncReadF2 is set, the tap lock is held for 5000 instead
		// of 1000 and the read buffer is emptied.
		if(attendSyncReadCnt>0||attendSyncReadF2){
			TAB.setTapTime(5000);
			if( SharedData.mAttendEntityReadBuff!=null) SharedData.mAttendEntityReadBuff.clear();
		}

		// If the app is in the background, moveTopMenuF defers the move to the home tab.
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
	@Override
	public void onFailed(String message) {
		Log.d("", "onFailed = " + message);

		// ロックスクリーン解除
		closeLoading3();

		// On failure the network listener is removed here.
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
	@Override
	public void onStatus(String status) {
		Log.d("", "onStatus = " + status);

		// One count per status callback. The third call with status "x" fills "%1$@" with 3 and
		// "%2$@" with "x".
		attendSyncReadCnt ++;
		if (loading3 != null) {

			String mess = getText(R.string.log_sync_message).toString().replace( "%1$@", "" + attendSyncReadCnt );
			mess = mess.replace( "%2$@", status + "" );

			loading3.show2(CustomLoadingDialog.MESSAGE_LOADING,
					mess);
			Log.d("", "message - " + mess );
		}

	}



	private void showDialog(Context context, String title, String message, String btn1, String btn2, final ResponUtil.ASDialigRequestNumber number) {

		new ASDialogFragment.Builder(this)
							.title( title )
							.message( message )
							.positive( btn1 )
							.negative( btn2 )
							.setup( number.ordinal() );

	}

	@Override
	public void onMyDialog2Succeeded(int requestNumber, int which, Bundle param) {

		// AS切り替え
		if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_1.ordinal() ){

			// positive
			if( which == -1 ){

				Log.d( LogUtil.TAG(this), "ASDialog Positive:" + requestNumber);
				// ボタンを押せるようにする
		    	enableButton();

		    	// A positive answer to the first prompt only opens a second confirmation. The
		    	// reset runs from ASDIALOGREQ_2.
		    	new ASDialogFragment.Builder(this)
									.title( getText(R.string.dialog_msg_edit_title).toString() )
									.message( getText(R.string.account_delete_confirm_mess).toString() )
									.positive( getText(R.string.dialog_btn_ok).toString() )
									.negative( getText(R.string.dialog_btn_cancel).toString() )
									.setup( ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_2.ordinal() );

			}
			// negative
			else if( which == -2 ){

				Log.d( LogUtil.TAG(this), "ASDialog Negative:" + requestNumber);
				// ボタンを押せるようにする
		    	enableButton();

			}

		}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_2.ordinal() ){

			// positive
			if( which == -1 ){

				try{

					Log.d( LogUtil.TAG(this), "ASDialog Positive:" + requestNumber);

					//トークを使っている場合、トーク情報を削除する
					if(	checkUseRoom() ){

						// The reset runs whether leaving the rooms succeeds or fails. If the leave
						// call returns false, the reset runs at once.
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
			else if( which == -2 ){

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

    		SharedData.mailInputEnd = true;

    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userAccountSetting.ordinal() ){


			// positive
			if( which == -1 ){

				directLoginF = true;
				// This records the account count at the time direct login starts.
				directLoginUserID = SharedData.mCurrentAccountNum;
				APP.directLogin( MyFragment );

			}
			// negative
			else if( which == -2 ){

				//URL入力画面へ
				SharedData.mTapListIndex = 2;
				openFragment( R.layout.fragment_setting_welvatro_url );
				SharedData.mResponSettingBottomBarHidden = true;
				TAB.invalidateOptionsMenu();

			}

    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_endmailregist.ordinal() ){

    		openFragment( R.layout.fragment_setting_welvatro );

			//ホーム以外に行かないようにする
			SharedData.settingMoveTabForceF = true;

    	}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick.ordinal() ){

			buttonLockF = false;

			// positive
			if( which == -1 ){


				try{
					// Cookies are cleared before the URL screen opens, so entering a new URL
					// starts without the old session.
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
			if( which == -1 ){

				//ログイン画面へ
				setMyFragment();
				directLoginF = true;

				Log.d("", this.layoutId +"," +directLoginF);
				APP.directLogin(MyFragment);

			}else



			// negative
			if( which == -2 ){

				buttonLockF = false;

			}



		}else
    	if( requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userDeleteClick.ordinal() ){

    		// Every answer releases the button lock. Only positive opens the second confirmation.
    		buttonLockF = false;

			// positive
			if( which == -1 ){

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
			if( which == -1 ){

				try{

					//トークを使っている場合、トーク情報を削除する
					if(	checkUseRoom() ){
						// The button stays locked while the room-leave request is in flight, and
						// userDeleteEXEC runs on either outcome.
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
			buttonLockF = false;

		}

	}


	// アクティビティ帰り
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		    	
    	if( requestCode == 1000 ) {
    		if( resultCode == Activity.RESULT_OK ) {

				// At most 32 image files use the mini icon list; more use the full list.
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
				if( TAB!=null ){
					//タブ制限を開放
					TAB.setTapTime(100);
				}
			}

		}catch(Exception e){

		}

	}


	public void setWebViewSaveFormData(WebView requestWebView){
    	// Form data saving is turned off for the given WebView; null is ignored.
    	if(requestWebView!=null)requestWebView.getSettings().setSaveFormData(false);
    }

	// 履歴APIの状態を取得する
    public void historyAPI(){

    	// Both flags are reset first so a failed or odd reply cannot leave stale values.
    	SharedData.historyDLF = 0;
    	SharedData.historyUserF = 0;

    	HttpHandler handler = new HttpHandler() {
			@Override
			public void onCompleted(String result) {

				try{

					JSONObject json = new JSONObject( result );

					if( json.has("status") ){
						if( json.getString("status").equals("ok") ){


							// historyUserF is 0 for unknown, 1 for "active" and 2 for "inactive".
							// Any other idstatus stays 0.
							if( json.has("idstatus") ){
								if( json.getString("idstatus").equals("active") ){
									SharedData.historyUserF = 1;
								}else
								if( json.getString("idstatus").equals("inactive") ){
									SharedData.historyUserF = 2;
								}
							}

							// When status is "ok", historyDLF is 1 for dlstatus "ok" and 2
							// otherwise. If status is not "ok", it stays 0.
							if( json.has("dlstatus") && json.getString("dlstatus").equals("ok") ){
								SharedData.historyDLF = 1;
							}else{
								SharedData.historyDLF = 2;
							}

						}
					}

					// A parse error skips this refresh, but the failure path still refreshes with
					// both flags at 0.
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

    	int ret = SharedData.historyUserF;
		return ret;

    }

    // 共通設定を見る
    public boolean checkHistoryActiveSvF(){


    	boolean ret = false;

		boolean checkTeacher = checkTeacherF();
		// Teachers always get false. Others get true only when the server condition holds and
		// historyDLF is 1.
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
			// Only the exact string "1" marks a teacher; null counts as not a teacher.
			if( SharedData.mTeacher!=null && SharedData.mTeacher.equals("1") ){
				ret = true;
			}
		}catch(Exception e){

		}
		return ret;

    }


}
