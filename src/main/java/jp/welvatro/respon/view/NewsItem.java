/*
 * Wraps one news entry JSON object for the list adapter, pulling the nested course and card
 * objects out once in the constructor so the typed getters can read them without repeated lookups.
 * Every getter catches its own exceptions and returns a fallback (empty string, null or 0), so a
 * missing or malformed field never throws to the caller. isSep marks an entry that the adapter
 * draws as a section separator row instead of a news row.
 */
package jp.welvatro.respon.view;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONObject;

public class NewsItem {
	JSONObject entity;

	boolean isSep;
	JSONObject entity2;

	JSONObject course = null;
	JSONObject card = null;
	JSONObject log = null;

	public NewsItem(JSONObject entity, JSONObject entity2, boolean isSep) {
		this.isSep = isSep;
		this.entity = entity;
		this.entity2 = entity2;

		// A null entity leaves course and card null, and their getters then fall back through
		// their catch blocks.
		if (entity != null) {
			try {
				// Checking has and then isNull means that both an absent key and a JSON null leave
				// the field null instead of throwing.
				if (entity.has("course")) {
					if (!this.entity.isNull("course")) {
						course = this.entity
								.getJSONObject("course");
					}
				}
			} catch (Exception e) {
			}
			try {
				if (entity.has("card")) {
					if (!this.entity.isNull("card")) {
						card = this.entity
								.getJSONObject("card");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public JSONObject getEntity() {
		return entity;
	}

	public String getStringByName(String name) {
		try {
			return entity.getString(name);
		} catch (Exception e) {
		}
		return "";
	}

	public Integer getIntByName(String name) {
		try {
			// getString also turns a JSON number into text, so both "12" and 12 parse to 12;
			// anything else yields null.
			return Integer.parseInt(entity.getString(name));
		} catch (Exception e) {
		}
		return null;
	}

	public Long getLongByName(String name) {
		try {
			return Long.parseLong(entity.getString(name));
		} catch (Exception e) {
		}
		return null;
	}

	public String getDateStringByName(String name, String dataStr) {
		String ret = "";
		try {
			// The stored value is treated as seconds and scaled to milliseconds, e.g. 1500 becomes
			// 1500000; a missing field unboxes null, throws here, and the method returns "".
			long value = getLongByName(name) * 1000L;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(value);
			SimpleDateFormat date_formatter = new SimpleDateFormat(dataStr);
			ret = date_formatter.format(c.getTime());
		} catch (Exception e) {
		}
		return ret;
	}

	public String getCourseStringByName(String name) {
		try {
			return course.getString(name);
		} catch (Exception e) {
		}
		return "";
	}
	
	public int getCardType() {
		try {
			return ResponUtil.getCardTypeNumber(card.getString("cardno"));
		} catch (Exception e) {
		}
		// 0 is returned when card is null or has no cardno, or when the conversion throws.
		return 0;		
	}
	
	public String getAttendNumber() {
		try {
			return ResponUtil.getJsonStringByName(
					card,
					"cardno");
		} catch (Exception e) {
		}
		return null;
	}
	
	public String getCardId() {
		try {
			return ResponUtil.getJsonStringByName(
					card,
					"cardid");
		} catch (Exception e) {
		}
		return null;
	}

/////// Debug Print ///////
	private static void debug(String str){
	    if(SharedData.DEBUG){
	        String tag = "Respon NewsItem";
	            Log.d(tag, str);
	    }
	}

	// Reads from the card object
	public String getLogStringByName(String name) {
		try {
			return ResponUtil.getJsonStringByName(card, name);
		} catch (Exception e) {
		}
		return "";
	}

}
