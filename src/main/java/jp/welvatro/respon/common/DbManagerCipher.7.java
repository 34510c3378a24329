package jp.welvatro.respon.common;

import android.util.Log;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import org.json.JSONObject;

/**
 * Implementation of DbManager over an SQLCipher database. Each method runs its work inside a
 * transaction and logs errors instead of throwing them, so callers see only the return value (0,
 * false or an empty list) on failure.
 */
public class DbManagerCipher extends DbManager {

	/**
	 * Must hold an open database before any method here runs. Every method dereferences it,
	 * including in its finally block.
	 */
	SQLiteDatabase mDatabase = null;
	
	@Override
	public void updateDb1_1_1() {
		
		// With no current account key, nothing is rewritten and the course table refresh below is
		// skipped as well.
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
			// Each table has its own catch, so a bind or execute failure in one table is only
			// logged, and the other tables are still updated and committed. A compileStatement
			// failure is outside these catches: it reaches the outer catch and rolls back all four
			// updates.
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
		// An account number of 0 means no account is selected.
		if (SharedData.mCurrentAccountNum == 0) {
			// アカウントなし
			return;
		}
		
		JSONObject ju = selectUserAccountByID(String.valueOf(SharedData.mCurrentAccountNum));
		String key = getJsonStringByName(ju, "account_url_key");
		// A missing or empty key returns early, so the bulk delete never runs with an empty key.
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

				// True is returned even when a single table's bind or execute failed, because that
				// failure is only logged. False is returned only when beginTransaction or a
				// compileStatement throws, and in that case the whole delete is rolled back.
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
		long result = 0;
		try {
			
				String key = ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					// Rows are limited to the current account. The per-account cache rows and JSON
					// rows are removed in one transaction.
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
						// result is overwritten here, so the method returns the JSON table's
						// deleted count, not the sum of both deletes.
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
		long result = 0;
		try {
				ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					// No WHERE clause, so rows of every account go. As above, only the second
					// delete's count is returned.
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
		long result = 0;
		try {
			
			String key = ResponUtil.makeUserAccountURLKey();
			
			if (key != null) {
				
				mDatabase.beginTransaction();
				
				try {
					// The timestamp is in whole seconds, with the milliseconds truncated:
					// 1700000000123 ms becomes 1700000000. createdat and updatedat start out
					// equal.
					long tm = System.currentTimeMillis() / 1000L;
					
					SQLiteStatement stmt = mDatabase.compileStatement("INSERT INTO respon_player_cache_table(cardid,accountkey,createdat,updatedat) VALUES(?,?,?,?);");
					bindString(stmt, 1, cardid);
					bindString(stmt, 2, key);
					bindLong  (stmt, 3, tm);
					bindLong  (stmt, 4, tm);
					// Returns the new row id, or 0 when the key is null or the insert threw.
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
	
	public long updatePlayerCacheTable(JSONObject j) {
		long result = 0;
		try {
				mDatabase.beginTransaction();
				try {
					// REPLACE removes any row that conflicts with the bound values on a unique
					// constraint and then inserts, so this acts as an upsert. The return value is
					// the change count, not a row id.
					SQLiteStatement stmt = mDatabase.compileStatement("REPLACE INTO respon_player_cache_table(" 
																			+ "id,"
																			+ "cardid,"
																			+ "accountkey,"
																			+ "createdat,"
																			+ "updatedat "
																			+ ") VALUES(?,?,?,?,?);");
					// Every column comes from j, so the caller must supply all five fields,
					// including id and accountkey.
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
					// The column order here fixes the cursor indexes 0–4 read below.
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
						// If an exception is thrown mid-read, the rows already read are still
						// returned, and the cursor is closed in finally either way.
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
		long result = 0;
		try {
			
			ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					// Both cardid and accountkey come from j, not from the current account, so j
					// decides which account's row is removed.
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
		long result = 0;
		
		try {
			
			String key = ResponUtil.makeUserAccountURLKey();
			
			if (key != null) {
				
				mDatabase.beginTransaction();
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
					// json_id is widened to long for binding into jsonid.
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
					// The placeholders are bound in order: str[0] is accountkey and str[1] is
					// cardid.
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
		long result = 0;
		try {
				String key = ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					// Only the current account's open-room rows are removed.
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
		long result = 0;
		try {
				mDatabase.beginTransaction();
				try {
					// No WHERE clause, so open-room rows of every account go.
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
		long result = 0;
		try {
			String key = ResponUtil.makeUserAccountURLKey();
			
			if (key != null) {
				
				mDatabase.beginTransaction();
				
				try {
					long tm = System.currentTimeMillis() / 1000L;
					
					// Only cardid and the current account key are stored. The id column is
					// assigned by the database and returned from executeInsert.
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
					// The column order fixes cursor indexes 0–2.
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
		long result = 0;
		try {
			
				ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					// The accountkey from j, not the current account, selects the row.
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
		long result = 0;
		try {
			
			ResponUtil.makeUserAccountURLKey();
			
				mDatabase.beginTransaction();
				
				try {
					// The accountkey from j, not the current account, selects the rows. All JSON
					// entries for that card under that key are deleted.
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
		
		boolean result = false;
		
		try {
			// IF NOT EXISTS lets this run on an existing database without an error and without
			// changing tables that are already there.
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

			
			// True only when both tables were created or already existed. On any error, neither
			// creation is committed.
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
		
		boolean result = false;
		
		try {
			// SQLite rejects ADD COLUMN for a column that already exists, so running this a second
			// time returns false. respon_news_table must already exist.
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


	
	
}
