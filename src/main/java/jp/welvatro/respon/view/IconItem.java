/*
 * Models one list entry in either of two forms: an icon with an id, title, resource path and
 * optional bitmap, or a JSON entity row with optional nested course and log objects. The JSON
 * getters wrap each lookup in a try block. They return an empty string, null or 0 when the entity
 * or key is missing or the value cannot be parsed.
 */
package jp.welvatro.respon.view;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONObject;

public class IconItem {
	int resId = 0;
	boolean isSep = false;
	JSONObject entity = null;
	JSONObject course = null;
	JSONObject log = null;

	long itemID;				// APK内アイコンリソース用
	String itemTitle;			// タイトル
	String itemPath;			// APK内アイコンリソースへのアクセス用
	Bitmap itemBMP;				// ユーザ登録アイコン(マイアイコン)用

	public IconItem(long id, String title, String path) {
		itemID = id;
		itemTitle = title;
		itemPath = path;
		itemBMP =  null;

	}
	public IconItem(long id, String title, String path, Bitmap bmp) {
		itemID = id;
		itemTitle = title;
		itemPath = path;
		itemBMP =  bmp;

	}

	/** 実データ用セパレータ追加 */
	public IconItem(JSONObject obj, boolean sep) {
		itemTitle = "";
		itemPath = "";
		itemBMP = null;
		itemID = 0L;
		isSep = sep;
		entity = obj;

		if(entity != null) {
			// A course or log that is missing, null or not an object leaves the field null, so the
			// matching getter then returns an empty string.
			if(entity.has("course")) if(!entity.isNull("course")) try { course = entity.getJSONObject("course"); } catch(Exception excep) {}
			if(entity.has("log")) if(!entity.isNull("log")) try { log = entity.getJSONObject("log"); } catch(Exception excep) {}
		}
	}
	public IconItem(JSONObject obj, int resid, boolean sep) {
		this(obj, sep);
		// A non-zero resId makes IconListviewAdapter use this layout for the item's row instead of
		// its own.
		resId = resid;
	}

	public int getResourceId() { return resId; }

	public JSONObject getEntity() {
		return this.entity;
	}

	public String getStringByName(String name) {
		try {
			return entity.getString(name);
		}
		catch(Exception e) {
			return "";
		}
	}

	/** int型項目値取得 */
	public Integer getIntByName(String name) {
		try {
			// The value is read as a string and then parsed, so both the string "42" and the
			// number 42 give 42.
			return Integer.parseInt(entity.getString(name));
		}
		catch(Exception e) {
			return null;
		}
	}

	/** long型項目値取得 */
	public Long getLongByName(String name) {
		try {
			return Long.parseLong(entity.getString(name));
		}
		catch(Exception e) {
			return null;
		}
	}

	/** date型(long値で格納されている)の項目値取得 */
	public String getDateStringByName(String name, String format) {
		try {
			// The stored value is in seconds, so 1700 becomes 1,700,000 ms before it is formatted
			// in the default time zone. A missing value makes the unboxing throw, and the catch
			// turns that into an empty string.
			long s = getLongByName(name) * 1000L;

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(s);
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(calendar.getTime());
		}
		catch(Exception excep) {

			debug("getDateStringByName e=" + excep);
			return "";
		}
	}

	/** 授業・科目名称等別ソースから取得 */
	public String getCourseStringByName(String name) {
		try {
			return course.getString(name);
		}
		catch(Exception e) {
			return "";
		}
	}

	/** 別ソースから取得 */
	public String getLogStringByName(String name) {
		try {
			return log.getString(name);
		}
		catch(Exception e) {
			return "";
		}
	}

	public JSONObject getLog() {
		return log;
	}

	/** 学事番号からカードタイプを数値で得る */
	public int getCardType() {
		try {
			// Returns 0 when the entity or its attend_number is unavailable.
			return ResponUtil.getCardTypeNumber(entity.getString("attend_number"));
		}
		catch(Exception excep) { }
		return 0;
	}

	public String getAttendNumber(){
		String retStr = null;
		try {
			// Returns null only if the helper throws; otherwise whatever the helper returns is
			// passed through.
			retStr = ResponUtil.getJsonStringByName(entity, "attend_number");
		}
		catch(Exception e) { }
		return retStr;
	}
	public String getCardId(){
		String retStr = null;
		try {
			retStr = ResponUtil.getJsonStringByName(entity, "cardId");
		}
		catch(Exception e) { }
		return retStr;
	}

	// マイアイコン用メソッド

	public long getID() { return itemID; }
	public String getPathName() { return itemPath; }
	public Bitmap getBMP() { return itemBMP; }


	/** デバッグメッセージ出力 */
	private static void debug(String msg){
		if(SharedData.DEBUG){
			Log.d("Respon IconItem", msg);
		}
	}
}
