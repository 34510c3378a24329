/*
 * Wraps one JSON record and pulls out its nested "course" and "log" objects once, at construction.
 * The getters read fields by name and turn a missing key, a null entity or a parse failure into a
 * fallback value instead of an exception. The fallbacks are an empty string for text, null for
 * numbers and the ResponUtil-backed fields, and 0 for the card type.
 */
package jp.welvatro.respon.view;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONObject;

public class AdminCardItem {
    boolean isSep = false;
    int resId = 0;

    JSONObject course = null;
    JSONObject entity = null;
    JSONObject log    = null;

    public AdminCardItem(JSONObject _entity, boolean _isSep) {
        isSep = _isSep;

        entity = _entity;
        if (entity !=null){
            // A missing or JSON-null course or log leaves the field null, and a value that is not
            // an object is silently ignored; the course and log getters then return an empty
            // string and getLog returns null.
            if (entity.has("course") && !entity.isNull("course")){
                try {
                    course = entity.getJSONObject("course");
                }catch (Exception e){}

            }

            if (entity.has("log") && !entity.isNull("log")) {
                try {
                    log = entity.getJSONObject("log");
                } catch (Exception e) {
                }
            }
        }
    }

    public AdminCardItem(JSONObject _entity, int _resId, boolean _isSep) {
        this(_entity, _isSep);
        resId = _resId;
    }

    public int getResourceId() { return resId; }

    public JSONObject getEntity(){ return entity; }

    public String getStringByName(String _name) {
        try {
            // getString also turns numbers and booleans into text, so a numeric field 42 yields
            // "42".
            return entity.getString(_name);
        }catch (Exception e){
            return "";
        }
    }

    public Integer getIntByName(String _name) {
        try {
            // Reads the value as text and then parses it, so both 42 and "42" give 42, while "4.2"
            // or a missing key give null.
            return Integer.parseInt(entity.getString(_name));
        }catch (Exception e){
            return null;
        }
    }
    public Long getLongByName(String _name) {
        try {
            return Long.parseLong(entity.getString(_name));
        }catch (Exception e){
            return null;
        }
    }

    public String getDateStringByName(String _name, String _format){
        try {
            // The field holds seconds, so a value of 90 becomes 90000 ms. A missing or unparsable
            // value gives null; unboxing it throws, the exception is caught, and an empty string
            // is returned. Formatting uses the device's default time zone and locale.
            Long sqlTime = getLongByName(_name);
            long millis =  sqlTime * 1000;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);

            SimpleDateFormat sdf = new SimpleDateFormat(_format);
            return sdf.format(cal.getTime());

        }catch (Exception e){
            debug("getDateStringByName e=" + e);
            return "";
        }
    }


    public String getCourseStringByName(String _name) {
        try {
            return course.getString(_name);
        }catch (Exception e){
            return "";
        }
    }
    public String getLogStringByName(String _name) {
        try {
            return log.getString(_name);
        }catch (Exception e){
            return "";
        }
    }
    public JSONObject getLog(){
        return log;
    }

    public int getCardType(){
        try {
            // Any failure, including a null entity or a missing attend_number, yields 0.
            return ResponUtil.getCardTypeNumber(entity.getString("attend_number"));

        } catch (Exception e){
            return 0;
        }
    }

    public String getAttendNumber(){
        try {
            return ResponUtil.getJsonStringByName(entity, "attend_number");
        } catch (Exception e){
            return null;
        }
    }

    public String getAttendCardTypeC(){
        try {
            return ResponUtil.getJsonStringByName(entity, "qtype");
        } catch (Exception e){
            return null;
        }
    }

    public String getCardId(){
        try {
            return ResponUtil.getJsonStringByName(entity, "cardId");
        } catch (Exception e){
            return null;
        }
    }

    private static void debug(String message) {
        if (SharedData.DEBUG)
            Log.d("Respon AdminCardItem", message);
    }

}
