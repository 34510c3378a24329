package jp.welvatro.respon;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity  extends AppCompatActivity implements ASDialogFragment.OnASDialogListener {
    int viewMode;
    /**
     * For each key, a list of buckets indexed by choice position, each bucket a list of answer
     * objects carrying "answerid". targetUserId is looked up here as a key in the same way as the
     * question ids.
     */
    HashMap<String, ArrayList<ArrayList<JSONObject>>> aggregatedMap;

    /**
     * Returns the size of the largest bucket for targetUserId, counting only answerers that pass
     * the mEntryAnswer filter. Buckets of 3, 5 and 2 give 5. Returns 0 when the key is missing.
     */
    public int getAggregatedMaxSum(String targetUserId) {
        int retSum = 0;
        // The filter is skipped when mEntryAnswer is null or has fewer than two entries. Exactly
        // two entries (a single pair) skip it only in viewMode 4, and anything longer is always
        // filtered. The other three methods use the same test, so keep them in step.
        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                for (int i = 0; i < tmplist.size(); i++) {
                    ArrayList<JSONObject> list1 = tmplist.get(i);
                    if (retSum < list1.size())
                        retSum = list1.size();
                }
            }
        } else {
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            // mEntryAnswer holds pairs of question id and answer; each pair narrows the set of answerers
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    // An odd-length mEntryAnswer leaves the last question without an answer. A
                    // null answer keeps everyone still in userMap who appears in any bucket of
                    // that question.
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    // getJSONObject throws when the question is absent. The catch then skips the
                    // pair without changing userMap.
                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        for (int f = 0; f < choicelist.length(); f++) {
                            String str = choicelist.getString(f);
                            if (str != null)
                                choiceMap.put(str, Integer.toString(f));
                        }
                        // With cardtype 2 an extra key equal to the choice count maps to itself,
                        // which selects the bucket one past the listed choices. With three
                        // choices, answer "3" selects bucket 3.
                        if (cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(questionid)) {
                        if (answer != null) {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            // choiceMap.get returns null for an answer that is not a listed
                            // choice, and parseInt then throws. The catch below skips this pair
                            // and leaves userMap as it was.
                            int v = Integer.parseInt(choiceMap.get(answer));
                            if (v < 0) continue;
                            ArrayList<JSONObject> tmp0 = tmplist.get(v);
                            for (int i1 = 0; i1 < tmp0.size(); i1++) {
                                JSONObject jdata2 = tmp0.get(i1);
                                // The first pair fills userMap directly, and later pairs keep only
                                // answerids already present. If the first pair throws or its
                                // question has no aggregated data, userMap stays empty and every
                                // later pair leaves it empty.
                                if (k == 0)
                                    userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                else {
                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                            // Skipping the assignment below keeps the freshly filled userMap from
                            // being replaced by the still empty nextUserMap.
                            if (k == 0) continue;
                        } else {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            for (int i1 = 0; i1 < tmplist.size(); i1++) {
                                ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                                for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                    JSONObject jdata2 = tmp0.get(i2);

                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                        }
                        // Each pair can only shrink the set. Because the map is keyed by answerid,
                        // an answerer found in several buckets of one question is kept once.
                        userMap = nextUserMap;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e.toString());
                }
            }

            // When no answerer survives the filter, the result stays 0 without scanning the
            // buckets.
            if (userMap.size() > 0 && aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                for (int i1 = 0; i1 < tmplist.size(); i1++) {
                    ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                    int sum = 0;
                    for (int i2 = 0; i2 < tmp0.size(); i2++) {
                        JSONObject jdata = tmp0.get(i2);
                        // Counts bucket entries, not distinct answerids.
                        if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata, "answerid")))
                            sum++;
                    }
                    if (retSum < sum) retSum = sum;
                }
            }
            debug("DEB12 ret=" + retSum);

        }


        debug("DEBUG ret=" + retSum);
        return retSum;
    }


    /**
     * Returns bucket index of targetUserId, filtered by mEntryAnswer. The unfiltered path returns
     * the stored list itself, while the filtered path builds a new one. Returns null when the key
     * is missing or index is out of range.
     */
    public ArrayList<JSONObject> getAggregatedList(String targetUserId, int index) {

        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size())
                    return tmplist.get(index);
            }
        } else {
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        for (int f = 0; f < choicelist.length(); f++) {
                            String str = choicelist.getString(f);
                            if (str != null)
                                choiceMap.put(str, Integer.toString(f));
                        }
                        if (cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(questionid)) {
                        if (answer != null) {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            int v = Integer.parseInt(choiceMap.get(answer));
                            if (v < 0) continue;
                            ArrayList<JSONObject> tmp0 = tmplist.get(v);
                            for (int i1 = 0; i1 < tmp0.size(); i1++) {
                                JSONObject jdata2 = tmp0.get(i1);
                                if (k == 0)
                                    userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                else {
                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                            if (k == 0) continue;
                        } else {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            for (int i1 = 0; i1 < tmplist.size(); i1++) {
                                ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                                for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                    JSONObject jdata2 = tmp0.get(i2);

                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                        }
                        userMap = nextUserMap;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e.toString());
                }
            }

            // There is no userMap size check here, so a filter that leaves nobody gives an empty
            // list rather than null.
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size()) {
                    ArrayList<JSONObject> tmp0 = tmplist.get(index);
                    ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                    for (int i2 = 0; i2 < tmp0.size(); i2++) {
                        JSONObject jdata = tmp0.get(i2);
                        if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata, "answerid")))
                            list.add(jdata);
                    }

                    return list;
                }
            }
        }


        return null;
    }

    /**
     * Returns the size of the list getAggregatedList(targetUserId, index) would give, with 0 where
     * that method returns null.
     */
    public int getAggregatedListSum(String targetUserId, int index) {
        int retSum = 0;

        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size())
                    retSum = tmplist.get(index).size();
            }
        } else {
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        for (int f = 0; f < choicelist.length(); f++) {
                            String str = choicelist.getString(f);
                            if (str != null)
                                choiceMap.put(str, Integer.toString(f));
                        }
                        if (cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    // Pairs whose question has no aggregated data are skipped, with the same
                    // effect as the containsKey guards in the other methods.
                    if (!aggregatedMap.containsKey(questionid))
                        continue;

                    if (answer == null) {
                        //全体を取り出す
                        ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                        for (int i1 = 0; i1 < tmplist.size(); i1++) {
                            ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                            for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                JSONObject jdata2 = tmp0.get(i2);
                                if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                    nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                            }
                        }
                        userMap = nextUserMap;

                    } else {
                        // 個別に場合分け
                        ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                        int v = Integer.parseInt(choiceMap.get(answer));
                        if (v < 0) continue;
                        ArrayList<JSONObject> tmp0 = tmplist.get(v);
                        for (int i1 = 0; i1 < tmp0.size(); i1++) {
                            JSONObject jdata2 = tmp0.get(i1);
                            if (k == 0)
                                userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                            else {
                                //2個目以降は、以前のリストと比較して判定する
                                if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                    nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                            }
                        }
                        // At k 0 userMap has just been filled from the bucket. Replacing it with
                        // the empty nextUserMap would drop every answerer.
                        if (k != 0) {
                            debug("DEB3x nextUserMap=" + nextUserMap.size());
                            userMap = nextUserMap;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedListSum error=" + e.toString());
                }
            }

            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size()) {
                    ArrayList<JSONObject> tmp0 = tmplist.get(index);
                    ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                    for (int i2 = 0; i2 < tmp0.size(); i2++) {
                        JSONObject jdata = tmp0.get(i2);
                        if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata, "answerid"))) {
                            debug("DEB34 add >" + ResponUtil.getJsonStringByName(jdata, "answerid"));
                            list.add(jdata);
                        }
                    }

                    debug("DEB35 ret=" + list.size());
                    retSum = list.size();
                }
            }
        }


        return retSum;
    }

    /**
     * Reads only bucket 0 of targetUserId and keeps entries whose "answers" holds a [question id,
     * answer] pair for targetUserId. Returns null when the key is missing or bucket 0 is absent.
     */
    public ArrayList<JSONObject> getAggregatedList(String targetUserId) {
        ArrayList<JSONObject> userAggsList = null;
        debug2("", "getAggregatedList " + 1);

        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            debug2("", "getAggregatedList " + 3);
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (tmplist.size() > 0 && tmplist.get(0) != null) {
                    ArrayList<JSONObject> list = tmplist.get(0);
                    if (list != null) {
                        int size = list.size();
                        debug("Comment2 len=" + size);
                        debug2("", "listsize=" + size);
                        ArrayList<JSONObject> listTmp = new ArrayList<>();
                        for (int i2 = 0; i2 < size; i2++) {
                            try {
                                JSONObject jdataObject = list.get(i2);
                                // An entry with missing or malformed "answers" throws and is
                                // dropped by the empty catch.
                                JSONArray objoArrayList = jdataObject.getJSONArray("answers");
                                if (objoArrayList != null) {
                                    debug2("", "listsize2=" + objoArrayList.length());
                                    for (int t = 0; t < objoArrayList.length(); t++) {
                                        JSONArray array = objoArrayList.getJSONArray(t);
                                        if (array != null && array.length() >= 2) {
                                            String questionid = array.getString(0);
                                            String answerstr = array.getString(1);
                                            if (questionid != null && answerstr != null) {
                                                if (questionid.equals(targetUserId)) {
                                                    debug2("", "addlist" + i2 + "," + answerstr);
                                                    listTmp.add(jdataObject);
                                                    // Stops after the first match so an entry is added
                                                    // at most once.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                        return listTmp;
                    }
                }
            }
        } else {
            debug2("", "getAggregatedList " + 2);
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        // With GetCardTypeEX 0 the keys are the choice texts; otherwise they are
                        // 1-based positions. Choices ["A","B"] give "1" to "0" and "2" to "1", so
                        // answer "2" selects bucket 1.
                        if (GetCardTypeEX() == 0) {
                            for (int f = 0; f < choicelist.length(); f++) {
                                String str = choicelist.getString(f);
                                if (str != null)
                                    choiceMap.put(str, Integer.toString(f));
                            }
                        } else {
                            for (int f = 0; f < choicelist.length(); f++) {
                                String str = choicelist.getString(f);
                                debug2("", "choice = " + str + "," + f);
                                if (str != null)
                                    choiceMap.put(Integer.toString(f + 1), Integer.toString(f));
                            }
                        }
                        // The extra count entry is added only when keys are choice texts.
                        if (GetCardTypeEX() == 0 && cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(questionid)) {
                        if (answer != null) {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            int v = Integer.parseInt(choiceMap.get(answer));
                            debug2("", "check" + answer + "," + v + "," + k + "," + choiceMap.get(answer));
                            debug2("", choiceMap.get("1") + "," + choiceMap.get("2") + "," + choiceMap.get("3") + "," + choiceMap.get("4") + ",");
                            if (v < 0) continue;
                            ArrayList<JSONObject> tmp0 = tmplist.get(v);
                            for (int i1 = 0; i1 < tmp0.size(); i1++) {
                                JSONObject jdata2 = tmp0.get(i1);
                                if (k == 0)
                                    userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                else {
                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                            if (k == 0) continue;
                        } else {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            for (int i1 = 0; i1 < tmplist.size(); i1++) {
                                ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                                for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                    JSONObject jdata2 = tmp0.get(i2);

                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                        }
                        userMap = nextUserMap;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e.toString());
                }
            }

            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);

                if (tmplist.size() > 0 && tmplist.get(0) != null) {
                    ArrayList<JSONObject> list = tmplist.get(0);
                    if (list != null) {
                        debug("Comment1 len=" + list.size());
                        ArrayList<JSONObject> listTmp = new ArrayList<>();
                        for (int i2 = 0; i2 < list.size(); i2++) {
                            JSONObject jdataObject = list.get(i2);
                            if (userMap.containsKey(ResponUtil.getJsonStringByName(jdataObject, "answerid"))) {
                                try {
                                    JSONArray objoArrayList = jdataObject.getJSONArray("answers");
                                    if (objoArrayList != null) {
                                        for (int t = 0; t < objoArrayList.length(); t++) {
                                            JSONArray array = objoArrayList.getJSONArray(t);
                                            if (array != null && array.length() >= 2) {
                                                String questionid = array.getString(0);
                                                String answerstr = array.getString(1);
                                                if (questionid != null && answerstr != null) {
                                                    // Unlike the unfiltered path above, this path also
                                                    // requires a non-empty answer for targetUserId.
                                                    if (questionid.equals(targetUserId) && answerstr.length() > 0) {
                                                        debug2("", "Add Comment " + questionid + "=" + answerstr);
                                                        listTmp.add(jdataObject);
                                                        // Stops after the first match so an entry is added
                                                        // at most once.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                }
                            }
                        }
                        return listTmp;
                    }
                }


            }
        }
        debug2("", "getAggregatedList " + 4);
        return userAggsList;
    }

}
