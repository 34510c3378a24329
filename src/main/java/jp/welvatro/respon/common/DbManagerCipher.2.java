package jp.welvatro.respon.common;

import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DbManager backed by SQLCipher. Every method wraps its work in a transaction on mDatabase and
 * reports failures through debug instead of throwing.
 */
public class DbManagerCipher extends DbManager {
    /**
     * Must be open before any method runs; no method checks it for null.
     */
    SQLiteDatabase mDatabase = null;

    /**
     * 出席予定テーブルを更新する
     */
    @Override
    public int updatePrepareAttendTable(JSONObject json) {
        int updatedNumber =0;
        if (json != null &&
                json.has("card")) {
            try {
                mDatabase.beginTransaction();
                JSONArray arrCard = json.getJSONArray("card");
                if (arrCard == null || arrCard.length() <= 0) {
                    debug("updatePrepareAttendTable ERROR=card is null.");
                }
                for (int i = 0; i < arrCard.length(); i++) {
                    // Each card has its own try, so a bad card is logged and skipped while the
                    // others are still written in the same transaction.
                    try {
                        JSONObject card = arrCard.getJSONObject(i);
                        // 出席予定カードとして有効か
                        if (CardValidation.CardValidationPrepareAttendData(card)) {
                            // 表示しないカードタイプ
                            try {
                                // If reading or checking the type throws, the card is still
                                // stored. Only a false check skips it, and skipped cards are not
                                // counted.
                                String cardType = getJsonStringByName(card, "id");
                                if (SharedData.checkCardType(cardType) == false) {
                                    Log.d("", "prepare kick! " + cardType);
                                    continue;
                                }
                            } catch (Exception ex) {
                            }

                            JSONObject course = null;
                            if (card.has("course") &&
                                    card.isNull("course") == false) {
                                course = card.getJSONObject("course");
                            }
                            JSONObject questions = null;
                            if (card.has("questions") &&
                                    card.isNull("questions") == false) {
                                questions = card.getJSONObject("questions");
                            }
                            JSONArray jsonRole = null;
                            if (card.has("role") &&
                                    card.isNull("role") == false) {
                                jsonRole = card.getJSONArray("role");
                            }
                            SQLiteStatement statementMessage = null;
                            // The 24 placeholders follow the column list in order, and the bind
                            // indexes below must keep that order. A row that matches an existing
                            // one on a unique constraint replaces it instead of adding a second
                            // row.
                            statementMessage = mDatabase.compileStatement("INSERT OR REPLACE INTO prepared_attend_table(welvatro_url,attend_num,cardid,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,period_en,courseicon,question_body,startaccept,account_role,anonymous,registered,posted) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
                            String userAccountUrl = ResponUtil.makeUserAccountURLKey();
                            bindString(statementMessage, 1, userAccountUrl);
                            bindString(statementMessage, 2, getJsonStringByName(card, "id"));
                            if (getJsonLongByName(card, "cardId") != null) {
                                bindLong(statementMessage, 3, getJsonLongByName(card, "cardId"));
                            } else {
                                // A missing cardId is stored as 0.
                                bindLong(statementMessage, 3, (long) 0);
                            }
                            if (course != null) {
                                bindLong(statementMessage, 4, getJsonLongByName(course, "oid"));
                                bindString(statementMessage, 5, getJsonStringByName(course, "nameloc"));
                                bindString(statementMessage, 6, getJsonStringByName(course, "nameint"));
                                bindString(statementMessage, 7, getJsonStringByName(course, "teacher"));
                                bindString(statementMessage, 8, getJsonStringByName(course, "teacherint"));
                                bindString(statementMessage, 9, getJsonStringByName(course, "year"));
                                bindString(statementMessage, 10, getJsonStringByName(course, "term_ja"));
                                bindString(statementMessage, 11, getJsonStringByName(course, "term_en"));
                                bindString(statementMessage, 12, getJsonStringByName(course, "dayofweek_ja"));
                                bindString(statementMessage, 13, getJsonStringByName(course, "dayofweek_en"));
                                bindString(statementMessage, 14, getJsonStringByName(course, "lectureinfoloc"));
                                bindString(statementMessage, 15, getJsonStringByName(course, "lectureinfoint"));
                                bindString(statementMessage, 16, getJsonStringByName(course, "period_ja"));
                                bindString(statementMessage, 17, getJsonStringByName(course, "period_en"));
                                bindString(statementMessage, 18, getJsonStringByName(course, "courseicon"));
                            } else {
                                // Without a course object, columns 4 to 18 are all stored as NULL.
                                statementMessage.bindNull(4);
                                statementMessage.bindNull(5);
                                statementMessage.bindNull(6);
                                statementMessage.bindNull(7);
                                statementMessage.bindNull(8);
                                statementMessage.bindNull(9);
                                statementMessage.bindNull(10);
                                statementMessage.bindNull(11);
                                statementMessage.bindNull(12);
                                statementMessage.bindNull(13);
                                statementMessage.bindNull(14);
                                statementMessage.bindNull(15);
                                statementMessage.bindNull(16);
                                statementMessage.bindNull(17);
                                statementMessage.bindNull(18);
                            }
                            if (questions != null) {
                                // questions and role are stored as JSON text and are parsed back
                                // into JSON when read.
                                bindString(statementMessage, 19, questions.toString());
                            } else {
                                statementMessage.bindNull(19);
                            }
                            bindLong(statementMessage, 20, getJsonLongByName(card, "startAccept"));
                            if (jsonRole != null) {
                                bindString(statementMessage, 21, jsonRole.toString());
                            } else {
                                statementMessage.bindNull(21);
                            }
                            bindString(statementMessage, 22, getJsonStringByName(card, "anonymous"));
                            bindString(statementMessage, 23, getJsonStringByName(card, "registered"));
                            long lastupdated = ResponUtil.currentTimeSec();
                            // The last column gets the current time in seconds.
                            bindLong(statementMessage, 24, lastupdated);

                            statementMessage.execute();
                            statementMessage.close();
                            updatedNumber++;
                    }
                    } catch (Exception sqlEx) {
                        debug("updatePrepareAttendTable SQL ERROR=" + sqlEx);
                    }
                }
                // Shows rows written against cards received, e.g. 3/5 when two cards were invalid,
                // hidden or failed.
                debug("updatePrepareAttendTable success[" + updatedNumber + "/" + arrCard.length() + "]");
                // Reached even when some cards failed, so the rows that were written are
                // committed.
                mDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                debug("updatePrepareAttendTable ERROR=" + ex);
            } finally {
                mDatabase.endTransaction();
            }
        } else {
            debug("updatePrepareAttendTable ERROR=json or card is null.");
        }
        return updatedNumber;
    }

    /**
     * 出席予定テーブルから、現在のURLキーに紐づき指定した出席番号リストに含まれないデータを削除する
     */
    @Override
    public int deletePrepareAttendTable(JSONArray _attendList) {
        int deletedNumber = 0;
        // An empty list is refused here, which keeps the NOT IN list from being empty and so from
        // removing every row under the key.
        if (_attendList != null && _attendList.length() > 0) {
            try {
                // 出席番号はプレースホルダーで渡す
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < _attendList.length(); i++) {
                    list.append(i == 0 ? "?" : ",?");
                }
                mDatabase.beginTransaction();
                    // Only rows under the current account's URL key are removed; rows under other
                    // keys are kept.
                    String sql = "DELETE FROM prepared_attend_table WHERE welvatro_url=? AND attend_num NOT IN ( " + list + " ) ;";
                debug("DEB1=" + sql);
                try {
                    SQLiteStatement statementMessage = mDatabase.compileStatement(sql);
                    String userAccountUrl = ResponUtil.makeUserAccountURLKey();
                    bindString(statementMessage, 1, userAccountUrl);
                    for (int i = 0; i < _attendList.length(); i++) {
                        // Attend numbers bind from index 2 because index 1 holds the URL key;
                        // three numbers give "?,?,?" bound at 2, 3 and 4.
                        bindString(statementMessage, i + 2, _attendList.optString(i));
                    }
                    deletedNumber = statementMessage.executeUpdateDelete();
                    statementMessage.close();
                    debug("deletePrepareAttendTable success.");
                } catch (Exception sqlEx) {
                    debug("deletePrepareAttendTable SQL ERROR=" + sqlEx);
                }
                // The delete is the only write, so marking success after a logged SQL error
                // commits nothing partial.
                mDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                debug("deletePrepareAttendTable ERROR=" + ex);
            } finally {
                mDatabase.endTransaction();
            }
        } else {
            debug("deletePrepareAttendTable ERROR=_attendList is null.");
        }
        return deletedNumber;
    }

