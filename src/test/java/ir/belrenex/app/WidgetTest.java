/*
 * Checks both home-screen widgets through Robolectric's AppWidgetManager shadow. The balance
 * widget is filled from a payload passed to MainActivity.Bridge.updateWidget, and its buttons
 * start MainActivity with or without a deep link. The market widget takes rows from the payload,
 * and its refresh button makes TarazWidgetFetch query a local HTTPS server from the mktCfg config
 * on a worker thread, so the test waits for the row to change. The last test calls
 * TarazWidgetFetch.findQuote and faNum directly to pin the accepted price layouts and number
 * formatting.
 */
package ir.belrenex.app;

import static ir.belrenex.app.StartApp.await;
import static ir.belrenex.app.StartApp.httpsServer;
import static ir.belrenex.app.StartApp.idle;
import static ir.belrenex.app.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widget instances and returns each one's inflated view. getViewFor has to
     * be called again after each update to see new text.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * The eight market rows, in display order, for names, prices and changes. After the first two,
     * entries are given as raw resource ids.
     */
    private static final int[] NAMES = {R.id.w_mkt_name1, R.id.w_mkt_name2, 0x7f030010, 0x7f030013, 0x7f030017, 0x7f030018, 0x7f030019, 0x7f03001a};
    private static final int[] PRICES = {R.id.w_mkt_price1, R.id.w_mkt_price2, 0x7f030012, 0x7f030015, 0x7f03001b, 0x7f03001c, 0x7f03001d, 0x7f03001e};
    private static final int[] CHANGES = {R.id.w_mkt_change1, R.id.w_mkt_change2, 0x7f030011, 0x7f030014, 0x7f03001f, 0x7f030020, 0x7f030021, 0x7f030022};

    /**
     * The text of a TextView found by id within a widget view.
     */
    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Sends a payload the way page script would, through the TarazNative interface of a freshly
     * launched activity.
     */
    private void updateWidget(String json) throws Exception {
        ((MainActivity.Bridge) shadowOf(launch(null).web).getJavascriptInterface("TarazNative")).updateWidget(json);
    }

    // J12, J28
    @Test
    public void balanceWidgetShowsThePayloadAndOpensTheApp() throws Exception {
        // A new widget with no payload shows placeholders.
        int id = widgets.createWidget(BalanceWidget.class, R.layout.widget_balance);
        View v = widgets.getViewFor(id);
        assertEquals("موجودی کیف پول", text(v, R.id.w_bal_label));
        assertEquals("—", text(v, R.id.w_bal_amount));
        assertEquals("قابل خرج · —", text(v, R.id.w_spend_txt));
        assertEquals("—", text(v, R.id.w_mkt_price1));

        updateWidget("{\"balanceLabel\":\"مانده کل\",\"balance\":\"۱۲٬۵۰۰٬۰۰۰ ﷼\",\"spendable\":\"۳٬۰۰۰٬۰۰۰\","
            + "\"spendableLabel\":\"\",\"monthIn\":\"۲۰٬۰۰۰٬۰۰۰\",\"monthOut\":\"۷٬۵۰۰٬۰۰۰\"}");
        v = widgets.getViewFor(id);
        assertEquals("مانده کل", text(v, R.id.w_bal_label));
        assertEquals("۱۲٬۵۰۰٬۰۰۰ ﷼", text(v, R.id.w_bal_amount));
        assertEquals("قابل خرج · ۳٬۰۰۰٬۰۰۰", text(v, R.id.w_spend_txt));
        assertEquals("درآمد ماه", text(v, R.id.w_mkt_name1));
        assertEquals("۲۰٬۰۰۰٬۰۰۰", text(v, R.id.w_mkt_price1));
        assertEquals("هزینه ماه", text(v, R.id.w_mkt_name2));
        assertEquals("۷٬۵۰۰٬۰۰۰", text(v, R.id.w_mkt_price2));

        // The add button opens the app with the add deep link, while tapping the widget body opens
        // it with no data.
        v.findViewById(R.id.w_bal_add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("taraz://open?open=add", add.getDataString());
        v.findViewById(R.id.w_bal_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertNull(open.getData());

        // Refresh re-renders from whatever WidgetStore holds, so the new amount appears without a
        // new updateWidget call.
        WidgetStore.save(app, "{\"balance\":\"۹\"}");
        v.findViewById(R.id.w_bal_refresh).performClick();
        idle(10);
        assertEquals("۹", text(widgets.getViewFor(id), R.id.w_bal_amount));
    }

    // J12, J29
    @Test
    public void marketWidgetShowsRowsAndRefreshesFromTheServer() throws Exception {
        // Three payload symbols fill rows 1 to 3. Rows 4 to 8 keep "—" and an empty change. Row 2
        // has up set to false, so its change colour differs from row 1's default.
        int id = widgets.createWidget(MarketWidget.class, R.layout.widget_market);
        try (MockWebServer server = httpsServer()) {
            updateWidget("{\"symbols\":[{\"name\":\"دلار\",\"price\":\"۱۰۰٬۰۰۰\",\"change\":\"+۱٪\"},"
                + "{\"name\":\"طلا\",\"price\":\"۹٬۰۰۰٬۰۰۰\",\"change\":\"−۲٪\",\"up\":false},"
                + "{\"name\":\"یورو\",\"price\":\"۱۱۰٬۰۰۰\",\"change\":\"+۰٪\"}],"
                + "\"mktCfg\":{\"url\":\"https://localhost:" + server.getPort() + "/market\","
                + "\"items\":[{\"id\":\"USD\",\"name\":\"دلار\"},{\"id\":\"GOLD\",\"name\":\"طلا\"},{\"id\":\"BTC\"}]}}");
            View v = widgets.getViewFor(id);
            assertEquals("طلا", text(v, NAMES[1]));
            assertEquals("۹٬۰۰۰٬۰۰۰", text(v, PRICES[1]));
            assertEquals(0xFFEF4444, ((TextView) v.findViewById(CHANGES[1])).getCurrentTextColor());
            assertEquals(0xFF22C55E, ((TextView) v.findViewById(CHANGES[0])).getCurrentTextColor());
            for (int i = 3; i < 8; i++) {
                assertEquals("—", text(v, NAMES[i]));
                assertEquals("—", text(v, PRICES[i]));
                assertEquals("", text(v, CHANGES[i]));
            }

            // USD is matched by symbol with changePct, BTC by id with change_pct, and GOLD is
            // missing. The click on the raw id starts the fetch.
            server.enqueue(new MockResponse.Builder().body("{\"prices\":[{\"symbol\":\"USD\",\"price\":103250.4,"
                + "\"changePct\":3.2},{\"id\":\"BTC\",\"price\":6500000000,\"change_pct\":-1.6}]}").build());
            v.findViewById(0x7f030016).performClick();
            // BTC has no name in mktCfg, so its id appears in row 3, replacing the payload's third
            // symbol once the fetch lands.
            await(() -> text(widgets.getViewFor(id), NAMES[2]).equals("BTC"));
            v = widgets.getViewFor(id);
            // 103250.4 is shown as ۱۰۳٬۲۵۰ and 3.2 as +۳٪. GOLD, which has no quote, keeps its
            // payload price and change, and BTC's -1.6 is shown as −۲٪.
            assertEquals("۱۰۳٬۲۵۰", text(v, PRICES[0]));
            assertEquals("+۳٪", text(v, CHANGES[0]));
            assertEquals("۹٬۰۰۰٬۰۰۰", text(v, PRICES[1]));
            assertEquals("−۲٪", text(v, CHANGES[1]));
            assertEquals(0xFFEF4444, ((TextView) v.findViewById(CHANGES[1])).getCurrentTextColor());
            assertEquals("۶٬۵۰۰٬۰۰۰٬۰۰۰", text(v, PRICES[2]));
            assertEquals("−۲٪", text(v, CHANGES[2]));
            assertEquals("—", text(v, NAMES[3]));
        }
        // After the server has closed, tapping the body opens the market deep link.
        widgets.getViewFor(id).findViewById(R.id.w_mkt_root).performClick();
        assertEquals("taraz://open?open=market", shadowOf(app).getNextStartedActivity().getDataString());
    }

    // the market layouts findQuote reads, and faNum's grouping and digits
    @Test
    public void quotesAreFoundInEachLayoutAndNumbersFormatted() throws Exception {
        // Each layout holds USD at price 1, so each lookup must return 1. The last layout matches
        // by id rather than symbol.
        String usd = "{\"symbol\":\"USD\",\"price\":1}";
        for (String layout : new String[] {
                "{\"data\":{\"prices\":{\"data\":{\"categories\":{\"fx\":[" + usd + "]}}}}}",
                "{\"data\":{\"prices\":{\"data\":{\"categories\":[" + usd + "]}}}}",
                "{\"data\":{\"categories\":{\"fx\":[" + usd + "]}}}",
                "{\"prices\":{\"data\":{\"categories\":{\"fx\":[" + usd + "]}}}}",
                "{\"categories\":[" + usd + "]}",
                "{\"prices\":[{\"id\":\"USD\",\"price\":1}]}"})
            assertEquals(layout, 1, TarazWidgetFetch.findQuote(new JSONObject(layout), "USD").getInt("price"));
        // When both layouts are present, the nested data layout wins (2), ahead of the top-level
        // prices array (3 or 4). An unknown or empty id finds nothing.
        JSONObject both = new JSONObject("{\"data\":{\"prices\":{\"data\":{\"categories\":{\"a\":[{\"symbol\":\"USD\",\"price\":2}]}}}},"
            + "\"prices\":[{\"symbol\":\"USD\",\"price\":3},{\"symbol\":\"EUR\",\"id\":\"USD\",\"price\":4}]}");
        assertEquals(2, TarazWidgetFetch.findQuote(both, "USD").getInt("price"));
        assertNull(TarazWidgetFetch.findQuote(both, "GBP"));
        assertNull(TarazWidgetFetch.findQuote(both, ""));

        // Persian digits grouped by three: 1234.5 rounds up to 1235, a negative keeps a plain
        // minus, 0.4 rounds to zero, and NaN shows the placeholder.
        assertEquals("۱٬۲۳۴٬۵۶۷", TarazWidgetFetch.faNum(1234567));
        assertEquals("۹۹۹", TarazWidgetFetch.faNum(999));
        assertEquals("۱٬۲۳۵", TarazWidgetFetch.faNum(1234.5));
        assertEquals("-۱٬۲۳۴", TarazWidgetFetch.faNum(-1234));
        assertEquals("۰", TarazWidgetFetch.faNum(0.4));
        assertEquals("—", TarazWidgetFetch.faNum(Double.NaN));
    }
}
