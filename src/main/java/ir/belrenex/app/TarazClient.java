/*
 * Routes WebView traffic. Requests to the internal host are served from act.asset and stay in the
 * view, and the main-frame result is recorded for diagnostics. Any other http(s) subresource gets
 * an empty response. Outside navigations go to external apps. Load and error events go to DiagLog,
 * and page finish hides the splash.
 */
package ir.belrenex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class TarazClient extends WebViewClient {

    private final MainActivity act;

    TarazClient(MainActivity a) { this.act = a; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        String host = u.getHost();

        if (host != null && host.equals(LocalAssetServer.LOCAL_HOST)) return false; // میزبان داخلی؛ در وب‌ویو می‌ماند.
        // لینک‌های http(s) بیرونی در مرورگر باز می‌شوند.
        if (scheme.equals("http") || scheme.equals("https")) {
            try { act.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
            return true;
        }
        // These schemes, and a missing scheme, are left to the WebView itself.
        if (scheme.isEmpty() || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("blob") || scheme.equals("javascript")) return false;
        // سایر طرح‌ها به اپ بیرونی سپرده می‌شوند.
        try { act.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        // Other schemes, such as tel or mailto, go to whatever app handles ACTION_VIEW. If none
        // can, the error is ignored, and the WebView still drops the navigation.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        String host = u.getHost() == null ? "" : u.getHost();
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        if (host.equals(LocalAssetServer.LOCAL_HOST)) {
            try {
                boolean mf = r.isForMainFrame();
                // For the main frame, the status goes into diagMainFrame. A null response makes
                // getStatusCode throw, so the code is recorded as 0. Any code of 400 or more adds
                // a marker.
                WebResourceResponse res = act.asset.handle(r);
                if (mf) {
                    int code = 0;
                    try { code = res.getStatusCode(); } catch (Throwable t) {}
                    act.diagMainFrame = "کد " + code + " · " + u.getPath() + (code >= 400 ? " (۴۰۴!)" : "");
                }
                return res;
            } catch (Throwable t) {
                if (r.isForMainFrame()) act.diagMainFrame = "خطای سرو: " + t.getClass().getSimpleName();
                DiagLog.req("ERR handle " + u.getPath() + " -> " + t.getClass().getSimpleName());
                // If serving throws, the request still gets the asset handler's not-found
                // response, with "/" standing in for a null path.
                return act.asset.notFound(u.getPath() == null ? "/" : u.getPath());
            }
        }
        // درخواست‌های بیرونی http(s) مسدود می‌شوند: پاسخ خالیِ ۲۰۰ بدون کش.
        if (scheme.equals("http") || scheme.equals("https")) {
            try {
                // The page sees a successful but empty response instead of a network failure.
                // no-store keeps it out of the cache, and extBlocked counts each block.
                synchronized (act) { act.extBlocked++; }
                DiagLog.req("EXT-BLOCK " + u);
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                return new WebResourceResponse("application/json", "utf-8", 200, "OK",
                        headers, new ByteArrayInputStream(new byte[0]));
            } catch (Throwable t) { return null; }
        }
        // Other schemes get null, so the WebView loads them normally.
        return null;
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap f) { DiagLog.event("pageStarted " + url); super.onPageStarted(v, url, f); }

    @Override
    public void onPageCommitVisible(WebView v, String url) { DiagLog.event("commitVisible " + url); super.onPageCommitVisible(v, url); }

    @Override
    public void onPageFinished(WebView v, String url) {
        DiagLog.event("pageFinished " + url);
        act.hideSplash();
        // hideSplash runs now and again 400 ms later on act.ui.
        act.ui.postDelayed(new Runnable(){ public void run(){ act.hideSplash(); }}, 400);
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        String desc = "";
        try { if (e != null && e.getDescription() != null) desc = String.valueOf(e.getDescription()); } catch (Throwable t) {}
        try { DiagLog.req("RECV-ERR " + (r.isForMainFrame() ? "[main] " : "[sub] ") + r.getUrl().getPath() + " -> " + desc); } catch (Throwable t) {}
        // Only main-frame errors reach the activity; subresource errors are only logged.
        if (r.isForMainFrame()) act.onMainFrameError();
    }

    // Returning true tells the system the app handled the lost renderer, so the whole
    // process is not killed; RenderGuard gets whether it crashed, and even a Throwable
    // from it still returns true.
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            boolean didCrash = detail.didCrash();
            RenderGuard.handle(act, view, didCrash);
        } catch (Throwable ignored) {}
        return true; // از کرش کل اپ جلوگیری می‌کند.
    }

    @Override
    public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
        // HTTP error statuses are logged only.
        try { int c = resp == null ? 0 : resp.getStatusCode();
              DiagLog.req("HTTP-ERR " + (r.isForMainFrame() ? "[main] " : "[sub] ") + r.getUrl().getPath() + " -> " + c + (resp != null && resp.getReasonPhrase() != null ? " " + resp.getReasonPhrase() : "")); } catch (Throwable t) {}
    }
}
