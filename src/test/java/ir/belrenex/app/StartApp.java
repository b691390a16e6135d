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
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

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
        return (MainActivity) Robolectric.buildActivity(cls, it).setup().get();
    }

    /** The WebView's part for one main-frame load: asks the app's client, then finishes the load. */
    static WebResourceResponse load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse res = client.shouldInterceptRequest(web, new LocalAssetServer.FakeReq(Uri.parse(url)));
        client.onPageFinished(web, url);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return res;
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
