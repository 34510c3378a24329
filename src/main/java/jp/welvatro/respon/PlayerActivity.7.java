package jp.welvatro.respon;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements ASDialogFragment.OnASDialogListener {
    AppCompatActivity ACT;
    ResponApp APP;
    Handler mHandler;

    int mode; // 本体playerの状態（4:再生中, 5:一時停止）
    int liveCommentMode;            // コメント再生状態（4:再生中, 5:一時停止）
    int viewMode; // コンテンツを現在表示中の場合のmode
    View bottomActionBarView;

    Timer liveCommentTimer;        // liveCommentTimer
    Timer liveCommentScrollTimer;    // liveCommentScrollTimer

    Boolean pausePlayerFlag;            // 本体player一時ポーズフラグ
    Boolean pausePlayerFlag2;            // 本体player一時ポーズ済みフラグ

    /**
     * Keyed by question id. The outer list is indexed by choice position, and each inner list
     * holds the answers for that choice.
     */
    HashMap<String, ArrayList<ArrayList<JSONObject>>> aggregatedMap;            // questionid毎、選択肢毎の回答リスト
    ArrayList<JSONObject> commentQueue;
    int commentQueueCount;    // コメント表示用に使用
    int commentQueueCountBase;        // 新着コメント数表示用
    HashMap<String, JSONObject> starQueue;                // answerid毎のいいね情報（by）
    String mCardId; // 各コンテンツのカードID

    int mMyStarsTotal; // 自分のいいね総数
    int mMyStarsGrant; // 自分が付けたいいね数

    View commentRootView;
    boolean commentPlayerTimer1STF;
    int commentListViewMode;

    boolean starNetStatF;
    /**
     * Deadline in epoch milliseconds until which star requests count as in progress.
     */
    long starNetTime;

    int scrollViewCheckWait_Main;

    public int getAggregatedListSum(String _questionid) {

        // Path lengths 0 and 1 always take the unfiltered count. Length 2 does too, but only when
        // viewMode is 4. Everything else goes through the pairwise filter.
        if (SharedData.mEntryAnswer == null
                || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(_questionid)) {
                ArrayList<ArrayList<JSONObject>> qlist = aggregatedMap.get(_questionid); // multi全部分
                if (qlist.size() > 0) {
                    ArrayList<JSONObject> tmpaggregatedList = qlist.get(0); // multi1部分
                    return tmpaggregatedList.size();
                }
            }
        } else {
            int _cardtype = GetCardType();
            HashMap<String, JSONObject> _before = new HashMap<String, JSONObject>();

            // mEntryAnswer is read as a flat path of pairs: question id, then the chosen value.
            // For example ["q1","A","q2","B","q3"] filters by q1=A, then q2=B, and ends on q3 with
            // no choice. Each pair narrows _before, a set of answers keyed by answerid.
            for (int _ccnt = 0; _ccnt < SharedData.mEntryAnswer.length(); _ccnt += 2) {
                try {
                    HashMap<String, JSONObject> _after = new HashMap<String, JSONObject>();

                    // 前の要素を確認（今どこの要素を見るかを決定）
                    String _beforeQuestion = SharedData.mEntryAnswer.getString(_ccnt);
                    String _beforeChoice = null;
                    if (_ccnt + 1 < SharedData.mEntryAnswer.length()) _beforeChoice = SharedData.mEntryAnswer.getString(_ccnt + 1);

                    JSONObject beforeQuestionJson = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(_beforeQuestion);
                    HashMap<String, String> choiceIndexMap = new HashMap<String, String>();
                    if (!beforeQuestionJson.isNull("choice")) {
                        JSONArray _targetQuestionChoices = beforeQuestionJson.getJSONArray("choice");
                        for (int cNum = 0; cNum < _targetQuestionChoices.length(); cNum++) {
                            String _ch = _targetQuestionChoices.getString(cNum);
                            if (_ch != null) choiceIndexMap.put(_ch, Integer.toString(cNum));
                        }
                        // Card type 2 gets one extra slot past the named choices. With 3 choices,
                        // the value "3" selects list index 3.
                        if (_cardtype == 2) {
                            choiceIndexMap.put(Integer.toString(_targetQuestionChoices.length()), Integer.toString(_targetQuestionChoices.length()));
                        }
                    }
                    // 前の要素からanswerのHashMap配置
                    if (aggregatedMap.containsKey(_beforeQuestion)) {
                        if (_beforeChoice != null) {    // 選択肢が指定されている場合
                            ArrayList<ArrayList<JSONObject>> allanswerlist = aggregatedMap.get(_beforeQuestion);

                            // The choice text is mapped to its position in the question's "choice"
                            // array. For example, choices ["A","B","C"] give "B" -> list index 1.
                            // A value that is not in the map makes parseInt(null) throw
                            // NumberFormatException. The catch below logs it and skips only this
                            // pair, so _before stays unchanged.
                            int key = Integer.parseInt(choiceIndexMap.get(_beforeChoice));        // keyでListindexを決める
                            if (key < 0) continue;
                            ArrayList<JSONObject> tmpaggregatedList = allanswerlist.get(key);    // multi1部分
                            for (int aCount = 0; aCount < tmpaggregatedList.size(); aCount++) {    // 取得した列の項目数分
                                JSONObject tmpanswer = tmpaggregatedList.get(aCount);    // 1つの回答
                                // The first pair seeds the set. Every later pair keeps only
                                // answerids already in the set. If the first question is missing
                                // from aggregatedMap, the set stays empty and the result is 0.
                                if (_ccnt == 0) {    // 最初の条件では絞り込み元を作る
                                    _before.put(ResponUtil.getJsonStringByName(tmpanswer, "answerid"), tmpanswer);
                                } else            // 以降は前の条件に含まれる回答のみ残す
                                {
                                    if (_before.containsKey(ResponUtil.getJsonStringByName(tmpanswer, "answerid"))) _after.put(ResponUtil.getJsonStringByName(tmpanswer, "answerid"), tmpanswer);
                                }
                            }
                            // On the first pair _after is still empty, so _before must keep the
                            // seed and not be replaced.
                            if (_ccnt != 0) _before = _after;
                        } else {
                            // A trailing question with no choice keeps a previous answer if it
                            // appears under any of that question's choice lists.
                            ArrayList<ArrayList<JSONObject>> allanswerlist = aggregatedMap.get(_beforeQuestion);
                            for (int sCount = 0; sCount < allanswerlist.size(); sCount++) {
                                ArrayList<JSONObject> tmpaggregatedList = allanswerlist.get(sCount);    // multi1部分
                                for (int aCount = 0; aCount < tmpaggregatedList.size(); aCount++) {
                                    JSONObject tmpanswer = tmpaggregatedList.get(aCount);
                                    if (_before.containsKey(ResponUtil.getJsonStringByName(tmpanswer, "answerid"))) _after.put(ResponUtil.getJsonStringByName(tmpanswer, "answerid"), tmpanswer);
                                }
                            }
                            _before = _after;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e);
                }
            }
            // The count uses only list index 0 of the target question, matched against the
            // narrowed set of answerids.
            if (aggregatedMap.containsKey(_questionid)) {

                ArrayList<ArrayList<JSONObject>> qlist = aggregatedMap.get(_questionid); // multi全部分
                if (qlist.size() > 0) {
                    ArrayList<JSONObject> tmpaggregatedList = qlist.get(0); // multi1部分,つまりindex=0固定
                    ArrayList<JSONObject> _present = new ArrayList<JSONObject>();


                    for (int aCount = 0; aCount < tmpaggregatedList.size(); aCount++) {
                        JSONObject tmpanswer = tmpaggregatedList.get(aCount);
                        if (_before.containsKey(ResponUtil.getJsonStringByName(tmpanswer, "answerid"))) _present.add(tmpanswer);
                    }
                    return _present.size();
                }
            }

        }
        return 0;
    }

    /**
     * Counts every entry in "by". The result is 0 when the answer is unknown, "by" is missing or
     * null, or reading fails.
     */
    public int getGrantStarOnAnswer(final String answerid2) {
        int v = 0;
        try {
            if (starQueue.containsKey(answerid2)) {
                JSONObject obj = starQueue.get(answerid2);
                if (obj.has("by") && !obj.isNull("by")) {
                    JSONArray a = obj.getJSONArray("by");
                    if (a.length() > 0) v = a.length();
                }
            }

        } catch (Exception e) {

        }
        return v;
    }

    /**
     * Counts only the "by" entries whose username equals SharedData.mWelvatroUserId2. A failure
     * partway through keeps the count reached so far.
     */
    public int getMyGrantStarOnAnswer(final String answerid2) {
        int v = 0;
        try {
            if (starQueue.containsKey(answerid2)) {
                JSONObject obj = starQueue.get(answerid2);
                if (obj.has("by") && !obj.isNull("by")) {
                    JSONArray a = obj.getJSONArray("by");
                    if (a.length() > 0) {
                        v = 0;
                        // リストから自分のいいねトータルを確認
                        try {
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o = a.getJSONObject(i);
                                if (o != null && o.has("username")) {
                                    String name = ResponUtil.getJsonStringByName(o, "username");
                                    if (name != null && name.equals(SharedData.mWelvatroUserId2)) v++;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

        } catch (Exception e) {

        }
        return v;
    }

    public int getMyStarTotal() {
        return mMyStarsTotal;
    }

    public int getMyStarGrant() {
        return mMyStarsGrant;
    }

    public boolean checkStarNetStat() {
        boolean res = starNetStatF;
        // For 5 s after a request starts this reports busy, whatever starNetStatF says. After that
        // it reports the flag alone.
        if (starNetTime > System.currentTimeMillis()) {
            res = true;
        } else {
            res = starNetStatF;
        }
        return res;
    }

    public boolean grantStar(String answerid, final View _starControl) {
        // Granting needs at least one unused star. For example, total 3 with 3 granted returns
        // false and sends no request.
        if (mMyStarsTotal - mMyStarsGrant < 1) return false;
        boolean res = false;
        try {
            debug("grantStar answerId=" + answerid);
            HttpHandler req = new HttpHandler() {
                public void onCompleted(String resid) {
                    try {
                        // The busy flag is cleared and the control re-enabled before the reply is
                        // parsed. Error statuses and parse failures still unlock the control.
                        starNetStatF = false;
                        setClickDisbled(_starControl, false);
                        JSONObject j = new JSONObject(resid);
                        if (APP.jsonStatusCheck(j) == null) {
                            debug("grantStar onCompleted");

                            // The limit is checked again here because the counts can change
                            // between sending the request and getting the reply.
                            if (mMyStarsGrant < mMyStarsTotal) {
                                mMyStarsGrant++;
                                if (_starControl != null) {
                                    // いいねの表示を更新する

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int idx = ((LinearLayout) _starControl).getChildCount();
                                                {
                                                    if (mMyStarsGrant <= idx) {
                                                        // Granted stars are dimmed from the end of the row.
                                                        // With 5 children and mMyStarsGrant now 2, child 3
                                                        // is set to alpha 80.
                                                        View v = ((LinearLayout) _starControl).getChildAt(idx - mMyStarsGrant);
                                                        if (v instanceof ImageView) {
                                                            final int d = 80;
                                                            setAlphaEX((ImageView) v, d);
                                                            v.invalidate();
                                                        }
                                                    }
                                                }
                                            } catch (Exception ee) {
                                                debug("grantStar onCompleted error" + ee);
                                            }
                                        }
                                    });

                                }
                                setStarList_Counter();
                            }
                        }
                    } catch (Exception e) {
                        setClickDisbled(_starControl, false);
                        starNetStatF = false;
                    }
                }

                public void onFailed(String code) {
                    setClickDisbled(_starControl, false);
                    starNetStatF = false;
                }
            };
            // The control is locked and marked busy only when the request was actually issued.
            if (APP.apiBahamaGrantStar(mCardId, answerid, req)) {
                setClickDisbled(_starControl, true);
                starNetStatF = true;
                // 5秒間は通信中として扱う
                starNetTime = System.currentTimeMillis() + 5000;
            }
        } catch (Exception e) {
            res = false;
            starNetStatF = false;
        }
        return res;
    }

    public boolean removeStar(String answerid, final View _starControl) {
        // Removing needs at least one granted star.
        if (mMyStarsGrant < 1) return false;
        boolean res = false;
        try {
            debug("removeStar answerId=" + answerid);
            HttpHandler req = new HttpHandler() {
                public void onCompleted(String resid) {
                    try {
                        starNetStatF = false;
                        setClickDisbled(_starControl, false);
                        JSONObject j = new JSONObject(resid);
                        if (APP.jsonStatusCheck(j) == null) {
                            debug("removeStar onCompleted");

                            // This keeps mMyStarsGrant from going below 0 if replies arrive after
                            // the count has already dropped.
                            if (mMyStarsGrant >= 1) {
                                mMyStarsGrant--;
                                if (_starControl != null) {
                                    // いいねを消してアニメーションを表示する
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int idx = ((LinearLayout) _starControl).getChildCount();

                                                if (mMyStarsGrant < idx) {
                                                    // off用だから＋１個ずれたところを選ばなきゃね
                                                    View v = ((LinearLayout) _starControl).getChildAt(idx - mMyStarsGrant - 1);
                                                    if (v instanceof ImageView) {
                                                        // いいねアニメーションを追加
                                                        AnimationSet animationSet = new AnimationSet(true);
                                                        Animation animScaleIn = AnimationUtils.loadAnimation(ACT, R.anim.scalein_xy_star);
                                                        animScaleIn.setFillAfter(false);
                                                        animScaleIn.setFillEnabled(false);
                                                        v.startAnimation(animScaleIn);

                                                        final int d = 255;
                                                        setAlphaEX((ImageView) v, d);
                                                        v.invalidate();
                                                    }
                                                }
                                            } catch (Exception ee) {
                                                debug("removeStar onCompleted error" + ee);
                                            }
                                        }
                                    });

                                }
                                setStarList_Counter();
                            }
                        }
                    } catch (Exception e) {
                        setClickDisbled(_starControl, false);
                        starNetStatF = false;
                    }
                }

                public void onFailed(String code) {
                    setClickDisbled(_starControl, false);
                    starNetStatF = false;
                }
            };
            if (APP.apiBahamaRemoveStar(mCardId, answerid, req)) {
                setClickDisbled(_starControl, true);
                starNetStatF = true;
                // 5秒間は通信中として扱う
                starNetTime = System.currentTimeMillis() + 5000;
            }
        } catch (Exception e) {
            res = false;
            starNetStatF = false;
        }
        return res;
    }

    /**
     * The control's tag is expected to be a JSONObject. A null view or any other tag is ignored
     * without effect.
     */
    public void setClickDisbled(View v, boolean flag) {
        try {
            ((JSONObject) v.getTag()).put("disabled", flag);
        } catch (Exception e) {
        }
    }

    public void openAggregated(String _qname, boolean _backF) {
        debug("openAggregated " + _qname);

        // The pop happens before the null check, so it runs even when _qname is null.
        if (viewMode == 4) {
            // プレイヤーから付属のFragmentへアクセスする場合,
            // まずFragmentをバックして親Fragmentに戻す。
            getSupportFragmentManager().popBackStack();
        }
        if (_qname == null) return;
        // A back navigation or a path shorter than one pair starts a new path. Otherwise the
        // question is appended and waits for its choice.
        if (_backF || SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2) {
            SharedData.mEntryAnswer = new JSONArray();
            SharedData.mEntryAnswer.put(_qname);
        } else {
            SharedData.mEntryAnswer.put(_qname);
        }
        openFragment(R.layout.fragment_player_aggregated);
        invalidateOptionsMenu();

        dispStarListButton(false);
        debug2("", "pausePlayerFlag1?" + viewMode + "," + pausePlayerFlag2);
        // pausePlayerFlag2 marks that the first overlay already recorded the player state.
        // pausePlayerFlag then holds whether the player was playing at that moment, and later
        // overlays do not overwrite it. Both fields must be non-null, because the comparison
        // unboxes them.
        if (pausePlayerFlag2 == false) {
            pausePlayerFlag2 = true;
            pausePlayerFlag = false;
            if (mode == 4) {
                pausePlayerFlag = true;
                pausePlayer();
            }
        } else if (mode == 4) {
            pausePlayer();
        }

        if (SharedData.mEntryAnswer != null) {
            debug("openAggregated stack=" + SharedData.mEntryAnswer.length());
        }
    }

    public void openAggregatedRefine(String _qname, String answerid) {
        if (_qname == null) return;
        // answerid becomes the choice element for the question pushed by openAggregated, so
        // mEntryAnswer must already exist.
        SharedData.mEntryAnswer.put(answerid);
        openFragment(R.layout.fragment_player_aggregated_refine);
        dispStarListButton(false);
        invalidateOptionsMenu();

        debug2("", "pausePlayerFlag2?" + viewMode + "," + pausePlayerFlag2);
        if (pausePlayerFlag2 == false) {
            pausePlayerFlag2 = true;
            pausePlayerFlag = false;
            if (mode == 4) {
                pausePlayerFlag = true;
                pausePlayer();
            }
        } else if (mode == 4) {
            pausePlayer();
        }

        if (SharedData.mEntryAnswer != null) {
            debug("openAggregatedRefine stack=" + SharedData.mEntryAnswer.length());
        }
    }

    public void openCommentList(final String _qname) {

        if (viewMode == 4) {
            // プレイヤーから付属のFragmentへアクセスする場合,まずFragmentをバックして親Fragmentに戻す。
            getSupportFragmentManager().popBackStack();
        }
        if (_qname == null) return;
        // Everything after the back-stack pop runs 100 ms later on mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A path of at least one full pair is kept and extended. Anything shorter starts
                // over with this question.
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() >= 2) {
                    SharedData.mEntryAnswer.put(_qname);
                } else {
                    SharedData.mEntryAnswer = new JSONArray();
                    SharedData.mEntryAnswer.put(_qname);
                }

                debug2("", "CHECK openCommentList!");

                commentListViewMode = 0;
                scrollViewCheckWait_Main = 1;
                openFragment(R.layout.fragment_player_comment_list);

                if (bottomActionBarView != null) {
                    removeActionBarView();    // 以前のフッタービューを削除
                }
                bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player_bottom, null);
                if (bottomActionBarView != null) {    // コメントのフートバー配置
                    {
                        // commentQueueCountBase holds the total count and commentQueueCount holds
                        // the viewed count. The new-comment display uses both.
                        commentQueueCountBase = getAggregationTotal();

                        debug2("", "********** getAggregationViewCount() C=" + getAggregationViewCount());
                        commentQueueCount = getAggregationViewCount();

                        // 一時的にviewModeを5にして件数表示を更新する
                        int mode_old = viewMode;
                        viewMode = 5;
                        refreshEntryCount();
                        viewMode = mode_old;

                    }

                }
                setActionBarView(bottomActionBarView);

                debug2("", "pausePlayerFlag3?" + viewMode + "," + mode + "," + pausePlayerFlag2);

                if (pausePlayerFlag2 == false) {
                    pausePlayerFlag2 = true;
                    pausePlayerFlag = false;
                    if (mode == 4) {
                        pausePlayerFlag = true;
                        pausePlayer();
                        debug2("", "set");
                    }
                } else if (mode == 4) {
                    pausePlayer();
                }

                if (SharedData.mEntryAnswer != null) {
                    debug("openCommentList stack=" + SharedData.mEntryAnswer.length());
                }
            }
        }, 100);
    }

    ///////////////////////////////////////////////
    // 回答種別・回答形式でコンテンツを表示するクラスを分岐させる
    ///////////////////////////////////////////////
    public void openAnswers(String questionid, JSONObject choice) {
        Log.d("", "_qname=" + questionid + "," + choice + "," + viewMode);
        if (questionid == null) return;
        // 適切なコンテンツを表示する
        if (choice != null && !choice.has("dummy")) {

            // viewMode 0 starts a new path [questionid, choice], and viewMode 5 appends the choice
            // to the current path. Any other viewMode does nothing.
            if (viewMode == 0 || viewMode == 5) {
                if (viewMode == 0) {
                    SharedData.mEntryAnswer = new JSONArray();
                    SharedData.mEntryAnswer.put(questionid);
                    SharedData.mEntryAnswer.put(choice);
                    try {
                        debug(choice.toString(4));
                    } catch (Exception e) {
                    }
                } else {
                    SharedData.mEntryAnswer.put(choice);
                }

                int ty = GetCardType();
                if (ty == 2) {
                    dispStarListButton(false);
                    openFragment(R.layout.fragment_player_answers_type2);
                } else if (ty == 3 || ty == 6 || ty == 4) {
                    dispStarListButton(false);

                    // フラグを見て表示を分岐する
                    int type3 = getCardTypeEX_T3();
                    if (type3 == 1) {
                        // 複数種別
                        openFragment(R.layout.fragment_player_answers_type3_multi);
                    } else {
                        // 単一種別
                        openFragment(R.layout.fragment_player_answers);
                    }
                }
                debug("openAnswers mode=" + mode);
                debug2("", "pausePlayerFlag4?" + pausePlayerFlag2);
                if (pausePlayerFlag2 == false) {
                    pausePlayerFlag2 = true;
                    pausePlayerFlag = false;
                    if (mode == 4) {
                        pausePlayerFlag = true;
                        pausePlayer();
                    }
                } else if (mode == 4) {
                    pausePlayer();
                }
                // The comment player is paused together with the main player whenever answers are
                // shown.
                if (liveCommentMode == 4) {
                    pauseCommentPlayer();
                }
            }
        }
    }

    public void openAnswers2() {
        // The same pause rules as openAnswers apply here, but mEntryAnswer is left unchanged.
        if (viewMode == 0 || viewMode == 5) {

            dispStarListButton(false);
            openFragment(R.layout.fragment_player_big_icon);
            debug("openAnswers mode=" + mode);
            debug2("", "pausePlayerFlag4?" + pausePlayerFlag2);
            if (pausePlayerFlag2 == false) {
                pausePlayerFlag2 = true;
                pausePlayerFlag = false;
                if (mode == 4) {
                    pausePlayerFlag = true;
                    pausePlayer();
                }
            } else if (mode == 4) {
                pausePlayer();
            }
            if (liveCommentMode == 4) {
                pauseCommentPlayer();
            }
        }
    }

    // question listview
    //////////////////////////////////////////////////////////////
    public void openQuestions() {
        // Questions open only from viewMode 0.
        if (viewMode == 0) {
            dispStarListButton(false);
            debug2("", "openQuestions");
            openFragment(R.layout.fragment_player_questions);
            invalidateOptionsMenu();
            debug("openQuestions mode=" + mode);
            debug2("", "pausePlayerFlag5?" + pausePlayerFlag2);
            if (pausePlayerFlag2 == false) {
                pausePlayerFlag2 = true;
                pausePlayerFlag = false;
                if (mode == 4) {
                    pausePlayerFlag = true;
                    pausePlayer();
                }
            } else if (mode == 4) {
                pausePlayer();
            }

        }
    }

    public void pausePlayer() {
        debug2("", "pause Player...");
        debug("pausePlayer ");
        // Only the playing state 4 moves to 5. Any other mode is left as it is.
        if (mode == 4) {
            mode = 5;
        }
    }

    public void startCommentPlayer(String questionId, View rootView) {
        debug("startCommentPlayer mode=" + liveCommentMode + " qname=" + questionId);
        debug2("", "startCommentPlayer mode=" + liveCommentMode + " qname=" + questionId);
        // Only states 3, 6 and 5 can start. State 3 reloads the queue. States 6 and 5 reuse the
        // existing commentQueue, which must not be null.
        if (liveCommentMode == 3 || liveCommentMode == 6 || liveCommentMode == 5) {
            if (liveCommentMode == 3) {
                debug("startCommentPlayer DEB1_1");
                commentQueue = getAggregatedList_CommentView(questionId);
                if (commentQueue == null) {
                    commentQueue = new ArrayList<JSONObject>();
                    debug2("", "comment null");
                }
            }
            debug2("", "  count=" + commentQueue.size());
            commentQueueCountBase = commentQueue.size();
            commentQueueCountBase = getAggregationTotal();
            commentQueueCount = getAggregationViewCount();
            debug2("", "********** getAggregationViewCount() D=" + getAggregationViewCount());
            commentPlayerTimer1STF = true;

            debug("startCommentPlayer DEB2 list_size=" + commentQueue.size());
            // commentRootView is replaced and the timers started only when there is at least one
            // comment.
            if (commentQueue.size() > 0) {
                debug("startCommentPlayer DEB3");
                commentRootView = rootView;
                playCommentPlayer();
            }
        }
    }

    /**
     * コメントタイマースレッド開始
     */
    public void playCommentPlayer() {
        debug("playCommentPlayer");
        debug2("", "playCommentPlayer.......");

        // An empty queue leaves the timers and liveCommentMode untouched.
        if (commentQueue.size() <= 0) return;

        // タイマースタート
        try {
            // Any earlier timers are cancelled first so a restart does not run two sets at once.
            // Before the first start they are null, and the catch absorbs that.
            liveCommentTimer.cancel();
            liveCommentTimer = null;
            liveCommentScrollTimer.cancel();
            liveCommentScrollTimer = null;
        } catch (Exception e) {
        }

        debug("Start liveCommentTimer play.");

        liveCommentTimer = new Timer();
        // One comment step every 1200 ms, starting at once. The scroll timer ticks every 100 ms
        // after a 100 ms delay. Both tasks run on java.util.Timer threads, not the UI thread.
        liveCommentTimer.schedule(new commentPlayerTimerTask(commentRootView), 0, 1200);

        liveCommentScrollTimer = new Timer();
        liveCommentScrollTimer.schedule(new commentPlayerTimerTask2(commentRootView), 100, 100);

        // The state is set to playing only after both timers are scheduled.
        liveCommentMode = 4;

        refreshEntryCount();
    }

    public void pauseCommentPlayer() {
        debug2("", "pauseCommentPlayer()");
        debug("pauseCommentPlayer ");
        // Only the playing state 4 moves to 5. The timers keep running.
        if (liveCommentMode == 4) {
            liveCommentMode = 5;
        }
    }

}
