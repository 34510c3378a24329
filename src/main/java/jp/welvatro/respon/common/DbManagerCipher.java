package jp.welvatro.respon.common;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import jp.welvatro.respon.ResponApp;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbManagerCipher extends DbManager {

	// Variables
	ResponApp app;
	
	private String DATABASE_NAME = "";
	
	
	// Statics
	public static String CONST_DATABASE_NAME = "ResponCipher.db";
	
	
	// Instance
	SQLiteDatabase mDatabase = null;
	
	/**
	 * Opens the encrypted database once per instance; later methods assume mDatabase is open and
	 * fail with a caught exception after closeDB.
	 */
	public DbManagerCipher (ResponApp appdata) {
		super(appdata);
		app = appdata;
		// The SQLCipher native libraries must be loaded before either openOrCreateDatabase call
		// below.
		SQLiteDatabase.loadLibs(app);
		String parentDir = app.getFilesDir ().getParentFile ().getPath ();
		Log.d("multi","parent:"+parentDir);
		
		// Use an existing database next to the files directory, otherwise the standard database path
		File file = new File(parentDir+"/"+CONST_DATABASE_NAME);
		// A database already in the app data directory takes precedence; only when it is absent is
		// the standard databases path used.
		if(file.exists()){
			Log.d("multi","find file");
			mDatabase = SQLiteDatabase.openOrCreateDatabase(file, "will01", null);
			
		} else {
			Log.d("multi","fileNotFound:"+file.getPath());
				String dbPath = app.getDatabasePath(CONST_DATABASE_NAME).getPath();
				file = new File(dbPath);
				if(!file.exists()){
					// openOrCreateDatabase needs the parent directory to exist, so it is created
					// on first run.
					file.getParentFile().mkdirs();
				}
				mDatabase = SQLiteDatabase.openOrCreateDatabase(file, "will01", null);
		}
	}
	

	
// 	<<DATABASE>>

	// DATABASE Open / Close
	
	@Override
    public void closeDB () {		
		// Clearing the reference makes a second call a no-op and makes isOpen report false.
		if(mDatabase != null && true){
			mDatabase.close();
			mDatabase = null;
		}
	}
	@Override
    public boolean isOpen () {
		// Only checks the reference; it does not ask the database whether it is still open.
		if( mDatabase != null ) return true;
		return false;
	}
	
	
// 	<<Create / Drop tables>>
	
	
	private void debug(String msg){
		if (SharedData.DEBUG) {
			Log.d("Respon DbManager", msg);
		}
	}

	@Override
	public boolean createTables() {
		debug("Create tables start.");

		boolean code = true;
		
		// 出席情報格納用テーブル
		try {
			// All four CREATE statements share one transaction, so a failure leaves none of them
			// applied; IF NOT EXISTS makes repeated calls harmless.
			mDatabase.beginTransaction();
			
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS attend_table("  
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"  
					+ "welvatro_url TEXT,"
					+ "account_role TEXT,"
					+ "attend_num TEXT NOT NULL,"
					+ "attend_status TEXT,"
					+ "anonymous INTEGER,"
					+ "trial INTEGER,"
					+ "cardid INTEGER,"
					+ "answerid TEXT,"
					+ "entered REAL,"
					+ "localposted REAL,"
					+ "accepted REAL,"
					+ "posted REAL,"
					+ "closed REAL,"
					+ "lastupdated REAL,"
					+ "datamils REAL,"
					+ "latitude REAL,"
					+ "longitude REAL,"
					+ "question_body TEXT,"
					+ "answer_body TEXT"
					+ ");");
			
			// 講義一覧のキャッシュ用テーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS prepared_attend_table("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "welvatro_url TEXT,"
					+ "attend_num TEXT NOT NULL,"
					+ "cardid INTEGER NOT NULL,"
					+ "oid INTEGER,"
					+ "nameloc TEXT,"
					+ "nameint TEXT,"
					+ "teacher TEXT,"
					+ "teacherint TEXT,"
					+ "year TEXT,"
					+ "term_ja TEXT,"
					+ "term_en TEXT,"
					+ "dayofweek_ja TEXT,"
					+ "dayofweek_en TEXT,"
					+ "period_ja TEXT,"
					+ "period_en TEXT,"
					+ "lectureinfoloc TEXT,"
					+ "lectureinfoint TEXT,"
					+ "question_body TEXT,"
					+ "startaccept REAL,"
					+ "account_role TEXT,"
					+ "anonymous TEXT,"
					+ "registered TEXT,"
					+ "courseicon TEXT,"
					+ "posted REAL,"
					+ "UNIQUE(cardid)"
					+ ");");
			
			// コースリスト用データキャッシュテーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS course_table("  
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT," 
					+ "welvatro_url TEXT," 
					+ "cardid INTEGER," 
					+ "attend_num TEXT NOT NULL," 
					+ "oid INTEGER,"
					+ "nameloc TEXT,"
					+ "nameint TEXT,"
					+ "teacher TEXT,"
					+ "teacherint TEXT,"
					+ "year TEXT,"
					+ "term_ja TEXT,"
					+ "term_en TEXT,"
					+ "dayofweek_ja TEXT,"
					+ "dayofweek_en TEXT,"
					+ "period_ja TEXT,"
					+ "period_en TEXT,"
					+ "lectureinfoloc TEXT,"
					+ "lectureinfoint TEXT,"
					+ "startaccept REAL,"
					+ "headertext TEXT,"
					+ "footertext TEXT,"
					+ "question_body TEXT,"
					+ "answer_body TEXT,"
					+ "account_role TEXT,"
					+ "anonymous TEXT,"
					+ "registered TEXT,"
					+ "updated REAL,"
					+ "courseicon TEXT,"
					+ "UNIQUE(cardid)"
					+ ");");
			
			// ニュースキャッシュテーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS respon_news_table("
					+ "newsid INTEGER PRIMARY KEY NOT NULL,"
					+ "welvatro_url TEXT,"
					+ "text TEXT,"
					+ "class TEXT,"
					+ "nameloc TEXT,"
					+ "nameint TEXT,"
					+ "teacher TEXT,"
					+ "teacherint TEXT,"
					+ "cardno TEXT,"
					+ "cardid TEXT,"
					+ "expire TEXT,"
					+ "published TEXT"
					+");");
			
			
			
			mDatabase.setTransactionSuccessful();
			code = true;
			debug("Create tables end.");
		} catch (Exception e) {
			debug("Create tables ERROR");
			code = false;
		} finally {
			// Runs on both paths; without setTransactionSuccessful the tables are rolled back and
			// false is returned.
			mDatabase.endTransaction();
		}
		return code;
	}

	@Override
	public boolean dropTables() {
		// Not transactional and stops at the first failing DROP, so earlier tables stay dropped
		// and false is returned.
		try {
			mDatabase.execSQL("drop table attend_table ;");
			mDatabase.execSQL("drop table prepared_attend_table ;");
			mDatabase.execSQL("drop table course_table ;");
			mDatabase.execSQL("drop table respon_news_table ;");
			mDatabase.execSQL("drop table useraccount_table ;");
			mDatabase.execSQL("drop table systeminfo_table;");
			
			debug("Drop tables OK.");
			return true;
		} catch (Exception e) {
			debug("Drop tables ERROR="+e);
			return false;
		}
	}

	@Override
	public boolean deleteAllTables() {
		boolean code = true;
		
		// 全テーブルのデータを削除する
		try {
			mDatabase.beginTransaction();
			// Only the four cache tables are cleared; the user account and system info tables keep
			// their rows.
			mDatabase.execSQL("DELETE FROM attend_table;");
			mDatabase.execSQL("DELETE FROM prepared_attend_table ;");
			mDatabase.execSQL("DELETE FROM course_table ;");
			mDatabase.execSQL("DELETE FROM respon_news_table ;");
			mDatabase.setTransactionSuccessful();
			code = true;
			debug("delete tables OK.");
		} catch (Exception e) {
			debug("delete tables ERROR="+e);
			code = false;
		} finally {
			mDatabase.endTransaction();
		}
		return code;
	}
	
	public boolean deleteAllTablesV12(){
		// Account IDs 1 to 3 are tried; a missing account or a failure for one account does not
		// stop the others.
		for( int aId = 1; aId < 4; aId++ ){
			JSONObject uaData = selectUserAccountByID(String.valueOf(aId));
			if(uaData==null){
				continue;
			}
			try{
				if(uaData.has("account_url_key")){
					String delUrlKey = ResponUtil.getJsonStringByName(uaData, "account_url_key");
					deleteAllTablesByURLKey(delUrlKey);
				}
			}catch(Exception e){
				debug("delete All Tables ERROR="+e);
			}
		}
		// Useraccount Data Tableを新規作成する
		useraccountTableInitialize();
		// Returns true even when some per-account deletions failed.
		return true;
	}
	
	/**
	 * Returns false when the account does not exist, has no account_url_key, or the deletion
	 * throws.
	 */
	public boolean deleteAllTableOneV12(int ID){
			JSONObject uaData = selectUserAccountByID(String.valueOf(ID));
			if(uaData==null){
				return false;
			}
			try{
				if(uaData.has("account_url_key")){
					String delUrlKey = ResponUtil.getJsonStringByName(uaData, "account_url_key");
					deleteAllTablesByURLKey(delUrlKey);
				} else {
					return false;
				}
			}catch(Exception e){
				debug("delete All Tables One ERROR="+e);
				return false;
			}
		return true;
	}
	

	
