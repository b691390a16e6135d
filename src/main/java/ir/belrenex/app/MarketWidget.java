/*
 * Shows up to eight market symbol rows on a home-screen widget, read from the WidgetStore cache,
 * and refreshes that cache from the network on demand. Both onUpdate and onReceive call push
 * first, so cached values appear at once. For the refresh or system update action, onReceive then
 * fetches the configured URL on a background thread, passes the parsed JSON to WidgetStore, and
 * posts push back to the main thread. push is static and rebuilds one RemoteViews for every placed
 * instance together, including both tap targets.
 */
package ir.belrenex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** ویجت بازار: هشت ردیف نماد از کش، با تازه‌سازی از شبکه. */
public class MarketWidget extends AppWidgetProvider {

    private static final int LAYOUT = R.layout.widget_market;
    private static final int ID_ROOT    = R.id.w_mkt_root;
    private static final int ID_REFRESH = R.id.w_mkt_refresh;

    /**
     * The three arrays are parallel: index i holds the name, price and change view of row i. push
     * takes its row count from NAME_IDS.length, so all three must stay the same length.
     */
    private static final int[] NAME_IDS   = {R.id.w_mkt_name1,   R.id.w_mkt_name2,   R.id.w_mkt_name3, R.id.w_mkt_name4, R.id.w_mkt_name5, R.id.w_mkt_name6, R.id.w_mkt_name7, R.id.w_mkt_name8};
    private static final int[] PRICE_IDS  = {R.id.w_mkt_price1,  R.id.w_mkt_price2,  R.id.w_mkt_price3, R.id.w_mkt_price4, R.id.w_mkt_price5, R.id.w_mkt_price6, R.id.w_mkt_price7, R.id.w_mkt_price8};
    private static final int[] CHANGE_IDS = {R.id.w_mkt_change1, R.id.w_mkt_change2, R.id.w_mkt_change3, R.id.w_mkt_change4, R.id.w_mkt_change5, R.id.w_mkt_change6, R.id.w_mkt_change7, R.id.w_mkt_change8};

    private static final int COLOR_UP   = 0xFF22C55E; // سبز
    private static final int COLOR_DOWN = 0xFFEF4444; // قرمز

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        push(ctx);
    }

    @Override public void onReceive(Context ctx, Intent in) {
        super.onReceive(ctx, in);
        // A null intent or action becomes an empty string, so the equals checks below never see
        // null.
        String action = (in != null && in.getAction() != null) ? in.getAction() : "";
        // تازه‌سازی دستی یا سیستمی: اول نمایش کش، بعد همگام‌سازی با شبکه.
        if (REFRESH.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // For the system update action, super.onReceive has already dispatched to onUpdate, so
            // push runs twice; it only redraws from the cache.
            push(ctx);
            final Context app = ctx.getApplicationContext();
            final JSONObject cfg = WidgetStore.marketCfg(app);
            // With no stored market config, the widget shows cached rows only and no fetch starts.
            if (cfg == null) return;
            Thread t = new Thread(new Runnable() { @Override public void run() {
                try {
                    String body = TarazWidgetFetch.httpGet(cfg.optString("url", ""));
                    if (body == null) return;
                    JSONObject j = new JSONObject(body);
                    WidgetStore.applyMarketPrices(app, j);
                    // Reached only after the store has taken the new prices, so this push reads
                    // fresh data. A null body or any parse or store error leaves the cached rows
                    // on screen.
                    new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { push(app); } });
                } catch (Throwable ignored) {}
            } }, "taraz-mkt-widget");
            t.setDaemon(true); t.start();
        }
    }

    public static void push(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr == null) return;
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, MarketWidget.class));
            if (ids == null || ids.length == 0) return;

            RemoteViews rv = new RemoteViews(ctx.getPackageName(), LAYOUT);
            JSONArray arr = WidgetStore.symbols(ctx);
            // Rows past the end of the array get placeholders. With three symbols, rows four to
            // eight show a dash for name and price and empty change text. A null array throws
            // inside the inner try and gives the same placeholders.
            for (int i = 0; i < NAME_IDS.length; i++) {
                JSONObject s = null;
                try { if (i < arr.length()) s = arr.optJSONObject(i); } catch (Throwable ignored) {}
                String name = "—", price = "—", change = "";
                int color = COLOR_UP;
                if (s != null) {
                    name   = s.optString("name", "—");
                    price  = s.optString("price", "—");
                    change = s.optString("change", "");
                    // A missing "up" flag counts as up, so only an explicit false turns the change
                    // text red.
                    if (!s.optBoolean("up", true)) color = COLOR_DOWN;
                }
                rv.setTextViewText(NAME_IDS[i], name);
                rv.setTextViewText(PRICE_IDS[i], price);
                rv.setTextViewText(CHANGE_IDS[i], change);
                rv.setTextColor(CHANGE_IDS[i], color);
            }

            Intent refresh = new Intent(ctx, MarketWidget.class);
            refresh.setAction(REFRESH);
            // The refresh button broadcasts REFRESH back to this provider, which onReceive
            // handles. Request codes 3 and 8 keep the two pending intents apart.
            rv.setOnClickPendingIntent(ID_REFRESH, PendingIntent.getBroadcast(ctx, 3, refresh, BalanceWidget.pendingFlags()));

            Intent open = new Intent();
            open.setClassName(ctx.getPackageName(), "ir.belrenex.app.MainActivity");
            open.setData(Uri.parse("taraz://open?open=market"));
            // Tapping anywhere on the root opens the main activity with deep-link data that
            // selects the market section.
            rv.setOnClickPendingIntent(ID_ROOT, PendingIntent.getActivity(ctx, 8, open, BalanceWidget.pendingFlags()));

            mgr.updateAppWidget(ids, rv);
        } catch (Throwable ignored) {}
    }

    static final String REFRESH = "ir.belrenex.app.WIDGET_REFRESH";
}
