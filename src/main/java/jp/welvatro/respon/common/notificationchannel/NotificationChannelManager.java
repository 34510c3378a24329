/*
 * Create registers one notification channel whose name and description come from string resources,
 * with default importance, vibration and green lights on, and full content shown on the lock
 * screen. NotificationChannel exists only from API level 26. Re-creating a channel whose id
 * already exists updates only its name and description, not these settings.
 */
package jp.welvatro.respon.common.notificationchannel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

public class NotificationChannelManager {

    /**
     * 通知チャンネルを初期化する
     */

    public final static String NOTIFICATION_CHANNELID_01 = "respon_01";

    public static void Create(Context _ctx, String channelId, int resIdName, int resIdDescritpion) {
        String name = _ctx.getString(resIdName);
        String description = _ctx.getString(resIdDescritpion);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);

        channel.enableVibration(true);
        channel.canShowBadge();
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);

        // Notification時のロック画面での表示方法の設定
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // NotificationChannel をInstallする
        NotificationManager manager = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

    }
}
