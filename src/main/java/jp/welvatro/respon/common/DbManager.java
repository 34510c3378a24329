/*
 * Keeps one SQLite file of attendance logs, pending-attachment cards, course rows, news items, a
 * system-info row and user-account rows, and converts between those rows and org.json objects. The
 * constructor opens the file only when SharedData.DBDEBUG is set, and the other methods expect
 * mDatabase to be open; isOpen reports whether it is. Most methods wrap their SQL in
 * beginTransaction/endTransaction, log exceptions through debug, and return 0, false, null or an
 * empty list instead of throwing. createTables makes the four data tables, and db_migration
 * creates, seeds and versions the account and system-info tables. JSON values reach SQL through
 * the getJson*ByName readers and the bind* helpers, which turn absent or unparseable values into
 * NULL.
 */
package jp.welvatro.respon.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import jp.welvatro.respon.ResponApp;

import org.json.JSONArray;
import org.json.JSONObject;

//---------------------------------------------------------------------------
// DbManager
//
public class DbManager {
	/**
	 * Absolute path of the database file. Only the constructor fills it, and only when DBDEBUG is
	 * on; otherwise it stays empty and no file is opened.
	 */
	private String DATABASE_NAME = "";
	/**
	 * Bare file name that the constructor appends to the app's private data directory.
	 */
	public static String CONST_DATABASE_NAME = "Respon.db";

	/**
	 * Application object, used only for its package name when building the file path.
	 */
	ResponApp app;
	/**
	 * The single connection every method uses. It is null until the constructor opens it and again
	 * after closeDB, and the query methods assume it is open.
	 */
	SQLiteDatabase mDatabase = null;

	//---------------------------------------------------------------------------
	// function constructor
	public DbManager(ResponApp _app){

		app = _app;

		// ----------------------------------
		// SQLiteデータベース設定
		//
		// ●データベースファイル
		if(SharedData.DBDEBUG){
			// A package named a.b gives /data/data/a.b/Respon.db. openOrCreateDatabase creates the
			// file when it is missing and is given no CursorFactory.
			DATABASE_NAME = "/data/data/" + app.getPackageName() + "/" + CONST_DATABASE_NAME;
		    mDatabase = SQLiteDatabase.openOrCreateDatabase(DATABASE_NAME, null);
		}
	} // function constructor

