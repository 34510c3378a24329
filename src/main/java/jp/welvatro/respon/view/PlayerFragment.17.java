package jp.welvatro.respon.view;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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

public class PlayerFragment extends Fragment {
    static ResponApp APP;

    int actionBarLayoutID;

    static PlayerActivity ACT;

    public View rootView = null;
    boolean tapFlag;

    /**
     * グラフ（ラージ）の描画
     */
    public void setGraphLargeEX(View _V, String _qname) {
        try {
            //集計データの表示
            debug("setGraphLarge start "+_qname);
            // A missing "questions", question entry or "choice" array throws here, and the outer
            // catch ends the whole draw with nothing changed.
            JSONArray _clist = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(_qname).getJSONArray("choice");

            final PieGraph qPieGraph = (PieGraph)_V.findViewById(R.id.pieGraph);
            final int cardType = ACT.GetCardType();
            if(qPieGraph != null){
                qPieGraph.removeSlices();
                qPieGraph.setDrawTitle(true);
                qPieGraph.setFontColor(APP.getResources().getColor(R.color.asGraphTextColor));
            }

            if(_clist != null && _clist.length() > 0) {

                /**
                 * 比較処理で使う集計データ取得
                 */
                int _cnt = 0;
                ACT.getAggregatedSum(_qname);
                _cnt = ACT.getAggregatedMaxSum(_qname);
                // The current maximum is held at 2 or more, so the bar ratio below never divides
                // by zero or one. The previous maximum read next is held the same way.
                if(_cnt < 2){_cnt = 2;}
                int _max = this.graphL_MaxSum;
                if(_max < 2){_max = 2;}
                // Store the current maximum for the next call, so bars animate from last draw's
                // scale to this one. E.g. max 4 then 8, count 2 then 6: the bar moves from 0.5 to
                // 0.75.
                this.graphL_MaxSum = _cnt;

                int _answer = 0;
                for (int i = 0; i < _clist.length(); i++) {
                    try {
                        String _barStr = "c" + _clist.getString(i);
                        // Bar view ids use "c" plus a prefix. Card types 3, 6 and 4 use the
                        // 1-based choice number. Extended types do the same but map the tenth
                        // choice to "c0". Others use the choice value.
                        if(cardType == 3 || cardType == 6 || cardType == 4) {
                            int _tmpI = i+1;
                            _barStr = "c"+Integer.toString(_tmpI);
                        } else if(ACT.GetCardTypeEX() != 0) {
                            int _tmpI = i+1;
                            if(_tmpI == 10){
                                _barStr = "c"+Integer.toString(0);
                            }else{
                                _barStr = "c"+Integer.toString(_tmpI);
                            }
                        }

                        if(qPieGraph != null) {
                            int newSum = ACT.getAggregatedListSum(_qname, i);
                            // graphL_Sum[i] still holds the last drawn count here, so the slice
                            // can start from it. graphL_Sum must have at least as many entries as
                            // there are choices, or that choice fails into the catch below.
                            int oldSum = this.graphL_Sum[i];
                            this.graphL_Sum[i] = newSum;
                            if(newSum > 0){
                                PieSlice slice = new PieSlice();

                                // Choices from index 10 on take the colour one slot further along,
                                // skipping slot 10. The exception is card type 2 without an
                                // extended type, which always uses i.
                                if(ACT.GetCardType() == 2 && ACT.GetCardTypeEX() == 0) {
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }else if(i < 10){
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }else{
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i+1));
                                }

                                    // The insertion loop below parses every title as an int. A
                                    // non-numeric choice value as title throws there and skips the
                                    // rest of that choice, including its bar.
                                    if(cardType == 3 || cardType == 6 || cardType == 4) {
                                        slice.setTitle(Integer.toString(i + 1));
                                    }else{
                                        if (ACT.GetCardTypeEX() != 0) {
                                            slice.setTitle(Integer.toString(i + 1));
                                        } else {
                                            //選択肢の値を拾ってくる
                                            slice.setTitle(_clist.getString(i));
                                        }
                                    }
                                // getIdentifier returns 0 when no "p_tx_<n>" pattern exists, so
                                // the slice keeps its plain colour.
                                int pId = ACT.getResources().getIdentifier("p_tx_"+(i+1), "drawable", ACT.getPackageName());
                                if(pId != 0) {
                                    slice.setBackground(pId);    //背景画像セット
                                    slice.setBitmapSize(this.largeBarWidth, this.largeBarWidth);
                                }

                                // The slice starts at the old count and reaches the new one when
                                // animateToGoalValues runs after the loop.
                                slice.setGoalValue(newSum);
                                slice.setValue(oldSum);
                                final ArrayList<PieSlice> slices = qPieGraph.getSlices();
                                if (slices != null && slices.size() > 0) {
                                    PieSlice pS;
                                    int st;
                                    // タイトル番号の順になる挿入位置を探す
                                    if(ACT.GetCardTypeEX() == 0) {
                                        st = 0;

                                        for (int j = 0; j < slices.size(); j++) {
                                            pS = slices.get(j);
                                            debug2("", ""+pS.getTitle());
                                            if (Integer.parseInt(pS.getTitle()) > (i + 1)) {
                                                break;
                                            }
                                            st++;
                                        }

                                    }else {
                                        st = 0;
                                        for (int j = 0; j < slices.size(); j++) {
                                            pS = slices.get(j);
                                            debug2("", ""+pS.getTitle());
                                            if (Integer.parseInt(pS.getTitle()) > (i + 1)) {
                                                break;
                                            }
                                            st++;
                                        }
                                        debug2("", "en = "+ i);
                                    }
                                    slices.add(st, slice);
                                } else {
                                    qPieGraph.addSlice(slice);
                                }
                            }

                            // The listener is set again on each choice pass. Every copy captures
                            // the same question, choice list and card type.
                            qPieGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
                                @Override
                                public void onClick(int _index) {
                                    debug2("","Blur ERROR setGraphLargeEX");

                                    // The 5000 ms tap time is set before any check below. So taps
                                    // that return early, such as those while scaled or in view
                                    // mode 4, still start it.
                                    if(ACT.checkTapTime()){
                                        return;
                                    }
                                    ACT.setTapTime(5000L);

                                    debug("OnClick pieGraph  _index="+_index);
                                    if(_index < 0){
                                        return;
                                    }

                                    PieSlice _slice = null;
                                    try {
                                        // Taps are ignored while the graph is scaled away from 1.
                                        if(qPieGraph.getScaleX() != (float)1)
                                            return;
                                        _slice = qPieGraph.getSlice(_index);
                                        if(_slice == null){
                                            return;
                                        }

                                        if(tapFlag){
                                            return;
                                        }

                                        // The flag is set before the view-mode test, so a tap in
                                        // view mode 4 still consumes it.
                                        setTapFlag();
                                        if(ACT.getViewMode() == 4){
                                            return;
                                        }

                                        APP.applyBlur(ACT,rootView, ACT.getBottomActionBarView());

                                        if(cardType == 2){
                                            ACT.removeStackAll();
                                            if(ACT.GetCardTypeEX() != 0){
                                                // An answer list with fewer than two entries is
                                                // replaced rather than extended before the question
                                                // name is added.
                                                if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2 ){
                                                    SharedData.mEntryAnswer = new JSONArray();
                                                }
                                                SharedData.mEntryAnswer.put(_qname);
                                                String _ch = _slice.getTitle();
                                                debug2("", "btn push = "+ _ch);
                                                QButtonDISP(false);

                                               ACT.openAggregatedRefine(_qname, _ch);

                                                debug("pieGraph OnClick type2 q="+ _qname +" choice=" + _ch);
                                            }else{
                                                if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2 ){
                                                    SharedData.mEntryAnswer = new JSONArray();
                                                }
                                                SharedData.mEntryAnswer.put(_qname);
                                                String _ch = _slice.getTitle();
                                                QButtonDISP(false);
                                                ACT.openAggregatedRefine(_qname, _ch);
                                                debug("pieGraph OnClick type2 q="+ _qname +" choice=" + _ch);
                                            }
                                        }else if(cardType == 3 || cardType == APP.CARDTYPE_PAIR || cardType == APP.CARDTYPE_MARK){
                                            // Numeric titles are 1-based; convert back to a choice
                                            // index. A title past the list end throws and is
                                            // caught below.
                                            int _i = Integer.parseInt(_slice.getTitle())-1;
                                            if(_i >= 0){
                                                String _ch = _clist.getString(_i);
                                                QButtonDISP(false);
                                                ACT.openAggregatedRefine(_qname, _ch);
                                                debug("pieGraph OnClick  type3 q="+ _qname +" choice=" + _ch);

                                            }
                                        }
                                    }catch(Exception et3){
                                        debug("qGraph click["+_index+"] e="+ et3);
                                    }
                                }
                            });


                        }
                        View parcentV = null;
                        int _id = 0;
                        _id = ACT.getResources().getIdentifier(_barStr+"_graph", "id", ACT.getPackageName());
                        debug2("","barB = "+ i + ","+_id+","+ ACT.getPackageName()+","+ _barStr);
                        if(_id != 0) {
                            parcentV = _V.findViewById(_id);
                            if(parcentV != null) {
                                _answer = ACT.getAggregatedListSum(_qname, i);
                                float _mul = 0.0f;
                                // _cnt is at least 2 here, so this always runs. E.g. 3 answers of
                                // a maximum 6 gives 0.5.
                                if(_cnt > 0)
                                    _mul = (float) _answer / (float) _cnt;

                                float _mul2 = 0.0f;
                                if(_max > 0)
                                    _mul2 = (float) this.graphL_Sum[i] / (float) _max;
                                // Record this count as the start value for the next call.
                                this.graphL_Sum[i] = _answer;

                                // 集計のない選択肢は隠す
                                if(cardType != 3 && cardType != APP.CARDTYPE_PAIR && cardType != APP.CARDTYPE_MARK && _answer <= 0) {
                                    parcentV.setVisibility(View.GONE);
                                    parcentV.invalidate();
                                    continue;
                                }
                                parcentV.setVisibility(View.VISIBLE);

                                int _sumId = ACT.getResources().getIdentifier(_barStr+"_sum", "id", ACT.getPackageName());
                                if(_sumId != 0){
                                    TextView _tv = (TextView)_V.findViewById(_sumId);
                                    if(_tv != null){
                                        _tv.setText(Integer.toString(_answer));
                                    }
                                }

                                int _barid = 0,_popID = 0,_iconId = 0;
                                _barid = ACT.getResources().getIdentifier(_barStr+"_bar", "id", ACT.getPackageName());
                                _popID = ACT.getResources().getIdentifier(_barStr+"_pop", "id", ACT.getPackageName());
                                _iconId = ACT.getResources().getIdentifier(_barStr+"_icon", "id", ACT.getPackageName());
                                // All four views must exist before a bar is drawn or made
                                // clickable.
                                if(_barid != 0 && _popID != 0 && _iconId != 0 && _sumId != 0){
                                    ImageView _barV = (ImageView)_V.findViewById(_barid);
                                    FrameLayout _popV = (FrameLayout)_V.findViewById(_popID);
                                    TextView _sumV = (TextView)_V.findViewById(_sumId);
                                    ImageView _iconV = (ImageView)_V.findViewById(_iconId);
                                    if(_barV != null && _popV != null && _sumV != null && _iconV != null) {
                                        String _resName = _clist.getString(i);

                                        int _drawableID = ACT.getResources().getIdentifier("p_tx_" + _resName, "drawable", ACT.getPackageName());
                                        // These card types look up the pattern by 1-based number.
                                        // _resName also becomes the refine key for the clicks
                                        // below, so they refine by number, not by choice value.
                                        if(cardType == 3 || cardType == APP.CARDTYPE_PAIR || cardType == APP.CARDTYPE_MARK) {
                                            _resName = Integer.toString( (i + 1) );
                                            _drawableID = ACT.getResources().getIdentifier("p_tx_" + _resName, "drawable", ACT.getPackageName());
                                        }

                                        if(_drawableID != 0){
                                                Bitmap mBitmap = BitmapFactory.decodeResource(ACT.getResources(), _drawableID);
                                                Bitmap newBitmap = Bitmap.createScaledBitmap(mBitmap, this.largeBarWidth,this.largeBarWidth,false);
                                                // createScaledBitmap may return its input when the
                                                // size already matches. Only a separate source is
                                                // recycled.
                                                if(mBitmap != newBitmap)    mBitmap.recycle();
                                                BitmapDrawable bd = new BitmapDrawable(ACT.getResources(), newBitmap);

                                                bd.setTileModeX(Shader.TileMode.CLAMP);
                                                bd.setTileModeY(Shader.TileMode.CLAMP);
                                                bd.setLevel(100);
                                                setBackgroundEX(_barV, bd);
                                        }

                                        //クリック設定
                                        setClickAggregatedRefine(_iconV, _qname, _resName);
                                        setClickAggregatedRefine(_barV, _qname, _resName);
                                        setClickAggregatedRefine(_sumV, _qname, _resName);

                                        // graphL_btnF must be set before this runs. Unboxing null
                                        // throws into the per-choice catch after the clicks are
                                        // already set.
                                        if(!this.graphL_btnF) {
                                            //アニメション
                                            animBarGraph(_mul2, _mul, _barV, _popV, this.largeBarWidth, 300);
                                        }

                                        debug(_barStr+ " w=" + this.largeBarWidth);
                                    }
                                }
                            }
                        }

                    } catch (Exception ee) {
                        ee.printStackTrace();
                        debug("Comp error[" + i + "] e=" + ee);
                    }
                }
                TextView _snumV = (TextView)_V.findViewById(R.id.cNA_sum);
                FrameLayout _snumPop = (FrameLayout)_V.findViewById(R.id.cNA_pop);
                ImageView _snumBar = (ImageView)_V.findViewById(R.id.cNA_bar);
                ImageView _sIconV = (ImageView)_V.findViewById(R.id.cNA_icon);
                if(_snumV != null && _snumPop != null && _sIconV != null && _snumBar != null) {
                    // The count past the last choice is the no-answer row. Its refine key is one
                    // past the choice count, e.g. 4 choices give index 4 and key "5".
                    _answer = ACT.getAggregatedListSum(_qname, _clist.length());
                    if(_answer > 0) {
                        _snumV.setText(Integer.toString(_answer));

                        int _cl = _clist.length() + 1;

                        String _resName = Integer.toString(_cl);
                        //クリック設定
                        setClickAggregatedRefine(_sIconV, _qname, _resName);
                        setClickAggregatedRefine(_snumBar, _qname, _resName);
                        setClickAggregatedRefine(_snumV, _qname, _resName);
                    }else{
                        // Bar and pop views stay as they were; only the count and icon are hidden.
                        _snumV.setVisibility(View.INVISIBLE);
                        _sIconV.setVisibility(View.INVISIBLE);
                    }
                }
            }

            /**
             * 円グラフを目標値までアニメーション
             */
            try{
                // Without a pie graph in the layout this throws, and the catch below absorbs it
                // after the bars are done.
                if(qPieGraph.isAnimating()){
                    qPieGraph.cancelAnimating();
                }
                qPieGraph.setDuration(500);
                qPieGraph.animateToGoalValues();
                qPieGraph.invalidate();


            }catch(Exception e3){
                debug("setGraphLarge error e="+e3);
            }

        } catch (Exception e) {
            debug("setGraphLarge error e=" + e);
        }

    }


    /**
     * Per-choice counts from the previous draw, used as animation start values.
     */
    int[] graphL_Sum;
    /**
     * Maximum count from the previous draw, the scale the bars animate from.
     */
    int graphL_MaxSum;
    int largeBarWidth;
    Boolean graphL_btnF;

    /**
     * Shows or hides the question button. This happens only on the two player layouts, in view
     * mode 0, with a nonzero mode, and for card types 3, pair or mark. Extended card types count
     * as type 3. Any failure to reach the action bar leaves the button unchanged.
     */
    void QButtonDISP(Boolean _b){
        int cardType = ACT.GetCardType();

        ActionBar actionBar;
        try{
            AppCompatActivity apMain = (AppCompatActivity)(getActivity());
            if(apMain == null){
                return;
            }
            actionBar = apMain.getSupportActionBar();
        }catch (Exception e){
            return;
        }
        if(actionBar == null){
            return;
        }

        debug2("","mode="+ACT.getViewMode() +",resID="+ this.actionBarLayoutID+",player="+ R.layout.fragment_player+","+R.layout.fragment_player_type3);


        if(this.actionBarLayoutID == R.layout.fragment_player || this.actionBarLayoutID == R.layout.fragment_player_type3) {
            if(ACT.getViewMode() != 0){
                return;
            }

            if(ACT.getMode() == 0){
                return;
            }

            debug("setActionBar play start2");

            if(ACT.GetCardTypeEX() != 0){
                cardType = 3;
            }
            if(cardType == 3 || cardType == APP.CARDTYPE_PAIR || cardType == APP.CARDTYPE_MARK) {

                ImageButton btnWait = (ImageButton)actionBar.getCustomView().findViewById(R.id.btnActionQuestion);
                if (_b) {
                     btnWait.setVisibility(View.VISIBLE);
                } else {
                      btnWait.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Brings back the question button that a graph tap hid, and resets the title.
     */
    void popFunction(){
        debug2("","popFunction *********************** ");
        QButtonDISP(true);
        setActionBar_TITLE();
    }

}
