/*
 * The start command (README): opens MainActivity from the manifest's launcher intent under
 * Robolectric, does the WebView's part for the start page only, and prints what the app shows.
 * Run: mvn -q test -Dtest=StartApp
 */
package ir.belrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the launcher activity as Android does and returns it resumed. */
    static MainActivity launch(Uri data) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (data != null) it.setData(data);
        Class<? extends Activity> cls =
            Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity a = (MainActivity) Robolectric.buildActivity(cls, it).setup().get();
        shadowOf(a).getNextStartedActivity(); // the notification permission request of onCreate
        return a;
    }

    /** The WebView's part for one main-frame load: asks the app's client, then finishes the load. */
    static WebResourceResponse load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse res = client.shouldInterceptRequest(web, new LocalAssetServer.FakeReq(Uri.parse(url)));
        client.onPageFinished(web, url);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return res;
    }

    /** A WebView request as the WebView hands it to the app's client. */
    static WebResourceRequest req(String url, boolean mainFrame, Map<String, String> headers) {
        return new LocalAssetServer.FakeReq(Uri.parse(url)) {
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Plays the page: answers the script the app evaluated last. */
    static void answer(WebView web, String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Runs the main looper until the app's worker threads have made the condition true. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** An HTTPS server on this machine (https://localhost:port/) that the app's connections trust. */
    static MockWebServer httpsServer() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
        server.start();
        return server;
    }

    /** Taps the button that shows the given text inside a view tree. */
    static void tap(View root, String text) {
        View b = find(root, text);
        if (b == null) throw new AssertionError("no button " + text);
        b.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void start() throws Exception {
        MainActivity a = launch(null);
        String url = shadowOf(a.web).getLastLoadedUrl();
        WebResourceResponse res = load(a.web, url);
        System.out.println("loaded: " + url);
        System.out.println("answer: " + res.getStatusCode() + " " + res.getMimeType()
            + " (" + LocalAssetServer.readFully(res.getData()).length + " bytes)");
        System.out.println("splash: " + (a.splash.getVisibility() == View.GONE ? "gone" : "shown"));
    }
}
