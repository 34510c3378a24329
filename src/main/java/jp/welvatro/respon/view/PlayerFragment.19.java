package jp.welvatro.respon.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import java.util.Timer;
import java.util.TimerTask;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerFragment extends Fragment {

    static PlayerActivity ACT;
    static ResponApp APP;
    public View rootView = null;
    int layoutId;
    Boolean graphL_btnF;
    Timer lineTimer;
    int seekBarNo;
    int tostSelectID;
    int changeBtnMode;

    public class lineGraphTimerTask_TYPE0 extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on a background thread, so the view work is posted back through
            // mHandler instead of touching the graphs here.
            mHandler.post(new Runnable() {
                public void run(){
                    LineGraph2 graph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
                    // Redraws only when the graph reports a change, so idle ticks cost no
                    // invalidate.
                    if(graph.checkGraph()) {
                        graph.invalidate();
                    }

                    LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
                    if(graph3.checkGraph()) {
                        graph3.invalidate();
                    }
                }
            });
        }
    }

    public void initType6(){
        try {
            LinearLayout seekTextArea = (LinearLayout) rootView.findViewById(R.id.SeekText_area);
            TextView seekText = (TextView) rootView.findViewById(R.id.SeekText);
            LinearLayout tostTextArea = (LinearLayout) rootView.findViewById(R.id.TostText_area);
            TextView tostText = (TextView) rootView.findViewById(R.id.TostText);
            LinearLayout graphBtn2Area = (LinearLayout) rootView.findViewById(R.id.btnGraphChange2_area);
            Button graphBtn2 = (Button) rootView.findViewById(R.id.btnGraphChange2);
            seekTextArea.setVisibility(View.GONE);
            tostTextArea.setVisibility(View.GONE);
            graphBtn2Area.setVisibility(View.GONE);
            changeBtnMode = 1;
            graphBtn2.setText("正");
            /* toggle positive / negative correlation */
            graphBtn2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
                    Button graphBtn = (Button) rootView.findViewById(R.id.btnGraphChange2);
                    // Flips between 1 and -1; the label and changeBtnMode change together, then
                    // the graph gets the new sign.
                    if (changeBtnMode == 1) {
                        graphBtn.setText("負");
                        changeBtnMode = -1;
                    } else if (changeBtnMode == -1) {
                        graphBtn.setText("正");
                        changeBtnMode = 1;
                    }
                    graph3.setRelatedMode(changeBtnMode);
                }
            });

            // The question shown is always the last entry of mEntryAnswer; its choice list sets
            // the size of both graphs, the seek bar range and the visible choice rows.
            String qName = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length()-1);
            JSONObject qEntity = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qName);
            JSONArray choiceAry = qEntity.getJSONArray("choice");

            ImageView image_view = (ImageView) rootView.findViewById(R.id.q_icon);
            if (image_view != null && qEntity.has("text") && !qEntity.isNull("text") &&
                    qEntity.getString("text").length() > 0){
                Resources r = ACT.getResources();
                int rId = 0;
                // The icon is found by resource name "label_" plus the question name; when no such
                // drawable exists the image is left as is.
                rId = r.getIdentifier("label_" + qName, "drawable", ACT.getPackageName());
                if (rId != 0) {
                    // Detaches the old drawable from the view before it is replaced, so it no
                    // longer calls back into the view.
                    image_view.getDrawable().setCallback(null);
                    image_view.setImageResource(rId);
                    image_view.invalidate();
                    image_view.setVisibility(View.VISIBLE);
                }
            }

            if (qEntity.has("text") && !qEntity.isNull("text") && qEntity.getString("text").length() > 0) {
                View view = (TextView) rootView.findViewById(R.id.question);
                if (null != view) {
                    ((TextView) view).setText(qEntity.getString("text"));
                }
            }

            final LineGraph2 lineGraph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
            lineGraph.setSelectNum(choiceAry.length());
            lineGraph.setParent(this);
            lineGraph.setQuestionName(qName);
            lineGraph.setVisibility(View.GONE);

            LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
            graph3.setSelectNum(choiceAry.length());
            graph3.setParent(this);
            graph3.setQuestionName(qName);

            // Returning true consumes every touch, so the correlation graph's own touch handling
            // never runs.
            graph3.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            Log.d("","qName = "+qName);
            Log.d("",""+" = "+choiceAry);
            /* set number of each select */
            int[] selectNum = new int[16];
            for(int i=0;i<selectNum.length;i++){
                selectNum[i] = 0;
            }
            /* per user */
            int cnt = ACT.getUserAnswerCnt();
            // Each user's answer array may hold several choices, so the counts can sum to more
            // than the number of users, and a choice listed twice in one array is counted twice.
            for(int userIdx = 0; userIdx < cnt; userIdx++){
                JSONArray ansAry = ACT.getUserAnswer(qName, userIdx);
                Log.d("","ans = "+ansAry);
                /* set param */
                lineGraph.setParam(ansAry);
                graph3.setParam(ansAry);
                for(int i=0;i<ansAry.length();i++){
                    String ans2 = ansAry.get(i).toString();
                    for(int j=0;j<choiceAry.length();j++){
                        String choice_j = ""+choiceAry.get(j);
                        // Answers are matched to choices by their string form, so a value that
                        // differs only in type or spacing is not counted.
                        if(ans2.equals(choice_j)) {
                            selectNum[j]++;
                        }
                    }
                }
            }

            SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.SeekBar01);
            seekBar.setProgress(0);
            // Progress 0 means no choice selected; 1..n maps to choice index 0..n-1 through
            // progress - 1.
            seekBar.setMax(choiceAry.length());
            seekBar.setVisibility(View.GONE);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    // -1 when the bar is at 0, which both graphs receive as their select choice.
                    int select_idx = progress - 1;
                    try {
                        boolean seekBarShow = false;
                        boolean seekBarHide = false;
                        // seekBarNo still holds the previous progress here: leaving 0 slides the
                        // single graph in, returning to 0 slides it out.
                        if(seekBarNo == 0) {
                            seekBarShow = true;
                        } else if(progress == 0) {
                            seekBarHide = true;
                        }
                        // Stored before the graphs update so the toggle handler can tell whether a
                        // choice is selected.
                        seekBarNo = progress;
                        Log.d("",""+select_idx);
                        /* change graph */
                        LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
                        graph3.setSelectChoice(select_idx);

                        /* change graph (single) */
                        final LineGraph2 graph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
                        graph.setSelectChoice(select_idx);
                        final LinearLayout selText = (LinearLayout)rootView.findViewById(R.id.SeekText_area);
                        if(seekBarShow){
                            graph.resetPosition();
                            Animation ani_in = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up);
                            ani_in.setFillEnabled(false);
                            graph.startAnimation(ani_in);
                        } else if(seekBarHide){
                            try {
                                final AnimationSet seekTextAnimation = new AnimationSet(true);
                                Animation ani_in = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_down);
                                ani_in.setFillEnabled(false);
                                seekTextAnimation.addAnimation(ani_in);
                                graph.startAnimation(seekTextAnimation);
                                seekTextAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation a) {
                                    }
                                    public void onAnimationRepeat(Animation a) {
                                    }
                                    // Views are hidden only after the slide-out ends, otherwise
                                    // the animation would not be seen.
                                    public void onAnimationEnd(Animation a) {
                                        selText.setVisibility(View.GONE);
                                        graph.setVisibility(View.GONE);
                                    }
                                });
                            } catch(Exception e) {
                            }

                        }
                        if(progress!=0) {

                            final TextView new_bodyView = (TextView)rootView.findViewById(R.id.SeekText);
                            String original_bodyText = ""+getText(R.string.player_multi_select_num);
                            // The placeholder is replaced literally; String.format would reject
                            // the @ conversion.
                            original_bodyText = original_bodyText.replace("%1$@", progress+"");
                            selText.setVisibility(View.VISIBLE);
                            new_bodyView.setText(original_bodyText);
                            graph.setVisibility(View.VISIBLE);
                        }
                    } catch(Exception e){
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Secondary progress marks where the user last let go of the bar.
                    seekBar.setSecondaryProgress(seekBar.getProgress());
                }
            });

            final ToggleButton toggleButton = (ToggleButton) rootView.findViewById(R.id.btnGraphChange);
            if(null != toggleButton){
                toggleButton.setChecked(false);
                graphL_btnF = false;
            }
            toggleButton.setVisibility(View.GONE);
            ((ToggleButton) toggleButton).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                    // Changes made while the button is disabled are ignored and leave graphL_btnF
                    // unchanged.
                    if (!button.isEnabled()) {
                        return;
                    }
                    int button_id = button.getId();
                    if (button_id == R.id.btnGraphChange) {
                        graphL_btnF = isChecked;

                        try{
                            LineGraph2 lineGraph = (LineGraph2)rootView.findViewById(R.id.lineGraph);
                            LineGraph3 graph3 = (LineGraph3)rootView.findViewById(R.id.correlationGraph);
                            LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.btnGraphChange2_area);
                            SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.SeekBar01);
                            LinearLayout selText = (LinearLayout)rootView.findViewById(R.id.SeekText_area);
                            LinearLayout tstText = (LinearLayout)rootView.findViewById(R.id.TostText_area);
                            // Correlation mode hides the single graph, seek bar and texts, clears
                            // tostSelectID to -1 and resets the sign to positive, so each entry
                            // into this mode starts from mode 1.
                            if (graphL_btnF) {
                                graph3.setModeSwitch(1); // graph change
                                linearLayout.setVisibility(View.VISIBLE);
                                lineGraph.setVisibility(View.GONE);
                                seekBar.setVisibility(View.GONE);
                                tstText.setVisibility(View.GONE);
                                selText.setVisibility(View.GONE);
                                tostSelectID = -1;
                                Button graphBtn2 = (Button)rootView.findViewById(R.id.btnGraphChange2);
                                graphBtn2.setText("正");
                                changeBtnMode = 1;
                                graph3.setRelatedMode(changeBtnMode);

                            } else {
                                graph3.setModeSwitch(0);
                                linearLayout.setVisibility(View.GONE);
                                // Leaving correlation mode shows the single graph and its text
                                // again only if a choice was selected on the seek bar.
                                if(seekBarNo == 0) {
                                    lineGraph.setVisibility(View.GONE);
                                } else {
                                    lineGraph.setVisibility(View.VISIBLE);
                                    selText.setVisibility(View.VISIBLE);
                                }
                                seekBar.setVisibility(View.VISIBLE);
                            }
                        } catch(Exception e) {
                        }
                    }
                }
            });

            // Rows are looked up by resource name c1..c16 with the _answer, _aggregated_sum and
            // _aggregated_sum_pt suffixes; rows past the choice count are hidden.
            for (int i = 0; i < 16; i++) {
                String cid = "c" + (i + 1);
                int id = ACT.getResources().getIdentifier(cid, "id", ACT.getPackageName());
                LinearLayout choiceBase = (LinearLayout) rootView.findViewById(id);
                if (i < choiceAry.length()) {
                    choiceBase.setVisibility(View.VISIBLE);
                    id = ACT.getResources().getIdentifier(cid + "_answer", "id", ACT.getPackageName());
                    int id2 = ACT.getResources().getIdentifier(cid + "_aggregated_sum", "id", ACT.getPackageName());
                    int id3 = ACT.getResources().getIdentifier(cid + "_aggregated_sum_pt", "id", ACT.getPackageName());
                    TextView choiceTxt = (TextView) rootView.findViewById(id);
                    TextView countTxt = (TextView) rootView.findViewById(id2);
                    TextView countPtTxt = (TextView) rootView.findViewById(id3);
                    choiceTxt.setText("" + choiceAry.getString(i));
                    choiceTxt.setVisibility(View.VISIBLE);
                    countTxt.setText("" + selectNum[i]);
                    countTxt.setVisibility(View.VISIBLE);
                    if (cnt > 0) {
                        // Integer division truncates: 2 of 3 users gives (200 / 3) = 66%. With
                        // several answers per user the row totals can exceed 100%.
                        countPtTxt.setText("(" + (100 * selectNum[i]) / cnt + "%)");
                    } else {
                        // No users means no division, so every row shows 0% instead of throwing.
                        countPtTxt.setText("(0%)");
                    }
                    countPtTxt.setVisibility(View.VISIBLE);
                } else {
                    choiceBase.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.d("", "******************* ERROR");
        }
        // Runs after the catch, so the redraw timer starts even when the setup above failed
        // partway.
        nextAnswerCardTYPE0();
    }

    public void nextAnswerCardTYPE0() {
        try {
            animLineGraphTYPE0();
        } catch (Exception e) {
            e.printStackTrace();
            debug("nextAnswerCardType2 error e="+e);
        }
    }

    void animLineGraphTYPE0() {
        try {
            final LineGraph2 graph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
            final LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
            // Only one timer per fragment, so repeated calls never stack redraw tasks.
            if (lineTimer == null) {
                lineTimer = new Timer();
                // Ticks every 20 ms with no initial delay, about 50 checks a second; it keeps
                // running until lineTimer is cancelled elsewhere.
                lineTimer.schedule(new lineGraphTimerTask_TYPE0(), 0, 20);
            }
        } catch (Exception e) {
        }
    }

    public Bitmap getIconImage(
            final int idx) {
        return ACT.getIconImage(idx);
    }

    public Bitmap getIconImage2(
            final int idx) {
        return ACT.getIconImage2(idx);
    }

    public Bitmap getIconImageS(
            final int idx) {
        return ACT.getIconImageS(idx);
    }

    public void topScrollView3(){
        try{

            // The questions layout is never scrolled.
            if(layoutId == R.layout.fragment_player_questions) return;

            BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            ObjectAnimator anim_scrollX = ObjectAnimator.ofInt( scrollView, "scrollX", 0);
            ObjectAnimator anim_scrollY = ObjectAnimator.ofInt( scrollView, "scrollY", 200);

            AnimatorSet animatorSet = new AnimatorSet();
            // Zero duration jumps straight to scroll (0, 200), but still ends through the listener
            // so the visibility check runs after the jump.
            animatorSet.setDuration(0);
            animatorSet.playTogether(anim_scrollX, anim_scrollY);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The comment list layout uses the variant with argument 1; every other layout
                    // uses the plain check.
                    if(layoutId == R.layout.fragment_player_comment_list) {
                        checkOutScreenView2(1);
                    } else {
                        checkOutScreenView();
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.start();

        } catch (Exception e) {
        }
    }

    public boolean checkDarkMode(){
        boolean returnVal = true;
        try{
            int darkOrLightmode = APP.getResources().getColor(R.color.asDarkModeColor);
            // The low bit of the color value selects dark mode. If the lookup throws, the method
            // returns true.
            returnVal = ( darkOrLightmode & 0x01 ) != 0;
        } catch (Exception e) {
        }
        return returnVal;
    }

    public void setBGColor(){
        try{
            // Only the type3 layout gets card coloring; other layouts are left unchanged.
            if(layoutId == R.layout.fragment_player_type3) {
                // Stays 0 when there is no comment entity or it has neither "log" nor "color1";
                // the balloon and the card background always get the same value.
                int cardColor = 0;
                {
                    int layoutBalloonID = 0;
                    layoutBalloonID = R.id.balloon_number;
                    ImageView mainImageView = (ImageView)rootView.findViewById(layoutBalloonID);
                    if(SharedData.mCommentEntity != null){
                        if( SharedData.mCommentEntity.has("log")) {
                            cardColor = APP.getCardColorNo( SharedData.mCommentEntity);
                        } else if(SharedData.mCommentEntity.has("color1")) {
                            cardColor = APP.getCardColorNo( SharedData.mCommentEntity);
                        }
                    }
                    APP.changeBallonNumberImage(mainImageView, cardColor);
                }

                {
                    int layoutRootID = 0;
                    layoutRootID = R.id.root;
                    View rootView_ = rootView.findViewById(layoutRootID);
                    if(rootView_ != null){
                        APP.changeCardBackgroundColorView( rootView_, cardColor);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
