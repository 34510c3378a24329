/*
 * Runs as a WorkManager task that posts the same tap-to-open TabActivity notification as
 * LocalNotificationReceiver, reading the title and message from the work's input data. It posts
 * under ID 1, the same value as LocalNotificationReceiver.NOTIFICATION_ID, so notifications from
 * either path replace each other. Nothing is posted while the app is on top.
 */
package jp.welvatro.respon.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;

/**
 * ローカル通知を表示するWorker
 */
public class LocalNotificationWorker extends Worker {

    ResponApp APP = null;
    private static final String TAG = "LocalNotificationWorker";

    public LocalNotificationWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "LocalNotificationWorker!!!" );
        try {
            Context context = getApplicationContext();
            APP = (ResponApp) context.getApplicationContext();

            // Title and message come with the work request, so a restarted process still has them.
            String title = getInputData().getString("title");
            // The keys are title and message. A missing key yields null here, because no
            // empty-string default is applied as in the receiver.
            String msg = getInputData().getString("message");
            Log.d(TAG, "onReceive "+"title="+ title + " msg=" + msg);

            if (null != APP && !APP.isAppOnTop()) {

                //NotificationManagerオブジェクトを取得
                NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

                PendingIntent pendingIntent;

                //処理実行のインテントを設定
                Intent sendIntent = new Intent(context, TabActivity.class);
                // Request code 0 means every notification shares this immutable PendingIntent.
                pendingIntent = PendingIntent.getActivity(context, 0, sendIntent, PendingIntent.FLAG_IMMUTABLE);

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
                manager.notify(1, builder.build());

            } else {
                Log.d("", "onReceive task is forground.");
            }

            // Success is returned whether or not a notification was posted, so skipped work is not
            // retried.
            return ListenableWorker.Result.success();
        } catch (Throwable throwable) {
            Log.e(TAG,"Error applying blur", throwable);
            return ListenableWorker.Result.failure();
        }
    }
}
