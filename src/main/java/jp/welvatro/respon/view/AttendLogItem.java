/*
 * Wraps one JSON record of an attendance-log entry and gives typed lookups that catch their own
 * failures. Strings fall back to "", parsed numbers to null, and counts and card types to 0. The
 * constructor pulls the course, questions, role, answers and log sub-values out once, and the
 * getters read those cached references. isSep marks the item as a list separator row rather than
 * an entry, and the adapter reads it directly.
 */
package jp.welvatro.respon.view;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendLogItem {

	JSONObject entity = null;
	JSONObject questions =null;
	JSONArray role = null;
	JSONArray answers = null;
	JSONObject course = null;
	JSONObject log = null;
	boolean isSep;

	/**
	 * A sub-value is read only when its key exists and is not JSON null. A value of the wrong type
	 * throws inside the try and leaves the field null. A null entity leaves every field null, and
	 * the getters then return their fallbacks.
	 */
	public AttendLogItem(JSONObject entity,boolean isSep){

		this.isSep = isSep;
		this.entity = entity;
		if(this.entity != null){
			Log.d("",""+this.entity);
			if(this.entity.has("course")&&!this.entity.isNull("course")){
				try {course = this.entity.getJSONObject("course");}catch(Exception e){}
			};

			if(this.entity.has("questions")&&!this.entity.isNull("questions")){
				try {questions = this.entity.getJSONObject("questions");}catch(Exception e){}
			};

			if(this.entity.has("role")&&!this.entity.isNull("role")){
				try {role = this.entity.getJSONArray("role");}catch(Exception e){}
			};				

			if(this.entity.has("answers")&&!this.entity.isNull("answers")){
				try {answers = this.entity.getJSONArray("answers");}catch(Exception e){}
			};

			if(this.entity.has("log")&&!this.entity.isNull("log")){
				try {log = this.entity.getJSONObject("log");}catch(Exception e){}
			};

		}
	}

	public JSONObject getEntity(){return entity;}

	public String getStringByName(String name){
		try {
			return entity.getString(name);
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Reads the value as a string and then parses it, so numeric JSON values and numeric strings
	 * both work. A missing key, non-numeric text or a null entity yields null.
	 */
	public Integer getIntByName(String name){
		try {
			return Integer.parseInt(entity.getString(name));
		}catch(Exception e){
			return null;
		}

	}

	public Long getLongByName(String name){
		try {
			return Long.parseLong(entity.getString(name));
		}catch(Exception e){
			return null;
		}
	}

	public String getDateStringByName(String name,String format){
		try {
			// The field holds seconds. A null from getLongByName fails on unboxing and is caught,
			// so a missing or bad value gives "". For example, 1000000000 becomes 1000000000000 ms
			// before it is formatted in the default time zone and locale.
			long ts = this.getLongByName(name)*1000;

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(ts);
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			String date = sdf.format(calendar.getTime());
			return date;
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Counts the named array inside the log sub-object. A null log, an absent key or a non-array
	 * value all give 0.
	 */
	public int countLogArraySizeByName(String name){
		try {
			JSONArray jsonArry = log.getJSONArray(name);
			if(jsonArry != null)return jsonArry.length();
			return 0;
		}catch(Exception e){
			return 0;
		}
	}

	public boolean checkAuthPlayer(){
		return ResponUtil.checkAuthPlayer(entity);
	}

	public String getCourseStringByName(String name){
		try {
			return course.getString(name);
		}catch(Exception e){
			return "";
		}
	}

	public String getLogStringByName(String name){
		try {
			return log.getString(name);
		}catch(Exception e){
			return "";
		}
	}

	public String getEntityStringByName(String name){
		try {
			return entity.getString(name);
		}catch(Exception e){
			return "";
		}
	}

	public int getAnswerCount(){
		int r = 0;
		if(answers != null)r = answers.length();
		return r;
	}

	/**
	 * Maps attend_number to a card type through ResponUtil and folds type 7 into 1. getCardType2
	 * does the same without folding, and getCardTypeC reads qtype instead. Any failure gives 0.
	 */
	public int getCardType(){
		int ret = 0;
		try {
			String qtype = entity.getString("attend_number");
			ret = ResponUtil.getCardTypeNumber(qtype);
			if(ret == 7){
				//通常の出欠として扱う
				ret = 1;
			}
		}catch(Exception e){}
		return ret;
	}

	public int getCardTypeC() {
        try {
            String qtype = entity.getString("qtype");
            return ResponUtil.getCardTypeC(qtype);
        } catch (Exception e) {

        }
	    return 0;
	}

	public int getCardType2(){
        try {
            String qtype = entity.getString("attend_number");
            return ResponUtil.getCardTypeNumber(qtype);
        } catch (Exception e) {

        }
	    return 0;
	}

	/**
	 * Returns true as soon as any role entry equals "teacher". A null role array throws inside the
	 * try and gives false, as does a non-string entry.
	 */
	public boolean isTrial(){
        try {
            for (int i = 0; i< role.length(); i++) {
                String role_item = role.getString(i);
                if(role_item.equals("teacher")){
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
	}

	
    private static void debug(String string) {
        if (SharedData.DEBUG)
            Log.d("Respon AttendLogItem", string);
    }
}
