package jp.welvatro.respon.common;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DbManager backed by an SQLCipher database. Each public method runs inside its own transaction on
 * mDatabase. Attend rows are scoped to the current account through the welvatro_url column, which
 * holds the value of ResponUtil.makeUserAccountURLKey().
 */
public class DbManagerCipher extends  DbManager{

    
    /**
     * Must be opened before any method here is called, since every method starts a transaction on
     * it.
     */
    SQLiteDatabase mDatabase = null;
	
	// attend_logテーブル
    @Override
    public int updateAttendLogList(JSONObject json){
        
        // Returns 0 without opening a transaction when there is nothing to write.
        if( json == null || !json.has("card") ){
            debug("updateAttendLogList ERROR=json or card is null.");
            return 0;
        }
        
        int cnt = 0;
        try{
            mDatabase.beginTransaction();
            
            JSONArray cards = json.getJSONArray("card");
            if( cards == null ||  cards.length() <= 0 ){
                debug("updateAttendLogList ERROR=card is null.");
            }
            
            for(int i=0 ; i < cards.length(); i++){
                // Each card has its own try block, so a malformed card is logged and skipped while
                // the remaining cards are still written in the same transaction.
                try{
                    JSONObject card = cards.getJSONObject(i);
                    debug("updateAttendLogList [idx=" + getJsonStringByName(card, "idx") +
                                      " attend_number="  + getJsonStringByName(card, "attend_number") +
                                      " cardId="  + getJsonStringByName(card, "cardId") );
                    
                    JSONObject questions = null;
                    if( card.has("questions") && !card.isNull("questions") )
                        questions = card.getJSONObject("questions");
                    JSONArray role = null;
                    if( card.has("role") && !card.isNull("role") )
                        role = card.getJSONArray("role");
                    JSONArray answers = null;
                    if( card.has("answers") && !card.isNull("answers") )
                        answers = card.getJSONArray("answers");
                    if( card.has("course") && !card.isNull("course") )
                        card.getJSONObject("course");
                    
                    // trial未設定の場合は初期値を設定
                    if( !card.has("trial") || card.isNull("trial") ){
                        card.put("trial", "0");
                        // アカウントのroleをチェック
                        if( role != null && checkAccountRoleTeacher(card) ){
                            card.put("trial", "1");
                        }
                    }
                    
                    // REPLACE INTO replaces any existing row that has the same key, so re-sending
                    // a card with the same idx overwrites it. Bind positions follow the column
                    // list: question_body=18, answer_body=19 and welvatro_url=20 are bound further
                    // down, which is fine because binding is by index, not by call order.
                    SQLiteStatement sql = mDatabase.compileStatement(
                        "REPLACE INTO attend_table(id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body, welvatro_url,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
                    // A card without a numeric idx is not written, because idx is the row id.
                    if( getJsonLongByName(card, "idx") == null )
                        continue;
                    bindLong(sql,1, getJsonLongByName(card, "idx") );
                    // role is stored as JSON array text, or as SQL NULL when absent.
                    if( role != null ){
                        bindString(sql,2, role.toString() );
                    } else {
                        sql.bindNull(2);
                    }
                    bindString(sql,3, getJsonStringByName(card, "attend_number") );
                    bindString(sql,4, getJsonStringByName(card, "attend_status") );
                    bindString(sql,5, getJsonStringByName(card, "anonymous") );
                    bindString(sql,6, getJsonStringByName(card, "trial") );
                    if( getJsonLongByName(card, "cardId") != null ){
                        bindLong(sql,7, getJsonLongByName(card, "cardId") );
                    } else {
                        // A missing cardId is stored as 0 rather than NULL.
                        bindLong(sql,7, 0L );
                    }
                    bindString(sql,8, getJsonStringByName(card, "answerId") );
                    // A missing, zero or negative entered value is stored as 0; localposted below
                    // follows the same rule.
                    if( getJsonLongByName(card, "entered") != null && getJsonLongByName(card, "entered") > 0L ){
                        bindLong(sql,9, getJsonLongByName(card, "entered") );
                    } else {
                        bindLong(sql,9, 0L );
                    }
                    if( getJsonLongByName(card, "localposted") != null && getJsonLongByName(card, "localposted") > 0L ){
                        bindLong(sql,10, getJsonLongByName(card, "localposted") );
                    } else {
                        bindLong(sql,10, 0L );
                    }
                    bindLong(sql,11, getJsonLongByName(card, "accepted") );
                    bindLong(sql,12, getJsonLongByName(card, "posted") );
                    bindLong(sql,13, getJsonLongByName(card, "closed") );
                    // lastupdated is the local write time in seconds, never a value taken from the
                    // card.
                    bindLong(sql,14, ResponUtil.currentTimeSec() );
                    bindLong(sql,15, getJsonLongByName(card, "gpstime") );
                    bindDouble(sql,16, getJsonDoubleByName(card, "latitude") );
                    bindDouble(sql,17, getJsonDoubleByName(card, "longitude") );
                    // Missing win, order_of_arrival and star become 0, and missing studentid,
                    // log_protectlevel and log_color1 become "", so these columns are never NULL
                    // from this path.
                    if( getJsonLongByName(card, "win") != null )
                        bindLong(sql,21, getJsonLongByName(card, "win") );
                    else
                        bindLong(sql,21, 0L );
                    if( getJsonLongByName(card, "order_of_arrival") != null )
                        bindLong(sql,22, getJsonLongByName(card, "order_of_arrival") );
                    else
                        bindLong(sql,22, 0L );
                    if( getJsonLongByName(card, "star") != null )
                        bindLong(sql,23, getJsonLongByName(card, "star") );
                    else
                        bindLong(sql,23, 0L );
                    if( getJsonStringByName(card, "studentid") != null )
                        bindString(sql,24, getJsonStringByName(card, "studentid") );
                    else
                        bindString(sql,24, "" );
                    if( getJsonStringByName(card, "log_protectlevel") != null )
                        bindString(sql,25, getJsonStringByName(card, "log_protectlevel") );
                    else
                        bindString(sql,25, "" );
                    if( getJsonStringByName(card, "log_color1") != null )
                        bindString(sql,26, getJsonStringByName(card, "log_color1") );
                    else
                        bindString(sql,26, "" );
                    // questions is stored as JSON object text and answers as JSON array text;
                    // either is NULL when absent from the card.
                    if( questions != null ){
                        bindString(sql,18, questions.toString() );
                    } else {
                        sql.bindNull(18);
                    }
                    if( answers != null ){
                        bindString(sql,19, answers.toString());
                    } else {
                        sql.bindNull(19);
                    }
                    // Ties the row to the current account; the delete and count queries filter on
                    // this same key.
                    bindString(sql,20, ResponUtil.makeUserAccountURLKey() );
                    
                    cnt = sql.executeUpdateDelete();
                    sql.close();
                    cnt += 1;
                } catch (Exception ex) {
                    debug("updateAttendLogList SQL ERROR=" + ex );
                }
            }
            debug("updateAttendLogList success[" + cnt + "/" + cards.length() + "]" );
            // Commits even when some cards failed inside the loop; only an error outside the
            // per-card block prevents the commit.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
            debug("updateAttendLogList ERROR=" + e );
        } finally{
            mDatabase.endTransaction();
        }
        
        return cnt;
    }
    
	/**
	 * Insert-or-update keyed by cardId. When a stored log with that cardId exists, its idx is
	 * copied into the card so updateAttendLog targets that row. Otherwise the card is inserted,
	 * and the insert result is narrowed to int.
	 */
	public int replaceInsertAttendLog(JSONObject card){
	    
	    if( card == null ){
	        debug("replaceinsert error=null");
	        return 0;
	    }
	    
	    // 存在チェック
	    JSONObject onlyFindJson = getAttendLogById(null, getJsonStringByName(card, "cardId") );
	    
	    if( onlyFindJson != null ){
	        try{
	            card.put("idx", getJsonLongByName(onlyFindJson,"idx"));
	            return updateAttendLog(card);
	        } catch (Exception e) { return 0; }
	        
	    } else {
	        return (int)insertAttendLog(card);
	    }
	}

    @Override
    public int deleteAttendLog(JSONObject json){
        
        // idx is required because it is the only row selector besides the account key.
        if( json == null || getJsonStringByName(json, "idx") == null ){
            debug("deleteAttendLog ERROR=json or card is null.");
            return 0;
        }
        
        int cnt = 0;
        try{
            String manaURL = ResponUtil.makeUserAccountURLKey();
            mDatabase.beginTransaction();
            
            try{
                SQLiteStatement sql;
                // The delete is limited to the current account, so an idx that belongs to another
                // account removes nothing and returns 0.
                sql = mDatabase.compileStatement("DELETE FROM attend_table WHERE id=? AND welvatro_url=? ;");
                bindString(sql,1, getJsonStringByName(json, "idx") );
                bindString(sql,2, manaURL );
                cnt = sql.executeUpdateDelete();
                sql.close();
                debug("deleteAttendLog success." );
            } catch (Exception ex) {
                debug("deleteAttendLog SQL ERROR=" + ex );
            }
            
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
            debug("deleteAttendLog ERROR=" + e );
        } finally{
            mDatabase.endTransaction();
        }
        
        return cnt;
    }
    
    /*
     * 未登録リストを削除
     */
    public int deleteAttendLog_PreparedAndDraft( String manaURL ){
        int cnt=0;
        try{
            mDatabase.beginTransaction();
            try{
                SQLiteStatement sql;
                // The LIKE patterns match any status ending in "pending" or "draft", for example
                // "pending" and "xpending", but not "pending2". This is the same predicate that
                // countAttendLogBadge counts.
                sql = mDatabase.compileStatement("DELETE FROM attend_table WHERE (attend_status LIKE '%pending' OR attend_status LIKE '%draft') AND welvatro_url=?;");
                bindString(sql,1, manaURL );
                cnt = sql.executeUpdateDelete();
                sql.close();
                debug("delete pendingANDdraft");
            } catch (Exception ex) {
                debug("delete pendingANDdraft ERROR=" + ex );
            }
            
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
            debug("delete pendingANDdraft ERROR=" + e );
        } finally{
            mDatabase.endTransaction();
        }

        return cnt;
    }

    @Override
    public int countAttendLogBadge() {
        
        int cnt = 0;
        try{
            String manaURL = ResponUtil.makeUserAccountURLKey();
            mDatabase.beginTransaction();

            String[] whereArgs = { manaURL };
            Cursor cursor = null;
            try{
                // Counts the rows that deleteAttendLog_PreparedAndDraft would remove for the
                // current account, so the badge drops to 0 after that delete.
                cursor = mDatabase.rawQuery(
                    "SELECT COUNT(id) FROM attend_table WHERE (attend_status LIKE '%pending' OR attend_status LIKE '%draft') AND welvatro_url=?;",
                    whereArgs);
                if (cursor.moveToNext()) {
                    cnt = cursor.getInt(0);
                }
            } catch (Exception e) {
                debug("countAttendLogBadge ERROR1=" + e);
            } finally {
                // The cursor is null if rawQuery threw, so close is guarded to keep the original
                // error as the one logged.
                try{ cursor.close(); }catch(Exception xx){}
            }
            
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
            debug("countAttendLogBadge ERROR2=" + e );
        } finally{
            mDatabase.endTransaction();
        }
        
        return cnt;
    }
	
    /**
     * Reads every row of course_table for all accounts and logs the list. Only columns 0–17 and
     * welvatro_url (index 27) are copied into the result objects.
     */
    public ArrayList<JSONObject> debugDumpCourse(){
        
        ArrayList<JSONObject> mList = new ArrayList<JSONObject>();

        try{
            ResponUtil.makeUserAccountURLKey();
            mDatabase.beginTransaction();
            
            String[] whereArgs = null;
            
            Cursor cursor = null;
            try{
                String sql = "SELECT id,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated,welvatro_url FROM course_table;";
                cursor = mDatabase.rawQuery(sql, whereArgs);
                while (cursor.moveToNext()) {
                    
                    JSONObject object = new JSONObject();

                    object.put("idx", cursor.getString(0) );
                    object.put("cardId", cursor.getString(1) );
                    object.put("attend_number", cursor.getString(2) );

                    JSONObject course = new JSONObject();
                    course.put("oid", cursor.getString(3) );
                    course.put("nameloc", cursor.getString(4) );
                    course.put("nameint", cursor.getString(5) );
                    course.put("teacher", cursor.getString(6) );
                    course.put("teacherint", cursor.getString(7) );
                    course.put("year", cursor.getString(8) );
                    course.put("term_ja", cursor.getString(9) );
                    course.put("term_en", cursor.getString(10) );
                    course.put("dayofweek_ja", cursor.getString(11) );
                    course.put("dayofweek_en", cursor.getString(12) );
                    course.put("period_ja", cursor.getString(13) );
                    course.put("period_en", cursor.getString(14) );
                    course.put("lectureinfoloc", cursor.getString(15) );
                    course.put("lectureinfoint", cursor.getString(16) );
                    course.put("courseicon", cursor.getString(17) );

                    course.put("welvatro_url", cursor.getString(27));

                    object.put("course", course );
                    
                    mList.add(object);
                }
            } catch (Exception e) {
            } finally {
                try{ cursor.close(); }catch(Exception xx){}
            }
            
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
        } finally{
            mDatabase.endTransaction();
        }
        
        debug(mList.toString());

        return mList;
    }

    @Override
    public JSONObject getAttendCourseById(String attendNumber, String cardId){

        JSONObject retJson = null;

        try{
            String manaURL = ResponUtil.makeUserAccountURLKey();
            debug("getAttendCourseById start.");
            
            mDatabase.beginTransaction();
            
            Cursor cursor = null;
            try{
                String sql = "SELECT id,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated ";
                // Argument order must match the placeholders of the first query: welvatro_url,
                // attend_num, cardid. The narrower queries below replace both the SQL and the
                // arguments.
                String[] whereArgs = new String[]{manaURL, attendNumber, cardId};
                if (attendNumber != null && cardId != null ){
                    sql = "SELECT id,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated FROM course_table WHERE welvatro_url=? AND attend_num=? AND cardid=?;";
                } else if( attendNumber != null ){
                    sql = "SELECT id,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated FROM course_table WHERE welvatro_url=? AND attend_num=? ;";
                    whereArgs = new String[]{manaURL, attendNumber};
                } else if( cardId != null ){
                    sql = "SELECT id,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated FROM course_table WHERE welvatro_url=? AND cardid=?;";
                    whereArgs = new String[]{manaURL, cardId};
                }
                
                debug("getAttendCourseById num=" + attendNumber + " card=" + cardId);
                cursor = mDatabase.rawQuery(sql, whereArgs);
                // Only the first matching row is used; any further matches are ignored.
                if (cursor.moveToNext()) {
                    retJson = new JSONObject();
                    retJson.put("idx", cursor.getString(0) );
                    retJson.put("cardId", cursor.getString(1) );
                    retJson.put("attend_number", cursor.getString(2) );

                    JSONObject course = new JSONObject();
                    course.put("oid", cursor.getString(3) );
                    course.put("nameloc", cursor.getString(4) );
                    course.put("nameint", cursor.getString(5) );
                    course.put("teacher", cursor.getString(6) );
                    course.put("teacherint", cursor.getString(7) );
                    course.put("year", cursor.getString(8) );
                    course.put("term_ja", cursor.getString(9) );
                    course.put("term_en", cursor.getString(10) );
                    course.put("dayofweek_ja", cursor.getString(11) );
                    course.put("dayofweek_en", cursor.getString(12) );
                    course.put("period_ja", cursor.getString(13) );
                    course.put("period_en", cursor.getString(14) );
                    course.put("lectureinfoloc", cursor.getString(15) );
                    course.put("lectureinfoint", cursor.getString(16) );
                    course.put("courseicon", cursor.getString(17) );

                    retJson.put("course", course );

                    retJson.put("startAccept", cursor.getString(18));

                    JSONObject log = new JSONObject();
                    log.put("header", cursor.getString(19) );
                    log.put("footer", cursor.getString(20) );
                    retJson.put("log", log );

                    // Stored text is parsed back into JSON. If parsing fails, the remaining fields
                    // are not filled, but the partly filled object is still returned.
                    if( cursor.getString(21) != null ){
                        retJson.put("questions", new JSONObject(cursor.getString(21)) );
                    }
                    if( cursor.getString(22) != null ){
                        retJson.put("answers", new JSONArray(cursor.getString(22)) );
                    }
                    if( cursor.getString(23) != null ){
                        retJson.put("role", new JSONArray(cursor.getString(23)) );
                        // アカウントのroleをチェック
                        if( checkAccountRoleTeacher(retJson) ){
                            retJson.put("trial", "1");
                        }
                    }

                    retJson.put("anonymous", cursor.getString(24));

                    retJson.put("registered", cursor.getString(25));

                    // updated is read as a long and returned as its decimal string, for example
                    // 1700000000 becomes "1700000000".
                    retJson.put("updated", Long.toString(cursor.getLong(26)));
                    
                }
            } catch (Exception e) {
                debug("getAttendCourseById ERROR1=" + e);
            } finally {
                try{ cursor.close(); }catch(Exception xx){}
            }
            
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
            debug("getAttendCourseById ERROR2=" + e );
        } finally{
            mDatabase.endTransaction();
        }
        
        return retJson;
    }

}
