/*
 * Posts the app's notifications. showNotification makes sure the push channel exists on Android O
 * and later and writes the notification id into the tap intent. It then wraps that intent in a
 * PendingIntent keyed by the id and posts it through NotificationManager under the same id.
 * isAtLeastT tells whether the notification permission check applies on this device.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelvovan.beepay.R;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Platform helpers: the API level checks and the app's notifications.
 */
public final class NotificationUtils {
    public static final Logger2 LOG = LoggerFactory.getLogger(NotificationUtils.class);
    /** The extra that tells SplashActivity which notification to cancel. */
    public static final String EXTRA_NOTIFY_ID = "com.pelvovan.beepay.notifyId";

    /** Android 13 (T) or later: posting notifications needs the POST_NOTIFICATIONS permission. */
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Posts a notification under notifyId whose tap starts the intent (which gets the id as
     * EXTRA_NOTIFY_ID), on the push channel (made on first use).
     */
    public static void showNotification(Context context, String title, String message, int notifyId, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.push_channel_id);
        // Channels exist only from API 26 on. Creating the channel only when it is missing leaves
        // an existing one as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // The extra is added before the PendingIntent is built, so the started activity can read
        // which notification it came from.
        intent.putExtra(EXTRA_NOTIFY_ID, notifyId);
        // Using notifyId as the request code keeps PendingIntents for different ids apart.
        // FLAG_UPDATE_CURRENT lets a repeat post with the same id replace the extras.
        // FLAG_IMMUTABLE states the mutability that Android 12 and later require.
        PendingIntent pending = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending);
        // Posting again with the same id replaces the notification on screen instead of adding a
        // second one.
        manager.notify(notifyId, builder.build());
        LOG.debug(notifyId, "notification posted: {}");
    }
}
