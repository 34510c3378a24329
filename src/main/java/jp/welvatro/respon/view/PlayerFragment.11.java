package jp.welvatro.respon.view;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
 * Shows incoming answer cards and keeps the small and large answer graphs in step with them. ACT
 * and APP are static and shared by every instance.
 */
public class PlayerFragment extends Fragment{
    static PlayerActivity ACT;
    static ResponApp APP;
    public View rootView = null;

    JSONObject liveUserNow = null;

    int smallBarWidth;
    int largeBarWidth;
    ArrayList<String> dispViewFlags;
    ArrayList<JSONObject> userQueue2;

    //停止用ロック
    public Boolean dispViewLockFlag;

    Boolean checkOffFlag;

    int smallGraphMax;

    static void debug(String str){
        boolean debugFlag = SharedData.DEBUG;
    }

    static private void debug2(String tag,String str){
        Log.d("Respon PlayerFragment",str);
    }

    /**
     * Builds one answer card for _userdata, updates the small and large graphs for its q1 answer,
     * and adds the card to the top of liveContent. Any exception, such as a missing JSON key or a
     * non-numeric count, is logged and ends the method. This can happen after the graphs have
     * already been updated.
     */
    public void nextAnswerCardType2_SKIP(JSONObject _userdata,boolean firstFlag){
        try{
            debug("nextAnswerCardType2 start.");

            liveUserNow = _userdata;

            debug(_userdata.toString(4));

            if(liveUserNow == null)
                return;

            if(!SharedData.mAttendEntity.has("questions"))
                return;

            JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");

            // A card without "answers" throws here and is dropped by the catch.
            JSONArray answers = liveUserNow.getJSONArray("answers");

            HashMap<String, String> answerHash = new HashMap<String, String>();

            if(answers != null){
                // Each entry is a [question id, answer] pair, and shorter entries are skipped. A
                // pair is kept when its question exists with a non-null value in questions. It is
                // also kept when the answer is "0", even for an unknown question. A repeated
                // question id keeps the last answer.
                for(int i = 0;i < answers.length();i++){
                    JSONArray tmpArray = answers.getJSONArray(i);
                    if(tmpArray != null && tmpArray.length() >= 2){
                        String no = tmpArray.getString(0);
                        String ans = tmpArray.getString(1);
                        if(no != null && ans != null){
                            if(!questions.isNull(no)) {
                                answerHash.put(no,ans);
                            }else if(ans.equals("0")){
                                answerHash.put(no,ans);
                            }
                        }
                    }
                }
            }

            LinearLayout lLayout = null;
            LinearLayout lLayout2 = null;
            int resID;

            lLayout = (LinearLayout)rootView.findViewById(R.id.graph_area);

            lLayout2 = (LinearLayout)rootView.findViewById(R.id.graph_area_large);
            if(ACT.GetCardTypeEX() != 0) {
                lLayout = (LinearLayout) rootView.findViewById(R.id.graph_area3);

                lLayout2 = (LinearLayout) rootView.findViewById(R.id.graph_area_large3);
            }

            // Only the first card slides the graph area in and measures bar widths. Later cards
            // reuse smallBarWidth, largeBarWidth and the running smallGraphMax.
            if(firstFlag) {
                if (lLayout != null) {
                    debug("open graph start.....");
                    Animation set = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up);
                    set.setFillEnabled(true);
                    lLayout.startAnimation(set);
                    lLayout.setVisibility(View.VISIBLE);

                    //バーグラフの初期化の設定
                    View gView = lLayout.findViewById(R.id.c1_graph);
                    TextView tmpView = (TextView) lLayout.findViewById(R.id.c1_sum);
                    ImageView tmpIcon = (ImageView) lLayout.findViewById(R.id.c1_icon);
                    // Resets the scale shared by all small bars.
                    smallGraphMax = 0;
                    // The usable bar length is the c1 row width minus its icon and its count
                    // label, for example 600 - 80 - 40 = 480 px. Widths are read before the row is
                    // hidden, and are 0 if the area has not been laid out yet.
                    smallBarWidth = gView.getWidth() - tmpIcon.getWidth() - tmpView.getWidth();
                    gView.setVisibility(View.GONE);

                    gView = lLayout2.findViewById(R.id.c1_graph);
                    tmpView = (TextView) lLayout2.findViewById(R.id.c1_sum);
                    tmpIcon = (ImageView) lLayout2.findViewById(R.id.c1_icon);
                    largeBarWidth = gView.getWidth() - tmpIcon.getWidth() - tmpView.getWidth();
                    gView.setVisibility(View.GONE);

                    setTapSmallGraph(lLayout);
                    setTapLargeGraph(lLayout2);
                }
            }

            // Non-admin viewers see the forbidden notice whenever at least one answer is
            // forbidden.
            if(!ACT.isAdminPlayer()) {
                TextView tv = (TextView)rootView.findViewById(R.id.forbidden_message);
                if(tv != null) {
                    if (ACT.countForbidden() > 0) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            View eachInput = null;
            int layoutId = R.layout.player_default_comment_type2;

            if(ACT.GetCardTypeEX() == 1){
                layoutId = R.layout.player_default_comment_type2_3;
            }

            Boolean foundFlag = true;
            Boolean blankFlag = true;
            String selector = "q1";

            // Non-admin viewers get a layout chosen by card type. Type 1 needs a "choice" list on
            // q1 and a non-empty q2. Other non-zero types need a non-empty q1, and type 0 needs a
            // non-empty q2. Failing the check picks a mini layout. Admins always get the default
            // layout, and foundFlag stays true.
            if(!ACT.isAdminPlayer()) {
                if (ACT.GetCardTypeEX() != 0) {
                    if (ACT.GetCardTypeEX() == 1) {
                        // getJSONObject throws when the key is absent, so a questions object
                        // without "q1" ends the whole card through the catch.
                        JSONObject qParam = questions.getJSONObject(selector);
                        if (qParam != null) {
                            if (qParam.has("choice") && !qParam.isNull("choice")) {
                                if (answerHash.containsKey("q2")) {
                                    if (answerHash.get("q2").length() <= 0) {
                                        foundFlag = false;
                                    }
                                } else {
                                    foundFlag = false;
                                }
                            } else {
                                foundFlag = false;
                            }
                        } else {
                            if (answerHash.containsKey("q1")) {
                                if (answerHash.get("q1").length() <= 0) {
                                    foundFlag = false;
                                }
                            } else {
                                foundFlag = false;
                            }
                        }
                        if (!foundFlag) {    //回答が空
                            layoutId = R.layout.player_default_comment_type2_mini2;
                        }
                    } else {
                        JSONObject qParam = questions.getJSONObject(selector);
                        if (qParam != null) {
                            if (answerHash.containsKey("q1")) {
                                if (answerHash.get("q1").length() <= 0) {
                                    foundFlag = false;
                                }
                            } else {
                                foundFlag = false;
                            }
                            if (!foundFlag) {    //回答が空
                                layoutId = R.layout.player_default_comment_type2_mini;
                            }
                        } else {
                            foundFlag = false;
                        }
                    }
                } else {
                    if (answerHash.containsKey("q2")) {
                        if (answerHash.get("q2").length() <= 0) {
                            foundFlag = false;
                        }
                    } else {
                        foundFlag = false;
                    }
                    if (!foundFlag) {    //回答が空
                        layoutId = R.layout.player_default_comment_type2_mini;
                    }
                }

                //自分の投稿
                if(ResponUtil.getJsonStringByName(_userdata, "username") != null && SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName(_userdata, "username"))){
                    layoutId = R.layout.player_my_comment_type2;
                    if(ACT.GetCardTypeEX() == 1) {
                        layoutId = R.layout.player_my_comment_type2_3;
                    }
                    foundFlag = true;
                }
            }

            eachInput = ACT.getLayoutInflater().inflate(layoutId, null);

            String tmpStr = "";

            // Returning here adds no card, and only the first-card graph setup above has run.
            LinearLayout lt = (LinearLayout)rootView.findViewById(R.id.liveContent);
            if(lt == null)
                return;

            final LinearLayout scrollWin = lt;

            TextView answer = (TextView)eachInput.findViewById(R.id.answer);
            TextView answerID = (TextView)eachInput.findViewById(R.id.answer_id);

            ImageView icon = (ImageView)eachInput.findViewById(R.id.answer_icon);
            FrameLayout control = (FrameLayout)eachInput.findViewById(R.id.control);
            ImageView breath = (ImageView)eachInput.findViewById(R.id.breath);

            TextView star_num = (TextView)eachInput.findViewById(R.id.star_num);
            ImageView star = (ImageView)eachInput.findViewById(R.id.star);

            int math_resId;
            {
                TextView tx = (TextView) eachInput.findViewById(R.id.select_text);

                // This is the default image for an unanswered card. A 0 here leaves the icon
                // untouched at both the image swap and the final reveal.
                math_resId = ACT.getResources().getIdentifier("p_num_notselected", "drawable", ACT.getPackageName());

                if(ACT.GetCardTypeEX() == 2){
                    // Type 2 cards have no number icon. Clearing math_resId keeps the icon from
                    // being swapped and from being shown again at the end.
                    icon.setVisibility(View.INVISIBLE);

                    math_resId = 0;
                } else {
                    // Only type 0 can be blank: an answer to q1 that is missing, empty or "NA"
                    // leaves blankFlag set. Types other than 0 and 2 always count as answered.
                    // Type 2 never leaves blankFlag unset, so its graph is never touched.
                    if (answerHash.containsKey("q1") && (answerHash.get("q1").length() > 0 && !answerHash.get("q1").equals("NA"))){
                        blankFlag = false;
                    } else {
                        if(ACT.GetCardTypeEX() != 0){
                            blankFlag = false;
                        }
                    }

                    if (!blankFlag) {
                        if (ACT.GetCardTypeEX() == 1) {
                            if (tx != null) {
                                tx.setText(answerHash.get("q1"));
                            }
                        }

                        if (ACT.GetCardTypeEX() != 2) {
                            if (ACT.GetCardTypeEX() == 0) {

                                // The image name comes straight from the answer, so "3" gives
                                // p_num_selected_3_tx. When no such drawable exists, getIdentifier
                                // returns 0 and the icon is left untouched.
                                math_resId = ACT.getResources().getIdentifier("p_num_selected_" + answerHash.get("q1") + "_tx", "drawable", ACT.getPackageName());

                                //存在しないIDかもしれない
                            } else {    //多肢選択型
                                // index is the position of the answer among the choices, so the
                                // third choice gives p_num_selected_3_tx. If nothing matches,
                                // index falls back to 0 and the first choice's image is used.
                                JSONObject qParam = questions.getJSONObject("q1");
                                int index = 0;
                                boolean matched = false;
                                if (qParam != null) {
                                    if (qParam.has("choice") && !qParam.isNull("choice")) {
                                        String ans = answerHash.get("q1");
                                        JSONArray tmpArray = qParam.getJSONArray("choice");

                                        debug2("", "ans = " + ans);

                                        for (int i = 0; i < tmpArray.length(); i++) {
                                            String tmpValue = tmpArray.getString(i);

                                            debug2("", "" + tmpValue);

                                            if (tmpValue == null)
                                                continue;

                                            if (ans.equals(tmpValue)) {
                                                matched = true;
                                                break;
                                            }
                                            index++;
                                        }
                                    }
                                }
                                if (!matched) {
                                    index = 0;
                                }

                                if (ACT.GetCardTypeEX() == 1) {
                                    math_resId = ACT.getResources().getIdentifier("p_num_selected_" + (index + 1) + "_tx", "drawable", ACT.getPackageName());
                                } else {
                                    math_resId = ACT.getResources().getIdentifier("p_num_selected_" + (index + 1) + "_tx", "drawable", ACT.getPackageName());
                                }
                            }
                        }
                    }
                }

                // The small bar graph changes only for an answered card, and only when the graph
                // area was found.
                if(!blankFlag && lLayout != null){
                    tmpStr = "c"+answerHash.get("q1");

                    // Type 0 maps the numeric answer to a zero-based slot: "1" gives 0, and "0"
                    // gives -1, which becomes slot 9. A non-numeric answer throws here and the
                    // card is dropped by the catch. An answer such as "-1" gives slot -2, and the
                    // bar update is skipped.
                    if(ACT.GetCardTypeEX() == 0) {
                        resID = Integer.parseInt(answerHash.get("q1")) - 1;
                        if (resID == -1)
                            resID = 9;
                    }else if(ACT.GetCardTypeEX() == 1) {
                        JSONObject qParam = questions.getJSONObject("q1");
                        resID = 0;
                        boolean matched = false;
                        if (qParam != null) {
                            if (qParam.has("choice") && !qParam.isNull("choice")) {
                                String ans = answerHash.get("q1");
                                JSONArray tmpArray = qParam.getJSONArray("choice");

                                debug2("", "ans = " + ans);

                                for (int i = 0; i < tmpArray.length(); i++) {
                                    String tmpValue = tmpArray.getString(i);

                                    debug2("", "" + tmpValue);

                                    if (tmpValue == null)
                                        continue;

                                    if (ans.equals(tmpValue)) {
                                        matched = true;
                                        break;
                                    }

                                    resID++;
                                }
                            }
                        }
                        if (!matched) {
                            resID = 0;
                        }
                        // The prefix is the choice position plus one, so the third choice gives
                        // "c3". An answer not in the list counts as the first choice.
                        tmpStr = "c"+(resID+1);
                    }else{
                        tmpStr = "";
                        resID = 0;
                    }

                    // The tenth row uses ids with prefix c0, so choice 10 is redirected to it. A
                    // type 0 answer of "10" is redirected the same way, which matches slot 9.
                    if (tmpStr.equals("c10")) {
                        tmpStr = "c0";
                    }

                    // Row ids are built from the prefix, for example c3_graph, c3_icon, c3_sum,
                    // c3_bar and c3_pop. A 0 from getIdentifier skips that part.
                    int gResID = ACT.getResources().getIdentifier(tmpStr + "_graph", "id", ACT.getPackageName());

                    // This is the scale before this vote is counted. The loop below uses it as the
                    // start point when it rescales every other row.
                    int makeMaxCnt = smallGraphMax;

                    debug("Bar graph DEB1 prefix="+tmpStr);

                    if (gResID != (int) 0 && resID >= 0) {
                        View kLayout = lLayout.findViewById(gResID);
                        if (kLayout != null) {
                            int iResID = ACT.getResources().getIdentifier(tmpStr + "_icon", "id", ACT.getPackageName());

                            if (iResID != (int) 0) {
                                ImageView iconImg = (ImageView) kLayout.findViewById(iResID);
                                // The scale never drops below 2, so the first vote draws a
                                // half-length bar. Label 0 gives start 0, count 1, max 2 and end
                                // 0.5.
                                if (smallGraphMax < 2) {
                                    smallGraphMax = 2;
                                }

                                // A slot whose aggregated q1 count is 0 is hidden instead of
                                // drawn.
                                if (ACT.getAggregatedListSum("q1", resID) > 0) {

                                    int gtxtResID = ACT.getResources().getIdentifier(tmpStr + "_sum", "id", ACT.getPackageName());
                                    float start = 0.0f, end = 0.0f;
                                    if (gtxtResID != (int) 0) {

                                        TextView txtView = (TextView) kLayout.findViewById(gtxtResID);
                                        if (txtView != null) {
                                            String strVal = txtView.getText().toString();
                                            // The running count for this row is kept only in its
                                            // sum label, so it is parsed back from the text. A
                                            // label that is not an integer throws, and the rest of
                                            // the card is dropped by the catch.
                                            int tmpIntVal = Integer.parseInt(strVal);
                                            if (tmpIntVal < 0) {
                                                tmpIntVal = 0;
                                            }
                                            if (smallGraphMax > 0) {
                                                // start is the bar's old fraction and end its new
                                                // one, both against smallGraphMax. For example,
                                                // label 3 with max 4 gives start 0.75; the count
                                                // becomes 4, the max stays 4 and end is 1.0. With
                                                // label 4 and max 4, the max grows to 5 and both
                                                // ends are 1.0, so no width animation runs.
                                                start = ((float) tmpIntVal / (float) (smallGraphMax));
                                            }

                                            tmpIntVal++;

                                            if (smallGraphMax < tmpIntVal) {
                                                smallGraphMax = tmpIntVal;
                                            }

                                            debug("Bar graph " + tmpIntVal + "/" + smallGraphMax);

                                            if (smallGraphMax > 0) {
                                                end = ((float) tmpIntVal / (float) (smallGraphMax));
                                            }

                                            txtView.setText(Integer.toString(tmpIntVal));
                                        }
                                    }

                                    int resID_bar = ACT.getResources().getIdentifier(tmpStr + "_bar", "id", ACT.getPackageName());
                                    int resID_pop = ACT.getResources().getIdentifier(tmpStr + "_pop", "id", ACT.getPackageName());
                                    int resID_sum = ACT.getResources().getIdentifier(tmpStr + "_sum", "id", ACT.getPackageName());

                                    if (resID_bar != (int) 0 && resID_pop != (int) 0 && resID_sum != (int) 0 && iResID != (int) 0) {
                                        ImageView barView = (ImageView) kLayout.findViewById(resID_bar);
                                        FrameLayout popLayoutView = (FrameLayout) kLayout.findViewById(resID_pop);
                                        TextView sumtxtView = (TextView) kLayout.findViewById(resID_sum);

                                        if (barView != null && popLayoutView != null && sumtxtView != null && iconImg != null) {

                                            // A row already on screen grows from its old fraction
                                            // and then flashes. A row shown for the first time
                                            // gets a square answer image smallBarWidth on each
                                            // side and a scale-in icon, and grows from 0.
                                            if (kLayout.getVisibility() == View.VISIBLE) {
                                                if (end != start) {
                                                    animBarGraph(start, end, barView, popLayoutView, smallBarWidth, 300);
                                                }
                                                animAlphaBarGraph(1, -1, barView, 200, 700, 1);
                                            } else {
                                                int tResID = ACT.getResources().getIdentifier("p_tx_" + answerHash.get("q1"), "drawable", ACT.getPackageName());
                                                if (tResID != (int) 0) {
                                                    Bitmap b = BitmapFactory.decodeResource(ACT.getResources(), tResID);
                                                    Bitmap bit2 = Bitmap.createScaledBitmap(b, smallBarWidth, smallBarWidth, false);
                                                    // createScaledBitmap can return the source itself
                                                    // when no scaling is needed. The source is therefore
                                                    // recycled only when a new bitmap came back.
                                                    if (b != bit2) b.recycle();
                                                    BitmapDrawable bd2 = new BitmapDrawable(ACT.getResources(), bit2);
                                                    bd2.setTileModeX(Shader.TileMode.CLAMP);
                                                    bd2.setTileModeY(Shader.TileMode.CLAMP);

                                                    bd2.setLevel(100);
                                                    setBackgroundEX(barView, bd2);
                                                }

                                                Animation set = AnimationUtils.loadAnimation(ACT, R.anim.scalein_xy);
                                                set.setFillEnabled(true);
                                                iconImg.setAnimation(set);

                                                kLayout.setVisibility(View.VISIBLE);
                                                animBarGraph(0, end, barView, popLayoutView, smallBarWidth, 300);
                                                animAlphaBarGraph(1, -1, barView, 200, 700, 1);
                                            }

                                            debug2("", "set g");

                                            // The large graph is rebuilt for q1 first. If it is on
                                            // screen, the matching bar and the pie slice whose
                                            // title equals the raw answer then flash.
                                            setGraphLargeEX(lLayout2, "q1");

                                            if (lLayout2 != null) {
                                                if (lLayout2.getVisibility() == View.VISIBLE) {
                                                    // resID now holds a view id. The slot index is not
                                                    // used after this point.
                                                    resID = ACT.getResources().getIdentifier(tmpStr + "_bar", "id", ACT.getPackageName());
                                                    ImageView bar = (ImageView) lLayout2.findViewById(resID);
                                                    animAlphaBarGraph(1, -1, bar, 200, 700, 1);

                                                    PieGraph graph = (PieGraph) lLayout2.findViewById(R.id.pieGraph);
                                                    if (graph != null) {
                                                        PieSlice tmpSlice = null;
                                                        ArrayList<PieSlice> slices = graph.getSlices();
                                                        for (int i = 0; i < slices.size(); i++) {
                                                            tmpSlice = slices.get(i);
                                                            if (tmpSlice.getTitle().equals(answerHash.get("q1"))) {
                                                                animAlphaPieGraph(1, -1, graph, tmpSlice, 200, 1500, 1);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    kLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    //毎回同じものを更新しなくていい
                    String oldStr = "";
                    // Rows c1 to c12, with the tenth row named c0 as above. Every visible row
                    // other than the one just voted is rescaled from count/old max to count/new
                    // max. For example, a row holding 2 shrinks from 0.5 to 0.4 when the max grows
                    // from 4 to 5.
                    for(int i = 1;i <= 12;i++){
                        oldStr = "c"+i;
                        if(i == 10)
                            oldStr = "c0";
                        if(!tmpStr.equals(oldStr)){
                            gResID = ACT.getResources().getIdentifier(oldStr+"_graph", "id", ACT.getPackageName());
                            if(gResID != 0){
                                View graphView = lLayout.findViewById(gResID);
                                if (graphView != null) {
                                    if (graphView.getVisibility() == View.VISIBLE) {
                                        int gtxtResID = ACT.getResources().getIdentifier(oldStr + "_sum", "id", ACT.getPackageName());
                                        if (gtxtResID != (int) 0) {
                                            TextView txtView = (TextView) graphView.findViewById(gtxtResID);
                                            if (txtView != null) {
                                                int cCount = Integer.parseInt(txtView.getText().toString());
                                                if (cCount < 0) {
                                                    cCount = 0;
                                                }
                                                float tmpStart = 0.0f;
                                                if (makeMaxCnt > 0) {
                                                    tmpStart = ((float) cCount / (float) (makeMaxCnt));
                                                }

                                                int resID_bar = ACT.getResources().getIdentifier(oldStr + "_bar", "id", ACT.getPackageName());
                                                int resID_pop = ACT.getResources().getIdentifier(oldStr + "_pop", "id", ACT.getPackageName());

                                                if (resID_bar != (int) 0 && resID_pop != (int) 0) {
                                                    ImageView barView = (ImageView) graphView.findViewById(resID_bar);
                                                    FrameLayout popLayoutView = (FrameLayout) graphView.findViewById(resID_pop);
                                                    if (barView != null && popLayoutView != null && txtView != null) {
                                                        float end = (float) cCount / (float) (smallGraphMax);

                                                        animBarGraph(tmpStart, end, barView, popLayoutView, smallBarWidth, 200);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                }
            }

            // The number image is swapped while hidden and revealed only after the card is added
            // below.
            if(icon != null && math_resId != 0){
                icon.getDrawable().setCallback(null);
                icon.setImageResource(math_resId);
                icon.setVisibility(View.INVISIBLE);
            }

            String answer_id = ResponUtil.getJsonStringByName(_userdata, "answerid");
            if(answer_id != null){
                // For non-admin viewers, a forbidden answer under either question is not added at
                // all, although the graph counts above are already updated. Admins get the card
                // restyled as hidden.
                if(ACT.checkForbidden("q1",answer_id)
                        || ACT.checkForbidden("q2",answer_id)){
                    LinearLayout comment = (LinearLayout)eachInput.findViewById(R.id.comment);
                    if(!ACT.isAdminPlayer()){
                        return;
                    }else {
                        Resources res = APP.getResources();

                        comment.getBackground().setCallback(null);

                        comment.setBackgroundResource(R.drawable.player_entity_forbidden_bg);

                        if(answer != null) {
                            answer.getBackground().setCallback(null);
                            answer.setBackgroundResource(R.drawable.default_border_bottom_hidden);
                            // Pads by 6 dp rounded to pixels. At density 2.0 the top and sides get
                            // 12 px and the bottom gets (int)(12.5 * 2) = 25 px.
                            int pad = (int)((ACT.getResources().getDisplayMetrics().density * 6)+0.5f);
                            answer.setPadding(pad, pad, pad, (int)(((ACT.getResources().getDisplayMetrics().density * 6)+0.5f)*2));
                            // Dark mode uses the hidden text colour for the answer and all name
                            // labels. Otherwise only the answer changes colour.
                            if(checkDarkMode()){
                                answer.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                            }else {
                                answer.setTextColor(res.getColor(R.color.asPlayerCardTextColor));
                            }

                            if (checkDarkMode()) {
                                TextView sId = (TextView) eachInput.findViewById(R.id.studentId);
                                if (sId != null) {
                                    sId.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                TextView slash = (TextView)eachInput.findViewById(R.id.disp_slash);
                                if (slash != null) {
                                    slash.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                TextView dName = (TextView)eachInput.findViewById(R.id.displayName);
                                if(dName != null) {
                                    dName.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                TextView dnAdmin = (TextView) eachInput.findViewById(R.id.displayName);
                                if (dnAdmin != null) {
                                    dnAdmin.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }

                                TextView selTx = (TextView) eachInput.findViewById(R.id.select_text);
                                if (selTx != null) {
                                    selTx.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                            }
                        }


                        if(answerID != null){
                            answerID.getBackground().setCallback(null);
                            answerID.setBackgroundResource(R.drawable.yellow_border_bottom_hidden);
                        }
                        if(breath != null) {
                            breath.getDrawable().setCallback(null);
                            breath.setImageResource(R.drawable.p_triangle_comment_close);
                        }

                    }
                }
            }

            // Type 2 shows the q1 answer as its text, and every other type shows q2.
            if(ACT.GetCardTypeEX() != 2) {
                selector = "q2";
            }
            if(foundFlag){
                if(answer != null) {
                    if(answerHash.containsKey(selector)){
                        String messageStr = answerHash.get(selector);
                        answer.setText(messageStr);
                        answer.setLinkTextColor(Color.parseColor("#00aaff"));
                            final TextView txtAnswer = answer;
                            final View mainView = eachInput;
                            answer.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                // The cut runs once, on the first layout of the answer text.
                                private boolean mIsPassedOnce = false;
                                private static final int MAX_LINES = 4;
                                private static final String REPLACER = "…";

                                @Override
                                public void onGlobalLayout() {
                                    if (mIsPassedOnce)
                                        return;

                                    if (txtAnswer.getLineCount() > MAX_LINES) {
                                        // getLineEnd(3) is the offset just past the fourth line,
                                        // and one more character is dropped to make room for the
                                        // ellipsis. For example, an offset of 120 keeps the first
                                        // 119 characters plus "…".
                                        int lineEndIndex = txtAnswer.getLayout().getLineEnd(MAX_LINES - 1);
                                        // In case of too short characters per line,
                                        // this handling is essential not to fall in infinite loop.
                                        if (!mIsPassedOnce) {
                                            --lineEndIndex;
                                        }

                                        CharSequence originalText = txtAnswer.getText();
                                        CharSequence trimmedText = originalText.subSequence(0,
                                                mIsPassedOnce && isTooShortToReplace(originalText, lineEndIndex) ? --lineEndIndex : lineEndIndex) + REPLACER;

                                        txtAnswer.setText(trimmedText);
                                        // Links and the tap handler are attached here only when
                                        // the text was cut. Type 2 cards pass q1 to
                                        // setTapAnswersB, and other types pass q2.
                                        if(ACT.GetCardTypeEX() == 2) {
                                            LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
                                                @Override
                                                public void onLinkClicked(String url) {
                                                    PlayerFragment.debug("リンククリック:"+url);
                                                }

                                                @Override
                                                public void onClicked() {
                                                    setTapAnswersB(mainView, "q1", _userdata);
                                                }
                                            });

                                        }else {
                                            LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
                                                @Override
                                                public void onLinkClicked(String url) {
                                                    PlayerFragment.debug("リンククリック:"+url);
                                                }

                                                @Override
                                                public void onClicked() {
                                                    setTapAnswersB(mainView, "q2", _userdata);
                                                }
                                            });
                                        }
                                        mIsPassedOnce = true;
                                    } else {
                                        mIsPassedOnce = true;
                                    }
                                }

                                private boolean isTooShortToReplace(CharSequence text, int lineEndIndex) {
                                    if (mIsPassedOnce)
                                        return false;

                                    String lastChar = String.valueOf(text.charAt(lineEndIndex));
                                    return REPLACER.equals(lastChar) || isAnASCII(lastChar);
                                }

                                // The regular expression to check if the string consists of only ASCII
                                private boolean isAnASCII(String text) {
                                    if (mIsPassedOnce)
                                        return false;

                                    return Pattern.compile("^[\\p{ASCII}]$").matcher(text).find();
                                }

                            });
                    }else{
                        answer.setText("");
                    }
                    // The answer stays hidden until the card is in the list and is shown again
                    // near the end of this method.
                    answer.setVisibility(View.INVISIBLE);
                    answer.invalidate();
                }
            }
            if(breath != null) {
                breath.setVisibility(View.INVISIBLE);
            }

            if(star_num != null){
                int num = 0;
                if(ResponUtil.getJsonStringByName(_userdata, "answerid") != null) {
                    eachInput.setTag(ResponUtil.getJsonStringByName(_userdata, "answerid"));
                    num = ACT.getGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata, "answerid"));
                    star_num.setText(Integer.toString(num));
                }else{
                    star_num.setText("0");
                }

                if(star != null){
                    int mnum = ACT.getMyGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata, "answerid"));

                    star.getDrawable().setCallback(null);
                    if(mnum > 0){
                        star.setImageResource(R.drawable.p_star_self_onbaloon);
                    }else{
                        star.setImageResource(R.drawable.p_star_other_onbaloon);
                    }
                    // The star count is plain when there are no stars. It uses the own-star colour
                    // when the viewer has starred the answer, and another colour otherwise.
                    if(num > 0){
                        Resources resources = APP.getResources();
                        if(mnum > 0){
                            star_num.setTextColor(resources.getColor(R.color.asPlayerStarTextColorMy));
                        }else {
                            star_num.setTextColor(resources.getColor(R.color.asPlayerStarTextColor2));
                        }
                    }else{
                        star_num.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
                    }
                }
            }

            if(ResponUtil.getJsonStringByName(_userdata, "order") != null){
                answerID.setText(ResponUtil.getJsonStringByName(_userdata, "order"));
            }else{
                answerID.setText("");
            }

            if(foundFlag){
                setTapAnswers(eachInput,selector,_userdata);
            }else{
                setTapAnswers(eachInput, selector, _userdata);
            }

            answerID.setVisibility(View.INVISIBLE);

            if(control != null) {
                control.setVisibility(View.INVISIBLE);
            }

            {
                // Names are filled only for admin viewers or the viewer's own post. The card must
                // also carry a "userdata" object.
                if(ACT.isAdminPlayer() || layoutId == R.layout.player_my_comment_type2 || layoutId == R.layout.player_my_comment_type2_3) {
                    if (_userdata.has("userdata") && !_userdata.isNull("userdata")) {

                        JSONObject userdata = _userdata.getJSONObject("userdata");

                        View user_control = eachInput.findViewById(R.id.user_control);

                        TextView studentId = (TextView) eachInput.findViewById(R.id.studentId);
                        TextView displayName = (TextView) eachInput.findViewById(R.id.displayName);

                        user_control.setVisibility(View.VISIBLE);

                        Boolean idChk = true;
                        Boolean isAdmin = true;
                        Boolean isSame = true;

                        TextView slash = (TextView) eachInput.findViewById(R.id.disp_slash);

                        // With one account, admins show no id or name (idChk is false). The
                        // viewer's own post then shows the fixed own-comment name, with the id
                        // untouched and the slash hidden. With more accounts, admins see the real
                        // student id and name. Non-admins see an empty id, the "you" name and no
                        // slash.
                        if (SharedData.mCurrentAccountNum == 1) {
                            if (ACT.isAdminPlayer()) {
                                idChk = false;

                                if (slash != null) {
                                    slash.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                idChk = true;
                            }
                            isAdmin = false;
                            if (layoutId == R.layout.player_my_comment_type2 || layoutId == R.layout.player_my_comment_type2_3) {
                                isSame = false;

                                if (slash != null) {
                                    slash.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                isSame = true;
                            }
                        } else {
                            idChk = true;
                            isSame = true;

                            if (ACT.isAdminPlayer()) {
                                isAdmin = true;
                            } else {
                                isAdmin = false;
                                //隠せ
                                if (slash != null) {
                                    slash.setVisibility(View.GONE);
                                }
                            }
                        }
                        if (idChk) {
                            if(studentId != null && ResponUtil.getJsonStringByName(userdata, "studentId") != null && isSame) {
                                if (isAdmin) {
                                    studentId.setText(ResponUtil.getJsonStringByName(userdata, "studentId"));
                                } else {
                                    studentId.setText("");
                                }
                            }

                            if(displayName != null) {
                                // Japanese uses displayName and other languages use displayNameEn.
                                // If that field is missing, the label keeps its layout text.
                                if (SharedData.isJapanese()) {
                                    if (ResponUtil.getJsonStringByName(userdata, "displayName") != null) {
                                        if (isSame) {
                                            if (isAdmin) {
                                                displayName.setText(ResponUtil.getJsonStringByName(userdata, "displayName"));
                                            } else {
                                                displayName.setText(getText(R.string.player_user_name_you).toString());
                                            }
                                        }else{
                                            displayName.setText(getText(R.string.player_my_comment_name).toString());
                                        }
                                    }
                                } else {
                                    if (ResponUtil.getJsonStringByName(userdata, "displayNameEn") != null) {
                                        if (isSame) {
                                            if (isAdmin) {
                                                displayName.setText(ResponUtil.getJsonStringByName(userdata, "displayNameEn"));
                                            } else {
                                                displayName.setText(getText(R.string.player_user_name_you).toString());
                                            }
                                        }else{
                                            displayName.setText(getText(R.string.player_my_comment_name).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

            {
                ViewTreeObserver vto = eachInput.getViewTreeObserver();
                final View mainView = eachInput;

                // Runs once after the card's first layout. It moves the card from the end of
                // liveContent to index 0, turns bouncing back on and releases the lock set below.
                // It then checks which cards are off screen.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        removeGlobalOnLayoutListener(mainView, this);
                        ((BounceScrollView) rootView.findViewById(R.id.scrollview)).setBounceMode(true);
                        scrollWin.removeView(mainView);
                        scrollWin.addView(mainView, 0);

                        dispViewLockFlag = false;

                        checkOffFlag = true;
                        setScrollEventCallNo(1);
                        checkOutScreenView();

                    }
                });

            }
            // The card is added at the end and moved to the top by the listener above once it is
            // laid out.
            scrollWin.addView(eachInput);

            // Index 0 in both lists matches the card's final place at the top of liveContent.
            dispViewFlags.add(0,(String)"0");
            userQueue2.add(0,_userdata);

            // The lock and the disabled bounce hold from here until the listener above runs. That
            // happens on the layout pass after this method returns.
            dispViewLockFlag = true;	//フレームワークにおいてはここでロック
            BounceScrollView sView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            sView.setBounceMode(false);


            // Parts hidden earlier are shown now that the card is in the list. The icon is shown
            // only when an image was set.
            if(icon != null && math_resId != 0){
                icon.setVisibility(View.VISIBLE);
            }

            if(answerID != null)
                answerID.setVisibility(View.VISIBLE);

            if(answer != null)
                answer.setVisibility(View.VISIBLE);

            if(control != null) {
                control.setVisibility(View.VISIBLE);
            }

            if(breath != null) {
                breath.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
            debug("nextAnswerCardType2 error e="+e);
        }
    }
}
