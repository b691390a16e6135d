/*
 * Background price watch. runCheck reads the config that TarazBridge.setVolatilityConfig keeps
 * under VOL_KEY (url, items with id and name, threshold in percent), fetches the url and compares
 * each item's price with its base price kept under VOL_BASE_KEY. A move that reaches the threshold
 * posts a notification, appends one JSON line to volatility-log.jsonl in the files folder (what
 * TarazBridge.readVolatilityLog reads) and becomes the new base; an item seen for the first time
 * only sets its base. VOL_LAST_KEY keeps the time of the last check. onReceive, reached through
 * the alarm that scheduleVolatilityCheck sets, runs the check off the main thread and sets the
 * next alarm while a config is kept.
 */
package ir.belrenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** نگهبان نوسان قیمت: بررسی دوره‌ای و اعلان جهش‌های بزرگ‌تر از آستانه. */
public class TarazVolatilityReceiver extends BroadcastReceiver {

    private static final int NOTIFY_ID = 77320;

    @Override public void onReceive(Context ctx, Intent intent) {
        final Context app = ctx.getApplicationContext();
        final PendingResult done = goAsync();
        Thread t = new Thread(new Runnable() { @Override public void run() {
            try {
                runCheck(app);
            } catch (Throwable e) { Log.w("TarazVolatility", "check err " + e.getClass().getSimpleName()); }
            // مانند job نگهدار، بررسی بعدی تا وقتی پیکربندی هست زمان‌بندی می‌شود.
            if (TarazBridge.volPrefs(app).getString(TarazBridge.VOL_KEY, "").length() > 0)
                TarazBridge.scheduleVolatilityCheck(app, System.currentTimeMillis() + TarazBridge.VOL_INTERVAL_MS);
            if (done != null) done.finish();
        } }, "taraz-volatility");
        t.start();
    }

    static void runCheck(Context ctx) throws Exception {
        SharedPreferences sp = TarazBridge.volPrefs(ctx);
        String raw = sp.getString(TarazBridge.VOL_KEY, "");
        if (raw.isEmpty()) return;
        JSONObject cfg = new JSONObject(raw);
        long now = System.currentTimeMillis();
        sp.edit().putLong(TarazBridge.VOL_LAST_KEY, now).apply();
        String body = TarazWidgetFetch.httpGet(cfg.optString("url", ""));
        if (body == null) return;
        JSONObject market = new JSONObject(body);
        JSONArray items = cfg.optJSONArray("items");
        // بدون آستانه (NaN) هیچ جهشی اعلان نمی‌شود.
        double threshold = cfg.optDouble("threshold");
        JSONObject base = new JSONObject(sp.getString(TarazBridge.VOL_BASE_KEY, "{}"));
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id", "");
            String name = item.optString("name", id);
            JSONObject q = TarazWidgetFetch.findQuote(market, id);
            double price = q == null ? 0 : q.optDouble("price", 0);
            if (!(price > 0)) continue;
            double prev = base.optDouble(id, 0);
            if (!(prev > 0)) { base.put(id, price); continue; }
            double pct = (price - prev) / prev * 100;
            if (Math.abs(pct) >= threshold) {
                NotificationHelper.showOpen(ctx, "نوسان قیمت " + name,
                    name + " " + (pct >= 0 ? "+" : "−") + TarazWidgetFetch.faNum(Math.abs(pct)) + "٪ · "
                        + TarazWidgetFetch.faNum(price), NOTIFY_ID + i, "market");
                JSONObject line = new JSONObject().put("t", now).put("id", id).put("name", name)
                    .put("price", price).put("base", prev).put("pct", pct);
                FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), "volatility-log.jsonl"), true);
                fos.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                fos.close();
                base.put(id, price);
            }
        }
        sp.edit().putString(TarazBridge.VOL_BASE_KEY, base.toString()).apply();
    }
}
