package jp.welvatro.respon.common;

import android.util.Log;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import org.json.JSONObject;

/**
 * SQLCipher-backed DbManager. Each method wraps its statement in a transaction on mDatabase and,
 * except updateDb1_1, logs errors and returns an empty, null or zero result instead of throwing.
 */
public class DbManagerCipher extends DbManager {

    /**
     * Every method dereferences this without a null check, so it has to be set and open before any
     * call.
     */
    SQLiteDatabase mDatabase = null;

    /**
     * Returns the account row with this id as JSON, or null when no row matches or the query
     * fails.
     */
    @Override
    public JSONObject selectUserAccountByID(String userTableID) {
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

                // Column indexes follow the SELECT list order. Only the first matching row is
                // read.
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
                // If rawQuery threw, cursor is still null, and the empty catch also absorbs the
                // failed close.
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

    /**
     * Writes the whole account row from json and returns the number of rows changed. Null json
     * returns 0 without touching the database.
     */
    @Override
    public int updateUserAccount(JSONObject json) {
        if ((json == null)) {
            debug("updateUserAccountLog ERROR=json or user is null.");
            return 0;
        }
        int retVal = 0;
        try {
            mDatabase.beginTransaction();
            try {
                // REPLACE deletes any row that clashes on a unique key and inserts a fresh one, so
                // a field missing from json is not kept from the old row. It is stored as NULL, or
                // as -1 for the three data ids below.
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
                // Parameter indexes are 1-based and follow the column list above, so index n binds
                // the nth column. Adding a column means renumbering every bind after it.
                bindLong(sqlStatement, 1, getJsonLongByName(json, "id"));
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
                // newdataid, olddataid and currentdataid default to -1 rather than NULL when
                // absent from json.
                if (json.has("newdataid")) {
                    bindLong(sqlStatement, 18, getJsonLongByName(json, "newdataid"));
                } else {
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
                // Stays 0 if anything above threw.
                retVal = sqlStatement.executeUpdateDelete();
                sqlStatement.close();

            } catch (Exception e) {
                debug("updateUserAccountLog SQL ERROR=" + e);
            }
            // This is reached even after the inner catch has logged an SQL error. The transaction
            // is still committed, and the caller sees only a retVal of 0.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            debug("updateUserAccountLog ERROR=" + e);
        } finally {
            mDatabase.endTransaction();
        }
        return retVal;
    }

    public int deleteUserAccountByURLKey(String urlKey) {
        int retVal = 0;
        try {
            mDatabase.beginTransaction();
            try {
                // Matches urlKey against welvatro_hosturl, not against account_url_key.
                String sql = "DELETE FROM useraccount_table WHERE welvatro_hosturl=? ;";
                SQLiteStatement sqlStatement =
                    mDatabase.compileStatement(sql);
                bindString(sqlStatement, 1, urlKey);
                // Number of rows removed, or 0 when none matched or an error was logged.
                retVal = sqlStatement.executeUpdateDelete();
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

    /**
     * Adds a RESPONGP_TABLE row from json. Without json or a cardid key nothing is written and 0
     * is returned.
     */
    public long insertGPData(JSONObject json) {
        long retPId = 0;
        if (json == null || !json.has("cardid")) {
            debug("insertGPData error=json or cardid is null.");
            return retPId;
        }
        try {
            mDatabase.beginTransaction();
            try {
                // INSERT OR REPLACE removes any existing row that clashes on a unique constraint
                // before inserting, so a repeated key overwrites instead of failing.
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
                // executeInsert gives the new row id, or -1 if no row was inserted. retPId stays 0
                // on an exception or when json or cardid is missing.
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

    /**
     * Returns GP rows for the current account whose createdat lies in the range from start to end.
     * Each entry holds cardid, orderofarrival, season and createdat.
     */
    public ArrayList<JSONObject> selectGPDataByAccountKey(String urlKey, long start, long end) {
        Cursor cursor = null;
        JSONObject cardJson = null;
        ArrayList<JSONObject> arList = new
            ArrayList<JSONObject>();
        // Rows are filtered by the key from ResponUtil.makeUserAccountURLKey(). A null key returns
        // an empty list without touching the database.
        String accountkey = ResponUtil.makeUserAccountURLKey();
        if (accountkey == null) {
            debug("accountkey null error.");
            return arList;
        }
        try {
            mDatabase.beginTransaction();
            // start and end are passed as strings. BETWEEN includes both ends, so start=100 and
            // end=200 return rows with createdat 100, 150 and 200.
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
                // id is selected but not copied, so the column indexes read start at 1.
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

    /**
     * Adds an NGCARD_TABLE row from json under the same rules as insertGPData: cardid is required,
     * and the return is the row id or 0.
     */
    public long insertNGCardData(JSONObject json) {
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

    /**
     * Returns all NG cards for the current account, or an empty list when there is no account key
     * or the query fails.
     */
    public ArrayList<JSONObject> selectNGCardDataByAccountKey() {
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

    /**
     * Records cardid as lost for the current account. Returns 0 without writing when no account
     * key is available.
     */
    public long insertLossCardData(String cardid) {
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

    /**
     * Returns the cardid entries from LOSSCARD_TABLE for the current account, or an empty list on
     * a null key or error.
     */
    public ArrayList<JSONObject> selectLossCardData() {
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


    /**
     * Removes cardid only from the current account's rows and returns the count removed, or 0 on
     * error.
     */
    public int deleteLossCardData(String cardid) {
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

    /**
     * Unlike the other methods here, this one lets exceptions escape. A failure skips
     * setTransactionSuccessful, so endTransaction rolls the update back and the caller gets the
     * exception instead of 0.
     */
    @Override
    public int updateDb1_1(String replace, String replaceWith) {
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
}
