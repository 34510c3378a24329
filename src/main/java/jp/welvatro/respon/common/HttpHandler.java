package jp.welvatro.respon.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the one message an HttpTask sends when it ends (keys http_success, http_response,
 * http_response_cookies, http_status) and hands the response text on to onCompleted or onFailed,
 * on the main thread.
 */
public abstract class HttpHandler extends Handler {

	public HttpHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle.getBoolean("http_success", false)) {
			onCompleted(bundle.getString("http_response"));
		} else {
			onFailed(bundle.getString("http_response"));
		}
	}

	public abstract void onCompleted(String body);

	public abstract void onFailed(String error);
}
