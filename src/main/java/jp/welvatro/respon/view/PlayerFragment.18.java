package jp.welvatro.respon.view;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.LinkUtils;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

    /**
     * Updates the per-question graphs and free-text views of the player screen from one live
     * user's answer card.
     */
    public class PlayerFragment extends Fragment {

/////////リソース//////////////////////////////////////////////////////////////////////////////////

        static PlayerActivity ACT = null;               //アクティビティ
        /**
         * Both static fields are shared by every instance and must be assigned before
         * nextAnswerCardType3_Count runs.
         */
        static ResponApp APP = null;                    //アプリ本体

//////////変数/////////////////////////////////////////////////////////////////////////////////////

        static boolean T3_COMMENT_BUTTON_SWITCH;        //Type3の投票コメントボタンonoffスイッチ
        static int[] colorTBL = {
                0xfff54067,
                0xffffba00,
                0xff00beea,
                0xff98d000,
                0xfff54067,
                0xffffba00,
                0xff00beea,
                0xff98d000,
                0xfff54067,
                0xffffba00,
                0xff00beea,
                0xff98d000,
                0xfff54067,
                0xffffba00,
                0xff00beea,
                0xff98d000,
                0xffff0000,
                0xffff0000};                //選択肢の色


        public View rootView = null;

        JSONObject liveUserNow = null;      //現在取得のライブユーザー

        /////////////////////////////////////////////////////////////////////////////////
        // 新規回答取得->UI更新
        /////////////////////////////////////////////////////////////////////////////////
        public void nextAnswerCardType3_Count(JSONObject now, boolean bMyOwn) {
            try {
                debug("nextAnswerCardType3 start." + bMyOwn);
                if (now == null) {
                    return;
                }

                if (SharedData.mAttendEntity.has("questions") == false) {
                    return;
                }
                JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
                JSONArray answers = now.getJSONArray("answers");
                // Stored only after the answers array has been read. If "answers" is missing,
                // getJSONArray throws, the outer catch ends the update, and the previous live user
                // is kept.
                liveUserNow = now;
                if (questions == null) {
                    return;
                }

                for (int index = 0; index < questions.names().length(); index++) {
                    // A failure on one question is logged and the loop moves on, so the other
                    // questions are still updated.
                    try {
                        String q_id = questions.names().getString(index); //q_id

                        if (q_id == null) {
                            continue;
                        }
                        JSONObject q = questions.getJSONObject(q_id);
                        if (q == null) {
                            continue;
                        }

                        //questionlistを設定して選択肢を更新
                        int resourceId;

                        FrameLayout f = null;
                        // Views are looked up by name as "<q_id>_area", "<q_id>_graph" and
                        // "<q_id>_freetext". An id of 0 means no such resource exists, and that
                        // part of the card is skipped.
                        resourceId = ACT.getResources().getIdentifier(
                                q_id + "_area", "id", ACT.getPackageName());
                        if (resourceId != 0) {
                            f = rootView.findViewById(resourceId);
                        }

                        //解答を集計
                        HashMap<String, String> map = new HashMap<>();
                        if (answers != null) {
                            for (int index2 = 0; index2 < answers.length(); index2++) {
                                JSONArray ans = answers.getJSONArray(index2);
                                if (ans == null) {
                                    continue;
                                }
                                // Each answer entry is read as [question id, answer, ...]. Entries
                                // with fewer than two items are skipped.
                                if (ans.length() < 2) {
                                    continue;
                                }
                                String q_id2 = ans.getString(0);
                                String ans2 = ans.getString(1);
                                if (q_id2 == null || ans2 == null) {
                                    continue;
                                }
                                // Answers for question ids missing from the attend entity are
                                // ignored.
                                if (questions.isNull(q_id2)) {
                                    continue;
                                }
                                //ここで解答を読む
                                if (ACT.getChoiceType(q_id2) == 1) { //選択肢
                                    //すでにある
                                    if (map.containsKey(q_id2)) {
                                        String val = map.get(q_id2);
                                        JSONArray v = new JSONArray(val);
                                        v.put(ans2); //解答を追加する
                                        String val2 = v.toString();
                                        map.put(q_id2, val2);
                                    } else {
                                        //ひとつ以上の選択肢
                                        JSONArray v = new JSONArray();
                                        v.put(ans2);
                                        String val2 = v.toString();
                                        map.put(q_id2, val2);
                                    }
                                } else {
                                    map.put(q_id2, ans2);
                                }
                            }
                        }

                        //選択肢を取得
                        if (q.has("choice") && q.isNull("choice") == false) {
                            // Choice-type 1 may carry several answers per question; each one is
                            // counted against its own slice.
                            if (ACT.getChoiceType(q_id) == 1) { // 選択肢あり
                                //選択肢の名称とindexを関連づける
                                HashMap<String, String> cmap = new HashMap<>();
                                JSONArray choice = q.getJSONArray("choice");
                                for (int c = 0; c < choice.length(); c++) {
                                    String name = choice.getString(c);
                                    if (name != null) {
                                        cmap.put(name, Integer.toString(c));
                                    }
                                }

                                //グラフの準備
                                resourceId = ACT.getResources().getIdentifier(
                                        q_id + "_graph", "id", ACT.getPackageName());
                                if (resourceId != 0) {
                                    PieGraph graph = rootView.findViewById(resourceId);
                                    if (graph != null) {
                                        if (map.containsKey(q_id)) {
                                            JSONArray u_ans = null;
                                            try {
                                                u_ans = new JSONArray(map.get(q_id));
                                            } catch (Exception e) {
                                                u_ans = null;
                                            }
                                            graph.setGraphMode(1);

                                            for (int c = 0; c < u_ans.length(); c++) {
                                                String user_answer = u_ans.get(c).toString();
                                                Log.d("", "u_ans = " + c + "," + u_ans.get(c).toString());

                                                boolean bFlag = false;
                                                ArrayList<PieSlice> plices = graph.getSlices();
                                                for (int slices = 0; slices < plices.size(); slices++) {
                                                    PieSlice slice = plices.get(slices);
                                                    String nameText = slice.getTitle();
                                                    if (nameText.equals("" + user_answer)) {
                                                        // Every matching answer raises the goal value, but
                                                        // the current value is raised only for the user's
                                                        // own answer.
                                                        float aValue = slice.getGoalValue();
                                                        aValue += 1.0f;
                                                        slice.setGoalValue(aValue);
                                                        if (bMyOwn) {
                                                            float val = slice.getValue();
                                                            val += 1.0f;
                                                            slice.setValue(val);
                                                        }
                                                        bFlag = true;
                                                        break;
                                                    }
                                                }
                                                // No slice exists yet for this answer. One is
                                                // created only when the answer is one of the
                                                // question's choices; other answers are not drawn.
                                                if (bFlag == false) {
                                                    String user_answer2 = u_ans.get(c).toString();
                                                    //選択肢にあるので追加する
                                                    if (cmap.containsKey(user_answer2)) {
                                                        int choiceSpan = Integer.parseInt(cmap.get(user_answer2));

                                                        PieSlice slice = new PieSlice();
                                                        slice.setSelectedColor(Color.parseColor("#FFFFFE"));
                                                        slice.setTitle(user_answer2);

                                                        // 色指定
                                                        slice.setColor(colorTBL[choiceSpan]);

                                                        // id
                                                        slice.setIndexID(choiceSpan);

                                                        // A new slice starts at 1. Its current value starts
                                                        // at 1 only for the user's own answer.
                                                        slice.setGoalValue(1.0f);
                                                        if (bMyOwn) {
                                                            slice.setValue(1.0f);
                                                        }
                                                        ArrayList<PieSlice> lst = graph.getSlices();
                                                        if (lst != null && lst.size() > 0) {
                                                            int ix = 0;
                                                            for (int i = 0; i < lst.size(); i++) {
                                                                PieSlice lc = lst.get(i);
                                                                int indexId = Integer.parseInt(cmap.get(lc.getTitle()));

                                                                // Slices are kept sorted by choice index: the new
                                                                // slice goes before the first existing slice with a
                                                                // larger index. With slices for choices 0 and 3, a
                                                                // new choice 2 is inserted at position 1. Every
                                                                // existing slice title must be a choice name, or
                                                                // parseInt fails and the catch below drops the rest
                                                                // of this question's update.
                                                                if (choiceSpan < indexId) {
                                                                    break;
                                                                }
                                                                ix++;
                                                            }
                                                            lst.add(ix, slice);
                                                        } else {
                                                            graph.addSlice(slice);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else { //その他の選択肢タイプ
                                //選択肢の名称とindexを関連づける
                                HashMap<String, String> cmap = new HashMap<>();
                                JSONArray choice = q.getJSONArray("choice");
                                for (int c = 0; c < choice.length(); c++) {
                                    String name = choice.getString(c);
                                    if (name != null) {
                                        cmap.put(name, Integer.toString(c));
                                    }
                                }

                                //グラフの準備
                                resourceId = ACT.getResources().getIdentifier(
                                        q_id + "_graph", "id", ACT.getPackageName());
                                if (resourceId != 0) {
                                    PieGraph graph = rootView.findViewById(resourceId);
                                    // For other choice types the map holds one answer string,
                                    // which is counted at most once.
                                    if (graph != null && map.containsKey(q_id)) {
                                        boolean bFlag = false;
                                        ArrayList<PieSlice> plices = graph.getSlices();
                                        for (int slices = 0; slices < plices.size(); slices++) {
                                            PieSlice slice = plices.get(slices);
                                            // Slices are matched to answers by title, which is the
                                            // choice name.
                                            if (slice.getTitle().equals(map.get(q_id))) {
                                                float aValue = slice.getGoalValue();
                                                aValue += 1.0f;
                                                slice.setGoalValue(aValue);
                                                if (bMyOwn) {
                                                    float val = slice.getValue();
                                                    val += 1.0f;
                                                    slice.setValue(val);
                                                }
                                                bFlag = true;
                                                break;
                                            }
                                        }
                                        // No slice exists yet, so one is added only for an answer
                                        // that names a choice.
                                        if (bFlag == false) {
                                            String user_answer = map.get(q_id);
                                            //選択肢にあるので追加する
                                            if (cmap.containsKey(user_answer)) {
                                                int choiceSpan = Integer.parseInt(cmap.get(user_answer));

                                                PieSlice slice = new PieSlice();
                                                slice.setSelectedColor(Color.parseColor("#FFFFFE"));
                                                slice.setTitle(user_answer);

                                                // 背景画像指定
                                                int drawableId = ACT.getResources().getIdentifier(
                                                        "p_tx_" + (choiceSpan + 1), "drawable", ACT.getPackageName());
                                                if (drawableId != 0) {
                                                    slice.setBackground(drawableId);
                                                }

                                                slice.setGoalValue(1.0f);
                                                if (bMyOwn) {
                                                    slice.setValue(1.0f);
                                                }
                                                ArrayList<PieSlice> lst = graph.getSlices();
                                                // With no slices yet, the slice is simply appended;
                                                // otherwise it is inserted in choice order, as in
                                                // the branch above.
                                                if (lst != null && lst.size() > 0) {
                                                    int ix = 0;
                                                    for (int i = 0; i < lst.size(); i++) {
                                                        PieSlice lc = lst.get(i);
                                                        int indexId = Integer.parseInt(cmap.get(lc.getTitle()));

                                                        if (choiceSpan < indexId) {
                                                            break;
                                                        }
                                                        ix++;
                                                    }
                                                    lst.add(ix, slice);
                                                } else {
                                                    graph.addSlice(slice);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            //フリーコメントを更新
                            resourceId = ACT.getResources().getIdentifier(
                                    q_id + "_freetext", "id", ACT.getPackageName());
                            if (resourceId != 0) {
                                TextView tv = (TextView) rootView.findViewById(resourceId);
                                if (tv != null) {
                                    // Admin players still see forbidden answers, marked with the
                                    // forbidden background. Their text colour depends on dark
                                    // mode.
                                    if (ACT.isAdminPlayer() == true) {
                                        Resources resources = APP.getResources();
                                        boolean flag = ACT.checkForbidden(q_id, ResponUtil.getJsonStringByName(now, "answerid"));
                                        if (flag) {
                                            f.setBackgroundResource(R.drawable.player_entity_forbidden_bg);
                                            if (checkDarkMode()) {
                                                tv.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                                            } else {
                                                tv.setTextColor(resources.getColor(R.color.asPlayerCardTextColor));
                                            }
                                        } else {
                                            f.setBackgroundResource(R.drawable.player_entity_bg);
                                            tv.setTextColor(resources.getColor(R.color.asPlayerCardTextColor));
                                        }

                                        //ボタンイベント登録
                                        if (T3_COMMENT_BUTTON_SWITCH) {
                                            setTapAnswers(f, q_id, now);
                                        } else {
                                            setTapCommentList(f, q_id);
                                        }
                                    } else {
                                        //ほんのり表示の場合は回答表示しない
                                        boolean flag = ACT.checkForbidden(q_id, ResponUtil.getJsonStringByName(now, "answerid"));
                                        if (flag == true) {
                                            // Forbidden answers are hidden from non-admin players.
                                            // The continue skips the rest of this question, so the
                                            // text, tap handler and visibility stay as they were.
                                            continue;
                                        }

                                        //ボタンイベント登録
                                        if (T3_COMMENT_BUTTON_SWITCH) {
                                            setTapAnswers(f, q_id, now);
                                        } else {
                                            setTapCommentList(f, q_id);
                                        }
                                    }

                                    //フリーコメント回答を表示
                                    if (map.containsKey(q_id)) {
                                        tv.setText(map.get(q_id));
                                        // An empty answer shows the same placeholder as a missing
                                        // answer.
                                        if (map.get(q_id).equals("")) { //ないのとおなじ
                                            tv.setText(getText(R.string.player_freetext_none));
                                        }
                                        final TextView freeText = tv;
                                        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                            private static final String REPLACER = "…";
                                            private static final int MAX_LINES = 6;
                                            private boolean mIsPassedOnce = false;

                                            @Override
                                            public void onGlobalLayout() {
                                                if (mIsPassedOnce) return;

                                                // Shows at most six lines. Links are applied again
                                                // after the text is replaced, because setText
                                                // discards the earlier link spans.
                                                if (freeText.getLineCount() > MAX_LINES) {
                                                    // 「…」引き算する前の位置
                                                    int indexBeforeCalculating = freeText.getLayout().getLineEnd(MAX_LINES - 1);
                                                    // 「…」引き算する位置
                                                    int indexInCalculating = mIsPassedOnce ? indexBeforeCalculating : indexBeforeCalculating - 1;

                                                    CharSequence truncatedWithReplacer = freeText.getText().subSequence(
                                                            0,
                                                            mIsPassedOnce && isTooShortToReplace(freeText.getText(), indexBeforeCalculating) ?
                                                                    indexInCalculating - REPLACER.length() :
                                                                    indexInCalculating) + REPLACER;
                                                    // 置換した文字列を設定する
                                                    freeText.setText(truncatedWithReplacer);

                                                    // リンクの部分を再度処理
                                                    LinkUtils.autoLink(freeText, new LinkUtils.OnClickListener() {
                                                        @Override
                                                        public void onClicked() {
                                                            // リンク以外クリック
                                                        }

                                                        @Override
                                                        public void onLinkClicked(String url) {
                                                            debug("リンククリック:" + url);
                                                        }
                                                    });
                                                    //一度修正
                                                    mIsPassedOnce = true;
                                                } else {
                                                    mIsPassedOnce = true;
                                                }
                                            }

                                            private boolean isTooShortToReplace(CharSequence fullText, int breakIndex) {
                                                if (mIsPassedOnce) return false;

                                                String lastLetter = String.valueOf(fullText.charAt(breakIndex));
                                                if (REPLACER.equals(lastLetter)) return true;
                                                return isAnASCII(lastLetter);
                                            }

                                            private boolean isAnASCII(String characters) {
                                                if (mIsPassedOnce) return false;

                                                return Pattern.compile("^[\\p{ASCII}]$").matcher(characters).find();
                                            }
                                        };
                                        freeText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                                    } else { //回答がない
                                        //ダミー回答かどうかを調べる
                                        String str_dummy = null;
                                        try {
                                            // getString throws when the "dummy" key is absent,
                                            // which leaves str_dummy null. A dummy card keeps its
                                            // current text and is only greyed.
                                            str_dummy = now.getString("dummy");
                                        } catch (Exception e) {

                                        }
                                        //ダミー回答でない場合
                                        if (str_dummy == null) {
                                            tv.setText(getText(R.string.player_freetext_none));
                                        }
                                        //文字色を灰色に設定
                                        tv.setTextColor(Color.parseColor("#888888"));
                                    }

                                    //表示
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        debug("nextAnswerCardType3 error[" + index + "] e=" + e);
                    }
                }
            } catch (Exception e) {
                // Errors before the question loop, such as a missing "answers" array, end the
                // whole update and are only logged.
                debug("nextAnswerCardType3 error e=" + e);
            }
        }

    /**
     * The theme is passed as null, so theme attributes in the drawable are not resolved.
     */
    public Drawable getResourcesEX(Resources resources, int id) {
        return ResourcesCompat.getDrawable(resources, id, null);
    }

        public void setBackgroundEX(View target, Drawable drawable) {
            target.setBackground(drawable);
        }

        public void setAlphaEX(ImageView target, int value) {
            target.setImageAlpha(value);
        }

    public void removeGlobalOnLayoutListener(View fview, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
            fview.getViewTreeObserver().removeOnGlobalLayoutListener(
                    layoutListener);
        }

    }
