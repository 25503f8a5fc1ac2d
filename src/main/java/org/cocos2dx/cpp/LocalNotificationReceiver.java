/*
 * Posts a notification when a broadcast arrives, taking its id and text from the intent's extras
 * and using the app's label as the title.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// ローカル通知の表示
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0, and a later notify with the same id replaces the
        // notification already shown.
        int notificationId = intent.getIntExtra("notification_id", 0);
        String message = intent.getStringExtra("message");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before the notification is built, since on Android 8 and later a
        // notification is shown only on an existing channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .build();
        manager.notify(notificationId, notification);
    }
}
