/*
 * Stores rows of the attend, prepared-attend, course, news, account, system-info and per-account
 * card and cache tables in one SQLCipher-encrypted SQLite file, converting between those rows and
 * org.json objects for the DbManager interface it extends. The constructor opens the file into
 * mDatabase, and the data methods share that handle. Most wrap their work in a begin,
 * mark-successful, end transaction of their own. Apart from updateDb1_1, they report failure by
 * logging through debug() and returning 0, null, false or an empty list rather than throwing. Rows
 * of several accounts share each table and are told apart by a key from
 * ResponUtil.makeUserAccountURLKey(), stored in welvatro_url or accountkey, so reads and deletes
 * filter on it. db_migration reads the version string in systeminfo_table and applies the numbered
 * schema steps in order until the current version is reached, and the bind and get...ByName
 * helpers at the end turn missing or unconvertible values into SQL NULL or Java null.
 */
package jp.welvatro.respon.common;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import jp.welvatro.respon.ResponApp;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Arrays;
import java.util.regex.Pattern;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Some methods here call others that also begin a transaction, such as getAttendLogById calling
 * getAttendCourseById, or getAttendLogList doing so for each row. In those cases the inner begin
 * and end join the outer transaction on the same handle, and nothing is committed until the
 * outermost endTransaction runs after setTransactionSuccessful.
 */
public class DbManagerCipher extends DbManager {

	// Variables
	ResponApp app;
	
	private String DATABASE_NAME = "";
	
	
	// Statics
	public static String CONST_DATABASE_NAME = "ResponCipher.db";
	
	
	// Instance
	/**
	 * Must be open before any method runs; no method checks it for null.
	 *
	 * Must be opened before any method here is called, since every method starts a transaction on
	 * it.
	 *
	 * Every method dereferences this without a null check, so it has to be set and open before any
	 * call.
	 *
	 * Must hold an open database before any method here runs. Every method dereferences it,
	 * including in its finally block.
	 *
	 * Must be set before any method here runs, since every method uses it without a null check.
	 */
	//DB操作領域
	SQLiteDatabase mDatabase = null;
	
	public DbManagerCipher (ResponApp appdata) {
		// The superclass constructor runs first as Java requires; everything after it exists to
		// set mDatabase, which the other methods use without checking.
		super(appdata);
		app = appdata;
		// SQLCipher's native code has to be loaded before the first SQLiteDatabase call;
		// openOrCreateDatabase below depends on it.
		SQLiteDatabase.loadLibs(app);
		// getFilesDir() is the app's private files directory, so its parent is the app's data
		// root; the first place looked at is ResponCipher.db directly inside that root.
		String parentDir = app.getFilesDir ().getParentFile ().getPath ();
		Log.d("multi","parent:"+parentDir);
		
		// Use an existing database next to the files directory, otherwise the standard database path
		File file = new File(parentDir+"/"+CONST_DATABASE_NAME);
		if(file.exists()){
			Log.d("multi","find file");
			// Both branches open with the same passphrase, so whichever file is used must have
			// been created with it; here the file already exists and is only opened.
			mDatabase = SQLiteDatabase.openOrCreateDatabase(file, "will01", null);
			
		} else {
			Log.d("multi","fileNotFound:"+file.getPath());
				// Falls back to the platform's standard database location for the same file name,
				// which is where the file is created when neither location holds one yet.
				String dbPath = app.getDatabasePath(CONST_DATABASE_NAME).getPath();
				file = new File(dbPath);
				// getDatabasePath only builds a path; the databases directory may not exist yet on
				// a fresh install, and SQLite cannot create a file inside a missing directory, so
				// the parent is created first.
				if(!file.exists()){
					file.getParentFile().mkdirs();
				}
				mDatabase = SQLiteDatabase.openOrCreateDatabase(file, "will01", null);
		}
	}
	

	
// 	<<DATABASE>>

	// DATABASE Open / Close
	
	@Override
    public void closeDB () {		
		// The null test makes a second closeDB call do nothing; clearing the field is what makes
		// isOpen report false afterwards.
		if(mDatabase != null && true){
			mDatabase.close();
			mDatabase = null;
		}
	}
	@Override
    public boolean isOpen () {
		// Only the field is checked, so the result reflects whether closeDB has run, not the state
		// of the underlying connection.
		if( mDatabase != null ) return true;
		return false;
	}
	
	
// 	<<Create / Drop tables>>
	
	
	private void debug(String msg){
		// Messages reach Logcat only while SharedData.DEBUG is true; the message string is still
		// built by the caller either way.
		if (SharedData.DEBUG) {
			Log.d("Respon DbManager", msg);
		}
	}

	/**
	 * Creates the four cache tables in one transaction: either every missing table is created or,
	 * if any statement throws, none are and false is returned. IF NOT EXISTS makes repeated calls
	 * harmless for tables already present, but it never adds columns to an existing table; later
	 * columns come from the dbReplace steps. useraccount_table and systeminfo_table are created by
	 * dbTableInit101, not here.
	 */
	@Override
	public boolean createTables() {
		debug("Create tables start.");

		boolean code = true;
		
		// 出席情報格納用テーブル
		try {
			mDatabase.beginTransaction();
			
			// attend_table here lacks win, order_of_arrival, studentid, star, log_protectlevel and
			// log_color1, which dbReplace108 and dbReplace113 add; the attend readers and writers
			// name those columns and fail until both steps have run. Time columns are REAL but are
			// read back with getLong, which truncates any fraction.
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
			
			
			
			// Reached only when all four statements succeeded; without this call endTransaction
			// rolls back every table created above.
			mDatabase.setTransactionSuccessful();
			code = true;
			debug("Create tables end.");
		} catch (Exception e) {
			debug("Create tables ERROR");
			code = false;
		} finally {
			// Runs on success and failure alike, so the transaction is never left open; whether it
			// commits depends on setTransactionSuccessful having run.
			mDatabase.endTransaction();
		}
		return code;
	}

