/*
 * Posts the due reminder from the alarm's extras, using a default title and body when either is
 * missing or blank, then removes that alarm from the stored list.
 */
package ir.belrenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** اعلان یادآورِ زمان‌بندی‌شده در موعد. */
public class TarazAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // خطاها بلعیده می‌شوند تا گیرنده کرش نکند.
        try {
        // The request code identifies the alarm for both the notification and its removal; it
        // defaults to 0 if absent.
        int rc = intent.getIntExtra("requestCode", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        if (title == null || title.trim().isEmpty()) title = "تراز مانی";
        if (body == null || body.trim().isEmpty()) body = "گزارش آماده است — برای دیدن، اپ را باز کن";
        try {
            // If posting fails, the error is only logged and the alarm is still removed.
            NotificationHelper.showOpen(ctx, title, body, rc, "reports");
        } catch (Throwable a) { Log.w("TarazBridge", "alarm notify fallback " + a.getClass().getSimpleName()); }
        TarazBridge.removeAlarm(ctx, rc);
        } catch (Throwable t) { try { Log.w("TarazBridge", "alarm err " + t.getClass().getSimpleName()); } catch (Throwable t2) {} }
    }
}
