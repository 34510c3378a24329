/*
 * Plain JUnit checks of ResponUtil's static rules, with no Android runtime. They cover Verhoeff
 * check digits, card type from the leading digit, validUntil against the current second, lock
 * codes, state codes and JSON lookups that give null instead of throwing.
 */
package jp.welvatro.respon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import jp.welvatro.respon.common.ResponUtil.ATTEND_STATE;

/** The attend-number, validity, lock and state rules the jobs stand on. */
public class ResponUtilTest {

	@Test
	public void verhoeffAcceptsValidNumbersAndRejectsOneChangedDigit() {
		// Both numbers pass the Verhoeff check. A changed last digit, a changed middle digit, a
		// letter or null each fail without throwing.
		assertTrue(ResponUtil.validate_verhoeff("312345676"));
		assertTrue(ResponUtil.validate_verhoeff("200000000013"));
		assertFalse(ResponUtil.validate_verhoeff("312345675"));
		assertFalse(ResponUtil.validate_verhoeff("312845676"));
		assertFalse(ResponUtil.validate_verhoeff("31234567x"));
		assertFalse(ResponUtil.validate_verhoeff(null));
	}

	@Test
	public void cardTypeIsTheLeadingDigitAndNeverThrows() {
		// The type is the first digit: 3 for "312345676", and 7 for the single digit "7". A
		// leading 9, a letter, an empty string and null all give 0.
		assertEquals(3, ResponUtil.getCardTypeNumber("312345676"));
		assertEquals(7, ResponUtil.getCardTypeNumber("7"));
		assertEquals(0, ResponUtil.getCardTypeNumber("912345678"));
		assertEquals(0, ResponUtil.getCardTypeNumber("x12"));
		assertEquals(0, ResponUtil.getCardTypeNumber(""));
		assertEquals(0, ResponUtil.getCardTypeNumber(null));
	}

	@Test
	public void checkValidUntilIsTrueOnlyBeforeTheTime() throws Exception {
		long now = ResponUtil.currentTimeSec();
		// validUntil is read from a string or a number. A time 100 s ahead passes, 100 s behind
		// fails, and no field fails.
		assertTrue(ResponUtil.checkValidUntil(new JSONObject().put("validUntil", Long.toString(now + 100))));
		assertFalse(ResponUtil.checkValidUntil(new JSONObject().put("validUntil", now - 100)));
		assertFalse(ResponUtil.checkValidUntil(new JSONObject()));
	}

	@Test
	public void bruteForceLockCodes() throws Exception {
		// No lock field gives 0. Lock "1", "2" and the integer 3 give their own number, and an
		// unknown "9" falls back to 0.
		assertEquals(0, ResponUtil.bruteForceAttackCheck(new JSONObject().put("status", "ok")));
		assertEquals(1, ResponUtil.bruteForceAttackCheck(new JSONObject().put("lock", "1")));
		assertEquals(2, ResponUtil.bruteForceAttackCheck(new JSONObject().put("lock", "2")));
		assertEquals(3, ResponUtil.bruteForceAttackCheck(new JSONObject().put("lock", 3)));
		assertEquals(0, ResponUtil.bruteForceAttackCheck(new JSONObject().put("lock", "9")));
	}

	@Test
	public void stateCodesReadBackAndCompleteInTheirFamily() {
		for (ATTEND_STATE st : ATTEND_STATE.values()) {
			// valueOf(String) on an enum matches the constant's name, so this proves getStatusCode
			// returns that name.
			assertEquals(st, ATTEND_STATE.valueOf(st.getStatusCode()));
		}
		// Error and draft states map to their family's complete state: the P and N families end in
		// "_pending_complete", B in plain "B_complete".
		assertEquals("P_pending_complete", ResponUtil.getCompleteStatus(ATTEND_STATE.P_pending_error1));
		assertEquals("B_complete", ResponUtil.getCompleteStatus(ATTEND_STATE.B_draft));
		assertEquals("N_pending_complete", ResponUtil.getCompleteStatus(ATTEND_STATE.N_draft));
	}

	@Test
	public void missingJsonFieldsGiveNull() throws Exception {
		JSONObject json = new JSONObject().put("a", JSONObject.NULL).put("n", "x");
		// JSONObject.NULL, a missing key and a null object all give null. So does asking for an
		// int where the value is "x".
		assertNull(ResponUtil.getJsonStringByName(json, "a"));
		assertNull(ResponUtil.getJsonStringByName(json, "b"));
		assertNull(ResponUtil.getJsonStringByName(null, "b"));
		assertNull(ResponUtil.getJsonIntByName(json, "n"));
	}
}