// 	<<CHECK / GET / SET / DROP only prepare table date>>
	
	
	@Override
	public int getPrepareAttendMaxSinceId() {
		// Stays 0 when the current account has no cached rows, since MAX over no rows yields NULL
		// and getInt reads NULL as 0.
		int result = 0;
		try{
			String paramURLKey = ResponUtil.makeUserAccountURLKey();
			
			mDatabase.beginTransaction();
			
			//cardidを取得して渡す
			String sql ="SELECT MAX(cardid) FROM prepared_attend_table WHERE welvatro_url=?;";
			String[] params = {paramURLKey};
			
			Cursor cr = null;
			try {
				cr = mDatabase.rawQuery(sql,params);
				if(cr.moveToFirst()){
					result = cr.getInt(0);
				}
			}catch (Exception e){
				debug("getPrepareAttendMaxSinceId ERROR1="+e);
			}finally {
				try{
					// cr is null when rawQuery threw, so the close is guarded.
					cr.close();
				}catch(Exception e){
					
				}
			}
			
			//すべての操作が成功した場合にコミット
			mDatabase.setTransactionSuccessful();
			return result;
		} catch (Exception e) {
			debug("getPrepareAttendMaxSinceId ERROR2="+e);
			return result;
		} finally {
			mDatabase.endTransaction();
		}
	}
	
	@Override
	public JSONObject getPrepareAttendLogById(String attNumber,String cId) {
		JSONObject result=null;
		try{
			String paramURLKey = ResponUtil.makeUserAccountURLKey();
			
			debug("getPrepareAttendLogById start.");
			mDatabase.beginTransaction();
			
			
			String sql = "SELECT id,attend_num,cardid,oid,nameloc,nameint,"
				+"teacher,teacherint,year,term_ja,term_en,dayofweek_ja,"
				+"dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,"
				+"period_en,courseicon,question_body,startaccept,account_role,anonymous,"
				+"registered,posted ";
			// At least one of attNumber or cId must be non-null; with both null no FROM clause is
			// added, the query throws and null is returned.
			String[] params = {paramURLKey,attNumber,cId};
			if(attNumber != null && cId != null){
				sql += "FROM prepared_attend_table WHERE welvatro_url=? AND attend_num=? AND cardid=?;";
			} else if(attNumber != null){
				sql += "FROM prepared_attend_table WHERE welvatro_url=? AND attend_num=? ;";
				String[] params2 = {paramURLKey,attNumber};
				params = params2;
			} else if(cId != null){
				sql += "FROM prepared_attend_table WHERE welvatro_url=? AND cardid=?;";
				String[] params3 = {paramURLKey,cId};
				params = params3;
			}
			
			
			Cursor cr = null;
			try {
				
				debug("getPrepareAttendLogById num="+attNumber+" card="+cId);
				cr = mDatabase.rawQuery(sql,params);
				// Only the first matching row is used.
				if(cr.moveToNext()){
					debug("getPrepareAttendLogById find.");
					JSONObject tempObject = new JSONObject();
					// result is set before the fields are filled, so a JSON parse error below
					// returns a partly filled object instead of null.
					result = tempObject;
					// Column indexes follow the SELECT list order; reordering the columns requires
					// changing every index here and in getPrepareAttendLogBetween.
					tempObject.put("idx",cr.getString(0));
					tempObject.put("attend_number", cr.getString(1));
					tempObject.put("cardId", cr.getString(2));
					JSONObject courses = new JSONObject();
					courses.put("oid", cr.getString(3));
					courses.put("nameloc", cr.getString(4));
					courses.put("nameint", cr.getString(5));
					courses.put("teacher", cr.getString(6));
					courses.put("teacherint", cr.getString(7));
					courses.put("year", cr.getString(8));
					courses.put("term_ja", cr.getString(9));
					courses.put("term_en", cr.getString(10));
					courses.put("dayofweek_ja", cr.getString(11));
					courses.put("dayofweek_en", cr.getString(12));
					courses.put("lectureinfoloc", cr.getString(13));
					courses.put("lectureinfoint", cr.getString(14));
					courses.put("period_ja", cr.getString(15));
					courses.put("period_en", cr.getString(16));
					courses.put("courseicon", cr.getString(17));
					tempObject.put("course", courses);
					// question_body and account_role hold JSON text; malformed text throws and
					// ends the mapping.
					if(cr.getString(18)!=null){
						JSONObject questions = new JSONObject(cr.getString(18));
						tempObject.put("questions", questions);
					}
					tempObject.put("startAccept", cr.getString(19));
					if(cr.getString(20)!=null){
						JSONArray roles = new JSONArray(cr.getString(20));
						tempObject.put("role", roles);
						// A teacher role marks the entry as a trial answer.
						if(checkAccountRoleTeacher(tempObject)){
							tempObject.put("trial", "1");
						}
					}
					tempObject.put("anonymous", cr.getString(21));
					tempObject.put("registered", cr.getString(22));
					// A NULL posted value is read as 0 and stored as "0".
					tempObject.put("posted", Long.toString(cr.getLong(23)));
				}
			} catch (Exception e){
				debug("getPrepareAttendLogById ERROR1="+e);
			} finally {
				try{
					cr.close();
				} catch (Exception e){
					
				}
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getPrepareAttendLogById ERROR2="+e);
		} finally {
			mDatabase.endTransaction();
		}
		return result;
	}
	
	@Override
	public ArrayList<JSONObject> getPrepareAttendLogBetween(String fromNum, String toNum){
		ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
		String planeSql = null;
		String[] params = new String[3];
		try{
			String paramURLKey = ResponUtil.makeUserAccountURLKey();
			
			String sql = "SELECT id,attend_num,cardid,oid,nameloc,nameint,"
					+"teacher,teacherint,year,term_ja,term_en,dayofweek_ja,"
					+"dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,"
					+"period_en,courseicon,question_body,startaccept,account_role,anonymous,"
					+"registered,posted ";
			// BETWEEN is inclusive on both ends and results are limited to the current account's
			// URL key.
			planeSql = "FROM prepared_attend_table WHERE welvatro_url=? AND startaccept BETWEEN ? and ?;";
			params[0] = paramURLKey;
			params[1] = fromNum;
			params[2] = toNum;
			
			debug("getPrepareAttendLogBetween start.");
			mDatabase.beginTransaction();
			
			
			
			sql += planeSql;
			
			Cursor cr = null;
			try{
				
				debug("getPrepareAttendLogBetween from="+fromNum+" to="+toNum);
				
				
				cr = mDatabase.rawQuery(sql,params);
				// A failure on one row ends the loop, but rows already added are still returned.
				while(cr.moveToNext()){
					JSONObject tempObject = new JSONObject();
					tempObject.put("idx",cr.getString(0));
					tempObject.put("attend_number", cr.getString(1));
					tempObject.put("cardId", cr.getString(2));
					JSONObject courses = new JSONObject();
					courses.put("oid", cr.getString(3));
					courses.put("nameloc", cr.getString(4));
					courses.put("nameint", cr.getString(5));
					courses.put("teacher", cr.getString(6));
					courses.put("teacherint", cr.getString(7));
					courses.put("year", cr.getString(8));
					courses.put("term_ja", cr.getString(9));
					courses.put("term_en", cr.getString(10));
					courses.put("dayofweek_ja", cr.getString(11));
					courses.put("dayofweek_en", cr.getString(12));
					courses.put("lectureinfoloc", cr.getString(13));
					courses.put("lectureinfoint", cr.getString(14));
					courses.put("period_ja", cr.getString(15));
					courses.put("period_en", cr.getString(16));
					courses.put("courseicon", cr.getString(17));
					tempObject.put("course", courses);
					if(cr.getString(18)!=null){
						JSONObject questions = new JSONObject(cr.getString(18));
						tempObject.put("questions", questions);
					}
					tempObject.put("startAccept", cr.getString(19));
					if(cr.getString(20)!=null){
						JSONArray roles = new JSONArray(cr.getString(20));
						tempObject.put("role", roles);
						if(checkAccountRoleTeacher(tempObject)){
							tempObject.put("trial", "1");
						}
					}
					tempObject.put("anonymous", cr.getString(21));
					tempObject.put("registered", cr.getString(22));
					tempObject.put("posted", Long.toString(cr.getLong(23)));
					
					resultList.add(tempObject);
				}
				
			} catch (Exception e){
				debug("getPrepareAttendLogBetween ERROR1="+e);
				
			} finally {
				try{
					cr.close();
				} catch (Exception e){
					
				}
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getPrepareAttendLogBetween ERROR2="+e);
		} finally {
			mDatabase.endTransaction();
		}
		return resultList;
	}
}
