/*
 * Renders the balance home-screen widget from strings read from WidgetStore: the balance label and
 * amount, the spendable label and amount, and the month income and expense. push writes them into
 * a single RemoteViews, wires the add, open and refresh click targets, and applies the result to
 * every placed instance. onUpdate and onReceive both just call push, so a system update, an update
 * broadcast or the widget's own refresh tap all rebuild the whole view from WidgetStore. Nothing
 * is kept between calls.
 */
package ir.belrenex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * ویجت مانده: برچسب و مبلغ مانده، مبلغ قابل خرج و درآمد/هزینهٔ ماه
 * از WidgetStore، با دکمه‌های افزودن، باز کردن اپ و رفرش.
 */
public class BalanceWidget extends AppWidgetProvider {

    /**
     * Custom action carried by the refresh button's broadcast; onReceive matches it to trigger
     * push.
     */
    static final String REFRESH = "ir.belrenex.app.WIDGET_REFRESH";

    private static final int LAYOUT = R.layout.widget_balance;
    private static final int ID_ROOT    = R.id.w_bal_root;
    private static final int ID_LABEL   = R.id.w_bal_label;
    private static final int ID_AMOUNT  = R.id.w_bal_amount;
    private static final int ID_REFRESH = R.id.w_bal_refresh;
    private static final int ID_ADD     = R.id.w_bal_add;
    private static final int ID_SPEND   = R.id.w_spend_txt;

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        push(c);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        // A null intent or null action becomes an empty string, which matches neither action, so
        // nothing is pushed.
        String a = (i != null && i.getAction() != null) ? i.getAction() : "";
        if (REFRESH.equals(a) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(a)) {
            push(c);
        }
    }

    /**
     * Static so any part of the app can refresh the widget with only a Context. It returns quietly
     * when no instance is placed, and any failure is swallowed by the catch below.
     */
    public static void push(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr == null) return;
            ComponentName cn = new ComponentName(ctx, BalanceWidget.class);
            // These are the ids of all instances of this provider; the same RemoteViews is applied
            // to each of them at the end.
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids == null || ids.length == 0) return;

            RemoteViews rv = new RemoteViews(ctx.getPackageName(), LAYOUT);

            // —— هدر: برچسب و مبلغ مانده + مبلغ قابل خرج ——
            rv.setTextViewText(ID_LABEL, WidgetStore.balanceLabel(ctx));
            rv.setTextViewText(ID_AMOUNT, WidgetStore.balance(ctx));
            String sp = WidgetStore.spendable(ctx);
            String sl = WidgetStore.spendableLabel(ctx);
            // The spendable row is one text: the label, a middle dot, then the amount.
            rv.setTextViewText(ID_SPEND, sl + " · " + sp);

            // ردیف‌های درآمد/هزینهٔ ماه (name1/price1 = درآمد، name2/price2 = هزینه)
            rv.setTextViewText(R.id.w_mkt_name1, "درآمد ماه");
            rv.setTextViewText(R.id.w_mkt_price1, WidgetStore.monthIn(ctx));
            rv.setTextViewText(R.id.w_mkt_name2, "هزینه ماه");
            rv.setTextViewText(R.id.w_mkt_price2, WidgetStore.monthOut(ctx));

            // دکمهٔ افزودن → باز کردن اپ با taraz://open?open=add
            Intent openAdd = new Intent();
            openAdd.setClassName(ctx.getPackageName(), "ir.belrenex.app.MainActivity");
            openAdd.setData(Uri.parse("taraz://open?open=add"));
            // Request code 0 together with the data URI keeps this PendingIntent separate from the
            // plain open intent, which uses code 1.
            rv.setOnClickPendingIntent(ID_ADD, PendingIntent.getActivity(ctx, 0, openAdd, pendingFlags()));

            // کلیک روی ویجت یا هزینهٔ ماه → باز کردن اپ
            Intent root = new Intent();
            root.setClassName(ctx.getPackageName(), "ir.belrenex.app.MainActivity");
            // The root and the month-expense price share request code 1 and an identical intent,
            // so both taps open the app the same way.
            rv.setOnClickPendingIntent(ID_ROOT, PendingIntent.getActivity(ctx, 1, root, pendingFlags()));
            rv.setOnClickPendingIntent(R.id.w_mkt_price2, PendingIntent.getActivity(ctx, 1, root, pendingFlags()));

            // دکمهٔ رفرش
            Intent ref = new Intent(ctx, BalanceWidget.class);
            ref.setAction(REFRESH);
            // An explicit broadcast to this class with REFRESH, so a tap comes back through
            // onReceive into push.
            PendingIntent pRef = PendingIntent.getBroadcast(ctx, 2, ref, pendingFlags());
            rv.setOnClickPendingIntent(ID_REFRESH, pRef);

            // Replaces the complete views of all instances at once with the freshly built
            // RemoteViews.
            mgr.updateAppWidget(ids, rv);
        } catch (Throwable ignored) {
            // ویجت باید هیچ‌وقت کراش نکند
        }
    }

    // از API 23 به بعد PendingIntentها تغییرناپذیرند
    static int pendingFlags() {
        // Below API 23 no flag is passed, since FLAG_IMMUTABLE only exists from 23; with the flag,
        // the system cannot fill in or alter these intents.
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
