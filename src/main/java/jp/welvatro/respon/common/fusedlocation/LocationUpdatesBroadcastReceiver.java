/*
 * Register creates a receiver bound to the application's LocalBroadcastManager for one action.
 * SendBroadcast posts a Location under the "location" extra on that action, and onReceive unpacks
 * it and hands it to the listener. These broadcasts stay inside the process and are delivered
 * asynchronously on the main thread. Each Register call adds another receiver, so every live
 * listener gets each location until Unregister is called on it.
 */
package jp.welvatro.respon.common.fusedlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Relays location updates through LocalBroadcastManager to a registered listener.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {


    private static final String TAG = "LUBroadcastReceiver";

    //位置情報の更新を通知する intent の action 名
    private final static String ACTION_PROCESS_UPDATES ="jp.welvatro.respon.fused.android.action.PROCESS_UPDATES";

    private LocalBroadcastManager mManager;
    private LUBroadcastListener mListener;

    public interface LUBroadcastListener {
        //ロケーションの更新をここで通知することにする
        public void onEventInvoked(Location _loc);
    }

    /**
     * The constructor is private so instances are made only through Register. Registration happens
     * right here, so an instance receives broadcasts as soon as it exists.
     */
    private LocationUpdatesBroadcastReceiver(Context _ctx, LUBroadcastListener _l) {

        mListener = _l;
        mManager = LocalBroadcastManager.getInstance(_ctx.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PROCESS_UPDATES);
        mManager.registerReceiver(this, filter);
    }

    public static LocationUpdatesBroadcastReceiver Register(Context _ctx, LUBroadcastListener _l) {
        return new LocationUpdatesBroadcastReceiver(_ctx, _l);
    }

    public void Unregister() {
        mManager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context _ctx, Intent _intent) {
        if (_intent == null) return;

        // Intents for other actions are ignored; the listener gets whatever object is stored under
        // "location".
        if (ACTION_PROCESS_UPDATES.equals(_intent.getAction())) {
            Location location = (Location)_intent.getExtras().get("location");
            mListener.onEventInvoked(location);
        }
    }

    public static void SendBroadcast(Context _ctx, Location location) {
        Intent intent = new Intent(ACTION_PROCESS_UPDATES);
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(_ctx.getApplicationContext()).sendBroadcast(intent);
    }

}
