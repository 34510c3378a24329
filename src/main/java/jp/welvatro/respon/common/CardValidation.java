package jp.welvatro.respon.common;

import org.json.JSONObject;

/**
 * Checks of card data received from the server.
 */
public class CardValidation {

	/**
	 * A prepared (scheduled) card can be stored when its "id" is a well-formed attend number
	 * (9 or 12 digits with a valid Verhoeff check digit) and its "cardId" is a number.
	 */
	public static boolean CardValidationPrepareAttendData(JSONObject card) {
		String id = ResponUtil.getJsonStringByName(card, "id");
		if (id == null || !(id.length() == 9 || id.length() == 12) || !ResponUtil.validate_verhoeff(id)) {
			return false;
		}
		return ResponUtil.getJsonLongByName(card, "cardId") != null;
	}
}
