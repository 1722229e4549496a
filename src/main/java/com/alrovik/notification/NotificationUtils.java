/*
 * Posts high-priority notifications on a single channel, each opening a given Intent when tapped,
 * and tells whether the app's package runs in a foreground process. The string id passed to
 * showNotificationMessage becomes both the notification id and the PendingIntent request code.
 */
package com.alrovik.notification;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alrovik.R;

import java.util.List;

public class NotificationUtils {
    private static final String CHANNEL_ID = "orders";
    private final Context context;

    public NotificationUtils(Context context) {
        // The application context is kept so the helper never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public void showNotificationMessage(String id, String title, String message, String created, Intent intent) {
        // A non-numeric id makes parseInt throw NumberFormatException before anything is shown;
        // the same id again replaces the earlier notification.
        int notificationId = Integer.parseInt(id);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Calling this for every notification is fine: an existing channel with the same id is
        // kept with only its name updated, and the compat class ignores channels below API 26.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_HIGH).setName(context.getString(R.string.app_name)).build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT with the id as request code means a repeated id refreshes its
        // PendingIntent's extras while different ids keep separate intents; FLAG_IMMUTABLE states
        // the mutability newer Android requires.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        manager.notify(notificationId, builder.build());
    }

    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager or no process list, the app counts as being in the background.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || process.pkgList == null)
                continue;
            for (String pkg : process.pkgList) {
                if (pkg.equals(context.getPackageName())) return false;
            }
        }
        return true;
    }
}
