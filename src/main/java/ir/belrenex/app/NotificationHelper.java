/*
 * Posts the app's plain notifications: the page's notices through show and due reminders through
 * showOpen. Both use the "taraz" channel and the launcher icon that TarazBridge.notifyUserActions
 * uses, post under the id they are given, and open MainActivity when tapped; showOpen passes its
 * target on as the start URL's open parameter, through TarazBridge.contentPending.
 */
package ir.belrenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** نوتیفیکیشن ساده: پیام صفحه و یادآور زمان‌بندی‌شده. */
public final class NotificationHelper {
    private NotificationHelper() {}

    public static void show(Context ctx, String title, String body, int id) {
        showOpen(ctx, title, body, id, "");
    }

    public static void showOpen(Context ctx, String title, String body, int id, String open) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("taraz") == null) {
            nm.createNotificationChannel(new NotificationChannel(
                "taraz", "تراز مانی", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, "taraz")
            : new Notification.Builder(ctx);
        int icon = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
        nb.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(TarazBridge.contentPending(ctx, id, open));
        nm.notify(id, nb.build());
    }
}
