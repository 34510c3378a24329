/*
 * Opens DbManagerCipher on the Robolectric application, creating the tables and then migrating, as
 * openDb does. It then writes and reads accounts and attend logs. Attend logs are filed under
 * SharedData.mWelvatroDiscernmentId, which the tests set and closeDb clears.
 */
package jp.welvatro.respon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.ResponUtil.ATTEND_STATE;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's database, opened and set up as ResponApp does it. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerCipherTest {

	private DbManagerCipher dbm;

	private void openDb() {
		// createTables must come before db_migration, the order the app uses.
		dbm = new DbManagerCipher((ResponApp) RuntimeEnvironment.getApplication());
		dbm.createTables();
		dbm.db_migration();
	}

	@After
	public void closeDb() {
		dbm.closeDB();
		// The static id would otherwise carry into the next test.
		SharedData.mWelvatroDiscernmentId = null;
	}

	private static JSONObject attendLog(String number, ATTEND_STATE state) throws Exception {
		// cardId 7 is what getAttendLogById is later queried with as "7".
		return new JSONObject().put("attend_number", number).put("attend_status", state.getStatusCode()).put("cardId", 7);
	}

	@Test
	public void storesAnAccountAndItsAttendLogAndReadsThemBack() throws Exception {
		openDb();
		String key = ResponUtil.makeUserAccountURLKey_BASE();
		JSONObject account = new JSONObject().put("id", 2).put("cookie_bahamatoken", "token-2").put("account_url_key", key);
		// One account row written gives 1.
		assertEquals(1, dbm.updateUserAccount(account));

		JSONObject row = dbm.selectUserAccountByID("2");
		assertEquals("token-2", row.getString("cookie_bahamatoken"));
		assertEquals(key, row.getString("account_url_key"));

		// Must be set before the insert, since the log is stored under this id.
		SharedData.mWelvatroDiscernmentId = key;
		assertTrue(dbm.insertAttendLog(attendLog("312345676", ATTEND_STATE.P_pending)) > 0);
		JSONObject log = dbm.getAttendLogById("312345676", "7");
		assertEquals(ATTEND_STATE.P_pending, ATTEND_STATE.valueOf(log.getString("attend_status")));
	}

	@Test
	public void attendLogsOfAnotherAccountAreNotSeen() throws Exception {
		openDb();
		SharedData.mWelvatroDiscernmentId = "account-a";
		dbm.insertAttendLog(attendLog("200000000013", ATTEND_STATE.B_complete));
		assertNotNull(dbm.getAttendLogByAttendNum("200000000013"));

		// Under a different id the same attend number finds nothing.
		SharedData.mWelvatroDiscernmentId = "account-b";
		assertNull(dbm.getAttendLogByAttendNum("200000000013"));
	}
}
