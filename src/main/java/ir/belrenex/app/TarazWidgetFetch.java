/*
 * Helpers used by WidgetStore.applyMarketPrices. httpGet is a plain HTTP GET that returns the body
 * as text. faNum formats a number as a grouped string in local digits. findQuote finds one
 * symbol's quote in market JSON that may come in several layouts. findQuote depends on
 * collectRows, which gathers candidate rows from every recognised layout into one list.
 */
package ir.belrenex.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TarazWidgetFetch {
    private TarazWidgetFetch() {}

    /**
     * Returns the body for any status code, reading the error stream for codes 400 and above, so
     * callers get error text as well as success text. It returns null only when there is no stream
     * or an exception occurs, including the 8 s connect and 12 s read timeouts.
     */
    static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int len;
            while ((len = br.read(buf)) > 0) sb.append(buf, 0, len);
            try { in.close(); } catch (Throwable ignored) {}
            return sb.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            // disconnect runs on every path, including the early null return and failures.
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    // Rounds, groups thousands with the Arabic separator and converts to Extended Arabic-Indic digits.
    static String faNum(double n) {
        if (Double.isNaN(n) || Double.isInfinite(n)) return "—";
        // Math.round rounds half up, so 1234.5 becomes 1235. For "1234567" (seven digits), a
        // separator follows each digit whose count of remaining digits, pos, is a positive
        // multiple of 3, giving 1,234,567 with U+066C separators.
        long v = Math.round(n);
        String s = String.valueOf(v);
        StringBuilder out = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i += 1) {
            out.append(s.charAt(i));
            int pos = len - 1 - i;
            if (pos > 0 && pos % 3 == 0 && s.charAt(i) != '-') out.append('\u066c');
        }
        StringBuilder fa = new StringBuilder();
        String digits = "0123456789";
        for (int i = 0; i < out.length(); i += 1) {
            char c = out.charAt(i);
            int idx = digits.indexOf(c);
            // Characters that are not digits, such as a minus sign or the separator, are copied
            // unchanged.
            if (idx >= 0) fa.append((char) (0x06F0 + idx));
            else fa.append(c);
        }
        return fa.toString();
    }

    /**
     * Looks for the block in order: data.prices.data, then data itself when it has categories,
     * then top-level prices.data. In that block, categories may be an object of arrays, each added
     * in key order, or a single array. Top-level categories and prices arrays are appended after
     * that. A row reachable by two paths can appear twice, and entries that are not objects are
     * skipped. The result is never null, and an exception keeps the rows gathered so far.
     */
    static List<JSONObject> collectRows(JSONObject js) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        try {
            JSONObject block = null;
            JSONObject data = js.optJSONObject("data");
            if (data != null) {
                JSONObject prices = data.optJSONObject("prices");
                if (prices != null) block = prices.optJSONObject("data");
                if (block == null && (data.optJSONObject("categories") != null
                        || data.optJSONArray("categories") != null)) block = data;
            }
            if (block == null && js.optJSONObject("prices") != null) {
                JSONObject p = js.optJSONObject("prices").optJSONObject("data");
                if (p != null) block = p;
            }
            if (block != null) {
                JSONObject cats = block.optJSONObject("categories");
                if (cats != null) {
                    Iterator<String> keys = cats.keys();
                    while (keys.hasNext()) {
                        JSONArray arr = cats.optJSONArray(keys.next());
                        addAll(rows, arr);
                    }
                }
                addAll(rows, block.optJSONArray("categories"));
            }
            addAll(rows, js.optJSONArray("categories"));
            addAll(rows, js.optJSONArray("prices"));
        } catch (Throwable ignored) {}
        return rows;
    }

    private static void addAll(List<JSONObject> rows, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i += 1) {
            JSONObject r = arr.optJSONObject(i);
            if (r != null) rows.add(r);
        }
    }

    static JSONObject findQuote(JSONObject js, String symbol) {
        if (js == null || symbol == null || symbol.length() == 0) return null;
        try {
            for (JSONObject row : collectRows(js)) {
                // The id is used only when the row has no symbol key. The first match in
                // collectRows order wins, so rows under data.prices.data take precedence over
                // top-level rows.
                String sym = row.optString("symbol", row.optString("id", ""));
                if (symbol.equals(sym)) return row;
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
