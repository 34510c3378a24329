package jp.welvatro.respon.common;

import android.util.Log;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbManagerCipher extends DbManager {
	SQLiteDatabase mDatabase = null;

	@Override
	public ArrayList<JSONObject> getAttendLogList(boolean descending) {
		ArrayList<JSONObject> lst = new ArrayList<JSONObject>();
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
			sb.append("ORDER BY localposted ");
			// Only the fixed words DESC or ASC are added to the SQL text; the account key goes in
			// as a bound parameter.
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
					// The one anonymous column is exposed under two keys, "anonymous" and
					// "send_anonymous", so readers of either name get the same value.
					jsonCard.put("send_anonymous", cursor.getString(COL_send_anonymous));	// 匿名かどうか
					jsonCard.put("trial", cursor.getString(COL_trial));						// 体験フラグ
					jsonCard.put("cardId", cursor.getString(COL_cardId));					// カードIDまたはゼロ
					jsonCard.put("answerId", cursor.getString(COL_answerId));				// 回答IDまたはゼロ
					// Time and count columns are returned as decimal strings rather than numbers.
					jsonCard.put("entered", Long.toString(cursor.getLong(COL_entered)));			// 入室時間
					jsonCard.put("localposted", Long.toString(cursor.getLong(COL_localposted)));	// 入力時間
					jsonCard.put("accepted", Long.toString(cursor.getLong(COL_accepted)));			// 締切時間
					jsonCard.put("posted", Long.toString(cursor.getLong(COL_posted)));				// 発送・提出時間
					jsonCard.put("closed", Long.toString(cursor.getLong(COL_closed)));				// 公開時間
					jsonCard.put("lastupdated", Long.toString(cursor.getLong(COL_lastupdated)));	// 最終更新時間
					jsonCard.put("gpstime", Long.toString(cursor.getLong(COL_datamils)));			// GPS更新
					jsonCard.put("latitude", Float.toString(cursor.getFloat(COL_latitude)));		// 緯度
					jsonCard.put("longitude", Float.toString(cursor.getFloat(COL_longtude)));		// 経度
					jsonCard.put("win", Long.toString(cursor.getLong(COL_win)));					// 勝利数
					jsonCard.put("order_of_arrival", Long.toString(cursor.getLong(COL_order_of_arrival)));	// 到着順
					jsonCard.put("star", Long.toString(cursor.getLong(COL_star)));					// スター数
					jsonCard.put("studentid", cursor.getString(COL_studentId));						// 学籍番号
					jsonCard.put("log_protectlevel", cursor.getString(COL_log_protectlevel));
					jsonCard.put("log_color1", cursor.getString(COL_log_color1));
					Log.d("", "prot = " + cursor.getString(COL_log_protectlevel) + "," + cursor.getString(COL_log_color1));

					// Role is stored as JSON array text. For a teacher, trial is forced to "1" on
					// read, whatever value was stored.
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
					// When the stored row is missing answers or questions, the master record fills
					// them in. Course and log are always taken from the master, but answers and
					// questions from the row itself win.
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
							// If the master's answers are not an array, they are skipped and the
							// row is still returned.
							try {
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
				debug("getAttendLogList ERROR1=" + e);
			}
			finally {
				try {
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
		// Never null; an empty list when nothing matches or the read fails.
		return lst;
	}

	@Override
	public long insertAttendLog(JSONObject card) {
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
				if (card.has("course") && !card.isNull("course")) { card.getJSONObject("course"); }

				// Trial defaults to "0", or "1" for a teacher, only when the card has none; an
				// explicit trial is kept. This writes into the caller's card.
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
				// A missing cardId is stored as 0. This matches the read side, where cardId is
				// either a card ID or zero.
				if (getJsonLongByName(card, "cardId") != null) {
					bindLong(sqlstmt, 6, getJsonLongByName(card, "cardId"));		// 出席カードID
				}
				else {
					bindLong(sqlstmt, 6, 0l);
				}
				bindString(sqlstmt, 7, getJsonStringByName(card, "answerId"));		// 選択or記述の問題文ID
				// On insert, a missing or non-positive entered or localposted becomes the current
				// time in seconds. The list query sorts by localposted, so a new row always gets a
				// sort key.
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
				bindLong(sqlstmt, 10, getJsonLongByName(card, "accepted"));			// 締切時間
				bindLong(sqlstmt, 11, getJsonLongByName(card, "posted"));			// 発送・提出時間
				bindLong(sqlstmt, 12, getJsonLongByName(card, "closed"));			// 公開時間
				// lastupdated is always set to the time of writing; any value in the card is
				// ignored.
				bindLong(sqlstmt, 13, ResponUtil.currentTimeSec());					// 最終更新時間
				bindLong(sqlstmt, 14, getJsonLongByName(card, "gpstime"));			// GPSの時間
				bindDouble(sqlstmt, 15, getJsonDoubleByName(card, "latitude"));		// 緯度
				bindDouble(sqlstmt, 16, getJsonDoubleByName(card, "longitude"));	// 経度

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
				if (getJsonStringByName(card, "studentid") != null) {
					bindString(sqlstmt, 23, getJsonStringByName(card, "studentid"));
				} else {
					// A missing studentid, log_protectlevel or log_color1 is stored as an empty
					// string, not NULL.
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
				bindString(sqlstmt, 19, ResponUtil.makeUserAccountURLKey());
				ret = sqlstmt.executeInsert();
				sqlstmt.close();
				debug("insertAttendLog success. id=" + ret);
			} catch (Exception e) {
				debug("insertAttendLog SQL ERROR=" + e);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			debug("insertAttendLog ERROR=" + e);
		} finally {
			mDatabase.endTransaction();
		}

		return ret;
	}

	/**
	 * Rewrites the row whose id is the card's "idx" and returns the count from
	 * executeUpdateDelete, or 0 on a null card or failure.
	 */
	@Override
	public int updateAttendLog(JSONObject card) {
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

				// REPLACE deletes the row with the same id and inserts a new one. Every column
				// comes from this card, so a field missing from the card is not kept from the old
				// row. Because id takes index 1, every other index is one higher than in
				// insertAttendLog.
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
				if (getJsonLongByName(card, "entered") != null && getJsonLongByName(card, "entered") > 0) {
					bindLong(sqlstmt, 9, getJsonLongByName(card, "entered"));		// 入室時間
				}
				else {
					// Unlike the insert, a missing or non-positive entered or localposted is
					// stored as 0 here, not the current time. Such a row then sorts first in
					// ascending order.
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

				// The current account key is written again, so the row stays visible to
				// getAttendLogList for this account.
				bindString(sqlstmt, 20, ResponUtil.makeUserAccountURLKey());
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
}
