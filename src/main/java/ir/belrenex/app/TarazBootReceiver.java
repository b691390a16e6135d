/*
 * After boot, re-schedules every stored alarm whose time is still ahead. If a volatility config is
 * saved, it also restarts the volatility check for thirty minutes from now.
 */
package ir.belrenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class TarazBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            // Any other action is ignored.
            if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
            JSONArray arr = TarazBridge.loadAlarms(ctx);
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject a = arr.getJSONObject(i);
                long epoch = a.optLong("epochMs", 0);
                int rc = a.optInt("requestCode", 0);
                String title = a.optString("title", "تراز مانی");
                String body = a.optString("body", "");
                // Past alarms and entries with request code 0 are skipped, not removed. A
                // non-object entry throws and ends the whole pass, including the volatility step.
                if (epoch > now && rc != 0) TarazBridge.scheduleExact(ctx, epoch, rc, title, body);
            }
            // نگهبان نوسان (اگر آستانه ست شده بود) — reboot نگهبان را پاک می‌کند
            if (TarazBridge.volPrefs(ctx).getString(TarazBridge.VOL_KEY, "").length() > 0)
                TarazBridge.scheduleVolatilityCheck(ctx, now + TarazBridge.VOL_INTERVAL_MS);
        } catch (Throwable t) { try { Log.w("TarazBridge", "boot-alarms err " + t.getClass().getSimpleName()); } catch (Throwable t2) {} }
    }
}
