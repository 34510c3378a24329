package jp.welvatro.respon.view;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ResponSettingFragment
 * ＜画面概要＞
 * 設定画面
 *
 */
public class ResponSettingFragment extends Fragment implements
        View.OnClickListener, ASDialogFragment.OnASDialogListener, NetworkCallbackListener {

    static ResponApp APP;
    static TabActivity TAB;
    public View rootView = null;

    // 自動ログインシンク
    boolean AUTO_LOG_SYNC_F = true;

    Handler mHandler = null;

    // onResume処理の二重実行防止ロック
    public boolean resumeLock = false;
    // 設定メイン画面戻りフラグ
    boolean moveTopMenuF = false;

    // レイアウトId
    public int layoutId = 0;
    // アイコン設定画面付加情報受け取り
    boolean openSettingIconImageF = false;


    /***
     *ライフサイクル処理
     *****/

    /** onResume */
    @Override
    public void onResume() {
        super.onResume();
        debug("onResume " + Integer.toString(layoutId, 16));
        Log.d("", "onResume ++++ ");

        // 画面状態の更新はハンドラ経由で行う
        mHandler.post(new Runnable(){
            public void run() {
                debug("******************** onResume");

                // トップのタブへ強制移動
                if(layoutId == R.layout.fragment_setting_welvatro && moveTopMenuF) {
                    moveTopMenuF = false;
                    Log.d("", "move!!!");
                    TAB.moveTabForce(0);
                    return;
                }

                // アイコン設定画面付加情報受け取り
                if(openSettingIconImageF) {
                    openSettingIconImageF = false;
                    ResponSettingFragment.this.setIconImageView();
                    return;
                }

                // 二重起動防止のためのロック
                if (resumeLock == false) {
                    resumeLock = true;

                    if(layoutId == R.layout.fragment_setting_openmanaba_profile) {
                        // オープンマナバ登録画面

                        // 下部タブバーは非表示
                        SharedData.mResponSettingBottomBarHidden = true;
                        TAB.invalidateOptionsMenu();
                        // 送信ボタンの状態を確認
                        mHandler.post(new Runnable() {
                            public void run() {
                                ResponSettingFragment.this.checkSendButton();
                            }
                        });

                        // アイコン画像の確認
                        if(SharedData.mOpenWelvatroIconBmpData != null) {
                            // アイコン画像をセットする
                            AsyncLoaderImageView icon = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImage);
                            if(icon != null) {
                                Bitmap circle_bitmap = TAB.setCircleBitmap(SharedData.mOpenWelvatroIconBmpData);
                                if(circle_bitmap != null) {
                                    icon.setImageBitmap(circle_bitmap);
                                }
                            }

                            // 大きいアイコン画像をセットする
                            AsyncLoaderImageView icon2 = (AsyncLoaderImageView)rootView.findViewById(R.id.IconImageBig);
                            if(icon2 != null) {
                                icon2.setImageBitmap(SharedData.mOpenWelvatroIconBmpData);
                            }
                        }
                    } else if (layoutId == R.layout.fragment_setting_icon_list ||
                            layoutId == R.layout.fragment_setting_icon_list_mini ||
                            layoutId == R.layout.fragment_setting_icon_image) {
                        // とくになにもしない
                    } else if(layoutId == R.layout.fragment_setting_welvatro) {
                        // 設定画面
                        debug("******************** onResume fragment_setting_welvatro");

                        if(SharedData.settingMoveTabForceF) {
                            // 各種状態をリセットする
                            try {
                                SharedData.settingMoveTabForceF = false;
                                SharedData.moveGoToRoomWebViewF = false;
                                SharedData.roomCheckF = false;
                                APP.roomWebViewDestroy2(false);
                                enableButton();
                                SharedData.mResponSettingBottomBarHidden = false;
                                SharedData.mGPLoadF = false;
                                SharedData.appInfoServerAddressCheckTime = 0;
                                SharedData.appInfoServerAddressCheckTime2 = 0;
                                try {
                                    APP.cancelLocalNotificationTAG();
                                } catch(Exception ee) {}
                                if(AUTO_LOG_SYNC_F == false) {
                                    SharedData.mNewRoomCount = 0;
                                    SharedData.roomCheckF = false;
                                    TAB.moveTabForce(0);
                                }
                                TAB.resetTitleBarCount();

                                if(APP.checkNetwork()) {
                                    if(APP.isWelvatroLogin()) {
                                        APP.getPreparedEntityRequest();
                                        APP.newsAppLoadF = false;
                                        TAB.roomCheck();
                                        // ニュース取得リクエスト
                                        if (SharedData.mCurrentAccountNum == 1) {
                                            APP.getNewsRequest(TAB);
                                        }
                                    }
                                }

                                if(AUTO_LOG_SYNC_F) {
                                    startSync();
                                }
                            }
                            catch(Exception e) {
                            }

                            if(AUTO_LOG_SYNC_F == false) return;
                        }

                        // プロファイル切替完了時の処理
                        if(SharedData.mChangeProfileF) {
                            SharedData.mChangeProfileF = false;
                            ResponSettingFragment.this.setMultiUserSetting();
                        }

                        if(SharedData.mCurrentAccountNum > 0) {
                            // 切替先のユーザ設定を読み込む
                            APP.loadUserAccount(SharedData.mCurrentAccountNum);

                            // 最新ニュースIDとデータベースを比べ、未読のニュースがいくつあるか算出
                            SharedData.mNewNewsCount = 0;
                            ArrayList<JSONObject> newsArray = APP.dbmGetNewsList(true);
                            if(newsArray != null) {
                                for (int t = 0; t < newsArray.size(); ++t) {
                                    JSONObject obj = newsArray.get(t);
                                    try {
                                        long obj_newsid = Long.parseLong(ResponUtil.getJsonStringByName(obj, "newsid"));
                                        // 最後に開いた時のIDと比較
                                        if (SharedData.mLastNewsId == null || Long.parseLong(SharedData.mLastNewsId) < obj_newsid) {
                                            ++SharedData.mNewNewsCount;
                                        }
                                    } catch (Exception e_newsid) {
                                        debug("CheckNewsId error=" + e_newsid);
                                    }
                                }
                            }
                        }

                        // 下部タブバーを再表示
                        SharedData.mResponSettingBottomBarHidden = false;
                        TAB.invalidateOptionsMenu();
                    }

                    // アクションバーを変更します。
                    ResponSettingFragment.this.setActionBar(layoutId);

                    // ボタンを有効化
                    enableButton();
                }
                clearTapTimer(1);
            }
        });
    }

    /** onDestroyView */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(APP != null) {
            APP.stopLocation(false);
            APP.onTerminate();
        }
    }


    /***
     *お試し用
     *****/

    /** requestTrialCourse */
    public boolean requestTrialCourse(int setType) {
        boolean b = false;
        try {
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String result) {
                    try {
                        closeLoading();

                        JSONObject jsonObj = null;
                        jsonObj = new JSONObject(result);
                        debug(jsonObj.toString(4));
                        String errCode = APP.jsonStatusCheck(jsonObj);
                        if(errCode != null) {
                            onError(getText(R.string.dialog_msg_offline).toString());
                            TAB.setTapTime(1000);
                        }
                        else if(jsonObj.has("course") && !jsonObj.isNull("course")) {
                            JSONArray jsonObj2 = jsonObj.getJSONArray("course");
                            if (jsonObj2 != null && jsonObj2.length() >= 1) {
                                JSONObject jsonObj3 = jsonObj2.getJSONObject(0);
                                if(jsonObj3 != null && ResponUtil.getJsonStringByName(jsonObj3, "oid") != null) {
                                    String oid = ResponUtil.getJsonStringByName(jsonObj3, "oid");
                                    TAB.setTapTime(2000);

                                    if (setType == 0) {
                                        SharedData.mOpenWelvatroIconName = SharedData.mWelvatroServer + ResponUtil.getJsonStringByName(jsonObj3, "courseicon");
                                        APP.setPrefsData("open_welvatro_icon_name", SharedData.mOpenWelvatroIconName);
                                        Log.d("", SharedData.mOpenWelvatroIconName+"");
                                        // コース情報を取得
                                        getCourseInfo(oid);
                                    }
                                    else if (setType == 1) {
                                        // コース情報を編集
                                        setCourseInfoEdit(oid, SharedData.mOpenWelvatroPostName);
                                    }

                                    return;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        debug("requestTrialCourse:" + e);
                        onError(getText(R.string.dialog_msg_offline).toString());
                        TAB.setTapTime(1000);
                    }

                    if (setType == 0) {
                        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                        if(SharedData.mOpenWelvatroIconChangeF) {
                            // 保持しているアイコンのメモリを解放
                            try {
                                if (SharedData.mOpenWelvatroIconBmpData != null) {
                                    SharedData.mOpenWelvatroIconBmpData.recycle();
                                    SharedData.mOpenWelvatroIconBmpData = null;
                                }
                            } catch (Exception e2) {
                            }
                        }
                        SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                        // プロフィール画面を表示
                        openFragment(R.layout.fragment_setting_openmanaba_profile);

                        // 下部タブバーを非表示にする
                        SharedData.mResponSettingBottomBarHidden = true;
                        TAB.invalidateOptionsMenu();
                    }
                }

                @Override
                public void onFailed(String error) {
                    closeLoading();
                    debug("requestTrialCourse:" + error);
                    onError(getText(R.string.dialog_msg_offline).toString());
                    TAB.setTapTime(1000);

                    if (setType == 0) {
                        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                        if(SharedData.mOpenWelvatroIconChangeF) {
                            // 保持しているアイコンのメモリを解放
                            try {
                                if (SharedData.mOpenWelvatroIconBmpData != null) {
                                    SharedData.mOpenWelvatroIconBmpData.recycle();
                                    SharedData.mOpenWelvatroIconBmpData = null;
                                }
                            } catch (Exception e2) {
                            }
                        }
                        SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                        // プロフィール画面を表示
                        openFragment(R.layout.fragment_setting_openmanaba_profile);

                        // 下部タブバーを非表示にする
                        SharedData.mResponSettingBottomBarHidden = true;
                        TAB.invalidateOptionsMenu();
                    }
                }
            };
            b = APP.apiGetCourseList(handler);
            if (b == false) {
                onError(getText(R.string.dialog_msg_offline).toString());
                TAB.setTapTime(1000);

                if (setType == 0) {
                    SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                    SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                    if(SharedData.mOpenWelvatroIconChangeF) {
                        // 保持しているアイコンのメモリを解放
                        try {
                            if (SharedData.mOpenWelvatroIconBmpData != null) {
                                SharedData.mOpenWelvatroIconBmpData.recycle();
                                SharedData.mOpenWelvatroIconBmpData = null;
                            }
                        } catch (Exception e2) {
                        }
                    }
                    SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                    // プロフィール画面を表示
                    openFragment(R.layout.fragment_setting_openmanaba_profile);

                    // 下部タブバーを非表示にする
                    SharedData.mResponSettingBottomBarHidden = true;
                    TAB.invalidateOptionsMenu();
                }
            } else {
                openLoading();
            }
        } catch (Exception e) {
            debug("requestTrialCourse error e=" + e);
            showDialog(TAB, null,
                    getText(R.string.dialog_msg_trial_newcardi_network_error).toString(),
                    getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
            TAB.setTapTime(1000);

            if (setType == 0) {
                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if(SharedData.mOpenWelvatroIconChangeF) {
                    // 保持しているアイコンのメモリを解放
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    }catch( Exception e2) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                // プロフィール画面を表示
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                // 下部タブバーを非表示にする
                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }
        }

        return b;
    }

    /***
     * アクションバーの設定を行います。
     *
     *****/

    /** setActionBar */
    private void setActionBar(int resId) {
        ActionBar ab = TAB.getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // 現在のレイアウトIDを元に判定する
        int id = layoutId;

        // タブ毎にリソースをかえる
        Log.d("", "********** setActionBar" + id + "," + layoutId);
        if(id == R.layout.fragment_setting_welvatro) {
            debug("********** flag..." + SharedData.settingURLPageF);
            if(SharedData.settingURLPageF) {
                // WEBページのURL表示
                SharedData.settingURLPageF = false;
                SharedData.mResponSettingBottomBarHidden = true;
                id = R.layout.fragment_setting_welvatro_url;
            }
        }
        else if(id == R.layout.fragment_setting_welvatro_url) {
            if(SharedData.settingURLPageF == false) {
                // 通常形設定項目の表示
                id = R.layout.fragment_setting_welvatro;
            }
            else {
                SharedData.settingURLPageF = false;
                SharedData.mResponSettingBottomBarHidden = true;
            }
        }

        debug("id=2131427474,2131427471");
        try {
            if (layoutId == R.layout.fragment_setting_openmanaba_profile) {
                // オープンマナバ登録画面
                Log.d("","*************************** setActonbar...");
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting_profile, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);


                Button btn = null;

                // 戻るボタン
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionBack);
                if (btn != null) btn.setOnClickListener(this);

                // オープンマナバ適用ボタン
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionProfile);
                if (btn != null) btn.setOnClickListener(this);

                // 空のボタン
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionClear);
                if (btn != null) btn.setVisibility(View.INVISIBLE);

            } else if (layoutId == R.layout.fragment_setting_icon_list ||
                    layoutId == R.layout.fragment_setting_icon_list_mini) {
                // オープンマナバ登録 アイコン選択画面
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting_icon_list, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);

                Button btn = null;

                // 戻るボタン
                ImageButton ibtn = (ImageButton) ab.getCustomView().findViewById(R.id.btnActionBack);
                if (ibtn != null) ibtn.setOnClickListener(this);

                // アイコンボタン（無効状態で表示）
                btn = (Button) ab.getCustomView().findViewById(R.id.btnActionIcon);
                if (btn != null) {
                    btn.setOnClickListener(this);
                    btn.setEnabled(false);
                    btn.setTextColor(Color.parseColor("#e0e0e0"));
                }
            } else if (id == R.layout.fragment_setting_icon_image) {
                // 使わない
            } else if (id == R.layout.fragment_setting_welvatro_url ||
                    id == R.layout.fragment_setting_webview ||
                    id == R.layout.fragment_setting_welvatro_login ||
                    id == R.layout.fragment_setting_welvatro_info_regist) {
                debug("********** setting_welvatro");
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting_welvatro, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);

                Button btn = null;
                ImageButton ibtn = null;

                // 戻るボタン
                ibtn = (ImageButton) ab.getCustomView().findViewById(R.id.btnActionBack);
                if(id == R.layout.fragment_setting_webview) {
                    // WEBページ
                    TextView title = (TextView) ab.getCustomView().findViewById(R.id.title);
                    if(SharedData.mTapListIndex == 0) {
                        title.setText(getText(R.string.setting_welvatro_label_policy));
                    }
                    else if(SharedData.mTapListIndex == 1) {
                        title.setText(getText(R.string.setting_welvatro_label_faq));
                    }
                    if (ibtn != null) ibtn.setOnClickListener(this);
                }
                else if(id == R.layout.fragment_setting_welvatro_info_regist) {
                    // manaba連携登録中
                    if (ibtn != null) ibtn.setVisibility(View.INVISIBLE);
                }
                else {
                    if (ibtn != null) ibtn.setOnClickListener(this);
                }

                // 空のボタン
                btn = (Button)ab.getCustomView().findViewById(R.id.btnActionClear);
                if(btn != null) btn.setVisibility(View.INVISIBLE);

            } else {
                TextView tv = null;
                Button btn = null;

                // その他の画面は編集ボタン
                Log.d("", "********** setting " + SharedData.mMailaddrStatus);
                View customView = TAB.getLayoutInflater().inflate(R.layout.actionbar_setting, null);
                ab.setCustomView(customView);
                // 余白をゼロに設定します。
                Toolbar parent = (Toolbar) customView.getParent();
                parent.setPadding(0, 0, 0, 0);
                parent.setContentInsetsAbsolute(0, 0);

                tv = (TextView)ab.getCustomView().findViewById(R.id.title);
                if(APP.isWelvatroLogin()) {
                    tv.setText(getText(R.string.title_setting_login));
                }
                if(SharedData.mMailaddrStatus == 2) {
                    tv.setText(getText(R.string.title_setting_login));
                }

                // 空のボタン
                Button clearBtn = (Button)ab.getCustomView().findViewById(R.id.btnActionClear);

                // 編集ボタン
                btn = (Button)ab.getCustomView().findViewById(R.id.btnActionEdit);
                if(btn != null) {
                    if (SharedData.mMailaddrStatus < 2)
                        btn.setVisibility(View.INVISIBLE);
                    else
                        btn.setOnClickListener(this);
                }
                if(clearBtn != null) clearBtn.setVisibility(View.INVISIBLE);
            }

            // タイトルバーの右側ボタンを調整
            TAB.onCreateOptionsMenu2();
        }
        catch(Exception e) {}

    }
}
