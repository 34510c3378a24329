/*
 * Implements an OkHttp WebSocket listener whose callbacks only write debug logs with an empty tag.
 * None of the callbacks replies, sends or closes the socket.
 */
package jp.welvatro.respon.common;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * WebSocketリスナー
 */
public class OkHttpWebSocketListener extends WebSocketListener  {

    /**
     * 1000 is the WebSocket status code for a normal closure.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;

    String sendParam = "";

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Log.d("","&&&&&&&&&&&&&&& connect....");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.d("","&&&&&&&&&&&&&&& message...."+ text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are logged without their content.
        Log.d("","&&&&&&&&&&&&&&& message....byte...");
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d("","&&&&&&&&&&&&&&& close....");
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.d("","&&&&&&&&&&&&&&& failure....");
    }

    public void setSendParam (String param){
        sendParam = param;
    }
}
