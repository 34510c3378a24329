package jp.welvatro.respon.common;

import android.util.Log;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

//
// cipher対応
//
public class DbManagerCipher extends DbManager {

	/**
	 * Must be set before any method here runs, since every method uses it without a null check.
	 */
	SQLiteDatabase mDatabase = null;

	//
	// course_tableの作り替え
	//
	public void dbVersionReplace_coursetable() {
		try {
			mDatabase.beginTransaction();
			// The old table is renamed, not dropped, and stays in the database after the copy.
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
			// Only writes the statement text to the log; the copy itself is the execSQL below. The
			// same holds for the other Log.d calls that hold SQL.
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
			// Without IF NOT EXISTS this throws when the index already exists. The catch then
			// rolls back the table creation too and the method returns false, but db_migration
			// stores 104 anyway.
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
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();
			// Throws if gp already exists. The method then returns false, but db_migration stores
			// 105 anyway.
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
			// Same rule as the RESPONGP_TABLE index: an existing index rolls back the table
			// creation, and 106 is stored regardless.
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
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();

			// All five ALTERs share one transaction. If any column already exists, the statement
			// throws, none of the five are kept, and the false result stops the migration at 107.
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
			// An existing index makes this throw and roll back the table creation. The method then
			// returns false, which stops the migration at 108.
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
		boolean updRet = false;

		// Called before this method's transaction begins, so its effects are not undone if the
		// steps below roll back.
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
			
			// The copy has its own try so that a failure here does not reach the outer catch and
			// roll back the rename and create above.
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
				// Copies the same columns without pubmemo, which is then NULL in every copied row.
				// A failure here is only logged; the drop, index and commit below still run.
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
			
				// The table uses IF NOT EXISTS but the unique index after it does not, so a repeat
				// run throws there and rolls back both tables. respon_player_cache_json keeps
				// uniqueness through its own UNIQUE constraint instead of a separate index.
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

				// The uniqueness rule lives in the table definition, so when the table already
				// exists this is a no-op and the method returns true.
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
		boolean updRet = false;
		try {
			mDatabase.beginTransaction();
			// If either column already exists, the ALTER throws and neither column is kept. The
			// method returns false and the loop stops at 112.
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
	

	@Override
	public void systeminfoTableInitialize() {
		try {
			mDatabase.beginTransaction();
			// INSERT OR REPLACE on id 1 keeps a single version row, and rerunning resets it to
			// "100".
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
		JSONObject userjson;
		// Creates accounts with ids 1 to 4. Each has its own try, so one failure does not stop the
		// rest.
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
		String existsTableCount = null;
		boolean result = false;
		Cursor cursor = null;
		try {
			// The count is compared as a string, and only exactly "1" means the table exists. If
			// the query throws, cursor stays null, the close in finally throws too and is
			// swallowed, and the result is false.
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
		
		// Only a database without useraccount_table gets the base tables, the version row "100"
		// and the four starting accounts. The loop then upgrades it from 100.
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
		// Each pass reads the stored version, runs one step and writes the next version, so a
		// database at 100 walks through every step up to 113 in one call. Steps for 100 to 106
		// store the next version whatever the step returned. From 107 on, the version is written
		// only when the step returns true; otherwise the loop stops at the current version.
		while (finishUpdateLoop == false) {
			JSONObject systeminfoJson = selectSysteminfo();
			String dbVer = getJsonStringByName(systeminfoJson,"db_version");
			Log.d("","************************** version ????:"+ dbVer);
			// A null version, from a missing row or key, falls to the last branch and makes the
			// method return false.
			if (dbVer!=null && dbVer.equals("100")) {
				//
				//////////////// UPDATE 100->101
				//
				updateDb1_1_1();
				
				try {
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
					// 101 goes straight to 103. No branch handles 102, so a stored "102" falls to
					// the unknown-version branch.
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
				debug("unknown db version ????");
				migrationResult = false;
				finishUpdateLoop = true;
			}
		}
		// Runs on every call after the loop, whether the migration finished, stopped early or hit
		// an unknown version.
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
		// Any exception from the bind leaves NULL bound at reg_num instead of propagating.
		try{
			ss.bindString(reg_num, str);
		}catch (Exception e){
			debug("bindString null " + reg_num + " = " + str);
			ss.bindNull(reg_num);
		}
	}
	public void bindDouble(SQLiteStatement ss,int reg_num,Double doubleParam) {
		try{
			ss.bindDouble(reg_num, doubleParam);
		}catch (Exception e){
			debug("bindDouble null " + reg_num + " = " + doubleParam);
			ss.bindNull(reg_num);
		}
	}
	/**
	 * A null Long fails when it is unboxed for the bind, so NULL is bound instead of the exception
	 * propagating. bindDouble follows the same rule for a null Double.
	 */
	public void bindLong(SQLiteStatement ss,int reg_num,Long i) {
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
		// Returns null when the key is missing, and db_migration tests for that null.
		String ret = null;
		try {
			ret = jsondata.getString(key);
		} catch (Exception e) {
			debug("getJsonStringByName(" +  key +")");
		}
		return ret;
	}
	
	/**
	 * getString also returns numbers as text, so {"id": 5} gives 5L. A missing key or a value such
	 * as "1.5" gives null.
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
	
	private Double getJsonDoubleByName(JSONObject jsondata , String key) {
		Double ret = null;
		try {
			ret = Double.parseDouble(jsondata.getString(key));
		} catch (Exception e){
			debug("getJsonDoubleByName(" +  key +")");
		}
		return ret;
	}
	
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
		// True only when the "role" array holds the exact, case-sensitive string "teacher". A
		// missing role, or one that is not an array, gives false.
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
