package jp.welvatro.respon.common;

import android.util.Log;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

//アプリ内共有DB取り扱いクラス
public class DbManagerCipher extends DbManager{

    //DB操作領域
    SQLiteDatabase mDatabase = null;

    ////////////////////////////////////////
    //アクセス用情報:授業一覧追加
    @Override
    public long insertAttendCourse(JSONObject json){

        //引数チェック
        debug("insertAttendCourse start.");
        // Null input returns 0, which is also what callers get when no row is written or the
        // insert fails.
        if (json == null){
            debug("insertAttendCourse ERROR=json or card is null.");
            return 0;
        }

        //実DB操作
        long rid = 0;
        try{

            mDatabase.beginTransaction();
            try {
                SQLiteStatement statement = null;

                //講義情報を取得して登録するための準備
                JSONObject course = null;
                // The "questions" object is kept in course and stored whole as JSON text in
                // question_body. The "course" object is kept in question and supplies the course
                // columns 3–17.
                if (json.has("questions") && !json.isNull("questions"))
                    course = json.getJSONObject("questions");
                JSONArray role = null;
                if (json.has("role") && !json.isNull("role"))
                    role = json.getJSONArray("role");
                JSONArray ans  = null;
                if (json.has("answers")&& !json.isNull("answers"))
                    ans = json.getJSONArray("answers");
                JSONObject question = null;
                if (json.has("course") && !json.isNull("course"))
                    question    = json.getJSONObject("course");
                JSONObject log   = null;
                if (json.has("log") && !json.isNull("log"))
                    log = json.getJSONObject("log");

                //講義情報の登録
                statement = mDatabase.compileStatement("INSERT OR REPLACE INTO course_table(cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,"
                        + "startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated,welvatro_url"
                        + " ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
                // A row is written only when the "course" object is present and cardId is a
                // positive number. Otherwise rid stays 0 and the empty transaction is still
                // committed.
                if (question != null && getJsonLongByName(json, "cardId") != null && getJsonLongByName(json,"cardId") > 0) {

                    //基本情報
                    bindLong(statement, 1, getJsonLongByName(json, "cardId"));
                    // The 27 placeholders must match the column list in order. Index 2 is
                    // attend_num and 27 is welvatro_url.
                    bindString(statement, 2, getJsonStringByName(json, "attend_number"));
                    //授業情報
                    debug("nameloc=" + getJsonStringByName(question, "nameloc"));
                    debug("nameint=" + getJsonStringByName(question, "nameint"));
                    debug("teacher=" + getJsonStringByName(question, "teacher"));
                    debug("teacherint=" + getJsonStringByName(question, "teacherint"));
                    bindLong(statement, 3, getJsonLongByName(question, "oid"));
                    bindString(statement, 4, getJsonStringByName(question, "nameloc"));
                    bindString(statement, 5, getJsonStringByName(question, "nameint"));
                    bindString(statement, 6, getJsonStringByName(question, "teacher"));
                    bindString(statement, 7, getJsonStringByName(question, "teacherint"));
                    bindString(statement, 8, getJsonStringByName(question, "year"));
                    bindString(statement, 9, getJsonStringByName(question, "term_ja"));
                    bindString(statement, 10, getJsonStringByName(question, "term_en"));
                    bindString(statement, 11, getJsonStringByName(question, "dayofweek_ja"));
                    bindString(statement, 12, getJsonStringByName(question, "dayofweek_en"));
                    bindString(statement, 13, getJsonStringByName(question, "period_ja"));
                    bindString(statement, 14, getJsonStringByName(question, "period_en"));
                    bindString(statement, 15, getJsonStringByName(question, "lectureinfoloc"));
                    bindString(statement, 16, getJsonStringByName(question, "lectureinfoint"));
                    bindString(statement, 17, getJsonStringByName(question, "courseicon"));

                    //回答受付
                    bindLong(statement, 18, getJsonLongByName(json, "startAccept"));

                    //掲載ログ情報
                    if (log != null) {
                        // Missing log information binds NULL, so earlier header and footer text is
                        // not kept when the row is replaced.
                        bindString(statement, 19, getJsonStringByName(log, "header"));
                        bindString(statement, 20, getJsonStringByName(log, "footer"));
                    } else {
                        statement.bindNull(19);
                        statement.bindNull(20);
                    }

                    if (course != null) {
                        // Stores the raw JSON text. Readers have to parse question_body,
                        // answer_body and account_role back into JSON.
                        bindString(statement, 21, course.toString());
                    } else {
                        statement.bindNull(21);
                    }

                    if (ans != null) {
                        bindString(statement, 22, ans.toString());
                    } else {
                        statement.bindNull(22);
                    }

                    if (role != null) {
                        bindString(statement, 23, role.toString());
                    } else {
                        statement.bindNull(23);
                    }

                    bindString(statement, 24, getJsonStringByName(json, "anonymous"));
                    bindString(statement, 25, getJsonStringByName(json, "registered"));

                    // The updated column holds the current time in seconds at save time, not a
                    // time taken from the server data.
                    bindLong(statement, 26, Long.valueOf(ResponUtil.currentTimeSec()));

                    // welvatro_url links the row to the current account key. getNewsList filters by
                    // the same key, so rows saved under another account do not show up.
                    bindString(statement, 27, ResponUtil.makeUserAccountURLKey());

                    //SQL実行
                    rid = statement.executeInsert();
                    debug("insertAttendCourse success. id=" + rid);

                    statement.close();
                }
            } catch (Exception e) {
                // SQL errors are only logged here, so the outer code still marks the transaction
                // successful and returns 0.
                debug("insertAttendCourse SQL ERROR=" + e);
            }
            mDatabase.setTransactionSuccessful();

        }catch (Exception e) {
            debug("insertAttendCourse ERROR=" + e);
        } finally {
            // Commits when setTransactionSuccessful was reached and rolls back otherwise. Every
            // beginTransaction must reach this line.
            mDatabase.endTransaction();
        }
        return rid;
    }


    ////////////////////////////////////////
    //モバイル連絡一覧取得
    @Override
    public ArrayList<JSONObject> getNewsList(boolean isDesc){
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        try {
            Cursor cursor = null;
            // The account key is bound as a parameter, so only rows saved for the current account
            // are returned.
            String[] args = {ResponUtil.makeUserAccountURLKey()};
            debug("getNewsList start.");
            mDatabase.beginTransaction();
            String query = "SELECT newsid,text,class,nameloc,nameint,teacher,teacherint,cardno,cardid,expire,published,pubmemo FROM respon_news_table" +
                            " WHERE welvatro_url=? ";

            query += "ORDER BY published ";
            // Only the fixed words DESC or ASC are added to the SQL text, because isDesc cannot
            // carry other text.
            query += (isDesc ? "DESC" : "ASC") + " ;";
            try {
                cursor = mDatabase.rawQuery(query, args);

                while(cursor.moveToNext()) {
                    JSONObject news = new JSONObject();
                    news.put("newsid", cursor.getString(0));
                    news.put("text", cursor.getString(1));
                    news.put("class", cursor.getString(2));
                    news.put("nameloc", cursor.getString(3));
                    news.put("nameint", cursor.getString(4));
                    news.put("teacher", cursor.getString(5));
                    news.put("teacherint", cursor.getString(6));

                    // The column indexes follow the SELECT list: cardno=7, cardid=8, expire=9,
                    // published=10, pubmemo=11.
                    JSONObject card = new JSONObject();
                    card.put("cardno", cursor.getString(7));
                    card.put("cardid", cursor.getString(8));
                    card.put("pubmemo", cursor.getString(11));
                    news.put("card", card);

                    news.put("expire", cursor.getString(9));
                    news.put("published", cursor.getString(10));

                    // The course fields are copied again into a nested "course" object, so callers
                    // can read them in either shape.
                    JSONObject course = new JSONObject();
                    course.put("nameloc", getJsonStringByName(news, "nameloc"));
                    course.put("nameint", getJsonStringByName(news, "nameint"));
                    course.put("teacher", getJsonStringByName(news, "teacher"));
                    course.put("teacherint", getJsonStringByName(news, "teacherint"));
                    news.put("course", course);

                    //有効期限チェック
                    Long deadline = getJsonLongByName(news, "expire");
                    // An item with no deadline is always kept. An item whose deadline is now or
                    // earlier is dropped from the result but stays in the table.
                    if (deadline == null || ResponUtil.currentTimeSec() < deadline) {
                        list.add(news);
                    } else {
                        debug("Expire id=" + cursor.getString(0) + " sec="+ (ResponUtil.currentTimeSec() - deadline));
                    }
                }
            } catch (Exception e) {
                debug("getNewsList ERROR1=" + e);
            } finally {
                try {
                    // cursor is still null when rawQuery throws. The NullPointerException from
                    // close is swallowed here.
                    cursor.close();
                } catch (Exception e) { }
            }


            // The read runs inside a transaction that is committed even after a query error. It
            // gives one consistent snapshot and releases the lock in finally.
            mDatabase.setTransactionSuccessful();

        }catch(Exception e){
            debug("getNewsList ERROR2=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return list;
    }

    ////////////////////////////////////////
    //モバイル連絡一覧更新
    @Override
    public int updateNewsList(JSONObject json){
        // Returns 0 when there is no input or no "list" key. An empty list only logs and commits
        // nothing.
        if (json == null || !json.has("list")){
            debug("updateNewsList ERROR=json or list is null.");
            return 0;
        }

        int cnt = 0;
        try {

            mDatabase.beginTransaction();
            // If "list" is not an array, this throws into the outer catch, the commit is skipped
            // and 0 is returned.
            JSONArray list = json.getJSONArray("list");
            if (list == null || list.length() <= 0){
                debug("updateNewsList ERROR=card is null.");
            }

            for(int i=0; i < list.length(); i++) {
                // Each item has its own try, so one bad item is logged and skipped while the
                // others are still saved and committed.
                try {
                    JSONObject news = list.getJSONObject(i);

                    //カード種別が一致しないものは除外する(判定に失敗した場合は登録へ進む)
                    try {
                        if (news.has("card") && !news.isNull("card")) {
                            JSONObject card = news.getJSONObject("card");
                            if (card != null && getJsonStringByName(card, "cardno") != null){
                                if (!SharedData.checkCardType(getJsonStringByName(card, "cardno"))){
                                    Log.d("", "news kick!");
                                    continue;
                                }
                            }
                        }
                    } catch (Exception e) { }

                    JSONObject course = null;
                    if (news.has("course") && !news.isNull("course")) {
                        course = news.getJSONObject("course");
                    } else {
                        debug("UPDATE DEB newsId=" + getJsonLongByName(news, "newsid") + " course is null.");
                    }
                    JSONObject card = null;
                    if (news.has("card") && !news.isNull("card")) {
                        card = news.getJSONObject("card");
                    }

                    SQLiteStatement statement = mDatabase.compileStatement("REPLACE INTO respon_news_table(newsid,text,class,nameloc,nameint,teacher,teacherint,cardno,cardid,expire,published, welvatro_url,pubmemo"
                            + " ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
                    // An item without newsid is skipped without a log entry.
                    if (getJsonLongByName(news, "newsid") != null) {
                        bindLong(statement, 1, getJsonLongByName(news, "newsid"));

                        //モバイル連絡情報
                        if (getJsonStringByName(news, "text") != null) {
                            bindString(statement, 2, getJsonStringByName(news, "text"));
                        } else {
                            statement.bindNull(2);
                        }
                        if (getJsonStringByName(news, "class") != null) {
                            bindString(statement, 3, getJsonStringByName(news, "class"));
                        } else {
                            statement.bindNull(3);
                        }

                        //授業情報
                        if (course != null && getJsonStringByName(course, "nameloc") != null) {
                            bindString(statement, 4, getJsonStringByName(course, "nameloc"));
                        } else {
                            statement.bindNull(4);
                        }
                        if (course != null && getJsonStringByName(course, "nameint") != null) {
                            bindString(statement, 5, getJsonStringByName(course, "nameint"));
                        } else {
                            statement.bindNull(5);
                        }
                        if (course != null && getJsonStringByName(course, "teacher") != null) {
                            bindString(statement, 6, getJsonStringByName(course, "teacher"));
                        } else {
                            statement.bindNull(6);
                        }
                        if (course != null && getJsonStringByName(course, "teacherint") != null) {
                            bindString(statement, 7, getJsonStringByName(course, "teacherint"));
                        } else {
                            statement.bindNull(7);
                        }

                        //カード情報
                        if (card != null && getJsonStringByName(card, "cardno") != null) {
                            bindString(statement, 8, getJsonStringByName(card, "cardno"));
                        } else {
                            statement.bindNull(8);
                        }
                        if (card != null && getJsonStringByName(card, "cardid") != null) {
                            bindString(statement, 9, getJsonStringByName(card, "cardid"));
                        } else {
                            statement.bindNull(9);
                        }

                        if (getJsonStringByName(news, "expire") != null) {
                            bindString(statement, 10, getJsonStringByName(news, "expire"));
                        } else {
                            // A missing expire or published value is stored as "0", not NULL.
                            bindString(statement, 10, "0");
                        }
                        if (getJsonStringByName(news, "published") != null) {
                            bindString(statement, 11, getJsonStringByName(news, "published"));
                        } else {
                            bindString(statement, 11, "0");
                        }

                        bindString(statement, 12, ResponUtil.makeUserAccountURLKey());

                        if (card != null && getJsonStringByName(card, "pubmemo") != null) {
                            bindString(statement, 13, getJsonStringByName(card, "pubmemo"));
                        } else {
                            statement.bindNull(13);
                        }
                        // cnt adds up the affected rows reported by each REPLACE. The log line
                        // compares it with the number of items received, including skipped ones.
                        cnt += statement.executeUpdateDelete();
                        statement.close();
                    }
                } catch (Exception e) {
                    debug("updateNewsList SQL ERROR=" + e);
                }

            }

            debug("updateNewsList success[" + cnt + "/" + list.length() + "]");
            mDatabase.setTransactionSuccessful();

        }catch (Exception e) {
            debug("updateNewsList ERROR=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return cnt;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //更新テーブル(DBバージョン格納テーブル)

    ////////////////////////////////////////
    //更新テーブル参照
    @Override
    public JSONObject selectSysteminfo() {
        JSONObject system = null;

        //実DB操作
        try {
            mDatabase.beginTransaction();
            Cursor cursor = null;
            // The system row is always looked up with id 1. The result is null if that row is
            // missing or the query fails.
            String[] args = {"1"};
            try {
                cursor = mDatabase.rawQuery("SELECT id,db_version FROM systeminfo_table WHERE id=?;", args);
                if (cursor.moveToNext()) {
                    system = new JSONObject();
                    system.put("id", cursor.getLong(0));
                    system.put("db_version", cursor.getString(1));
                }
            } catch (Exception e) {
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) { }
            }
            mDatabase.setTransactionSuccessful();
        }catch (Exception e) {
        } finally {
            mDatabase.endTransaction();
        }

        return system;
    }

    ////////////////////////////////////////
    //更新テーブル更新
    @Override
    public int updateSysteminfo(JSONObject json){


        if (json == null){
            return 0;
        }

        int cnt = 0;
        try {
            mDatabase.beginTransaction();
            try {
                //挿入
                SQLiteStatement statement = mDatabase.compileStatement("REPLACE INTO systeminfo_table(id,db_version"
                        + " ) VALUES(?,?);");
                // REPLACE uses id as the key, so saving the same id again overwrites db_version
                // instead of adding a row.
                bindLong(statement,1, getJsonLongByName(json, "id"));
                bindString(statement, 2, getJsonStringByName(json, "db_version"));
                // On any error cnt stays 0 and nothing is logged. Callers can only check the
                // return value for 0.
                cnt += statement.executeUpdateDelete();
                statement.close();
            }catch(Exception e){
            }
            mDatabase.setTransactionSuccessful();
        }catch(Exception e){
        } finally {
            mDatabase.endTransaction();
        }
        return cnt;
    }
}
