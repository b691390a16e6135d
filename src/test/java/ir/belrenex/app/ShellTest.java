/*
 * Tests the MainActivity shell around the WebView: the start URL, the splash and the first-start
 * toast, the local asset server on the app's own origin, navigation hand-off, deep links, back
 * handling, the file chooser and downloads. Requests are built with StartApp.req and answered by
 * calling the WebViewClient's shouldInterceptRequest and shouldOverrideUrlLoading directly, and
 * body reads a whole response through LocalAssetServer.readFully. Each test launches its own
 * activity. The toast shadow is reset partway through the first test, so the second launch there
 * can be checked for no toast.
 */
package ir.belrenex.app;

import static ir.belrenex.app.StartApp.idle;
import static ir.belrenex.app.StartApp.launch;
import static ir.belrenex.app.StartApp.load;
import static ir.belrenex.app.StartApp.req;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Decodes the bytes as UTF-8 so that assets with Persian text compare as strings.
     */
    private static String body(WebResourceResponse r) {
        return new String(LocalAssetServer.readFully(r.getData()), java.nio.charset.StandardCharsets.UTF_8);
    }

    // J1
    @Test
    public void launcherOpensThePageWithBridgesSplashAndVersionToast() throws Exception {
        // The deep link's open value is carried into the start URL after shell and v, and the
        // first start shows a toast with the version in Persian digits.
        MainActivity a = launch(Uri.parse("taraz://open?open=add"));
        assertEquals("https://taraz.local/index.html?shell=1&v=10.63&open=add", shadowOf(a.web).getLastLoadedUrl());
        assertTrue(shadowOf(a.web).getJavascriptInterface("TarazNative") instanceof MainActivity.Bridge);
        assertTrue(shadowOf(a.web).getJavascriptInterface("TarazBridge") instanceof TarazBridge);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("۱۰٫۶۳"));
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        // Finishing the load of the start URL hides the splash.
        load(a.web, shadowOf(a.web).getLastLoadedUrl());
        assertEquals(View.GONE, a.splash.getVisibility());

        // without a finished load the splash still goes after 8 s; a second start shows no toast
        ShadowToast.reset();
        MainActivity b = launch(null);
        // Idling 7000 ms and then 1500 more brackets the splash timeout: still visible at 7 s,
        // gone by 8.5 s.
        idle(7000);
        assertEquals(View.VISIBLE, b.splash.getVisibility());
        idle(1500);
        assertEquals(View.GONE, b.splash.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // J2
    @Test
    public void localServerAnswersFromAssets() throws Exception {
        MainActivity a = launch(null);
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // A main-frame request for the root serves index.html and records the status and path in
        // diagMainFrame.
        String index = body(c.shouldInterceptRequest(a.web, req("https://taraz.local/", true, null)));
        assertTrue(index.contains("__TARAZ_BOOTED"));
        assertEquals("کد 200 · /", a.diagMainFrame);

        // A path with no extension gets index.html as text/html, so the page's own routes load the
        // app.
        WebResourceResponse route = c.shouldInterceptRequest(a.web, req("https://taraz.local/reports/month", false, null));
        assertEquals(200, route.getStatusCode());
        assertEquals("text/html", route.getMimeType());
        assertEquals(index, body(route));

        // Paths under /api get a JSON 404 instead of the app page.
        WebResourceResponse api = c.shouldInterceptRequest(a.web, req("https://taraz.local/api/sync", false, null));
        assertEquals(404, api.getStatusCode());
        assertEquals("application/json", api.getMimeType());

        // A missing main-frame asset gets a 404 page that links back to index.html with a retry
        // parameter, and the diag line is marked with the code.
        WebResourceResponse missing = c.shouldInterceptRequest(a.web, req("https://taraz.local/app/main.js", true, null));
        assertEquals(404, missing.getStatusCode());
        assertTrue(body(missing).contains("index.html?shell=1&retry="));
        assertTrue(a.diagMainFrame.endsWith("(۴۰۴!)"));

        // The range bytes=2-11 is inclusive: offsets 2 through 11, ten bytes, sent as 206 with the
        // total length after the slash. The test compares them with characters 2 to 11 of the
        // page.
        Map<String, String> range = Collections.singletonMap("Range", "bytes=2-11");
        WebResourceResponse part = c.shouldInterceptRequest(a.web, req("https://taraz.local/index.html", false, range));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 2-11/" + index.getBytes("UTF-8").length, part.getResponseHeaders().get("Content-Range"));
        assertEquals(index.substring(2, 12), body(part));

        // The MIME type is chosen from the extension: .js, .png and .wasm each map to their own
        // type.
        assertEquals("application/javascript", a.asset.getMimeType("/app/main.js", null));
        assertEquals("image/png", a.asset.getMimeType("/icon.png", null));
        assertEquals("application/wasm", a.asset.getMimeType("/core.wasm", null));

        // A request to another host gets an empty 200 and raises the block counter by one. A data
        // URL returns null, so the WebView handles it itself.
        WebResourceResponse ext = c.shouldInterceptRequest(a.web, req("https://cdn.example.com/x.js", false, null));
        assertEquals(200, ext.getStatusCode());
        assertEquals("", body(ext));
        assertEquals(1, a.extBlocked);
        assertNull(c.shouldInterceptRequest(a.web, req("data:text/plain,hi", false, null)));
    }

    // J3
    @Test
    public void navigationKeepsLocalPagesAndHandsOthersOn() throws Exception {
        MainActivity a = launch(null);
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        ShadowActivity sa = shadowOf(a);
        // Local pages and about, data, blob and javascript URLs stay in the WebView (false), and
        // nothing is started.
        assertFalse(c.shouldOverrideUrlLoading(a.web, req("https://taraz.local/reports", true, null)));
        for (String keep : new String[] {"about:blank", "data:text/html,x", "blob:https://taraz.local/1", "javascript:void(0)"})
            assertFalse(keep, c.shouldOverrideUrlLoading(a.web, req(keep, true, null)));
        assertNull(sa.getNextStartedActivity());
        // Any other URL, whether https, http or tel, is handed to an ACTION_VIEW activity with the
        // same data, and the WebView does not load it (true).
        for (String out : new String[] {"https://example.com/help", "http://example.com/", "tel:+982100000000"}) {
            assertTrue(out, c.shouldOverrideUrlLoading(a.web, req(out, true, null)));
            Intent it = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(out, it.getDataString());
        }
    }

    // J6
    @Test
    public void deepLinkIsKeptForTheBridgeAndSentToThePage() throws Exception {
        // The plain launcher intent carries no data, so no auth URL is pending at first.
        Intent launchIt = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ir.belrenex.app");
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, launchIt).setup();
        MainActivity a = ctl.get();
        TarazBridge bridge = (TarazBridge) shadowOf(a.web).getJavascriptInterface("TarazBridge");
        assertEquals("", bridge.takePendingAuthUrl());
        // A new intent with an auth deep link keeps its full URL for exactly one take, and its
        // open value is sent to the page as a taraz-open event.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("taraz://auth?code=x1&open=bank")));
        assertEquals("taraz://auth?code=x1&open=bank", bridge.takePendingAuthUrl());
        assertEquals("", bridge.takePendingAuthUrl());
        assertEquals("window.dispatchEvent(new CustomEvent('taraz-open',{detail:\"bank\"}))",
            shadowOf(a.web).getLastEvaluatedJavascript());
    }

    // J7
    @Test
    public void backClosesPanelThenFailureThenHistoryThenActivity() throws Exception {
        MainActivity a = launch(null);
        ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TarazNative")).openDiag();
        // openDiag is called as the page would call it, so its effect shows only after the main
        // looper runs.
        idle(10);
        assertEquals(View.VISIBLE, a.diagView.getVisibility());
        // Back closes the diagnostics panel first, then the failure view, then steps back in
        // WebView history, and only then finishes the activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.diagView.getVisibility());

        a.onMainFrameError();
        idle(10);
        assertEquals(View.VISIBLE, a.failView.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.failView.getVisibility());

        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // J10
    @Test
    public void fileInputGetsPickedFilesOrCancel() throws Exception {
        MainActivity a = launch(null);
        // One-element arrays let the callback lambda record the last value and the number of
        // calls.
        final Uri[][] got = new Uri[1][];
        final int[] calls = {0};
        ValueCallback<Uri[]> cb = v -> { got[0] = v; calls[0]++; };
        // Returning true claims the file input, and the app starts an ACTION_CHOOSER for a result.
        assertTrue(shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, cb, null));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent data = new Intent();
        // Several picked files arrive as ClipData and are passed on in order, so the second item
        // comes out second.
        ClipData clip = ClipData.newRawUri("f", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        data.setClipData(clip);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, data);
        assertEquals(2, got[0].length);
        assertEquals("content://docs/2", got[0][1].toString());

        shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, cb, null);
        pick = shadowOf(a).getNextStartedActivityForResult();
        // A single file returned as the intent's data is passed as a one-element array.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/3")));
        assertEquals("content://docs/3", got[0][0].toString());

        shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, cb, null);
        pick = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled pick passes null, and the count of 3 shows the callback ran exactly once per
        // chooser.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertEquals(3, calls[0]);
    }

    // J11
    @Test
    public void downloadsAreQueuedOrHandedOn() throws Exception {
        MainActivity a = launch(null);
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf",
            "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 1200);
        // An http download is queued with DownloadManager, and a toast shows the file name taken
        // from Content-Disposition.
        DownloadManager dm = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("دانلود شروع شد — report.pdf", ShadowToast.getTextOfLatestToast());

        shadowOf(a.web).getDownloadListener().onDownloadStart("blob:https://taraz.local/77",
            "ua", null, "application/json", 10);
        // A blob URL is not queued. It goes to an ACTION_VIEW activity instead, and the request
        // count stays at 1.
        assertEquals(1, shadowOf(dm).getRequestCount());
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("blob:https://taraz.local/77", view.getDataString());
    }
}
