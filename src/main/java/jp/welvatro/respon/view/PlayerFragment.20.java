package jp.welvatro.respon.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.HashMap;
import java.util.TimerTask;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

// Player screen: shows the answers of the live session as graphs.
public class PlayerFragment extends Fragment {

    /**
     * This field is static, so every instance of the fragment shares it. It must be set before any
     * graph update runs.
     */
    static PlayerActivity ACT;

    /**
     * The timer task posts through this handler, so it must be assigned before the task first
     * runs.
     */
    Handler mHandler = null;

    public View rootView = null;
    JSONObject liveUserNow = null;

    int smallGraphMax;
    int smallBarWidth;

    // Timer task that redraws the line graph and the correlation graph when they have new data.
    public class lineGraphTimerTask_TYPE0 extends TimerTask {
        public void run() {
            // mHandler.post runs the task on the UI thread.
            mHandler.post( new Runnable() {
                public void run() {
                    LineGraph2 lineGraph2 = (LineGraph2)rootView.findViewById(R.id.lineGraph);
                    if(lineGraph2.checkGraph()){
                        // invalidate makes LineGraph2 redraw the line graph on its canvas.
                        lineGraph2.invalidate();
                    }

                    LineGraph3 correlationGraph = (LineGraph3)rootView.findViewById(R.id.correlationGraph);
                    if(correlationGraph.checkGraph()){
                        correlationGraph.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Adds the answer of the given live user to the small bar graph.
     *
     * @param obj         the live user's data, holding its "answers"
     * @param isFirstTime whether the size of the small bar graph is to be measured first
     */
    public void nextAnswerCardType2_addGraph(JSONObject obj, boolean isFirstTime) {

        try {
            debug("nextAnswerCardType2 start.");
            debug2("", "nextAnswerCardType2 start.");
            // The user is stored before any check, so it stays set even when the method returns
            // early.
            this.liveUserNow = obj;

            debug(liveUserNow.toString(4));

            if (liveUserNow == null)
                return;

            if (!SharedData.mAttendEntity.has("questions"))
                return;

            JSONObject questionObject = SharedData.mAttendEntity.getJSONObject("questions");
            JSONArray answerJSON = liveUserNow.getJSONArray("answers");

            HashMap<String, String> answer = new HashMap<String, String>();

            if (answerJSON != null) {
                // each answer is a pair [item, answer]
                for (int nP = 0; nP < answerJSON.length(); nP++) {
                    JSONArray one = answerJSON.getJSONArray(nP);
                    if (one == null || one.length() < 2)
                        continue;

                    String item = one.getString(0);
                    String ans = one.getString(1);
                    debug2("", "answer=" + nP + ":" + item + "," + ans);

                    if (item != null && ans != null) {
                        // When the question has no entry for this item, only the answer "0" is
                        // kept. Items with an entry keep any answer.
                        if (questionObject.isNull(item)) {
                            if (ans.equals("0"))
                                answer.put(item, ans);
                        } else {
                            answer.put(item, ans);
                        }
                    }
                }
            }
            // Card type 0 draws into graph_area and other types into graph_area3. Type 2 has no
            // bar graph, so it neither measures nor draws.
            int nTmp = ACT.GetCardTypeEX() == 0 ? R.id.graph_area : R.id.graph_area3;
            LinearLayout graphArea = (LinearLayout) rootView.findViewById(nTmp);
            if (ACT.GetCardTypeEX() == 2)
                graphArea = null;

            if (isFirstTime) {

                if (graphArea != null) {
                    // (1.5) measure the size of the small bar graph
                    debug("open graph start.....");
                    View one = graphArea.findViewById(R.id.c1_graph);
                    TextView sum = (TextView) graphArea.findViewById(R.id.c1_sum);
                    ImageView icon = (ImageView) graphArea.findViewById(R.id.c1_icon);
                    // width left for the bar: the row minus its icon and its count
                    smallBarWidth = one.getWidth() - icon.getWidth() - sum.getWidth();
                    // c1 is hidden after measuring so that, like the other parts, it only appears
                    // through step (5) once it gets an answer.
                    one.setVisibility(android.view.View.GONE);
                }
            }

            LayoutInflater inflater = ACT.getLayoutInflater();
            int nType = ACT.GetCardTypeEX();

            int nLayoutID = R.layout.player_default_comment_type2;

            if(nType == 1)
                nLayoutID = R.layout.player_default_comment_type2_3;

            inflater.inflate(nLayoutID, null);


            LinearLayout liveContentLayout = (LinearLayout) rootView.findViewById(R.id.liveContent);
            if (liveContentLayout != null) {
                String AnswerPlaneName1 = "p_num_notselected";
                ACT.getResources().getIdentifier(AnswerPlaneName1, "drawable", ACT.getPackageName());


                // (2) find the graph part for the answer and update its bar graph
                // 2-2 :the result layout holds used and unused parts.
                //		search the right part for the answer and let it appear. (show)
                //		hidden ones stay as they are.

                boolean bHitType2 = false;

                // Type 2 never updates the bar graph. Type 0 only updates it for a non-empty q1
                // that is not "NA". Any other type always updates it.
                if (ACT.GetCardTypeEX() == 2)
                {
                    bHitType2 = false;
                } else if (answer.containsKey("q1") && answer.get("q1").length() > 0 && !answer.get("q1").equals("NA")) {
                    bHitType2 = true;
                } else if (ACT.GetCardTypeEX() != 0) {
                    bHitType2 = true;
                }

                if (bHitType2 && graphArea != null) {

                    int index = 0;
                    String cX = "";

                    if (ACT.GetCardTypeEX() == 0) {

                        // In card type 0, answers "1" to "9" map to index 0 to 8 and "0" maps to
                        // index 9, so q1 "3" gives index 2 and part c3, while q1 "0" gives index 9
                        // and part c0. A non-numeric q1 throws and ends the update through the
                        // catch below.
                        index = Integer.parseInt(answer.get("q1"));//0~9
                        index -= 1;
                        if (index == -1)
                            index = 9;
                        cX = "c" + answer.get("q1");
                    }
                    else if(ACT.GetCardTypeEX() == 1)
                    {
                        JSONArray choiceArray = null;

                        JSONObject object = questionObject.getJSONObject("q1");
                        if (object != null && object.has("choice") && !object.isNull("choice")) {

                            String ans = answer.get("q1");
                            choiceArray = object.getJSONArray("choice");
                            debug2("", "ans = " + ans);

                            // The index is the position of the answer in the choice list. With
                            // choices ["A","B","C"] and answer "B", index is 1 and the part is c2.
                            // If no choice matches, index stays 0 and part c1 is used.
                            for (int nC = 0; nC < choiceArray.length(); nC++) {
                                String choiceRel = choiceArray.getString(nC);
                                debug2("", "" + choiceRel);

                                if (choiceRel != null) {

                                    if (ans.equals(choiceRel)) {
                                        index = nC;
                                        break;
                                    }
                                }
                            }
                        }
                        cX = "c" + (index + 1);
                    }
                    debug2("", index + "," + cX);

                    // answer 10 is shown in the c0 part
                    if (cX.equals("c10"))
                    {
                        cX = "c0";
                    }

                    int idParent = 0;
                    if (!cX.equals("")) {
                        if (cX.equals("c10")) {
                            idParent = ACT.getResources().getIdentifier("c" + 0 + "_graph", "id", ACT.getPackageName());
                        } else {
                            idParent = ACT.getResources().getIdentifier(cX + "_graph", "id", ACT.getPackageName());
                        }
                    }
                    debug("Bar graph DEB1 prefix=" + cX);

                    debug2("", "Bar graph DEB1 prefix=" + cX + "," + idParent + "," + index);

                    if (idParent == 0 || index < 0)
                        return;


                    //1-1 :if the answer does not relate to any part, stop
                    //1-2 :search the part for the answer

                    View c_x_graph = (View) graphArea.findViewById(idParent);// LinearLayout

                    debug2("", "view?");

                    if (c_x_graph == null)
                        return;

                    int cIconResId = ACT.getResources().getIdentifier(cX + "_icon", "id", ACT.getPackageName());
                    if(ACT.GetCardTypeEX()==1 && cX.equals("c0")){
                    }
                    debug2("", "icon?" + cIconResId);

                    if (cIconResId == 0)
                        return;

                    int cSumResId = 0;


                    //(3).
                    ImageView c_x_icon = ((ImageView) c_x_graph.findViewById(cIconResId));


                    // (2.5) the maximum is at least 2
                    if (smallGraphMax < 2)
                        smallGraphMax = 2;


                    int ansCount = ACT.getAggregatedListSum("q1", index);
                    debug2("", "index=" + index + "," + ansCount + "/" + smallGraphMax);

                    // The bar part is touched only while the count for this index is above zero.
                    if (ansCount > 0) {
                        if (cX.equals("c10")) {
                            cSumResId = ACT.getResources().getIdentifier("c" + 0 + "_sum", "id", ACT.getPackageName());
                        } else {
                            cSumResId = ACT.getResources().getIdentifier(cX + "_sum", "id", ACT.getPackageName());
                        }
                        debug2("", "cSumResId = " + cSumResId);
                        if (cSumResId != 0) {
                            TextView c_sum = (TextView) c_x_graph.findViewById(cSumResId);
                            if (c_sum != null) {
                                debug2("", "c_sum!=null");
                                // The count is read back from the text shown in the view. Text
                                // that is not a number throws, and a negative value is raised to 0
                                // before the new answer is added.
                                int txt = Integer.parseInt(c_sum.getText().toString());
                                if (txt < 0)
                                    txt = 0;

                                txt += 1;

                                // smallGraphMax grows to the largest count shown so far and never
                                // shrinks here.
                                if (smallGraphMax < txt)
                                    smallGraphMax = txt;

                                debug("Bar graph " + txt + "/" + smallGraphMax);

                                c_sum.setText(Integer.toString(txt));
                            }
                        }

                        //(4)
                        // bar, popup, sum and icon
                        int c_x_barRes = ACT.getResources().getIdentifier(cX + "_bar", "id", ACT.getPackageName());
                        int c_x_popRes = ACT.getResources().getIdentifier(cX + "_pop", "id", ACT.getPackageName());
                        int c_x_sumRes = ACT.getResources().getIdentifier(cX + "_sum", "id", ACT.getPackageName());

                        // Every id must resolve, otherwise nothing in the part is changed.
                        if (c_x_barRes == 0 || c_x_popRes == 0 || c_x_sumRes == 0 || cIconResId == 0) {
                            return;

                        }

                        ImageView c_x_bar = (ImageView) c_x_graph.findViewById(c_x_barRes);
                        FrameLayout c_x_popup = (FrameLayout) c_x_graph.findViewById(c_x_popRes);
                        TextView c_x_sum = (TextView) c_x_graph.findViewById(c_x_sumRes);


                        if (c_x_bar == null || c_x_popup == null || c_x_sum == null || c_x_icon == null)
                            return;
                        // bar, popup, sum and icon
                        if (c_x_graph.getVisibility() == View.VISIBLE) {

                        } else {

                            // (5) the part stays hidden until its first answer arrives; set up its bar then

                            String AnswerPlaneName = "p_tx_" + answer.get("q1");
                            int AnswerPlaneRes = ACT.getResources().getIdentifier(AnswerPlaneName, "drawable", ACT.getPackageName());
                            if (AnswerPlaneRes != 0) {
                                Bitmap bmTemp = BitmapFactory.decodeResource(ACT.getResources(), AnswerPlaneRes);

                                // The bar image is scaled to a square whose side is smallBarWidth.
                                // A width of 0 or less makes createScaledBitmap throw, which skips
                                // the rest of the update. The source is only recycled when a new
                                // bitmap came back, because the returned one may be the same
                                // object.
                                Bitmap bmp2 = Bitmap.createScaledBitmap(bmTemp, smallBarWidth, smallBarWidth, false);
                                if (bmTemp != bmp2)
                                    bmTemp.recycle();
                                bmTemp = bmp2;
                                bmp2 = null;

                                BitmapDrawable bd = new BitmapDrawable(ACT.getResources(), bmTemp);
                                bd.setTileModeX(Shader.TileMode.CLAMP);
                                bd.setTileModeY(Shader.TileMode.CLAMP);

                                bd.setLevel(100);

                                setBackgroundEX(c_x_bar, bd);
                            }

                            // (5-2) show the graph part
                            c_x_graph.setVisibility(View.VISIBLE);

                        }
                    }

                }

            }
        } catch (Exception error) {
            // Any failure ends the update at that point. Changes already made stay, such as a
            // count that was already raised.
            error.printStackTrace();
            debug("nextAnswerCardType2 error e=" + error);
        }

    }

    int getScrollViewHeight() {
        // This is a fixed height and is not measured from the content.
        return (4000 + 86);
    }
}
