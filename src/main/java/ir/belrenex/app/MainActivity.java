/*
 * Runs the app's web interface in one full-screen WebView that loads a page from the taraz.local
 * origin, with a native splash view laid over it, and watches that page's startup from native
 * code. Delayed jobs on the ui handler run JavaScript in the page: one checks for modern syntax
 * support and swaps in a WebView update page, another reads boot flags and, after several
 * rechecks, either clears session data and reloads once or shows a native failure screen. The
 * failure screen and a diagnostics panel are built lazily over the same FrameLayout and share the
 * diag* strings, which the probes, the console hook and the report builder all read or write. Two
 * JavaScript interfaces let the page reach widgets, notifications and the diagnostics panel.
 */
package ir.belrenex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {

    /**
     * Shown in the title of the native failure screen; it uses Persian digits because it is
     * display text only.
     */
    static final String VERSION_LABEL = "۱۰٫۶۳";
    static final int VERSION_CODE_INT = 13;

    WebView web;
    FrameLayout root;
    View splash;
    LocalAssetServer asset;

    /**
     * Set once the automatic heal has run in this process; together with the persisted "healed13"
     * preference it limits healing to a single attempt, even across launches.
     */
    boolean healTried = false;
    /**
     * Only read here, to append " · ext:N" to diagStage when it is above zero; nothing in this
     * class increments it.
     */
    public int extBlocked = 0;

    /**
     * Every delayed probe, recheck and overlay change is posted to this main-looper handler, so
     * WebView calls and view changes happen on the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Makes hideSplash run its fade only once, although the 8 s timer, a booted probe and both
     * failure paths can all call it.
     */
    boolean splashGone = false;
    /**
     * Once true, every probe, heal and failure path returns early, so at most one failure or
     * update screen appears; only retryLoad sets it back to false.
     */
    boolean bootFailShown = false;
    /**
     * Tracks onResume/onPause so the boot watchdog does not judge the page while the activity is
     * in the background.
     */
    boolean resumed = false;
    /**
     * Number of watchdog rechecks since the last load; handleBootProbe allows 2 for an empty
     * answer and 5 for a live but unbooted page, and healOrFail and retryLoad reset it to zero.
     */
    int watchdogTries = 0;

    /**
     * These strings start as a dash and are filled by the probes, the console hook and the WebView
     * package lookup; the failure screen, the snapshot file and the report all read them.
     */
    String diagMainFrame = "—";
    String diagWebView = "—";
    String diagCaps = "—";
    String diagStage = "—";
    String diagVisibleText = "—";

    /**
     * Overlays built on first use and then reused; each stays null until ensureFailView or
     * ensureDiagView creates it.
     */
    View failView = null;
    View diagView = null;
    TextView diagStatus = null;
    TextView diagBody = null;
    /**
     * Text of the last finished report; while it is empty the copy and send buttons only show a
     * hint instead of acting.
     */
    String lastReport = "";

    /**
     * The start page already has a query string, so every later addition (open, retry, wipe) is
     * appended with an ampersand.
     */
    static final String START_URL = "https://taraz.local/index.html?shell=1&v=10.63";

    /**
     * Appended to the WebView user agent once in onCreate; the leading space separates it from the
     * default string.
     */
    static final String UA_TAG = " BelreNex/10.63";

    // وضعیت بوت صفحه؛ بخش‌ها با ||| جدا می‌شوند.
    static final String BOOT_PROBE_JS =
        "(function(){var b=!!window.__TARAZ_BOOTED;var st=String(window.__TARAZ_STAGE||'-');"
        + "var alive=document.body?String(document.body.innerText||'').length:0;"
        + "var ch='-';try{var c=window.__TARAZ_CHUNKS||{};ch=(c.ok||0)+'/'+(c.fail||0)+'f';}catch(_){}"
        + "var res='-';try{var rl=performance.getEntriesByType('resource')||[];var bad=0;for(var i=0;i<rl.length;i++){var rs=rl[i].responseStatus;if(rs&&rs>=400)bad++;}res=rl.length+'r'+(bad?('-bad'+bad):'');}catch(_){}"
        + "var ls='-';try{ls=String(Object.keys(localStorage).length);}catch(_){ls='ERR';}"
        + "var ct='';try{ct=String(document.contentType||'(none)');}catch(_){ct='ERR';}"
        + "var href='';try{href=String(location.href);}catch(_){}"
        + "var sc=-1;try{sc=document.getElementsByTagName('script').length;}catch(_){}"
        + "var txt='';try{txt=String(document.body?document.body.innerText:'').replace(/\\s+/g,' ').slice(0,110);}catch(_){txt='ERR';}"
        + "return (b?'B1':'B0')+'|||'+st"
        + "+'|||'+String((window.__TARAZ_ERR0||'')+(window.__TARAZ_ERR||'')).slice(0,280)"
        + "+'|||'+alive+'|||'+ch+'|||'+res+'|||'+ls+'|||'+ct+'|||'+href.slice(0,90)"
        + "+'|||'+sc+'|||'+txt;})()";

    // نتیجهٔ self-test شروع‌شده را جمع می‌کند و به‌صورت JSON برمی‌گرداند.
    static final String GATHER_JS =
        "(function(){var S=window.__TARAZ_SELFTEST;if(!S)return '(selftest-missing)';S.canary=!!window.__TARAZ_CANARY;"
        + "S.ls=(function(){try{var n=localStorage.length;return 'ok:'+n;}catch(e){return 'ERR:'+String(e).slice(0,60);}})();"
        + "S.perf=(function(){try{var r=performance.getEntriesByType('resource')||[];var names=[];for(var i=0;i<Math.min(10,r.length);i++){names.push(String(r[i].name||'').split('/').pop().slice(0,40)+'|'+Math.round(r[i].duration)+'ms|'+(r[i].transferSize||0)+'B');}return r.length+'r ['+names.join(' ')+']';}catch(e){return 'ERR:'+String(e).slice(0,60);}})();"
        + "return JSON.stringify(S);})()";

    // آیا Optional Chaining / Nullish Coalescing در این WebView اجرا می‌شود؟
    static final String PROBE_JS =
        "(function(){try{var f=new Function('return (function(a){return a?.b ?? 7})(null)===7');"
        + "return (f()?'CAP1':'CAP0');}catch(e){return 'CAP0';}})()"
        + "+'|ERR:'+String((window.__TARAZ_ERR0||'')+(window.__TARAZ_ERR||'')).slice(0,400)";

    // self-test صفحه را شروع می‌کند؛ fetch ها async کامل می‌شوند.
    static final String SELFTEST_JS =
        "(function(){var W=window;var S=W.__TARAZ_SELFTEST={t:Date.now()};"
        + "try{var f=new Function('return (function(a){return a?.b ?? 7})(null)===7');S.cap=f()?'CAP1':'CAP0';}catch(e){S.cap='CAP0:'+e.message;}"
        + "S.href=String(location.href);S.ct=String(document.contentType||'(none)');S.rd=String(document.readyState||'');"
        + "try{S.sc=document.getElementsByTagName('script').length;}catch(e){S.sc=-1;}"
        + "try{S.txt=String(document.body?document.body.innerText:'').replace(/\\s+/g,' ').slice(0,110);}catch(e){S.txt='ERR';}"
        + "try{var m=document.querySelector('meta[http-equiv=\"Content-Security-Policy\"]');S.csp=m?String(m.getAttribute('content')).slice(0,140):'none';}catch(e){S.csp='ERR';}"
        + "try{fetch('https://taraz.local/index.html',{cache:'no-store'}).then(function(r){return r.text().then(function(tx){S.fIdx={st:r.status,ct:r.headers.get('content-type')||'',h:tx.replace(/\\s+/g,' ').slice(0,90)};});}).catch(function(e){S.fIdx={err:String(e).slice(0,90)};});}catch(e){S.fIdx={err:String(e).slice(0,90)};}"
        + "try{var s=document.querySelector('script[src]');var p=s?s.getAttribute('src'):'/_next/static/chunks/';fetch('https://taraz.local'+p,{cache:'no-store'}).then(function(r){return r.text().then(function(tx){S.fChk={u:p,st:r.status,ct:r.headers.get('content-type')||'',h:tx.slice(0,70)};});}).catch(function(e){S.fChk={u:p,err:String(e).slice(0,90)};});}catch(e){S.fChk={err:String(e).slice(0,90)};}"
        + "try{var d=document.createElement('script');d.textContent='window.__TARAZ_CANARY=1';(document.head||document.documentElement).appendChild(d);S.canaryInj=1;}catch(e){S.canaryInj=0;}"
        + "return 'STARTED';})()";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permission request and CrashGuard installation come before any WebView work, and
        // DiagLog.t0 records process uptime at creation.
        super.onCreate(savedInstanceState);
        requestNotificationPermission(this);
        CrashGuard.install(this);
        DiagLog.t0 = SystemClock.uptimeMillis();

        // Created before the WebView; nativeReport later reads index.html and runs serveTest
        // through this object.
        asset = new LocalAssetServer(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0F241C"));

        web = new WebView(this);
        WebSettings s = web.getSettings();
        // JavaScript and DOM storage must stay on: every probe is a script, and the boot probe and
        // self-test read localStorage.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setDisplayZoomControls(false);
        s.setBuiltInZoomControls(false);
        // File and content URLs are turned off, and mixed content is refused further down, so the
        // page only loads through its web origin.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setLoadsImagesAutomatically(true);
        s.setSupportZoom(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // رنگ پس‌زمینه WebView = رنگ اپ.
        try { web.setBackgroundColor(Color.parseColor("#0f241c")); } catch (Exception ignored) {}

        try {
            // The contains check keeps the tag from being appended twice if the default string
            // already carries it; a null default becomes just the tag.
            String base = s.getUserAgentString();
            // برچسب اپ فقط یک بار به UA اضافه می‌شود.
            if (base == null || !base.contains("BelreNex/"))
                s.setUserAgentString((base == null ? "" : base) + UA_TAG);
        } catch (Exception ignored) {}
        try {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } catch (Exception ignored) {}

        // Cookies are accepted here; both the heal path and the wipe button later clear them with
        // removeAllCookies.
        CookieManager.getInstance().setAcceptCookie(true);

        try {
            // From API 26 the installed WebView package gives a label such as "120.0
            // (package.name)"; older devices only get the API level, and any error or null package
            // gives the unknown label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo pi = WebView.getCurrentWebViewPackage();
                diagWebView = (pi != null) ? (pi.versionName + " (" + pi.packageName + ")") : "نامشخص";
            } else {
                diagWebView = "اندروید " + Build.VERSION.SDK_INT;
            }
        } catch (Throwable t) { diagWebView = "نامشخص"; }

        web.setWebViewClient(new TarazClient(this));
        web.setWebChromeClient(new Chrome(this));

        web.setDownloadListener(new Downloads(this));

        // The page sees the inner Bridge as "TarazNative" and a TarazBridge bound to this activity
        // and WebView as "TarazBridge".
        web.addJavascriptInterface(new Bridge(), "TarazNative");
        web.addJavascriptInterface(new TarazBridge(this, web), "TarazBridge");

        // Stacking order: the WebView first, the splash above it; the failure and diagnostics
        // overlays are added later and brought to the front when shown.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splash = getLayoutInflater().inflate(R.layout.splash, root, false);
        root.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The splash is removed after 8 s whatever the boot state, so a slow page never stays
        // hidden behind it.
        ui.postDelayed(new Runnable() {
            @Override public void run() { hideSplash(); }
        }, 8000);

        // نسخهٔ ذخیره‌شده < کد جدید → فقط کش WebView پاک می‌شود.
        try {
            // A stored lastVersion below 13 (0 on a fresh install) is raised to 13 and only the
            // WebView cache is cleared, so this toast and clearing happen once per install or
            // upgrade; page storage is left alone.
            SharedPreferences prefs = getSharedPreferences("taraz", MODE_PRIVATE);
            if (prefs.getInt("lastVersion", 0) < VERSION_CODE_INT) {
                prefs.edit().putInt("lastVersion", VERSION_CODE_INT).apply();
                web.clearCache(true);
                Toast.makeText(this, "تراز مانی — نسخه ۱۰٫۶۳ آماده شد", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {}

        // probe قابلیت‌ها: اگر Optional Chaining / Nullish Coalescing اجرا نشود، صفحهٔ به‌روزرسانی WebView نشان داده می‌شود.
        ui.postDelayed(new Runnable() { @Override public void run() { runCapabilityProbe(); } }, 4500);
        // watchdog بوت: پرچم __TARAZ_BOOTED را چک می‌کند.
        ui.postDelayed(new Runnable() { @Override public void run() { checkBootWatchdog(); } }, 20000);

        // The launch intent's "open" query parameter is passed to the page on the start URL, e.g.
        // ...&v=10.63&open=x; later intents go through openDeep instead.
        String startUrl = START_URL;
        Uri d = getIntent() == null ? null : getIntent().getData();
        if (d != null && d.getQueryParameter("open") != null)
            startUrl += "&open=" + Uri.encode(d.getQueryParameter("open"));
        web.loadUrl(startUrl);
    }

    // ======================= Boot watchdog + diagnostics =======================

    /** پشتیبانی WebView از سینتکس مدرن را می‌سنجد؛ در صورت CAP0 صفحهٔ به‌روزرسانی WebView را نشان می‌دهد. */
    void runCapabilityProbe() {
        // Skipped once a failure screen is up. The expression builds a function from source with
        // new Function, so a WebView that cannot parse ?. or ?? raises a SyntaxError inside the
        // try and answers CAP0 instead of breaking the probe.
        if (web == null || bootFailShown) return;
        try {
            // CAP1 = پشتیبانی می‌شود؛ CAP0 = پشتیبانی نمی‌شود.
            // `new Function()` کد را در لحظه parse می‌کند؛ SyntaxError داخلش catch می‌شود.
            web.evaluateJavascript(
                PROBE_JS,
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        try {
                            // The result arrives as a JSON string literal, e.g. "\"CAP1|ERR:\""
                            // becomes CAP1|ERR:, kept to 120 characters; CAP0 anywhere in the raw
                            // value switches to the WebView update page.
                            diagCaps = value == null ? "نامشخص" : unjson(value);
                            if (diagCaps.length() > 120) diagCaps = diagCaps.substring(0, 120);
                            if (value != null && value.contains("CAP0")) {
                                showWebViewUpdate();
                            }
                        } catch (Exception ignored) {}
                    }
                });
        } catch (Exception ignored) {}
    }

    static String unjson(String s) {
        s = s == null ? "" : s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            try { return ((String) new JSONTokener(s).nextValue()).replace("\n", " "); } catch (Exception ignored) {}
            s = s.substring(1, s.length() - 1);
        }
        s = s.replace("\\n", " ").replace("\\\\", "\\").replace("\\\"", "\"");
        return s;
    }

    /**
     * While paused it only reschedules itself every 3 s without counting a try. Otherwise it reads
     * eleven "|||"-joined fields: boot flag, stage, stored errors, body text length, chunk ok/fail
     * counts, resource count with bad statuses, localStorage key count, content type, URL, script
     * count and visible text. An exception counts as no answer.
     */
    void checkBootWatchdog() {
        if (web == null || bootFailShown) return;
        if (!resumed) {
            // تا resume نشده، بررسی دوباره زمان‌بندی می‌شود.
            ui.postDelayed(new Runnable() { @Override public void run() { checkBootWatchdog(); } }, 3000);
            return;
        }
        try {
            web.evaluateJavascript(
                BOOT_PROBE_JS,
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) { handleBootProbe(value); }
                });
        } catch (Exception e) { handleBootProbe(null); }
    }

    /**
     * Fields missing from the answer fall back to "-" and an unparsable length to 0. Java's split
     * drops trailing empty strings, so an answer ending in an empty visible text yields 10 parts
     * and txt becomes "-".
     */
    void handleBootProbe(String value) {
        if (web == null || bootFailShown) return;
        String v = value == null ? "" : unjson(value);
        boolean booted = v.startsWith("B1");
        String[] p = v.split("\\|\\|\\|");
        String stage = (p.length > 1) ? p[1] : "-";
        String err = (p.length > 2) ? p[2] : "";
        int alive = 0;
        try { alive = (p.length > 3) ? Integer.parseInt(p[3].trim()) : 0; } catch (Exception ignored) {}
        String chunks = (p.length > 4) ? p[4] : "-";
        String perf = (p.length > 5) ? p[5] : "-";
        String ls = (p.length > 6) ? p[6] : "-";
        String ct = (p.length > 7) ? p[7] : "-";
        String href = (p.length > 8) ? p[8] : "-";
        String sc = (p.length > 9) ? p[9] : "-";
        String txt = (p.length > 10) ? p[10] : "-";
        diagStage = stage + " · chunks:" + chunks + " · res:" + perf + " · ls:" + ls
                + " · ct:" + ct + " · sc:" + sc + (extBlocked > 0 ? " · ext:" + extBlocked : "");
        diagVisibleText = txt + "  ·  alive:" + alive + "  ·  url:" + href;

        // A booted page only hides the splash; no further watchdog run is scheduled from here.
        if (booted) { hideSplash(); return; }
        // نتیجهٔ خالی = صفحه پاسخ نداد.
        if (value == null || v.isEmpty()) {
            // تا ۲ بار دوباره بررسی؛ سپس heal یا FAIL.
            if (watchdogTries < 2) {
                // The two limits share one counter: after two empty answers a live but unbooted
                // page gets only three more rechecks. With the first check at 20 s and only
                // unbooted answers, rechecks run at about 25, 30, 35, 40 and 45 s before
                // healOrFail.
                watchdogTries++;
                ui.postDelayed(new Runnable() { @Override public void run() { checkBootWatchdog(); } }, 3000);
            } else { healOrFail("وضعیت صفحه خوانده نشد (رندرر WebView بسته/بازیابی شد)"); }
            return;
        }
        // صفحه زنده ولی بوت نشده → تا ۵ بار دوباره بررسی، سپس heal یا FAIL.
        if (watchdogTries < 5) {
            watchdogTries++;
            ui.postDelayed(new Runnable() { @Override public void run() { checkBootWatchdog(); } }, 5000);
            return;
        }
        // The last error text read from the page becomes the failure reason; showBootFail replaces
        // an empty one with a default message.
        healOrFail(err);
    }

    /** بار اول: پاک‌سازی session/cookie/cache + لود مجدد. بار بعد: FAIL. */
    void healOrFail(final String reason) {
        // The persisted flag is written before the heal starts, so a heal that itself fails to
        // boot goes straight to the failure screen next time, even after restart. The heal clears
        // sessionStorage, cookies and cache but not localStorage, resets the try counter,
        // schedules a new watchdog in 20 s and reloads with heal=1.
        if (web == null || bootFailShown) return;
        try {
            SharedPreferences pp = getSharedPreferences("taraz", MODE_PRIVATE);
            // فقط یک تلاش خودکار پاک‌سازی.
            if (healTried || pp.getBoolean("healed13", false)) {
                showBootFail(reason); return;
            }
            healTried = true;
            pp.edit().putBoolean("healed13", true).apply();
            watchdogTries = 0;
            ui.postDelayed(new Runnable() { @Override public void run() { checkBootWatchdog(); } }, 20000);
            web.evaluateJavascript("try{sessionStorage.clear()}catch(_){}", null);
            try { CookieManager.getInstance().removeAllCookies(null); } catch (Exception ignored) {}
            try { web.clearCache(true); } catch (Exception ignored) {}
            // The reload is posted to the WebView so it runs after this method returns, behind the
            // queued sessionStorage clear.
            web.post(new Runnable() { @Override public void run() {
                web.loadUrl("https://taraz.local/index.html?shell=1&v=10.63&heal=1");
            }});
        } catch (Exception e) { showBootFail(reason); }
    }

    void showBootFail(final String reason) {
        // The flag is set first so overlapping probes and callbacks cannot show the screen twice.
        // The page snapshot is written to diag-snapshot.txt, where nativeReport finds it later,
        // then a silent report is collected into diag-last.txt, and the overlay is filled on the
        // UI thread.
        if (web == null || bootFailShown) return;
        bootFailShown = true;
        hideSplash();
        final String msg = (reason == null || reason.isEmpty())
                ? "دلیلی ثبت نشد (هیچ اسکریپتی اجرا نشد)" : reason;
        // عکس وضعیت لحظهٔ خطا در فایل جدا ذخیره می‌شود.
        DiagLog.pageSnapshot = diagStage + "\nvisible: " + diagVisibleText
                + "\nmain: " + diagMainFrame + "\ncaps: " + diagCaps;
        saveTextFile("diag-snapshot.txt", "TARAZ-DIAG-SNAPSHOT v6.0 " + stamp() + "\n"
                + DiagLog.pageSnapshot + "\n");
        // گزارش بی‌صدا جمع و در diag-last.txt ذخیره می‌شود.
        collectDiag(false);
        ui.post(new Runnable() { @Override public void run() {
            ensureFailView();
            ((TextView) failView.getTag(R.id.tag_err_box)).setText(msg);
            ((TextView) failView.getTag(R.id.tag_caps_line)).setText(diagCaps + " · " + diagWebView);
            ((TextView) failView.getTag(R.id.tag_diag_box)).setText(diagStage + "\n" + diagVisibleText);
            failView.setVisibility(View.VISIBLE);
            root.bringChildToFront(failView);
        }});
    }

    void ensureFailView() {
        // Built once: the three text views that showBootFail updates are stored as tags on the
        // ScrollView under R.id keys instead of fields. In the layout params -1 is MATCH_PARENT
        // and -2 WRAP_CONTENT.
        if (failView != null) return;
        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(Color.parseColor("#0F241C"));
        sc.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(24), dp(24), dp(28));

        TextView icon = tvFa("⚖️", 36, 0xFFFFFFFF, true);
        TextView title = tvFa("تراز مانی نسخه " + VERSION_LABEL, 17, 0xFFFFFFFF, true);
        TextView caps = tvLtr("", 11, 0x99FFFFFF);
        TextView sub = tvFa("برنامه کامل بالا نیامد — فایل نصب سالم است ولی اجرا متوقف شد. «تلاش دوباره» را بزن؛ اگر دوباره همین صفحه آمد، دکمهٔ «ابزار عیب‌یابی و ارسال گزارش» را بزن و متن را برای ما بفرست.", 13, 0xCCFFFFFF, false);
        sub.setGravity(Gravity.CENTER);

        TextView errBox = tvLtr("", 12, 0xFFE8C468);
        errBox.setBackground(roundBox(0x15FFFFFF, 0x33FFFFFF, 14));
        errBox.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams errLp = new LinearLayout.LayoutParams(-1, -2);
        errLp.setMargins(0, dp(10), 0, 0);

        TextView diagBox = tvLtr("", 11, 0xBBFFFFFF);
        diagBox.setBackground(roundBox(0x0EFFFFFF, 0x22FFFFFF, 10));
        diagBox.setPadding(dp(12), dp(10), dp(12), dp(10));

        // Retry hides the overlay and reloads with "&retry=" plus elapsed realtime as a
        // cache-busting value.
        Button retry = btnFa("تلاش دوباره", 0xFF1D4434, 0xFFFFFFFF);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hideFail(); retryLoad("&retry="); }
        });

        // Unlike the automatic heal, this also clears localStorage; the clearing script is queued
        // before the reload in retryLoad.
        Button wipe = btnFa("پاک‌سازی داده‌ها و اجرا", 0xFF7A2E2E, 0xFFFFFFFF);
        wipe.setTextSize(2, 13);
        wipe.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { web.evaluateJavascript("try{localStorage.clear();sessionStorage.clear()}catch(e){}", null); } catch (Exception ignored) {}
                try { CookieManager.getInstance().removeAllCookies(null); } catch (Exception ignored) {}
                try { web.clearCache(true); } catch (Exception ignored) {}
                hideFail(); retryLoad("&wipe=");
            }
        });

        Button diag = btnFa("ابزار عیب‌یابی و ارسال گزارش", 0xFF22C55E, 0xFF06281A);
        diag.setTextSize(2, 14); diag.setTypeface(Typeface.DEFAULT_BOLD);
        diag.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showDiag(); }
        });

        // Only hides the overlay, leaving the WebView on whatever it currently shows.
        Button back = btnFa("بازگشت به برنامه", 0x00FFFFFF, 0xDDFFFFFF);
        back.setBackground(roundBox(0x14FFFFFF, 0x33FFFFFF, 12));
        back.setTextSize(2, 12);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hideFail(); }
        });

        TextView foot = tvFa("مدیریت مالی شخصی — کاملاً آفلاین", 11, 0x88FFFFFF, false);
        foot.setGravity(Gravity.CENTER);

        col.addView(icon);
        col.addView(title, lpWrap(6));
        col.addView(caps, lpWrap(2));
        col.addView(sub, lpWrap(10));
        col.addView(errBox, errLp);
        col.addView(diagBox, errLp);
        col.addView(retry, lpBtn(14));
        col.addView(wipe, lpBtn(8));
        col.addView(diag, lpBtn(8));
        col.addView(back, lpBtn(8));
        col.addView(foot, lpWrap(18));

        sc.addView(col, new ViewGroup.LayoutParams(-1, -2));
        failView = sc;
        root.addView(sc, new FrameLayout.LayoutParams(-1, -1));
        failView.setVisibility(View.GONE);
        sc.setTag(R.id.tag_err_box, errBox);
        sc.setTag(R.id.tag_caps_line, caps);
        sc.setTag(R.id.tag_diag_box, diagBox);
    }

    void hideFail() { if (failView != null) failView.setVisibility(View.GONE); }

    /**
     * Resets the failure flag and counter so the watchdog can judge the new load, e.g. "&retry="
     * and 123456 give ...&v=10.63&retry=123456, with a recheck in 20 s. healTried is not reset, so
     * another failure goes straight to the failure screen.
     */
    void retryLoad(String paramTag) {
        bootFailShown = false;
        watchdogTries = 0;
        try { web.loadUrl(START_URL + paramTag + SystemClock.elapsedRealtime()); } catch (Exception ignored) {}
        ui.postDelayed(new Runnable() { @Override public void run() { checkBootWatchdog(); } }, 20000);
    }

    // ======================= Diagnostics modal (native fallback) =======================

    void showDiag() {
        // Hides the failure overlay, shows the panel on top and starts a visible collection, so
        // the status line shows progress.
        hideFail();
        ensureDiagView();
        diagView.setVisibility(View.VISIBLE);
        root.bringChildToFront(diagView);
        collectDiag(true);
    }

    /**
     * Built once: title, help text, status line, a monospace LTR report in a ScrollView whose
     * weight 1 takes the remaining height, a row of three equal buttons, and a back button.
     */
    void ensureDiagView() {
        if (diagView != null) return;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#0F241C"));
        panel.setPadding(dp(14), dp(16), dp(14), dp(14));

        TextView title = tvFa("ابزار عیب‌یابی تراز مانی", 16, 0xFFFFFFFF, true);
        TextView help = tvFa("۱) «بازخوانی» را بزنید تا داده‌ها جمع شود. ۲) با «ارسال گزارش» آن را در تلگرام/واتس‌اپ/ایمیل بفرستید، یا «کپی گزارش» را بزنید و در گفتگوی پشتیبانی بچسبانید.", 12, 0x99FFFFFF, false);
        diagStatus = tvFa("در حال جمع‌آوری…", 12, 0xFFE8C468, true);
        diagBody = new TextView(this);
        diagBody.setTypeface(Typeface.MONOSPACE);
        diagBody.setTextSize(2, 10);
        diagBody.setTextColor(0xFFE8C468);
        diagBody.setTextDirection(View.TEXT_DIRECTION_LTR);
        diagBody.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        ScrollView sc = new ScrollView(this);
        sc.addView(diagBody, new ViewGroup.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        scLp.setMargins(0, dp(8), 0, dp(8));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button refresh = btnFa("بازخوانی", 0xFF1D4434, 0xFFFFFFFF);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { collectDiag(true); }
        });
        Button copy = btnFa("کپی گزارش", 0xFF24384A, 0xFFFFFFFF);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The clipboard gets exactly lastReport, so it holds the last finished report even
                // if a newer collection is still running.
                if (lastReport.isEmpty()) { toast("اول «بازخوانی» را بزن"); return; }
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("taraz-diag", lastReport));
                    toast("کپی شد — در گفتگوی پشتیبانی بفرستید");
                } catch (Exception e) { toast("کپی نشد: " + e.getMessage()); }
            }
        });
        Button send = btnFa("ارسال گزارش", 0xFF22C55E, 0xFF06281A);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (lastReport.isEmpty()) { toast("اول «بازخوانی» را بزن"); return; }
                try {
                    // Shares the report as plain text through a system chooser; any failure, such
                    // as no matching app, only shows a toast.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "گزارش عیب‌یابی تراز مانی ۶٫۰");
                    i.putExtra(Intent.EXTRA_TEXT, lastReport);
                    startActivity(Intent.createChooser(i, "ارسال گزارش عیب‌یابی"));
                } catch (Exception e) { toast("ارسال نشد: " + e.getMessage()); }
            }
        });
        row.addView(refresh, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(send, new LinearLayout.LayoutParams(0, -2, 1f));

        Button back = btnFa("بازگشت", 0x00FFFFFF, 0xDDFFFFFF);
        back.setBackground(roundBox(0x14FFFFFF, 0x33FFFFFF, 12));
        back.setTextSize(2, 12);
        back.setOnClickListener(new View.OnClickListener() {
            // Back only hides the panel; a failure overlay hidden by showDiag stays hidden.
            @Override public void onClick(View v) { diagView.setVisibility(View.GONE); }
        });

        panel.addView(title);
        panel.addView(help, lpWrap(4));
        panel.addView(diagStatus, lpWrap(4));
        panel.addView(sc, scLp);
        panel.addView(row);
        panel.addView(back, lpBtn(6));
        diagView = panel;
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        diagView.setVisibility(View.GONE);
    }

    void collectDiag(boolean showIt) {
        // The native part is built synchronously; the page part runs in two steps: a self-test
        // starts two fetches and a canary script, then after 2200 ms GATHER_JS reads
        // window.__TARAZ_SELFTEST as JSON. Each failure path ends in one finishDiag call with a
        // marker in parentheses, which computeFlags treats as an unavailable page.
        if (showIt && diagStatus != null) diagStatus.setText("در حال جمع‌آوری…");
        StringBuilder sb = new StringBuilder();
        sb.append("=== TARAZ-DIAG v6.0 | ").append(stamp()).append(" ===\n")
          .append("این گزارش توسط ابزار عیب‌یابی داخل اپ ساخته شده — برای پشتیبانی بفرستید.\n");
        sb.append(nativeReport());
        if (web == null) { finishDiag(sb, "(no-webview)", showIt); return; }
        try {
            // ابتدا self-test شروع می‌شود؛ بعد از 2200ms نتیجه‌اش (از جمله fetch های async) جمع می‌شود.
            web.evaluateJavascript(SELFTEST_JS, new ValueCallback<String>() {
                @Override public void onReceiveValue(String ignored) {
                    // صبر 2200ms برای کامل شدن fetch ها، سپس جمع‌آوری نتیجه.
                    ui.postDelayed(new Runnable() { @Override public void run() {
                        try {
                            web.evaluateJavascript(GATHER_JS, new ValueCallback<String>() {
                                @Override public void onReceiveValue(String liveValue) {
                                    // A null result means the page did not answer; GATHER_JS
                                    // itself returns "(selftest-missing)" when the self-test
                                    // object is gone, which also starts with "(".
                                    finishDiag(sb, liveValue == null ? "(page-dead)" : unjson(liveValue), showIt);
                                }
                            });
                        } catch (Throwable t) { finishDiag(sb, "(page-eval-err)", showIt); }
                    } }, 2200);
                }
            });
        } catch (Throwable t) { finishDiag(sb, "(page-eval-err)", showIt); }
    }

    void finishDiag(StringBuilder sb, String live, boolean showIt) {
        // Appends the page result and its flags, overwrites diag-last.txt and updates the panel
        // only for a visible collection; silent runs from showBootFail only store the file and
        // lastReport.
        sb.append("[page-live] ").append(live == null ? "(null)" : live).append('\n');
        sb.append("[flags] ").append(computeFlags(live)).append('\n');
        sb.append("=== END ===");
        lastReport = sb.toString();
        saveTextFile("diag-last.txt", lastReport);
        if (showIt && diagBody != null) {
            diagBody.setText(lastReport);
            if (diagStatus != null) diagStatus.setText("گزارش آماده است — «ارسال گزارش» یا «کپی گزارش» را بزن");
        }
    }

    String nativeReport() {
        // Each block is guarded on its own, so a failing section writes an ERR line and the report
        // continues. The user agent is cut to 90 characters.
        StringBuilder b = new StringBuilder();
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            b.append("[device] model=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
             .append(" android=").append(Build.VERSION.RELEASE)
             .append(" api=").append(Build.VERSION.SDK_INT)
             .append(" locale=").append(Locale.getDefault())
             .append(" screen=").append(dm.widthPixels).append('x').append(dm.heightPixels).append('@').append(dm.density).append('\n');
        } catch (Throwable t) { b.append("[device] ERR\n"); }
        String ua = ""; try { ua = web.getSettings().getUserAgentString(); } catch (Throwable ignored) {}
        try {
            b.append("[webview] ").append(diagWebView).append(" ua=")
             .append(ua != null ? ua.substring(0, Math.min(90, ua.length())) : "").append('\n');
            b.append("[settings] js=").append(web.getSettings().getJavaScriptEnabled())
             .append(" dom=").append(web.getSettings().getDomStorageEnabled())
             .append(" textZoom=").append(web.getSettings().getTextZoom()).append('\n');
        } catch (Throwable ignored) { b.append("[webview] ERR\n"); }
        // These build values are fixed text in this method, not read from the package.
        b.append("[build] version=").append("10.63")
         .append(" code=").append(VERSION_CODE_INT)
         .append(" target=34 min=22\n");
        b.append("[boot] main=\"").append(diagMainFrame).append("\" caps=\"").append(diagCaps).append("\"\n");
        b.append("[boot] stage=\"").append(diagStage).append("\"\n");
        b.append("[boot] visible=\"").append(diagVisibleText).append("\"\n");
        // عکس وضعیت لحظهٔ شکست که در showBootFail ذخیره شده.
        {
            // Line breaks in the saved snapshot become " ⏎ " so the snapshot fits on one report
            // line; a missing file reports "(none)".
            String snap = loadTextFile("diag-snapshot.txt");
            b.append("[snapshot@fail] ").append(snap == null ? "(none)"
                : snap.replace("\n", " ⏎ ")).append('\n');
        }
        try {
            // Looks in index.html for the first script like src="/_next/static/chunks/main-abc.js"
            // and tests serving that path; if none matches, the chunk folder path itself is
            // tested.
            String chk = "/_next/static/chunks/";
            byte[] idx = asset.readAll("/index.html");
            if (idx != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("src=\"(/_next/static/chunks/[A-Za-z0-9_-]+\\.js)\"")
                    .matcher(new String(idx, "UTF-8"));
                if (m.find()) chk = m.group(1);
            }
            b.append("[serve-test] ").append(asset.serveTest("/index.html")).append('\n');
            b.append("[serve-test] ").append(asset.serveTest(chk)).append('\n');
        } catch (Throwable t) { b.append("[serve-test] ERR ").append(t).append('\n'); }
        // The DiagLog dumps take limits of 40 requests, 25 events and 12 console lines.
        b.append("[requests] ").append(DiagLog.dumpReq(40)).append('\n');
        b.append("[events] ").append(DiagLog.dumpEvents(25)).append('\n');
        b.append("[console] ").append(DiagLog.dumpConsole(12)).append('\n');
        return b.toString();
    }

    String computeFlags(String live) {
        // Flags come from the live self-test JSON: no answer, content type not HTML, visible text
        // that starts like HTML source, zero scripts, canary not run, fetch status 400 or higher,
        // index served without an HTML type, and a CSP meta tag. Example:
        // {"ct":"text/plain","sc":0,"canary":false} gives "DOC-NOT-HTML(text/plain), SCRIPTS-0,
        // SCRIPT-BLOCKED".
        List<String> flags = new ArrayList<String>();

        // پرچم‌ها از JSON زندهٔ self-test صفحه ساخته می‌شوند.
        if (live == null || live.startsWith("(")) {
            flags.add("PAGE-UNAVAILABLE(" + live + ")");
        } else {
            try {
                JSONObject o = new JSONObject(live);
                String ct = o.optString("ct", "");
                if (!ct.startsWith("text/html")) flags.add("DOC-NOT-HTML(" + ct + ")");
                String head = o.optString("txt", "").toLowerCase(Locale.US);
                if (head.startsWith("<!doctype") || head.startsWith("<html"))
                    flags.add("SOURCE-AS-TEXT");
                if (o.optInt("sc", -1) == 0) flags.add("SCRIPTS-0");
                if (!o.optBoolean("canary")) flags.add("SCRIPT-BLOCKED");
                JSONObject fi = o.optJSONObject("fIdx");
                if (fi != null) {
                    // An fIdx holding only an err key has no content type, so it also adds
                    // SERVE-MIME().
                    String st = fi.optString("ct", "");
                    if (fi.has("st") && fi.optInt("st") >= 400)
                        flags.add("FETCH-IDX-" + fi.optInt("st"));
                    if (!st.contains("text/html")) flags.add("SERVE-MIME(" + st + ")");
                }
                JSONObject fc = o.optJSONObject("fChk");
                if (fc != null && fc.has("st") && fc.optInt("st") >= 400)
                    flags.add("FETCH-CHK-" + fc.optInt("st") + "(" + fc.optString("u", "") + ")");
                String csp = o.optString("csp", "");
                if (!csp.isEmpty() && !"none".equals(csp)) flags.add("CSP-META");
            } catch (Throwable t) {
                // Invalid JSON, such as a cut-off result, reports the exception's simple class
                // name instead of failing the report.
                flags.add("LIVE-PARTIAL(" + t.getClass().getSimpleName() + ")");
            }
        }

        // An empty list still gives one entry, so the flags line is never blank.
        if (flags.isEmpty()) flags.add("none (serving+page look healthy)");
        StringBuilder sb = new StringBuilder();
        for (String f : flags) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(f);
        }
        return sb.toString();
    }

    void showWebViewUpdate() {
        if (web == null || bootFailShown) return;
        bootFailShown = true;
        hideSplash();
        final String wv = diagWebView;
        web.post(new Runnable() { @Override public void run() {
            String html = "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>"
                + "body{margin:0;background:#0F241C;color:#fff;font-family:Tahoma,sans-serif;"
                + "display:flex;flex-direction:column;align-items:center;justify-content:center;"
                + "height:100vh;gap:12px;text-align:center;padding:24px}"
                + ".a{display:block;background:#1d4434;color:#fff;text-decoration:none;"
                + "border-radius:12px;padding:12px 26px;font-size:15px;margin:3px 0;min-width:220px}"
                + ".a.alt{background:#ffffff14;border:1px solid #ffffff26;font-size:13px;padding:10px 20px}"
                + ".ver{background:#ffffff10;border:1px solid #ffffff22;border-radius:10px;"
                + "padding:8px 14px;font-size:12px;direction:ltr;word-break:break-all;max-width:320px;opacity:.8}"
                + "small{opacity:.6;font-size:11px;max-width:320px;line-height:1.8}"
                + "</style></head><body>"
                + "<div style=\"font-size:36px\">\u2696\uFE0F</div>"
                + "<div style=\"font-size:17px;font-weight:bold\">تراز مانی نسخه ۶٫۰</div>"
                + "<div style=\"font-size:13px;opacity:.85;max-width:320px;line-height:1.9\">"
                + "موتور نمایش گوشی شما (Android System WebView) قدیمی است و کد برنامه را اجرا نمی‌کند.<br>"
                + "برنامه کاملاً آفلاین است و از اینترنت چیزی نمی‌گیرد؛ فقط موتور نمایش باید یک بار به‌روز شود."
                + "</div>"
                + "<div class=\"ver\">WebView: " + esc(wv) + " · پروب: " + esc(diagCaps) + "</div>"
                + "<a class=\"a\" href=\"market://details?id=com.google.android.webview\">به‌روزرسانی در گوگل‌پلی</a>"
                + "<a class=\"a\" href=\"bazaar://details?id=com.google.android.webview\">به‌روزرسانی در کافه‌بازار</a>"
                + "<a class=\"a alt\" href=\"https://www.apkmirror.com/apk/google-inc/android-system-webview/\">"
                + "دانلود مستقیم فایل WebView (در مرورگر)</a>"
                + "<a class=\"a alt\" href=\"https://taraz.local/index.html?shell=1&v=6.0&retry=1\">تلاش دوباره</a>"
                + "<small>بعد از به‌روزرسانی، یک بار گوشی را ری‌استارت کنید و برنامه را دوباره باز کنید.</small>"
                + "</body></html>";
            web.loadDataWithBaseURL("https://taraz.local/", html, "text/html; charset=utf-8", "utf-8", null);
        }});
    }

    /**
     * The ampersand is replaced first so the entities it produces are not escaped again; quotes
     * are not touched, so the result fits element text, as used here, not attribute values.
     */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Goes straight to the failure screen without the heal attempt; ignored once a failure screen
     * is already up.
     */
    void onMainFrameError() {
        if (web == null || bootFailShown) return;
        showBootFail("صفحهٔ اصلی از موتور محلی لود نشد (خطای شبکهٔ داخلی)");
    }

    void hideSplash() {
        // Fades the splash over 320 ms and then removes it from layout; if the animation throws,
        // it is removed at once.
        if (splashGone || splash == null) return;
        splashGone = true;
        try {
            splash.animate().alpha(0f).setDuration(320)
                    .withEndAction(new Runnable() {
                        @Override public void run() { if (splash != null) splash.setVisibility(View.GONE); }
                    }).start();
        } catch (Exception e) { if (splash != null) splash.setVisibility(View.GONE); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The raw data string is stored for TarazBridge before the "open" parameter goes to the
        // page; if storing throws, the method returns without calling openDeep.
        try {
            if (intent != null) {
                String d = intent.getDataString();
                if (d != null) TarazBridge.pendingAuthUrl = d;
            }
        } catch (Throwable ignored) { return; }
        openDeep(intent);
    }

    static void requestNotificationPermission(Activity a) {
        // On API 33 and above this asks for notification permission on every creation with request
        // code 4243; the result is not handled in this class.
        if (Build.VERSION.SDK_INT >= 33)
            a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4243);
    }
    @Override public void onActivityResult(int rc, int res, Intent data) {
        // TarazFileChooser sees every result first, before the platform's default handling.
        TarazFileChooser.onActivityResult(this, rc, res, data);
        super.onActivityResult(rc, res, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        try { web.onResume(); } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        // The flag is cleared before pausing the WebView, so a watchdog run that fires meanwhile
        // reschedules itself.
        resumed = false;
        try { web.onPause(); } catch (Exception ignored) {}
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes overlays in order: diagnostics panel, then failure screen, then WebView
        // history, and finally the activity.
        if (diagView != null && diagView.getVisibility() == View.VISIBLE) {
            diagView.setVisibility(View.GONE); return;
        }
        if (failView != null && failView.getVisibility() == View.VISIBLE) {
            hideFail(); return;
        }
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView before super releases it while the activity still exists.
        if (web != null) try { web.destroy(); } catch (Exception ignored) {}
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ======================= helpers =======================

    void openDeep(Intent intent) {
        // The value comes from the intent's data URI, or else from an "open" extra.
        // JSONObject.quote makes it a quoted, escaped JavaScript string, which the page receives
        // as the detail of a "taraz-open" window event.
        if (intent == null || web == null) return;
        try {
            Uri d = intent.getData();
            String open = (d == null) ? null : d.getQueryParameter("open");
            if (open == null && intent.getExtras() != null)
                open = intent.getExtras().getString("open");
            if (open != null) {
                String detail = JSONObject.quote(open);
                web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('taraz-open',{detail:" + detail + "}))", null);
            }
        } catch (Exception ignored) {}
    }
    static String stamp() {
        // Local time as text for report headers and the snapshot; any formatting error gives "?".
        try { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()); }
        catch (Throwable t) { return "?"; }
    }
    void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {} }

    /**
     * Converts dp to pixels rounded to nearest, e.g. 14 dp at density 2.625 is 36.75 + 0.5,
     * truncated to 37 px.
     */
    int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }

    TextView tvFa(String text, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        // Text size unit 2 is TypedValue.COMPLEX_UNIT_SP, so sizes follow the user's font scale;
        // RTL layout suits the Persian labels.
        t.setText(text); t.setTextSize(2, sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }
    TextView tvLtr(String text, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(2, sp); t.setTextColor(color);
        t.setTypeface(Typeface.MONOSPACE);
        // Monospace, left-to-right text for error strings, URLs and probe values that mix Latin
        // text into the RTL screen.
        t.setTextDirection(View.TEXT_DIRECTION_LTR);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }
    Button btnFa(String text, int bg, int color) {
        Button b = new Button(this);
        b.setText(text); b.setTextSize(2, 15); b.setTextColor(color);
        // Buttons get a rounded fill with no stroke; callers can replace the background, as the
        // transparent back buttons do.
        b.setBackground(roundBox(bg, 0, 12));
        b.setPadding(dp(6), dp(10), dp(6), dp(10));
        return b;
    }
    LinearLayout.LayoutParams lpWrap(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(0, dp(topDp), 0, 0); return lp;
    }
    LinearLayout.LayoutParams lpBtn(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(topDp), 0, 0); return lp;
    }
    android.graphics.drawable.Drawable roundBox(int fill, int stroke, int radiusDp) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        // A fill of 0 leaves the shape transparent; a 1 dp stroke is drawn only for a nonzero
        // stroke color, and the radius is in dp.
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }
    void saveTextFile(String name, String content) {
        try {
            // Overwrites the named file in the app's private files folder as UTF-8; write errors
            // are ignored, so a missing file later only means "(none)".
            File f = new File(getFilesDir(), name);
            FileOutputStream fos = new FileOutputStream(f);
            fos.write((content == null ? "" : content).getBytes("UTF-8"));
            fos.close();
        } catch (Exception ignored) {}
    }
    String loadTextFile(String name) {
        try {
            File f = new File(getFilesDir(), name);
            // Returns null when the file is missing or cannot be read; otherwise reads 4 KB chunks
            // and decodes the whole file as UTF-8.
            if (!f.exists()) return null;
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n; while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            fis.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception ignored) { return null; }
    }

    /** The WebView's chrome client; RenderGuard gives a revived WebView the same one. */
    static class Chrome extends WebChromeClient {
        private final MainActivity a;
        Chrome(MainActivity a) { this.a = a; }
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            try {
                // Every console line goes to DiagLog with level, source and line; ERROR lines
                // not starting with "Discarded message" are also added to diagMainFrame, each
                // cut to 160 characters, until that string passes 900 characters. Returning
                // true marks the message as handled.
                String m = cm.message() == null ? "" : cm.message();
                DiagLog.console("[" + cm.messageLevel() + "] " + m + " @" + cm.sourceId()
                        + ":" + cm.lineNumber());
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR && m != null
                        && !m.startsWith("Discarded message") && a.diagMainFrame.length() < 900) {
                    a.diagMainFrame += " | کنسول: " + (m.length() > 160 ? m.substring(0, 160) : m);
                }
            } catch (Exception ignored) {}
            return true;
        }
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // The chooser's result comes back through onActivityResult, which forwards it to
            // TarazFileChooser.
            return TarazFileChooser.show(a, filePathCallback, fileChooserParams);
        }
    }

    /** The WebView's download listener; RenderGuard gives a revived WebView the same one. */
    static class Downloads implements DownloadListener {
        private final MainActivity a;
        Downloads(MainActivity a) { this.a = a; }
        @Override
        public void onDownloadStart(String url, String userAgent, String cd, String mime, long len) {
            try {
                // The file name is guessed from the URL, content disposition and MIME type,
                // and the file goes to the public Downloads folder with a completion notice.
                // DownloadManager.Request rejects non-http(s) URIs with an exception, which
                // lands in the catch and hands the URL to ACTION_VIEW instead. The toast
                // appears even if the service is null.
                String name = URLUtil.guessFileName(url, cd, mime);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                DownloadManager dm = (DownloadManager) a.getSystemService(DOWNLOAD_SERVICE);
                if (dm != null) dm.enqueue(req);
                Toast.makeText(a,
                        "دانلود شروع شد — " + name, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
            }
        }
    }

    // ======================= bridge =======================

    class Bridge {
        @JavascriptInterface
        public void updateWidget(String json) {
            try {
                WidgetStore.save(getApplicationContext(), json);
                BalanceWidget.push(getApplicationContext());
                MarketWidget.push(getApplicationContext());
            } catch (Exception ignored) {}
        }
        @JavascriptInterface
        public void notifyUser(String title, String body, int id) {
            // Title, body and id come from the page unchanged; errors from NotificationHelper are
            // swallowed.
            try { NotificationHelper.show(getApplicationContext(), title, body, id); }
            catch (Exception ignored) {}
        }
        @JavascriptInterface
        public boolean requestNotifyPermission() {
            try {
                if (Build.VERSION.SDK_INT < 33) return true;
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) return true;
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7001);
                return false;
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface
        public void openDiag() { ui.post(new Runnable() { @Override public void run() { showDiag(); } }); }
    }
}
