package jp.welvatro.respon.view;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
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
 * Profile settings screen. It loads and edits the user name, post name and icon. Each field has a
 * working copy (mOpenWelvatroUserName, mOpenWelvatroPostName, mOpenWelvatroIconBmpData) and a committed
 * copy whose name ends in BASE. Failed or finished loads copy the committed values back into the
 * working ones.
 */
public class ResponSettingFragment extends Fragment implements View.OnClickListener, ASDialogFragment.OnASDialogListener,
        NetworkCallbackListener {
    /**
     * Static, so every instance of this fragment shares the same activity and app references.
     */
    static TabActivity TAB;
    static ResponApp APP;

    public View rootView = null;
    public boolean IconReadF = false;
    int screenWidth = 0;

    /**
     * Limits are inclusive: a 16-character name passes, 17 is rejected.
     */
    int MAX_POST_NAME_LEN = 16;
    int MAX_USER_NAME_LEN = 16;

    CustomLoadingDialog loading2 = null;

    boolean UserName_NGWordF = false;
    boolean PostName_NGWordF = false;

    int iconLayoutTYPE = 1;
    /**
     * Epoch milliseconds before which setIconLayout ignores calls.
     */
    long iconChangeTime = 0;
    boolean iconLayoutF = false;

    /**
     * Does nothing while loading2 is null.
     */
    private void openLoading() {
        debug("openLoading");
        if (loading2 != null)
            loading2.show();
    }

    private void closeLoading() {
        debug("closeLoading");
        if (loading2 != null)
            loading2.dismiss();
    }

    /**
     * Switches the icon preview height. Type 0 gives a third of the screen width (1080 px wide
     * gives 360 px); any other type gives the full width. Calls are throttled to one per second,
     * and any exception is swallowed.
     */
    public void setIconLayout(int type) {
        try {
            if (iconChangeTime > System.currentTimeMillis()) {
                return;
            }
            // The window is set before the same-type check, so even a call that changes nothing
            // blocks calls for the next second. A call at t=0 blocks calls until t=1000.
            iconChangeTime = System.currentTimeMillis() + 1000;
            if (type == iconLayoutTYPE) {
                return;
            }

            iconLayoutTYPE = type;
            ImageView iv1 = (ImageView) rootView.findViewById(R.id.setting_imageB2);
            ViewGroup.LayoutParams lp = iv1.getLayoutParams();
            if (type == 0) {
                IconReadF = false;
                lp.height = screenWidth / 3;
                iv1.setLayoutParams(lp);
                iconLayoutF = true;
            } else {
                IconReadF = false;
                lp.height = screenWidth;
                iv1.setLayoutParams(lp);
                iconLayoutF = true;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Enables the send button only when all of these hold: a profile change is pending, neither
     * name was rejected for NG words, and both names are 1 to 16 characters. Each name is checked
     * independently so both error labels are refreshed. An NG-word rejection takes precedence over
     * the length messages.
     */
    public void checkSendButton() {
        TextView tv1 = (TextView) rootView.findViewById(R.id.inpHostError);
        TextView tv2 = (TextView) rootView.findViewById(R.id.inpUserError);
        boolean btnF = true;

        if (SharedData.mOpenWelvatroProfileChangeF == false) {
            btnF = false;
        }

        if (PostName_NGWordF == true) {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(getText(R.string.setting_profile_error_message2).toString());
            btnF = false;
        } else if (SharedData.mOpenWelvatroPostName.length() <= 0) {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText(getText(R.string.setting_profile_error_message4).toString());
            btnF = false;
        } else if (SharedData.mOpenWelvatroPostName.length() <= MAX_POST_NAME_LEN) {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText("");
        } else {
            tv1.setText(getText(R.string.setting_profile_error_message1).toString());
            tv1.setVisibility(View.VISIBLE);
            btnF = false;
        }

        if (UserName_NGWordF == true) {
            tv2.setText(getText(R.string.setting_profile_error_message2).toString());
            tv2.setVisibility(View.VISIBLE);
            btnF = false;
        } else if (SharedData.mOpenWelvatroUserName.length() <= 0) {
            tv2.setText(getText(R.string.setting_profile_error_message4).toString());
            tv2.setVisibility(View.VISIBLE);
            btnF = false;
        } else if (SharedData.mOpenWelvatroUserName.length() <= MAX_USER_NAME_LEN) {
            tv2.setText("");
            tv2.setVisibility(View.VISIBLE);
        } else {
            tv2.setText(getText(R.string.setting_profile_error_message1).toString());
            tv2.setVisibility(View.VISIBLE);
            btnF = false;
        }

        // The button lives in the activity's action bar custom view, not in rootView, and may be
        // absent.
        Button btnP = (Button) TAB.getSupportActionBar().getCustomView().findViewById(R.id.btnActionProfile);

        if (btnP != null) {
            if (btnF) {
                btnP.setTextColor(Color.parseColor("#ff8800"));
                btnP.setEnabled(true);
            } else {
                btnP.setEnabled(false);
                btnP.setTextColor(Color.parseColor("#FFD9B2"));
            }
        }
    }

    /**
     * Fetches the screen name from the server. On success the name is committed and persisted,
     * then requestTrialCourse(0) continues the flow. Every failure path discards the unsaved edits
     * and rebuilds the profile screen instead.
     */
    public void getUserInfo() {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);
                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey == null) {
                        SharedData.mOpenWelvatroUserNameBASE = json.getString("screenname");
                        APP.setPrefsData("open_welvatro_user_name", SharedData.mOpenWelvatroUserNameBASE);
                        // Returning here skips the restore and rebuild below, which only run after
                        // an error.
                        requestTrialCourse(0);
                        return;
                    }else {
                        onError(getText(R.string.dialog_msg_offline).toString());
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }

                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                // The working bitmap is recycled only when the icon was changed. Otherwise it may
                // be the same object as the committed bitmap (see the assignment below and
                // setCourseInfoIcon), and recycling it would destroy the committed icon too.
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                // Set before invalidateOptionsMenu so the rebuilt menu sees the hidden bottom bar.
                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }

            @Override
            public void onFailed(String html) {
                onError(getText(R.string.dialog_msg_offline).toString());

                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }
        };

        //Tapボタン無効時間
        TAB.setTapTime(2000);

        // A false result means the request was never sent, so no callback will run.
        if (APP.apiUserInfo(hh)) {
            debug("Send mail sucess.");
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());

            // When the request cannot be sent, this path goes to setMultiUserSetting rather than
            // rebuilding the profile screen.
            setMultiUserSetting();
        }
    }

    /**
     * Sends the edited user name. The loading dialog is opened only when the request was actually
     * dispatched, and both callbacks close it.
     */
    public void setUserInfoEdit(String username) {
        //Tapボタン無効時間
        TAB.setTapTime(2000);

        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    // Closed before parsing, so the dialog goes away even when the response is
                    // malformed.
                    closeLoading();
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);

                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey != null) {
                        // The server rejected the name for NG words. The flag makes
                        // checkSendButton show the NG message and keep the button disabled.
                        if (errorkey.equals("NGWords")) {
                            UserName_NGWordF = true;
                            showDialog(
                                    TAB,
                                    null,
                                    getText(R.string.setting_profile_error_message2).toString(),
                                    getText(R.string.dialog_btn_ok).toString(),
                                    null,
                                    ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL
                            );

                            checkSendButton();

                        } else {
                            onError(getText(R.string.dialog_msg_offline).toString());
                        }
                    } else {
                        // The edit is committed only after the server accepts it.
                        SharedData.mOpenWelvatroUserNameBASE = SharedData.mOpenWelvatroUserName;
                        APP.setPrefsData("open_welvatro_user_name", SharedData.mOpenWelvatroUserNameBASE);
                        SharedData.mChangeProfileF = true;
                        requestTrialCourse(1);
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }
            }

            @Override
            public void onFailed(String html) {
                closeLoading();
                onError(getText(R.string.dialog_msg_offline).toString());
            }
        };

        if (APP.apiUserInfoEdit(username, hh)) {
            openLoading();
            debug("Send mail sucess.");
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    /**
     * Loads the course post name. On success getCourseIcon does the restore and rebuild. The
     * failure paths here and in the unsent-request branch repeat that same restore inline.
     */
    public void getCourseInfo(String oid) {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);
                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey == null) {
                        // Committed before getCourseIcon runs, so the working post name it
                        // restores picks up the server value.
                        SharedData.mOpenWelvatroPostNameBASE = json.getJSONObject("courseinfo").getString("nameloc");
                        APP.setPrefsData("open_welvatro_post_name", SharedData.mOpenWelvatroPostNameBASE);

                        //ここにアイコンの読み込みを入れる
                        getCourseIcon(oid);

                        return;
                    }else  {
                        onError(getText(R.string.dialog_msg_offline).toString());
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }

                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }

            @Override
            public void onFailed(String html) {
                onError(getText(R.string.dialog_msg_offline).toString());

                SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
                SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
                if (SharedData.mOpenWelvatroIconChangeF == true) {
                    try {
                        if (SharedData.mOpenWelvatroIconBmpData != null) {
                            SharedData.mOpenWelvatroIconBmpData.recycle();
                            SharedData.mOpenWelvatroIconBmpData = null;
                        }
                    } catch (Exception e) {
                    }
                }
                SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

                //通信が完了したら、画面を再生成する。
                openFragment(R.layout.fragment_setting_openmanaba_profile);

                SharedData.mResponSettingBottomBarHidden = true;
                TAB.invalidateOptionsMenu();
            }
        };

        if (APP.apiCourseInfo(oid, hh)) {
            debug("Send mail sucess.");
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());

            SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
            SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
            if (SharedData.mOpenWelvatroIconChangeF == true) {
                try {
                    if (SharedData.mOpenWelvatroIconBmpData != null) {
                        SharedData.mOpenWelvatroIconBmpData.recycle();
                        SharedData.mOpenWelvatroIconBmpData = null;
                    }
                } catch (Exception e) {
                }
            }
            SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

            //通信が完了したら、画面を再生成する。
            openFragment(R.layout.fragment_setting_openmanaba_profile);

            SharedData.mResponSettingBottomBarHidden = true;
            TAB.invalidateOptionsMenu();
        }
    }

    /**
     * Makes no request of its own. It copies the committed name, post name and icon back into the
     * working copies, then rebuilds the profile screen.
     */
    public void getCourseIcon(String oid) {

        SharedData.mOpenWelvatroUserName = SharedData.mOpenWelvatroUserNameBASE;
        SharedData.mOpenWelvatroPostName = SharedData.mOpenWelvatroPostNameBASE;
        if (SharedData.mOpenWelvatroIconChangeF == true) {
            try {
                if (SharedData.mOpenWelvatroIconBmpData != null) {
                    SharedData.mOpenWelvatroIconBmpData.recycle();
                    SharedData.mOpenWelvatroIconBmpData = null;
                }
            } catch (Exception e) {
            }
        }
        SharedData.mOpenWelvatroIconBmpData = SharedData.mOpenWelvatroIconBmpDataBASE;

        //通信が完了したら、画面を再生成する。
        openFragment(R.layout.fragment_setting_openmanaba_profile);

        SharedData.mResponSettingBottomBarHidden = true;
        TAB.invalidateOptionsMenu();
    }

    /**
     * Sends the edited post name. If it is accepted and an icon change is pending, the icon is
     * saved and uploaded next. Otherwise the saved dialog is shown at once.
     */
    public void setCourseInfoEdit(String oid, String postname) {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    closeLoading();
                    APP.debug("OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);

                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey != null) {
                        if (errorkey.equals("NGWords")) {
                            // Same NG-word handling as the user name, applied to the post name
                            // label.
                            PostName_NGWordF = true;
                            showDialog(
                                    TAB,
                                    null,
                                    getText(R.string.setting_profile_error_message2).toString(),
                                    getText(R.string.dialog_btn_ok).toString(),
                                    null,
                                    ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL
                            );

                            checkSendButton();

                        } else {
                            onError(getText(R.string.dialog_msg_offline).toString());
                        }
                    } else {
                        // The post name is committed here, before the icon upload. A later icon
                        // failure does not roll it back.
                        SharedData.mOpenWelvatroPostNameBASE = SharedData.mOpenWelvatroPostName;

                        //Tapボタン無効時間
                        TAB.setTapTime(2000);

                        // The icon step needs both a bitmap and the change flag. A flag with a
                        // null bitmap falls through to the plain saved dialog.
                        if (SharedData.mOpenWelvatroIconBmpData != null && SharedData.mOpenWelvatroIconChangeF == true) {
                            //Tapボタン無効時間
                            TAB.setTapTime(10000);

                            // Save the changed icon bitmap locally before uploading it
                            APP.setPrefsData("open_welvatro_icon_file", "1");
                            TAB.savePng(SharedData.mOpenWelvatroIconBmpData);
                            TAB.loadPng();
                            // Cleared right after the local save, before the upload result is
                            // known.
                            SharedData.mOpenWelvatroIconChangeF = false;

                            byte[] bb = {0, 1, 2, 3};
                            setCourseInfoIcon(oid, bb);
                        } else {
                            showDialog(
                                    TAB,
                                    null,
                                    getText(R.string.setting_profile_send_message).toString(),
                                    getText(R.string.dialog_btn_ok).toString(),
                                    null,
                                    ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userProfileSave
                            );
                        }
                    }
                } catch (Exception e) {
                    onError(getText(R.string.dialog_msg_offline).toString());
                }
            }

            @Override
            public void onFailed(String html) {
                closeLoading();
                onError(getText(R.string.dialog_msg_offline).toString());
            }
        };

        if (APP.apiCourseInfoEdit(oid, postname, hh)) {
            debug("Send mail sucess.");
            openLoading();
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

    /**
     * Uploads the icon for the course. On success the working bitmap becomes the committed one.
     */
    public void setCourseInfoIcon(String oid, byte[] bb) {
        HttpHandler hh = new HttpHandler() {
            @Override
            public void onCompleted(String html) {
                try {
                    closeLoading();
                    Log.d("", "OK." + html);
                    JSONObject json = new JSONObject(html);
                    Log.d("", "******************************* " + json);

                    String errorkey = APP.jsonStatusCheck(json);
                    if (errorkey != null) {
                        onError(getText(R.string.dialog_msg_offline).toString());

                    } else {
                        //Tapボタン無効時間
                        TAB.setTapTime(2000);

                        try {
                            if (SharedData.mOpenWelvatroIconBmpDataBASE != null) {
                                SharedData.mOpenWelvatroIconBmpDataBASE.recycle();
                                SharedData.mOpenWelvatroIconBmpDataBASE = null;
                            }
                        } catch (Exception e) {
                        }
                        SharedData.mOpenWelvatroIconBmpDataBASE = SharedData.mOpenWelvatroIconBmpData;

                        // Shown only after the upload succeeds, so the saved message covers both
                        // the name and the icon.
                        showDialog(
                                TAB,
                                null,
                                getText(R.string.setting_profile_send_message).toString(),
                                getText(R.string.dialog_btn_ok).toString(),
                                null,
                                ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_userProfileSave
                        );
                    }
                } catch (Exception e) {
                    Log.d("", "******************************* error");
                    onError(getText(R.string.dialog_msg_offline).toString());
                }
            }

            @Override
            public void onFailed(String html) {
                Log.d("", "******************************* error2 " + html);
                closeLoading();
                onError(getText(R.string.dialog_msg_offline).toString());
            }
        };

        // The loading dialog opens only when the upload was dispatched. Both callbacks close it.
        if (APP.apiCourseInfoIcon(oid, bb, hh)) {
            debug("Send mail sucess.");
            openLoading();
        } else {
            debug("Send mail failed.");
            onError(getText(R.string.dialog_msg_offline).toString());
        }
    }

}
