package com.solmeto.thormobile.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solmeto.thormobile.R;

/**
 * Posts the app's notifications.
 */
public class NotificationHelper {

    /**
     * Posts a notification on the channel with the given number (created on first use). A
     * notification with the same id replaces the previous one. The action button is added only
     * when a pending intent is given.
     */
    public static void showNotification(Context context, int icon, String title, String message,
                                        int channelId, int notificationId,
                                        PendingIntent pendingIntent, String actionTitle) {
        String channel = String.valueOf(channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    channel, context.getString(R.string.notification_channel_deviceManagement),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);

        if (pendingIntent != null) {
            builder.addAction(0, actionTitle, pendingIntent);
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
