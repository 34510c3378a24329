package jp.welvatro.respon.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

import jp.welvatro.respon.DebugHelper;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import org.json.JSONObject;

/**
 * Settings screen. It builds one flat ListView from the signed-in mail address, the openWelvatro
 * account, accounts 1 and 2, system rows, optional debug rows and a version row. Because the rows
 * are flat, taps are routed by list position through accountPositionTBL.
 */
public class ResponSettingFragment extends Fragment implements View.OnClickListener,
    ASDialogFragment.OnASDialogListener, NetworkCallbackListener {
 static ResponApp APP;
 static TabActivity TAB;
 public View rootView = null;


    DialogFragment mDialog;

    /**
     * Row position of each block: 0/1/2 are the empty openWelvatro/account1/account2 blocks, 3/4/5
     * the same accounts when registered, 6 the policy row (FAQ is the next row), 7 the debug
     * icon-test row, and 8 the profile row. Every entry is refilled on each rebuild.
     */
    int[] accountPositionTBL = { 0,0,0,0,0,0,0,0,0 };
    ListView accountListView = null;
    SettingListviewAdapter accountSettingListviewAdapter = null;
    /**
     * Zero-based account index: 0 is openWelvatro, 1 and 2 are accounts 1 and 2, and -1 means no
     * account is current.
     */
    int selectAccountID = 0;
    
    /**
     * When true, list taps are ignored. Each handler sets it before opening a dialog, so repeated
     * taps cannot stack dialogs. Rebuilding the list clears it.
     */
    boolean buttonLockF = false;
    boolean directLoginF = false;

    /**
     * Rebuilds the whole list and recomputes accountPositionTBL. The table must be rebuilt
     * together with dataList, because every click range in the listener depends on it.
     */
    void setMultiUserSetting(){
        Log.d("","setMultiUserSetting");

        //message
        if(SharedData.mailInputEnd == true) {
            // The flag is consumed here so the completion dialog appears only once. Any dialog
            // still open is dismissed first so the two do not overlap.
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


        // -1 means no row tapped yet. Taps later set 0..3.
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
        // Rows 0 and 1 are fixed, so every block position below is i + 2.
        dataList.add(new SettingItemData(SharedData.mMailaddr, "", false));


        //アカウント
        buttonLockF = false;
        // -999 marks a block that is not shown. A list position is never negative, so even -999 +
        // 3 can never match a tap.
        accountPositionTBL[0] = -999;
        accountPositionTBL[1] = -999;
        accountPositionTBL[2] = -999;
        accountPositionTBL[3] = -999;
        accountPositionTBL[4] = -999;
        accountPositionTBL[5] = -999;
        // These two starting values are overwritten further down. Entry 7 is only overwritten in
        // DEBUG builds, and its click branches also require DEBUG.
        accountPositionTBL[6] = 5;
        accountPositionTBL[7] = 6;
        accountPositionTBL[8] = -999;


        // mCurrentAccountNum is one-based, with 0 meaning none. Example: 2 gives selectAccountID
        // 1, which is account 1.
        selectAccountID = -1;
        if( SharedData.mCurrentAccountNum>0 ){
            selectAccountID = SharedData.mCurrentAccountNum-1;
        }


        // get(0..2) needs a list of at least three entries. Unregistered slots may hold null,
        // which the checks below handle.
        if( SharedData.mAccountList != null ) {
            account0 = SharedData.mAccountList.get(0);
            account1 = SharedData.mAccountList.get(1);
            account2 = SharedData.mAccountList.get(2);
        }
        boolean userInfoF = false;
        // An account counts as registered only if its JSON has cookie_manabaurl.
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
            // The empty block also takes two rows. A tap on either the header or the message opens
            // direct login.
            accountPositionTBL[0] = i+2;
            i +=2;
        }
        boolean accountXXF = false;
        // A registered account takes four rows: header with service name, base URL, ID/name with
        // history status, and the history link.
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


            // A non-zero status enables the ID row only for the active account. On that account, 1
            // enables the row with the "ok" text and 2 disables it with the "ng" text. Inactive
            // accounts are always disabled.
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

            // The history link text appears only on the active account while the history service
            // is active. Row 4 of the block stays enabled whenever the service is active.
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

            accountPositionTBL[1] = i + 2;
            i += 2;
        }


        // アカウント2 の欄はアカウント1 かアカウント2 が登録済みのときだけ表示
        if( accountXXF == true || (account2 != null && account2.has("cookie_manabaurl") ) ){
            // Account 2 is either a four-row registered block or a two-row empty block. It is
            // shown at all only when account 1 or account 2 is registered.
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

        // The system section header sits at row i + 2. The profile row follows it, so after i++
        // the profile row is also at i + 2.
        if( userInfoF == true ){
            dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_profile).toString(), "", false));
            i++;
            accountPositionTBL[8] = i+2;
        }

        // Skips the system header, and the profile row if present. Example: i = 8 with no profile
        // gives header 10, policy 11, FAQ 12.
        accountPositionTBL[6] = i+3;
        if( userInfoF == true ){
            dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_policy).toString(), "", false, 2));
        }else{
            dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_policy).toString(), "", false));
        }

        dataList.add(new SettingItemData(getText(R.string.setting_welvatro_label_faq).toString(), "", false, 2));


        //debug
        try {
            // Debug rows start right after FAQ (row i + 4). The icon test is at i + 5 and cookie
            // reset at i + 6, which is entry 7 + 1.
            if( SharedData.DEBUG ){
                accountPositionTBL[7] = -999;
                if( SharedData.mCurrentAccountNum > 0 ) {
                    accountPositionTBL[7] = i + 5;
                    dataList.add(new SettingItemData("icon image test", "", false));
                    if (SharedData.mCookies != null) {
                        debug("++++++++++++++++++++++" + SharedData.mCookies);
                        dataList.add(new SettingItemData("cookieTime reset", "", false));

                        int flag = 0;
                        // Stored cookies for several accounts are joined by "___=___;". Each piece
                        // is listed by its ";" parts, and pieces containing cookie_ver are
                        // skipped.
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
                        // If there is no separator, or only one piece, the whole string is listed
                        // split on ";".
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
            // The version row shows versionName/model/SDK level. A non-empty
            // DebugHelper.DebugMessage is appended on a new line.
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
        // Kept so that setCheckBoxActive can reach the list's visible child views.
        accountListView = listView;
        if( listView != null ) {
            if ((SettingListviewAdapter) listView.getAdapter() == null) {
                settingListAdapter = new SettingListviewAdapter(rootView.getContext(), R.layout.setting_listview_item, dataList);
                listView.setAdapter(settingListAdapter);
            } else {
                settingListAdapter = new SettingListviewAdapter(rootView.getContext(), R.layout.setting_listview_item, dataList);
                listView.setAdapter(settingListAdapter);
            }

            // Kept so that checkbox state can be set on the adapter as well as on visible views.
            accountSettingListviewAdapter = settingListAdapter;
            final ResponSettingFragment fragment = this;

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores taps while a dialog started from this list is pending.
                    if(buttonLockF == true) return;

                    // Unregistered openWelvatro: sets directLoginF and asks for confirmation before
                    // direct login. mTapListIndex 1/2/3 means openWelvatro/account1/account2.
                    if (position == accountPositionTBL[0] || position == (accountPositionTBL[0] + 1)) { //　アカウント登録URL入力(openmanaba)
                                buttonLockF = true;
                                SharedData.mTapListIndex = 1;
                                directLoginF = true;
                                showDialog(TAB, getText(R.string.account_direct_login_title).toString(), getText(R.string.account_direct_login_message).toString(), getText(R.string.dialog_btn_ok).toString(), getText(R.string.dialog_btn_cancel).toString(), ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick_OpenWelvatro);

                    } else if (position == accountPositionTBL[1] || position == (accountPositionTBL[1] + 1)) { //　アカウント登録URL入力1
                                buttonLockF = true;
                                SharedData.mTapListIndex = 2;

                                new ASDialogFragment.Builder(fragment).title(getText(R.string.account_regist_confirm_title).toString()).message(getText(R.string.account_regist_confirm_mess).toString()).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick.ordinal());

                    } else if (position == accountPositionTBL[2] || position == (accountPositionTBL[2] + 1)) { //　アカウント登録URL入力2
                        buttonLockF = true;
                        SharedData.mTapListIndex = 3;

                        new ASDialogFragment.Builder(fragment).title(getText(R.string.account_regist_confirm_title).toString()).message(getText(R.string.account_regist_confirm_mess).toString()).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_urlInputClick.ordinal());

                    } else if(position >= accountPositionTBL[3] && position <= (accountPositionTBL[3]+1)){ // 0 open welvatro :: アカウント選択
                        buttonLockF = true;
                        SharedData.mTapListIndex = 1;

                        JSONObject account;
                        if( selectAccountID == 0 ){
                            buttonLockF = false;
                        }else{
                            //アカウント変更
                            account = SharedData.mAccountList.get(0);
                            String messString = getText(R.string.account_change_open_mess).toString();
                            // The placeholders are replaced literally because String.format
                            // rejects the "@" conversion. The "" + prefix keeps replace from
                            // receiving null; a null value shows as the text null.
                            messString = messString.replace("%1$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabaservice"));
                            messString = messString.replace("%2$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabauserid"));
                            messString = messString.replace("%3$@", ""+ResponUtil.getJsonStringByName(account, "cookie_manabaname"));

                            new ASDialogFragment.Builder(fragment).title(getText(R.string.account_change_welvatro_title).toString()).message(messString).positive(getText(R.string.dialog_btn_ok).toString()).negative(getText(R.string.dialog_btn_cancel).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userChangeClick.ordinal());
                        }


                    } else if ((position >= accountPositionTBL[4]  && position <= (accountPositionTBL[4] + 3)) || (position >= accountPositionTBL[5]  && position <= (accountPositionTBL[5]+3))) { // 1 2 アカウント選択/削除
                        // Either registered four-row block. The range test decides which account
                        // was tapped.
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


                        // Tap on the account that is already current: the history row opens the
                        // history URL, and any other row asks to delete the account.
                        if( (accountXXF == true && selectAccountID == 1) || (accountXXF == false && selectAccountID == 2) ){
                            boolean historyF = false;
                            if( accountXXF == true ){
                                // Only the fourth row of the block (position + 3) counts as the
                                // history link, and only while the history service is active.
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
                                    // A failure to start the viewer is ignored, and the lock is
                                    // released either way.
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
                            // Tap on a non-current account asks to switch to it.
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
                        // Gives 0 for policy and 1 for FAQ. The web view fragment reads this
                        // index.
                        SharedData.mTapListIndex = position - accountPositionTBL[6];
                        openFragment( R.layout.fragment_setting_webview );

                    }else if( position == accountPositionTBL[8] ){ // プロフィール変更
                        // Discards any unsaved profile edits by copying the BASE name, post and
                        // icon back before loading user info.
                        SharedData.mTapListIndex = 0;

                        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;

                        // The current bitmap is recycled only when the icon-changed flag is set.
                        // In every case the field is then reset to the BASE bitmap.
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

                        // Debug only. Clears every cookie store and saves the current account with
                        // null, and "cookie_delete" marks the cookie string as cleared.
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


                // Marks account n (0..2) as checked and the others unchecked. Entry n + 3 is each
                // account's registered header row.
                void setCheckBoxActive(int accountNo){
                    for(int n=0;n<3; n++) {
                        try {
                            if (accountNo == n) {
                                // Adapter state is set as well as the visible view, so rows that
                                // scroll back in redraw correctly.
                                accountSettingListviewAdapter.setCheckBox(accountPositionTBL[n+3], true);

                                ListView listView = accountListView;
                                int first = listView.getFirstVisiblePosition();
                                // getChildAt counts only visible rows. Example: row 6 with first
                                // visible row 4 is child 2. Off-screen rows and -999 positions
                                // give null and are skipped.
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

}