	/**
	 * デストラクタ
	 */
	public void closeDB() {
		// Clearing the field after close makes a second call do nothing and makes isOpen return
		// false.
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	public boolean isOpen(){
		// Checks only whether the field holds a connection object. It does not ask SQLite whether
		// that connection is still usable.
		if(mDatabase != null){
			return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------
	// function debug
	//
	private void debug(String _data){
		// Logs under the tag "Respon DbManager" only when SharedData.DEBUG is true, so every
		// caught error in this class passes silently when it is false.
		if(SharedData.DEBUG){ Log.d("Respon DbManager", _data); }
	}

	// ---------------------------------------------------------------------------------
	// テーブル作成
	public boolean createTables(){
		boolean success = false;
		try {
			debug("Create tables start.");
			// The four CREATE TABLE IF NOT EXISTS statements share one transaction. A repeat call
			// leaves existing tables and data alone, and a failure part way rolls back every table
			// this call created. useraccount_table and systeminfo_table come from dbTableInit101,
			// not from here. The UNIQUE(cardid) constraints in prepared_attend_table and
			// course_table make INSERT OR REPLACE overwrite by card ID, and they make a plain
			// INSERT of a repeated card ID fail.
			mDatabase.beginTransaction();

			// 出席履歴テーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS attend_table(" +
									"id INTEGER PRIMARY KEY AUTOINCREMENT," +
									"welvatro_url TEXT," +
									"account_role TEXT," +
									"attend_num TEXT NOT NULL," +
										"attend_status TEXT," +							// 現在の状態
										"anonymous INTEGER," +							// 匿名フラグ
										"trial INTEGER," +								// 棚割フラグ
									"cardid INTEGER," +									// カードID
									"answerid TEXT," +
									"entered REAL," +
									"localposted REAL," +
									"accepted REAL," +
									"posted REAL," +
									"closed REAL," +
									"lastupdated REAL," +
									"datamils REAL," +
									"latitude REAL," +
									"longitude REAL," +
										"question_body TEXT," +
										"answer_body TEXT" +
									");");

			// 添付ファイル出席済みテーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS prepared_attend_table(" +
									"id INTEGER PRIMARY KEY AUTOINCREMENT," +				// ID
									"welvatro_url TEXT," +
									"attend_num TEXT NOT NULL," +
									"cardid INTEGER NOT NULL," +							// カードID

									// 講義データ
										"oid INTEGER," +
										"nameloc TEXT," +
										"nameint TEXT," +
										"teacher TEXT," +
										"teacherint TEXT," +
										"year TEXT," +
										"term_ja TEXT," +
										"term_en TEXT," +
										"dayofweek_ja TEXT," +
										"dayofweek_en TEXT," +
										"period_ja TEXT," +
										"period_en TEXT," +
										"lectureinfoloc TEXT," +
										"lectureinfoint TEXT," +

									"question_body TEXT," +
									"startaccept REAL," +									// 受付登録日時
									"account_role TEXT," +									// 登録者の種類
									"anonymous TEXT," +										// 匿名
									"registered TEXT," +									// 棚割
									"courseicon TEXT," +
									 "posted REAL," +										// 携帯に登録した時間
									"UNIQUE(cardid)" +										// ユニーク
									");");

			// コーステーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS course_table(" +
									"id INTEGER PRIMARY KEY AUTOINCREMENT," +				// ID
									"welvatro_url TEXT," +
									"cardid INTEGER," +										// カードID
									"attend_num TEXT NOT NULL," +

									// 講義データ
										"oid INTEGER," +
										"nameloc TEXT," +
										"nameint TEXT," +
										"teacher TEXT," +
										"teacherint TEXT," +
										"year TEXT," +
										"term_ja TEXT," +
										"term_en TEXT," +
										"dayofweek_ja TEXT," +
										"dayofweek_en TEXT," +
										"period_ja TEXT," +
										"period_en TEXT," +
										"lectureinfoloc TEXT," +
										"lectureinfoint TEXT," +

									// カードデータ
									"startaccept REAL," +
									"headertext TEXT," +									// ヘッダありテキスト
									"footertext TEXT," +									// フッタありテキスト
									"question_body TEXT," +
									"answer_body TEXT," +

									// 入力データ一式
									"account_role TEXT," +									// 登録者の種類
									"anonymous TEXT," +										// 匿名
									"registered TEXT," +									// 棚割
									"updated REAL," +
									"courseicon TEXT," +

									"UNIQUE(cardid)" +										// ユニーク
									");");

			// ニューステーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS respon_news_table(" +
									"newsid INTEGER PRIMARY KEY NOT NULL," +				// ID
									"welvatro_url TEXT," +
									"text TEXT," +
									"class TEXT," +
									"nameloc TEXT," +
									"nameint TEXT," +
									"teacher TEXT," +
									"teacherint TEXT," +
									"cardno TEXT," +
									"cardid TEXT," +
									"expire TEXT," +										// 有効期限
									"published TEXT" +										// 公開日時
									");");

// ユーザアカウントは扱わない

			mDatabase.setTransactionSuccessful();
			// success is set only after the last CREATE has run, so any SQL exception leaves it
			// false.
			success = true;
			debug("Create tables end.");
		}catch (Exception e) {
			debug("Create tables ERROR");
		}
		finally {
			// If setTransactionSuccessful was not reached, endTransaction rolls back, so the
			// schema is either fully added or left as it was.
			mDatabase.endTransaction();
		}
		return success;
	} // Create tables

	/**
	 * 全テーブルを削除
	 */
	public boolean dropTables(){
		// Unlike the other bulk methods, this one runs without a transaction, so each DROP takes
		// effect at once. The statements have no IF EXISTS, so the first missing table throws: the
		// remaining drops are skipped, the earlier ones stay dropped, and false is returned.
		// Before db_migration has run, for example, the four data tables are dropped and then the
		// drop of useraccount_table throws.
		boolean success = false;
		try{
			try{
				// 出席履歴テーブル
				String sql = "drop table attend_table ;";
				mDatabase.execSQL(sql);

				// 添付ファイル出席済みテーブル
				sql = "drop table prepared_attend_table ;";
				mDatabase.execSQL(sql);

				// コーステーブル
				sql = "drop table course_table ;";
				mDatabase.execSQL(sql);

				// ニューステーブル
				sql = "drop table respon_news_table ;";
				mDatabase.execSQL(sql);

				// ユーザアカウントテーブル
				sql = "drop table useraccount_table ;";
				mDatabase.execSQL(sql);

				// システム情報テーブル
				sql = "drop table systeminfo_table ;";
				mDatabase.execSQL(sql);

				debug("Drop tables OK.");
				success  = true;
			}
			catch (Exception e) {
				debug("Drop tables ERROR=" + e);
				return false;
			}
		}finally{
		}
		return success;
	} // drop table DbManager


	// ---------------------------------------------------------------------------------
	// テーブルデータを全件削除
	public boolean deleteAllTables(){
		boolean success = false;
		try {
			// Only the four data tables are emptied; useraccount_table and systeminfo_table keep
			// their rows. If any DELETE fails, endTransaction rolls back the ones before it and
			// false is returned, so the tables are never left partly cleared.
			mDatabase.beginTransaction();

			String sql;

			// 出席履歴
			sql = "DELETE FROM attend_table;";
			mDatabase.execSQL(sql);

			// 添付ファイル出席済みテーブル
			sql = "DELETE FROM prepared_attend_table ;";
			mDatabase.execSQL(sql);

			// コーステーブル
			sql = "DELETE FROM course_table ;";
			mDatabase.execSQL(sql);

			// ニューステーブル
			sql = "DELETE FROM respon_news_table ;";
			mDatabase.execSQL(sql);

			mDatabase.setTransactionSuccessful();
			debug("delete tables OK.");
			success = true;
		}catch (Exception e) {
			debug("delete tables ERROR=" + e);
			return false;
		}
		finally {
			mDatabase.endTransaction();
		}
		return success;
	}

	// ---------------------------------------------------------------------------------
	// 添付ファイル出席済み　MAX ID 取得
	public int getPrepareAttendMaxSinceId(){
		int maxupdateid = 0;

		try {
			String urlkey = ResponUtil.makeUserAccountURLKey();

			mDatabase.beginTransaction();

			Cursor mCursor = null;
			String data[] = {
					urlkey
			};
			try{
				// Takes the highest cardid over the whole prepared_attend_table, with no account
				// filter. On an empty table MAX yields NULL, which getInt reads as 0. An error
				// also leaves 0.
				String sql = "SELECT MAX(cardid) FROM prepared_attend_table ;";
				mCursor = mDatabase.rawQuery(sql, null);
				if(mCursor.moveToFirst()){
					maxupdateid = mCursor.getInt(0);
				}
			}catch (Exception e) {
				debug("getPrepareAttendMaxSinceId ERROR1=" + e);
			}
			finally{
				// The close is wrapped so that a null cursor, left behind when rawQuery threw,
				// cannot raise an exception from finally. The same guard is repeated in the other
				// readers.
				try { mCursor.close();} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();

		}catch (Exception e) {
			debug("getPrepareAttendMaxSinceId ERROR2=" + e);
		}
		finally {
			mDatabase.endTransaction();
		}
		// 操作を終了

		return maxupdateid;
	}	// getPrepareAttendMaxSinceId

	/**
	 * 添付ファイル出席済みログ取得
	 *
	 * @param _number  // 出席番号
	 * @param _card    // カードID
	 */
	public JSONObject getPrepareAttendLogById(String _number, String _card){
		JSONObject eret = null;
		try {
			debug("getPrepareAttendLogById start.");

			mDatabase.beginTransaction();
			String sql = "";
			String[] data;
			// The SELECT list and the WHERE clause are built separately. With both keys the row
			// must match attend_num and cardid. With one key only that key is used, and data is
			// replaced so the number of arguments matches the placeholders. cardid is an INTEGER
			// column, so the string argument is converted before comparing: "12" matches 12.
			sql = "SELECT id,attend_num,cardid,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,period_en,courseicon,question_body,startaccept,account_role,anonymous,registered,posted ";
			data = new String[] { _number, _card };
			if (_number != null && _card != null){
				sql += "FROM prepared_attend_table WHERE attend_num=? AND cardid=?;";
			} else if(_number != null){
				sql += "FROM prepared_attend_table WHERE attend_num=? ;";
				data = new String[] { _number };
			} else if(_card != null){
				sql += "FROM prepared_attend_table WHERE cardid=?;";
				data = new String[] { _card };
			}

			Cursor mCursor = null;
			try{
				debug("getPrepareAttendLogById num="+ _number + " card=" + _card);
				mCursor = mDatabase.rawQuery(sql, data);
				// Only the first matching row is read. There is no ORDER BY, so when one attend
				// number has several rows, which one comes first is not fixed.
				if (mCursor.moveToNext()) {
					debug("getPrepareAttendLogById find.");
					eret = new JSONObject();
					// The indexes follow the SELECT list above, which puts
					// lectureinfoloc/lectureinfoint before period_ja/period_en; reordering that
					// list means renumbering these reads. A NULL column makes put remove the key,
					// so missing values are absent from the JSON rather than null.
					eret.put("idx"					, mCursor.getString(  0) );
					eret.put("attend_number"		, mCursor.getString(  1) );
					eret.put("cardId"				, mCursor.getString(  2) );
					JSONObject course = new JSONObject();
					course.put("oid", 				mCursor.getString(  3));
					course.put("nameloc", 			mCursor.getString(  4));
					course.put("nameint", 			mCursor.getString(  5));
					course.put("teacher", 			mCursor.getString(  6));
					course.put("teacherint", 		mCursor.getString(  7));
					course.put("year", 				mCursor.getString(  8));
					course.put("term_ja", 			mCursor.getString(  9));
					course.put("term_en", 			mCursor.getString( 10));
					course.put("dayofweek_ja", 		mCursor.getString( 11));
					course.put("dayofweek_en", 		mCursor.getString( 12));
					course.put("lectureinfoloc",	mCursor.getString( 13));
					course.put("lectureinfoint",	mCursor.getString( 14));
					course.put("period_ja", 		mCursor.getString( 15));
					course.put("period_en", 		mCursor.getString( 16));
					course.put("courseicon", 		mCursor.getString( 17));
					eret.put("course", course);

					// question_body holds JSONObject text written by updatePrepareAttendTable. If
					// it fails to parse, control jumps to the catch below and the partly filled
					// eret is still returned.
					if(mCursor.getString(18) != null) {
						JSONObject questions = new JSONObject(mCursor.getString( 18));
						eret.put("questions", questions);
					}

					eret.put("startAccept"          , mCursor.getString( 19));
					// account_role holds JSON array text. A "teacher" entry adds trial "1"; any
					// other role adds no trial key at all.
					if( mCursor.getString(20) != null){
						JSONArray roll = new JSONArray(mCursor.getString( 20));
						eret.put("role", roll);
						if (checkAccountRoleTeacher(eret)) {
							eret.put("trial", "1"); // 教員の添付ログは棚割り
						}
					}
					eret.put("anonymous"			, mCursor.getString( 21));
					eret.put("registered"			, mCursor.getString( 22));
					// posted is read with getLong, so a NULL column becomes "0" and a fractional
					// REAL loses its fraction.
					eret.put("posted"				, Long.toString(mCursor.getLong( 23)));
				}
			}catch (Exception e) {
				debug("getPrepareAttendLogById ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}

			// The work only reads; committing just closes the transaction opened above.
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getPrepareAttendLogById ERROR2=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return eret;
	}

	/**
	 * 添付ファイル出席済みで startaccept が範囲内のログを取得
	 */
	public ArrayList<JSONObject> getPrepareAttendLogBetween(String _start, String _end){
		// Uses the same row-to-JSON mapping as getPrepareAttendLogById, for every row whose
		// startaccept lies in the range. If a row fails part way, the rows already added stay in
		// the list.
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			debug("getPrepareAttendLogBetween start.");

			mDatabase.beginTransaction();

			String[] data = {
					_start,
					_end
			};
			Cursor mCursor = null;
			try{
				debug("getPrepareAttendLogBetween from="+ _start + " to=" + _end);
				// BETWEEN includes both ends. Because startaccept has REAL affinity, the string
				// bounds are compared as numbers: with "100" and "200", rows at 100, 150.5 and 200
				// are returned, and rows at 99 or 201 are not. A start above the end returns
				// nothing.
				String sql = "SELECT id,attend_num,cardid,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,period_en,courseicon,question_body,startaccept,account_role,anonymous,registered,posted FROM prepared_attend_table WHERE startaccept BETWEEN ? and ?;";
				mCursor = mDatabase.rawQuery(sql, data);
				while (mCursor.moveToNext()) {
					JSONObject eret = new JSONObject();
					eret.put("idx"					, mCursor.getString(  0) );
					eret.put("attend_number"		, mCursor.getString(  1) );
					eret.put("cardId"				, mCursor.getString(  2) );
					JSONObject course = new JSONObject();
					course.put("oid", 				mCursor.getString(  3));
					course.put("nameloc", 			mCursor.getString(  4));
					course.put("nameint", 			mCursor.getString(  5));
					course.put("teacher", 			mCursor.getString(  6));
					course.put("teacherint", 		mCursor.getString(  7));
					course.put("year", 				mCursor.getString(  8));
					course.put("term_ja", 			mCursor.getString(  9));
					course.put("term_en", 			mCursor.getString( 10));
					course.put("dayofweek_ja", 		mCursor.getString( 11));
					course.put("dayofweek_en", 		mCursor.getString( 12));
					course.put("lectureinfoloc",	mCursor.getString( 13));
					course.put("lectureinfoint",	mCursor.getString( 14));
					course.put("period_ja", 		mCursor.getString( 15));
					course.put("period_en", 		mCursor.getString( 16));
					course.put("courseicon", 		mCursor.getString( 17));
					eret.put("course", course);

					if(mCursor.getString(18) != null) {
						JSONObject questions = new JSONObject(mCursor.getString( 18));
						eret.put("questions", questions);
					}

					eret.put("startAccept"          , mCursor.getString( 19));
					if( mCursor.getString(20) != null){
						JSONArray roll = new JSONArray(mCursor.getString( 20));
						eret.put("role", roll);
						if (checkAccountRoleTeacher(eret)) {
							eret.put("trial", "1"); // 教員の添付ログは棚割り
						}
					}
					eret.put("anonymous"			, mCursor.getString( 21));
					eret.put("registered"			, mCursor.getString( 22));
					eret.put("posted"				, Long.toString(mCursor.getLong( 23)));
					list.add(eret);
				}
			}catch (Exception e) {
				debug("getPrepareAttendLogBetween ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getPrepareAttendLogBetween ERROR2=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return list;
	}

	// 更新部分期間
	public int updatePrepareAttendTable(JSONObject _json) {
		int count = 0;

		// A missing "card" key returns 0 before any transaction starts. An empty array passes this
		// check; it is only logged below, and an empty transaction is committed.
		if (_json == null || !_json.has("card")){
			debug("updatePrepareAttendTable ERROR=json or card is null.");
			return 0;
		}

		try {
			mDatabase.beginTransaction();
			JSONArray arrcard = _json.getJSONArray("card");
			if (arrcard == null || arrcard.length() <= 0){
				debug("updatePrepareAttendTable ERROR=card is null.");
			}
			// Each card is written inside its own try, so a bad card is logged and skipped while
			// the others still commit. count therefore counts only the inserts that executed.
			for (int i = 0; i < arrcard.length(); ++i) {
				try{
					JSONObject objcard = arrcard.getJSONObject(i);

					// 講義データ
					JSONObject objcourse	= null;
					if (objcard.has("course") && (!objcard.isNull("course"))){
						objcourse = objcard.getJSONObject("course");
					}

					// 質問テキスト
					JSONObject objquest		= null;
					if (objcard.has("questions") && (!objcard.isNull("questions"))){
						objquest = objcard.getJSONObject("questions");
					}

					// 参照権限
					JSONArray objrole		= null;
					if (objcard.has("role") && (!objcard.isNull("role"))){
						objrole = objcard.getJSONArray("role");
					}

					// INSERT OR REPLACE relies on UNIQUE(cardid). A card whose cardId is already
					// stored replaces that row, and because id is not in the column list, the
					// replacement gets a new AUTOINCREMENT id.
					String sql = "INSERT OR REPLACE INTO prepared_attend_table(welvatro_url,attend_num,cardid,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,lectureinfoloc,lectureinfoint,period_ja,period_en,courseicon,question_body,startaccept,account_role,anonymous,registered,posted) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
					SQLiteStatement statement = mDatabase.compileStatement(sql);

					String urlkey = ResponUtil.makeUserAccountURLKey();
					bindString(statement, 1, urlkey);										//	ACCOUNT KEY
					// attend_num is NOT NULL with no default. A card without "id" binds NULL here,
					// the insert fails, and the catch below skips that card.
					bindString(statement, 2, getJsonStringByName(objcard, "id"));			//	添付ファイル出席済み番号
					// A missing or non-numeric cardId is stored as 0. Because cardid is UNIQUE,
					// all such cards share the value 0, and each one replaces the previous one.
					if (getJsonLongByName(objcard, "cardId") != null){						//	カードID
						bindLong(statement, 3, getJsonLongByName(objcard, "cardId"));		//	カードID
					}else{																	//	カードID
						bindLong(statement, 3, 0L);											//	カードID
					}																		//	カードID

					// 講義データ
					if(objcourse != null){
						// Positions 4 to 18 follow the order of the column list, which ends with
						// courseicon. oid goes through bindLong, so a non-numeric oid is stored as
						// NULL. When the card has no course, all fifteen positions are bound NULL.
						bindLong  (statement, 4,  getJsonLongByName  (objcourse, "oid")				);	//	科目ID
						bindString(statement, 5,  getJsonStringByName(objcourse, "nameloc")			);	//	名称(現地名)
						bindString(statement, 6,  getJsonStringByName(objcourse, "nameint")			);	//	名称(international)
						bindString(statement, 7,  getJsonStringByName(objcourse, "teacher")			);	//	教員名
						bindString(statement, 8,  getJsonStringByName(objcourse, "teacherint")		);	//	教員名(international)
						bindString(statement, 9,  getJsonStringByName(objcourse, "year")			    );	//	年度
						bindString(statement, 10, getJsonStringByName(objcourse, "term_ja")			);	//	学期の種類
						bindString(statement, 11, getJsonStringByName(objcourse, "term_en")			);	//	学期の種類(international)
						bindString(statement, 12, getJsonStringByName(objcourse, "dayofweek_ja")		);	//	曜日・時限の名前
						bindString(statement, 13, getJsonStringByName(objcourse, "dayofweek_en")		);	//	曜日・時限の名前(international)
						bindString(statement, 14, getJsonStringByName(objcourse, "lectureinfoloc")	);	//	講義情報(現地名)
						bindString(statement, 15, getJsonStringByName(objcourse, "lectureinfoint")	);	//	講義情報(international)
						bindString(statement, 16, getJsonStringByName(objcourse, "period_ja")		);	//	時限の名前
						bindString(statement, 17, getJsonStringByName(objcourse, "period_en")		);	//	時限の名前(international)
						bindString(statement, 18, getJsonStringByName(objcourse, "courseicon")		);	//	授業アイコン
					}else{
						statement.bindNull(  4);		//	科目ID
						statement.bindNull(  5);		//	名称(現地名)
						statement.bindNull(  6);		//	名称(international)
						statement.bindNull(  7);		//	教員名
						statement.bindNull(  8);		//	教員名(international)
						statement.bindNull(  9);		//	年度
						statement.bindNull( 10);		//	学期の種類
						statement.bindNull( 11);		//	学期の種類(international)
						statement.bindNull( 12);		//	曜日・時限の名前
						statement.bindNull( 13);		//	曜日・時限の名前(international)
						statement.bindNull( 14);		//	講義情報(現地名)
						statement.bindNull( 15);		//	講義情報(international)
						statement.bindNull( 16);		//	時限の名前
						statement.bindNull( 17);		//	時限の名前(international)
						statement.bindNull( 18);		//	授業アイコン
					}

					if(objquest != null)
						bindString(statement, 19, objquest.toString());					//	QUEST
					else
						statement.bindNull( 19);										//	QUEST

					// startAccept must parse as a whole number. A value such as "1500.5", or a
					// missing one, becomes NULL, and a NULL startaccept never matches the BETWEEN
					// in getPrepareAttendLogBetween.
					bindLong  (statement, 20, getJsonLongByName(objcard, "startAccept"));
					if(objrole != null)
						bindString(statement, 21, objrole.toString());					//	ROLE
					else
						statement.bindNull( 21);										//	ROLE
					bindString(statement, 22, getJsonStringByName(objcard, "anonymous"));
					bindString(statement, 23, getJsonStringByName(objcard, "registered"));
					// posted records when this device stored the card; no value from the JSON is
					// used.
					bindLong  (statement, 24, ResponUtil.currentTimeSec() );

					statement.execute();
					++count;
				}
				catch (Exception e) {
					debug("updatePrepareAttendTable SQL ERROR=" + e);
				}
			}

			debug("updatePrepareAttendTable success[" + count + "/" + arrcard.length() + "]");
			// Runs after the loop whatever happened to individual cards, so every card that
			// executed is kept.
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("updatePrepareAttendTable ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}

		return count;
	}

	// リストに含まれない出席番号の添付ファイル出席済み状態を消す
	public int deletePrepareAttendTable(JSONArray _attendList) {
		int del = 0;

		// A null or empty list returns 0 before the table is touched, so an empty list never turns
		// into a delete of every row.
		if(_attendList == null || _attendList.length() <= 0){
			debug("deletePrepareAttendTable ERROR=_attendList is null.");
			return 0;
		}
		try {
			mDatabase.beginTransaction();

			// 出席番号はプレースホルダでバインドする
			StringBuilder holders = new StringBuilder();
			// Adds one placeholder per element, so three elements give "?,?,?". The attend numbers
			// are bound below and never concatenated into the SQL.
			for (int j = 0; j < _attendList.length(); ++j) {
				holders.append(j == 0 ? "?" : ",?");
			}
			// Deletes every row whose attend_num is not in the list. With the list ["A1","B2"] and
			// stored rows A1, B2 and C3, only C3 is removed.
			String sql = "DELETE FROM prepared_attend_table WHERE attend_num NOT IN ( " + holders + " ) ;";
			debug("DEB1=" + sql);

			try{
				SQLiteStatement statement = mDatabase.compileStatement(sql);
				for (int j = 0; j < _attendList.length(); ++j) {
					// Placeholders are 1-based, hence j + 1. optString turns each element into
					// text, so a numeric entry 12 is bound as "12".
					bindString(statement, j + 1, _attendList.optString(j));
				}
				// Returns the number of rows removed. A list longer than SQLite's host-parameter
				// limit fails to compile; the catch logs it and nothing is deleted.
				del = statement.executeUpdateDelete();
				debug("deletePrepareAttendTable success.");
			}catch (Exception e) {
				debug("deletePrepareAttendTable SQL ERROR=" + e);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("deletePrepareAttendTable ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}

		return del;
	}

// ----------------------------------------------
// 添付ファイル出席済みの状態取得
	public String getPrepareAttendList(JSONArray _attendList) {
		String retstr = null;

		// Returns null for a null or empty list. The same null is returned when every requested
		// number is already stored.
		if(_attendList == null || _attendList.length() <= 0){
			debug("getPrepareAttendList ERROR=_attendList is null.");
			return null;
		}
		try {
			// Strips the list's JSON text of brackets here, and of quotes and spaces below, to get
			// bare numbers: ["A1", "B2"] becomes "A1", "B2", then A1,B2, which is split on commas
			// into A1 and B2.
			String list = _attendList.toString();
			list = list.replaceAll(Pattern.quote("["), "");
			list = list.replaceAll(Pattern.quote("]"), "");

			mDatabase.beginTransaction();

			// 出席番号はプレースホルダでバインドする
			String[] args = new String[_attendList.length()];
			StringBuilder holders = new StringBuilder();
			// The IN query binds the same elements through optString, so only numbers that were
			// both requested and stored come back.
			for (int j = 0; j < args.length; ++j) {
				args[j] = _attendList.optString(j);
				holders.append(j == 0 ? "?" : ",?");
			}
			String sql = "SELECT attend_num FROM prepared_attend_table WHERE attend_num IN (" + holders + ") ;";
			Cursor mCursor = null;
			try{
				mCursor = mDatabase.rawQuery(sql, args);


				// 指定された出席番号
				String attendinfo = list;
				attendinfo = attendinfo.replaceAll(Pattern.quote("\""), "");
				attendinfo = attendinfo.replaceAll(Pattern.quote(" "), "");
				String[] items = attendinfo.split(",");

				// 指定された出席番号の一覧
				ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(items));

				// DBから取得した添付ファイル出席済み一覧の内で arrayListとマッチするものを削除していく
				while (mCursor.moveToNext()) {
					// Each stored number is struck from the requested list. remove drops a single
					// occurrence, so a number requested twice and stored once stays in the result
					// once.
					String num = mCursor.getString(0);
					if(arrayList.contains(num)){
						arrayList.remove(num);
					}
				}
				// DBに無かったものが arrayList に残ります
				items = arrayList.toArray(new String[0]);
				// The numbers left are formatted by Arrays.toString with spaces removed.
				// Requesting A1, B2 and C3 with only B2 stored gives "[A1,C3]". When all are
				// stored, nothing is left and retstr stays null.
				if(items != null && items.length > 0)
					retstr = Arrays.toString(items).replaceAll(Pattern.quote(" "), "");
			}catch (Exception e) {
				debug("getPrepareAttendList ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();

		}catch (Exception e) {
			debug("getPrepareAttendList ERROR2=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return retstr;
	}

	// ------------------------------------------------------
	// decribe data selector

	// 出席ログの件数取得
	public int getAttendLogCount(String _number, String _card){
		int count = 0;

		try {
			mDatabase.beginTransaction();

			String sql = "";
			String[] data;
			// Chooses the WHERE clause and the arguments the same way as the ...ById readers.
			// COUNT(cardid) skips rows whose cardid is NULL. Every attend_table writer here binds
			// 0 rather than NULL for a missing card ID, so rows written by this class are all
			// counted.
			sql = "SELECT COUNT(cardid) FROM attend_table WHERE ";
			data = new String[] { _number, _card };
			if (_number != null && _card != null){
				sql += "attend_num=? AND cardid=? ;";
			} else if(_number != null){
				sql += "attend_num=? ;";
				data = new String[] { _number };
			} else if(_card != null){
				sql += "cardid=? ;";
				data = new String[] { _card };
			}

			Cursor mCursor = null;
			try{
				mCursor = mDatabase.rawQuery(sql, data);
				// COUNT always yields one row, so moveToFirst succeeds whenever the query runs; a
				// failed query leaves count at 0.
				if(mCursor.moveToFirst())
					count = mCursor.getInt(0);
			}catch (Exception e) {
				debug("getAttendLogCount ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}
			debug("getAttendLogCount OK. [attend_number=" + _number + " cardId=" + _card + "]=" + count);
			mDatabase.setTransactionSuccessful();

		}catch (Exception e) {
			debug("getAttendLogCount ERROR2=" + e);
		}
		finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return count;
	}

	// 出席状態ログ取得
	public JSONObject getAttendLogByAttendNum(String _number){
		// Chooses which attendance row represents an attend number. If there is no row, the result
		// is null. If a row with cardid 0 exists (stored with card ID 0 or with none), that row is
		// returned; otherwise the first row for the number is returned. With rows (A1,0) and
		// (A1,42), the cardid 0 row is returned; with only (A1,42), that row is returned.
		if(getAttendLogCount(_number, null) == 0){			// 存在しない
			return null;
		}
		if(getAttendLogCount(_number, "0") > 0){			// 初回
			return getAttendLogById(_number, "0");
		}
		return getAttendLogById(_number, null);
	}

	// 出席状態ログ取得
	public JSONObject getAttendLogById(String _number, String _card){
		JSONObject eret = null;
		try {
			debug("getAttendLogById start. [attend_number=" + _number + " cardId=" + _card + "]");

			mDatabase.beginTransaction();
			String sql = "";
			String[] data;
			// Builds the WHERE clause from the keys as getAttendLogCount does, but only the first
			// matching row is mapped into JSON.
			sql = "SELECT id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body ";
			data = new String[] { _number, _card };
			if (_number != null && _card != null){
				sql += "FROM attend_table WHERE attend_num=? AND cardid=?;";
			} else if(_number != null){
				sql += "FROM attend_table WHERE attend_num=? ;";
				data = new String[] { _number };
			} else if(_card != null){
				sql += "FROM attend_table WHERE cardid=?;";
				data = new String[] { _card };
			}

			Cursor mCursor = null;
			try{
				debug("getAttendLogById num="+ _number + " card=" + _card);
				mCursor = mDatabase.rawQuery(sql, data);

				if (mCursor.moveToNext()) {
					debug("getAttendLogById find.");
					eret = new JSONObject();
					// question_body and answer_body hold JSON text written by insertAttendLog or
					// the update methods. If either fails to parse, control jumps to the catch,
					// and eret is returned holding only what was put so far.
					if(mCursor.getString(17) != null) {
						JSONObject questions = new JSONObject(mCursor.getString( 17));
						eret.put("questions", questions);
					}
					if( mCursor.getString(18) != null){
						JSONArray answers = new JSONArray(mCursor.getString( 18));
						eret.put("answers", answers);
					}
					eret.put("idx"					, mCursor.getString(  0) );
					eret.put("attend_number"		, mCursor.getString(  2) );
					eret.put("attend_status"		, mCursor.getString(  3) );
					eret.put("anonymous"			, mCursor.getString(  4) );
					eret.put("trial"				, mCursor.getString(  5) );
					eret.put("cardId"				, mCursor.getString(  6) );
					eret.put("answerId"				, mCursor.getString(  7) );
					// The time columns are read with getLong, so NULL becomes "0" and REAL values
					// lose any fraction. The datamils column is returned under "gpstime", the same
					// key the writers read into that column.
					eret.put("entered"				, Long.toString(mCursor.getLong( 8)) );
					eret.put("localposted"			, Long.toString(mCursor.getLong( 9)) );
					eret.put("accepted"				, Long.toString(mCursor.getLong(10)) );
					eret.put("posted"				, Long.toString(mCursor.getLong(11)) );
					eret.put("closed"				, Long.toString(mCursor.getLong(12)) );
					eret.put("lastupdated"			, Long.toString(mCursor.getLong(13)) );
					eret.put("gpstime"				, Long.toString(mCursor.getLong(14)) );
					// latitude and longitude are REAL columns read back as double, so their full
					// precision is kept.
					eret.put("latitude"				, Double.toString(mCursor.getDouble(15)) );
					eret.put("longitude"			, Double.toString(mCursor.getDouble(16)) );
					
					// A role array containing "teacher" sets trial to "1" in the returned object
					// only; the stored row keeps its value.
					if( mCursor.getString(1) != null){
						JSONArray roll = new JSONArray(mCursor.getString( 1));
						eret.put("role", roll);
						if (checkAccountRoleTeacher(eret)) {
							eret.put("trial", "1"); // 教員の添付ログは棚割り
						}
					}

					// 講義データひも付け(1対1リレーション)
					JSONObject objcourse = getAttendCourseById(getJsonStringByName(eret, "attend_number"), getJsonStringByName(eret, "cardId"));
					// Looks up the course row by this log's attend number and card ID;
					// getAttendCourseById opens a nested transaction inside this one, which
					// Android's SQLiteDatabase allows. Only the course object is copied up here,
					// whereas getAttendLogList also copies log, answers and questions.
					if(objcourse != null){
						eret.put("courseModel", objcourse);

						// 講義データ参照コピー
						if (objcourse.has("course") && (!objcourse.isNull("course"))){
							eret.put("course", objcourse.getJSONObject("course"));
						}
					}


				}
			}catch (Exception e) {
				debug("getAttendLogById ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getAttendLogById ERROR2=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return eret;
	}

	// 出席状態一覧取得
	public ArrayList<JSONObject> getAttendLogList(boolean _desc){
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			debug("getAttendLogList start.");
			mDatabase.beginTransaction();

			// true sorts newest first by localposted and false sorts oldest first. Only the fixed
			// words DESC or ASC can reach the SQL text.
			String order = "DESC";
			if(_desc == false)	order = "ASC";
			String sql = new StringBuilder()
				.append("SELECT ")
				.append("id,")								//	  0
				.append("account_role,")					//	  1
				.append("attend_num,")						//	  2
				.append("attend_status,")					//	  3
				.append("anonymous,")						//	  4
				.append("trial,")							//	  5
				.append("cardid,")							//	  6
				.append("answerid,")						//	  7
				.append("entered,")							//	  8
				.append("localposted,")						//	  9
				.append("accepted,")						//	 10
				.append("posted,")							//	 11
				.append("closed,")							//	 12
				.append("lastupdated,")						//	 13
				.append("datamils,")						//	 14 answered gpstime
				.append("latitude,")						//	 15
				.append("longitude,")						//	 16
				.append("question_body,")					//	 17
				.append("answer_body ")						//	 18
				.append("FROM attend_table ")
				.append("ORDER BY localposted ").append(order).append(" ;")
				.toString();
			Cursor mCursor = null;
			try{
				mCursor = mDatabase.rawQuery(sql, null);
				while (mCursor.moveToNext()) {
					JSONObject eret = new JSONObject();
					eret.put("idx"					, mCursor.getString(  0) );
					eret.put("attend_number"		, mCursor.getString(  2) );
					eret.put("attend_status"		, mCursor.getString(  3) );
					eret.put("anonymous"			, mCursor.getString(  4) );
					// send_anonymous is filled from the same column as anonymous, so each returned
					// object carries both keys with equal values.
					eret.put("send_anonymous"		, mCursor.getString(  4) );
					eret.put("trial"				, mCursor.getString(  5) );
					eret.put("cardId"				, mCursor.getString(  6) );
					eret.put("answerId"				, mCursor.getString(  7) );
					eret.put("entered"				, Long.toString(mCursor.getLong( 8)) );
					eret.put("localposted"			, Long.toString(mCursor.getLong( 9)) );
					eret.put("accepted"				, Long.toString(mCursor.getLong(10)) );
					eret.put("posted"				, Long.toString(mCursor.getLong(11)) );
					eret.put("closed"				, Long.toString(mCursor.getLong(12)) );
					eret.put("lastupdated"			, Long.toString(mCursor.getLong(13)) );
					eret.put("gpstime"				, Long.toString(mCursor.getLong(14)) );
					eret.put("latitude"				, Double.toString(mCursor.getDouble(15)) );
					eret.put("longitude"			, Double.toString(mCursor.getDouble(16)) );
					if( mCursor.getString(1)  != null){
						JSONArray roll = new JSONArray(mCursor.getString( 1));
						eret.put("role", roll);
						if (checkAccountRoleTeacher(eret)) {
							eret.put("trial", "1"); // 教員の添付ログは棚割り
						}
					}

					
					// 質問
					String query_body = mCursor.getString( 17);
					// A NULL question_body leaves no questions key, which lets the course row's
					// questions fill it in below.
					if(query_body != null){
						JSONObject questions = new JSONObject(query_body);
						eret.put("questions", questions);
						debug("questions=" + questions.toString(4));
					}else{
						debug("questions is NULL.");
					}

					// 回答
					String answer_body = mCursor.getString( 18);
					if(answer_body != null){
						JSONArray answers = new JSONArray(answer_body);
						eret.put("answers", answers);
					}

					debug("GET LOG card=" + eret.toString(4));

					// 講義データひも付け(1対1リレーション)
					JSONObject objcourse = getAttendCourseById(getJsonStringByName(eret, "attend_number"), getJsonStringByName(eret, "cardId"));
					// The course row fetched for each log is merged in. course and log are copied
					// whenever present. The course's answers replace any answers from the log row,
					// so a log with answers [a] and a course with answers [b] ends up with [b].
					// The course's questions are used only when the log row had none.
					if(objcourse != null){
						eret.put("courseModel", objcourse);

						// 講義データ参照コピー
						if (objcourse.has("course") && (!objcourse.isNull("course"))){
							eret.put("course", objcourse.getJSONObject("course"));
						}

						// ログ参照コピー
						if (objcourse.has("log") && (!objcourse.isNull("log"))){
							eret.put("log", objcourse.getJSONObject("log"));
						}

						// 回答参照コピー
						if (objcourse.has("answers") && (!objcourse.isNull("answers"))){
							eret.put("answers", objcourse.getJSONArray("answers"));
						}

						// 質問が無い場合のみ参照コピー
						if (objcourse.has("questions") && (!objcourse.isNull("questions"))
							&& ((!eret.has("questions")) || eret.isNull("questions"))){
							eret.put("questions", objcourse.getJSONObject("questions"));
						}
					}
					
					list.add(eret);
				}
			}catch (Exception e) {
				debug("getAttendLogList ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getAttendLogList ERROR2=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return list;
	}

	// ------------------------------------------------------
	// decribe data insert/update/delete
	//
	// insert値を返します
	// エラーの場合は、0L を返しています
	public long insertAttendLog(JSONObject _json){
		long 	updateid = 0L;

		// Only a null argument returns early. An object without attend_number reaches the INSERT,
		// fails the NOT NULL on attend_num, and 0 is returned.
		if (_json == null){
			debug("insertAttendLog ERROR=json or card is null.");
			return 0L;
		}

		try {
			debug("insertAttendLog card=" + _json.toString(4));

			mDatabase.beginTransaction();

			try{
				// 質問
				JSONObject questions	= null;
				if (_json.has("questions") && (!_json.isNull("questions"))) {
					questions		= _json.getJSONObject("questions");
					debug("questions=" + questions.toString(4));
				}else{
					debug("questions is null");
				}

				// 参照権限
				JSONArray objrole		= null;
				if (_json.has("role") && (!_json.isNull("role"))){
					objrole = _json.getJSONArray("role");
				}

				// 回答
				JSONArray answers		= null;
				if (_json.has("answers") && (!_json.isNull("answers"))) {
					answers		= _json.getJSONArray("answers");
				}

				// 講義データ
				JSONObject objcourse	= null;
				if (_json.has("course") && (!_json.isNull("course"))){
					objcourse = _json.getJSONObject("course");
				}

				// trial 未設定時は 0、教員ロールなら 1
				if(!_json.has("trial") || _json.isNull("trial")){
					// A missing or null trial is written into the caller's object as "0", or as
					// "1" when role contains "teacher", so the caller sees the stored value. A
					// trial that is already set is kept, even for a teacher role.
					_json.put("trial", "0");
					if(objrole != null){
						if(checkAccountRoleTeacher(_json)){
							_json.put("trial", "1");
						}
					}
				}

				// A plain INSERT without the id column, so every call adds a row with a fresh
				// AUTOINCREMENT id. attend_table has no UNIQUE key, so the same attend number and
				// card can be stored more than once.
				String sql = "INSERT INTO attend_table(account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body, welvatro_url ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

				SQLiteStatement statement = mDatabase.compileStatement(sql);
				if(objrole != null)
					bindString	(statement, 1, objrole.toString());										//	ROLE
				else
					statement.bindNull(  1);
				bindString	(statement, 2, getJsonStringByName(_json, "attend_number"));	//	添付ファイル出席済み番号
				bindString	(statement, 3, getJsonStringByName(_json, "attend_status"));	//	状態
				bindString	(statement, 4, getJsonStringByName(_json, "anonymous"));		//	匿名フラグ
				bindString	(statement, 5, getJsonStringByName(_json, "trial"));			//	棚割フラグ
				if(getJsonLongByName(_json, "cardId") != null)
					bindLong	(statement, 6, getJsonLongByName  (_json, "cardId"));		//	カードID
				else
					bindLong	(statement, 6, 0L);														//	カードID
				bindString	(statement, 7, getJsonStringByName(_json, "answerId"));
				// entered and localposted fall back to the current time when they are absent,
				// non-numeric, zero or negative, so an entered of "0" is stored as now.
				// updateAttendLog stores 0 in the same case.
				if(getJsonLongByName(_json, "entered") != null && getJsonLongByName(_json, "entered") > 0)
					bindLong(statement, 8, getJsonLongByName(_json, "entered"));
				else
					bindLong(statement, 8, ResponUtil.currentTimeSec());
				if(getJsonLongByName(_json, "localposted") != null && getJsonLongByName(_json, "localposted") > 0)
					bindLong(statement, 9, getJsonLongByName(_json, "localposted"));
				else
					bindLong(statement, 9, ResponUtil.currentTimeSec());
				bindLong(statement, 10, getJsonLongByName  (_json, "accepted"));
				bindLong(statement, 11, getJsonLongByName  (_json, "posted")		);			//	保存時間
				bindLong(statement, 12, getJsonLongByName  (_json, "closed")		);			//	保存時間
				// lastupdated always holds the time of this write; any lastupdated in the JSON is
				// ignored.
				bindLong(statement, 13, ResponUtil.currentTimeSec()	);			//	insert時間
				bindLong(statement, 14, getJsonLongByName  (_json, "gpstime")	);			//	gps time
				bindDouble(statement, 15, getJsonDoubleByName(_json, "latitude")	);		//	latitude
				bindDouble(statement, 16, getJsonDoubleByName(_json, "longitude")	);	//	longitude
				if(questions != null)
					bindString(statement, 17, questions.toString());					//	QUEST
				else
					statement.bindNull( 17);
				if(answers != null)
					bindString(statement, 18, answers.toString());					//	ANSWER
				else
					statement.bindNull( 18);
				bindString(statement, 19, ResponUtil.makeUserAccountURLKey());		//	ACCOUNT KEY

				// executeInsert returns the new row id. It stays 0 if any step above threw, in
				// which case nothing was written, although the transaction is still committed.
				updateid = statement.executeInsert();


				debug("insertAttendLog success. id="+ updateid);


			}catch (Exception e) {
				debug("insertAttendLog SQL ERROR=" + e);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("insertAttendLog ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return updateid;
	}

	//
	public int updateAttendLog(JSONObject _json){
		int count = 0;

		if (_json == null){
			debug("updateAttendLog ERROR=json or card is null.");
			return 0;
		}

		try {
			debug("updateAttendLog card=" + _json.toString(4));

			mDatabase.beginTransaction();

			try{
				debug("updateAttendLog [idx="+ getJsonStringByName(_json, "idx")
						+ " attend_number="+ getJsonStringByName(_json, "attend_number")
						+ " cardId="+ getJsonStringByName(_json, "cardId"));

				// 質問
				JSONObject questions	= null;
				if (_json.has("questions") && (!_json.isNull("questions"))) {
					questions		= _json.getJSONObject("questions");
				}

				// 参照権限
				JSONArray objrole		= null;
				if (_json.has("role") && (!_json.isNull("role"))){
					objrole = _json.getJSONArray("role");
				}

				// 回答
				JSONArray answers		= null;
				if (_json.has("answers") && (!_json.isNull("answers"))) {
					answers		= _json.getJSONArray("answers");
				}
				
				// 講義データ
				JSONObject objcourse	= null;
				if (_json.has("course") && (!_json.isNull("course"))){
					objcourse = _json.getJSONObject("course");
				}
				
				// trial 未設定時は 0、教員ロールなら 1
				if(!_json.has("trial") || _json.isNull("trial")){
					_json.put("trial", "0");
					if(objrole != null){
						if(checkAccountRoleTeacher(_json)){
							_json.put("trial", "1");
						}
					}
				}

				// REPLACE is keyed on id: the row with this idx is deleted and written again with
				// every column taken from the JSON, so fields missing from the object become NULL
				// or 0 instead of keeping their old values. A missing or non-numeric idx binds
				// NULL, and SQLite then assigns a new id and inserts a new row.
				String sql = "REPLACE INTO attend_table(id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body, welvatro_url ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

				SQLiteStatement statement = mDatabase.compileStatement(sql);
				bindLong(statement, 1, getJsonLongByName  (_json, "idx")		);			//	添付ファイル出席済み　idx
				if(objrole != null)
					bindString(statement, 2, objrole.toString());										//	ROLE
				else
					statement.bindNull(  2);
				bindString(statement, 3, getJsonStringByName(_json, "attend_number"));	//	添付ファイル出席済み番号
				bindString(statement, 4, getJsonStringByName(_json, "attend_status"));	//	状態
				bindString(statement, 5, getJsonStringByName(_json, "anonymous"));		//	匿名フラグ
				bindString(statement, 6, getJsonStringByName(_json, "trial"));			//	棚割フラグ
				if(getJsonLongByName(_json, "cardId") != null)
					bindLong  (statement, 7, getJsonLongByName  (_json, "cardId"));		//	カードID
				else
					bindLong  (statement, 7, 0L);													//	カードID
				bindString(statement, 8, getJsonStringByName(_json, "answerId"));
				// Unlike insertAttendLog, this stores 0, not the current time, when entered or
				// localposted is absent or not positive.
				if(getJsonLongByName(_json, "entered") != null && getJsonLongByName(_json, "entered") > 0)
					bindLong(statement, 9, getJsonLongByName(_json, "entered"));
				else
					bindLong(statement, 9, 0L);
				if(getJsonLongByName(_json, "localposted") != null && getJsonLongByName(_json, "localposted") > 0)
					bindLong(statement, 10, getJsonLongByName(_json, "localposted"));
				else
					bindLong(statement, 10, 0L);
				bindLong(statement, 11, getJsonLongByName  (_json, "accepted"));
				bindLong(statement, 12, getJsonLongByName  (_json, "posted")		);			//	保存時間
				bindLong(statement, 13, getJsonLongByName  (_json, "closed")		);			//	保存時間
				bindLong(statement, 14, ResponUtil.currentTimeSec()	);			//	insert時間
				bindLong(statement, 15, getJsonLongByName  (_json, "gpstime")	);			//	gps time
				bindDouble(statement, 16, getJsonDoubleByName(_json, "latitude")	);		//	latitude
				bindDouble(statement, 17, getJsonDoubleByName(_json, "longitude")	);	//	longitude
				if(questions != null)
					bindString(statement, 18, questions.toString());					//	QUEST
				else
					statement.bindNull( 18);
				if(answers != null)
					bindString(statement, 19, answers.toString());					//	ANSWER
				else
					statement.bindNull( 19);
				bindString(statement, 20, ResponUtil.makeUserAccountURLKey());		//	ACCOUNT KEY

				// count is what executeUpdateDelete reports for the REPLACE. It stays 0 if binding
				// or execution threw, and "success" is logged in either case.
				count = statement.executeUpdateDelete();
			}catch (Exception e) {
				debug("updateAttendLog SQL ERROR=" + e);
			}
			debug("updateAttendLog success.");
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("updateAttendLog ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return count;
	}

	// 差分配列更新
	public int updateAttendLogList(JSONObject _json){
		int count = 0;

		// Applies the same REPLACE as updateAttendLog to each element of the "card" array, all in
		// one transaction, and commits after the loop even when some cards failed.
		if (_json == null || !_json.has("card")){
			debug("updateAttendLogList ERROR=json or card is null.");
			return 0;
		}

		try {
			mDatabase.beginTransaction();
			JSONArray arrcard = _json.getJSONArray("card");
			if (arrcard == null || arrcard.length() <= 0){
				debug("updateAttendLogList ERROR=card is null.");
			}
			for (int i = 0; i < arrcard.length(); ++i) {
				try{
					JSONObject objcard = arrcard.getJSONObject(i);
					debug("updateAttendLogList [idx="+ getJsonStringByName(objcard, "idx")
							+ " attend_number="+ getJsonStringByName(objcard, "attend_number")
							+ " cardId="+ getJsonStringByName(objcard, "cardId"));

					// 質問
					JSONObject questions	= null;
					if (objcard.has("questions") && (!objcard.isNull("questions"))) {
						questions		= objcard.getJSONObject("questions");
					}

					// 参照権限
					JSONArray objrole		= null;
					if (objcard.has("role") && (!objcard.isNull("role"))){
						objrole = objcard.getJSONArray("role");
					}

					// 回答
					JSONArray answers		= null;
					if (objcard.has("answers") && (!objcard.isNull("answers"))) {
						answers		= objcard.getJSONArray("answers");
					}
					
					// 講義データ
					JSONObject objcourse	= null;
					if (objcard.has("course") && (!objcard.isNull("course"))){
						objcourse = objcard.getJSONObject("course");
					}
					
					// trial 未設定時は 0、教員ロールなら 1
					if(!objcard.has("trial") || objcard.isNull("trial")){
						objcard.put("trial", "0");
						if(objrole != null){
							if(checkAccountRoleTeacher(objcard)){
								objcard.put("trial", "1");
							}
						}
					}

					String sql = "REPLACE INTO attend_table(id,account_role,attend_num,attend_status,anonymous,trial,cardid,answerid,entered,localposted,accepted,posted,closed,lastupdated,datamils,latitude,longitude,question_body,answer_body, welvatro_url ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
					SQLiteStatement statement = mDatabase.compileStatement(sql);
					// Cards without a numeric idx are skipped, so every write here uses an id
					// supplied by the caller. An idx that is not yet in the table creates a row
					// with that id.
					if(getJsonLongByName(objcard, "idx") != null){
						bindLong(statement, 1, getJsonLongByName  (objcard, "idx")		);			//	添付ファイル出席済み　idx
						if(objrole != null)
							bindString(statement, 2, objrole.toString());										//	ROLE
						else
							statement.bindNull(  2);
						bindString(statement, 3, getJsonStringByName(objcard, "attend_number"));	//	添付ファイル出席済み番号
						bindString(statement, 4, getJsonStringByName(objcard, "attend_status"));	//	状態
						bindString(statement, 5, getJsonStringByName(objcard, "anonymous"));		//	匿名フラグ
						bindString(statement, 6, getJsonStringByName(objcard, "trial"));			//	棚割フラグ
						if(getJsonLongByName(objcard, "cardId") != null)
							bindLong  (statement, 7, getJsonLongByName  (objcard, "cardId"));		//	カードID
						else
							bindLong  (statement, 7, 0L);														//	カードID
						bindString(statement, 8, getJsonStringByName(objcard, "answerId"));
						if(getJsonLongByName(objcard, "entered") != null && getJsonLongByName(objcard, "entered") > 0)
							bindLong(statement, 9, getJsonLongByName(objcard, "entered"));
						else
							bindLong(statement, 9, 0L);
						if(getJsonLongByName(objcard, "localposted") != null && getJsonLongByName(objcard, "localposted") > 0)
							bindLong(statement, 10, getJsonLongByName(objcard, "localposted"));
						else
							bindLong(statement, 10, 0L);
						bindLong(statement, 11, getJsonLongByName  (objcard, "accepted"));
						bindLong(statement, 12, getJsonLongByName  (objcard, "posted")			);			//	保存時間
						bindLong(statement, 13, getJsonLongByName  (objcard, "closed")			);			//	保存時間
						bindLong(statement, 14, ResponUtil.currentTimeSec()					);			//	insert時間
						bindLong(statement, 15, getJsonLongByName  (objcard, "gpstime")			);			//	gps time
						bindDouble(statement, 16, getJsonDoubleByName(objcard, "latitude")		);			//	latitude
						bindDouble(statement, 17, getJsonDoubleByName(objcard, "longitude")		);			//	longitude
						if(questions != null)
							bindString(statement, 18, questions.toString());					//	QUEST
						else
							statement.bindNull( 18);
						if(answers != null)
							bindString(statement, 19, answers.toString());					//	ANSWER
						else
							statement.bindNull( 19);
						bindString(statement, 20, ResponUtil.makeUserAccountURLKey());		//	ACCOUNT KEY

						// count counts the statements that executed, not the rows SQLite reports.
						// It equals the number of cards that had an idx and did not throw.
						statement.executeUpdateDelete();
						++count;
					}

				}catch (Exception e) {
					debug("updateAttendLogList SQL ERROR=" + e);
				}
			}

			debug("updateAttendLogList success[" + count + "/" + arrcard.length() + "]");
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("updateAttendLogList ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}

		return count;
	}

	//
	// 出席ログ削除 idxIdで識別します
	public int deleteAttendLog(JSONObject _json){
		int count = 0;
		// A missing idx returns 0 before any transaction is opened.
		if (_json == null || getJsonStringByName(_json, "idx") == null){
			debug("deleteAttendLog ERROR=json or card is null.");
			return 0;
		}
		try {
			mDatabase.beginTransaction();
			try{
				String sql = "DELETE FROM attend_table WHERE id=? ;";
				SQLiteStatement statement = mDatabase.compileStatement(sql);

				// idx is bound as text against the INTEGER PRIMARY KEY, so "7" is converted and
				// deletes row 7. The return value is the number of rows deleted, 0 or 1.
				bindString(statement, 1, getJsonStringByName(_json, "idx"));			//	idx

				count = statement.executeUpdateDelete();
				debug("deleteAttendLog success.");
			}catch (Exception e) {
				debug("deleteAttendLog SQL ERROR=" + e);
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("deleteAttendLog ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return count;
	}


	//---------------------------------------------------------------------------
	//	出席ログのバッジ集計
	//
	public int countAttendLogBadge(){
		int ecnt = 0;
		try {
			mDatabase.beginTransaction();
			Cursor mCursor = null;
			try{
				// Counts rows whose attend_status ends in "pending" or "draft". SQLite's LIKE
				// ignores ASCII case, so "Draft" counts, "pending_x" does not, and a NULL status
				// never matches.
				mCursor = mDatabase.rawQuery("SELECT COUNT(id) FROM attend_table WHERE attend_status LIKE '%pending' OR attend_status LIKE '%draft' ;", null);

				if(mCursor.moveToNext()){
					ecnt = mCursor.getInt(0);
				}
			}catch (Exception e) {
				debug("countAttendLogBadge ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("countAttendLogBadge ERROR2=" + e);
		}
		finally {
			mDatabase.endTransaction();
		}
		return ecnt;
	}


	//
	public JSONObject getAttendCourseById(String _number, String _card){
		JSONObject eret = null;
		try {
			debug("getAttendCourseById start.");

			mDatabase.beginTransaction();
			String sql = "";
			String[] data;
			// Builds the object that the attendance-log readers merge: identifiers, a course
			// object, startAccept, a log object of header and footer text, questions, answers,
			// role, anonymous, registered and updated. The WHERE clause is chosen from the keys as
			// in the other ...ById readers. This SELECT puts period before lectureinfo, unlike the
			// prepared_attend_table readers, so the indexes below must follow it.
			sql = "SELECT id,cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated ";
			data = new String[] { _number, _card };
			if (_number != null && _card != null){
				sql += "FROM course_table WHERE attend_num=? AND cardid=?;";
			} else if(_number != null){
				sql += "FROM course_table WHERE attend_num=? ;";
				data = new String[] { _number };
			} else if(_card != null){
				sql += "FROM course_table WHERE cardid=?;";
				data = new String[] { _card };
			}

			Cursor mCursor = null;
			try{
				debug("getAttendCourseById num="+ _number + " card=" + _card);
				mCursor = mDatabase.rawQuery(sql, data);
				if (mCursor.moveToNext()) {
					eret = new JSONObject();
					eret.put("idx"					, mCursor.getString(  0) );
					eret.put("cardId"				, mCursor.getString(  1) );
					eret.put("attend_number"		, mCursor.getString(  2) );

					// 講義データ
					JSONObject course = new JSONObject();
					course.put("oid", 				mCursor.getString(  3));
					course.put("nameloc", 			mCursor.getString(  4));
					course.put("nameint", 			mCursor.getString(  5));
					course.put("teacher", 			mCursor.getString(  6));
					course.put("teacherint", 		mCursor.getString(  7));
					course.put("year", 				mCursor.getString(  8));
					course.put("term_ja", 			mCursor.getString(  9));
					course.put("term_en", 			mCursor.getString( 10));
					course.put("dayofweek_ja", 		mCursor.getString( 11));
					course.put("dayofweek_en", 		mCursor.getString( 12));
					course.put("period_ja" , 		mCursor.getString( 13));
					course.put("period_en", 		mCursor.getString( 14));
					course.put("lectureinfoloc", 	mCursor.getString( 15));
					course.put("lectureinfoint",	mCursor.getString( 16));
					course.put("courseicon", 		mCursor.getString( 17));
					eret.put("course", course);

					eret.put("startAccept"          , mCursor.getString( 18));

					// headertext and footertext are nested under "log" as header and footer, the
					// same shape insertAttendCourse reads from "log".
					JSONObject log = new JSONObject();
					log.put("header", 				mCursor.getString( 19));
					log.put("footer", 				mCursor.getString( 20));
					eret.put("log", log);

					if(mCursor.getString(21) != null) {
						JSONObject questions = new JSONObject(mCursor.getString( 21));
						eret.put("questions", questions);
					}

					if(mCursor.getString(22) != null) {
						JSONArray answers = new JSONArray(mCursor.getString( 22));
						eret.put("answers", answers);
					}

					// course_table has no trial column, so trial appears only when role includes
					// "teacher".
					if( mCursor.getString(23) != null){
						JSONArray roll = new JSONArray(mCursor.getString( 23));
						eret.put("role", roll);
						if (checkAccountRoleTeacher(eret)) {
							eret.put("trial", "1"); // 教員の添付ログは棚割り
						}
					}

					eret.put("anonymous"			, mCursor.getString( 24));
					eret.put("registered"			, mCursor.getString( 25));
					// A NULL updated column is returned as "0" because getLong reads NULL as 0.
					eret.put("updated"				, Long.toString(mCursor.getLong( 26)));

				}
			}catch (Exception e) {
				debug("getAttendCourseById ERROR1=" + e);
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getAttendCourseById ERROR2=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return eret;
	}

	//
	// insert値を返します
	// エラーの場合は、0L を返しています
	public long insertAttendCourse(JSONObject _json){
		debug("insertAttendCourse start.");

		long 	updateid = 0L;

		if (_json == null){
			debug("insertAttendCourse ERROR=json or card is null.");
			return 0L;
		}

		try {
			mDatabase.beginTransaction();
			try{
				// 質問
				JSONObject questions	= null;
				if (_json.has("questions") && (!_json.isNull("questions"))) {
					questions		= _json.getJSONObject("questions");
				}


				// 参照権限
				JSONArray objrole		= null;
				if (_json.has("role") && (!_json.isNull("role"))){
					objrole = _json.getJSONArray("role");
				}

				// 回答
				JSONArray answers		= null;
				if (_json.has("answers") && (!_json.isNull("answers"))) {
					answers		= _json.getJSONArray("answers");
				}

				// 講義データ
				JSONObject objcourse	= null;
				if (_json.has("course") && (!_json.isNull("course"))){
					objcourse = _json.getJSONObject("course");
				}

				// ログのヘッダ・フッタ
				JSONObject objlog		= null;
				if (_json.has("log") && (!_json.isNull("log"))){
					objlog = _json.getJSONObject("log");
				}

				String sql = "INSERT INTO course_table(cardid,attend_num,oid,nameloc,nameint,teacher,teacherint,year,term_ja,term_en,dayofweek_ja,dayofweek_en,period_ja,period_en,lectureinfoloc,lectureinfoint,courseicon,startaccept,headertext,footertext,question_body,answer_body,account_role,anonymous,registered,updated,welvatro_url ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

				SQLiteStatement statement = mDatabase.compileStatement(sql);
				// Nothing is inserted unless the JSON has a course object and a cardId above 0;
				// otherwise 0 is returned and an empty transaction is committed. A plain INSERT
				// against UNIQUE(cardid) means a second call for the same card fails, and the
				// catch below returns 0 while the first row stays. For example, inserting cardId
				// 42 returns its row id, and inserting 42 again returns 0.
				if(objcourse != null && getJsonLongByName(_json, "cardId") != null && getJsonLongByName(_json, "cardId") > 0){
					bindLong  (statement, 1, getJsonLongByName  (_json, "cardId"));					//	カードID
					bindString(statement, 2, getJsonStringByName(_json, "attend_number"));	//	添付ファイル出席済み番号

					debug("nameloc="	+ getJsonStringByName(objcourse, "nameloc"));
					debug("nameint="	+ getJsonStringByName(objcourse, "nameint"));
					debug("teacher="	+ getJsonStringByName(objcourse, "teacher"));
					debug("teacherint="	+ getJsonStringByName(objcourse, "teacherint"));

					bindLong  (statement, 3,  getJsonLongByName  (objcourse, "oid")				);	//	科目ID
					bindString(statement, 4,  getJsonStringByName(objcourse, "nameloc")			);	//	名称(現地名)
					bindString(statement, 5,  getJsonStringByName(objcourse, "nameint")			);	//	名称(international)
					bindString(statement, 6,  getJsonStringByName(objcourse, "teacher")			);	//	教員名
					bindString(statement, 7,  getJsonStringByName(objcourse, "teacherint")		);	//	教員名(international)
					bindString(statement, 8, getJsonStringByName(objcourse, "year")			    );	//	年度
					bindString(statement, 9, getJsonStringByName(objcourse, "term_ja")			);	//	学期の種類
					bindString(statement, 10, getJsonStringByName(objcourse, "term_en")			);	//	学期の種類(international)
					bindString(statement, 11, getJsonStringByName(objcourse, "dayofweek_ja")		);	//	曜日・時限の名前
					bindString(statement, 12, getJsonStringByName(objcourse, "dayofweek_en")		);	//	曜日・時限の名前(international)
					bindString(statement, 13, getJsonStringByName(objcourse, "period_ja")			);	//	時限の名前
					bindString(statement, 14, getJsonStringByName(objcourse, "period_en")			);	//	時限の名前(international)
					bindString(statement, 15, getJsonStringByName(objcourse, "lectureinfoloc")	);	//	講義情報(現地名)
					bindString(statement, 16, getJsonStringByName(objcourse, "lectureinfoint")	);	//	講義情報(international)
					bindString(statement, 17, getJsonStringByName(objcourse, "courseicon")			);		//	授業アイコン
					// startAccept is read from the top-level JSON, not from the nested course
					// object.
					bindLong  (statement, 18, getJsonLongByName(_json,       "startAccept")			);	//	開始日
					if(objlog != null){
						bindString(statement, 19, getJsonStringByName(objlog, "header"));							//	header
						bindString(statement, 20, getJsonStringByName(objlog, "footer"));							//	footer
					}else{
						statement.bindNull( 19);
						statement.bindNull( 20);
					}
					if(questions != null)
						bindString(statement, 21, questions.toString()		);				//	QUEST
					else
						statement.bindNull( 21);
					if(answers != null)
						bindString(statement, 22, answers.toString()			);			//	ANSWER
					else
						statement.bindNull( 22);
					if(objrole != null)
						bindString(statement, 23, objrole.toString());						//	ROLE
					else
						statement.bindNull( 23);
					bindString(statement, 24, getJsonStringByName(_json, "anonymous")		);	//	匿名フラグ
					bindString(statement, 25, getJsonStringByName(_json, "registered")		);	//	棚割フラグ
					// updated records the time of this write.
					bindLong  (statement, 26, ResponUtil.currentTimeSec()	);	//	insert時間
					bindString(statement, 27, ResponUtil.makeUserAccountURLKey());		//	ACCOUNT KEY

					updateid = statement.executeInsert();
					debug("insertAttendCourse success. id="+ updateid);
				}
			}catch (Exception e) {
				debug("insertAttendCourse SQL ERROR=" + e);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("insertAttendCourse ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return updateid;
	}


	// ----------------------------------------------------------
	// describe data selector
	//
	// 一覧取得
	public ArrayList<JSONObject> getNewsList(boolean _desc){
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			debug("getNewsList start.");
			mDatabase.beginTransaction();

			// published is a TEXT column, so the sort compares text. That matches numeric order
			// only when the values have the same number of digits.
			String order = "DESC";
			if(_desc == false)	order = "ASC";
			String sql = new StringBuilder()
				.append("SELECT ")
				.append("newsid,")							//	  0
				.append("text,")							//	  1
				.append("class,")							//	  2
				.append("nameloc,")							//	  3
				.append("nameint,")							//	  4
				.append("teacher,")							//	  5
				.append("teacherint,")						//	  6
				.append("cardno,")							//	  7
				.append("cardid,")							//	  8
				.append("expire,")							//	  9
				.append("published ")						//	 10
				.append("FROM respon_news_table ")
				.append("ORDER BY published ").append(order).append(" ;")
				.toString();
			Cursor mCursor = null;

			try{
				mCursor = mDatabase.rawQuery(sql, null);
				while (mCursor.moveToNext()) {
					JSONObject eret = new JSONObject();
					eret.put("newsid"				, mCursor.getString(  0) );
					eret.put("text"					, mCursor.getString(  1) );
					eret.put("class"				, mCursor.getString(  2) );
					eret.put("nameloc"				, mCursor.getString(  3) );
					eret.put("nameint"				, mCursor.getString(  4) );
					eret.put("teacher"				, mCursor.getString(  5) );
					eret.put("teacherint"			, mCursor.getString(  6) );
					JSONObject card = new JSONObject();
					card.put("cardno"				, mCursor.getString(  7) );
					card.put("cardid"				, mCursor.getString(  8) );
					eret.put("card"					, card);
					eret.put("expire"				, mCursor.getString(  9) );
					eret.put("published"			, mCursor.getString( 10) );

					// ECHOコピー
					JSONObject course = new JSONObject();
					// Copies the four name fields into a nested course object with the same keys
					// updateNewsList reads from course. Values that are absent leave their keys
					// missing here too.
					course.put("nameloc"				, getJsonStringByName(eret, "nameloc"				));
					course.put("nameint"				, getJsonStringByName(eret, "nameint"				));
					course.put("teacher"				, getJsonStringByName(eret, "teacher"				));
					course.put("teacherint"				, getJsonStringByName(eret, "teacherint"				));
					eret.put("course"					, course);

					// 有効期限
					Long expire = getJsonLongByName(eret, "expire");
					// Expiry is applied after reading rather than in SQL. A NULL or non-numeric
					// expire keeps the row. A numeric one keeps it only while currentTimeSec() is
					// below it: expire 1000 is kept at 999 and dropped from 1000 onward.
					// updateNewsList stores "0" for a missing expire, and such a row is kept only
					// while currentTimeSec() is below 0.
					if(expire == null || ResponUtil.currentTimeSec() < expire){
						list.add(eret);
					}else{
						debug("Expire id=" + mCursor.getString(0) + " sec=" + (ResponUtil.currentTimeSec() - expire));
					}
				}
			}
			catch (Exception e) {
				debug("getNewsList ERROR1=" + e);
			}
			finally{
				try {
					mCursor.close();
				} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("getNewsList ERROR2=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return list;
	}

	// ------------------------------------------------------
	// decribe data insert/update/delete
	//
	// 差分配列更新
	public int updateNewsList(JSONObject _json){
		int count = 0;

		// The items must be under "list". Any other key returns 0 without opening a transaction.
		if (_json == null || !_json.has("list")){
			debug("updateNewsList ERROR=json or list is null.");
			return 0;
		}

		try {
			mDatabase.beginTransaction();
			JSONArray arrcard = _json.getJSONArray("list");
			if (arrcard == null || arrcard.length() <= 0){
				debug("updateNewsList ERROR=card is null.");
			}
			for (int i = 0; i < arrcard.length(); ++i) {
				try{
					JSONObject objnews = arrcard.getJSONObject(i);

					JSONObject course	= null;
					if (objnews.has("course") && (!objnews.isNull("course"))) {
						course		= objnews.getJSONObject("course");
					}else{
						debug("UPDATE DEB newsId=" + getJsonLongByName(objnews, "newsid") + " course is null.");
					}

					JSONObject card = null;
					if (objnews.has("card") && (!objnews.isNull("card"))) {
						card		= objnews.getJSONObject("card");
					}
					try{
						// REPLACE is keyed on the newsid primary key: an item with a stored newsid
						// overwrites that whole row, and a new newsid adds a row.
						String sql = "REPLACE INTO respon_news_table(newsid,text,class,nameloc,nameint,teacher,teacherint,cardno,cardid,expire,published, welvatro_url ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";
						SQLiteStatement statement = mDatabase.compileStatement(sql);
						// Items without a numeric newsid are skipped silently and not counted.
						if(getJsonLongByName(objnews, "newsid") != null){
							bindLong  (statement,  1, getJsonLongByName  (objnews, "newsid"));							//	ニュースID
							if(getJsonStringByName(objnews, "text") != null)
								bindString(statement,  2, getJsonStringByName(objnews, "text")	);				//	TEXT
							else
								statement.bindNull(  2);
							if(getJsonStringByName(objnews, "class") != null)
								bindString(statement,  3, getJsonStringByName(objnews, "class")				);	//	CLASS
							else
								statement.bindNull(  3);
							if(course != null && getJsonStringByName(course, "nameloc") != null)
								bindString(statement,  4, getJsonStringByName(course, "nameloc")				);	//	講義名称(loc)
							else
								statement.bindNull(  4);
							if(course != null && getJsonStringByName(course, "nameint") != null)
								bindString(statement,  5, getJsonStringByName(course, "nameint")				);	//	講義名称(int)
							else
								statement.bindNull(  5);

							if(course != null && getJsonStringByName(course, "teacher") != null)
								bindString(statement,  6, getJsonStringByName(course, "teacher")				);	//	教員名(loc)
							else
								statement.bindNull(  6);
							if(course != null && getJsonStringByName(course, "teacherint") != null)
								bindString(statement,  7, getJsonStringByName(course, "teacherint")				);	//	教員名(int)
							else
								statement.bindNull(  7);

							if(card != null && getJsonStringByName(card, "cardno") != null)
								bindString(statement,  8, getJsonStringByName(card, "cardno")				);	//	CARD NO
							else
								statement.bindNull(  8);
							if(card != null && getJsonStringByName(card, "cardid") != null)
								bindString(statement,  9, getJsonStringByName(card, "cardid")				);	//	CARD ID
							else
								statement.bindNull(  9);

							// expire and published default to "0" rather than NULL, and an expire
							// of "0" makes getNewsList leave the item out.
							if(getJsonStringByName(objnews, "expire") != null)
								bindString(statement,  10, getJsonStringByName(objnews, "expire")				);	//	EXPIRE
							else
								bindString(statement,  10, "0");														//	EXPIRE
							if(getJsonStringByName(objnews, "published") != null)
								bindString(statement,  11, getJsonStringByName(objnews, "published")			);	//	PUBLISHED
							else
								bindString(statement,  11, "0");														//	PUBLISHED
							bindString(statement, 12, ResponUtil.makeUserAccountURLKey());							//	ACCOUNT KEY

							// count adds up the change counts SQLite reports for each statement
							// that ran.
							count += statement.executeUpdateDelete();
						}
					}
					catch (Exception e) {
						debug("updateNewsList SQL ERROR=" + e);
					}

				}
				catch (Exception e) {
					debug("updateNewsList SQL ERROR=" + e);
				}
			}

			debug("updateNewsList success[" + count + "/" + arrcard.length() + "]");
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("updateNewsList ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return count;
	}


	// ----------------------------------------------
	//
	public void dbVersionCheck(){

		// データベースバージョンチェック
		int count = 4;
		for (int i = 0; i < count; ++i) {
			JSONObject obj = new JSONObject();
			try {

// 最新
				obj.put("id", i + 1);
				obj.put("cookie_manabaurl", "");
				obj.put("welvatro_hosturl", "");
				obj.put("cookie_manabaurl", "");
				obj.put("cookie_manabaservice", "");
				obj.put("cookie_manabauserid", "");
				obj.put("cookie_manabaname", "");
				obj.put("cookie_manabaname_en", "");
				obj.put("cookie_bahamatoken", "");
				obj.put("cookie_manabapc", "");
				obj.put("cookie_welvatro_sessionid", "");
				obj.put("miasoid", "");
				obj.put("accountroll", "");
				obj.put("newsid", 0);
				obj.put("baseurl", "");
				obj.put("attendserverurl", "");
				obj.put("systemid", "");
				obj.put("trialmanaba", "");
				obj.put("cookiesdata", "");
				obj.put("registered", 0);
			} catch (Exception e) {
			}
		}
	}


	//
	// システム情報取得
	public JSONObject selectSysteminfo(){

		JSONObject obj = null;
		try {
			mDatabase.beginTransaction();

			Cursor mCursor = null;

			// システム情報テーブルは id = 1 で固定
			String data[] = {
				"1"
			};
			try{
				// systeminfo_table is read only at the fixed id 1 that systeminfoTableInitialize
				// writes. If the row or the table is missing, obj stays null.
				String sql = "SELECT id,db_version FROM systeminfo_table WHERE id=?;";
				mCursor = mDatabase.rawQuery(sql, data);

				if (mCursor.moveToNext()) {
					obj = new JSONObject();
					obj.put("id", 					mCursor.getLong(  0) );
					obj.put("db_version",			mCursor.getString(1) );
				}
			}catch (Exception e) {
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}

			mDatabase.setTransactionSuccessful();

		}catch (Exception e) {
		} finally {
			mDatabase.endTransaction();
			// 操作を終了
		}
		return obj;
	}

	//
	public int updateSysteminfo(JSONObject _sysinfo){
		int count = 0;
		if(_sysinfo == null)						return 0;
		try {
			mDatabase.beginTransaction();
			try{
				// REPLACE writes only id and db_version. Because REPLACE removes the old row
				// first, the other systeminfo_table columns end up NULL. A missing id binds NULL,
				// and SQLite then assigns a new id instead of rewriting row 1.
				String sql = "REPLACE INTO systeminfo_table(id,db_version) VALUES(?,?);";
				SQLiteStatement statement = mDatabase.compileStatement(sql);
				bindLong  (statement,  1, getJsonLongByName  (_sysinfo, "id"));
				bindString(statement,  2, getJsonStringByName(_sysinfo, "db_version"));
				count = statement.executeUpdateDelete();
				statement.close();
			} catch (Exception e) {
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			mDatabase.endTransaction();
		}
		return count;
	}


	//
	// ユーザ情報取得
	public JSONObject selectUserAccountByID(String _useridx){
		JSONObject obj = null;
		try {
			mDatabase.beginTransaction();
			Cursor mCursor = null;
			String data[] = {
				_useridx
			};
			try{
					// ユーザ情報テーブル
				String sql = "SELECT id,welvatro_hosturl,cookie_manabaurl,cookie_manabaservice,cookie_manabauserid,cookie_manabaname,cookie_manabaname_en,cookie_bahamatoken,cookie_manabapc,cookie_welvatro_sessionid,accountroll,newsid,baseurl,attendserverurl,systemid,trialmanaba,cookiesdata,registered "
					+ "FROM useraccount_table WHERE id=?;";
				mCursor = mDatabase.rawQuery(sql, data);
				// obj stays null when no row has this id or the table is missing. newsid and
				// registered are read with getLong, so NULL becomes 0, while NULL text columns
				// become absent keys.
				if (mCursor.moveToNext()) {
					obj = new JSONObject();
					obj.put("id", 					mCursor.getLong(  0) );
					obj.put("welvatro_hosturl",		mCursor.getString(1) );
					obj.put("cookie_manabaurl",		mCursor.getString(2) );
					obj.put("cookie_manabaservice",	mCursor.getString(3) );
					obj.put("cookie_manabauserid",	mCursor.getString(4) );
					obj.put("cookie_manabaname",	mCursor.getString(5) );
					obj.put("cookie_manabaname_en",	mCursor.getString(6) );
					obj.put("cookie_bahamatoken",	mCursor.getString(7) );
					obj.put("cookie_manabapc",		mCursor.getString(8) );
					obj.put("cookie_welvatro_sessionid",	mCursor.getString(9) );
					obj.put("accountroll",			mCursor.getString(10) );
					obj.put("newsid",				mCursor.getLong(  11) );
					obj.put("baseurl",				mCursor.getString(12) );
					obj.put("attendserverurl",		mCursor.getString(13) );
					obj.put("systemid",				mCursor.getString(14) );
					obj.put("trialmanaba",			mCursor.getString(15) );
					obj.put("cookiesdata",			mCursor.getString(16) );
					obj.put("registered",			mCursor.getLong(  17) );
				}
			}catch (Exception e) {
			}
			finally{
				try { mCursor.close();} catch (Exception e) {};
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return obj;
	}


	//
	// ユーザアカウント登録・更新
	public int updateUserAccount(JSONObject _json){
		int ins = 0;
		if (_json == null ){
			debug("updateUserAccountLog ERROR=json or user is null.");
			return 0;
		}
		try {
			mDatabase.beginTransaction();
			try{
				// REPLACE keyed on id rewrites the whole account row. Each column is bound only
				// when its key is present, so an absent key clears that column to NULL instead of
				// keeping the stored value. Sending only id and baseurl, for example, leaves every
				// other column of that account NULL.
				String sql = "REPLACE INTO useraccount_table(id,welvatro_hosturl,cookie_manabaurl,cookie_manabaservice,cookie_manabauserid,cookie_manabaname,cookie_manabaname_en,cookie_bahamatoken,cookie_manabapc,cookie_welvatro_sessionid,accountroll,newsid,baseurl,attendserverurl,systemid,trialmanaba,cookiesdata,registered) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
				SQLiteStatement statement = mDatabase.compileStatement(sql);
				// A missing or non-numeric id binds NULL, which inserts a new row with a fresh id.
				bindLong  (statement,  1, getJsonLongByName  (_json, "id"				));
				if(_json.has("welvatro_hosturl")){
					bindString(statement,  2, getJsonStringByName(_json, "welvatro_hosturl"	));
				}else{
					statement.bindNull(  2);
				}
				if(_json.has("cookie_manabaurl")){
					bindString(statement,  3, getJsonStringByName(_json, "cookie_manabaurl"	));
				}else{
					statement.bindNull(  3);
				}
				if(_json.has("cookie_manabaservice")){
					bindString(statement,  4, getJsonStringByName(_json, "cookie_manabaservice"));
				}else{
					statement.bindNull(  4);
				}
				if(_json.has("cookie_manabauserid")){
					bindString(statement,  5, getJsonStringByName(_json, "cookie_manabauserid"));
				}else{
					statement.bindNull(  5);
				}
				if(_json.has("cookie_manabaname")){
					bindString(statement,  6, getJsonStringByName(_json, "cookie_manabaname"	));
				}else{
					statement.bindNull(  6);
				}
				if(_json.has("cookie_manabaname_en")){
					bindString(statement,  7, getJsonStringByName(_json, "cookie_manabaname_en"));
				}else{
					statement.bindNull(  7);
				}
				if(_json.has("cookie_bahamatoken")){
					bindString(statement,  8, getJsonStringByName(_json, "cookie_bahamatoken"));
				}else{
					statement.bindNull(  8);
				}
				if(_json.has("cookie_manabapc")){
					bindString(statement,  9, getJsonStringByName(_json, "cookie_manabapc"	));
				}else{
					statement.bindNull(  9);
				}
				if(_json.has("cookie_welvatro_sessionid")){
					bindString(statement, 10, getJsonStringByName(_json, "cookie_welvatro_sessionid"	));
				}else{
					statement.bindNull(  10);
				}
				if(_json.has("accountroll")){
					bindString(statement, 11, getJsonStringByName(_json, "accountroll"));
				}else{
					statement.bindNull(  11);
				}
				// A newsid that is present but not numeric still binds NULL, through the bindLong
				// fallback.
				if(_json.has("newsid")){
					bindLong  (statement, 12, getJsonLongByName  (_json, "newsid"));
				}else{
					statement.bindNull(  12);
				}
				if(_json.has("baseurl")){
					bindString(statement, 13, getJsonStringByName(_json, "baseurl"));
				}else{
					statement.bindNull(  13);
				}
				if(_json.has("attendserverurl")){
					bindString(statement, 14, getJsonStringByName(_json, "attendserverurl"));
				}else{
					statement.bindNull(  14);
				}
				if(_json.has("systemid")){
					bindString(statement, 15, getJsonStringByName(_json, "systemid"));
				}else{
					statement.bindNull(  15);
				}
				if(_json.has("trialmanaba")){
					bindString(statement, 16, getJsonStringByName(_json, "trialmanaba"));
				}else{
					statement.bindNull(  16);
				}
				if(_json.has("cookiesdata")){
					bindString(statement, 17, getJsonStringByName(_json, "cookiesdata"));
				}else{
					statement.bindNull(  17);
				}
				if(_json.has("registered")){
					bindLong  (statement, 18, getJsonLongByName  (_json, "registered"));
				}else{
					statement.bindNull(  18);
				}
				ins = statement.executeUpdateDelete();
				statement.close();
			}
			catch (Exception e) {
				debug("updateUserAccountLog SQL ERROR=" + e);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("updateUserAccountLog ERROR=" + e);
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return ins;
	}

	// アカウント削除
	public int deleteUserAccount(String _url){
		int count = 0;
		try {
			mDatabase.beginTransaction();
			try{
				// Removes account rows by host URL and returns how many were removed. The data
				// tables are cleared separately by deleteAllTablesByURLKey.
				String sql = "DELETE FROM useraccount_table WHERE welvatro_hosturl=? ;";
				SQLiteStatement statement = mDatabase.compileStatement(sql);
				// A null url binds NULL, and welvatro_hosturl=NULL matches no row, so nothing is
				// deleted.
				bindString(statement, 1, _url);
				count = statement.executeUpdateDelete();
				debug("delete useraccount success.");
			}catch (Exception e) {
				debug("delete useraccount SQL ERROR=" + e);
			}
			mDatabase.setTransactionSuccessful();
		}catch (Exception e) {
			debug("delete tables ERROR=" + e);
		}
		finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return count;
	}

	// ---------------------------------------------------------------------------------
	// 出席履歴テーブルの welvatro_url を置き換え
	public int updateDb1_1(String _from, String _url){
		int count = 0;
		// beginTransaction runs before the try, and there is no catch, so an SQL error reaches the
		// caller after endTransaction has rolled back. Only attend_table rows whose welvatro_url
		// equals _from change: going from "x" to "y" rewrites every "x" row and returns how many
		// there were.
		mDatabase.beginTransaction();
		try {
			String sql = "UPDATE attend_table SET welvatro_url=? WHERE welvatro_url=?;";
			SQLiteStatement statement = mDatabase.compileStatement(sql);
			try {
				bindString  (statement,  1, _url);
				bindString(statement, 2, _from);
				count = statement.executeUpdateDelete();
			}
			finally {
				statement.close();
			}
			mDatabase.setTransactionSuccessful();
		}
		finally {
			mDatabase.endTransaction();
		}
		return count;
	}

	// ---------------------------------------------------------------------------------
	// 各テーブルの welvatro_url をカレントアカウントキーに更新
	public void updateDb1_1_1(){

		// カレントアカウントキー作成
		String urlkey = ResponUtil.makeUserAccountURLKey();
		// Without a current account key nothing is rewritten.
		if(urlkey == null){
			return;
		}

		// カラムに追加 --> 出席履歴テーブル
		mDatabase.beginTransaction();
		try {
			// Every non-NULL welvatro_url in each table is rewritten to the current key. Rows with
			// NULL stay NULL.
			String sql = "UPDATE attend_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;";
			SQLiteStatement statement = mDatabase.compileStatement(sql);
			try {
				bindString  (statement,  1, urlkey);
				statement.executeUpdateDelete();
			}
			catch (Exception e) {
			}
			finally {
				statement.close();
			}

			// Only the first UPDATE has its own catch. An error in any later one escapes before
			// setTransactionSuccessful, so endTransaction rolls back all four updates and the
			// exception reaches the caller.
			sql = "UPDATE prepared_attend_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;";
			statement = mDatabase.compileStatement(sql);
			try {
				bindString  (statement,  1, urlkey);
				statement.executeUpdateDelete();
			}
			finally {
				statement.close();
			}

			sql = "UPDATE course_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;";
			statement = mDatabase.compileStatement(sql);
			try {
				bindString  (statement,  1, urlkey);
				statement.executeUpdateDelete();
			}
			finally {
				statement.close();
			}

			sql = "UPDATE respon_news_table SET welvatro_url=? WHERE welvatro_url IS NOT NULL;";
			statement = mDatabase.compileStatement(sql);
			try {
				bindString  (statement,  1, urlkey);
				statement.executeUpdateDelete();
			}
			finally {
				statement.close();
			}

			mDatabase.setTransactionSuccessful();
		}
		finally {
			mDatabase.endTransaction();
		}

		// 出席履歴の welvatro_url を出力
		mDatabase.beginTransaction();
		// This read only logs each welvatro_url value when debugging is on.
		Cursor mCursor = null;
		try{
			try{
				String sql = "SELECT welvatro_url FROM attend_table;";
				mCursor = mDatabase.rawQuery(sql, null);
				int cnt = 0;
				while (mCursor.moveToNext()) {
					debug(cnt++ + ":" + mCursor.getString(0));
				}
			}catch (Exception e) {
			}
			finally{
				mCursor.close();
			}
			mDatabase.setTransactionSuccessful();
		}
		finally {
			mDatabase.endTransaction();
		}
	}

	// カレントの welvatro_url を持つデータを全テーブル分削除
	public void deleteAllTablesByURLKey(){
		// Account number 0 means there is no current account. The host URL comes from that
		// account's useraccount_table row. If the row or its welvatro_hosturl is missing,
		// getJsonStringByName yields null, including for a null sysinfo, and nothing is deleted.
		int curaccount = SharedData.mCurrentAccountNum;
		if(curaccount == 0)		return;

		JSONObject sysinfo = selectUserAccountByID(String.valueOf(curaccount));
		String manabaurl = getJsonStringByName(sysinfo, "welvatro_hosturl");
		if(manabaurl == null || manabaurl.length() == 0){
			return;
		}
		deleteAllTablesByURLKey(manabaurl);
	}

	public boolean deleteAllTablesByURLKey(String _url){

		boolean success = false;
		try {
			mDatabase.beginTransaction();

			String sql;

			// Each DELETE has its own try, so a failure in one table does not stop the other
			// three, and whatever succeeded is committed. Only an exception from compileStatement
			// reaches the outer catch, which rolls everything back and returns false.
			// useraccount_table and systeminfo_table are never touched.
			sql = "DELETE FROM attend_table WHERE welvatro_url=? ;";
			SQLiteStatement statement = mDatabase.compileStatement(sql);
			try {
				bindString(statement, 1, _url);
				statement.executeUpdateDelete();
			}
			catch (Exception e) {
			}

			sql = "DELETE FROM course_table WHERE welvatro_url=? ;";
			statement = mDatabase.compileStatement(sql);
			try {
				bindString(statement, 1, _url);
				statement.executeUpdateDelete();
			}
			catch (Exception e) {
			}
			sql = "DELETE FROM prepared_attend_table WHERE welvatro_url=? ;";
			statement = mDatabase.compileStatement(sql);
			try {
				bindString(statement, 1, _url);
				statement.executeUpdateDelete();
			}
			catch (Exception e) {
			}
			sql = "DELETE FROM respon_news_table WHERE welvatro_url=? ;";
			statement = mDatabase.compileStatement(sql);
			try {
				bindString(statement, 1, _url);
				statement.executeUpdateDelete();
			}
			catch (Exception e) {
			}

			mDatabase.setTransactionSuccessful();
			success = true;
		}catch (Exception e) {
			debug("delete table ERROR=" + e);
			return false;
		}
		finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return success;
	}

	// ---------------------------------------------------------------------------------
	// db マイグレーション
	//
	public boolean dbTableInit101(){
		boolean success = false;
		// 操作を開始
		try {
			// Creates systeminfo_table and useraccount_table in one transaction. IF NOT EXISTS
			// leaves tables that already exist, and their rows, unchanged.
			mDatabase.beginTransaction();

// システム情報テーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS systeminfo_table(" +
									"id INTEGER PRIMARY KEY NOT NULL," +								// システムIdx
									"currentaccount_num TEXT,"+											// カレントなアカウントのidx
									"regist_mail TEXT,"+												// メールアドレス
									"uuid TEXT,"+
									"authorized TEXT,"+
									"authorized_status TEXT,"+
									"db_version TEXT" +
									");");

// ユーザアカウントテーブル
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS useraccount_table(" +
					"id INTEGER PRIMARY KEY NOT NULL," +
					"welvatro_hosturl TEXT," +															// アカウント名
					"cookie_manabaurl TEXT," +															// cookie
					"cookie_manabaservice TEXT," +														// cookie
					"cookie_manabauserid TEXT," +
					"cookie_manabaname TEXT," +
					"cookie_manabaname_en TEXT," +
					"cookie_bahamatoken TEXT," +
					"cookie_manabapc TEXT," +
					"cookie_welvatro_sessionid TEXT," +
					"accountroll TEXT," +																// ロール情報
					"newsid INTEGER," +
					"baseurl TEXT," +
					"attendserverurl TEXT," +
					"systemid TEXT," +
					"trialmanaba TEXT," +
					"cookiesdata TEXT," +
					"registered INTEGER" +
				");");

			mDatabase.setTransactionSuccessful();
			success = true;
			debug("create table 101 end.");
		}catch (Exception e) {
			debug("create tables 101 error");
		}
		finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
		return success;
	}

	public void systeminfoTableInitialize(){

		SQLiteStatement statement;
		String sql;

		// システム情報初期化
		try {
			// Writes row id 1 with db_version "100", the value for which db_migration runs
			// updateDb1_1_1. INSERT OR REPLACE overwrites an existing row 1, so calling this again
			// resets the version to "100" and clears the other columns.
			mDatabase.beginTransaction();
				// システム情報テーブル
				// アクセス・データは常に1なので　insert execute
				sql = "INSERT OR REPLACE INTO systeminfo_table(id,db_version) VALUES(?,?);";
				statement = mDatabase.compileStatement(sql);
				bindLong  (statement,  1, 1L);
				bindString(statement,  2, "100");
				statement.executeInsert();
				statement.close();

			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			// 操作を終了
			mDatabase.endTransaction();
		}
	}

	public void useraccountTableInitialize(){

		// アカウントテーブルを初期化
		// ユーザアカウント情報初期化
		// 4件固定
		int CONST_COOKIE_MAX = 4;
		// Seeds four account rows with ids 1 to 4, each holding only its id. Each
		// updateUserAccount call runs its own transaction, and a REPLACE over an existing id
		// clears that account's other columns.
		for (int i = 0; i < CONST_COOKIE_MAX; ++i) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("id", i + 1);
				debug("userjson:" + obj.toString(4));
				updateUserAccount(obj);
			} catch (Exception e) {
			}
		}
	}

	// 101のテーブル exist 確認
	public boolean exists101Table(){

		boolean bVersionUp = false;
		String cnt = null;
		Cursor mCursor = null;
		try{
			// Looks up useraccount_table in sqlite_master. COUNT gives "1" when the table exists
			// and "0" otherwise, and an error leaves cnt null, which is also treated as absent.
			String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' and name='useraccount_table';";
			mCursor = mDatabase.rawQuery(sql, null);
			mCursor.moveToFirst();
			cnt = mCursor.getString(0);
		} catch(Exception e){
		} finally {
			try{
				mCursor.close();
			} catch (Exception e){
			}
		}
		if(cnt != null && cnt.equals("1")){
			bVersionUp = true;
		}
		return bVersionUp;
	}


	//----------------------------------------------
	// データベースバージョンチェック
	//	db_version 100 --> 101 へ移行します
	//
	public boolean db_migration(){

		boolean retval = true;

		// When useraccount_table is absent, both tables are created and seeded, which sets
		// db_version to "100". The loop then reads the version. "100" rewrites the welvatro_url
		// columns through updateDb1_1_1, stores "101" and loops again. "101" ends the loop with
		// true. Anything else, including a missing systeminfo row, ends it with false. A fresh
		// database therefore goes from 100 to 101 in two passes.
		if(!exists101Table()){
			// 101のテーブル作成
			dbTableInit101();
			// システム情報初期化
			systeminfoTableInitialize();
			// アカウント情報初期化
			useraccountTableInitialize();
		}

		// バージョンアップ開始
		while(true){
			JSONObject sysinfo = selectSysteminfo();
			String ver = getJsonStringByName(sysinfo, "db_version");
			if(ver != null && ver.equals("100")){
				updateDb1_1_1();

				// 最後にバージョンアップ
				try{
					// sysinfo holds the id and db_version read by selectSysteminfo, so
					// updateSysteminfo rewrites row 1 with the new version.
					sysinfo.put("db_version", "101");
				} catch (Exception e){
				}
				updateSysteminfo(sysinfo);
			} else if(ver != null && ver.equals("101")) {
				debug("DB VERSION 101");
				break;
			}
			else{
				debug("unknown db version ????");
				retval = false;
				break;
			}
		}

		return retval;
	}

	//
	public void bindString(SQLiteStatement statement, int index, String _str){
		// SQLiteStatement.bindString throws on a null value. Catching that and binding NULL lets
		// callers pass missing JSON values straight in.
		try{
			statement.bindString(index, _str);
		}
		catch(Exception e){
			debug("bindString null "+ index + " = " + _str);
			statement.bindNull( index);
		}
	}
	public void bindDouble(SQLiteStatement statement, int index, Double _value){
		try{
			// Unboxing a null Double throws NullPointerException, which is caught here so NULL is
			// bound instead; bindLong below does the same for a null Long.
			statement.bindDouble(index, _value);
		}
		catch(Exception e){
			debug("bindDouble null "+ index + " = " + _value);
			statement.bindNull(index);
		}
	}
	public void bindLong(SQLiteStatement statement, int index, Long _value){
		try{
			statement.bindLong(index, _value);
		}
		catch(Exception e){
			debug("bindLong null "+ index + " = " + _value);
			statement.bindNull( index);
		}
	}

	private String getJsonStringByName(JSONObject json, String name){
		String value = null;
		try{
			// Returns null when json is null or the name is missing, and logs the name. getString
			// also converts numbers, so 42 comes back as "42".
			value = json.getString(name);
		}
		catch(Exception e){
			debug("getJsonStringByName("+ name + ")");
		}
		return value;
	}

	private Long getJsonLongByName(JSONObject json, String name){
		Long value = null;
		try{
			// The value is read as text and then parsed, so both 42 and "42" give 42L, while
			// "42.5", an empty string or a missing key give null.
			value = Long.parseLong(json.getString(name));
		}
		catch(Exception e){
			debug("getJsonLongByName("+ name + ")");
		}
		return value;
	}

	private Double getJsonDoubleByName(JSONObject json, String name){
		Double value = null;
		try{
			// "35.6" gives 35.6. A missing or non-numeric value gives null, which bindDouble
			// stores as NULL.
			value = Double.parseDouble(json.getString(name));
		}
		catch(Exception e){
			debug("getJsonDoubleByName("+ name + ")");
		}
		return value;
	}

	private Float getJsonFloatByName(JSONObject json, String name){
		Float value = null;
		try{
			// Works like the Double reader but parses with float precision.
			value = Float.parseFloat(json.getString(name));
		}
		catch(Exception e){
			debug("getJsonFloatByName("+ name + ")");
		}
		return value;
	}

	private boolean checkAccountRoleTeacher(JSONObject json) {
		try {
			// Returns true only for an element exactly equal to "teacher", matched
			// case-sensitively. A missing or non-array role ends in the catch and returns false.
			JSONArray roll = json.getJSONArray("role");
			for (int i = 0; i < roll.length(); i++) {
				if (roll.getString(i).equals("teacher")) {
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}
} // class DbManager