    /**
     * Removes every prepared row for the given key whatever its attend number. The caller supplies
     * the key instead of the current account's one.
     */
    public int deletePrepareAttendTableByUrlKey(String _urlKey) {
        int deletedCount = 0;
        try {
            mDatabase.beginTransaction();
            try {
                String sql = "DELETE FROM prepared_attend_table WHERE welvatro_url=? ;";
                SQLiteStatement statementMessage = mDatabase.compileStatement(sql);
                bindString(statementMessage, 1, _urlKey);
                statementMessage.executeUpdateDelete();
                statementMessage.close();
            } catch (Exception sqlEx) {
                debug("delete prepareattend SQL ERROR:" + sqlEx);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            debug("delete prepareattend ERROR=" + ex);
        } finally {
            mDatabase.endTransaction();
        }
        return deletedCount;
    }

    /**
     * 受け取った出席番号リストのうち、DB上に存在しない出席番号を文字列で返す。
     * すべて存在する場合はnullを返す。
     */
    @Override
    public String getPrepareAttendList(JSONArray _attendList) {
        String result = null;
        Cursor cursor = null;
        // Null or empty input returns null, the same value that means every number is stored.
        if (_attendList == null || _attendList.length() <= 0) {
            debug("getPrepareAttendList ERROR=_attendList is null.");
            return null;
        }
        try {
            String userAccountUrl = ResponUtil.makeUserAccountURLKey();
            String list =_attendList.toString().replaceAll(Pattern.quote("["), "");
            list = list.replaceAll(Pattern.quote("]"), "");
            // 出席番号はプレースホルダーで渡す
            StringBuilder placeholders = new StringBuilder();
            String[] whereArgs = new String[_attendList.length() + 1];
            whereArgs[0] = userAccountUrl;
            for (int i = 0; i < _attendList.length(); i++) {
                placeholders.append(i == 0 ? "?" : ",?");
                whereArgs[i + 1] = _attendList.optString(i);
            }
            mDatabase.beginTransaction();
            // DB上のカードリスト取得クエリ内容
                String sql = "SELECT attend_num FROM prepared_attend_table WHERE welvatro_url=? AND attend_num IN (" + placeholders + ") ;";
            cursor = null;
            try {
                cursor = mDatabase.rawQuery(sql, whereArgs);
                // DBにないJSONの出席番号をだす
                String[] att = list.replaceAll(Pattern.quote("\""), "" ).replaceAll(Pattern.quote(" "), "" ).split(",");
                ArrayList<String> attList  = new ArrayList<>(Arrays.asList(att));
                // Each returned row removes one matching entry, so a number given twice stays in
                // the result unless the table returns it twice.
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    if (attList.contains(data)) {
                        attList.remove(data);
                    }
                }
                String[] arr_att = (String[])attList.toArray(new String[0]);
                if (arr_att != null && arr_att.length > 0) {
                     // Arrays.toString gives "[34, 56]" and removing spaces makes it "[34,56]";
                     // input ["12","34","56"] with only 12 stored yields "[34,56]".
                     result = Arrays.toString(arr_att);
                     result = result.replaceAll(Pattern.quote(" "), "" );
                 }
            } catch (Exception ex) {
                debug("getPrepareAttendList ERROR1=" + ex);
            } finally {
                // カーソルを閉じる
                try {
                    // cursor is still null when rawQuery threw, so close is wrapped and its
                    // failure ignored.
                    cursor.close();
                } catch (Exception ex) {}
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            debug("getPrepareAttendList ERROR2=" + ex);
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }


    /**
     * 出席情報の件数を取得する
     */
    @Override
    public int getAttendLogCount(String _attendNumber, String _cardId) {
        int isExistRecord = 0;
        String sql = "SELECT COUNT(cardid) FROM attend_table WHERE welvatro_url=? AND ";
        String userAccountUrl = ResponUtil.makeUserAccountURLKey();
        // This default argument set serves the case where both values are given.
        String[] whereArgs = new String[]{userAccountUrl, _attendNumber, _cardId};
        // Callers pass at least one of the two; if both are null the query error is logged and the
        // count is 0.
        if (_attendNumber != null && _cardId != null) {
            // 出席番号もcardIdも指定されている
            sql = "SELECT COUNT(cardid) FROM attend_table WHERE welvatro_url=? AND attend_num=? AND cardid=? ;";
        } else if (_attendNumber != null) {
            // 出席番号のみ指定されている
            sql = "SELECT COUNT(cardid) FROM attend_table WHERE welvatro_url=? AND attend_num=? ;";
            whereArgs = new String[]{userAccountUrl, _attendNumber};
        } else if (_cardId != null) {
            // cardIdのみ指定されている
            sql = "SELECT COUNT(cardid) FROM attend_table WHERE welvatro_url=? AND cardid=? ;";
            whereArgs = new String[]{userAccountUrl, _cardId};
        }

        try {
            mDatabase.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery(sql, whereArgs);
                if (cursor.moveToFirst()) {
                    isExistRecord = cursor.getInt(0);
                }
            } catch (Exception ex) {
                debug("getAttendLogCount ERROR1=" + ex);
            } finally {
                // カーソルを閉じる
                try {
                    // Same guard for a cursor left null by a failed query.
                    cursor.close();
                } catch (Exception ex) {
                }
            }
            debug("getAttendLogCount OK. [attend_number=" + _attendNumber + " cardId=" + _cardId + "]=" + isExistRecord);
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            debug("getAttendLogCount ERROR2=" + ex);
        } finally {
            mDatabase.endTransaction();
        }
        return isExistRecord;
    }

    /**
     * 出席番号から出席情報を検索して簡略情報JsonDataで返す。cardId=0を優先。
     */
    @Override
    public JSONObject getAttendLogByAttendNum(String _attendNumber) {
        JSONObject simpleData = null;

        // 情報取得
        // 該当IDは無い？
        if (getAttendLogCount(_attendNumber, null) == 0) {
            return null;
        }
        // cardId=0が存在するなら優先抽出
        if (getAttendLogCount(_attendNumber, "0") > 0) {
            simpleData = getAttendLogById(_attendNumber, "0");
        } else {
            simpleData = getAttendLogById(_attendNumber, null);
        }
        return simpleData;
    }

    /**
     * 出席情報をIDから取得します。
     */
    @Override
    public JSONObject getAttendLogById(String _attendNumber, String _cardId) {
        JSONObject simpleData = null;
        try {
            debug("getAttendLogById start. [attend_number=" + _attendNumber + " cardId=" + _cardId + "]");
            String userAccountUrl = ResponUtil.makeUserAccountURLKey();
            mDatabase.beginTransaction();
            Cursor cursor = null;
            String sql = "SELECT id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 ";
            // As in getAttendLogCount, the three-argument default serves the case where both
            // values are given.
            String[] whereArgs = new String[]{userAccountUrl, _attendNumber, _cardId};
            if (_attendNumber != null && _cardId != null) {
                // 出席番号もcardIdも指定されている
                sql = "SELECT id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 FROM attend_table WHERE welvatro_url=? AND attend_num=? AND cardid=?;";
            } else if (_attendNumber != null) {
                // 出席番号のみ指定されている
                sql = "SELECT id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 FROM attend_table WHERE welvatro_url=? AND attend_num=? ;";
                whereArgs = new String[]{userAccountUrl, _attendNumber};
            } else if (_cardId != null) {
                // cardIdのみ指定されている
                sql = "SELECT id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 FROM attend_table WHERE welvatro_url=? AND cardid=?;";
                whereArgs = new String[]{userAccountUrl, _cardId};
            }
            try {
                debug("getAttendLogById num=" + _attendNumber + " card=" + _cardId);
                cursor = mDatabase.rawQuery(sql, whereArgs);

                // Only the first matching row is read.
                if (cursor.moveToNext()) {
                    debug("getAttendLogById find.");
                    simpleData = new JSONObject();
                    // Indexes 0 to 24 follow the column order of the SELECT; adding or moving a
                    // column shifts every index after it.
                    String cardQuestions = cursor.getString(17);
                    if (cardQuestions != null)
                        simpleData.put("questions", new JSONObject(cursor.getString(17)));
                    String cardAnswers = cursor.getString(18);
                    if (cardAnswers != null)
                        simpleData.put("answers", new JSONArray(cursor.getString(18)));
                    // Some keys differ from the column names, such as id as "idx" and datamils as
                    // "gpstime"; readers look these keys up.
                    simpleData.put("idx", cursor.getString(0));
                    simpleData.put("attend_number", cursor.getString(2));
                    simpleData.put("attend_status", cursor.getString(3));
                    simpleData.put("anonymous", cursor.getString(4));
                    simpleData.put("trial", cursor.getString(5));
                    simpleData.put("cardId", cursor.getString(6));
                    simpleData.put("answerId", cursor.getString(7));
                    // Timestamps and counters are returned as decimal strings, not numbers.
                    simpleData.put("entered", Long.toString(cursor.getLong(8)));
                    simpleData.put("localposted", Long.toString(cursor.getLong(9)));
                    simpleData.put("accepted", Long.toString(cursor.getLong(10)));
                    simpleData.put("posted", Long.toString(cursor.getLong(11)));
                    simpleData.put("closed", Long.toString(cursor.getLong(12)));
                    simpleData.put("lastupdated", Long.toString(cursor.getLong(13)));
                    simpleData.put("gpstime", Long.toString(cursor.getLong(14)));
                    simpleData.put("latitude", Float.toString(cursor.getFloat(15)));
                    simpleData.put("longitude", Float.toString(cursor.getFloat(16)));

                    String accountRole = cursor.getString(1);
                    if (accountRole != null) {
                        simpleData.put("role", new JSONArray(accountRole));
                        // role must be put first because the teacher check reads it from
                        // simpleData. A record that passes the check then reports trial "1"
                        // whatever was stored.
                        if (checkAccountRoleTeacher(simpleData)) {
                            simpleData.put("trial", "1");
                        }
                    }

                    simpleData.put("win", Long.toString(cursor.getLong(19)));
                    simpleData.put("order_of_arrival", Long.toString(cursor.getLong(20)));
                    simpleData.put("star", Long.toString(cursor.getLong(21)));
                    simpleData.put("studentid", cursor.getString(22));

                    simpleData.put("log_protectlevel", cursor.getString(23));
                    simpleData.put("log_color1", cursor.getString(24));

                    // course
                    JSONObject course = getAttendCourseById(getJsonStringByName(simpleData, "attend_number"), getJsonStringByName(simpleData, "cardId"));
                    if (course != null) {
                        simpleData.put("courseModel", course);
                        if (course.has("course") &&
                                course.isNull("course") == false) {
                            simpleData.put("course", course.getJSONObject("course"));
                        }
                    }
                } else {
                    simpleData = null;
                }
            } catch (Exception ex) {
                debug("getAttendLogById ERROR1=" + ex);
            } finally {
                // カーソルを閉じる
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            debug("getAttendLogById ERROR2=" + ex);
        } finally {
            mDatabase.endTransaction();
        }
        return simpleData;
    }
}
