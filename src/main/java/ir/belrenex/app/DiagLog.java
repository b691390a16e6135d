/*
 * Keeps bounded in-memory diagnostic text: request lines, console messages and timestamped events,
 * appended under the class lock until each list reaches its cap. The dump methods return the
 * newest n entries as newline-joined text. Once a list is full, later entries are dropped rather
 * than replacing older ones, so the lists hold the first 90, 70 and 50 entries since the process
 * started.
 */
package ir.belrenex.app;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * ثبت تشخیصی در حافظه: درخواست‌ها، پیام‌های کنسول و رویدادها،
 * هرکدام با سقف تعداد.
 */
public final class DiagLog {
    private DiagLog() {}

    private static final int REQ_MAX = 90;
    private static final int CON_MAX = 70;
    private static final int EVT_MAX = 50;

    private static final List<String> REQ = new ArrayList<String>();
    private static final List<String> CONSOLE = new ArrayList<String>();
    private static final List<String> EVENTS = new ArrayList<String>();

    /** آخرین تصویر متنی صفحه */
    public static volatile String pageSnapshot = "";
    /** مبدأ زمانی (uptimeMillis) برای زمان نسبی */
    public static volatile long t0 = SystemClock.uptimeMillis();

    public static synchronized void req(String s) {
        if (REQ.size() < REQ_MAX) REQ.add(s);
    }

    public static synchronized void console(String s) {
        if (CONSOLE.size() < CON_MAX) CONSOLE.add(s);
    }

    public static synchronized void event(String s) {
        if (EVENTS.size() < EVT_MAX)
            EVENTS.add("@" + (SystemClock.uptimeMillis() - t0) + "ms " + s);
    }

    static String clip(String s, int n) {
        if (s == null) return "";
        s = s.replace("\n", " ").replace("\r", " ");
        // Newlines become spaces so each entry stays on one line; for example, with n = 150 a
        // 200-char message keeps 150 chars plus an ellipsis.
        return s.length() > n ? s.substring(0, n) + "…" : s;
    }

    public static synchronized String dumpReq(int n) {
        // An empty list gives the literal "(none)" instead of an empty string.
        if (REQ.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        // Starts at the newest n entries: size 70 with n = 20 starts at index 50, and n larger
        // than the size starts at 0. trim then drops the final newline.
        int from = Math.max(0, REQ.size() - n);
        for (int i = from; i < REQ.size(); i++) {
            sb.append(REQ.get(i)).append('\n');
        }
        return sb.toString().trim();
    }

    public static synchronized String dumpConsole(int n) {
        if (CONSOLE.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        int from = Math.max(0, CONSOLE.size() - n);
        for (int i = from; i < CONSOLE.size(); i++) {
            // Only console entries are clipped to 150 chars in the dump; the stored text stays
            // whole.
            sb.append(clip(CONSOLE.get(i), 150)).append('\n');
        }
        return sb.toString().trim();
    }

    public static synchronized String dumpEvents(int n) {
        if (EVENTS.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        int from = Math.max(0, EVENTS.size() - n);
        for (int i = from; i < EVENTS.size(); i++) {
            sb.append(EVENTS.get(i)).append('\n');
        }
        return sb.toString().trim();
    }

    public static synchronized int reqCount() { return REQ.size(); }
}
