/*
 * Recovers after the WebView renderer dies. It detaches and destroys the dead view, then either
 * builds a replacement WebView in the activity's root or restarts the activity. Revivals are
 * rate-limited through the "taraz" preferences, which hold the time of the previous event and a
 * running count. buildFresh repeats the full WebView setup, because a new view starts with default
 * settings and no clients or bridges.
 */
package ir.belrenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * بازیابی پس از مرگ رندرر WebView: تا ۳ بار در هر ۶۰ ثانیه یک WebView تازه ساخته می‌شود،
 * وگرنه اکتیویتی از نو باز می‌شود.
 */
public class RenderGuard {

    /**
     * Returns true on every path, including restart. The crash flag is only logged.
     */
    public static boolean handle(MainActivity a, WebView dead, boolean crash) {
        try { DiagLog.console("[FATAL] WebView renderer gone crash=" + crash); DiagLog.event("render-gone"); } catch (Throwable t) {}
        // نمای مرده را جدا کن و نابود کن.
        try { if (dead != null) { ViewParent vp = dead.getParent();
                  if (vp instanceof ViewGroup) ((ViewGroup) vp).removeView(dead);
                  dead.destroy(); } } catch (Throwable t) {}

        // سقف بازسازی: حداکثر ۳ بار در ۶۰ ثانیه.
        boolean revive = true;
        try {
            SharedPreferences p = a.getSharedPreferences("taraz", Context.MODE_PRIVATE);
            long last = p.getLong("rgLast", 0), now = SystemClock.elapsedRealtime();
            // The count resets only when more than 60 s have passed since the previous event, and
            // every call moves that mark forward. Deaths at 0, 30, 80 and 130 s therefore give
            // counts 0, 1, 2 and 3, so the fourth is not revived. If the preferences fail, revive
            // stays true.
            int cnt = (now - last > 60000) ? 0 : p.getInt("rgCount", 0);
            revive = cnt < 3;
            // The count is written even when revival is refused, so it keeps rising while deaths
            // stay close together.
            p.edit().putLong("rgLast", now).putInt("rgCount", cnt + 1).apply();
        } catch (Throwable t) {}

        if (revive) {
            try { DiagLog.event("render-revive"); } catch (Throwable t) {}
            try {
                WebView fresh = buildFresh(a);
                a.web = fresh;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Index 0 puts the new view at the bottom of the root's stacking order, so
                // overlays added later stay above it.
                a.root.addView(fresh, 0, lp);
                View fail = a.failView;
                if (fail != null) { ViewParent fp = fail.getParent(); if (fp instanceof ViewGroup) ((ViewGroup) fp).removeView(fail); }
                // The failure view is removed and its shown flag cleared together, so the revived
                // page starts with no failure state.
                a.bootFailShown = false;
                // The revive query flag lets the page tell a revival apart from a normal start.
                fresh.loadUrl("https://taraz.local/index.html?shell=1&v=10.55&revive=1");
                return true;
            } catch (Throwable t) {}
        }

        // بازسازی ممکن نشد: اکتیویتی تازه.
        try {
            // Fallback once the cap is hit or rebuilding throws: launch a new instance, show a
            // toast if even that fails, then always finish this one.
            a.startActivity(new Intent(a, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            try { Toast.makeText(a, "صفحه دوباره خطا خورد — برنامه را یک بار ببند و باز کن", Toast.LENGTH_LONG).show(); } catch (Throwable t2) {}
        }
        try { a.finish(); } catch (Throwable t) {}
        return true;
    }

    /**
     * The new view gets both JavaScript bridges; TarazBridge is bound to this specific view.
     * Clients are attached before handle calls loadUrl.
     */
    private static WebView buildFresh(MainActivity a) {
        WebView w = new WebView(a);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setDisplayZoomControls(false); s.setBuiltInZoomControls(false);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setLoadsImagesAutomatically(true); s.setSupportZoom(false);
        s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true);
        try { w.setBackgroundColor(Color.parseColor("#0f241c")); } catch (Exception e) {}
        try { String ua = s.getUserAgentString();
              // The app tag is appended only when missing, so it is never doubled.
              if (ua == null || !ua.contains("BelreNex/")) s.setUserAgentString((ua == null ? "" : ua) + " BelreNex/10.55"); } catch (Exception e) {}
        try { s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); } catch (Exception e) {}
        w.setWebViewClient(new TarazClient(a));
        w.setWebChromeClient(new MainActivity.Chrome(a));
        w.setDownloadListener(new MainActivity.Downloads(a));
        w.addJavascriptInterface(a.new Bridge(), "TarazNative");
        w.addJavascriptInterface(new TarazBridge(a, w), "TarazBridge");
        return w;
    }
}
