package jp.welvatro.respon;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.FragmentPagerAdapter;
import jp.welvatro.respon.view.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements ASDialogFragment.OnASDialogListener {

    ViewPager PG;
    FragmentPagerAdapter PG_ADP;

    ResponApp APP;

    int cacheJSONCount;
    int aggregationCount;

    Bitmap[] bitmapNumSelectTBL = new Bitmap[16];
    Bitmap[] bitmapNumSelectTBL2 = new Bitmap[16];
    Bitmap[] bitmapNumSelectTBL_s = new Bitmap[16];

    int mode = 0;

    int viewMode = 0;

    Boolean pausePlayerFlag = false;
    Boolean pausePlayerFlag2 = false;

    //集計する
    HashMap<String, ArrayList<ArrayList<JSONObject>>> aggregatedMap = new HashMap<String, ArrayList<ArrayList<JSONObject>>>();

    //ユーザーからの回答を格納する場所
    public ArrayList<JSONObject> userQueue = new ArrayList<JSONObject>();

    public ArrayList<JSONObject> getAggregatedStarList(String q_int) {
        debug2("","getAggregatedList 1");

        debug2("","getAggregatedList 3");
        if(aggregatedMap.containsKey(q_int)) {
        ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(q_int);
        if (qarray.size()>0) {
            ArrayList<JSONObject> subqueue = new ArrayList<JSONObject>();
            ArrayList<JSONObject> list = qarray.get(0);
            if (list != null) {
                debug("Comment2 len=" + list.size());
                debug2("", "listsize=" + list.size());
                for (int k = 0; k < list.size(); k++) {
                    try {
                        JSONObject answers_jason = list.get(k);
                        JSONArray answers = answers_jason.getJSONArray("answers");
                        String answerid = ResponUtil.getJsonStringByName(answers_jason, "answerid");
                        if (answers != null) {
                            debug2("", "listsize2=" + answers.length());
                            for (int k2 = 0; k2 < answers.length(); k2++) {
                                JSONArray jshari = answers.getJSONArray(k2);
                                if (jshari == null) continue;
                                if (jshari.length() < 2) continue;
                                String qkey = jshari.getString(0);
                                String result = jshari.getString(1);

                                if (qkey == null || result == null) continue;

                                if (qkey.equals(q_int)) {  //QでTRUEだったら
                                    debug2("", "addlist" + k + "," + result);
                                    //ここで付星しているらならaddする
                                    if (getGrantStarOnAnswer(answerid) != 0) {
                                        // Only answers that have a star granted for their answer
                                        // id are kept; the break adds each answer at most once.
                                        subqueue.add(answers_jason);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Returns an empty list when nothing matches and null when q_int has no buckets;
                // an entry that throws is skipped.
                return subqueue;
            }
        }
        }
        debug2("","getAggregatedList 4");
        return null;
    }

    public ArrayList<JSONObject> getAggregatedList_CommentView(String q_int) {
        debug2("","getAggregatedList_CommentView 1");
        // Without a usable condition stack every queued answer that has an "answers" array is
        // returned unfiltered. viewMode 4 needs more than one pair.
        if(SharedData.mEntryAnswer!=null && (SharedData.mEntryAnswer.length() > 2 || (viewMode!=4 && SharedData.mEntryAnswer.length() >= 2)) ) {
            debug2("", "getAggregatedList 2");
            int type = GetCardType();
            HashMap<String, JSONObject> targetMap = new HashMap<String, JSONObject>(); //targetMapがANSWERIDが一致するかキーとして

            // mEntryAnswer is read as a flat list of pairs, question key then chosen value, so
            // ["q1","2","q3"] gives the pairs (q1,"2") and (q3, none); an odd length leaves the
            // last question with no value.
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) { //特定計数で回答を集計する(マルチグラフ,結果はコメント)
                try {
                    HashMap<String, JSONObject> copyMap = new HashMap<String, JSONObject>();
                    String str_q = SharedData.mEntryAnswer.getString(k);
                    String str_inc = null;
                    if ((k + 1) < SharedData.mEntryAnswer.length()) {
                        str_inc = SharedData.mEntryAnswer.getString(k + 1);
                    }
                    //str_qに選択肢は存在するか・・・
                    JSONObject subobj = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(str_q);
                    HashMap<String, String> qmap_sub = new HashMap<String, String>();
                    if (subobj.isNull("choice") == false) {
                        JSONArray jshari_sub = subobj.getJSONArray("choice");
                        // With GetCardTypeEX() == 0 the submitted value is the choice text;
                        // otherwise it is a 1-based number, so three choices map "1"->"0",
                        // "2"->"1", "3"->"2".
                        if(GetCardTypeEX()==0) {
                            for (int k2 = 0; k2 < jshari_sub.length(); k2++) {
                                String str2 = jshari_sub.getString(k2);
                                if (str2 != null) {
                                    qmap_sub.put(str2, Integer.toString(k2)); //K2はIDだが選択肢につけるIDと同じなのでそのまま返す
                                }
                            }
                        }else{
                            for (int k2 = 0; k2 < jshari_sub.length(); k2++) {
                                String str2 = jshari_sub.getString(k2);
                                debug2("","choice = "+str2+","+k2);
                                if (str2 != null) {
                                    qmap_sub.put(Integer.toString(k2+1), Integer.toString(k2));
                                }
                            }
                        }
                        // Adds one extra bucket after the last choice, e.g. three choices add
                        // "3"->"3".
                        if(GetCardTypeEX()==0 && type==2){
                            qmap_sub.put(Integer.toString(jshari_sub.length()), Integer.toString(jshari_sub.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(str_q)) { //まずキーが存在するか
                        if (str_inc != null) {
                            ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(str_q);
                            // A value with no entry in qmap_sub makes parseInt(null) throw, so
                            // that pair is skipped by the catch below and does not narrow
                            // targetMap.
                            int k3 = Integer.parseInt(qmap_sub.get(str_inc));
                            debug2("","check"+str_inc+","+k3+","+k+","+qmap_sub.get(str_inc));
                            debug2("",qmap_sub.get("1")+","+qmap_sub.get("2")+","+qmap_sub.get("3")+","+qmap_sub.get("4")+",");
                            if (k3>=0) {
                                ArrayList<JSONObject> list = qarray.get(k3);
                                for (int k2 = 0; k2 < list.size(); k2++) {
                                    JSONObject answers_jason = list.get(k2);
                                    // The first pair seeds targetMap with every answer in its
                                    // bucket, and each later pair keeps only answer ids already
                                    // present, so the result holds answers that match every
                                    // condition at once. If the first pair fails or its question
                                    // is not in aggregatedMap, targetMap stays empty and so does
                                    // the result.
                                    if (k == 0) {
                                        //最初は必ず追加
                                        targetMap.put(ResponUtil.getJsonStringByName(answers_jason, "answerid"), answers_jason);
                                    } else {
                                        if (targetMap.containsKey(ResponUtil.getJsonStringByName(answers_jason, "answerid"))) { //特定計数でヒットしていれば共通回答ということ
                                            copyMap.put(ResponUtil.getJsonStringByName(answers_jason, "answerid"), answers_jason);
                                        }
                                    }
                                }
                                if (k != 0) {
                                    targetMap = copyMap;
                                }
                            }
                        } else { //条件が無い(カテゴリ部分のみチェック)
                            ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(str_q);
                            for (int k3 = 0; k3 < qarray.size(); k3++) {
                                ArrayList<JSONObject> list = qarray.get(k3);
                                for (int k2 = 0; k2 < list.size(); k2++) {
                                    JSONObject answers_jason = list.get(k2);
                                    if (targetMap.containsKey(ResponUtil.getJsonStringByName(answers_jason, "answerid"))) { //特定計数でヒットしていれば共通回答ということ
                                        copyMap.put(ResponUtil.getJsonStringByName(answers_jason, "answerid"), answers_jason);
                                    }
                                }
                            }
                            targetMap = copyMap;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error="+e);
                }
            }
            // Only bucket 0 of q_int is read, and an answer is kept only if it has a non-empty
            // value for q_int; the break adds each answer at most once.
            if (aggregatedMap.containsKey(q_int)) {//targetMapには同じ条件と結果を持つコメントアンサーリストが入っているので、結果(q_int)だけを切り出す
                ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(q_int);
                if (qarray.size() > 0) {

                    ArrayList<JSONObject> list = qarray.get(0);
                    if (list != null) {
                        debug("Comment1 len=" + list.size());
                        ArrayList<JSONObject> subqueue = new ArrayList<JSONObject>();
                        for (int k2 = 0; k2 < list.size(); k2++) {
                            JSONObject answers_jason = list.get(k2);

                            if (targetMap.containsKey(ResponUtil.getJsonStringByName(answers_jason, "answerid"))) {
                                try {
                                    JSONArray jshari = answers_jason.getJSONArray("answers");
                                    if (jshari != null) {
                                        for (int k3 = 0; k3 < jshari.length(); k3++) {
                                            JSONArray jshari2 = jshari.getJSONArray(k3);
                                            if (jshari2 == null) continue;
                                            if (jshari2.length() < 2) continue;
                                            String key = jshari2.getString(0);
                                            String val = jshari2.getString(1);
                                            if (key == null || val == null) continue;

                                            if (key.equals(q_int) && val.length()>0) {  //QでTRUEだったら
                                                debug2("","Add Comment "+key+"="+val);
                                                subqueue.add(answers_jason);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        return subqueue;
                    }
                }
            }
        }else{
            debug2("","getAggregatedList 3");
            ArrayList<JSONObject> subqueue = new ArrayList<JSONObject>();
            ArrayList<JSONObject> list = userQueue;
            debug(userQueue + "");
            if (list != null) {
                debug("Comment2 len=" + list.size());
                debug2("", "listsize=" + list.size());
                for (int k = 0; k < list.size(); k++) {
                    try {
                        JSONObject answers_jason = list.get(k);
                        JSONArray answers = answers_jason.getJSONArray("answers");
                        if (answers != null) {
                            debug2("", "listsize2=" + answers.length());
                            subqueue.add(answers_jason);
                        }
                    } catch (Exception e) {
                    }
                }
                return subqueue;
            }
        }
        debug2("","getAggregatedList 4");

        return null;
    }

    public void setAlphaEX(ImageView v, int value){
        v.setImageAlpha(value);
    }

    private boolean showDialog(Context context, String title, String message, String positive, String negative, ResponUtil.ASDialigRequestNumber request) {
        try{
            // A null negative label gives a single-button dialog.
            if(negative==null) {
                new ASDialogFragment.Builder(this).title(title).message(message).positive(positive).setup(request.ordinal());
            }else{
                new ASDialogFragment.Builder(this).title(title).message(message).positive(positive).negative(negative).setup(request.ordinal());
            }
        }catch(Exception e){
            // false means the dialog could not be built.
            return false;
        }
        return true;
    }

    @Override
    public void onMyDialog2Succeeded(int requestCode, int resultCode, Bundle data) {
        // Only the disconnect dialog's positive button closes the activity; other request codes,
        // such as the limit dialog, are ignored.
        if (requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLAYER_DISCONNECT.ordinal()) {
            if (resultCode == Dialog.BUTTON_POSITIVE) {
                finish();
            }
        }
    }

    public int getChoiceType(String question) {
        try {
            int Qtype = 0;

            JSONObject dataSet = SharedData.mAttendEntity.getJSONObject("questions");
            if(dataSet != null) {
                JSONObject dataSetSub = dataSet.getJSONObject(question);
                if (dataSetSub != null) {
                    if (dataSetSub.isNull("type") == false) {
                        String str = dataSetSub.getString("type");
                        // Only "checkbox" gives 1; any other type, and any lookup error, gives 0.
                        if (str != null && str.equals("checkbox") == true) {
                            Qtype = 1;
                        }
                    }
                }
            }

            return Qtype;

        }catch(Exception e){
        }
        return 0;
    }

    public int getCardTypeEX_T3(){
        try {
            JSONObject dataSet = SharedData.mAttendEntity.getJSONObject("questions");
            if(dataSet != null){
                // Checks the keys "q1" to "qN", where N is the number of questions; a key outside
                // that sequence is not checked.
                for(int k2 = 0;k2<dataSet.names().length();k2++) {
                    if (getChoiceType("q"+(k2+1)) == 1) {
                        return 1;
                    }
                }
            }
        }catch(Exception e){
        }
        return 0;
    }

    public void openMultiGraph(String q, boolean ruimo) {
        if (q == null) return;

        // ruimo, or a stack holding fewer than one full pair, starts a new stack with q alone;
        // otherwise q is appended after the existing pairs, leaving a question with no value yet.
        if (ruimo == true || SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2) {

            SharedData.mEntryAnswer = new JSONArray();

            SharedData.mEntryAnswer.put(q);

        } else {
            SharedData.mEntryAnswer.put(q);
        }

        openFragment(R.layout.fragment_player_multi);

        this.invalidateOptionsMenu();


        dispStarListButton(false);

        debug2("","pausePlayerFlag1?"+viewMode+","+pausePlayerFlag2);
        // On the first opening, pausePlayerFlag records whether mode 4 was paused here; later
        // openings pause again without changing it.
        if(pausePlayerFlag2==false){
            pausePlayerFlag2 = true;
            pausePlayerFlag = false;
            if(mode == 4) {
                pausePlayerFlag = true;
                pausePlayer();
            }

        }else{
            if(mode == 4) {
                pausePlayer();
            }
        }

        if(SharedData.mEntryAnswer != null) {
            debug("openAggregated stack=" + SharedData.mEntryAnswer.length());
        }
    }


    //ふせんの数字のアイコンを読み込む
    public void readGraphIcon() {
        // Each resource table must hold at least 16 entries.
        for(int k=0;k<16;k++) {
            bitmapNumSelectTBL[k] = BitmapFactory.decodeResource(getResources() , file_NumSelectTBL[k]);
        }
        for(int k=0;k<16;k++) {
            bitmapNumSelectTBL2[k] = BitmapFactory.decodeResource(getResources() , file_NumSelectTBL2[k]);
        }
        for(int k=0;k<16;k++) {
            bitmapNumSelectTBL_s[k] = BitmapFactory.decodeResource(getResources() , file_NumSelectTBL_s[k]);
        }
    }
    //ふせん
    public Bitmap getIconImage(int index){
        if(index<0) return null;
        // Null before readGraphIcon has run; an index of 16 or more throws.
        return bitmapNumSelectTBL[index];
    }
    public Bitmap getIconImage2(int index){
        if(index<0) return null;
        return bitmapNumSelectTBL2[index];
    }
    //チェックカードやフリーマスの横の数字の部分
    public Bitmap getIconImageS(int index){
        if(index<0) return null;
        return bitmapNumSelectTBL_s[index];
    }


    public int getUserAnswerCnt() {
        return userQueue.size();
    }

    public JSONArray getUserAnswer(String str_q,int index) {
        JSONArray result = null;
        try {
            JSONObject mMessageT3 = userQueue.get(index);
            JSONArray jshari = mMessageT3.getJSONArray("answers");
            if (jshari == null) return null;
            result = new JSONArray();
            for (int k = 0; k < jshari.length(); k++) {
                JSONArray answer = jshari.getJSONArray(k);
                if (answer.length() < 2) continue;
                // Collects every value given for str_q, so a checkbox question can return several.
                // The key is compared as text.
                if (str_q.equals("" + answer.get(0))) {
                    result.put(answer.get(1));
                }
            }
        } catch (Exception e) {
        }
        // null when the index is out of range or "answers" is missing; an error part way through
        // returns the values found so far.
        return result;
    }

    public boolean checkGoRespon_LimitUserData() { //上限に達していたらTRUEを返す
        if(SharedData.mCurrentAccountNum == 1) {
            try {
                // A freeMaxPosts of zero or less turns the limit off; with 100 it is reached at
                // the hundredth queued answer.
                if (SharedData.mPayMemberF == false && freeMaxPosts > 0 && userQueue.size() >= freeMaxPosts) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    int freeMaxPosts;

    boolean mPayMemberDialogF;

    public void checkGoRespon_LimitDialog2(){
        if(SharedData.mCurrentAccountNum == 1) {
            try {
                if (SharedData.mPayMemberF == false && freeMaxPosts > 0) {
                    if(mPayMemberDialogF==false) {
                        int type = GetCardType();
                        int typeEX = GetCardTypeEX();
                        String strnew="";
                        if(type == 2 && typeEX==0){
                            strnew += "" + getText(R.string.player_100limit_message_T2).toString();
                        }else{
                            strnew += "" + getText(R.string.player_100limit_message_T3).toString();
                        }

                        // The placeholder is filled with the fixed text "100", not with
                        // freeMaxPosts.
                        strnew=strnew.replace("%1$@","100");
                        showDialog(this,
                                getText(R.string.player_100limit_title).toString(),
                                strnew,
                                "OK",
                                null,
                                ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLAYER_CLICK_CLOSE
                        );
                        // Set even when showDialog reports failure, so the dialog is offered at
                        // most once per activity instance.
                        mPayMemberDialogF = true;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public int checkGoRespon_LimitCount2(int number1,int number2){

        if(SharedData.mCurrentAccountNum == 1) {
            if (SharedData.mPayMemberF == false && freeMaxPosts > 0) {
                if (number1 <= 0) {
                    number1 = number2;
                } else {
                    // Raises number1 when the queue has grown past it: with number1 100 and 110
                    // queued, number2 120 gives 120 and number2 105 gives 110. Outside the free
                    // limit number1 is returned unchanged, even when zero or less.
                    if (userQueueCount > number1) {
                        if (number2 <= userQueueCount) {
                            number1 = userQueueCount;
                        } else {
                            number1 = number2;
                        }
                    }
                }
            }
        }
        return number1;
    }

    int userQueueCount;

    public int getAggregationTotal_100LIMIT(){
        int result =  getAggregationTotal();
        if(SharedData.mCurrentAccountNum == 1) {
            if (SharedData.mPayMemberF == false && freeMaxPosts > 0) {
                int limit = freeMaxPosts;
                // With freeMaxPosts 100 a total of 130 is reported as 100.
                if (result > limit) {
                    return limit;
                }
            }
        }
        return result;
    }

    boolean startPlayerSkipF;

    public void startPlayerSkipComment(){
        Log.d("", "startPlayerSkipComment()");
        if (GetCardType() == 2) {
            Log.d("", "startPlayerSkipComment T2");
            // Runs once per activity instance; later calls do nothing.
            if (startPlayerSkipF == false){
                startPlayerSkipF = true;
                try {
                    boolean c = true;
                    int err_cnt = 0;
                    if (userQueue != null) {
                        // Walks from the second newest back to the oldest; the newest entry is
                        // left out. The third argument counts from 0 at the second newest and
                        // drops one for each earlier remake that returned false, so later entries
                        // close the gap.
                        for (int k = userQueue.size() - 2; k >= 0; k--) { //最新は除く
                            JSONObject message = userQueue.get(k);
                            boolean stats = ResponUtil.getJsonBooleanByName(message, "Aggregated");
                            if (stats == false) {
                                PlayerFragment view = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
                                if(view.nextAnswerCardType2_remake(message, c, userQueue.size() - 2 - k - err_cnt)==false){
                                    err_cnt++;
                                }
                                // Runs even when remake returned false; only the very first
                                // processed message gets c == true.
                                view.nextAnswerCardType2_addGraph(message, c);
                                //userQueueのステータスを"Aggregated"を使い(後勝ち)
                                message.put("Aggregated", true);
                                c = false;
                            }
                        }
                    }
                } catch (Exception e){}
            }
        }else if (GetCardType() == 3 || GetCardType() == 6 || GetCardType()==4) {
            Log.d("", "startPlayerSkipComment T3");
            if (startPlayerSkipF == false){
                startPlayerSkipF = true;
                try {
                    if (userQueue != null) {
                        // For these card types the entries are replayed oldest first, again
                        // leaving out the newest.
                        for (int k = 0; k < userQueue.size() - 1; k++) { //最新は除く
                            JSONObject message = userQueue.get(k);
                            boolean stats = ResponUtil.getJsonBooleanByName(message, "Aggregated");
                            if (stats == false) {
                                PlayerFragment view = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
                                view.nextAnswerCardType3_Count(message, false);
                                Log.d("","check"+k);
                                //userQueueのステータスを"Aggregated"を使う(後勝ち)
                                message.put("Aggregated", true);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void cacheSaveWebSocketJSON(String str_json){
        // Account number 1 never caches messages.
        if(SharedData.mCurrentAccountNum == 1) return;
        try {
            // Nothing is saved until initCacheTable has set cacheJSONObject.
            if (cacheJSONObject != null) {
                Log.d("", "save_cache_message" + cacheJSONCount + ":" + str_json);
                APP.dbmInstartPlayerCacheJSON(cacheJSONObject.getString("cardid"), cacheJSONCount, str_json);
                // The counter advances only after the insert call returns, numbering messages 0,
                // 1, 2 within one card.
                cacheJSONCount++;
            }
        }catch(Exception e){
        }
    }

    JSONObject cacheJSONObject;

    public void initCacheTable(){
        if(SharedData.mCurrentAccountNum == 1) return;
        try {
            cacheJSONObject = null;
            // The message counter restarts at 0 even when the card already has a cached row.
            cacheJSONCount = 0;
            aggregationCount = 0;

            Log.d("cache","########################### start");

            ArrayList<JSONObject> json = APP.dbmSelectPlayerCacheTable();
            boolean fined_album = false;
            {

                String strcardid = ResponUtil.getJsonStringByName(SharedData.mAttendEntity,"cardId");
                Log.d("cache","cardID = "+strcardid+",num="+json.size());
                for(int k=0;k<json.size();k++){
                    cacheJSONObject = json.get(k);
                    Log.d("cache",""+cacheJSONObject);
                    // Rows use the key "cardid" while the entity uses "cardId".
                    if(strcardid.equals(cacheJSONObject.getString("cardid"))){
                        fined_album = true;
                        //TIMESTAMP更新
                        Log.d("cache","hit");
                        // updatedat is stored in seconds and decides which row is evicted first.
                        long time = (System.currentTimeMillis()/1000);
                        cacheJSONObject.put("updatedat",time);
                        APP.dbmUpdatePlayerCacheTable(cacheJSONObject);
                        break;
                    }
                }
                if(fined_album==true){
                    Log.d("cache","存在してた");
                }else{
                    //10件以上あったら最も古いものを削除
                    if(json.size()>=10){
                        long min = 0;
                        int count = 0;
                        for(int k=0;k<json.size();k++){
                            JSONObject cacheJSONObject2 = json.get(k);
                            long id = cacheJSONObject2.getLong("updatedat");
                            if(k==0 || min > id){//最初は強制的に登録
                                min = id;
                                count = k;
                            }
                        }
                        Log.d("","削除 "+count);
                        JSONObject cacheJSONObject2 = json.get(count);
                        APP.dbmDeletePlayerCacheTable(cacheJSONObject2);
                        APP.dbmDeletePlayerCacheJSON (cacheJSONObject2);
                    }
                    APP.dbmInstartPlayerCacheTable(strcardid);
                    Log.d("cache","追加");
                    // Reads the rows again so cacheJSONObject is the stored row for this card. If
                    // no row matches, it is left as the last row read.
                    json = APP.dbmSelectPlayerCacheTable();
                    for(int k=0;k<json.size();k++){
                        cacheJSONObject = json.get(k);
                        if(strcardid.equals(cacheJSONObject.getString("cardid"))){
                            break;
                        }
                    }
                }
                Log.d("cache","now = "+cacheJSONObject);
            }

            Log.d("cache","########################### end");
        }catch(Exception e){
            Log.d("cache",""+e.toString());
        }
    }

}
