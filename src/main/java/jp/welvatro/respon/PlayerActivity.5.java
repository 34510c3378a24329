package jp.welvatro.respon;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.WebSocketClient;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.FragmentPagerAdapter;
import jp.welvatro.respon.view.PlayerButtonArrowView;
import jp.welvatro.respon.view.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements ASDialogFragment.OnASDialogListener {

    /**
     * Does nothing, so calls to debug produce no log output.
     */
    private static void debug(String value) {
    }
    /**
     * Only the second argument is logged. The first is ignored.
     */
    private static void debug2(String s1, String s2) {
        Log.d("Respon PlayerActivity" , s2);
    }
    ResponApp APP;
    WebSocketClient SOC = null;
    View bottomActionBarView;

    int mode;
    int liveCommentMode;
    int viewMode;
    PlayerFragment currentFragment;
    ViewPager PG;
    FragmentPagerAdapter PG_ADP;
    PlayerFragment commentListFragment;
    boolean starPlayer;
    int scrollViewCheckWait;

    View commentRootView; // コメントカードのRootView

    Timer livePlayerTimer;
    Timer liveScrollViewTimer;
    Timer liveCommentTimer;
    Timer liveCommentScrollTimer;

    public ArrayList<JSONObject> userQueue;
    HashMap<String, ArrayList<ArrayList<JSONObject>>> aggregatedMap; //項目別回答者リスト
    ArrayList<JSONObject> commentQueue;
    HashMap<String, JSONObject> forbiddenMap; // 非表示の回答キー

    Handler mHandler;

    String mCardId;
    boolean isAdminPlayer;
    boolean enableAdminPlayer;
    boolean btnPlayInitCheck;
    boolean btnCommentBtnCheck;
    boolean hasForcusWindow;
    boolean forbiddenReadF;

    @Override
    public void onUserLeaveHint() {
        if (APP != null) {
            APP.onUserLeaveHint();
            // Waits 500 ms before checking whether the app is still on top, and pauses both
            // players only if it is not.
            mHandler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   if (!APP.isAppOnTop()) {
                                       pausePlayer();
                                       pauseCommentPlayer();
                                   }
                               }
                           }
                    , 500);
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        debug2("","onWindowFocusChanged focus=" + hasFocus + ",btn=" + btnCommentBtnCheck);
        hasForcusWindow = hasFocus;
        if (!hasFocus) {
            // Losing focus pauses both players 500 ms later, with no further check.
            mHandler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   pausePlayer();
                                   pauseCommentPlayer();
                               }
                           }
                    , 500);
        } else {
            debug2("","viewMode=" + viewMode + ",mode=" + mode);
            if (viewMode == 5) {
                // コメントView
                try {
                    currentFragment.setScrollViewY(0);
                } catch (Exception e) {
                }
                // scrollViewCheckWait is set to 5 each time the comment view regains focus.
                scrollViewCheckWait = 5;

                if (!btnCommentBtnCheck) {
                    debug2("","CommectView?");
                    if (commentQueue.size() > 0) {
                        try {
                            // Old timers are cancelled before new ones are made. A null timer
                            // throws into the empty catch, so the first start needs no check.
                            liveCommentTimer.cancel();
                            liveCommentTimer = null;
                            liveCommentScrollTimer.cancel();
                            liveCommentScrollTimer = null;
                        } catch ( Exception e ) {
                        }
                        debug("Start liveCommentTimer play.");
                        // タイマー開始
                        liveCommentTimer = new Timer();
                        // Comment cards advance every 1200 ms starting at once. The scroll task
                        // runs every 100 ms after a 100 ms delay.
                        liveCommentTimer.schedule(new commentPlayerTimerTask(commentRootView), 0, 1200);
                        liveCommentScrollTimer = new Timer();
                        liveCommentScrollTimer.schedule(new commentPlayerTimerTask2(commentRootView), 100, 100);
                    }
                } else {
                    liveCommentMode = 4;
                    playCommentPlayer();
                }
            } else if (viewMode == 0) {
                ToggleButton btnPlay = (ToggleButton) bottomActionBarView.findViewById(R.id.btnActionPlay);
                if (btnCommentBtnCheck) {
                    //スイッチ
                    debug2("","onCheckedChanged DEB3 mode=" + mode);
                    // Only modes 3, 6 and 5 start playback here. Every other mode just leaves the
                    // play toggle checked.
                    if ((mode == 3) || (mode == 6) || (mode == 5)) {
                        debug2("","onCheckedChanged DEB4 hasForcusWindow=" + hasForcusWindow);
                        if (APP.isAppOnTop() && hasForcusWindow) {
                            debug("PlayButton checked mode=" + mode);
                            int card_type = GetCardType();
                            // The toggle is checked while disabled and re-enabled afterwards, a
                            // pattern repeated in each branch below.
                            btnPlay.setEnabled(false);
                            btnPlay.setChecked(true);
                            btnPlay.setEnabled(true);
                            try {
                                livePlayerTimer.cancel();
                                livePlayerTimer = null;
                                liveScrollViewTimer.cancel();
                                liveScrollViewTimer = null;
                            } catch (Exception e) {
                            }
                            debug("Start player play2.");
                            debug2("","create task");
                            // タイマー開始
                            livePlayerTimer = new Timer();
                            // Card type 2 advances every 1000 ms, all others every 1500 ms, both
                            // after an 800 ms first delay.
                            if (card_type == 2) {
                                livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1000);
                            } else {
                                livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1500);
                            }

                            liveScrollViewTimer = new Timer();
                            liveScrollViewTimer.schedule(new liveScrollViewTimerTask(), 100, 100);

                            // Mode 4 marks the player as running.
                            mode = 4;
                            // 矢印を非表示
                            PlayerButtonArrowView arrowView = (PlayerButtonArrowView) findViewById(R.id.play_arrows);
                            if (arrowView != null) arrowView.setVisibility(View.GONE);
                            // Card types 3, 4 and 6 move the pager off page 0 so the answer box is
                            // shown.
                            if ((card_type == 3) || (card_type == 6)
                                    || (card_type == 4)) {
                                // 回答表示BOXがまだ未表示なら移動
                                if (PG.getCurrentItem() == 0) {
                                    PG.setCurrentItem(PG.getCurrentItem() + 1, true);
                                }

                                // With no queued users, an empty dummy answer card is pushed once
                                // after 800 ms, matching the timer's first delay. starPlayer keeps
                                // this from repeating.
                                if ((userQueue.size() <= 0) && !starPlayer) {
                                    mHandler.postDelayed(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           try {
                                                               PlayerFragment pFrag = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
                                                               JSONObject tempObj = new JSONObject();
                                                               tempObj.put("answers", new JSONArray());
                                                               tempObj.put("dummy", true);
                                                               pFrag.nextAnswerCardType3(tempObj, true, false);
                                                           } catch (Exception e) {
                                                           }
                                                       }
                                                   }
                                            , 800);
                                    starPlayer = true;
                                }
                            }
                        } else {
                            btnPlay.setEnabled(false);
                            debug2("","setChecked(false)6");
                            btnPlay.setChecked(true);
                            btnPlay.setEnabled(true);
                        }
                    } else {
                        if (btnPlay != null) {
                            btnPlay.setEnabled(false);
                            debug2("","setChecked(false)5");
                            btnPlay.setChecked(true);
                            btnPlay.setEnabled(true);
                        }
                    }
                } else {
                    debug("pausePlayer PRE mode=" + mode);
                    // btnPlayInitCheck skips exactly one pause and is then cleared.
                    if (btnPlayInitCheck) {
                        btnPlayInitCheck = false;
                    } else {
                        pausePlayer();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mode 8 is set before teardown. Only the player timers are cancelled here, not the
        // comment timers.
        mode = 8;
        try {
            livePlayerTimer.cancel();
            livePlayerTimer = null;
            liveScrollViewTimer.cancel();
            liveScrollViewTimer = null;
        } catch (Exception e) {
        }

        if (SOC != null) {
            SOC.disconnect();
            SOC = null;
        }
        // Clears the shared flag so a later player start is not seen as already running.
        SharedData.mPlayerStart = false;
        if (APP != null) APP.onTerminate();
    }

    public int getMode() {
        return mode;
    }
    public int getViewMode() {
        return viewMode;
    }

    public boolean isAdminPlayer() {
        // Admin features need both flags to be true.
        return (enableAdminPlayer & isAdminPlayer);
    }

    // 項目別回答者リストを集計
    public int getAggregatedSum(String _qkey) {
        int userCount = 0;
        HashMap<String, JSONObject> retMap = new HashMap<String, JSONObject>();
        // mEntryAnswer is read as flat pairs: question key at even indexes, chosen value at the
        // odd index after it. More than one pair, or one pair outside viewMode 4, takes the
        // cross-item path below.
        if ((SharedData.mEntryAnswer != null) &&
                ((SharedData.mEntryAnswer.length() > 2) || ((viewMode != 4) && (SharedData.mEntryAnswer.length() >= 2)))) {
                // 表示対象に複数の項目が対象になっている場合
                debug2("","check...A");
                int card_type = GetCardType();
                // Each pass narrows retMap to answerids that also match this item. Example:
                // ["q1","A","q2","B"] seeds retMap with the q1 respondents who chose A, then keeps
                // only those who also chose B on q2.
                for (int i = 0; i < SharedData.mEntryAnswer.length(); i += 2) {
                    try {
                        HashMap<String, JSONObject> filterMap = new HashMap<String, JSONObject>();
                        String qkey = SharedData.mEntryAnswer.getString(i);
                        String v = null;
                        // A trailing key with no value leaves v null, and every respondent of that
                        // item is used as the filter.
                        if (i + 1 < SharedData.mEntryAnswer.length()) v = SharedData.mEntryAnswer.getString(i + 1);
                        JSONObject QObj = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qkey);
                        HashMap<String, String> valueMap = new HashMap<String, String>();
                        if (QObj.has("choice")) {
                            if (!QObj.isNull("choice")) {
                                JSONArray cAry = QObj.getJSONArray("choice");
                                for (int j = 0; j < cAry.length(); j++) {
                                    String c = cAry.getString(j);
                                    if (c != null) {
                                        // Maps each choice text to its index in aggregatedMap's
                                        // per-choice lists, e.g. choices ["Yes","No"] give
                                        // "Yes"->"0" and "No"->"1".
                                        valueMap.put(c, Integer.toString(j));
                                    }
                                }
                                if (card_type == 2) {
                                    //選択肢のNO
                                    valueMap.put(Integer.toString(cAry.length()), Integer.toString(cAry.length()));
                                }
                            }
                        }
                        if (aggregatedMap.containsKey(qkey)) {
                            ArrayList<ArrayList<JSONObject>> rLst = null;
                            if (v != null) {
                                rLst = aggregatedMap.get(qkey);
                                // A value not found in valueMap makes parseInt throw. The catch
                                // below then skips this item and leaves retMap as it was.
                                int choice_num = Integer.parseInt(valueMap.get(v));
                                if (choice_num < 0) continue;
                                ArrayList<JSONObject> rAry = rLst.get(choice_num);
                                for (int j = 0; j < rAry.size(); j++) {
                                    JSONObject rObj = rAry.get(j);
                                    if (i == 0) {
                                        // 最初の項目
                                        retMap.put(ResponUtil.getJsonStringByName(rObj, "answerid"), rObj);
                                    } else {
                                        if (retMap.containsKey(ResponUtil.getJsonStringByName(rObj, "answerid"))) {
                                            // フィルタ後に残るのは2つの項目の回答が正常に揃っているもの
                                            filterMap.put(ResponUtil.getJsonStringByName(rObj, "answerid"), rObj);
                                        }
                                    }
                                }
                                // The first item only seeds retMap. Skipping the assignment below
                                // keeps that seed rather than the empty filterMap.
                                if (i == 0) continue;
                            } else {
                                rLst = aggregatedMap.get(qkey);
                                for (int j = 0; j < rLst.size(); j++) {
                                    ArrayList<JSONObject> rAry = rLst.get(j);
                                    for (int k = 0; k < rAry.size(); k++) {
                                        JSONObject rObj = rAry.get(k);
                                        if (retMap.containsKey(ResponUtil.getJsonStringByName(rObj, "answerid"))) {
                                            // フィルタ後に残るのは2つの項目の回答が正常に揃っているもの
                                            filterMap.put(ResponUtil.getJsonStringByName(rObj, "answerid"), rObj);
                                        }
                                    }
                                }
                            }
                            // An item whose key has no entry in aggregatedMap never reaches this
                            // line, so it does not narrow the result.
                            retMap = filterMap;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        debug("getAggregatedSum error=" + e);
                    }
                }
                debug("DEB2 user=" + retMap.size());
                userCount = retMap.size();
        } else {
            // 上記以外は指定項目の回答者数を合計
            debug2("","check...B");
            // Single-item path: the total of respondents across all choices of _qkey, or 0 when
            // the key has no data.
            if (aggregatedMap.containsKey(_qkey)) {
                // データが無いキーはエラーにならない
                ArrayList<ArrayList<JSONObject>> rLst = aggregatedMap.get(_qkey);
                for (int j = 0; j < rLst.size(); j++) {
                    userCount += rLst.get(j).size();
                }
            }
        }
        debug2("","getAggregatedSum = " + userCount);
        return userCount;
    }

    public int countForbidden() {
        return forbiddenMap.size();
    }

    // 非表示リストチェック
    public boolean checkForbidden(String _qkey, String _answerid) {
        if (_answerid == null) return false;
        // Entries are keyed either by answerid alone, which hides the whole answer, or by answerid
        // + "_" + qkey, which hides one item. A null answerid is never hidden.
        return ((forbiddenMap.containsKey(_answerid)) || (forbiddenMap.containsKey(_answerid + "_" + _qkey)));
    }

    // 非表示リスト追加
    public void setForbidden(final View _view, final String _qkey, final String _answerid, final boolean _isAll) {
        if (_answerid == null) return;
        // An answer that is already hidden sends no request.
        if (checkForbidden(_qkey, _answerid)) return;
        try {
            forbiddenReadF = false;
            // forbiddenReadF and the disabled view mark a request in flight. They are set only
            // when the API call reports it was started, and cleared again in both callbacks.
            if (APP.apiBahamaAddForbidden(mCardId, _qkey, _answerid, _isAll, new HttpHandler() {
                @Override
                public void onCompleted(final String result) {
                    try {
                        _view.setEnabled(true);
                        final JSONObject jsonObj = new JSONObject(result);
                        if (APP.jsonStatusCheck(jsonObj) == null) {
                            debug("setForbidden onCompleted");
                            if (_isAll) {
                                // Hiding all adds every queued user that has both answerid and
                                // answers, not only _answerid.
                                for (int i = 0; i < userQueue.size(); i++) {
                                    JSONObject rObj = userQueue.get(i);
                                    if (rObj.has("answerid") && rObj.has("answers")) {
                                        String rId = ResponUtil.getJsonStringByName(rObj, "answerid");
                                        JSONObject cObj = new JSONObject();
                                        cObj.put("id", rId);
                                        forbiddenMap.put(rId, cObj);
                                    }
                                }
                            } else {
                                JSONObject cObj = new JSONObject();
                                cObj.put("id", _answerid);
                                forbiddenMap.put(_answerid, cObj);
                            }
                            // View and fragment updates are posted to mHandler rather than done
                            // inside the HTTP callback.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ViewParent vp = _view.getParent();
                                        // 親をRelativeLayoutとしてボタンを取得
                                        if (vp != null) {
                                            // Assumes the tapped button's parent is a
                                            // RelativeLayout holding the content and both action
                                            // buttons. A different parent throws into the catch
                                            // below.
                                            LinearLayout content = (LinearLayout) ((RelativeLayout) vp).findViewById(R.id.content);
                                            if (content != null) {
                                                Button btn1 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActOne);
                                                Button btn2 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActAll);
                                                if (btn1 != null) {
                                                    btn1.setText(getText(R.string.player_button_title_visible));
                                                }
                                                if (btn2 != null) {
                                                    btn2.setText(getText(R.string.player_button_title_visible_all));
                                                }
                                            }
                                        }
                                        FragmentManager fm = getSupportFragmentManager();
                                        debug("star fm=" + fm.getBackStackEntryCount());
                                        // Each index is tried on its own, so a failing or
                                        // out-of-range entry only logs and the remaining fragments
                                        // still refresh.
                                        for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
                                            try {
                                                Fragment fmI = fm.getFragments().get(i);
                                                debug("frg=" + fmI.getTag());
                                                if (fmI != null) {
                                                    if (fmI instanceof PlayerFragment) {
                                                        // currentFragment is skipped here and refreshed once
                                                        // after the loop.
                                                        if ((currentFragment == null) || (currentFragment != fmI)) {
                                                            ((PlayerFragment) fmI).refreshForbidden(_qkey, _answerid);
                                                        }
                                                    }
                                                }
                                            } catch (Exception ie) {
                                                debug("star error[" + i + "] e=" + ie);
                                            }
                                        }
                                        if (commentListFragment != null) {
                                            commentListFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                        if (currentFragment != null) {
                                            currentFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                    } catch (Exception e) {
                                        debug("setForbidden onCompleted error" + e);
                                    }
                                    forbiddenReadF = false;
                                }
                            });
                        }
                    } catch (Exception e) {
                        debug("setForbidden error1 e=" + e);
                        forbiddenReadF = false;
                    }
                }

                @Override
                public void onFailed(String result) {
                    _view.setEnabled(true);
                    forbiddenReadF = false;
                }
            })) {
                _view.setEnabled(false);
                forbiddenReadF = true;
            }
        } catch ( Exception e) {
            debug("setForbidden error e=" + e);
            forbiddenReadF = false;
        }
    }

    public boolean checkForbiddenReadF() {
        return forbiddenReadF;
    }

    // 非表示リスト削除
    public void removeForbidden(final View _view, final String _qkey, final String _answerid, final boolean _isAll) {
        if (_answerid == null) return;
        if (!checkForbidden(_qkey, _answerid)) return;
        try {
            forbiddenReadF = false;
            // Removal sends a null question key. Locally, _isAll clears the whole map, otherwise
            // only the plain answerid key is removed.
            if (APP.apiBahamaRemoveForbidden(mCardId, null, _answerid, _isAll, new HttpHandler() {
                @Override
                public void onCompleted(final String result) {
                    try {
                        _view.setEnabled(true);
                        debug("OK." + result);
                        final JSONObject jsonObj = new JSONObject(result);
                        if (APP.jsonStatusCheck(jsonObj) == null) {
                            debug("removeForbidden onCompleted");
                            // Clears every hidden entry, including per-item "answerid_qkey" keys.
                            if (_isAll) {
                                forbiddenMap.clear();
                            } else {
                                forbiddenMap.remove(_answerid);
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ViewParent vp = _view.getParent();
                                        // 親をRelativeLayoutとしてボタンを取得
                                        if (vp != null) {
                                            LinearLayout content = (LinearLayout) ((RelativeLayout) vp).findViewById(R.id.content);
                                            if (content != null) {
                                                Button btn1 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActOne);
                                                Button btn2 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActAll);
                                                if (btn1 != null) {
                                                    btn1.setText(getText(R.string.player_button_title_hide));
                                                }
                                                if (btn2 != null) {
                                                    btn2.setText(getText(R.string.player_button_title_hide_all));
                                                }
                                            }
                                        }
                                        FragmentManager fm = getSupportFragmentManager();
                                        debug("star fm=" + fm.getBackStackEntryCount());
                                        for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
                                            try {
                                                Fragment fmI = fm.getFragments().get(i);
                                                if (fmI instanceof PlayerFragment) {
                                                    if ((currentFragment == null) || (currentFragment != fmI)) {
                                                        ((PlayerFragment) fmI).refreshForbidden(_qkey, _answerid);
                                                    }
                                                }
                                            } catch (Exception ie) {
                                                debug("star error[" + i + "] e=" + ie);
                                            }
                                        }
                                        if (commentListFragment != null) {
                                            commentListFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                        if (currentFragment != null) {
                                            currentFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                    } catch (Exception e) {
                                        debug("setForbidden onCompleted error" + e);
                                    }
                                    forbiddenReadF = false;
                                }
                            });
                        }
                    } catch (Exception e) {
                        debug("removeForbidden error e=" + e);
                    }
                    forbiddenReadF = false;
                }

                @Override
                public void onFailed(String result) {
                    _view.setEnabled(true);
                    forbiddenReadF = false;
                }
            })) {
                _view.setEnabled(false);
                forbiddenReadF = true;
            }
        } catch ( Exception e) {
            debug("removeForbidden error e=" + e);
            forbiddenReadF = false;
        }
    }
}
