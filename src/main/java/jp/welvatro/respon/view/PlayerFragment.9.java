package jp.welvatro.respon.view;
import android.view.View;
import androidx.fragment.app.Fragment;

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

    boolean tapFlag;


    /**
     * Toggles the forbidden state for one answer (btnActOne) or for all answers (btnActAll), keyed
     * by _qName and _answaerId.
     */
    private void setClickFobidden(View btn, final String _qName, final String _answaerId) {

        try {

            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {

                        // Only the admin player can toggle; for everyone else the tap does
                        // nothing.
                        if(!ACT.isAdminPlayer()) return;

                        // Any other view id is ignored.
                        if(v.getId()==R.id.btnActOne) {

                            if(ACT.checkForbidden(_qName,_answaerId)){

                                debug("removeForbidden key="+_qName+"_"+_answaerId+" set visible.");
                                ACT.removeForbidden(v,_qName,_answaerId,false);

                            }else{

                                debug("setClickFobidden key="+_qName+"_"+_answaerId+" set hidden.");
                                //setForbidden
                                ACT.setForbidden(v,_qName,_answaerId,false);

                            }

                        }else if(v.getId()==R.id.btnActAll) {
                            //allMode

                            if(ACT.checkForbidden(_qName,_answaerId)){

                                debug("removeForbidden key="+_qName+"_"+_answaerId+" set visible all.");
                                ACT.removeForbidden(v,_qName,_answaerId,true);

                            }else{

                                debug("setClickFobidden key="+_qName+"_"+_answaerId+" set hidden all.");
                                //setForbidden
                                ACT.setForbidden(v,_qName,_answaerId,true);

                            }

                        }

                    } catch (Exception e) {
                        debug("setClickFobidden error e=" + e);
                    }
                }
            });
        } catch (Exception e) {
            debug("setClickFobidden error e=" + e);
        }


    }

    /**
     * Card type decides what openAggregatedRefine receives: types 3, 4 and 6 pass the choice
     * title, and type 2 passes a choice number or the raw choice.
     */
    private void setClickAggregatedRefine(View btn, final String _qname,final String _choice) {

        try {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        if(tapFlag) return;
                        debug2("","Blur ERROR setClickAggregatedRefine");

                        if(ACT.checkTapTime())return;
                        // The tap lock is set before the view mode 4 check, so a tap in that mode
                        // still blocks further taps.
                        ACT.setTapTime(5000L);

                        setTapFlag();

                        if(ACT.getViewMode()==4) return;
                        APP.applyBlur(ACT, rootView, ACT.getBottomActionBarView());

                        int type=ACT.GetCardType();

                        debug("OnClickAggregatedRefine type" +type+" q="+_qname+" choice="+_choice);

                        JSONObject jsqlabel = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(_qname);

                        JSONArray _choices = jsqlabel.getJSONArray("choice");

                        if(type==3){

                            // _choice is a 1-based number string, so "1" gives index 0. A
                            // non-numeric value or an index past the array throws and is only
                            // logged.
                            int idx=Integer.parseInt(_choice)-1;

                            // A choice of "0" or below opens nothing.
                            if(idx<0) return;

                              String actTitle = _choices.getString(idx);
                              QButtonDISP(false);
                              ACT.openAggregatedRefine(_qname,actTitle);

                            debug("OnClickAggregatedRefine type3 OK.");

                        }else if(type==2){

                            if(ACT.GetCardTypeEX()!=0){

                                ACT.removeStackAll();

                                // The list is reset when it is null or holds fewer than two
                                // entries; otherwise _qname is appended to the existing entries.
                                if(SharedData.mEntryAnswer==null||SharedData.mEntryAnswer.length()<2){

                                    SharedData.mEntryAnswer=new JSONArray();

                                }
                                SharedData.mEntryAnswer.put(_qname);

                                String tapChoiceMatsimaCardru=_choice;
                                debug2("","btn touch"+_qname+","+tapChoiceMatsimaCardru);
                                String choice2=_choice;
                                // This maps the choice text to its 1-based position. For choices
                                // ["A","B","C"], "B" becomes "2". With no match, the original text
                                // is passed on.
                                if(jsqlabel.has("choice")&&!jsqlabel.isNull("choice")) {
                                    // arrayで定義されている
                                    JSONArray choiceArray = jsqlabel.getJSONArray("choice");
                                    for (int j = 0; j < choiceArray.length(); j++) {
                                        String tmpChoice = choiceArray.getString(j);
                                        if (tmpChoice != null && tmpChoice.equals(_choice)) {
                                            //該当に一致　連番にするため＋１する
                                            choice2 = "" + (j + 1);
                                            break;

                                        }
                                    }
                                }
                                debug2("","btn touch"+_qname+","+choice2);


                                QButtonDISP(false);
                                ACT.openAggregatedRefine(_qname,choice2);

                                debug("OnClickAggregatedRefine type2 OK.");

                            }else{

                                ACT.removeStackAll();

                                if(SharedData.mEntryAnswer==null||SharedData.mEntryAnswer.length()<2){

                                    SharedData.mEntryAnswer=new JSONArray();

                                }
                                SharedData.mEntryAnswer.put(_qname);


                                QButtonDISP(false);
                                ACT.openAggregatedRefine(_qname,_choice);

                                debug("OnClickAggregatedRefine type2 OK.");
                            }


                        }else if(type==4||type==6){

                            int idx=Integer.parseInt(_choice)-1;
                            if(idx<0) return;

                            String actTitle = _choices.getString(idx);
                            QButtonDISP(false);
                            ACT.openAggregatedRefine(_qname,actTitle);

                            debug("OnClickAggregatedRefine type3 OK.");

                        }

                    } catch (Exception e) {
                        debug("OnClickAggregatedRefine error e=" + e);
                    }
                }
            });
        } catch (Exception e) {
            debug("setClickAggregatedRefine error e=" + e);
        }


    }

    /**
     * This pops cnt fragments after popFunction. A cnt of zero or less still runs popFunction but
     * pops nothing.
     */
    private void setClickPopBack(View btn, final int cnt) {

        try {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {

                        // Here the tap time is checked before tapFlag, and no new tap time is set.
                        if(ACT.checkTapTime())return;
                        if(tapFlag) return;

                        // The flag is set before popping so that repeat taps during the pops are
                        // ignored.
                        setTapFlag();

                        debug2("","++++++++pop7");
                        popFunction();

                        for(int i=0;i<cnt;i++){
                            ACT.popFragment();
                        }

                    } catch (Exception e) {
                        debug("OnClickPopBack error e=" + e);
                    }
                }
            });
        } catch (Exception e) {
            debug("setClickPopBack error e=" + e);
        }
    }


}
