package jp.welvatro.respon.view;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.util.ArrayList;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;

/**
 * This fragment draws the enlarged answer graph for one question: a pie graph and per-choice bars,
 * switched with a toggle. ACT and APP are static and must be set before setGraphLarge runs.
 */
public class PlayerFragment extends Fragment {

    public  View rootView = null;
    static PlayerActivity ACT;

    static ResponApp APP;

    int largeBarWidth;
    Boolean graphL_btnF;
    int[] graphL_Sum;     //選択肢ごとの回答数を格納している配列
    int graphL_MaxSum;    //回答数の最大値
    boolean tapFlag;

    // 拡大グラフへ表示設定
    @SuppressWarnings("deprecation")
    public void setGraphLarge(View gArea, final String qName) {
        PieGraph qGraph = null;
        int cardType = 0;
        try {
            debug("setGraphLarge start " + qName);
            debug2("","setGraphLarge start " + qName);
            // A missing question or choice array throws here, and the outer catch ends the method.
            final JSONArray clist = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qName).getJSONArray("choice");

            // Final copies let the listeners below capture the graph and card type.
            final PieGraph qGraph2 = (PieGraph)gArea.findViewById(R.id.pieGraph);
            qGraph = qGraph2;
            cardType = ACT.GetCardType();
            final int cardType2 = cardType;

            // graphL_Sum must have at least 12 slots. A null or shorter array throws here, and the
            // outer catch ends the method before anything is drawn. Choices at index 12 or above
            // throw at their own assignment and are dropped by the per-choice catch.
            graphL_MaxSum = 0;
            for(int i=0; i<12; i++){
                graphL_Sum[i] = 0;
            }

            if (qGraph != null) {
                qGraph.removeSlices();
                qGraph.setDrawTitle(true);
                qGraph.setFontColor(APP.getResources().getColor(R.color.asGraphTextColor));
            }

            ToggleButton btnGraphChange = (ToggleButton)gArea.findViewById(R.id.btnGraphChange);
            if(btnGraphChange != null){
                if(cardType == 2) {
                    // The initial check state is set before the listener below is attached, so
                    // setting it does not run the toggle animation. cardType 2 starts unchecked
                    // and every other type starts checked, matching the start-up animations
                    // further down.
                    btnGraphChange.setChecked(false);
                    graphL_btnF = false;
                }
                else {
                    btnGraphChange.setChecked(true);
                    graphL_btnF = true;
                }
                //表示群切り替え
                btnGraphChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Changes are ignored while the button is disabled or when they come from
                        // another view.
                        if(!buttonView.isEnabled())return;
                        if(buttonView.getId() != R.id.btnGraphChange)return;

                        graphL_btnF = isChecked;
                        try {
                            ACT.getAggregatedSum(qName);
                            int l_max = ACT.getAggregatedMaxSum(qName);
                            // The scale is floored at 2 so a single answer never fills a whole
                            // bar. A max of 1 gives sum 1 a weight of 1/2 = 0.5, while a max of 5
                            // gives sum 3 a weight of 0.6.
                            int base_max = (l_max < 2) ? 2 : l_max;
                            //グラフ
                            if(isChecked){

                                qGraph2.setVisibility(View.VISIBLE);
                                animPieGraph(0,1f,qGraph2, 300);
                            }
                            else{

                                animPieGraph(1f,0f,qGraph2, 200);
                            }

                            if (clist != null && clist.length() > 0) {
                                for (int i=0; i< clist.length(); i++) {
                                    String c_name = "c" + clist.getString(i);

                                    if(cardType2 == 3 || cardType2 == 6|| cardType2 == 4){
                                        c_name = "c" + Integer.toString(i+1);
                                    }
                                    // For extended cards the name is the 1-based position with the
                                    // tenth mapped to c0: i=2 gives c3, i=9 gives c0, i=10 gives
                                    // c11. This check is separate from the card type test above,
                                    // so it overrides that test.
                                    if(ACT.GetCardTypeEX() != 0){
                                        int en = i+1;
                                        if(en == 10){
                                            c_name = "c" + Integer.toString(0);
                                        }else{
                                            c_name = "c" + Integer.toString(en);
                                        }

                                    }

                                    int sum = ACT.getAggregatedListSum(qName, i);
                                    float bWeight = 0;
                                    bWeight = (base_max > 0) ? ((float) sum / (float) base_max) : 0.0f;

                                    // Row views are looked up by resource name, built from c_name
                                    // plus _graph, _bar, _pop, _sum and _icon. An id missing from
                                    // the layout resolves to 0, and that choice's bar is left
                                    // untouched with no error. Renaming these layout ids breaks
                                    // the link.
                                    int chId = ACT.getResources().getIdentifier(c_name + "_graph", "id", ACT.getPackageName());
                                    if(0 != chId){
                                        gArea.findViewById(chId);
                                        //棒グラフ要素
                                        int bId = ACT.getResources().getIdentifier(c_name + "_bar", "id", ACT.getPackageName());
                                        final int pId = ACT.getResources().getIdentifier(c_name + "_pop", "id", ACT.getPackageName());
                                        int ctId = ACT.getResources().getIdentifier(c_name + "_sum", "id", ACT.getPackageName());
                                        int cId = ACT.getResources().getIdentifier(c_name + "_icon", "id", ACT.getPackageName());
                                        if(bId != 0 && pId != 0 && ctId != 0 && cId != 0){
                                            ImageView bGroup = (ImageView)gArea.findViewById(bId);
                                            FrameLayout bLayout = (FrameLayout)gArea.findViewById(pId);
                                            TextView txsum = (TextView)gArea.findViewById(ctId);
                                            ImageView icon = (ImageView)gArea.findViewById(cId);

                                            if(bGroup != null && bLayout != null && txsum != null && icon != null){
                                                //アニメーション
                                                if(isChecked){
                                                    animBarGraph(bWeight,0,bGroup,bLayout,largeBarWidth,300);
                                                }
                                                else{
                                                    animBarGraph(0,bWeight,bGroup,bLayout,largeBarWidth,300);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            debug("btnGraphChange.setOnCheckedChangeListener error=" + e);
                        }
                    }});
            }

            if (clist != null && clist.length() > 0) {
                ACT.getAggregatedSum(qName);
                int l_max = ACT.getAggregatedMaxSum(qName);
                // This uses the same floor of 2 as the toggle listener, and graphL_MaxSum keeps
                // the floored value, not the raw maximum.
                final int base_max = (l_max < 2) ? 2 : l_max;
                graphL_MaxSum = base_max;

                for (int i=0; i< clist.length(); i++) {
                    try {
                        String c_name = "c" + clist.getString(i);

                        if(cardType == 3||cardType == 6|| cardType == 4){
                            c_name = "c" + Integer.toString(i+1);
                        }
                        else if(ACT.GetCardTypeEX() != 0){
                            c_name = "c" + Integer.toString(i+1);
                            if(c_name.equals("c10")) c_name = "c0";
                        }

                        if (qGraph != null) {
                            //円グラフ要素
                            int sum = ACT.getAggregatedListSum(qName, i);
                            graphL_Sum[i] = sum;
                            // Choices with no answers get no slice, so slice positions need not
                            // match choice indexes. For that reason the click handler works from
                            // titles, not positions.
                            if (sum > 0) {

                                PieSlice slice = new PieSlice();
                                // For cardType 2 without EX, the colour index follows the choice
                                // index. Otherwise one index is skipped from the 11th choice on,
                                // so i=10 takes colour 11.
                                if(ACT.GetCardType() == 2&&ACT.GetCardTypeEX() == 0){
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }else if(i>=10){
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i+1));
                                }else{
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }

                                if(cardType == 3||cardType == 6|| cardType == 4){
                                    slice.setTitle(Integer.toString(i+1));
                                }
                                else if(ACT.GetCardTypeEX() != 0){
                                    slice.setTitle(Integer.toString(i+1));
                                }
                                else{
                                    slice.setTitle(clist.getString(i));
                                }

                                //pic
                                int p_id = ACT.getResources().getIdentifier("p_tx_" + (i+1), "drawable", ACT.getPackageName());
                                if(p_id != 0){
                                    slice.setBackground(p_id);
                                    slice.setBitmapSize(largeBarWidth, largeBarWidth);
                                }

                                //割合
                                slice.setGoalValue(sum);
                                // Every slice starts at value 1; the answer counts are applied by
                                // animateToGoalValues after the loop.
                                slice.setValue(1);		//アニメーション用初期値

                                // タイトルの番号順に挿入位置を決める
                                ArrayList<PieSlice> slices =qGraph.getSlices();
                                // Once any slice exists, slice titles must parse as integers.
                                // Insertion keeps slices in ascending title order: with titles 1
                                // and 3 present, choice i=1 (title 2) goes to position 1. A
                                // non-numeric label throws, and the per-choice catch drops this
                                // slice along with its bar and click handler.
                                if(slices != null && slices.size() > 0){
                                    int en = 0;

                                    if(ACT.GetCardTypeEX() ==0){
                                        for(int j=0;j< slices.size();j++){
                                            int en2 = Integer.parseInt(slices.get(j).getTitle());
                                            if((i+1) < en2) break;
                                            en++;
                                        }
                                    }
                                    else {
                                        for(int j=0;j< slices.size();j++){
                                            if((i+1) < Integer.parseInt(slices.get(j).getTitle())) break;
                                            en++;
                                        }
                                        debug2("","en = " + i);
                                    }

                                    slices.add(en,slice);
                                }
                                else{
                                    qGraph.addSlice(slice);
                                }
                            }

                            final PieGraph graph1= qGraph;
                            final int cardType3 = cardType;
                            final JSONArray clist2 = clist;
                            qGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
                                @Override
                                public void onClick(int _index) {
                                    debug("OnClick pieGraph  _index=" + _index);
                                    if(_index < 0) return;
                                    try{
                                        debug2("","Blur ERROR setGraphLarge setOnSliceClickedListener");
                                        // setTapTime is called before the scale, tapFlag and
                                        // view-mode checks, so it runs even for clicks those
                                        // checks reject.
                                        if(ACT.checkTapTime()){return;}
                                        ACT.setTapTime(5000);

                                        // A click while the pie is not at full scale is ignored.
                                        if (graph1.getScaleX() != 1f) return;

                                        PieSlice piec = graph1.getSlice(_index);
                                        if(piec != null){
                                            if(tapFlag) return;
                                            // The tap flag is set before the view-mode check, so a
                                            // click in view mode 4 still sets it without opening
                                            // anything.
                                            setTapFlag();

                                            if(ACT.getViewMode() == 4) return;
                                            APP.applyBlur(ACT, rootView, ACT.getBottomActionBarView());

                                            // For cardType 2 the slice title itself is passed as
                                            // the refine value. That is the choice label, or its
                                            // 1-based number for extended cards.
                                            if(cardType3 == 2){

                                                ACT.removeStackAll();

                                                if(ACT.GetCardTypeEX() != 0){

                                                    // The shared answer list is replaced when it is null
                                                    // or holds fewer than two entries, then qName is
                                                    // appended. A list of one entry becomes [qName]; a
                                                    // list of two grows to three.
                                                    if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2){
                                                        SharedData.mEntryAnswer = new JSONArray();
                                                    }
                                                    SharedData.mEntryAnswer.put(qName);
                                                    String text = piec.getTitle();

                                                    debug2("","btn push = " + text);

                                                    QButtonDISP(false);
                                                    ACT.openAggregatedRefine(qName, text);
                                                    debug("pieGraph OnClick type2 q=" + qName + " choice=" + text);
                                                }
                                                else{

                                                    if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2){
                                                        SharedData.mEntryAnswer = new JSONArray();
                                                    }

                                                    SharedData.mEntryAnswer.put(qName);
                                                    String text = piec.getTitle();
                                                    QButtonDISP(false);
                                                    ACT.openAggregatedRefine(qName, text);
                                                    debug("pieGraph OnClick type2 q=" + qName + " choice=" + text);
                                                }
                                            }
                                            else if(cardType3 == 3||cardType3 == 6 || cardType3 == 4){
                                                // Titles here are 1-based positions, so title "3"
                                                // selects clist entry 2. A title of 0 or less opens
                                                // nothing.
                                                int index = Integer.parseInt(piec.getTitle());
                                                if(index -1 >= 0){
                                                    String cmd = clist2.getString(index-1);
                                                    QButtonDISP(false);
                                                    ACT.openAggregatedRefine(qName, cmd);
                                                    debug("pieGraph OnClick  type3 q=" + qName + " choice=" + cmd);

                                                }
                                            }
                                        }

                                    }catch(Exception e){
                                        debug("qGraph click[" + _index + "] e=" + e);
                                    }
                                }});

                            // At start-up, cardType 2 hides the pie and grows the bars, while
                            // other types show the pie and collapse the bars.
                            if(cardType ==2){
                                animPieGraph(1,0,qGraph, 200);
                            }else{
                                animPieGraph(0, 1, qGraph, 300);
                            }
                        }

                        //棒グラフ要素
                        int chId = ACT.getResources().getIdentifier(c_name + "_graph", "id", ACT.getPackageName());
                        debug2("","barC = " + i + "," + chId + "," + ACT.getPackageName() + "," + c_name);
                        if(chId != 0){
                            View f = gArea.findViewById(chId);
                            if(f != null) {
                                int sum = ACT.getAggregatedListSum(qName, i);
                                graphL_Sum[i] = sum;
                                float bWeight = (base_max > 0) ? ((float) sum / (float) base_max) : 0.0f;

                                boolean includeOtherDisp = (cardType == 3 || cardType == 6 || cardType == 4);
                                // Types 3, 4 and 6 show a row for every choice even at zero
                                // answers; other types hide rows that have no answers.
                                if (includeOtherDisp == true || sum > 0) {

                                    f.setVisibility(View.VISIBLE);
                                    int ctId = ACT.getResources().getIdentifier(c_name + "_sum", "id", ACT.getPackageName());
                                    if (ctId != 0) {
                                        TextView sumText = (TextView) gArea.findViewById(ctId);
                                        if (sumText != null) {
                                            sumText.setText(Integer.toString(sum));
                                        }
                                    }
                                    int bId = ACT.getResources().getIdentifier(c_name + "_bar", "id", ACT.getPackageName());
                                    final int pId = ACT.getResources().getIdentifier(c_name + "_pop", "id", ACT.getPackageName());
                                    int cId = ACT.getResources().getIdentifier(c_name + "_icon", "id", ACT.getPackageName());
                                    if (bId != 0 && pId != 0 && cId != 0 && ctId != 0) {
                                        ImageView bGroup = (ImageView) gArea.findViewById(bId);
                                        FrameLayout bLayout = (FrameLayout) gArea.findViewById(pId);
                                        TextView txsum = (TextView) gArea.findViewById(ctId);
                                        ImageView icon = (ImageView) gArea.findViewById(cId);

                                        if (bGroup != null && bLayout != null && txsum != null && icon != null) {
                                            String cmd = clist.getString(i);
                                            int p_id = ACT.getResources().getIdentifier("p_tx_" + cmd, "drawable", ACT.getPackageName());

                                            // Types 3, 4 and 6 use the 1-based position for both
                                            // the bar image and the refine value; other types use
                                            // the choice label.
                                            if (cardType == 3 || cardType == 6 || cardType == 4) {
                                                cmd = Integer.toString(i + 1);
                                                p_id = ACT.getResources().getIdentifier("p_tx_" + cmd, "drawable", ACT.getPackageName());
                                            }

                                            if (p_id != 0) {
                                                Bitmap bitmap = BitmapFactory.decodeResource(ACT.getResources(), p_id);
                                                Bitmap bitmapD = Bitmap.createScaledBitmap(bitmap, largeBarWidth, largeBarWidth, false);
                                                // createScaledBitmap may hand back the source bitmap
                                                // itself when no scaling is needed. The source is
                                                // recycled only when a new bitmap was made, so the
                                                // bitmap kept for the drawable is never recycled.
                                                if (bitmap != bitmapD) bitmap.recycle();
                                                bitmap = bitmapD;
                                                Resources res2 = ACT.getResources();
                                                BitmapDrawable bitmapDrawable = new BitmapDrawable(res2, bitmap);
                                                bitmapDrawable.setTileModeX(Shader.TileMode.CLAMP); // リピード表示しない
                                                bitmapDrawable.setTileModeY(Shader.TileMode.CLAMP); // リピード表示しない
                                                bitmapDrawable.setLevel(100);     // level: 0 - 10000    0は非表示
                                                this.setBackgroundEX(bGroup, bitmapDrawable);
                                            }
                                            //クリック設定
                                            setClickAggregatedRefine(icon, qName, cmd);
                                            setClickAggregatedRefine(bGroup, qName, cmd);
                                            setClickAggregatedRefine(txsum, qName, cmd);

                                            if (cardType == 2) {
                                                animBarGraph(0, bWeight, bGroup, bLayout, largeBarWidth, 300);
                                            } else {
                                                animBarGraph(bWeight, 0, bGroup, bLayout, largeBarWidth, 200);
                                            }
                                            debug(c_name + " w=" + largeBarWidth);
                                        }
                                    }
                                } else {
                                    f.setVisibility(View.GONE);
                                    //表示しない bar要素
                                    f.invalidate();
                                }
                            }
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                        debug("Comp error[" + i + "] e=" + e1);
                    }

                }

