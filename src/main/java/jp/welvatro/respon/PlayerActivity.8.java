package jp.welvatro.respon;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.welvatro.respon.common.NameValuePair2;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.WebSocketClient;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity
        implements ASDialogFragment.OnASDialogListener {

  int viewMode;

  WebSocketClient SOC = null;     // WebSocket
  //パース処理時のmode
  int mode = 0;

  public ArrayList<JSONObject> userQueue;
  int userQueueCount = 0;
  int userQueueCount_socket = 0;
  ArrayList<JSONObject> commentQueue;
  int commentQueueCount = 0;
  int commentQueueCountBase = 0;

  //星を管理するキュー(answerIdごと)
  HashMap<String, JSONObject> starQueue;
  long starNetTime = 0;

  int aggregationCount = 0;//これが1になったら以降の集計値は無視
  JSONObject aggregationData = null;

  // 設問ごとの回答集計
  HashMap<String, ArrayList<ArrayList<JSONObject>>> aggregatedMap;

  PlayerFragment currentFragment;
  PlayerFragment currentFragment2;
  PlayerFragment commentListFragment;

  ArrayList<String> logQueue;

  Handler mHandler;

  ResponApp APP;

  boolean player1STF = false;


  // ユーザーデータをパースする。
  //
  // ・画面上に表示する場合は、このメソッドを介すること
  // ・必ず1投稿ずつ処理すること
  public void parseMessage(String s, boolean bLoadCache){

    if(s == null) return;
    try{
      JSONObject json = new JSONObject(s);

      if(json.has("connection")){ // 接続完了
        //紐付制限による切断のみチェックする
        if((ResponUtil.getJsonStringByName(json,"connection") == null || ResponUtil.getJsonStringByName(json,"connection").equals("rejected")) ){
          // A rejected or missing connection value is reported as error 98, while disconnects and
          // socket errors use 97.
          onWebSocketError(98);
        }
      } else {
        if(json.has("aggregation")){ // 回答集計値
          // Only the first aggregation message is used. Later ones are dropped, even those read
          // from the cache.
          if(aggregationCount != 0){
            return;
          }
          // Only live messages are written to the cache. Otherwise replaying the cache on connect
          // would append the same messages again.
          if(!bLoadCache){
            //キャッシュ書き込み
            cacheSaveWebSocketJSON(s);
          }

          aggregationCount ++;
          aggregationData = json.getJSONObject("aggregation");
          Log.d("", "aggregationData = " + aggregationData);
        } else if(json.has("userdata")){ // 投稿データ
          if(!bLoadCache){
            //キャッシュ書き込み
            cacheSaveWebSocketJSON(s);
          }

          // Every userdata message increments this, including cached, expired, trial and
          // over-limit ones. onConnect sends it plus one as "from", so the server resumes after
          // the last message already seen.
          userQueueCount_socket ++;

          //期限切れ・トライアルのデータは除外
          if (ResponUtil.getJsonBooleanByName(json, "expired") || ResponUtil.getJsonBooleanByName(json, "trial")) {
            return;
          }

          // キューに溜まっているユーザーデータ数が1000件以上だったらデータを追加しない
          if (userQueue.size() >= 1000) {
            return;
          }
          userQueueCount ++;

          //投稿数の上限に達した場合は件数表示のみ更新する
          if(checkGoRespon_LimitUserData()){
            try {
              if (viewMode == 0) {
                refreshEntryCount_dummy(userQueueCount);
              }
            } catch (Exception ex) {
            }
            return;
          }

          debug(json.toString(4));
          userQueue.add(json);

          // データ集計機能
          try{

            // If no aggregation message has arrived, the total starts from answers_count of the
            // attend entity. answerid "0" lets any positive answerid be counted.
            if(aggregationData == null){
              aggregationData = new JSONObject();
              aggregationData.put("total", ResponUtil.getJsonStringByName(SharedData.mAttendEntity,"answers_count"));
              aggregationData.put("answerid", "0");
            }
            if(aggregationData != null){
              Integer answerid_int = ResponUtil.getJsonIntByName(json,"answerid");
              if(answerid_int == null)answerid_int = 0;
              Integer aggre_answerid_int = ResponUtil.getJsonIntByName(aggregationData,"answerid");
              if(aggre_answerid_int == null)aggre_answerid_int = 0;
              // Only a post whose answerid is higher than the last one counted is added. A
              // replayed or duplicate post is not counted twice. For example, with total "10" and
              // answerid "5", post 6 gives total "11" and answerid "6", and a second post 6
              // changes nothing.
              if(answerid_int >= 0 && aggre_answerid_int >= 0 && answerid_int > aggre_answerid_int ){
                Integer cnt = ResponUtil.getJsonIntByName(aggregationData,"total");
                if(cnt == null)cnt = 0;
                cnt++;
                aggregationData.put("total",Integer.toString(cnt));
                aggregationData.put("answerid",Integer.toString(answerid_int));

                //ここで回答集計
                HashMap<String,String> answers = new HashMap<String, String>();
                //1.answersの文字列をNameValueのHashMapに変換する
                if (json.has("answers") && !json.isNull("answers")) {
                  JSONArray ansArr = json.getJSONArray("answers");
                  if (ansArr!=null && ansArr.length()>0) {
                    for (int counter=0;counter<ansArr.length();counter++) {
                      JSONArray onlyAns = ansArr.getJSONArray(counter);
                      if (onlyAns != null && onlyAns.length() >= 2) {
                        answers.put(onlyAns.getString(0), onlyAns.getString(1));
                      }
                    }
                  }
                }

                JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
                if (questions != null) {
                  for (int questions_counter=0;questions_counter<questions.names().length();questions_counter++) {
                    try {
                      //2.questionsのJSONArrayを検索し該当するチェック項目の名前と値をanswersのHashMapと合わせ、該当するものを抜き出す
                      String key = questions.names().getString(questions_counter);
                      if (key != null) {
                        JSONObject question = questions.getJSONObject(key);
                        if (question != null && question.has("choice") && !question.isNull("choice")) {
                          // The array stored under the question key is the one incremented below.
                          // A new array is put in first so the later increments land in
                          // aggregationData.
                          JSONArray choices = new JSONArray();
                          if(aggregationData.has(key) && !aggregationData.isNull(key)){
                            choices = aggregationData.getJSONArray(key);
                          } else {
                            aggregationData.put(key, choices);
                          }
                          //3.集計結果のJSONArrayを検索しなければ作る
                          String answerValue = "NA";
                          if (answers.containsKey(key)) {
                            answerValue = answers.get(key);
                          }

                          boolean findFlag = false;
                          if(choices.length() > 0){
                            for(int counter_choice=0;counter_choice<choices.length();counter_choice++){
                              // Each entry is a pair [answer value, count as a string], for
                              // example ["A", "3"] becoming ["A", "4"].
                              JSONArray aggre_set = choices.getJSONArray(counter_choice);
                              if(aggre_set != null && aggre_set.length() >= 2){
                                if(aggre_set.getString(0).equals(answerValue)){
                                  int aggre_answers_count = Integer.parseInt(aggre_set.getString(1));
                                  aggre_answers_count++;
                                  aggre_set.put(1,Integer.toString(aggre_answers_count));
                                  findFlag = true;
                                  break;
                                }
                              }
                            }
                          }

                          //4.ないものは新規作成   ある場合は集計結果のJSONArray配列中の値のインクリメント
                          if(!findFlag){
                            JSONArray choice_set = new JSONArray();
                            choice_set.put(answerValue);
                            choice_set.put("1");
                            choices.put(choice_set);
                          }
                        }
                      }
                    } catch (Exception ex) {
                    }
                  }
                }

              }
            }
          } catch (Exception ex) {
          }

          //新集計処理
          calcAnswerAggregation(json);

          /*
           * コメントモード開始
           * データ集計処理終了後に実行。他の処理に支障が出ないようにすること。
           */
          try{
            debug2("", "json get..." + userQueue.size() + "," + commentQueueCount);
            debug2("", "****************** " + viewMode);
            // Posts are fed to the comment queue only in viewMode 5 and only while no entry answer
            // longer than two characters is set.
            if (viewMode == 5  && userQueue.size() > commentQueueCount
                && commentQueue != null
                && (SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() <= 2)) {
              // The last element is the post added above. This holds only while posts are parsed
              // one at a time.
              commentQueue.add(userQueue.get(userQueue.size() - 1));
              commentQueueCountBase++;
              debug2("", "add comment..." + userQueue.get(userQueue.size() - 1));
            } else if (viewMode == 0 && userQueue.size() > commentQueueCount
                && commentQueue != null
                && (SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() <= 2)
                && player1STF == false
                ) {
                refreshEntryCount_dummy(userQueue.size());
            }

          } catch (Exception g) {
          }

        }else if(json.has("star")){ // 星
          JSONObject star = json.getJSONObject("star");
          if(star == null || !star.has("answerId") || star.isNull("answerId")){
            //無効データへの対応
            return;
          }

          // Stars are keyed by answerId, so a newer star for the same answer replaces the older
          // one.
          final String answerId = ResponUtil.getJsonStringByName(star, "answerId");

          //受信した星はキューに入れる
          starQueue.put(answerId, star);
          //timestampを更新
          starNetTime = System.currentTimeMillis();
          debug(json.toString(4));

          //Respon 星を受け取る
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              final FragmentManager fm = getSupportFragmentManager();
              debug("star fm="+fm.getBackStackEntryCount());
              for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
                try {
                  // A fragment that is not a PlayerFragment throws here and is only logged.
                  PlayerFragment pl = (PlayerFragment)fm.getFragments().get(i);

                  if (pl != null) {
                    // currentFragment is skipped in the loop and refreshed once after it, so it is
                    // refreshed last.
                    if (currentFragment != null && currentFragment == pl) {
                    //currentFragmentはあとで上書きするのでpassする
                    } else {
                      pl.refreshStar(answerId);
                    }
                  }
                } catch (Exception d) {
                  debug("star error[" + i + "] e=" + d);
                }
              }
              if (currentFragment != null) {
                currentFragment.refreshStar(answerId);
              }
              if (commentListFragment != null) {
                commentListFragment.refreshStar(answerId);
              }
              if (currentFragment2 != null) {
                currentFragment2.refreshStar(answerId);
              }
            }
          });
        }else if(json.has("section")){
          debug("parseMessage section");
          // Mode 3 marks that a section message arrived. onConnect sets mode 2.
          mode = 3;
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              try {
                PlayerFragment pl = (PlayerFragment) getSupportFragmentManager()
                    .getFragments().get(0);

                if (pl != null) {
                  pl.refreshView();
                  invalidateOptionsMenu();
                }
              } catch (Exception d) {
              }
            }
          });
        }
      }



    }catch(Exception e){
      debug("parseMessage error e=" + e);
    }


  }

  /**
   * Groups each post by question key into aggregatedMap. A question without choices has one
   * bucket. A choice question has one bucket per choice, plus one trailing bucket for free input
   * when the card type is 2. For example, 3 choices with card type 2 give buckets 0 to 3, and free
   * input goes to 3.
   */
  public void calcAnswerAggregation(JSONObject json){

    try{
      int cardid = GetCardType();

      JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
      if (json==null || !json.has("answers") || questions == null) {
        return;
      }
      JSONArray ansArr = json.getJSONArray("answers");
      if (ansArr == null || ansArr.length() <= 0) {
        return;
      }

      for (int questions_counter = 0; questions_counter < questions.names().length(); ++questions_counter) {

        try {
          //2.questionsのJSONArrayを検索し該当するチェック項目の名前と値をanswersのHashMapと合わせ、該当するものを抜き出す
          String key = questions.names().getString(questions_counter);
          if (key == null) {
            continue;
          }
          JSONObject question = questions.getJSONObject(key);
          if (question == null) {
            continue;
          }

          // 回答が無い、または選択肢のどれにも一致しない場合にtrue
          boolean freeFlag = true;
          for (int ans = 0; ans < ansArr.length(); ans++) {
            JSONArray ans_data = ansArr.getJSONArray(ans);
            if (ans_data == null || ans_data.length() < 2) {
              continue;
            }
            String answerValue = ans_data.getString(0);
            String dataValue = ans_data.getString(1);
            // Only answer pairs whose first element equals this question key are considered.
            if (!key.equals(answerValue)) {
              continue;
            }

            if (!question.has("choice")) {
              if (!aggregatedMap.containsKey(answerValue)) {
                ArrayList<ArrayList<JSONObject>> answerSet = new ArrayList<ArrayList<JSONObject>>();
                answerSet.add(new ArrayList<JSONObject>());
                aggregatedMap.put(answerValue, answerSet);
              }
              ArrayList<ArrayList<JSONObject>> currentAnswerSet = aggregatedMap.get(answerValue);

              currentAnswerSet.get(0).add(json);
              freeFlag = false;
            } else {
              JSONArray choices = question.getJSONArray("choice");
              if (choices != null) {

                if (!aggregatedMap.containsKey(answerValue)) {
                  ArrayList<ArrayList<JSONObject>> answerSet = new ArrayList<ArrayList<JSONObject>>();
                  // The extra bucket is created here too, so the free-input index below exists
                  // whichever path creates the entry first.
                  for (int co = 0; co < choices.length() + (cardid == 2 ? 1 : 0); co++) {
                    answerSet.add(new ArrayList<JSONObject>());
                  }
                  aggregatedMap.put(answerValue, answerSet);
                }
                for (int counter = 0; counter < choices.length(); counter++) {
                  String choice = choices.getString(counter);
                  if (choice != null && choice.equals(dataValue)) {
                    if (aggregatedMap.containsKey(answerValue)) {
                      ArrayList<ArrayList<JSONObject>> currentAnswerSet = aggregatedMap.get(answerValue);
                      // The size check skips the add when a stored set has fewer buckets than the
                      // choice index.
                      if (currentAnswerSet != null && currentAnswerSet.size() > counter) {
                        currentAnswerSet.get(counter).add(json);
                      }
                    }
                    freeFlag = false;
                    break;
                  }
                }
              }
            }
            // Only the first answer pair matching the key is used for each question.
            break;
          }

          //自由入力の場合は選択肢の後ろの枠に追加する

          if (cardid == 2 && freeFlag && question.has("choice") && !question.isNull("choice")) {

            JSONArray choices = question.getJSONArray("choice");

            // A key with no entry yet gets the same bucket layout as a choice question.
            if (!aggregatedMap.containsKey(key)) {
              ArrayList<ArrayList<JSONObject>> answerSet = new ArrayList<ArrayList<JSONObject>>();
              for (int co = 0; co < choices.length() + (cardid == 2 ? 1 : 0); co++) {
                answerSet.add(new ArrayList<JSONObject>());
              }
              aggregatedMap.put(key, answerSet);
            }
            if (aggregatedMap.containsKey(key)) {
              ArrayList<ArrayList<JSONObject>> currentAnswerSet = aggregatedMap.get(key);
              if (currentAnswerSet != null && currentAnswerSet.size() > 0
                  && currentAnswerSet.size() > choices.length()) {
                currentAnswerSet.get(choices.length()).add(json);
                debug(json.toString(4));
              }
            }
          }

        } catch (Exception e) {
          debug("集計エラー: [" + questions_counter + "] e=" + e);
        }

      }
    } catch (Exception e) {
      debug("calcAnswerAggregation error e=" + e);
    }
  }

  public boolean connectWebSocket(final String cardId,final String secKey){

    debug("test start.");
    try{

      if(SharedData.mAttendserver == null){
        debug("test Attendserver is null.");
        return false;
      }

      URI a = new URI(SharedData.mAttendserver);

      // The time sent in the URI is in whole seconds.
      long cunix = System.currentTimeMillis()/1000L;
      //        wss://host[:port]/?token=[token]&cardid=[cardid]&time=[Unix time]
      String metaUri = "/?token=&cardid=" + cardId + "&time=" + cunix;
      debug2("", "Attendserver=" + a.getHost());
      // Only the host of Attendserver is used. The scheme is always wss and the port always 443.
      URI u = new URI("wss",null,a.getHost() + metaUri,443,null,null,null);
      List<NameValuePair2> NVPairs = new ArrayList<NameValuePair2>();
      NVPairs.add(new NameValuePair2("User-Agent", APP.getUserAgent()));

      SOC = new WebSocketClient(u, new WebSocketClient.Listener() {
        @Override
        public void onConnect() {
          debug2("", "onConnect");
          try{

            mode = 2;

            //接続完了時にキャッシュを読み込む
            cacheLoadWebSocketJSON();

            JSONObject json = new JSONObject();
            json.put("id1", SharedData.mSystemid);
            json.put("id2", cardId);
            json.put("id3", secKey);
            json.put("limitFreeField", 1000);
            // For example, after 12 received messages the request asks for messages from 13.
            json.put("from", "" + (userQueueCount_socket + 1));
            json.put("star", "all");
            SOC.send(json.toString());

            logQueue.add("<font color=\"#ffff00\">" + json.toString() + "</font>" + "\n");
            // ログにはセキュリティキーを出さない
            JSONObject logJson = new JSONObject(json.toString());
            logJson.put("id3", "***");
            debug2("", "SocketSend " + logJson.toString());
          } catch (Exception e) {
            debug("onConnect error=" + e);
          }
        }

        @Override
        public void onMessage(String message) {
          try {
            // Each message is logged only after parsing returns. If parsing throws, the message is
            // not logged.
            parseMessage(message, false);

            logQueue.add("<font color=\"#00ff00\">" + message + "</font>" + "\n");
          } catch (Exception e) {
          }
        }

        @Override
        public void onMessage(byte[] data) {
          debug2("", "onMessageRaw");
        }

        @Override
        public void onDisconnect(int code, String reason) {
          onWebSocketError(97);
          debug2("", "WebSocketClient onClose code=" + code + " reason=" + reason.toString());
          logQueue.add("<font color=\"#ff00ff\">closed. code=" + code + "</font>" + "\n");
          // SOC is null after a disconnect, so later sends must check it. onError leaves it set.
          SOC = null;
        }

        @Override
        public void onError(Exception error) {
          onWebSocketError(97);
          debug2("", "WebSocketClient onError e=" + error);
          logQueue.add("<font color=\"#ff0000\">" + error + "</font>" + "\n");
        }
      }, NVPairs);

      SOC.connect();

      debug("test OK.");
      return true;
    } catch (Exception g) {
      debug("WebScoket test error=" + g);
    }
    return false;
  }

}
