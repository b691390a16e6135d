/*
 * Global fallback for uncaught exceptions. install keeps the current activity weakly, sets a
 * CrashHandler as the default handler, and remembers the handler it replaced in prev. On a crash,
 * handleCrash logs a short summary to DiagLog and swallows background-thread crashes. A
 * main-thread crash restarts MainActivity in a fresh task and kills the process. When no activity
 * is reachable, or a restart happened less than 60 seconds ago, it returns false instead, so
 * CrashHandler passes the exception to prev.
 */
package ir.belrenex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/**
 * هندلر سراسری استثناهای گیرنیفتاده.
 * استثنا در لاگ تشخیصی ثبت می‌شود؛ روی نخ‌های پس‌زمینه فقط همین.
 * روی نخ اصلی، اگر از آخرین راه‌اندازی مجدد دست‌کم ۶۰ ثانیه گذشته باشد،
 * MainActivity در تسک تازه باز و فرایند فعلی بسته می‌شود؛ وگرنه استثنا
 * به هندلر قبلی سپرده می‌شود.
 */
public class CrashGuard {

    /**
     * The handler that was the default before install; CrashHandler calls it when handleCrash
     * returns false, and it may be null.
     */
    static Thread.UncaughtExceptionHandler prev;
    /**
     * Weak so the installed handler does not keep an activity alive; once the activity is
     * collected, main-thread crashes fall through to prev.
     */
    private static WeakReference<Activity> actRef;

    /** بازگشت: true = استثنا رسیدگی شد و به هندلر قبلی سپرده نمی‌شود. */
    public static boolean handleCrash(Thread t, Throwable e) {
        // ثبت نام استثنا، پیام و سه فریم اول پشته
        try {
            StringBuilder sb = new StringBuilder().append("[FATAL java] ")
                .append(e.getClass().getName()).append(": ")
                .append(e.getMessage() == null ? "-" : e.getMessage());
            StackTraceElement[] st = e.getStackTrace();
            // At most three frames are kept; for example, a 40-frame trace adds only three " |
            // frame" segments.
            for (int i = 0; i < st.length && i < 3; i++) {
                sb.append(" | ").append(st[i].toString());
            }
            DiagLog.console(sb.toString());
            DiagLog.event("java-crash");
        } catch (Throwable ignored) {}
        boolean main;
        try {
            main = Looper.getMainLooper().getThread() == t;
        } catch (Throwable x) { main = false; }
        // Returning true for non-main threads means the previous handler never sees them, so the
        // process keeps running.
        if (!main) return true;
        try {
            if (actRef == null) return false;
            Activity a = actRef.get();
            if (a == null) return false;
            // جلوگیری از حلقهٔ ریستارت: حداکثر یک بار در هر ۶۰ ثانیه
            SharedPreferences sp = a.getSharedPreferences("taraz", Context.MODE_PRIVATE);
            long now = SystemClock.elapsedRealtime();
            // Example: a last restart stored at 100000 ms and a crash at 130000 ms give 30000 <
            // 60000, so there is no restart and the previous handler takes over.
            long since = now - sp.getLong("cgLast", 0);
            // A stored time past now comes from before a reboot and does not block a restart.
            if (since >= 0 && since < 60000) return false;
            sp.edit().putLong("cgLast", now).commit();
            Intent it = new Intent(a, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task that replaces the
            // existing one, just before this process is killed.
            a.startActivity(it);
        } catch (Throwable x) { return false; }
        // بستن فرایند فعلی پس از درخواست باز شدن دوباره
        try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Throwable x) {}
        try { System.exit(10); } catch (Throwable x) {}
        return true;
    }

    public static void install(Activity a) {
        try {
            actRef = new WeakReference<Activity>(a);
            Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
            // Repeat calls only refresh actRef and never wrap CrashHandler in itself, so prev
            // keeps the handler from before the first install.
            if (cur instanceof CrashHandler) return;
            prev = cur;
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        } catch (Throwable ignored) {
            // در صورت خطا هندلر قبلی سر جایش می‌ماند
        }
    }

}
