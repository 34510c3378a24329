/*
 * Posts a notification when a broadcast arrives, unless the app reports that it is in the
 * foreground. onReceive reads the title and msg extras, builds a notification on channel respon_01
 * that opens TabActivity when tapped, and posts it under NOTIFICATION_ID. Each new notification
 * therefore replaces the previous one with that ID. The two API-level branches differ only in that
 * the pre-26 branch adds default lights, sound and vibration.
 */
package jp.welvatro.respon.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;

/**
 * broadcast reception processing
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    ResponApp APP = null;
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        debug("onReceive start");

        // The cast requires the application class to be ResponApp; any other class throws
        // ClassCastException here.
        APP = (ResponApp) context.getApplicationContext();

        if(null == APP){
            debug("onReceive task is forground.");
            return;
        }

        // While the app is on top the broadcast is dropped, not deferred.
        if(APP.isAppOnTop()){
            debug("onReceive task is forground.");
            return;
        }

        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");

        // Missing extras become empty strings, so the title and text are never null. Two empty
        // values still give a ticker of one space.
        title = (title == null ? "" : title);
        msg   = (msg == null   ? "" : msg);

        debug("onReceive "+"title="+ title + " msg=" + msg);
        //NotificationManagerオブジェクトを取得
        NotificationManager manager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent;

        //処理実行のインテントを設定
        Intent sendIntent = new Intent(context, TabActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and updates its extras.
        pendingIntent = PendingIntent.getActivity(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "respon_01")
                    .setSmallIcon(R.drawable.ic_notification)
                    //ステータスバーに表示されるアイコン(Bitmpapグラフィック)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker(msg)
                    .setTicker(title + " " + msg)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());

            //通知の実行
            manager.notify(NOTIFICATION_ID, builder.build());

        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "respon_01")
                    .setSmallIcon(R.drawable.ic_notification)
                    //ステータスバーに表示されるアイコン(Bitmpapグラフィック)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker(msg)
                    .setTicker(title + " " + msg)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setAutoCancel(true);

            //通知時のライト、音、バイブレートを設定(デフォルト)
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            builder.setWhen(System.currentTimeMillis());

            //ペンディングインテントを設定
            builder.setContentIntent(pendingIntent);

            //通知の実行
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * デバッグログの出力
     * @param msg
     */
    private void debug(String msg){
        // Output depends on SharedData.DEBUG.
        if(SharedData.DEBUG){
            Log.d("Respon LocalNotif",msg);
        }
    }
}