                //無回答
                TextView txsum = (TextView)gArea.findViewById(R.id.cNA_sum);
                FrameLayout bLayout = (FrameLayout)gArea.findViewById(R.id.cNA_pop);
                ImageView bGroup = (ImageView)gArea.findViewById(R.id.cNA_bar);
                ImageView icon = (ImageView)gArea.findViewById(R.id.cNA_icon);

                if(txsum != null && bLayout != null && icon != null && bGroup != null){
                    // The no-answer count sits one past the last choice: with 4 choices it is read
                    // at index 4 and refined with "5". At zero the count and icon are hidden, but
                    // the bar itself stays.
                    int sum = ACT.getAggregatedListSum(qName, clist.length());
                    if(sum > 0) {
                        txsum.setText(Integer.toString(sum));

                        String cmd = Integer.toString(clist.length()+1);
                        setClickAggregatedRefine(icon, qName, cmd);
                        setClickAggregatedRefine(bGroup, qName, cmd);
                        setClickAggregatedRefine(txsum, qName, cmd);
                    }
                    else{
                        txsum.setVisibility(View.INVISIBLE);
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            }

            //グラフ再描画
            try{
                // If the area has no pieGraph, qGraph is null and this block ends in the catch
                // below without a redraw.
                if(qGraph.isAnimating()) qGraph.cancelAnimating();

                qGraph.setDuration(500);
                qGraph.animateToGoalValues();
                qGraph.invalidate();
            }
            catch(Exception e){
                debug("setGraphLarge error e=" + e);
            }
        }
        catch (Exception e) {
            debug("setGraphLarge error e=" + e);
        }

    }

}
