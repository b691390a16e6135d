/*
 * Drives MainActivity's boot watchdog and diagnostics panel by playing the page's part. Each step
 * idles the main looper until the app has evaluated a script, then answers that script's callback
 * with a canned value through StartApp.answer. The assertions follow the chain from page answers
 * to heal reloads, the failure screen (failView with tagged child views) and its buttons. In the
 * diagnostics panel, a self-test is followed by a gather script, and the gathered answer becomes
 * the report that is copied, sent and saved. Activity fields such as failView, bootFailShown and
 * lastReport are read directly.
 */
package ir.belrenex.app;

import static ir.belrenex.app.StartApp.answer;
import static ir.belrenex.app.StartApp.idle;
import static ir.belrenex.app.StartApp.launch;
import static ir.belrenex.app.StartApp.req;
import static ir.belrenex.app.StartApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    /**
     * A watchdog answer from a live page that has not booted. Its error text and chunk field are
     * what the failure screen later shows.
     */
    static final String UNBOOTED = "\"B0|||stage-2|||TypeError: x is undefined|||48|||3/1f|||9r-bad1|||2|||text/html|||https://taraz.local/index.html|||4|||تراز\"";

    /**
     * The script the app evaluated most recently on the WebView.
     */
    private static String js(MainActivity a) { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    /** Lets the boot watchdog ask n times and answers each time as a live page that never boots. */
    private static void neverBoots(MainActivity a, int n) {
        for (int i = 0; i < n; i++) {
            // Assumes the first watchdog check comes within 20 s and each later check within 5 s
            // of the previous answer.
            idle(i == 0 ? 20000 : 5000);
            assertTrue(js(a).contains("__TARAZ_BOOTED"));
            answer(a.web, UNBOOTED);
        }
    }

    // J4
    @Test
    public void unbootedPageIsHealedOnceThenGetsTheFailureScreen() throws Exception {
        MainActivity a = launch(null);
        // Set a cookie first, so the heal's cookie wipe can be observed.
        CookieManager.getInstance().setCookie("https://taraz.local", "s=1");
        neverBoots(a, 6);
        // Lets the heal or failure step that the last answer posted run.
        idle(10);
        assertEquals("try{sessionStorage.clear()}catch(_){}", js(a));
        assertEquals("https://taraz.local/index.html?shell=1&v=10.63&heal=1", shadowOf(a.web).getLastLoadedUrl());
        assertTrue(shadowOf(a.web).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("https://taraz.local"));
        // The first round of six ends in a heal, not the failure screen.
        assertNull(a.failView);

        neverBoots(a, 6);
        idle(10);
        assertEquals(View.VISIBLE, a.failView.getVisibility());
        assertEquals("TypeError: x is undefined", ((TextView) a.failView.getTag(R.id.tag_err_box)).getText().toString());
        assertTrue(((TextView) a.failView.getTag(R.id.tag_caps_line)).getText().toString().startsWith("— · "));
        assertTrue(((TextView) a.failView.getTag(R.id.tag_diag_box)).getText().toString().contains("chunks:3/1f"));
        // Showing the failure screen also writes a diagnostic snapshot file.
        assertTrue(new File(a.getFilesDir(), "diag-snapshot.txt").exists());

        // The retry button hides the screen, reloads START_URL with a retry parameter and clears
        // bootFailShown. The heal is not repeated after that.
        tap(a.failView, "تلاش دوباره");
        assertEquals(View.GONE, a.failView.getVisibility());
        assertTrue(shadowOf(a.web).getLastLoadedUrl().startsWith(MainActivity.START_URL + "&retry="));
        assertFalse(a.bootFailShown);
        neverBoots(a, 6); // healed already: straight to the failure screen
        idle(10);
        assertEquals(View.VISIBLE, a.failView.getVisibility());

        // The wipe button clears both storages before reloading with a wipe parameter. The back
        // button then only hides the screen.
        tap(a.failView, "پاک‌سازی داده‌ها و اجرا");
        assertEquals("try{localStorage.clear();sessionStorage.clear()}catch(e){}", js(a));
        assertTrue(shadowOf(a.web).getLastLoadedUrl().startsWith(MainActivity.START_URL + "&wipe="));
        tap(a.failView, "بازگشت به برنامه");
        assertEquals(View.GONE, a.failView.getVisibility());
    }

    // J4: empty answers, a booted page, the capability probe and a main-frame error
    @Test
    public void watchdogBranches() throws Exception {
        // Empty answers (null or an empty string literal) come 3 s apart, and three of them are
        // enough to reach the heal reload.
        MainActivity a = launch(null);
        idle(20000);
        answer(a.web, null);
        idle(3000);
        answer(a.web, "\"\"");
        idle(3000);
        answer(a.web, null);
        idle(10);
        assertTrue(shadowOf(a.web).getLastLoadedUrl().endsWith("&heal=1"));

        // A booted answer stops any reload: two minutes later the start URL is unchanged and there
        // is no failure screen, though watchdog scripts are still evaluated.
        MainActivity b = launch(null);
        idle(20000);
        answer(b.web, "\"B1|||ready\"");
        idle(120000);
        assertTrue(js(b).contains("__TARAZ_BOOTED"));
        assertEquals(MainActivity.START_URL, shadowOf(b.web).getLastLoadedUrl());
        assertNull(b.failView);

        // Answering the early capability probe with CAP0 marks the boot as failed and loads an
        // inline page that names the system WebView package.
        MainActivity c = launch(null);
        idle(4500);
        answer(c.web, "\"CAP0|ERR:\"");
        idle(10);
        assertTrue(c.bootFailShown);
        assertTrue(shadowOf(c.web).getLastLoadDataWithBaseURL().data.contains("com.google.android.webview"));

        // A main-frame load error on the start URL goes straight to the failure screen with the
        // network-error message.
        MainActivity d = launch(null);
        shadowOf(d.web).getWebViewClient().onReceivedError(d.web, req(MainActivity.START_URL, true, null), null);
        idle(10);
        assertEquals(View.VISIBLE, d.failView.getVisibility());
        assertEquals("صفحهٔ اصلی از موتور محلی لود نشد (خطای شبکهٔ داخلی)",
            ((TextView) d.failView.getTag(R.id.tag_err_box)).getText().toString());
    }

    // J4: leaving before the first check stops the watchdog
    @Test
    public void watchdogEndsWithTheActivity() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
            ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup();
        // Destroyed before the first 20 s check, so no message 0 may still be pending on the ui
        // handler a minute later.
        c.pause().stop().destroy();
        idle(60000);
        assertFalse(c.get().ui.hasMessages(0));
    }

    // J5
    @Test
    public void diagnosticsPanelReportsCopiesAndSends() throws Exception {
        // Opens the panel the way page script would, through the TarazNative interface.
        MainActivity a = launch(null);
        ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TarazNative")).openDiag();
        idle(10);
        assertEquals(View.VISIBLE, a.diagView.getVisibility());
        // Before any report has been gathered, copy only shows a toast and send starts no
        // activity.
        tap(a.diagView, "کپی گزارش");
        assertEquals("اول «بازخوانی» را بزن", ShadowToast.getTextOfLatestToast());
        tap(a.diagView, "ارسال گزارش");
        assertNull(shadowOf(a).getNextStartedActivity());

        // Opening the panel injects the self-test. After it answers STARTED, GATHER_JS follows 2.2
        // s later.
        assertTrue(js(a).contains("__TARAZ_SELFTEST={"));
        answer(a.web, "\"STARTED\"");
        idle(2200);
        assertEquals(MainActivity.GATHER_JS, js(a));
        // The gather answer is JSON wrapped as a JavaScript string literal, the form in which
        // evaluateJavascript returns values. The report's flag line is checked against it.
        answer(a.web, "\"{\\\"ct\\\":\\\"text/html\\\",\\\"sc\\\":0,\\\"canary\\\":false,\\\"txt\\\":\\\"تراز\\\"}\"");
        String report = a.diagBody.getText().toString();
        assertTrue(report.contains("[build] version=10.63 code=13 target=34 min=22"));
        assertTrue(report.contains("[serve-test] /index.html => 200 text/html"));
        assertTrue(report.contains("[flags] SCRIPTS-0, SCRIPT-BLOCKED"));
        // The report shown in the panel is also saved to diag-last.txt.
        assertEquals(report, a.loadTextFile("diag-last.txt"));

        tap(a.diagView, "کپی گزارش");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, cm.getPrimaryClip().getItemAt(0).getText().toString());
        tap(a.diagView, "ارسال گزارش");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT));

        // a page that no longer answers is flagged
        tap(a.diagView, "بازخوانی");
        answer(a.web, "\"STARTED\"");
        idle(2200);
        answer(a.web, null);
        assertTrue(a.lastReport.contains("[flags] PAGE-UNAVAILABLE((page-dead))"));
    }
}
