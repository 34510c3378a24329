package jp.welvatro.respon.common;

import org.json.JSONObject;

public class Interfaces {

	/**
	 * Progress and result of a log sync run by ResponApp: onStatus for each step, then one
	 * onCompleted or onFailed. All three are called on the main thread.
	 */
	public interface NetworkCallbackListener {
		void onCompleted(JSONObject json);

		void onFailed(String message);

		void onStatus(String status);
	}
}
