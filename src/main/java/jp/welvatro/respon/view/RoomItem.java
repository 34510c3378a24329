/*
 * Wraps one room JSON object for list rows; course and card both alias the same object as entity.
 * Each lookup getter swallows exceptions and returns a default instead: "" for most strings, null
 * for numbers and for getAttendNumber and getCardId, and 0 for card type.
 */
package jp.welvatro.respon.view;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONObject;

public class RoomItem {

	JSONObject course = null;
	JSONObject card = null;
	JSONObject log = null;
	boolean isSep = false;
	JSONObject entity = null;

	public RoomItem(JSONObject json, boolean isSep) {

		this.isSep = isSep;
		entity = json;
		if (json != null) {
			Log.d("", "" + entity);
			course = entity;
			card = entity;
		}
	}

	public void setJson(JSONObject json, boolean isSep) {

		this.isSep = isSep;

		entity = json;
		// A null json clears entity but leaves card and course pointing at the previous object.
		if (json != null) {

			card = json;
			course = json;
		}
	}

	public JSONObject getEntity() {
		return entity;

	}

	public String getStringByName(String key) {
		String ret = "";
		try {
			ret = entity.getString(key);
		} catch (Exception e) {
		}
		return ret;
	}

	public Integer getIntByName(String key) {
		Integer ret = null;
		try {
			// Reads the value as a string and parses it, so "12" gives 12, while "abc" or a
			// missing key gives null.
			ret = Integer.parseInt(entity.getString(key));
		} catch (Exception e) {
		}
		return ret;
	}

	public Long getLongByName(String key) {
		Long ret = null;
		try {
			ret = Long.parseLong(entity.getString(key));
		} catch (Exception e) {
		}
		return ret;
	}

	public String getDateStringByName(String key, String fmt) {
		String ret = "";
		try {
			// The stored value is in seconds and is scaled to milliseconds, so 90 becomes 90000. A
			// missing key unboxes null, throws, and yields "".
			long startTime_ms = getLongByName(key) * 1000l;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startTime_ms);
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			return (sdf.format(calendar.getTime()));

		} catch (Exception e) {
		}
		return ret;
	}

	public String getCourseStringByName(String key) {
		String ret = "";
		try {
			ret = course.getString(key);
		} catch (Exception e) {
		}
		return ret;
	}

	public int getCardType() {
		int ret = 0;
		try {
			ret = ResponUtil.getCardTypeNumber(card.getString("cardno"));
		} catch (Exception e) {
		}
		return ret;
	}

	public String getAttendNumber() {
		String ret = null;
		try {
			ret = ResponUtil.getJsonStringByName(card, "cardno");
		} catch (Exception e) {
		}
		return ret;
	}

	public String getCardId() {
		String ret = null;
		try {
			ret = ResponUtil.getJsonStringByName(card, "cardid");
		} catch (Exception e) {
		}
		return ret;
	}

	private static void debug(String str) {
		if (SharedData.DEBUG) {
			Log.d("Respon RoomItem", str);
		}
	}

	/**
	 * Reads from card, which holds the same object as entity.
	 */
	public String getLogStringByName(String key) {
		String ret = "";
		try {
			ret = ResponUtil.getJsonStringByName(card, key);
		} catch (Exception e) {
		}
		return ret;
	}

	public String getIconURL() {
		String ret = "";
		try {
			ret = ResponUtil.getJsonStringByName(card, "iconurl");
		} catch (Exception e) {
		}
		return ret;

	}

	public String getCardID() {
		String ret = "";
		try {
			// JSON keys are case-sensitive, so "cardId" is a different key from "cardid" in
			// getCardId. This method also returns "" rather than null on failure.
			ret = ResponUtil.getJsonStringByName(card, "cardId");
		} catch (Exception e) {
		}
		return ret;
	}

	public String getAttNum() {
		String ret = "";
		try {
			ret = ResponUtil.getJsonStringByName(card, "att_num");
		} catch (Exception e) {
		}
		return ret;
	}

}
