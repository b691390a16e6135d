/*
 * Keeps the widget payload as one JSON string under a single key in private SharedPreferences.
 * Typed getters fall back to defaults when a field is missing or empty. save replaces the whole
 * payload with the caller's string. applyMarketPrices reads the optional mktCfg, looks up each
 * configured item in a market response through TarazWidgetFetch and rewrites only the symbols
 * array. Every method catches its own exceptions, so readers return defaults instead of throwing.
 */
package ir.belrenex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetStore {
    static final String PREFS = "taraz_widgets";
    private static final String KEY = "payload";
    private WidgetStore() {}
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    static JSONObject loadJson(Context ctx) {
        try {
            String s = prefs(ctx).getString(KEY, null);
            // A missing payload parses as an empty object. A payload that fails to parse also
            // gives an empty object, including the "" that save stores for null, so every getter
            // then returns its default.
            return new JSONObject(s == null ? "{}" : s);
        } catch (Throwable e) {
            return new JSONObject();
        }
    }
    static void saveJson(Context ctx, JSONObject js) {
        try {
            prefs(ctx).edit().putString(KEY, js.toString()).apply();
        } catch (Throwable ignored) {}
    }
    public static void save(Context ctx, String json) {
        try {
            // A null is stored as "" rather than removed, so load returns "" afterwards, not null.
            prefs(ctx).edit().putString(KEY, json == null ? "" : json).apply();
        } catch (Throwable ignored) {}
    }
    public static String load(Context ctx) {
        try {
            return prefs(ctx).getString(KEY, null);
        } catch (Throwable e) {
            return null;
        }
    }
    private static String optStr(Context ctx, String key, String def) {
        try {
            JSONObject js = loadJson(ctx);
            String v = js.optString(key, def);
            // An empty stored value counts as missing, so "" also yields the default.
            return v == null || v.length() == 0 ? def : v;
        } catch (Throwable e) {
            return def;
        }
    }
    public static String balance(Context ctx) { return optStr(ctx, "balance", "—"); }
    public static String balanceLabel(Context ctx) { return optStr(ctx, "balanceLabel", "موجودی کیف پول"); }
    public static String spendable(Context ctx) { return optStr(ctx, "spendable", "—"); }
    public static String spendableLabel(Context ctx) { return optStr(ctx, "spendableLabel", "قابل خرج"); }
    public static JSONArray symbols(Context ctx) {
        try {
            JSONObject js = loadJson(ctx);
            JSONArray arr = js.optJSONArray("symbols");
            return arr == null ? new JSONArray() : arr;
        } catch (Throwable e) {
            return new JSONArray();
        }
    }
    static JSONObject marketCfg(Context ctx) {
        try {
            JSONObject js = loadJson(ctx);
            JSONObject cfg = js.optJSONObject("mktCfg");
            if (cfg == null) return null;
            String url = cfg.optString("url", "");
            JSONArray items = cfg.optJSONArray("items");
            if (!url.startsWith("https://") || items == null || items.length() == 0) return null;
            return cfg;
        } catch (Throwable e) {
            return null;
        }
    }
    static void applyMarketPrices(Context ctx, JSONObject market) {
        try {
            JSONObject cfg = marketCfg(ctx);
            if (cfg == null || market == null) return;
            JSONArray items = cfg.optJSONArray("items");
            if (items == null) return;
            JSONObject js = loadJson(ctx);
            JSONArray prevSym = js.optJSONArray("symbols");
            if (prevSym == null) prevSym = new JSONArray();
            JSONArray out = new JSONArray();
            // Only the first 8 items are used. Items without an id are skipped, and name defaults
            // to the id.
            for (int i = 0; i < items.length() && i < 8; i += 1) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                String name = item.optString("name", id);
                if (id.length() == 0) continue;
                JSONObject q = TarazWidgetFetch.findQuote(market, id);
                JSONObject row = new JSONObject();
                row.put("name", name);
                if (q != null) {
                    double price = q.optDouble("price", 0);
                    // changePct is preferred, with change_pct as the fallback. For example, -2.4
                    // gives up=false and a change string of U+2212, the local digit for 2 and the
                    // percent sign, because faNum rounds away the fraction. A missing price shows
                    // as a formatted zero.
                    double chg = q.optDouble("changePct", q.optDouble("change_pct", 0));
                    row.put("price", TarazWidgetFetch.faNum(price));
                    row.put("up", chg >= 0);
                    row.put("change", (chg >= 0 ? "+" : "−") + TarazWidgetFetch.faNum(Math.abs(chg)) + "٪");
                } else {
                    // When the market has no quote for this id, the previous formatted row is
                    // reused if it can be found, so a partial response does not blank existing
                    // prices. Otherwise placeholders are written.
                    JSONObject prev = findRow(prevSym, id, name);
                    if (prev != null) {
                        row.put("price", prev.optString("price", "—"));
                        row.put("change", prev.optString("change", ""));
                        row.put("up", prev.optBoolean("up", true));
                    } else {
                        row.put("price", "—");
                        row.put("change", "");
                        row.put("up", true);
                    }
                }
                out.put(row);
            }
            // symbols is replaced as a whole, so rows for items no longer configured are dropped.
            // Other payload fields are kept because js was reloaded from storage.
            js.put("symbols", out);
            saveJson(ctx, js);
        } catch (Throwable ignored) {}
    }
    /**
     * Compares each stored row's name with both the configured name and the id, and the first
     * match wins.
     */
    private static JSONObject findRow(JSONArray arr, String id, String name) {
        try {
            for (int i = 0; i < arr.length(); i += 1) {
                JSONObject r = arr.optJSONObject(i);
                if (r == null) continue;
                String n = r.optString("name", "");
                if (n.equals(name) || n.equals(id)) return r;
            }
        } catch (Throwable ignored) {}
        return null;
    }
    public static String monthIn(Context ctx) { return optStr(ctx, "monthIn", "—"); }
    public static String monthOut(Context ctx) { return optStr(ctx, "monthOut", "—"); }
}