	/**
	 * Drops the six tables one statement at a time, without a transaction and without IF EXISTS.
	 * The first DROP that throws, for example because that table was never created, ends the
	 * method with false; tables dropped before it stay dropped and the rest are left in place.
	 * RESPONGP_TABLE, NGCARD_TABLE, LOSSCARD_TABLE, the player cache tables and OPENROOM_TABLE are
	 * not in the list.
	 */
	@Override
	public boolean dropTables() {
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

	/**
	 * Empties the four cache tables for every account at once, inside one transaction so either
	 * all four are cleared or none are. Account rows, system info and the per-account card and
	 * cache tables keep their contents; deleteAllTablesByURLKey is the per-account variant.
	 */
	@Override
	public boolean deleteAllTables() {
		boolean code = true;
		
		// 全テーブルのデータを削除する
		try {
			mDatabase.beginTransaction();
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
	
	/**
	 * Walks the account rows with ids 1, 2 and 3 and deletes each account's data through its
	 * stored account_url_key. It then rewrites useraccount_table rows 1 to 4 through
	 * useraccountTableInitialize. A missing row or key only skips that account, so the result is
	 * always true.
	 */
	public boolean deleteAllTablesV12(){
		for( int aId = 1; aId < 4; aId++ ){
			JSONObject uaData = selectUserAccountByID(String.valueOf(aId));
			if(uaData==null){
				continue;
			}
			try{
				// selectUserAccountByID stores a NULL column with put(key, null), which in
				// org.json removes the key, so has() is false exactly when the stored
				// account_url_key is NULL.
				if(uaData.has("account_url_key")){
					String delUrlKey = ResponUtil.getJsonStringByName(uaData, "account_url_key");
					// deleteAllTablesByURLKey catches its own errors and reports them through its
					// boolean result, which is ignored here; the catch below guards the JSON
					// lookup.
					deleteAllTablesByURLKey(delUrlKey);
				}
			}catch(Exception e){
				debug("delete All Tables ERROR="+e);
			}
		}
		// Useraccount Data Tableを新規作成する
		useraccountTableInitialize();
		return true;
	}
	
	/**
	 * Single-account form of deleteAllTablesV12 for the given id. It returns false when the row is
	 * missing or its account_url_key is NULL, and true once deleteAllTablesByURLKey has been
	 * called, whatever that call returned. useraccount_table itself is left unchanged, so the
	 * account row remains.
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
		// Returns the largest cardid cached in prepared_attend_table for the current account, or 0
		// when nothing could be read. MAX always yields exactly one row, so moveToFirst succeeds
		// even with no cached cards; that row then holds NULL.
		int result = 0;
		try{
			// The key scopes the maximum to the current account, so cards cached for other
			// accounts never raise it.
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
					// When rawQuery threw, cr is still null; the empty catch absorbs the
					// NullPointerException from close, so the transaction is still marked
					// successful and ended.
					cr.close();
				}catch(Exception e){
					
				}
			}
			
			//すべての操作が成功した場合にコミット
			mDatabase.setTransactionSuccessful();
			// The finally block below still runs after this return, so endTransaction commits the
			// read-only transaction before the value reaches the caller.
			return result;
		} catch (Exception e) {
			debug("getPrepareAttendMaxSinceId ERROR2="+e);
			return result;
		} finally {
			mDatabase.endTransaction();
		}
	}
	
	/**
	 * Looks up one prepared card of the current account by attendance number, card id or both. It
	 * returns the card shape shared by the prepared readers: idx, attend_number and cardId at the
	 * top, the course columns under course, question_body parsed into questions and account_role
	 * parsed into role. Null is returned when no row matches or the query fails.
	 */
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
			// params starts with all three values for the case where both keys are given; each
			// narrower branch swaps in an array whose length matches its placeholders. For example
			// attNumber "A1" with cId null binds {key, "A1"} against welvatro_url=? AND
			// attend_num=?.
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
				// Only the first row is converted; with just an attendance number several cards
				// may match, and the one returned is whichever SQLite yields first.
				if(cr.moveToNext()){
					debug("getPrepareAttendLogById find.");
					JSONObject tempObject = new JSONObject();
					// result is assigned before the fields are filled, so an exception while
					// filling returns this partly built object rather than null.
					result = tempObject;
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
					// question_body holds the text of questions.toString() written by
					// updatePrepareAttendTable, so it parses back into the same object; a NULL
					// column leaves questions out.
					if(cr.getString(18)!=null){
						JSONObject questions = new JSONObject(cr.getString(18));
						tempObject.put("questions", questions);
					}
					// startaccept is a REAL column, so an integer bound as 1234 is stored as
					// 1234.0, and getString returns "1234.0".
					tempObject.put("startAccept", cr.getString(19));
					if(cr.getString(20)!=null){
						JSONArray roles = new JSONArray(cr.getString(20));
						tempObject.put("role", roles);
						// checkAccountRoleTeacher reads role from the object itself, so role must
						// be put before this call; a role array containing "teacher" forces trial
						// to "1".
						if(checkAccountRoleTeacher(tempObject)){
							tempObject.put("trial", "1");
						}
					}
					tempObject.put("anonymous", cr.getString(21));
					tempObject.put("registered", cr.getString(22));
					// posted was filled by updatePrepareAttendTable with the local time in seconds
					// when the card was cached, not with a value from the card.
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
	
	/**
	 * Returns every prepared card of the current account whose startaccept lies between fromNum
	 * and toNum, both ends included, in the same shape as getPrepareAttendLogById. No ORDER BY is
	 * given, so rows come in whatever order SQLite returns. The bounds arrive as strings, and
	 * comparison with the REAL column converts them to numbers, so "100" and "200" match stored
	 * 100.0, 150.0 and 200.0. A query or JSON error stops the scan and returns the rows collected
	 * so far.
	 */
	@Override
	public ArrayList<JSONObject> getPrepareAttendLogBetween(String fromNum, String toNum){
		ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
		String planeSql = null;
		// Exactly three slots, in placeholder order: account key, lower bound, upper bound.
		String[] params = new String[3];
		try{
			String paramURLKey = ResponUtil.makeUserAccountURLKey();
			
			String sql = "SELECT id,attend_num,cardid,oid,nameloc,nameint,"
					+"teacher,teacherint,year,term_ja,term_en,dayofweek_ja,"
					+"dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,"
					+"period_en,courseicon,question_body,startaccept,account_role,anonymous,"
					+"registered,posted ";
			planeSql = "FROM prepared_attend_table WHERE welvatro_url=? AND startaccept BETWEEN ? and ?;";
			params[0] = paramURLKey;
			params[1] = fromNum;
			params[2] = toNum;
			
			debug("getPrepareAttendLogBetween start.");
			mDatabase.beginTransaction();
			
			
			
			// planeSql supplies the FROM and WHERE part for the column list built above.
			sql += planeSql;
			
			Cursor cr = null;
			try{
				
				debug("getPrepareAttendLogBetween from="+fromNum+" to="+toNum);
				
				
				cr = mDatabase.rawQuery(sql,params);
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
					// Same conversions as in getPrepareAttendLogById; the two readers must change
					// together when a column is added to prepared_attend_table.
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

    /**
     * 出席予定テーブルを更新する
     */
    @Override
    public int updatePrepareAttendTable(JSONObject json) {
        // Writes each valid card of json.card into prepared_attend_table for the current account
        // in one transaction, and returns how many were written. A card that fails validation, has
        // an excluded type or throws is skipped without undoing the others, because the
        // transaction is marked successful after the loop. A null json, or one without card,
        // returns 0 without touching the database.
        int updatedNumber =0;
        if (json != null &&
                json.has("card")) {
            try {
                mDatabase.beginTransaction();
                // getJSONArray throws when card is not an array; that reaches the outer catch, the
                // transaction ends unmarked and rolls back, and 0 is returned.
                JSONArray arrCard = json.getJSONArray("card");
                // An empty array is only logged: the loop then runs zero times and the empty
                // transaction still commits.
                if (arrCard == null || arrCard.length() <= 0) {
                    debug("updatePrepareAttendTable ERROR=card is null.");
                }
                for (int i = 0; i < arrCard.length(); i++) {
                    try {
                        JSONObject card = arrCard.getJSONObject(i);
                        // 出席予定カードとして有効か
                        if (CardValidation.CardValidationPrepareAttendData(card)) {
                            // 表示しないカードタイプ
                            try {
                                // The card's id field is both the type checked here and the
                                // attendance number stored in attend_num below.
                                String cardType = getJsonStringByName(card, "id");
                                // A type that checkCardType rejects drops the card without
                                // counting it; if reading or checking the type throws, the empty
                                // catch lets the card through to be stored.
                                if (SharedData.checkCardType(cardType) == false) {
                                    Log.d("", "prepare kick! " + cardType);
                                    continue;
                                }
                            } catch (Exception ex) {
                            }

                            // course, questions and role are optional; a key set to JSON null is
                            // treated like a missing one, and each absent part is stored as NULL
                            // below.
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
                            // INSERT OR REPLACE resolves against UNIQUE(cardid): a card whose
                            // cardId is already cached replaces that row, which gets a new id,
                            // regardless of the account stored in its welvatro_url. The statement
                            // is compiled for each card and closed after it runs.
                            statementMessage = mDatabase.compileStatement("INSERT OR REPLACE INTO prepared_attend_table(welvatro_url,attend_num,cardid,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,period_en,courseicon,question_body,startaccept,account_role,anonymous,registered,posted) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
                            String userAccountUrl = ResponUtil.makeUserAccountURLKey();
                            bindString(statementMessage, 1, userAccountUrl);
                            bindString(statementMessage, 2, getJsonStringByName(card, "id"));
                            // getJsonLongByName parses the string form, so 42 and "42" both bind
                            // 42. A missing or non-numeric cardId binds 0, and because cardid is
                            // unique, several such cards overwrite each other until only the last
                            // remains.
                            if (getJsonLongByName(card, "cardId") != null) {
                                bindLong(statementMessage, 3, getJsonLongByName(card, "cardId"));
                            } else {
                                bindLong(statementMessage, 3, (long) 0);
                            }
                            if (course != null) {
                                // A missing oid gives a null Long; unboxing it inside bindLong
                                // throws, and the helper binds NULL instead.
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
                                // Without a course object every course column from oid to
                                // courseicon is NULL, and the readers then return an empty course
                                // object.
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
                                bindString(statementMessage, 19, questions.toString());
                            } else {
                                statementMessage.bindNull(19);
                            }
                            // A missing or non-numeric startAccept binds NULL through the bindLong
                            // helper, and such a card is never returned by
                            // getPrepareAttendLogBetween, since NULL fails every BETWEEN test.
                            bindLong(statementMessage, 20, getJsonLongByName(card, "startAccept"));
                            if (jsonRole != null) {
                                bindString(statementMessage, 21, jsonRole.toString());
                            } else {
                                statementMessage.bindNull(21);
                            }
                            bindString(statementMessage, 22, getJsonStringByName(card, "anonymous"));
                            bindString(statementMessage, 23, getJsonStringByName(card, "registered"));
                            // posted receives the local time of this write in seconds rather than
                            // any value from the card.
                            long lastupdated = ResponUtil.currentTimeSec();
                            bindLong(statementMessage, 24, lastupdated);

                            statementMessage.execute();
                            statementMessage.close();
                            updatedNumber++;
                    }
                    } catch (Exception sqlEx) {
                        debug("updatePrepareAttendTable SQL ERROR=" + sqlEx);
                    }
                }
                debug("updatePrepareAttendTable success[" + updatedNumber + "/" + arrCard.length() + "]");
                // Marked successful even after per-card failures, so every card that did run is
                // kept.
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
        // Returns the number of rows removed. A null or empty list deletes nothing and returns 0,
        // so this method can never clear an account's whole prepared cache.
        int deletedNumber = 0;
        if (_attendList != null && _attendList.length() > 0) {
            try {
                // 出席番号はプレースホルダーで渡す
                StringBuilder list = new StringBuilder();
                // One placeholder per number: for three numbers the SQL reads NOT IN ( ?,?,? ),
                // the key is bound at index 1 and the numbers at indexes 2, 3 and 4.
                for (int i = 0; i < _attendList.length(); i++) {
                    list.append(i == 0 ? "?" : ",?");
                }
                mDatabase.beginTransaction();
                    String sql = "DELETE FROM prepared_attend_table WHERE welvatro_url=? AND attend_num NOT IN ( " + list + " ) ;";
                debug("DEB1=" + sql);
                try {
                    SQLiteStatement statementMessage = mDatabase.compileStatement(sql);
                    String userAccountUrl = ResponUtil.makeUserAccountURLKey();
                    bindString(statementMessage, 1, userAccountUrl);
                    for (int i = 0; i < _attendList.length(); i++) {
                        // optString converts non-string elements to text, so 123 and "123" bind
                        // the same value for the TEXT attend_num column.
                        bindString(statementMessage, i + 2, _attendList.optString(i));
                    }
                    // The count of deleted rows becomes the result; a failure inside this block
                    // leaves it at 0, but the transaction is still marked successful.
                    deletedNumber = statementMessage.executeUpdateDelete();
                    statementMessage.close();
                    debug("deletePrepareAttendTable success.");
                } catch (Exception sqlEx) {
                    debug("deletePrepareAttendTable SQL ERROR=" + sqlEx);
                }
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

    public int deletePrepareAttendTableByUrlKey(String _urlKey) {
        // Deletes every prepared card stored under the given key. The key comes from the caller
        // rather than makeUserAccountURLKey, so an account other than the current one can be
        // cleared. A null key ends up bound as NULL, welvatro_url=NULL matches nothing, and 0 is
        // returned.
        int deletedCount = 0;
        try {
            mDatabase.beginTransaction();
            try {
                String sql = "DELETE FROM prepared_attend_table WHERE welvatro_url=? ;";
                SQLiteStatement statementMessage = mDatabase.compileStatement(sql);
                bindString(statementMessage, 1, _urlKey);
                deletedCount = statementMessage.executeUpdateDelete();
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
        // Works by set difference in Java: the query returns which of the given numbers are
        // stored, and each stored one is removed from a list built from the input. For input
        // ["A1","B2","C3"] with only A1 stored, the result is "[B2,C3]": Arrays.toString first
        // gives "[B2, C3]" and the spaces are then stripped.
        String result = null;
        Cursor cursor = null;
        if (_attendList == null || _attendList.length() <= 0) {
            debug("getPrepareAttendList ERROR=_attendList is null.");
            return null;
        }
        try {
            String userAccountUrl = ResponUtil.makeUserAccountURLKey();
            // The input is turned back into plain numbers through its JSON text: ["A1","B2"] loses
            // its brackets here and its quotes and spaces below, then splits on commas into A1 and
            // B2. A number that itself contains a comma, quote or space is split or altered by
            // this round trip.
            String list =_attendList.toString().replaceAll(Pattern.quote("["), "");
            list = list.replaceAll(Pattern.quote("]"), "");
            // 出席番号はプレースホルダーで渡す
            StringBuilder placeholders = new StringBuilder();
            // whereArgs holds the key first and then one entry per number, matching the key
            // placeholder followed by the IN list.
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
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    // remove(Object) drops one occurrence per returned row, so a number given
                    // twice but stored once still appears once in the result.
                    if (attList.contains(data)) {
                        attList.remove(data);
                    }
                }
                String[] arr_att = (String[])attList.toArray(new String[0]);
                // With every number stored, the list is empty and result stays null, which callers
                // read as nothing missing; a query failure also leaves result null.
                if (arr_att != null && arr_att.length > 0) {
                     result = Arrays.toString(arr_att);
                     result = result.replaceAll(Pattern.quote(" "), "" );
                 }
            } catch (Exception ex) {
                debug("getPrepareAttendList ERROR1=" + ex);
            } finally {
                // カーソルを閉じる
                try {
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
        // Counts the current account's attend rows matching the number, the card id or both. The
        // value is a count, not a flag, and getAttendLogByAttendNum compares it with 0. Failures
        // return 0.
        int isExistRecord = 0;
        String sql = "SELECT COUNT(cardid) FROM attend_table WHERE welvatro_url=? AND ";
        String userAccountUrl = ResponUtil.makeUserAccountURLKey();
        // The three-value array fits the both-keys query; the narrower branches replace it so the
        // argument count always equals the placeholders.
        String[] whereArgs = new String[]{userAccountUrl, _attendNumber, _cardId};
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
                // COUNT always yields one row, so moveToFirst succeeds whenever the query ran.
                if (cursor.moveToFirst()) {
                    isExistRecord = cursor.getInt(0);
                }
            } catch (Exception ex) {
                debug("getAttendLogCount ERROR1=" + ex);
            } finally {
                // カーソルを閉じる
                try {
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
        // Runs up to three separate lookups, each in its own transaction: a count for the number,
        // a count for that number with card id 0, then the fetch. When the current account has
        // rows for "A1" with cardid 0 and 55, the cardid 0 row is returned; with only 55 stored,
        // the first row SQLite yields for "A1" is returned.
        JSONObject simpleData = null;

        // 情報取得
        // 該当IDは無い？
        if (getAttendLogCount(_attendNumber, null) == 0) {
            return null;
        }
        // cardId=0が存在するなら優先抽出
        if (getAttendLogCount(_attendNumber, "0") > 0) {
            // The card id "0" is bound as text; cardid has INTEGER affinity, so SQLite converts it
            // and compares it as the number 0.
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
        // Returns the first attend row of the current account matching the number, the card id or
        // both, combined with the course record from getAttendCourseById under courseModel and
        // course. Times come back as strings of whole seconds, datamils comes back under the key
        // gpstime, and null is returned when nothing matches or the query fails.
        JSONObject simpleData = null;
        try {
            debug("getAttendLogById start. [attend_number=" + _attendNumber + " cardId=" + _cardId + "]");
            String userAccountUrl = ResponUtil.makeUserAccountURLKey();
            mDatabase.beginTransaction();
            Cursor cursor = null;
            String sql = "SELECT id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 ";
            // These defaults fit the both-keys query; the other branches replace sql and whereArgs
            // together.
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

                // Only the first matching row is used; replaceInsertAttendLog depends on this when
                // it looks up by card id alone.
                if (cursor.moveToNext()) {
                    debug("getAttendLogById find.");
                    simpleData = new JSONObject();
                    // question_body and answer_body hold JSON text written by the insert and
                    // update methods: an object for questions and an array for answers.
                    String cardQuestions = cursor.getString(17);
                    if (cardQuestions != null)
                        simpleData.put("questions", new JSONObject(cursor.getString(17)));
                    String cardAnswers = cursor.getString(18);
                    if (cardAnswers != null)
                        simpleData.put("answers", new JSONArray(cursor.getString(18)));
                    simpleData.put("idx", cursor.getString(0));
                    simpleData.put("attend_number", cursor.getString(2));
                    simpleData.put("attend_status", cursor.getString(3));
                    simpleData.put("anonymous", cursor.getString(4));
                    simpleData.put("trial", cursor.getString(5));
                    simpleData.put("cardId", cursor.getString(6));
                    simpleData.put("answerId", cursor.getString(7));
                    // The time columns are declared REAL; getLong truncates any fraction, so a
                    // stored 12.7 comes back as "12".
                    simpleData.put("entered", Long.toString(cursor.getLong(8)));
                    simpleData.put("localposted", Long.toString(cursor.getLong(9)));
                    simpleData.put("accepted", Long.toString(cursor.getLong(10)));
                    simpleData.put("posted", Long.toString(cursor.getLong(11)));
                    simpleData.put("closed", Long.toString(cursor.getLong(12)));
                    simpleData.put("lastupdated", Long.toString(cursor.getLong(13)));
                    // datamils is exposed as gpstime, the same key that insertAttendLog and the
                    // update methods read into datamils.
                    simpleData.put("gpstime", Long.toString(cursor.getLong(14)));
                    simpleData.put("latitude", Double.toString(cursor.getDouble(15)));
                    simpleData.put("longitude", Double.toString(cursor.getDouble(16)));

                    String accountRole = cursor.getString(1);
                    if (accountRole != null) {
                        simpleData.put("role", new JSONArray(accountRole));
                        // A teacher role overrides the stored trial value with "1" in the returned
                        // object only; the row itself is unchanged.
                        if (checkAccountRoleTeacher(simpleData)) {
                            simpleData.put("trial", "1");
                        }
                    }

                    // win, order_of_arrival, star, studentid, log_protectlevel and log_color1
                    // exist only after dbReplace108 and dbReplace113; on an older schema the query
                    // itself fails, the error is logged and null is returned.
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
                // simpleData is created before its fields are filled, so an exception part way
                // through returns the partly built object.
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

	@Override
	public ArrayList<JSONObject> getAttendLogList(boolean descending) {
		// Returns all attend rows of the current account ordered by localposted, newest first when
		// descending is true, each merged with its course_table record. course and log always come
		// from course_table when present, while the log row's own answers and questions take
		// precedence. An error in any row ends the scan and returns the rows built so far.
		ArrayList<JSONObject> lst = new ArrayList<JSONObject>();
		// count++ numbers the constants 0, 1, 2 and so on in declaration order, so their order
		// must match the column list appended below; adding a column in only one place shifts
		// every later index.
		int count = 0;
		// SELECTカラム定数
		final int COL_ID = count++;							// idx
		final int COL_ACCOUNT_ROLE = count++;				// role
		final int COL_attend_number = count++;				// 出席用コード
		final int COL_attend_status = count++;				// 出席ログステータス
		final int COL_send_anonymous = count++;				// 匿名かどうか
		final int COL_trial = count++;						// 体験フラグ
		final int COL_cardId = count++;						// カードID
		final int COL_answerId = count++;					// 選択or記述の問題文ID
		final int COL_entered = count++;					// 入室時間
		final int COL_localposted = count++;				// 入力時間
		final int COL_accepted = count++;					// 締切時間
		final int COL_posted = count++;						// 発送・提出時間
		final int COL_closed = count++;						// 公開時間
		final int COL_lastupdated = count++;				// 最終更新時間
		final int COL_datamils = count++;					// GPS更新
		final int COL_latitude = count++;					// 緯度
		final int COL_longtude = count++;					// 経度
		final int COL_selectdata = count++;					// 選択問題データ（JSON形式）
		final int COL_answerdata = count++;					// 記述問題データ（JSON形式）
		final int COL_win = count++;
		final int COL_order_of_arrival = count++;			// 出席順
		final int COL_star = count++;
		final int COL_studentId = count++;					// 学籍番号
		final int COL_log_protectlevel = count++;
		final int COL_log_color1 = count++;
		try {
			debug("getAttendLogList start.");
			mDatabase.beginTransaction();

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append("id");
			sb.append(",account_role");
			sb.append(",attend_num");
			sb.append(",attend_status");
			sb.append(",anonymous");
			sb.append(",trial");
			sb.append(",cardid");
			sb.append(",answerid");
			sb.append(",entered");
			sb.append(",localposted");
			sb.append(",accepted");
			sb.append(",posted");
			sb.append(",closed");
			sb.append(",lastupdated");
			sb.append(",datamils");
			sb.append(",latitude");
			sb.append(",longitude");
			sb.append(",question_body");
			sb.append(",answer_body");
			sb.append(",win");
			sb.append(",order_of_arrival");
			sb.append(",star");
			sb.append(",studentid");
			sb.append(",log_protectlevel");
			sb.append(",log_color1");
			sb.append(" FROM attend_table ");
			// Only rows stored under the current account key are returned. The insert and update
			// bind the same key into welvatro_url, so rows written under another account never
			// appear here.
			sb.append("WHERE welvatro_url=? ");
			// insertAttendLog fills localposted with the current time when the card has none,
			// while updateAttendLog and updateAttendLogList write 0 instead, so rewritten rows
			// without that time sort first in ascending order.
			sb.append("ORDER BY localposted ");
			sb.append(descending ? "DESC" : "ASC");
			sb.append(" ;");
			Log.d("", "** log load2 ** ");
			String[] prmStr = new String[]{ResponUtil.makeUserAccountURLKey()};
			Cursor cursor = null;
			try {
				cursor = mDatabase.rawQuery(sb.toString(), prmStr);
				while (cursor.moveToNext()) {
					JSONObject jsonCard = new JSONObject();
					jsonCard.put("idx",	cursor.getString(COL_ID));
					jsonCard.put("attend_number",	cursor.getString(COL_attend_number));	// 出席用コード
					jsonCard.put("attend_status", cursor.getString(COL_attend_status));		// ステータス
					jsonCard.put("anonymous", cursor.getString(COL_send_anonymous));		// 匿名かどうか
					// The anonymous column is exposed under both anonymous and send_anonymous, so
					// readers of either key see the same value.
					jsonCard.put("send_anonymous", cursor.getString(COL_send_anonymous));	// 匿名かどうか
					jsonCard.put("trial", cursor.getString(COL_trial));						// 体験フラグ
					jsonCard.put("cardId", cursor.getString(COL_cardId));					// カードIDまたはゼロ
					jsonCard.put("answerId", cursor.getString(COL_answerId));				// 回答IDまたはゼロ
					jsonCard.put("entered", Long.toString(cursor.getLong(COL_entered)));			// 入室時間
					jsonCard.put("localposted", Long.toString(cursor.getLong(COL_localposted)));	// 入力時間
					jsonCard.put("accepted", Long.toString(cursor.getLong(COL_accepted)));			// 締切時間
					jsonCard.put("posted", Long.toString(cursor.getLong(COL_posted)));				// 発送・提出時間
					jsonCard.put("closed", Long.toString(cursor.getLong(COL_closed)));				// 公開時間
					jsonCard.put("lastupdated", Long.toString(cursor.getLong(COL_lastupdated)));	// 最終更新時間
					jsonCard.put("gpstime", Long.toString(cursor.getLong(COL_datamils)));			// GPS更新
					jsonCard.put("latitude", Double.toString(cursor.getDouble(COL_latitude)));		// 緯度
					jsonCard.put("longitude", Double.toString(cursor.getDouble(COL_longtude)));		// 経度
					jsonCard.put("win", Long.toString(cursor.getLong(COL_win)));					// 勝利数
					jsonCard.put("order_of_arrival", Long.toString(cursor.getLong(COL_order_of_arrival)));	// 到着順
					jsonCard.put("star", Long.toString(cursor.getLong(COL_star)));					// スター数
					jsonCard.put("studentid", cursor.getString(COL_studentId));						// 学籍番号
					jsonCard.put("log_protectlevel", cursor.getString(COL_log_protectlevel));
					jsonCard.put("log_color1", cursor.getString(COL_log_color1));
					Log.d("", "prot = " + cursor.getString(COL_log_protectlevel) + "," + cursor.getString(COL_log_color1));

					// trial is put from the row first and then overridden to "1" when the role
					// array contains "teacher", so the order of these puts matters.
					if (cursor.getString(COL_ACCOUNT_ROLE) != null) {
						jsonCard.put("role", new JSONArray(cursor.getString(COL_ACCOUNT_ROLE)));
						if (checkAccountRoleTeacher(jsonCard)) {
							// 教師の場合
							jsonCard.put("trial", "1");
						}
					}

					if (cursor.getString(COL_selectdata) != null) {
						JSONObject jsonQuestions =  new JSONObject(cursor.getString(COL_selectdata));
						jsonCard.put("questions", jsonQuestions);
						debug("questions=" + jsonQuestions.toString(4));
					}
					else {
						debug("questions is NULL.");
					}

					if (cursor.getString(COL_answerdata) != null) {
						JSONArray jsonAnswerArr = new JSONArray(cursor.getString(COL_answerdata));
						jsonCard.put("answers", jsonAnswerArr);
					}
					debug("GET LOG card=" + jsonCard.toString(4));

					// 該当する講義・ログ情報を抽出・追加
					JSONObject jsonCardMaster = getAttendCourseById(getJsonStringByName(jsonCard, "attend_number"),
							getJsonStringByName(jsonCard, "cardId"));
					// course_table supplies course and log outright, but answers and questions
					// only when the log row has none. For example, a row with NULL answer_body
					// takes the course_table answers, while a row with stored answers keeps its
					// own.
					if( jsonCardMaster != null ) {
						// カード情報に講義名・出席ログ情報を追加
						jsonCard.put("courseModel", jsonCardMaster);
						if (jsonCardMaster.has("course") && !jsonCardMaster.isNull("course")) {
							jsonCard.put("course", jsonCardMaster.getJSONObject("course"));
						}
						if (jsonCardMaster.has("log") && !jsonCardMaster.isNull("log")) {
							jsonCard.put("log", jsonCardMaster.getJSONObject("log"));
						}
						if (jsonCardMaster.has("answers") && !jsonCardMaster.isNull("answers")) {
							try {
								// bPut ends up true only when the log object has no answers or
								// holds JSON null there.
								boolean bPut = false;
								if (jsonCard.has("answers") && !jsonCard.isNull("answers")) {
									bPut = false;
								}
								else {
									bPut = true;
								}
								if (bPut) {
									// 選択肢ログがない場合のみ追加
									jsonCard.put("answers", jsonCardMaster.getJSONArray("answers"));
								}
							} catch (Exception e) {
							}
						}
						if (jsonCardMaster.has("questions") && !jsonCardMaster.isNull("questions")) {
							if (!jsonCard.has("questions") || jsonCard.isNull("questions")) {
								// 問題情報がない場合のみ追加
								jsonCard.put("questions", jsonCardMaster.getJSONObject("questions"));
							}
						}
					}
					lst.add(jsonCard);
				}
			}
			catch (Exception e) {
				// Any exception, including a JSON parse failure in one row, stops the loop; rows
				// already added are still returned.
				debug("getAttendLogList ERROR1=" + e);
			}
			finally {
				try {
					// cursor is null when rawQuery itself threw, hence the check.
					if (cursor != null)
					{
						cursor.close();
					}
				}
				catch(Exception e) {
				}
			}
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e) {
			debug("getAttendLogList ERROR2=" + e);
		}
		finally {
			mDatabase.endTransaction();
		}
		return lst;
	}

	@Override
	public long insertAttendLog(JSONObject card) {
		// Inserts one attend row for the current account from a card object and returns the new
		// row id, or 0 when the card is null or the insert throws. Missing entered and localposted
		// times default to now, and missing counters to 0. Missing studentid, log_protectlevel and
		// log_color1 default to the empty string.
		long ret = 0;

		if (card == null) {
			debug("insertAttendLog ERROR=json or card is null.");
			return 0;
		}
		try {
			debug("insertAttendLog card=" + card.toString(4));
			mDatabase.beginTransaction();

			try {
				JSONObject jsonQuestions = null;
				JSONArray jsonRoleArr = null;
				JSONArray jsonAnswerArr = null;
				if (card.has("questions") && !card.isNull("questions")) {
					jsonQuestions = card.getJSONObject("questions");
					debug("questions=" + jsonQuestions.toString(4));
				}
				else {
					debug("questions is null");
				}
				if (card.has("role") && !card.isNull("role")) { jsonRoleArr = card.getJSONArray("role"); }
				if (card.has("answers") && !card.isNull("answers")) { jsonAnswerArr = card.getJSONArray("answers"); }
				// The course value is fetched and discarded; a course that is not an object throws
				// here and aborts the insert, and the object itself is never stored in
				// attend_table.
				if (card.has("course") && !card.isNull("course")) { card.getJSONObject("course"); }

				// The default trial is written into the caller's card object, so after the call
				// the caller sees "0" or "1" there.
				if (!card.has("trial") || card.isNull("trial")) {
					card.put("trial", "0");
					if (jsonRoleArr != null) {
						if (checkAccountRoleTeacher(card)) {
							// 教師の場合
							card.put("trial", "1");
						}
					}
				}

				// Placeholders are bound by position in this column list: question_body is 17,
				// answer_body 18, welvatro_url 19 and win 20. Their bind calls come later in the
				// code, but the index is what counts, not the order of the calls.
				SQLiteStatement sqlstmt = mDatabase.compileStatement("INSERT INTO attend_table(account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,"
						+ "latitude,longitude,question_body,answer_body, welvatro_url,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
				if (jsonRoleArr != null) {
					bindString(sqlstmt, 1, jsonRoleArr.toString());
				}
				else {
					sqlstmt.bindNull(1);
				}
				bindString(sqlstmt, 2, getJsonStringByName(card, "attend_number"));	// 出席用コード
				bindString(sqlstmt, 3, getJsonStringByName(card, "attend_status"));	// ステータス
				bindString(sqlstmt, 4, getJsonStringByName(card, "anonymous"));		// 送信時匿名フラグ
				bindString(sqlstmt, 5, getJsonStringByName(card, "trial"));			// 体験フラグ
				// Without a numeric cardId the row gets cardid 0, the value
				// getAttendLogByAttendNum prefers.
				if (getJsonLongByName(card, "cardId") != null) {
					bindLong(sqlstmt, 6, getJsonLongByName(card, "cardId"));		// 出席カードID
				}
				else {
					bindLong(sqlstmt, 6, 0l);
				}
				bindString(sqlstmt, 7, getJsonStringByName(card, "answerId"));		// 選択or記述の問題文ID
				// A missing, non-numeric, zero or negative entered becomes the current time; for
				// example entered "0" is stored as now. updateAttendLog stores 0 in the same case.
				if (getJsonLongByName(card, "entered") != null && getJsonLongByName(card, "entered") > 0) {
					bindLong(sqlstmt, 8, getJsonLongByName(card, "entered"));		// 入室時間
				}
				else {
					bindLong(sqlstmt, 8, ResponUtil.currentTimeSec());				// 入室時間
				}
				if (getJsonLongByName(card, "localposted") != null && getJsonLongByName(card, "localposted") > 0) {
					bindLong(sqlstmt, 9, getJsonLongByName(card, "localposted"));	// 入力時間
				}
				else {
					bindLong(sqlstmt, 9, ResponUtil.currentTimeSec());				// 入力時間
				}
				// accepted, posted and closed have no default: a missing value reaches bindLong as
				// null and the helper binds NULL.
				bindLong(sqlstmt, 10, getJsonLongByName(card, "accepted"));			// 締切時間
				bindLong(sqlstmt, 11, getJsonLongByName(card, "posted"));			// 発送・提出時間
				bindLong(sqlstmt, 12, getJsonLongByName(card, "closed"));			// 公開時間
				// lastupdated always records the time of this write, whatever the card holds.
				bindLong(sqlstmt, 13, ResponUtil.currentTimeSec());					// 最終更新時間
				bindLong(sqlstmt, 14, getJsonLongByName(card, "gpstime"));			// GPSの時間
				// Coordinates parse from the string form; a missing or non-numeric latitude or
				// longitude is stored as NULL.
				bindDouble(sqlstmt, 15, getJsonDoubleByName(card, "latitude"));		// 緯度
				bindDouble(sqlstmt, 16, getJsonDoubleByName(card, "longitude"));	// 経度

				// Counters default to 0 rather than NULL when the card lacks them or holds
				// non-numeric text.
				if (getJsonLongByName(card, "win") != null) {
					bindLong(sqlstmt, 20, getJsonLongByName(card, "win"));		// 勝利数
				} else {
					bindLong(sqlstmt, 20, 0l);
				}
				if (getJsonLongByName(card, "order_of_arrival") != null) {
					bindLong(sqlstmt, 21, getJsonLongByName(card, "order_of_arrival"));		// 到着順
				} else {
					bindLong(sqlstmt, 21, 0l);
				}
				if (getJsonLongByName(card, "star") != null) {
					bindLong(sqlstmt, 22, getJsonLongByName(card, "star"));		// スター数
				} else {
					bindLong(sqlstmt, 22, 0l);
				}
				// Text fields added by later schema steps default to the empty string, so rows
				// written here never hold NULL in them.
				if (getJsonStringByName(card, "studentid") != null) {
					bindString(sqlstmt, 23, getJsonStringByName(card, "studentid"));
				} else {
					bindString(sqlstmt, 23, "");
				}
				if (getJsonStringByName(card, "log_protectlevel") != null) {
					bindString(sqlstmt, 24, getJsonStringByName(card, "log_protectlevel"));
				} else {
					bindString(sqlstmt, 24, "");
				}
				if (getJsonStringByName(card, "log_color1") != null) {
					bindString(sqlstmt, 25, getJsonStringByName(card, "log_color1"));
				} else {
					bindString(sqlstmt, 25, "");
				}

				if (jsonQuestions != null) {
					bindString(sqlstmt, 17, jsonQuestions.toString());
				}
				else {
					sqlstmt.bindNull(17);
				}
				if (jsonAnswerArr != null) {
					bindString(sqlstmt, 18, jsonAnswerArr.toString());
				}
				else {
					sqlstmt.bindNull(18);
				}
				// Every attend reader filters on this key, so a row inserted while one account is
				// current stays out of the other accounts' lists.
				bindString(sqlstmt, 19, ResponUtil.makeUserAccountURLKey());
				try {
					// close runs even when executeInsert throws; the exception then reaches the
					// SQL catch below and ret stays 0.
					ret = sqlstmt.executeInsert();
				} finally {
					sqlstmt.close();
				}
				debug("insertAttendLog success. id=" + ret);
			} catch (Exception e) {
				debug("insertAttendLog SQL ERROR=" + e);
			}
			// The transaction is marked successful even after an SQL failure; nothing was written
			// in that case, so the commit is empty.
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("insertAttendLog ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}

		return ret;
	}

	@Override
	public int updateAttendLog(JSONObject card) {
		// Rewrites the attend row whose id equals the card's idx with REPLACE INTO and returns 1
		// on success, 0 otherwise. REPLACE deletes the old row and inserts a new one, so nothing
		// from the old row survives: a card without entered stores 0, not the previously saved
		// time. Without a numeric idx the id binds NULL, SQLite assigns a fresh id, and the call
		// adds a row instead.
		int ret = 0;

		if (card == null) {
			debug("updateAttendLog ERROR=json or card is null.");
			return 0;
		}

		try {
			debug("updateAttendLog card=" + card.toString(4));
			mDatabase.beginTransaction();

			try {
				debug("updateAttendLog [idx=" + getJsonStringByName(card, "idx") + " attend_number=" + getJsonStringByName(card, "attend_number") + " cardId=" + getJsonStringByName(card, "cardId"));

				JSONObject jsonQuestions = null;
				JSONArray jsonRoleArr = null;
				JSONArray jsonAnswerArr = null;
				if (card.has("questions") && !card.isNull("questions")) { jsonQuestions = card.getJSONObject("questions"); }
				if (card.has("role") && !card.isNull("role")) { jsonRoleArr = card.getJSONArray("role"); }
				if (card.has("answers") && !card.isNull("answers")) { jsonAnswerArr = card.getJSONArray("answers"); }
				// As in insertAttendLog, course is fetched only so that a non-object value throws
				// and aborts the write.
				if (card.has("course") && !card.isNull("course")) { card.getJSONObject("course"); }

				if (!card.has("trial") || card.isNull("trial")) {
					card.put("trial", "0");
					if (jsonRoleArr != null) {
						if (checkAccountRoleTeacher(card)) {
							// 教師の場合
							card.put("trial", "1");
						}
					}
				}

				// The id column comes first here, shifting every later placeholder up by one
				// compared with insertAttendLog: account_role is 2, question_body 18, answer_body
				// 19, welvatro_url 20 and win 21.
				SQLiteStatement sqlstmt = mDatabase.compileStatement("REPLACE INTO attend_table(id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,"
						+ "latitude,longitude,question_body,answer_body, welvatro_url,win,order_of_arrival,star,studentid,log_protectlevel,log_color1 ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
				bindLong(sqlstmt, 1, getJsonLongByName(card, "idx"));
				if (jsonRoleArr != null) {
					bindString(sqlstmt, 2, jsonRoleArr.toString());
				}
				else {
					sqlstmt.bindNull(2);
				}
				bindString(sqlstmt, 3, getJsonStringByName(card, "attend_number"));	// 出席用コード
				bindString(sqlstmt, 4, getJsonStringByName(card, "attend_status"));	// ステータス
				bindString(sqlstmt, 5, getJsonStringByName(card, "anonymous"));		// 送信時匿名フラグ
				bindString(sqlstmt, 6, getJsonStringByName(card, "trial"));			// 体験フラグ
				if (getJsonLongByName(card, "cardId") != null) {
					bindLong(sqlstmt, 7, getJsonLongByName(card, "cardId"));		// 出席カードID
				}
				else {
					bindLong(sqlstmt, 7, 0l);
				}
				bindString(sqlstmt, 8, getJsonStringByName(card, "answerId"));		// 選択or記述の問題文ID
				// Unlike insertAttendLog, a missing or non-positive entered or localposted stores
				// 0 here, not the current time.
				if (getJsonLongByName(card, "entered") != null && getJsonLongByName(card, "entered") > 0) {
					bindLong(sqlstmt, 9, getJsonLongByName(card, "entered"));		// 入室時間
				}
				else {
					bindLong(sqlstmt, 9, 0l);										// 入室時間
				}
				if (getJsonLongByName(card, "localposted") != null && getJsonLongByName(card, "localposted") > 0) {
					bindLong(sqlstmt, 10, getJsonLongByName(card, "localposted"));	// 入力時間
				}
				else {
					bindLong(sqlstmt, 10, 0l);										// 入力時間
				}
				bindLong(sqlstmt, 11, getJsonLongByName(card, "accepted"));			// 締切時間
				bindLong(sqlstmt, 12, getJsonLongByName(card, "posted"));			// 発送・提出時間
				bindLong(sqlstmt, 13, getJsonLongByName(card, "closed"));			// 公開時間
				bindLong(sqlstmt, 14, ResponUtil.currentTimeSec());					// 最終更新時間
				bindLong(sqlstmt, 15, getJsonLongByName(card, "gpstime"));			// GPSの時間
				bindDouble(sqlstmt, 16, getJsonDoubleByName(card, "latitude"));		// 緯度
				bindDouble(sqlstmt, 17, getJsonDoubleByName(card, "longitude"));	// 経度

				if (getJsonLongByName(card, "win") != null) {
					bindLong(sqlstmt, 21, getJsonLongByName(card, "win"));		// 勝利数
				} else {
					bindLong(sqlstmt, 21, 0l);
				}
				if (getJsonLongByName(card, "order_of_arrival") != null) {
					bindLong(sqlstmt, 22, getJsonLongByName(card, "order_of_arrival"));		// 到着順
				} else {
					bindLong(sqlstmt, 22, 0l);
				}
				if (getJsonLongByName(card, "star") != null) {
					bindLong(sqlstmt, 23, getJsonLongByName(card, "star"));		// スター数
				} else {
					bindLong(sqlstmt, 23, 0l);
				}
				if (getJsonStringByName(card, "studentid") != null) {
					bindString(sqlstmt, 24, getJsonStringByName(card, "studentid"));
				} else {
					bindString(sqlstmt, 24, "");
				}
				if (getJsonStringByName(card, "log_protectlevel") != null) {
					bindString(sqlstmt, 25, getJsonStringByName(card, "log_protectlevel"));
				} else {
					bindString(sqlstmt, 25, "");
				}
				if (getJsonStringByName(card, "log_color1") != null) {
					bindString(sqlstmt, 26, getJsonStringByName(card, "log_color1"));
				} else {
					bindString(sqlstmt, 26, "");
				}
				if (jsonQuestions != null) {
					bindString(sqlstmt, 18, jsonQuestions.toString());
				}
				else {
					sqlstmt.bindNull(18);
				}
				if (jsonAnswerArr != null) {
					bindString(sqlstmt, 19, jsonAnswerArr.toString());
				}
				else {
					sqlstmt.bindNull(19);
				}

				// The key written is the current one, so the rewritten row belongs to whichever
				// account is current at call time.
				bindString(sqlstmt, 20, ResponUtil.makeUserAccountURLKey());
				// SQLite counts the REPLACE as one change and does not count a row removed by the
				// conflict rule, so the result is 1 whether or not a row with that id existed.
				ret = sqlstmt.executeUpdateDelete();
				sqlstmt.close();
			} catch (Exception e) {
				debug("updateAttendLog SQL ERROR=" + e);
			}
			debug("updateAttendLog success.");
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("updateAttendLog ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		return ret;
	}

	/*
	 * DbManager backed by an SQLCipher database. Each public method runs inside its own transaction on
	 * mDatabase. Attend rows are scoped to the current account through the welvatro_url column, which
	 * holds the value of ResponUtil.makeUserAccountURLKey().
	 */
	// attend_logテーブル
    @Override
    public int updateAttendLogList(JSONObject json){
        
        // Applies updateAttendLog's REPLACE to each card in json.card inside a single transaction
        // and returns how many cards were written. Cards without a numeric idx are skipped here,
        // so every written row keeps the id the card supplies; an idx not yet present adds a row
        // with exactly that id. A card that throws is skipped, and the rest are still committed.
        if( json == null || !json.has("card") ){
            debug("updateAttendLogList ERROR=json or card is null.");
            return 0;
        }
        
        int cnt = 0;
        try{
            mDatabase.beginTransaction();
            
            // getJSONArray throws when card is not an array; the outer catch then rolls back and 0
            // is returned.
            JSONArray cards = json.getJSONArray("card");
            // An empty array is only logged, and the loop then runs zero times.
            if( cards == null ||  cards.length() <= 0 ){
                debug("updateAttendLogList ERROR=card is null.");
            }
            
            for(int i=0 ; i < cards.length(); i++){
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
                        // Like the single-card methods, this writes the default trial into the
                        // caller's card object.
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
                    // The idx check follows compilation, so the statement is closed before the
                    // card is skipped.
                    if( getJsonLongByName(card, "idx") == null ){
                        sql.close();
                        continue;
                    }
                    bindLong(sql,1, getJsonLongByName(card, "idx") );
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
                        bindLong(sql,7, 0L );
                    }
                    bindString(sql,8, getJsonStringByName(card, "answerId") );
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
                    // lastupdated always becomes the time of this write, whatever the card holds.
                    bindLong(sql,14, ResponUtil.currentTimeSec() );
                    bindLong(sql,15, getJsonLongByName(card, "gpstime") );
                    bindDouble(sql,16, getJsonDoubleByName(card, "latitude") );
                    bindDouble(sql,17, getJsonDoubleByName(card, "longitude") );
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
                    bindString(sql,20, ResponUtil.makeUserAccountURLKey() );
                    
                    // The change count is not used; cnt counts cards whose statement ran without
                    // throwing.
                    sql.executeUpdateDelete();
                    sql.close();
                    cnt += 1;
                } catch (Exception ex) {
                    debug("updateAttendLogList SQL ERROR=" + ex );
                }
            }
            debug("updateAttendLogList success[" + cnt + "/" + cards.length() + "]" );
            mDatabase.setTransactionSuccessful();
        } catch (Exception e){
            debug("updateAttendLogList ERROR=" + e );
        } finally{
            mDatabase.endTransaction();
        }
        
        return cnt;
    }
    
	/**
	 * Upserts one attend row by card id. It looks up the current account's first row with the
	 * card's cardId, ignoring the attendance number. If one exists, that row's idx is copied into
	 * the card and the row is rewritten through updateAttendLog, which returns 1. Otherwise
	 * insertAttendLog adds the card and the new row id is returned, narrowed to int. A null card
	 * returns 0.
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
	            // The found idx is written into the caller's card, so the card carries the row id
	            // after the call.
	            card.put("idx", getJsonLongByName(onlyFindJson,"idx"));
	            return updateAttendLog(card);
	        } catch (Exception e) { return 0; }
	        
	    } else {
	        return (int)insertAttendLog(card);
	    }
	}

    @Override
    public int deleteAttendLog(JSONObject json){
        
        // Deletes one attend row by its idx, restricted to the current account: an idx that
        // belongs to another account's row matches nothing, and 0 is returned. The idx text is
        // compared with the integer id after SQLite's numeric conversion, so "15" matches id 15.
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
        // Deletes the attend rows of the given key whose status ends in pending or draft, and
        // returns their count. The leading % matches any prefix, and SQLite's LIKE ignores ASCII
        // case, so "pending", "localpending" and "PENDING" all match while "pending1" does not.
        int cnt=0;
        try{
            mDatabase.beginTransaction();
            try{
                SQLiteStatement sql;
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
        
        // Counts, for the current account, the same pending and draft rows that
        // deleteAttendLog_PreparedAndDraft removes; COUNT yields one row, so the value is 0 only
        // when none match or the query fails.
        int cnt = 0;
        try{
            String manaURL = ResponUtil.makeUserAccountURLKey();
            mDatabase.beginTransaction();

            String[] whereArgs = { manaURL };
            Cursor cursor = null;
            try{
                cursor = mDatabase.rawQuery(
                    "SELECT COUNT(id) FROM attend_table WHERE (attend_status LIKE '%pending' OR attend_status LIKE '%draft') AND welvatro_url=?;",
                    whereArgs);
                if (cursor.moveToNext()) {
                    cnt = cursor.getInt(0);
                }
            } catch (Exception e) {
                debug("countAttendLogBadge ERROR1=" + e);
            } finally {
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
        
        // Every error here is swallowed without logging, so an empty list may mean either no rows
        // or a failed query; whereArgs is null because the query has no placeholders.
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
        
        // The whole list is printed in one message through debug, so nothing appears unless
        // SharedData.DEBUG is true.
        debug(mList.toString());

        return mList;
    }

    @Override
    public JSONObject getAttendCourseById(String attendNumber, String cardId){

        // Returns the current account's first course_table row matching the attendance number, the
        // card id or both. The result holds idx, cardId, attend_number, a course object,
        // startAccept, a log object with header and footer, parsed questions, answers and role,
        // trial "1" for teachers, anonymous, registered and updated. Indexes below follow this
        // SELECT's column order, which differs from the table's declaration order. Null is
        // returned when nothing matches or the query fails.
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
                // With a card id given, the unique constraint on course_table lets at most one row
                // of the account match, so taking the first row loses nothing in that case.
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

                    // startaccept is REAL, so getString gives text such as "1234.0" for a stored
                    // 1234, while updated below is read with getLong and becomes "1234".
                    retJson.put("startAccept", cursor.getString(18));

                    JSONObject log = new JSONObject();
                    // header and footer come from the headertext and footertext columns; a NULL
                    // column leaves that key out of log.
                    log.put("header", cursor.getString(19) );
                    log.put("footer", cursor.getString(20) );
                    retJson.put("log", log );

                    if( cursor.getString(21) != null ){
                        retJson.put("questions", new JSONObject(cursor.getString(21)) );
                    }
                    if( cursor.getString(22) != null ){
                        retJson.put("answers", new JSONArray(cursor.getString(22)) );
                    }
                    if( cursor.getString(23) != null ){
                        // role is put first because checkAccountRoleTeacher reads it back from
                        // retJson.
                        retJson.put("role", new JSONArray(cursor.getString(23)) );
                        // アカウントのroleをチェック
                        if( checkAccountRoleTeacher(retJson) ){
                            retJson.put("trial", "1");
                        }
                    }

                    retJson.put("anonymous", cursor.getString(24));

                    retJson.put("registered", cursor.getString(25));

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

	//アプリ内共有DB取り扱いクラス
    ////////////////////////////////////////
    //アクセス用情報:授業一覧追加
    @Override
    public long insertAttendCourse(JSONObject json){

        //引数チェック
        debug("insertAttendCourse start.");
        // Saves one card's course record into course_table for the current account and returns the
        // row id, or 0 when nothing was written. A row is written only when the json has a course
        // object and a cardId greater than 0; otherwise the compiled statement is not run and the
        // empty transaction commits.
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
                // The local names are the reverse of their content: course holds the json's
                // questions object, stored as question_body, and question holds its course object,
                // which supplies the course columns.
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
                // INSERT OR REPLACE resolves against course_table's unique constraint:
                // UNIQUE(cardid) in the table from createTables, UNIQUE(cardid, welvatro_url)
                // after dbVersionReplace_coursetable. With the latter, saving card 55 again for
                // the same account replaces its row, while the same card under another account
                // gets a separate row.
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
                        // header and footer fill headertext and footertext; without a log object
                        // both are NULL.
                        bindString(statement, 19, getJsonStringByName(log, "header"));
                        bindString(statement, 20, getJsonStringByName(log, "footer"));
                    } else {
                        statement.bindNull(19);
                        statement.bindNull(20);
                    }

                    if (course != null) {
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

                    // updated records the write time in seconds; getAttendCourseById returns it as
                    // a whole-second string.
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
                debug("insertAttendCourse SQL ERROR=" + e);
            }
            mDatabase.setTransactionSuccessful();

        }catch (Exception e) {
            debug("insertAttendCourse ERROR=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return rid;
    }


    ////////////////////////////////////////
    //モバイル連絡一覧取得
    @Override
    public ArrayList<JSONObject> getNewsList(boolean isDesc){
        // Returns the current account's news items ordered by published and drops those whose
        // expire time has passed. Each item carries its flat fields plus a card object (cardno,
        // cardid, pubmemo) and a course object rebuilt from the four course columns.
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        try {
            Cursor cursor = null;
            String[] args = {ResponUtil.makeUserAccountURLKey()};
            debug("getNewsList start.");
            mDatabase.beginTransaction();
            // pubmemo exists only after dbReplace102 or dbReplace107b has added it; before that
            // the query fails and an empty list is returned.
            String query = "SELECT newsid,text,class,nameloc,nameint,teacher,teacherint,cardno,cardid,expire,published,pubmemo FROM respon_news_table" +
                            " WHERE welvatro_url=? ";

            // published is a TEXT column, so ORDER BY compares text: in ascending order "9" sorts
            // after "10" unless every value has the same number of digits.
            query += "ORDER BY published ";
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

                    JSONObject card = new JSONObject();
                    card.put("cardno", cursor.getString(7));
                    card.put("cardid", cursor.getString(8));
                    card.put("pubmemo", cursor.getString(11));
                    news.put("card", card);

                    news.put("expire", cursor.getString(9));
                    news.put("published", cursor.getString(10));

                    JSONObject course = new JSONObject();
                    // course is filled from the flat keys just put on news; a NULL column makes
                    // the helper return null, and put then leaves the key out.
                    course.put("nameloc", getJsonStringByName(news, "nameloc"));
                    course.put("nameint", getJsonStringByName(news, "nameint"));
                    course.put("teacher", getJsonStringByName(news, "teacher"));
                    course.put("teacherint", getJsonStringByName(news, "teacherint"));
                    news.put("course", course);

                    //有効期限チェック
                    Long deadline = getJsonLongByName(news, "expire");
                    // An item is kept while the current time in seconds is below expire: with
                    // expire 1000 it is kept at 999 and dropped at 1000. An expire that does not
                    // parse as a whole number gives null, and that item is always kept.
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
                    cursor.close();
                } catch (Exception e) { }
            }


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
        // Writes each item of json.list into respon_news_table for the current account in one
        // transaction and returns the number of rows written. Items whose card type is rejected,
        // items without a numeric newsid and items that throw are skipped; the others are
        // committed.
        if (json == null || !json.has("list")){
            debug("updateNewsList ERROR=json or list is null.");
            return 0;
        }

        int cnt = 0;
        try {

            mDatabase.beginTransaction();
            JSONArray list = json.getJSONArray("list");
            if (list == null || list.length() <= 0){
                debug("updateNewsList ERROR=card is null.");
            }

            for(int i=0; i < list.length(); i++) {
                try {
                    JSONObject news = list.getJSONObject(i);

                    //カード種別が一致しないものは除外する(判定に失敗した場合は登録へ進む)
                    try {
                        // Only a rejected cardno drops the item; if reading the card or running
                        // the check throws, the empty catch lets the item through to be stored.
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

                    // REPLACE resolves against the unique index on (newsid, welvatro_url) created
                    // by dbReplace107b, so resending an item for the same account overwrites it
                    // while another account keeps its own copy. On the table from createTables,
                    // newsid alone is the key.
                    SQLiteStatement statement = mDatabase.compileStatement("REPLACE INTO respon_news_table(newsid,text,class,nameloc,nameint,teacher,teacherint,cardno,cardid,expire,published, welvatro_url,pubmemo"
                            + " ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
                    // Without a numeric newsid the statement is closed without running and the
                    // item is not counted.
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

                        // Missing expire and published are stored as "0" rather than NULL.
                        if (getJsonStringByName(news, "expire") != null) {
                            bindString(statement, 10, getJsonStringByName(news, "expire"));
                        } else {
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
                        // Each successful REPLACE adds 1; a row removed through the conflict rule
                        // is not counted by SQLite.
                        cnt += statement.executeUpdateDelete();
                    }
                    statement.close();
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
        // Reads the single system row with id 1 and returns its id and db_version, or null when
        // the row or the table is missing; every error is swallowed. db_migration treats a null
        // here as an unknown version.
        JSONObject system = null;

        //実DB操作
        try {
            mDatabase.beginTransaction();
            Cursor cursor = null;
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


        // Writes id and db_version from json with REPLACE and returns the change count, or 0 for a
        // null json or on any error. REPLACE rewrites the whole row, so the other systeminfo_table
        // columns, such as uuid and currentaccount_num, become NULL each time the version is
        // stored.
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
                bindLong(statement,1, getJsonLongByName(json, "id"));
                bindString(statement, 2, getJsonStringByName(json, "db_version"));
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

    @Override
    public JSONObject selectUserAccountByID(String userTableID) {
        // Returns the account row with the given id as an object, or null when it is missing or
        // the query fails. The SELECT names gp, account_url_key, studentid and
        // studentdatadownload, which dbReplace105alter, dbReplace107b, dbReplace108 and
        // dbReplace110 add, so on an older schema the query throws and null is returned. NULL text
        // columns are dropped from the object by put(key, null).
        Cursor cursor = null;
        JSONObject userJson = null;
        try {
            mDatabase.beginTransaction();
            try {
                String[] args = {userTableID};
                cursor = mDatabase
                        .rawQuery(""
                                  + "SELECT id,welvatro_hosturl,cookie_manabaurl,cookie_manabaservice,cookie_manabauserid,"
                                  + "cookie_manabaname,cookie_manabaname_en,"
                                  + "cookie_bahamatoken,cookie_manabapc,cookie_welvatro_sessionid,"
                                  + "accountroll,newsid,"
                                  + "baseurl,attendserverurl,systemid,trialmanaba,cookiesdata,"
                                  + "newdataid,olddataid,currentdataid,"
                                  + "registered,gp,account_url_key,studentid,studentdatadownload "
                                  + "FROM useraccount_table "
                                  + "WHERE id=?;",
                                  args
                                 );

                if (cursor.moveToNext()) {
                    userJson = new JSONObject();
                    userJson.put("id", cursor.getLong(0));
                    userJson.put("welvatro_hosturl", cursor.getString(1));
                    userJson.put("cookie_manabaurl", cursor.getString(2));
                    userJson.put("cookie_manabaservice", cursor.getString(3));
                    userJson.put("cookie_manabauserid", cursor.getString(4));
                    userJson.put("cookie_manabaname", cursor.getString(5));
                    userJson.put("cookie_manabaname_en", cursor.getString(6));
                    userJson.put("cookie_bahamatoken", cursor.getString(7));
                    userJson.put("cookie_manabapc", cursor.getString(8));
                    userJson.put("cookie_welvatro_sessionid", cursor.getString(9));
                    userJson.put("accountroll", cursor.getString(10));
                    userJson.put("newsid", cursor.getLong(11));
                    userJson.put("baseurl", cursor.getString(12));
                    userJson.put("attendserverurl", cursor.getString(13));
                    userJson.put("systemid", cursor.getString(14));
                    userJson.put("trialmanaba", cursor.getString(15));
                    userJson.put("cookiesdata", cursor.getString(16));
                    userJson.put("newdataid", cursor.getLong(17));
                    userJson.put("olddataid", cursor.getLong(18));
                    userJson.put("currentdataid", cursor.getLong(19));
                    userJson.put("registered", cursor.getLong(20));
                    userJson.put("gp", cursor.getString(21));
                    userJson.put("account_url_key", cursor.getString(22));
                    userJson.put("studentid", cursor.getString(23));
                    userJson.put("studentdatadownload", cursor.getString(24));
                }
            } catch (Exception e) {
                debug("selectUserAccountById ERROR1=" + e);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // transaction errors are ignored; whatever was read is returned
        } finally {
            mDatabase.endTransaction();
        }
        return userJson;
    }

    @Override
    public int updateUserAccount(JSONObject json) {
        // Writes the whole account row for json's id with REPLACE and returns 1 on success, 0
        // otherwise. Every column is rewritten, so any field absent from json is cleared: the text
        // columns, newsid and registered become NULL, and newdataid, olddataid and currentdataid
        // become -1. A caller changing one field must pass the complete account, for example as
        // read by selectUserAccountByID.
        if ((json == null)) {
            debug("updateUserAccountLog ERROR=json or user is null.");
            return 0;
        }
        int retVal = 0;
        try {
            mDatabase.beginTransaction();
            try {
                String sql =
                    "REPLACE INTO useraccount_table"
                  + "(id,welvatro_hosturl,cookie_manabaurl,cookie_manabaservice,cookie_manabauserid,"
                  + "cookie_manabaname,cookie_manabaname_en,"
                  + "cookie_bahamatoken,cookie_manabapc,cookie_welvatro_sessionid,"
                  + "accountroll,newsid,"
                  + "baseurl,attendserverurl,systemid,trialmanaba,cookiesdata,"
                  + "newdataid,olddataid,currentdataid,"
                  + "registered,gp,account_url_key,studentid,studentdatadownload) "
                  + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                SQLiteStatement sqlStatement =
                    mDatabase.compileStatement(sql);
                bindLong(sqlStatement, 1, getJsonLongByName(json, "id"));
                // has() decides, one column at a time, between binding the json value and binding
                // NULL.
                if (json.has("welvatro_hosturl")) {
                    bindString(sqlStatement, 2, getJsonStringByName(json, "welvatro_hosturl"));
                } else {
                    sqlStatement.bindNull(2);
                }
                if (json.has("cookie_manabaurl")) {
                    bindString(sqlStatement, 3, getJsonStringByName(json, "cookie_manabaurl"));
                } else {
                    sqlStatement.bindNull(3);
                }
                if (json.has("cookie_manabaservice")) {
                    bindString(sqlStatement, 4, getJsonStringByName(json, "cookie_manabaservice"));
                } else {
                    sqlStatement.bindNull(4);
                }
                if (json.has("cookie_manabauserid")) {
                    bindString(sqlStatement, 5, getJsonStringByName(json, "cookie_manabauserid"));
                } else {
                    sqlStatement.bindNull(5);
                }
                if (json.has("cookie_manabaname")) {
                    bindString(sqlStatement, 6, getJsonStringByName(json, "cookie_manabaname"));
                } else {
                    sqlStatement.bindNull(6);
                }
                if (json.has("cookie_manabaname_en")) {
                    bindString(sqlStatement, 7, getJsonStringByName(json, "cookie_manabaname_en"));
                } else {
                    sqlStatement.bindNull(7);
                }
                if (json.has("cookie_bahamatoken")) {
                    bindString(sqlStatement, 8, getJsonStringByName(json, "cookie_bahamatoken"));
                } else {
                    sqlStatement.bindNull(8);
                }
                if (json.has("cookie_manabapc")) {
                    bindString(sqlStatement, 9, getJsonStringByName(json, "cookie_manabapc"));
                } else {
                    sqlStatement.bindNull(9);
                }
                if (json.has("cookie_welvatro_sessionid")) {
                    bindString(sqlStatement, 10, getJsonStringByName(json, "cookie_welvatro_sessionid"));
                } else {
                    sqlStatement.bindNull(10);
                }
                if (json.has("accountroll")) {
                    bindString(sqlStatement, 11, getJsonStringByName(json, "accountroll"));
                } else {
                    sqlStatement.bindNull(11);
                }
                if (json.has("newsid")) {
                    bindLong(sqlStatement, 12, getJsonLongByName(json, "newsid"));
                } else {
                    sqlStatement.bindNull(12);
                }
                if (json.has("baseurl")) {
                    bindString(sqlStatement, 13, getJsonStringByName(json, "baseurl"));
                } else {
                    sqlStatement.bindNull(13);
                }
                if (json.has("attendserverurl")) {
                    bindString(sqlStatement, 14, getJsonStringByName(json, "attendserverurl"));
                } else {
                    sqlStatement.bindNull(14);
                }
                if (json.has("systemid")) {
                    bindString(sqlStatement, 15, getJsonStringByName(json, "systemid"));
                } else {
                    sqlStatement.bindNull(15);
                }
                if (json.has("trialmanaba")) {
                    bindString(sqlStatement, 16, getJsonStringByName(json, "trialmanaba"));
                } else {
                    sqlStatement.bindNull(16);
                }
                if (json.has("cookiesdata")) {
                    bindString(sqlStatement, 17, getJsonStringByName(json, "cookiesdata"));
                } else {
                    sqlStatement.bindNull(17);
                }
                if (json.has("newdataid")) {
                    bindLong(sqlStatement, 18, getJsonLongByName(json, "newdataid"));
                } else {
                    // The three data ids default to -1 rather than NULL when json lacks them.
                    sqlStatement.bindLong(18, -1);
                }
                if (json.has("olddataid")) {
                    bindLong(sqlStatement, 19, getJsonLongByName(json, "olddataid"));
                } else {
                    sqlStatement.bindLong(19, -1);
                }
                if (json.has("currentdataid")) {
                    bindLong(sqlStatement, 20, getJsonLongByName(json, "currentdataid"));
                } else {
                    sqlStatement.bindLong(20, -1);
                }
                if (json.has("registered")) {
                    bindLong(sqlStatement, 21, getJsonLongByName(json, "registered"));
                } else {
                    sqlStatement.bindNull(21);
                }
                if (json.has("gp")) {
                    bindString(sqlStatement, 22, getJsonStringByName(json, "gp"));
                } else {
                    sqlStatement.bindNull(22);
                }
                if (json.has("account_url_key")) {
                    bindString(sqlStatement, 23, getJsonStringByName(json, "account_url_key"));
                } else {
                    sqlStatement.bindNull(23);
                }
                if (json.has("studentid")) {
                    bindString(sqlStatement, 24, getJsonStringByName(json, "studentid"));
                } else {
                    sqlStatement.bindNull(24);
                }
                if (json.has("studentdatadownload")) {
                    bindString(sqlStatement, 25, getJsonStringByName(json, "studentdatadownload"));
                } else {
                    sqlStatement.bindNull(25);
                }
                retVal = sqlStatement.executeUpdateDelete();
                sqlStatement.close();

            } catch (Exception e) {
                debug("updateUserAccountLog SQL ERROR=" + e);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("updateUserAccountLog ERROR=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return retVal;
    }

    public int deleteUserAccountByURLKey(String urlKey) {
        // Returns the number of account rows removed; none of the data tables are touched.
        int retVal = 0;
        try {
            mDatabase.beginTransaction();
            try {
                // Matches urlKey against welvatro_hosturl, not against account_url_key.
                String sql = "DELETE FROM useraccount_table WHERE welvatro_hosturl=? ;";
                SQLiteStatement sqlStatement =
                    mDatabase.compileStatement(sql);
                bindString(sqlStatement, 1, urlKey);
                retVal = sqlStatement.executeUpdateDelete();
                sqlStatement.close();
                debug("delete useraccount success.");
            } catch (Exception e) {
                debug("delete useraccount SQL ERROR=" + e);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("delete tables ERROR=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return retVal;
    }

    public long insertGPData(JSONObject json) {
        // Stores one card record for the account key given in json, and returns the new row id, or
        // 0 when json lacks cardid or the write fails. INSERT OR REPLACE resolves against the
        // unique index on (cardid, accountkey) from dbReplace104, so writing the same card for the
        // same account again replaces the earlier row with a new id.
        long retPId = 0;
        if (json == null || !json.has("cardid")) {
            debug("insertGPData error=json or cardid is null.");
            return retPId;
        }
        try {
            mDatabase.beginTransaction();
            try {
                String sql =
                    "INSERT OR REPLACE INTO RESPONGP_TABLE"
                  + "(cardid,orderofarrival,season,createdat,accountkey) "
                  + "VALUES(?,?,?,?,?);";
                SQLiteStatement sqlStatement =
                    mDatabase.compileStatement(sql);
                bindString(sqlStatement, 1, getJsonStringByName(json, "cardid"));
                bindLong(sqlStatement, 2, getJsonLongByName(json, "orderofarrival"));
                bindString(sqlStatement, 3, getJsonStringByName(json, "season"));
                bindLong(sqlStatement, 4, getJsonLongByName(json, "createdat"));
                bindString(sqlStatement, 5, getJsonStringByName(json, "accountkey"));
                retPId = sqlStatement.executeInsert();
                sqlStatement.close();
                debug("insert ResponGP Data. id=" + retPId);

            } catch (Exception e) {
                debug("insertResponGP Error2=" + e);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("insertResponGP Error=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return retPId;
    }

    public ArrayList<JSONObject> selectGPDataByAccountKey(String urlKey, long start, long end) {
        // Lists the current account's records whose createdat lies between start and end, both
        // included; the account key comes from makeUserAccountURLKey. For start 100 and end 200,
        // rows created at 100, 150 and 200 are returned. A null key returns an empty list without
        // touching the database.
        Cursor cursor = null;
        JSONObject cardJson = null;
        ArrayList<JSONObject> arList = new
            ArrayList<JSONObject>();
        String accountkey = ResponUtil.makeUserAccountURLKey();
        if (accountkey == null) {
            debug("accountkey null error.");
            return arList;
        }
        try {
            mDatabase.beginTransaction();
            // The bounds are passed as text; the INTEGER affinity of createdat converts them for
            // the comparison.
            String[] args = {accountkey, start + "", end + ""};
            try {
                cursor = mDatabase
                        .rawQuery(""
                                  + "SELECT id,cardid,orderofarrival,season,createdat "
                                  + "FROM RESPONGP_TABLE "
                                  + "WHERE accountkey=? "
                                  + "and createdat BETWEEN ? AND ?;",
                                  args
                                 );
                while (cursor.moveToNext()) {
                    cardJson = new JSONObject();
                    cardJson.put("cardid", cursor.getString(1));
                    cardJson.put("orderofarrival", cursor.getLong(2));
                    cardJson.put("season", cursor.getString(3));
                    cardJson.put("createdat", cursor.getLong(4));
                    debug("sel:" + cardJson.toString());
                    arList.add(cardJson);
                }

            } catch (Exception e) {
                debug("selectGPDataByAccountKey ERROR1=" + e);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("selectGPDataByAccountkey ERROR2=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return arList;
    }

    public long insertNGCardData(JSONObject json) {
        // Same pattern as insertGPData for NGCARD_TABLE: the account key comes from json, and the
        // unique index on (cardid, accountkey) from dbReplace106 makes a repeated card replace its
        // earlier row.
        long retPId = 0;
        if (json == null || !json.has("cardid")) {
            debug("insertNGCardData error=json or cardid is null.");
            return retPId;
        }
        try {
            mDatabase.beginTransaction();
            try {
                String sql =
                    "INSERT OR REPLACE INTO NGCARD_TABLE"
                  + "(cardid,createdat,accountkey) "
                  + "VALUES(?,?,?);";
                SQLiteStatement sqlStatement =
                    mDatabase.compileStatement(sql);
                bindString(sqlStatement, 1, getJsonStringByName(json, "cardid"));
                bindLong(sqlStatement, 2, getJsonLongByName(json, "createdat"));
                bindString(sqlStatement, 3, getJsonStringByName(json, "accountkey"));
                retPId = sqlStatement.executeInsert();
                sqlStatement.close();
                debug("insert NGCard Data. id=" + retPId);

            } catch (Exception e) {
                debug("insertNGCard Error2=" + e);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("insertNGCard Error=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return retPId;
    }

    public ArrayList<JSONObject> selectNGCardDataByAccountKey() {
        // Lists cardid and createdat for every NGCARD_TABLE row of the current account, in no set
        // order; a null key returns an empty list.
        Cursor cursor = null;
        JSONObject cardJson = null;
        ArrayList<JSONObject> arList = new
            ArrayList<JSONObject>();
        String accountkey = ResponUtil.makeUserAccountURLKey();
        if (accountkey == null) {
            debug("accountkey null error.");
            return arList;
        }
        try {
            mDatabase.beginTransaction();
            String[] args = {accountkey};

            try {
                cursor = mDatabase
                        .rawQuery(""
                                  + "SELECT id,cardid,createdat "
                                  + "FROM NGCARD_TABLE "
                                  + "WHERE accountkey=?;",
                                  args
                                 );
                while (cursor.moveToNext()) {
                    cardJson = new JSONObject();
                    cardJson.put("cardid", cursor.getString(1));

                    cardJson.put("createdat", cursor.getLong(2));
                    debug("sel:" + cardJson.toString());
                    arList.add(cardJson);
                }

            } catch (Exception e) {
                debug("selectNGCardDataByAccountKey ERROR1=" + e);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("selectNGCardDataByAccountkey ERROR2=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return arList;
    }

    public long insertLossCardData(String cardid) {
        // Records a card for the current account in LOSSCARD_TABLE and returns the row id;
        // createdat is not written and stays NULL. The unique index on (cardid, accountkey) from
        // dbReplace109 turns a repeated card into a replacement of its row. A null key returns 0.
        long retPId = 0;
        String accountkey = ResponUtil.makeUserAccountURLKey();
        if (accountkey == null) {
            debug("accountkey null error.");
            return retPId;
        }
        try {
            mDatabase.beginTransaction();
            try {
                String sql = "INSERT OR REPLACE INTO LOSSCARD_TABLE" + "(cardid,accountkey) "
                             + "VALUES(?,?);";
                SQLiteStatement sqlStatement = mDatabase.compileStatement(sql);
                bindString(sqlStatement, 1, cardid);
                bindString(sqlStatement, 2, accountkey);
                retPId = sqlStatement.executeInsert();
                sqlStatement.close();
                debug("insert LOSSCard Data. id=" + retPId);
            } catch (Exception e) {
                debug("insertLOSSCard Error2=" + e);
                Log.d("", "e = " + e);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("insertLOSSCard Error=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return retPId;
    }

    public ArrayList<JSONObject> selectLossCardData() {
        // Lists the cardid of every LOSSCARD_TABLE row of the current account; a null key returns
        // an empty list.
        Cursor cursor = null;
        JSONObject cardJson = null;
        ArrayList<JSONObject> arList = new
            ArrayList<JSONObject>();
        String accountkey = ResponUtil.makeUserAccountURLKey();
        if (accountkey == null) {
            debug("accountkey null error.");
            return arList;
        }
        try {
            mDatabase.beginTransaction();
            String[] args = {accountkey};
            try {
                cursor = mDatabase
                        .rawQuery(""
                                  + "SELECT id,cardid "
                                  + "FROM LOSSCARD_TABLE "
                                  + "WHERE accountkey=?;",
                                  args
                                 );
                while (cursor.moveToNext()) {
                    cardJson = new JSONObject();
                    cardJson.put("cardid", cursor.getString(1));
                    debug("sel:" + cardJson.toString());
                    arList.add(cardJson);
                }

            } catch (Exception e) {
                debug("selectLOSSCardDataByAccountKey ERROR1=" + e);
                Log.d("", "e = " + e);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("selectLOSSCardDataByAccountkey ERROR2=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return arList;
    }


    public int deleteLossCardData(String cardid) {
        // Removes the given card for the current account only and returns the number of rows
        // deleted, at most 1 given the unique index.
        int retVal = 0;
        try {
            String accountkey = ResponUtil.makeUserAccountURLKey();
            mDatabase.beginTransaction();
            try {
                String sql = "DELETE FROM LOSSCARD_TABLE WHERE cardid=? AND accountkey=? ;";
                SQLiteStatement sqlStatement = mDatabase.compileStatement(sql);
                bindString(sqlStatement, 1, cardid);
                bindString(sqlStatement, 2, accountkey);
                retVal = sqlStatement.executeUpdateDelete();
                sqlStatement.close();
                Log.d("", "LOSSCARD_TABLE delete success.");
            } catch (Exception e) {
                Log.d("", "LOSSCARD_TABLE SQL delete ERROR=" + e);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("", "LOSSCARD_TABLE delete ERROR=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return retVal;
    }

    @Override
    public int updateDb1_1(String replace, String replaceWith) {
        // Unlike the other methods, nothing is caught here: an exception from compiling or
        // executing propagates to the caller after the finally blocks close the statement and end
        // the unmarked transaction, which rolls it back.
        mDatabase.beginTransaction();
        int retVal;
        try {
            // Rewrites every attend_table row whose welvatro_url equals replace exactly. For
            // example, replace "a" with replaceWith "b" turns every "a" row into "b" and returns
            // how many rows changed.
            String sql = "UPDATE attend_table SET welvatro_url=? WHERE welvatro_url=?;";
            SQLiteStatement sqlStatement = mDatabase.compileStatement(sql);
            try {
                bindString(sqlStatement, 1, replaceWith);
                bindString(sqlStatement, 2, replace);
                retVal = sqlStatement.executeUpdateDelete();
            } finally {
                sqlStatement.close();
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        return retVal;
    }

	@Override
	public void updateDb1_1_1() {
		
		// Part of the step from version 100 to 101: rekeys the four cache tables to the current
		// account key, then rebuilds course_table. A null key returns before anything changes, and
		// db_migration still records version 101 in that case.
		String key = ResponUtil.makeUserAccountURLKey();
		if (key == null) {
			return;
		}
		
		try {
			
			// Every non-null welvatro_url in the four tables is replaced by the current account key.
			// Rows that were NULL stay NULL, so they will not match a later delete by key.
			mDatabase.beginTransaction();

			long res;
			
			// 出席情報
			SQLiteStatement stmtatt = mDatabase.compileStatement("UPDATE attend_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;");
			try {
				bindString(stmtatt, 1, key);
				res = stmtatt.executeUpdateDelete();
				stmtatt.close();
				debug("attend_table conv:" + res);
			} catch(Exception e) {
				debug("update attend_table ERROR:" + e);
			}

			// 予定していた講義
			SQLiteStatement stmtprt = mDatabase.compileStatement("UPDATE prepared_attend_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;");
			try {
				bindString(stmtprt, 1, key);
				res = stmtprt.executeUpdateDelete();
				stmtprt.close();
				debug("prepared_attend_table conv:" + res);
			} catch(Exception e) {
				debug("update prepared_table ERROR:" + e);
			}
			
			// 履修科目情報
			SQLiteStatement stms = mDatabase.compileStatement("UPDATE course_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;");
			try {
				bindString(stms, 1, key);
				res = stms.executeUpdateDelete();
				stms.close();
				debug("course_table conv:" + res);
			} catch(Exception e) {
				debug("update course_table ERROR:" + e);
			}

			// お知らせの設定
			SQLiteStatement stmtn = mDatabase.compileStatement("UPDATE respon_news_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;");
			try {
				bindString(stmtn, 1, key);
				res = stmtn.executeUpdateDelete();
				stmtn.close();
				debug("respon_news_table conv:" + res);
			} catch(Exception e) {
				debug("update respon_news_table ERROR:" + e);
			}
			mDatabase.setTransactionSuccessful();
		}catch(Exception e){
			// Failures are printed rather than passed to debug, and the course_table rebuild after
			// this block runs in either case.
			e.printStackTrace();
		}finally{
			mDatabase.endTransaction();
		}
		
		// course tableのデータ情報更新
		dbVersionReplace_coursetable();
		
	}

	
	/**
	 * URLキーでテーブルを全削除
	 */
	@Override
	public void deleteAllTablesByURLKey() {
		// Deletes all data of the account currently selected in SharedData; an account number of 0
		// means none is selected, and nothing happens.
		if (SharedData.mCurrentAccountNum == 0) {
			// アカウントなし
			return;
		}
		
		JSONObject ju = selectUserAccountByID(String.valueOf(SharedData.mCurrentAccountNum));
		// A missing account row leaves ju null; the helper catches the resulting exception and
		// returns null, so the method returns without deleting.
		String key = getJsonStringByName(ju, "account_url_key");
		if (key == null || key.length() == 0) {
			return;
		}
		
		deleteAllTablesByURLKey(key);
	}
	
	/**
	 * URLキーによりテーブルを全削除
	 */
	@Override
	public boolean deleteAllTablesByURLKey(String key) {
		
		// Removes the given key's rows from seven tables in one transaction and returns false only
		// when the transaction itself fails. Each compileStatement sits outside its inner try, so
		// a table that does not exist yet, for example RESPONGP_TABLE before dbReplace104, fails
		// the whole call and rolls back the earlier deletes. The player cache tables and
		// OPENROOM_TABLE are not cleared here; deletePlayerCacheTable_account and
		// deleteRoomTable_account clear them for the current account.
		Log.d("","delete urlkey = " + key);
		
		try {
			
			// The first four tables are matched on welvatro_url and the last three on accountkey.
			// The same key value is used for both columns.
			mDatabase.beginTransaction();
			
				// 出席情報
				SQLiteStatement stmtatt = mDatabase.compileStatement("DELETE FROM attend_table WHERE welvatro_url=? ;");
				try {
					bindString(stmtatt, 1, key);
					stmtatt.executeUpdateDelete();
					stmtatt.close();
				} catch(Exception e) {
					debug("delete attend_table ERROR:" + e);
				}

				// 履修科目情報
				SQLiteStatement stmtcrse = mDatabase.compileStatement("DELETE FROM course_table WHERE welvatro_url=? ;");
				try {
					bindString(stmtcrse, 1, key);
					stmtcrse.executeUpdateDelete();
					stmtcrse.close();
				} catch(Exception e) {
					debug("delete course_table ERROR:" + e);
				}

				// 予定していた講義の出席
				SQLiteStatement stmprtatt = mDatabase.compileStatement("DELETE FROM prepared_attend_table WHERE welvatro_url=? ;");
				try {
					bindString(stmprtatt, 1, key);
					stmprtatt.executeUpdateDelete();
					stmprtatt.close();
				} catch(Exception e) {
					debug("delete prepared_table ERROR:" + e);
				}

				// お知らせの設定保存
				SQLiteStatement stoknews = mDatabase.compileStatement("DELETE FROM respon_news_table WHERE welvatro_url=? ;");
				try {
					bindString(stoknews, 1, key);
					stoknews.executeUpdateDelete();
					stoknews.close();
				} catch(Exception e) {
					debug("delete respon_news_table ERROR:" + e);
				}

				// respongp
				SQLiteStatement stokrespongp = mDatabase.compileStatement("DELETE FROM RESPONGP_TABLE WHERE accountkey=? ;");
				try {
					bindString(stokrespongp, 1, key);
					stokrespongp.executeUpdateDelete();
					stokrespongp.close();
				} catch(Exception e) {
					debug("delete RESPONGP_TABLE ERROR:" + e);
				}
				
				// ngcard
				SQLiteStatement stokngcard = mDatabase.compileStatement("DELETE FROM NGCARD_TABLE WHERE accountkey=? ;");
				try {
					bindString(stokngcard, 1, key);
					stokngcard.executeUpdateDelete();
					stokngcard.close();
				} catch(Exception e) {
					debug("delete NGCARD_TABLE ERROR:" + e);
				}
				// 失くしたカード
				SQLiteStatement stoklosscard = mDatabase.compileStatement("DELETE FROM LOSSCARD_TABLE WHERE accountkey=? ;");
				try {
					bindString(stoklosscard, 1, key);
					stoklosscard.executeUpdateDelete();
					stoklosscard.close();
				} catch(Exception e) {
					debug("delete LOSSCARD_TABLE ERROR:" + e);
				}

				mDatabase.setTransactionSuccessful();

			} catch(Exception e){
				debug("delete table ERROR=" + e);
				return false;
			} finally {
				mDatabase.endTransaction();
			}
			
		return true;
	}

	//-----------------------------------------------------------------------------------------------------//
	
	/**
	 * 選択しているユーザ分の名前キャッシュのDB情報を削除
	 * @return
	 */
	public long deletePlayerCacheTable_account() {
		// Clears the current account's rows from both player cache tables in one transaction.
		// result is overwritten by the second delete, so the return value is the count from
		// respon_player_cache_json only: removing 3 table rows and 5 JSON rows returns 5.
		long result = 0;
		try {
			
				String key = ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM respon_player_cache_table WHERE accountkey=? ;");
					bindString(stmt, 1, key);
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}
				
				try {
						SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM respon_player_cache_json WHERE accountkey=? ;");
						bindString(stmt, 1, key);
						result = stmt.executeUpdateDelete();
						stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}

				mDatabase.setTransactionSuccessful();
				
		} catch(Exception e){
			Log.d("", " delete ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}

	/**
	 * 全ユーザ分の名前キャッシュのDB情報を削除
	 * @return
	 */
	public long deletePlayerCacheTable_accountALL() {
		// Clears both player cache tables for every account; as above, only the second count is
		// returned.
		long result = 0;
		try {
				ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM respon_player_cache_table;");
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}
				
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM respon_player_cache_json;");
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}

				mDatabase.setTransactionSuccessful();
				
		} catch(Exception e){
			Log.d("", " delete ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * 名前キャッシュのDB情報を登録
	 * @param cardid
	 * @return
	 */
	public long insertPlayerCacheTable(String cardid) {
		// Adds a cache entry for cardid under the current account, with createdat and updatedat
		// both set to now in seconds, and returns the row id. This plain INSERT runs against the
		// unique index on (cardid, accountkey), so a second entry for the same card fails, the
		// error is logged and 0 is returned; updatePlayerCacheTable changes an existing entry.
		long result = 0;
		try {
			
			mDatabase.beginTransaction();
			String key = ResponUtil.makeUserAccountURLKey();
			
			if (key != null) {
				
				try {
					// Milliseconds divided by 1000 give whole seconds; for example 1234567 ms
					// becomes 1234.
					long tm = System.currentTimeMillis() / 1000L;
					
					SQLiteStatement stmt = mDatabase.compileStatement("INSERT INTO respon_player_cache_table(cardid,accountkey,createdat,updatedat) VALUES(?,?,?,?);");
					bindString(stmt, 1, cardid);
					bindString(stmt, 2, key);
					bindLong  (stmt, 3, tm);
					bindLong  (stmt, 4, tm);
					result = stmt.executeInsert();
					stmt.close();
					debug("insert player cache table. id=" + result);
				} catch (Exception e) {
					debug("insert player cache table  Error=" + e);
					Log.d("", "e = " + e);
				}
				
				mDatabase.setTransactionSuccessful();
				
			} else {
				// With no account key nothing is written, and the transaction ends unmarked.
				debug("accountkey null error.");
			}
		} catch(Exception e){
			debug("insert player cache table Error2=" + e);
			Log.d("", "e2 = " + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}
	
	public long updatePlayerCacheTable(JSONObject j) {
		// Rewrites an entry with REPLACE, using every field from j including id and accountkey,
		// and returns 1 on success. REPLACE also removes any other row with the same (cardid,
		// accountkey), so after the call only this id holds that pair. Missing numeric fields bind
		// NULL.
		long result = 0;
		try {
				mDatabase.beginTransaction();
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("REPLACE INTO respon_player_cache_table(" 
																			+ "id,"
																			+ "cardid,"
																			+ "accountkey,"
																			+ "createdat,"
																			+ "updatedat "
																			+ ") VALUES(?,?,?,?,?);");
					bindLong  (stmt, 1, getJsonLongByName(j,"id"));
					bindString(stmt, 2, getJsonStringByName(j,"cardid"));
					bindString(stmt, 3, getJsonStringByName(j,"accountkey"));
					bindLong  (stmt, 4, getJsonLongByName(j,"createdat"));
					bindLong  (stmt, 5, getJsonLongByName(j,"updatedat"));
				result = stmt.executeUpdateDelete();
				stmt.close();
			} catch (Exception e) {
					debug("SQL ERROR=" + e);
				}
				mDatabase.setTransactionSuccessful();
			} catch(Exception e){
				debug("ERROR="+e);
			}finally{
				mDatabase.endTransaction();
			}
		return result;
	}
	
	public ArrayList<JSONObject> selectPlayerCacheTable() {
		// Lists every cache entry of the current account with its id, key, card and both times; a
		// null key returns an empty list.
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();

		String key = ResponUtil.makeUserAccountURLKey();
		if (key == null) {
			debug("accountkey null error.");
			return result;
		}

			try {
				mDatabase.beginTransaction();

				Cursor c = null;

				try {
					String[] str = new String[1];
					str[0] = key;
					c = mDatabase.rawQuery("SELECT " +
										//連番
										"id," +
										//登録アカウントキー
										"accountkey," +
										//カードID
										"cardid," +
										//作成日時
										"createdat," +
										//更新日時
										"updatedat" + 
										" FROM respon_player_cache_table WHERE accountkey=?;",
										str);
						while (c.moveToNext()) {
							JSONObject jo = new JSONObject();
							jo.put("id"             , c.getLong(0));
							jo.put("accountkey"     , c.getString(1));
							jo.put("cardid"         , c.getString(2));
							jo.put("createdat"      , c.getLong(3));
							jo.put("updatedat"      , c.getLong(4));
							result.add(jo);
						}
					} catch (Exception e) {
							debug(" ERROR1=" + e);
							Log.d("","" + e);
						} finally {
						if (c != null) {
						try {
								c.close();
							} catch (Exception e2) {
							}
						}
				}
				mDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				debug(" ERROR2=" + e);
				Log.d("","" + e);
			} finally {
				mDatabase.endTransaction();
			}

		return result;
	}
	
	/**
	 * 名前キャッシュのDB情報を削除
	 * @param j
	 * @return
	 */
	public long deletePlayerCacheTable(JSONObject j) {
		// Deletes the entry matching j's cardid and accountkey and returns the count removed; the
		// account comes from j, not from the current account.
		long result = 0;
		try {
			
			ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM respon_player_cache_table WHERE cardid=? AND accountkey=? ;");
					bindString(stmt, 1, getJsonStringByName(j,"cardid"));
					bindString(stmt, 2, getJsonStringByName(j,"accountkey"));
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}

				mDatabase.setTransactionSuccessful();
				
		} catch(Exception e){
			Log.d("", " delete ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}
	
	//-----------------------------------------------------------------------------------------------------//
	/**
	 * 名前キャッシュのJSON情報を登録
	 * @param cardid
	 * @return
	 */
	public long insertPlayerCacheJSON(String cardid, int json_id, String json_data) {
		// Adds one JSON fragment for cardid under the current account with identifier json_id, and
		// returns the row id. UNIQUE(cardid, jsonid, accountkey) from dbReplace111 makes a second
		// fragment with the same json_id for that card fail and return 0, while different json_id
		// values accumulate.
		long result = 0;
		
		try {
			
			mDatabase.beginTransaction();
			String key = ResponUtil.makeUserAccountURLKey();
			
			if (key != null) {
				
				SQLiteStatement stmt = null;
				try {
					stmt = mDatabase.compileStatement("INSERT INTO respon_player_cache_json(" +
																				"cardid," +
																				"accountkey," +
																				"jsonid," + 
																				"json_data " + 
																				") VALUES(?,?,?,?);");
					bindString(stmt, 1, cardid);
					bindString(stmt, 2, key);
					// json_id is widened to Long for the bindLong helper; jsonid is an INTEGER
					// column.
					bindLong  (stmt, 3, Long.valueOf(json_id));
					bindString(stmt, 4, json_data.toString());
					result = stmt.executeInsert();
					stmt.close();
					debug("insert player cache table. id=" + result);
				} catch (Exception e) {
					debug("insert player cache table  Error=" + e);
					stmt.close();
					Log.d("", "e = " + e);
				}
				
				mDatabase.setTransactionSuccessful();
				
			} else {
				debug("accountkey null error.");
			}
		} catch(Exception e){
			debug("insert player cache table Error2=" + e);
			Log.d("", "e2 = " + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}
	
	public ArrayList<JSONObject> selectPlayerCacheJSON( String cardid ) {
		// Returns every fragment stored for cardid under the current account, each with its jsonid
		// and raw json_data text. No ORDER BY is given, so a caller that needs the fragments in
		// jsonid order must sort them.
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();

		String key = ResponUtil.makeUserAccountURLKey();
		if (key == null) {
			debug("accountkey null error.");
			return result;
		}

			try {
				mDatabase.beginTransaction();

				Cursor c = null;

				try {
					String[] str = new String[2];
					str[0] = key;
					str[1] = cardid;
					c = mDatabase.rawQuery("SELECT id,accountkey,cardid,jsonid,json_data FROM respon_player_cache_json WHERE accountkey=? AND cardid=?;",
										str);
						while (c.moveToNext()) {
							JSONObject jo = new JSONObject();
							jo.put("id"             , c.getLong(0));
							jo.put("accountkey"     , c.getString(1));
							jo.put("cardid"         , c.getString(2));
							jo.put("jsonid"         , c.getLong(3));
							jo.put("json_data"      , c.getString(4));
							result.add(jo);
						}
					} catch (Exception e) {
							debug(" ERROR1=" + e);
						} finally {
						if (c != null) {
						try {
								c.close();
							} catch (Exception e2) {
							}
						}
				}
				mDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				debug(" ERROR2=" + e);
			} finally {
				mDatabase.endTransaction();
			}

		return result;
	}
	
	//-----------------------------------------------------------------------------------------------------//
	//-----------------------------------------------------------------------------------------------------//
	/**
	 * 選択しているユーザ分のRoomデータを削除
	 * @return
	 */
	public long deleteRoomTable_account() {
		// Clears OPENROOM_TABLE rows of the current account and returns how many were removed.
		long result = 0;
		try {
				String key = ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM OPENROOM_TABLE WHERE accountkey=? ;");
					bindString(stmt, 1, key);
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}
				
				mDatabase.setTransactionSuccessful();
				
		} catch(Exception e){
			Log.d("", " delete ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * 全ユーザ分のRoomデータを削除
	 * @return
	 */
	public long deleteRoomTable_accountALL() {
		// Clears OPENROOM_TABLE for every account and returns how many rows were removed.
		long result = 0;
		try {
				mDatabase.beginTransaction();
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM OPENROOM_TABLE;");
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}
				
				mDatabase.setTransactionSuccessful();
				
		} catch(Exception e){
			Log.d("", " delete ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}
	
	
	public long insertRoomTable(String cardid) {
		// Adds cardid for the current account and returns the row id. The table's UNIQUE(cardid,
		// accountkey) makes a second insert of the same card fail, which is logged and returns 0;
		// a null key writes nothing.
		long result = 0;
		try {
			mDatabase.beginTransaction();
			String key = ResponUtil.makeUserAccountURLKey();
			
			if (key != null) {
				
				try {
					long tm = System.currentTimeMillis() / 1000L;
					
					SQLiteStatement stmt = mDatabase.compileStatement("INSERT INTO OPENROOM_TABLE(cardid,accountkey) VALUES(?,?);");
					bindString(stmt, 1, cardid);
					bindString(stmt, 2, key);
					result = stmt.executeInsert();
					stmt.close();
					debug("insert player cache table. id=" + result);
				} catch (Exception e) {
					debug("insert player cache table  Error=" + e);
					Log.d("", "e = " + e);
				}
				
				mDatabase.setTransactionSuccessful();
			} else {
				debug("accountkey null error.");
			}
		} catch(Exception e){
			debug("insert player cache table Error2=" + e);
			Log.d("", "e2 = " + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}
	
	public ArrayList<JSONObject> selectRoomTable() {
		// Lists id, key and card of every OPENROOM_TABLE row of the current account; a null key
		// returns an empty list.
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();

		String key = ResponUtil.makeUserAccountURLKey();
		if (key == null) {
			debug("accountkey null error.");
			return result;
		}

			try {
				mDatabase.beginTransaction();

				Cursor c = null;

				try {
					String[] str = new String[1];
					str[0] = key;
					c = mDatabase.rawQuery("SELECT id,accountkey,cardid FROM OPENROOM_TABLE WHERE accountkey=?;",
										str);
						while (c.moveToNext()) {
							JSONObject jo = new JSONObject();
							jo.put("id"             , c.getLong(0));
							jo.put("accountkey"     , c.getString(1));
							jo.put("cardid"         , c.getString(2));
							result.add(jo);
						}
					} catch (Exception e) {
							debug(" ERROR1=" + e);
							Log.d("","" + e);
						} finally {
						if (c != null) {
						try {
								c.close();
							} catch (Exception e2) {
							}
						}
				}
				mDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				debug(" ERROR2=" + e);
				Log.d("","" + e);
			} finally {
				mDatabase.endTransaction();
			}

		return result;
	}
	
	public long deleteRoomTable(JSONObject j) {
		// Deletes the row matching j's cardid and accountkey and returns the count removed; the
		// account comes from j.
		long result = 0;
		try {
			
				ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM OPENROOM_TABLE WHERE cardid=? AND accountkey=? ;");
					bindString(stmt, 1, getJsonStringByName(j,"cardid"));
					bindString(stmt, 2, getJsonStringByName(j,"accountkey"));
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}

				mDatabase.setTransactionSuccessful();
				
		} catch(Exception e){
			Log.d("", " delete ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}

	/**
	 * 名前キャッシュのJSON情報を削除
	 * @param j
	 * @return
	 */
	public long deletePlayerCacheJSON(JSONObject j) {
		// Deletes every fragment for j's cardid and accountkey, whatever their jsonid, and returns
		// how many were removed.
		long result = 0;
		try {
			
			ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					SQLiteStatement stmt = mDatabase.compileStatement("DELETE FROM respon_player_cache_json WHERE cardid=? AND accountkey=? ;");
					bindString(stmt, 1, getJsonStringByName(j,"cardid"));
					bindString(stmt, 2, getJsonStringByName(j,"accountkey"));
					result = stmt.executeUpdateDelete();
					stmt.close();
					Log.d("", "delete success.");
				} catch (Exception e) {
					Log.d("", " delete ERROR=" + e);
				}

				mDatabase.setTransactionSuccessful();
				
		} catch(Exception e){
			Log.d("", " delete ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}

	/**
	 * 1.0.1 create table
	 */
	@Override
	public boolean dbTableInit101() {
		
		// Creates the system and account tables in one transaction and returns true only when both
		// statements ran. useraccount_table starts without gp, account_url_key, studentid and
		// studentdatadownload, which later steps add; systeminfo_table gets no row here, since
		// systeminfoTableInitialize writes it.
		boolean result = false;
		
		try {
			mDatabase.beginTransaction();

			// システム情報
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS "			+ "systeminfo_table" 
																	+ "("
																	+ "id INTEGER PRIMARY KEY NOT NULL,"
																	+ "currentaccount_num TEXT,"	//現在のアカウント番号
																	+ "regist_mail TEXT,"			//登録しているメールアドレス
																	+ "uuid TEXT,"					//UUID
																	+ "authorized TEXT,"			//認証情報
																	+ "authorized_status TEXT,"		//認証ステータス
																	+ "db_version TEXT"				//DBバージョン
																	+ ");");	
			
			// アカウント情報
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS "			+ "useraccount_table" 
																	+ "("
																	+ "id INTEGER PRIMARY KEY NOT NULL,"
																	+ "welvatro_hosturl TEXT,"
																	+ "cookie_manabaurl TEXT,"
																	+ "cookie_manabaservice TEXT,"
																	+ "cookie_manabauserid TEXT,"
																	+ "cookie_manabaname TEXT,"
																	+ "cookie_manabaname_en TEXT,"
																	+ "cookie_bahamatoken TEXT,"
																	+ "cookie_manabapc TEXT,"
																	+ "cookie_welvatro_sessionid TEXT,"
																	+ "accountroll TEXT,"
																	+ "newsid INTEGER,"
																	+ "baseurl TEXT,"
																	+ "attendserverurl TEXT,"
																	+ "systemid TEXT,"
																	//お試し機能
																	+ "trialmanaba TEXT,"
																	+ "cookiesdata TEXT,"
																	+ "newdataid INTEGER,"
																	+ "olddataid INTEGER,"
																	+ "currentdataid INTEGER,"
																	+ "registered INTEGER"
																	+ ");");

			
			mDatabase.setTransactionSuccessful();
			result = true;
			
			debug("create table 101 end.");
			
		} catch (Exception e) {
			debug("create table 101 error");
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}

	/**
	 * 1.0.2 :: news table add pubmemo
	 */
	public boolean dbReplace102() {
		
		// ALTER TABLE ADD COLUMN fails when pubmemo already exists, so after the first successful
		// run every call returns false and changes nothing. db_migration calls this after every
		// migration and dbReplace107b calls it first, and both ignore the result.
		boolean result = false;
		
		try {
			mDatabase.beginTransaction();
			String sql = null;
			
			Log.d("", "pub memo");
						sql = "ALTER TABLE respon_news_table ADD COLUMN pubmemo TEXT;";
			mDatabase.execSQL(sql);
			
			result = true;
			
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("ALTER Table error");
		} finally {
			mDatabase.endTransaction();
		}
		
		return result;
	}

	//
	// cipher対応
	//
	//
	// course_tableの作り替え
	//
	public void dbVersionReplace_coursetable() {
		// Rebuilds course_table so its unique key becomes (cardid, welvatro_url) instead of cardid
		// alone: rename, create and copy run in one transaction. course_table_old is kept
		// afterwards, so a second run fails at the rename and rolls back without change. That
		// second run happens when updateDb1_1_1 has already rebuilt the table and db_migration
		// then reaches version 101.
		try {
			mDatabase.beginTransaction();
			mDatabase.execSQL("ALTER TABLE " + "course_table" + " RENAME TO " +  "course_table_old");
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS course_table" +
					"("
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
					+ "account_role TEXT,"    // 教員権限の有無
					+ "anonymous TEXT,"       // 匿名希望の有無
					+ "registered TEXT,"      // このAPI呼び出し前に登録済みかどうかのフラグ
					+ "updated REAL,"
					+ "courseicon TEXT,"
					+ "UNIQUE(cardid,welvatro_url)"
					+ ");"				
					);
			// Only logs the statement text; the execSQL below runs the same copy.
			Log.d("",
					"INSERT INTO course_table" +
							"("
							+ "welvatro_url,"
							+ "cardid,"
							+ "attend_num,"
							+ "oid,"
							+ "nameloc,"
							+ "nameint,"
							+ "teacher,"
							+ "teacherint,"
							+ "year,"
							+ "term_ja,"
							+ "term_en,"
							+ "dayofweek_ja,"
							+ "dayofweek_en,"
							+ "period_ja,"
							+ "period_en,"
							+ "lectureinfoloc,"
							+ "lectureinfoint,"
							+ "startaccept,"
							+ "headertext,"
							+ "footertext,"
							+ "question_body,"
							+ "answer_body,"
							+ "account_role,"    // 教員権限の有無
							+ "anonymous,"       // 匿名希望の有無
							+ "registered,"      // このAPI呼び出し前に登録済みかどうかのフラグ
							+ "updated,"
							+ "courseicon"
							+ ") "
							+ "SELECT "
							+ "welvatro_url,"
							+ "cardid,"
							+ "attend_num,"
							+ "oid,"
							+ "nameloc,"
							+ "nameint,"
							+ "teacher,"
							+ "teacherint,"
							+ "year,"
							+ "term_ja,"
							+ "term_en,"
							+ "dayofweek_ja,"
							+ "dayofweek_en,"
							+ "period_ja,"
							+ "period_en,"
							+ "lectureinfoloc,"
							+ "lectureinfoint,"
							+ "startaccept,"
							+ "headertext,"
							+ "footertext,"
							+ "question_body,"
							+ "answer_body,"
							+ "account_role,"    // 教員権限の有無
							+ "anonymous,"       // 匿名希望の有無
							+ "registered,"      // このAPI呼び出し前に登録済みかどうかのフラグ
							+ "updated,"
							+ "courseicon"
							+ " FROM course_table_old;" 
							);
			// id is not copied, so rows get new ids. A NULL attend_num or a repeated (cardid,
			// welvatro_url) pair in the old table makes this insert throw. That rolls back the
			// rename and create and leaves course_table as it was, but the caller still stores
			// version 103.
			mDatabase.execSQL("INSERT INTO course_table(welvatro_url,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated,courseicon) SELECT welvatro_url,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated,courseicon FROM course_table_old;");
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("ALTER rename error");
		} finally {
			mDatabase.endTransaction();
		}
	}
	
	//
	// RESPONGP_TABLE作成
	//
	public boolean dbReplace104() {
		// Creates RESPONGP_TABLE and its unique index on (cardid, accountkey). The index has no IF
		// NOT EXISTS, so a repeat run fails there and returns false with nothing changed;
		// db_migration moves the version to 104 without checking the result.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();

			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS RESPONGP_TABLE"
					+ "("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "cardid TEXT,"
					+ "orderofarrival INTEGER,"
					+ "season TEXT,"
					+ "createdat INTEGER,"
					+ "accountkey TEXT"
					+ ");"
					);
			mDatabase.execSQL("CREATE UNIQUE INDEX index_cardid_account ON RESPONGP_TABLE(cardid,accountkey);");
			mDatabase.setTransactionSuccessful();
			updRet = true;
			debug("create table 104 RGP end.");
		} catch (Exception e) {
			debug("ALTER Table error");
		} finally {
			mDatabase.endTransaction();
		}
		return updRet;
	}
	
	//
	// useraccount_tableにgp列を追加
	//
	public boolean dbReplace105alter() {
		// Adds gp to useraccount_table; the ALTER fails when the column exists and false is
		// returned, and db_migration advances to 105 regardless.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();
			mDatabase.execSQL("ALTER TABLE useraccount_table ADD COLUMN gp TEXT;");
			updRet = true;
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("ALTER Table error");
		} finally {
			mDatabase.endTransaction();
		}
		return updRet;
	}
	
	//
	// NGCARD_TABLE作成
	//
	public boolean dbReplace106() {
		// Creates NGCARD_TABLE with a unique index on (cardid, accountkey); as with dbReplace104,
		// a repeat run fails at the index, and db_migration advances to 106 regardless.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();

			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS NGCARD_TABLE"
					+ "("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "cardid TEXT,"
					+ "createdat INTEGER,"
					+ "accountkey TEXT"
					+ ");"
					);
			mDatabase.execSQL("CREATE UNIQUE INDEX index_cardid_account2 ON NGCARD_TABLE(cardid,accountkey);");
			mDatabase.setTransactionSuccessful();
			updRet = true;
			debug("create table 106 NGCARD end.");
		} catch (Exception e) {
			debug("ALTER Table error:");
		} finally {
			mDatabase.endTransaction();
		}
		return updRet;
	}
	
	//
	// 出席の勝敗と、[☆]状態などを保持する列を追加
	//
	public boolean dbReplace108() {
		// Adds four attend_table columns and useraccount_table.studentid in one transaction, so if
		// any column already exists all five additions roll back and false is returned. From this
		// step on, db_migration checks the result and stops at the current version on false.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();

			mDatabase.execSQL("ALTER TABLE attend_table ADD COLUMN win INTEGER;");
			mDatabase.execSQL("ALTER TABLE attend_table ADD COLUMN order_of_arrival INTEGER;");
			mDatabase.execSQL("ALTER TABLE attend_table ADD COLUMN studentid TEXT;");  // 学籍番号
			mDatabase.execSQL("ALTER TABLE attend_table ADD COLUMN star INTEGER;");
			mDatabase.execSQL("ALTER TABLE useraccount_table ADD COLUMN studentid TEXT;");

			updRet = true;
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("ALTER Table error:");
			Log.d("", "update107 erro = " + e.toString());
		} finally {
			mDatabase.endTransaction();
		}			

		return updRet;
	}
	
	//
	// [お忘れ物]用テーブル(LOSSCARD_TABLE)作成
	//         
	public boolean dbReplace109() {
		// Creates LOSSCARD_TABLE with a unique index on (cardid, accountkey); a false result keeps
		// db_migration at 108.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS LOSSCARD_TABLE"
					+ "("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "cardid TEXT,"
					+ "createdat INTEGER,"
					+ "accountkey TEXT"
					+ ");"
					);
			mDatabase.execSQL("CREATE UNIQUE INDEX index_losscard_account ON LOSSCARD_TABLE(cardid,accountkey);");
			
			mDatabase.setTransactionSuccessful();
			updRet = true;
		} catch (Exception e) {
			debug("ALTER Table error:");
			Log.d("", "update108 erro = " + e.toString());
		} finally {
			mDatabase.endTransaction();
		}			
		return updRet;
	}
	
	//
	// useraccount_tableにaccount_url_keyを追加し、respon_news_tableを作り直す
	//
	public boolean dbReplace107b() {
		// Adds account_url_key to useraccount_table and rebuilds respon_news_table without its
		// primary key, so that newsid is unique only per account. dbReplace102 runs first in its
		// own transaction, so the old news table normally has pubmemo before the copy. The ALTER,
		// rename, create, copy, drop and index then form one transaction, so a failure anywhere
		// undoes all of them and returns false, which db_migration ignores.
		boolean updRet = false;

		dbReplace102();
		
		try {
			mDatabase.beginTransaction();

			mDatabase.execSQL("ALTER TABLE useraccount_table ADD COLUMN account_url_key TEXT;");
					
			Log.d("","sql_news....rename");
			// respon_news_tableの修正。tmpを作ってコピーして戻す
			mDatabase.execSQL("ALTER TABLE respon_news_table RENAME TO respon_news_table_old;");
			Log.d("","sql_news....create");
			Log.d("",
					"CREATE TABLE IF NOT EXISTS respon_news_table"
				+ "("
				+ "newsid INTEGER,"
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
				+ "published TEXT,"
				+ "pubmemo TEXT"
				+ ");"
			);
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS respon_news_table"
				+ "("
				+ "newsid INTEGER,"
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
				+ "published TEXT,"
				+ "pubmemo TEXT"
				+ ");"
			);
			Log.d("","sql_news....copy");
			
			// When the old table has no pubmemo column the first INSERT fails to compile and
			// copies nothing, so the retry copies the other twelve columns and pubmemo stays NULL;
			// a failed retry is only logged and the step continues.
			boolean copyError = false;
			try{
			Log.d("",
					"INSERT INTO respon_news_table"
							+ "("
							+ "newsid,"
							+ "welvatro_url,"
							+ "text,"
							+ "class,"
							+ "nameloc,"
							+ "nameint,"
							+ "teacher,"
							+ "teacherint,"
							+ "cardno,"
							+ "cardid,"
							+ "expire,"
							+ "published,"
							+ "pubmemo"
							+ ") "
							+ "SELECT "
							+ "newsid,"
							+ "welvatro_url,"
							+ "text,"
							+ "class,"
							+ "nameloc,"
							+ "nameint,"
							+ "teacher,"
							+ "teacherint,"
							+ "cardno,"
							+ "cardid,"
							+ "expire,"
							+ "published,"
							+ "pubmemo"
							+ " FROM respon_news_table_old;" 
			);
			mDatabase.execSQL("INSERT INTO respon_news_table"
					+ "("
					+ "newsid,"
					+ "welvatro_url,"
					+ "text,"
					+ "class,"
					+ "nameloc,"
					+ "nameint,"
					+ "teacher,"
					+ "teacherint,"
					+ "cardno,"
					+ "cardid,"
					+ "expire,"
					+ "published,"
					+ "pubmemo"
					+ ") "
					+ "SELECT "
					+ "newsid,"
					+ "welvatro_url,"
					+ "text,"
					+ "class,"
					+ "nameloc,"
					+ "nameint,"
					+ "teacher,"
					+ "teacherint,"
					+ "cardno,"
					+ "cardid,"
					+ "expire,"
					+ "published,"
					+ "pubmemo"
					+ " FROM respon_news_table_old;" 
			);
			}catch(Exception e)
			{
				Log.d("","copy error:"+ e.toString());
				copyError = true;
			}

			// コピーエラーが発生した場合はpubmemoの項目無しでコピー
			if(copyError)
			{
				try{
				Log.d("",
						"retry INSERT INTO respon_news_table"
						+ "("
						+ "newsid,"
						+ "welvatro_url,"
						+ "text,"
						+ "class,"
						+ "nameloc,"
						+ "nameint,"
						+ "teacher,"
						+ "teacherint,"
						+ "cardno,"
						+ "cardid,"
						+ "expire,"
						+ "published"
						+ ") "
						+ "SELECT "
						+ "newsid,"
						+ "welvatro_url,"
						+ "text,"
						+ "class,"
						+ "nameloc,"
						+ "nameint,"
						+ "teacher,"
						+ "teacherint,"
						+ "cardno,"
						+ "cardid,"
						+ "expire,"
						+ "published"
						+ " FROM respon_news_table_old;" 
				);
				mDatabase.execSQL("INSERT INTO respon_news_table"
						+ "("
						+ "newsid,"
						+ "welvatro_url,"
						+ "text,"
						+ "class,"
						+ "nameloc,"
						+ "nameint,"
						+ "teacher,"
						+ "teacherint,"
						+ "cardno,"
						+ "cardid,"
						+ "expire,"
						+ "published"
						+ ") "
						+ "SELECT "
						+ "newsid,"
						+ "welvatro_url,"
						+ "text,"
						+ "class,"
						+ "nameloc,"
						+ "nameint,"
						+ "teacher,"
						+ "teacherint,"
						+ "cardno,"
						+ "cardid,"
						+ "expire,"
						+ "published"
						+ " FROM respon_news_table_old;" 
				);
				}catch(Exception e2)
				{
					Log.d("","copy error2:"+ e2.toString());
				}
			}
			Log.d("","sql_news....drop");
			// The old table is dropped whether or not a copy succeeded.
			mDatabase.execSQL("DROP TABLE IF EXISTS respon_news_table_old;");
			
		 // 制約を作り直し
			Log.d("","sql_news....update");
			// Created after the copy, so repeated (newsid, welvatro_url) pairs among the copied rows
			// make this throw. That rolls back the whole step, including the account_url_key
			// column.
			mDatabase.execSQL("CREATE UNIQUE INDEX index_newsid_account ON respon_news_table(newsid,welvatro_url);");
			Log.d("","sql_news....ok");
			updRet = true;
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("ALTER Table error:" + e.toString());
		} finally {
			mDatabase.endTransaction();
		}			

		return updRet;
	}
	
	//
	// [学生情報のダウンロード]用
	//         
	public boolean dbReplace110() {
		// Adds studentdatadownload to useraccount_table; a false result keeps db_migration at 109.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();

			// 学生情報をダウンロード済みかの判定
				mDatabase.execSQL("ALTER TABLE useraccount_table ADD COLUMN studentdatadownload TEXT;");

		
			updRet = true;
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("ALTER Table error:");
			Log.d("", "update107 erro = " + e.toString());
		} finally {
			mDatabase.endTransaction();
		}			

		return updRet;
	}
	
	//
	// キャッシュ用テーブル
	//         
	public boolean dbReplace111() {
		// Creates both player cache tables: respon_player_cache_table with a separate unique index
		// on (cardid, accountkey), and respon_player_cache_json with UNIQUE(cardid, jsonid,
		// accountkey) inside its definition. The separate index has no IF NOT EXISTS, so a repeat
		// run fails and returns false.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();
			// 更新日付用のテーブル
			Log.d("",
					"CREATE TABLE IF NOT EXISTS respon_player_cache_table" + "("
							+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "accountkey TEXT,"
							+ "cardid TEXT,"
							+ "createdat INTEGER,"
							+ "updatedat INTEGER"
							+ ");"
			);
			
				mDatabase.execSQL("CREATE TABLE IF NOT EXISTS respon_player_cache_table" +
							"("
							+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "accountkey TEXT,"
							+ "cardid TEXT,"
							+ "createdat INTEGER,"
							+ "updatedat INTEGER"
							+ ");"
							);
					
				// ユニークインデックス作成
				mDatabase.execSQL("CREATE UNIQUE INDEX index_cardid_accountkey ON respon_player_cache_table(cardid,accountkey);");
				// Only logs the statement text; the execSQL below runs it.
				Log.d("",
						"CREATE TABLE IF NOT EXISTS respon_player_cache_json" + "("
								+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "accountkey TEXT,"
								+ "cardid TEXT,"
								+ "jsonid INTEGER,"
								+ "json_data TEXT,"
						      + "UNIQUE(cardid,jsonid,accountkey)" 
								+ ");"
				);
				mDatabase.execSQL("CREATE TABLE IF NOT EXISTS respon_player_cache_json" +
							"("
							+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "accountkey TEXT,"
							+ "cardid TEXT,"
							+ "jsonid INTEGER,"
							+ "json_data TEXT,"
							+  "UNIQUE(cardid,jsonid,accountkey)" 
						      + ");"
							);  
			updRet = true;
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("cache Table error:");
			Log.d("", "update111 erro = " + e.toString());
		} finally {
			mDatabase.endTransaction();
		}			

		return updRet;
	}
	
	//
	// OPENROOM_TABLE作成
	//         
	public boolean dbReplace112() {
		// Creates OPENROOM_TABLE with UNIQUE(cardid, accountkey) inside the table definition, so
		// IF NOT EXISTS lets a repeat run succeed without change.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();
			Log.d("",
					"CREATE TABLE IF NOT EXISTS OPENROOM_TABLE" +
					"("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "accountkey TEXT,"
					+ "cardid TEXT,"
					+ "UNIQUE(cardid,accountkey)" 
					+ ");"
			);

				mDatabase.execSQL("CREATE TABLE IF NOT EXISTS OPENROOM_TABLE"
							+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "accountkey TEXT,"
							+ "cardid TEXT,"
							+ "UNIQUE(cardid,accountkey)" 
							+ ");");
			updRet = true;
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("room Table error:");
			Log.d("", "update112 erro = " + e.toString());
		} finally {
			mDatabase.endTransaction();
		}			

		return updRet;
	}
		
	//
	// 出席ログの列を追加
	//         
	public boolean dbReplace113() {
		// Adds log_protectlevel and log_color1 to attend_table in one transaction; the attend
		// readers and writers name both columns, so they work only once this step has succeeded.
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();
			mDatabase.execSQL("ALTER TABLE attend_table ADD COLUMN log_protectlevel TEXT;");
			mDatabase.execSQL("ALTER TABLE attend_table ADD COLUMN log_color1 TEXT;");
			updRet = true;
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("ALTER Table error:");
			Log.d("", "update113 erro = " + e.toString());
		} finally {
			mDatabase.endTransaction();
		}			

		return updRet;
	}
	

	/**
	 * Writes row 1 with db_version "100", the starting point of db_migration. INSERT OR REPLACE
	 * would reset an existing row's version to 100 and make every step run again, and db_migration
	 * calls it only when useraccount_table is missing.
	 */
	@Override
	public void systeminfoTableInitialize() {
		try {
			mDatabase.beginTransaction();
			SQLiteStatement prepared_statement = mDatabase.compileStatement("INSERT OR REPLACE INTO " + "systeminfo_table" + "("
					+ "id,"
					+ "db_version"
					+ ") VALUES"
					+ "(?,?);"
					);

			bindLong(prepared_statement,1,(long) 1);
			bindString(prepared_statement,2,"100");
			prepared_statement.executeInsert();

			prepared_statement.close();

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			mDatabase.endTransaction();
		}
	}
	
	//
	// initialize user account
	//
	@Override
	public void useraccountTableInitialize() {
		// Writes account rows 1 to 4 through updateUserAccount with only an id, which clears every
		// other column of those rows; i+1 makes the ids start at 1.
		JSONObject userjson;
		for (int i=0 ; i<4 ; i++) {
			try {
				userjson = new JSONObject();
				userjson.put("id",i+1);
				debug("userjson:" + userjson.toString());
				updateUserAccount(userjson);
			} catch (Exception e) {
			}
		}
	}
	
	//
	// 101テーブルの存在チェック
	//
	@Override
	public boolean exists101Table() {
		// Looks for useraccount_table in sqlite_master; COUNT yields one row whose text is "1"
		// when the table exists and "0" otherwise. Any failure leaves the count null and the
		// result false, which makes db_migration create the 101 tables.
		String existsTableCount = null;
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' and name='" + "useraccount_table" + "';",null);
			cursor.moveToFirst();
			existsTableCount = cursor.getString(0);
		} catch(Exception e) {
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		if(existsTableCount != null && existsTableCount.equals("1")) {
			result = true;
		}
		return result;
	}
	//
	// データベースマイグレーション
	// 未知のDBバージョンの場合はfalseを返す
	//
	@Override
	public boolean db_migration() {
		
		// A database without useraccount_table is treated as new: the two 101 tables are created,
		// the version is set to "100" and four empty accounts are written, and the loop below then
		// runs every step from 100.
		if(!exists101Table()) {
			// 101アップデートチェック
			dbTableInit101();
			// systeminfo
			systeminfoTableInitialize();
			// useraccount
			useraccountTableInitialize();
		}

		boolean migrationResult = true;
		boolean finishUpdateLoop = false;
		// Each pass rereads the stored version, applies the one step for it and stores the next
		// version, until 113 is reached. For example a stored "106" runs dbReplace107b and then
		// dbReplace108 through dbReplace113 in successive passes. Version 101 goes straight to
		// 103, and no step produces 102.
		while (finishUpdateLoop == false) {
			JSONObject systeminfoJson = selectSysteminfo();
			String dbVer = getJsonStringByName(systeminfoJson,"db_version");
			Log.d("","************************** version ????:"+ dbVer);
			// Steps from 100 to 106 store the next version whatever their own result. The steps
			// from 107 on store it only on success and otherwise end the loop, leaving the version
			// so the same step runs again on the next call, while migrationResult stays true.
			if (dbVer!=null && dbVer.equals("100")) {
				//
				//////////////// UPDATE 100->101
				//
				updateDb1_1_1();
				
				try {
					// systeminfoJson came from selectSysteminfo and still holds id 1, so
					// updateSysteminfo rewrites that same row.
					systeminfoJson.put("db_version", "101");
				} catch (Exception e){
				}
				updateSysteminfo(systeminfoJson);
				
			} else if (dbVer!=null && dbVer.equals("101")) {
				//
				//  course_tableの作り替え
				//
				dbVersionReplace_coursetable();

				try {
					systeminfoJson.put("db_version", "103");
				} catch (Exception e){
				}
				// DBのバージョン情報更新
				updateSysteminfo(systeminfoJson);
			} else if (dbVer!=null && dbVer.equals("103")) {
				//
				//////////////// UPDATE 103->104 RESPONGP_TABLE追加
				//
				dbReplace104();

				try {
					systeminfoJson.put("db_version", "104");
				} catch (Exception e){
				}
				updateSysteminfo(systeminfoJson);
				
			} else if (dbVer!=null && dbVer.equals("104")) {
				//
				//////////////// UPDATE 104->105 
				//
				dbReplace105alter();

				try {
					systeminfoJson.put("db_version", "105");
				} catch (Exception e){
				}
				updateSysteminfo(systeminfoJson);
				
			} else if (dbVer!=null && dbVer.equals("105")) {
				//
				//////////////// UPDATE 105->106 NGカードテーブル
				//
				dbReplace106();

				try {
					systeminfoJson.put("db_version", "106");
				} catch (Exception e){
				}
				updateSysteminfo(systeminfoJson);

			} else if (dbVer!=null && dbVer.equals("106")) {
				//
				//////////////// UPDATE 106->107
				//
				dbReplace107b();

				try {
					systeminfoJson.put("db_version", "107");
				} catch (Exception e){
				}
				updateSysteminfo(systeminfoJson);

			} else if (dbVer!=null && dbVer.equals("107")) {
				//
				//////////////// UPDATE 107->108 出席ログテーブル更新, 学籍番号追加
				//
				Log.d("", "db update107 start");
				if(dbReplace108())
				{
					Log.d("", "db update107 ret = true");
					try {
						systeminfoJson.put("db_version", "108");
					} catch (Exception e){
					}
					updateSysteminfo(systeminfoJson);
					Log.d("", "db update107 end");
				} else {
					Log.d("", "db update107 ret = false");
					finishUpdateLoop = true;
				}
			} else if (dbVer!=null && dbVer.equals("108")) {
				//
				//////////////// UPDATE 108->109 お忘れものテーブル(LOSSCARD_TABLE)追加
				//
				Log.d("", "db update108 start");
				if(dbReplace109())
				{
					Log.d("", "db update108 ret = true");
					try {
						systeminfoJson.put("db_version", "109");
					} catch (Exception e){
					}
					updateSysteminfo(systeminfoJson);
					Log.d("", "db update108 end");
				} else {
					Log.d("", "db update108 ret = false");
					finishUpdateLoop = true;
				}
			} else if (dbVer!=null && dbVer.equals("109")) {
				//
				//////////////// UPDATE 109->110  学生情報ダウンロードの判別用項目追加
				//                  
				Log.d("", "db update109 start");
				if(dbReplace110())
				{
					Log.d("", "db update109 ret = true");
					try {
						systeminfoJson.put("db_version", "110");
					} catch (Exception e){
					}
					updateSysteminfo(systeminfoJson);
					Log.d("", "db update109 end");
				} else {
					Log.d("", "db update109 ret = false");
					finishUpdateLoop = true;
				}
			} else if (dbVer!=null && dbVer.equals("110")) {
				//
				//////////////// UPDATE 110->111  キャッシュ用テーブル追加
				//                  
				Log.d("", "db update110 start");
				if(dbReplace111())
				{
					Log.d("", "db update110 ret = true");
					try {
						systeminfoJson.put("db_version", "111");
					} catch (Exception e){
					}
					updateSysteminfo(systeminfoJson);
					Log.d("", "db update109 end");
				} else {
					Log.d("", "db update110 ret = false");
					finishUpdateLoop = true;
				}
			} else if (dbVer!=null && dbVer.equals("111")) {
				//
				//////////////// UPDATE 111->112  OPENROOM_TABLE追加
				//                  
				Log.d("", "db update112 start");
				if(dbReplace112())
				{
					Log.d("", "db update112 ret = true");
					try {
						systeminfoJson.put("db_version", "112");
					} catch (Exception e){
					}
					updateSysteminfo(systeminfoJson);
					Log.d("", "db update112 end");
				} else {
					Log.d("", "db update112 ret = false");
					finishUpdateLoop = true;
				}
			} else if (dbVer!=null && dbVer.equals("112")) {
				//
				//////////////// UPDATE 112->113  出席ログの内容を更新
				//                  
				Log.d("", "db update113 start");
				if(dbReplace113())
				{
					Log.d("", "db update113 ret = true");
					try {
						systeminfoJson.put("db_version", "113");
					} catch (Exception e){
					}
					updateSysteminfo(systeminfoJson);
					Log.d("", "db update113 end");
				} else {
					Log.d("", "db update113 ret = false");
					finishUpdateLoop = true;
				}
			} else if (dbVer!=null && dbVer.equals("113")) {
				//
				//////////////////////////////////////////////////////// ここが現在のDBバージョン
				//
				//自動アップデートループ処理抜け
				//
				finishUpdateLoop = true;
			} else {
				// A version this code does not know, or a null version because systeminfo_table
				// could not be read, makes the method return false.
				debug("unknown db version ????");
				migrationResult = false;
				finishUpdateLoop = true;
			}
		}
		// Runs after every migration; on a database that already has pubmemo it fails quietly and
		// returns false.
		dbReplace102();

		return migrationResult;
	}

	
	
	//////////////////////////////////////////////////////
	//
	// SQL作成のための独自のbind関数
	// (bindに失敗した場合はnullをbindする)
	//
	//////////////////////////////////////////////////////
	public void bindString(SQLiteStatement ss,int reg_num,String str) {
		// Binds str at the 1-based index reg_num. When binding throws, for example for a null str,
		// NULL is bound instead, so callers can pass values from the JSON helpers without checking
		// them.
		try{
			ss.bindString(reg_num, str);
		}catch (Exception e){
			debug("bindString null " + reg_num + " = " + str);
			ss.bindNull(reg_num);
		}
	}
	public void bindDouble(SQLiteStatement ss,int reg_num,Double doubleParam) {
		// A null Double fails when unboxed for bindDouble, and the catch binds NULL in its place.
		try{
			ss.bindDouble(reg_num, doubleParam);
		}catch (Exception e){
			debug("bindDouble null " + reg_num + " = " + doubleParam);
			ss.bindNull(reg_num);
		}
	}
	public void bindLong(SQLiteStatement ss,int reg_num,Long i) {
		// Same fallback for Long: getJsonLongByName returns null for a missing key, and that null
		// is bound as NULL here.
		try{
			ss.bindLong(reg_num, i);
		}catch (Exception e){
			debug("bindLong null " + reg_num + " = " + i);
			ss.bindNull(reg_num);
		}
	}
		
	//////////////////////////////////////////////////////
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// JSONdata値取得用関数 get[XXX]ByName(JSONdata,key)
	//                    取得できない場合はnullを返す
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	private String getJsonStringByName(JSONObject jsondata , String key) {
		// Returns the value's string form, or null for a missing key or a null jsondata; Android's
		// org.json getString coerces numbers, so 42 comes back as "42".
		String ret = null;
		try {
			ret = jsondata.getString(key);
		} catch (Exception e) {
			debug("getJsonStringByName(" +  key +")");
		}
		return ret;
	}
	
	/**
	 * Parses the string form with Long.parseLong, so 42 and "42" both give 42, while 42.5, "4.2e1"
	 * or "" give null.
	 */
	private Long getJsonLongByName(JSONObject jsondata , String key) {
		Long ret = null;
		try {
			ret = Long.parseLong(jsondata.getString(key));
		} catch (Exception e){
			debug("getJsonLongByName(" +  key +")");
		}
		return ret;
	}
	
	/**
	 * Parses the string form, so "35.68" and 35.68 both give 35.68; anything that does not parse,
	 * or a missing key, gives null.
	 */
	private Double getJsonDoubleByName(JSONObject jsondata , String key) {
		Double ret = null;
		try {
			ret = Double.parseDouble(jsondata.getString(key));
		} catch (Exception e){
			debug("getJsonDoubleByName(" +  key +")");
		}
		return ret;
	}
	
	/**
	 * Float counterpart of getJsonDoubleByName, with the same null result on failure.
	 */
	private Float getJsonFloatByName(JSONObject jsondata , String key) {
		Float ret = null;
		try {
			ret = Float.parseFloat(jsondata.getString(key));
		} catch (Exception e){
			debug("getJsonFloatByName(" +  key +")");
		}
		return ret;
	}
	
	
	// 教員権限チェック
	private boolean checkAccountRoleTeacher(JSONObject jsondata) {
		// True when the object's role array holds an element equal to "teacher"; the match is
		// exact and case-sensitive, so "Teacher" does not count. A missing or non-array role gives
		// false.
		boolean retValue = false;
		try {
			JSONArray tmpJSonArray = jsondata.getJSONArray("role");
			for(int i=0 ; i<tmpJSonArray.length() ; i++) {
				if(tmpJSonArray.getString(i).equals("teacher")) {
					retValue = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		return retValue;
	}
}
