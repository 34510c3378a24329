package jp.welvatro.respon.common;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A WebSocket client on OkHttp: connect() opens the socket to the URI with the given extra headers,
 * send() sends one text frame, disconnect() closes it. The Listener hears of it on the main thread.
 */
public class WebSocketClient {

	public interface Listener {
		void onConnect();
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
	}

	private static final OkHttpClient CLIENT = new OkHttpClient();

	private final URI mURI;
	private final Listener mListener;
	private final List<NameValuePair2> mExtraHeaders;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private WebSocket mSocket = null;

	public WebSocketClient(URI uri, Listener listener, List<NameValuePair2> extraHeaders) {
		mURI = uri;
		mListener = listener;
		mExtraHeaders = extraHeaders;
	}

	public void connect() {
		Request.Builder builder = new Request.Builder().url(mURI.toString());
		if (mExtraHeaders != null) {
			for (NameValuePair2 pair : mExtraHeaders) {
				if (pair.getValue() != null) builder.header(pair.getName(), pair.getValue());
			}
		}
		mSocket = CLIENT.newWebSocket(builder.build(), new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				mHandler.post(mListener::onConnect);
			}

			@Override
			public void onMessage(WebSocket webSocket, final String text) {
				mHandler.post(() -> mListener.onMessage(text));
			}

			@Override
			public void onMessage(WebSocket webSocket, final ByteString bytes) {
				final byte[] data = bytes.toByteArray();
				mHandler.post(() -> mListener.onMessage(data));
			}

			@Override
			public void onClosing(WebSocket webSocket, int code, String reason) {
				webSocket.close(code, null);
			}

			@Override
			public void onClosed(WebSocket webSocket, final int code, final String reason) {
				mHandler.post(() -> mListener.onDisconnect(code, reason));
			}

			@Override
			public void onFailure(WebSocket webSocket, final Throwable t, Response response) {
				final Exception e = (t instanceof Exception) ? (Exception) t : new Exception(t);
				mHandler.post(() -> mListener.onError(e));
			}
		});
	}

	public void send(String text) {
		if (mSocket != null) mSocket.send(text);
	}

	public void disconnect() {
		if (mSocket != null) mSocket.close(1000, "");
	}
}
