package jp.welvatro.respon.view;

import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_1;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_3;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_4;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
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

public class ResponSettingFragment extends Fragment implements
        View.OnClickListener,
        ASDialogFragment.OnASDialogListener,
        NetworkCallbackListener {

    static ResponApp APP;
    static ResponSettingFragment MyFragment = null;

    static TabActivity TAB;
    public View rootView = null;
    public int layoutId = 0;

    DialogFragment mDialog;
    View mDisableButton = null;
    Handler mHandler = null;

    /**
     * Slots 3 to 5 hold the list positions of the three account rows used by setCheckBoxActive.
     */
    int[] accountPositionTBL = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    int ICON_BITMAP_SIZE = 800;

    float iconScaleFactor = 1.0f;

    ListView accountListView = null;
    SettingListviewAdapter accountSettingListviewAdapter = null;
    int selectAccountID = 0;
    boolean buttonLockF = false;
    boolean directLoginF = false;
    int directLoginUserID = 0;
    public boolean IconReadF = false;
    int screenWidth = 0;
    int MAX_POST_NAME_LEN = 16;
    int MAX_USER_NAME_LEN = 16;
    boolean UserName_NGWordF = false;
    boolean PostName_NGWordF = false;
    Bitmap icon2BmpDataSRC = null;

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
                        // After the address is deleted on the server, the local state is cleared
                        // and the email entry screen is opened again.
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

        // A false result is handled as offline right away, and no server reply is waited for.
        boolean reject = APP.apiMailDelete(SharedData.mMailaddr, requset);
        if (!reject) {
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    public void onClickActionButton(View v) {
        if (v.getId() == R.id.btnActionEdit) {    //Email
            debug("onClickActionButton btnActionEdit");
            disableButton(v);
            // Any open dialog is dismissed first, so only one is shown at a time.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = new ASDialogFragment.Builder(this)
                    .title(getText(R.string.dialog_msg_edit_title).toString())
                    .message(getText(R.string.dialog_msg_edit).toString())
                    .positive(getText(R.string.dialog_btn_ok).toString())
                    .negative(getText(R.string.dialog_btn_cancel).toString())
                    .setup(ASDIALOGREQ_1.ordinal());
        } else if (v.getId() == R.id.btnActionClear) { //Email
            debug("onClickActionButton btnActionClear");
            // Without a registered address, Clear returns before touching any dialog.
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
                    // Turns the on-screen offset of the preview image into a crop square in source
                    // pixels. For example, a view at x = -300 with a scale factor of 1.5 gives x =
                    // 200. A screen width of 1080 gives w = h = 720, which is then resized to
                    // ICON_BITMAP_SIZE on each side.
                    int x = (int) (-1 * es.getX() / iconScaleFactor);
                    int y = (int) (-1 * es.getY() / iconScaleFactor);
                    int w = (int) (screenWidth / iconScaleFactor);
                    int h = (int) (screenWidth / iconScaleFactor);
                    // The previously stored icon bitmap is recycled only when the change flag
                    // shows it came from an earlier crop. Otherwise the reference is simply
                    // replaced.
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
                    SharedData.mOpenWelvatroIconChangeF = true;
                    SharedData.mOpenWelvatroProfileChangeF = true;

                    enableButton();
                    try {
                        // The source bitmap is recycled and nulled after cropping, so a second tap
                        // on this button does nothing until a new source is loaded.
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
            // Saving needs the change flag, no NG-word flag, and both names between 1 and 16
            // characters. If any check fails, the tap is silently ignored.
            boolean ok = SharedData.mOpenWelvatroProfileChangeF;
            if (PostName_NGWordF || SharedData.mOpenWelvatroPostName.length() <= 0 || SharedData.mOpenWelvatroPostName.length() > MAX_POST_NAME_LEN)
                ok = false;
            if (UserName_NGWordF || SharedData.mOpenWelvatroUserName.length() <= 0 || SharedData.mOpenWelvatroUserName.length() > MAX_USER_NAME_LEN)
                ok = false;
            if (ok) {
                enableButton();
                // A tap inside the guard window is dropped. Otherwise the guard is armed with 2000
                // so a double tap cannot send the profile twice.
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

    /**
     * Only one disabled button is tracked. Disabling a second one before enableButton overwrites
     * the reference and leaves the first one disabled.
     */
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

    public void mailStatusCheck(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has("mailstatus")) {
                // The status is compared case-insensitively. A status other than ok, pending, none
                // or error, or a missing key, changes nothing and shows no dialog.
                String mailStatus = jsonObject.getString("mailstatus").toLowerCase();
                if (mailStatus.equals("ok")) {
                    SharedData.mMailaddrStatus = 2;    //valid
                    if (jsonObject.has("miasoid")) {
                        SharedData.mMiasoid = jsonObject.getString("miasoid");
                    } else {
                        // When the server omits miasoid or until, the stored preference value is
                        // used instead.
                        SharedData.mMiasoid = APP.getPrefsData("miasoid", null);
                        debug("mailStatusCheck ok:miasoid=" + SharedData.mMiasoid);
                    }
                    if (jsonObject.has("until")) {
                        SharedData.mMiasUntil = jsonObject.getString("until");
                    } else {
                        SharedData.mMiasUntil = APP.getPrefsData("until", null);
                    }
                    String title = getText(R.string.dialog_msg_complete_registered_title).toString();
                    // Every % in the message text is replaced by the registered address.
                    String msg = getText(R.string.dialog_msg_complete_registered).toString().replaceAll("%", SharedData.mMailaddr);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    new ASDialogFragment.Builder(this)
                            .title(title)
                            .message(msg)
                            .positive(getText(R.string.dialog_btn_ok).toString())
                            .setup(ASDIALOGREQ_4.ordinal());

                    // Shared data is saved only for the ok and pending results. The none and error
                    // results reset it instead.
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
     * Returns true only when the whole parse finishes. A null object returns false without showing
     * a dialog. Each field is overwritten only when its key is present.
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
                if ((!jsonObject.has("miasinfo") || jsonObject.getString("miasinfo") == null)
                        && jsonObject.has("miasinfo")
                        && jsonObject.getJSONObject("miasinfo") != null) {
                    JSONObject data = jsonObject.getJSONObject("miasinfo");
                    if (data.getString("miashost") != null && data.getString("miashost").length() > 0)
                        SharedData.mMiasHost = data.getString("miashost");
                    if (data.getString("miasoid") != null && data.getString("miasoid").length() > 0)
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
                // This block has its own catch, so a bad responserver value cannot stop the save
                // below.
                try {
                    String loginsrv = SharedData.mWelvatroLoginServer;
                    Log.d("", "loginserver_now=" + loginsrv);
                    if (jsonObject.has("responserver")) {//responserverがあるなら
                        if (jsonObject.getString("responserver") != null) {//responserverがnullで無いなら
                            boolean same = false;
                            // An exception from the booking check counts as not matching, so the
                            // server is left unchanged.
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
                // Only the start flow moves on to the login screen. Other callers stay on the
                // current screen.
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

    public void onError(String message) {
        // A null or empty message falls back to the offline text, so the dialog never appears
        // blank.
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

    private static void debug(String msg) {
        if (SharedData.DEBUG)
            Log.d("Respon ResponSetting", msg);
    }

    public void setMyFragment() {
        MyFragment = this;
    }

    public void userChangeEXEC() {
        Log.d("", "userChangeEXEC");
        // mTapListIndex is 1-based. The checkbox row and selectAccountID use index - 1, and
        // changeUserAccount gets it back as 1-based. For example, tapping entry 2 checks row slot
        // 1 and switches to account 2.
        setCheckBoxActive(SharedData.mTapListIndex - 1);                     //見た目だけ変更します、データの呼び出しは後程
        selectAccountID = SharedData.mTapListIndex - 1;
        APP.changeUserAccount(selectAccountID + 1, true);
        TAB.invalidateOptionsMenu();
        //マナバデータを変更時に初期化
        SharedData.mOpenWelvatroUserName = "";
        SharedData.mOpenWelvatroPostName = "";
        SharedData.mOpenWelvatroIconName = "";
        SharedData.mOpenWelvatroIconBmpData = null;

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
        // The fields below are reset before the news tab is shown, so the new account does not
        // inherit the previous account's badges, timers or forced tab moves.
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
            // Data is fetched again only when online and logged in. Two or more accounts trigger a
            // room check, one fetches news only, and zero fetches nothing.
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
     * True exactly when a room WebView exists.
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

    private void userChangeClick(int whichButton) {
        buttonLockF = false;
        // -1 is the positive button code of Android dialogs. Any other button leaves the account
        // unchanged.
        if (whichButton == -1) {    //positive button
            try {
                // While a room is open, the chat is left first. The account switch runs after the
                // reply whether it succeeds or fails, and runs at once if the request is not sent.
                // buttonLockF stays true in between.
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
        APP.resetSharedData(SharedData.mMailaddrStatus, true);
        openFragment(R.layout.fragment_setting_welvatro);
    }


    private void userProfileSave(int whichButton) {
        buttonLockF = false;
        // -1 clears the tap guard armed by the profile save, so the next save is not blocked.
        TAB.setTapTime(-1);
        enableButton();
        TAB.SettingBackKey();
    }

    //trueの位置をセット
    void setCheckBoxActive(int p) {
        // Only three account rows are handled, and their list positions sit at table slots 3 to 5.
        // A p outside 0 to 2 unchecks all three. An exception on one row is caught so the other
        // rows are still updated.
        for (int i = 0; i < 3; i++) {
            try {
                if (p == i) {
                    accountSettingListviewAdapter.setCheckBox(accountPositionTBL[i + 3], true);
                    ListView list = accountListView;
                    int first = list.getFirstVisiblePosition();
                    // getChildAt counts only visible rows, so the adapter position is offset by
                    // the first visible one. For example, position 7 with 5 first visible gives
                    // child 2. An off-screen row has no view, and only its adapter state is
                    // updated.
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
                // The page change is posted to the handler, so it runs after this method has
                // returned and the account state above is saved.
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

                // Returns early because this branch already cleared directLoginF and refreshed the
                // menu. The shared tail below would repeat that work.
                return;
            } else {

                // A user ID of zero or less means a normal start: account 1 is selected and its
                // news IDs and key are reset. A positive ID switches to that user without
                // resetting them.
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
            // On failure an error dialog appears only for a direct login. Other failures only
            // reach the shared tail.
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
        directLoginF = false;
        setMultiUserSetting();
        TAB.invalidateOptionsMenu();//Logoutボタンを戻す
        return;
    }
}
