/*
 * Answers WebView requests for the local origin from files packed under assets/public, acting as
 * an offline web server. handle normalizes the URL path and answers /api/ paths with a JSON 404.
 * When a Range header is present, it serves byte ranges as 206. Paths whose last segment has a dot
 * are served as files, with .html and folder-index fallbacks, and every other path gets index.html
 * for the page to route. response builds each reply with no-cache and open CORS headers, and note
 * records a summary in the thread-local tlServeNote and in DiagLog. serveTest runs the same handle
 * with a synthetic GET request, so routing can be checked without a WebView.
 */
package ir.belrenex.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * سرور محلی دارایی‌ها برای وب‌ویو: درخواست‌های میزبان محلی از روی
 * assets/public داخل APK پاسخ داده می‌شوند. مسیرهای /api/ پاسخ 404 می‌گیرند
 * و مسیرهایی که نام فایلشان پسوند ندارد به /index.html برمی‌گردند.
 */
public class LocalAssetServer {

    public static final String LOCAL_HOST = "taraz.local";
    /**
     * The origin pages load from; the 404 page's button builds its URL on it.
     */
    public static final String LOCAL_ORIGIN = "https://" + LOCAL_HOST;
    /** مسیر داخلی دارایی‌ها داخل APK */
    public static final String ASSETS_ROOT = "public/";

    private final Context ctx;
    /**
     * Holds the application context rather than the caller's; only getAssets is used from it.
     */
    public LocalAssetServer(Context c) { ctx = c.getApplicationContext(); }

    /* یادداشت آخرین پاسخ سرو‌شده در همین نخ */
    final ThreadLocal<String> tlServeNote = new ThreadLocal<String>();

    /** باز کردن استریم دارایی از مسیر URL زیر public/ */
    InputStream openAsset(String urlPath) {
        if (urlPath == null) return null;
        try {
            // The leading slash is dropped, so "/app.js" becomes "public/app.js" inside the APK
            // assets.
            String rel = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
            // Empty paths and any path containing ".." get null, which callers treat like a
            // missing file.
            if (rel.isEmpty() || rel.contains("..")) return null; // جلوگیری از پیمایش مسیر
            // A missing asset throws and lands in the catch, so absence and read errors both come
            // back as null.
            return ctx.getAssets().open(ASSETS_ROOT + rel, AssetManager.ACCESS_STREAMING);
        } catch (Throwable t) { return null; }
    }

    /** خواندن کامل دارایی؛ null اگر نبود یا خطای خواندن رخ داد */
    byte[] readAll(String urlPath) {
        // The whole file is buffered in memory; the Range branch slices from this array and
        // Content-Length comes from its size.
        InputStream is = openAsset(urlPath);
        if (is == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        } finally { try { is.close(); } catch (Exception ig) {} }
    }

    /** خواندن استریم تا پایان؛ آرایهٔ خالی برای استریم null یا خطا */
    static byte[] readFully(InputStream is) {
        // Never returns null, so serveTest can always take the length of whatever the response
        // stream held.
        if (is == null) return new byte[0];
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        } finally { try { is.close(); } catch (Exception ig) {} }
    }

    String getMimeType(String p, byte[] data) {
        String m = null;
        try { m = URLConnection.guessContentTypeFromName(p); } catch (Throwable t) {}
        // The name lookup is overridden for .js and .mjs, so scripts always get
        // application/javascript.
        if (m == null || p.endsWith(".js") || p.endsWith(".mjs")) {
            if (p.endsWith(".js") || p.endsWith(".mjs")) m = "application/javascript";
            else if (p.endsWith(".wasm")) m = "application/wasm";
            else if (m == null && data != null && data.length > 0) {
                try {
                    InputStream b = new ByteArrayInputStream(data);
                    m = URLConnection.guessContentTypeFromStream(b);
                } catch (Throwable t) {}
            }
        }
        // Anything still unknown falls back to application/octet-stream.
        return m == null ? "application/octet-stream" : m;
    }

    /**
     * Only textual types get utf-8, for example text/css or application/json; images, fonts and
     * octet-stream get null.
     */
    static String encodingFor(String m) {
        if (m == null) return null;
        if (m.startsWith("text/") ||
            m.equals("application/javascript") || m.equals("application/json") ||
            m.equals("application/manifest+json") || m.equals("image/svg+xml")) {
            return "utf-8";
        }
        return null;
    }

    /* —— ساخت پاسخ با هدرهای مشترک —— */
    WebResourceResponse response(byte[] data, String m, int code, String reason) {
        // Every normal response carries no-cache and Access-Control-Allow-Origin: *; a null body
        // becomes an empty stream with no Content-Length header.
        Map<String, String> h = new HashMap<String, String>();
        h.put("Cache-Control", "no-cache");
        h.put("Access-Control-Allow-Origin", "*");
        if (data != null) h.put("Content-Length", String.valueOf(data.length));
        return new WebResourceResponse(m, encodingFor(m), code, reason, h,
            new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    /* ثبت پاسخ سرو‌شده در tlServeNote و لاگ درخواست‌ها */
    void note(String p, int code, String m, String enc, int total, byte[] data) {
        try {
            // The head is the first 90 bytes shown as printable ASCII, so pages show their markup
            // start and binary files mostly show dots.
            String head = asciiSnippet(data, 90);
            tlServeNote.set(code + " " + m + (enc == null ? "" : " enc=" + enc)
                + " len=" + total + " head=" + head);
            // The same summary, prefixed with SERVE and the path, goes into the request log, which
            // stops recording after its cap.
            DiagLog.req("SERVE " + p + " => " + code + " " + m
                + (enc != null ? " enc=" + enc : "") + " len=" + total + " head=" + head);
        } catch (Throwable t) {}
    }

    /** بایت‌های اول به‌صورت ASCII چاپ‌پذیر؛ بقیه با '.' */
    static String asciiSnippet(byte[] data, int max) {
        // Example: bytes 0x48 0x0A 0x69 give "H.i", since 0x0A is outside 32..126.
        if (data == null) return "";
        int n = Math.min(max, data.length);
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            int b = data[i] & 0xff;
            sb.append(b >= 32 && b <= 126 ? (char) b : '.');
        }
        return sb.toString();
    }

    /** صفحهٔ 404 با دکمهٔ بازگشت به صفحهٔ اصلی */
    WebResourceResponse notFound(String p) {
        String html = "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>" +
            "body{margin:0;background:#0F241C;color:#fff;font-family:Tahoma,sans-serif;" +
            "display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;gap:14px}" +
            "button{background:#1d4434;color:#fff;border:0;border-radius:12px;padding:10px 22px;font-size:15px}" +
            "</style></head><body><div style=\"font-size:34px\">⚖️</div>" +
            "<div style=\"font-size:17px;font-weight:bold\">تراز مانی</div>" +
            "<div style=\"font-size:13px;opacity:.7\">این بخش در فایل نصب پیدا نشد — دوباره تلاش کن</div>" +
            "<button onclick=\"location.href='" + LOCAL_ORIGIN + "/index.html?shell=1&retry='+Date.now()\">" +
            "رفتن به صفحه\u0654 اصلی</button></body></html>";
        // The same page is served for every missing path; its button reloads index.html with
        // shell=1 and a timestamp retry parameter, so the URL differs on each try.
        byte[] b = html.getBytes();
        note(p, 404, "text/html", "utf-8", b.length, b);
        return response(b, "text/html", 404, "Not Found");
    }

    WebResourceResponse handle(WebResourceRequest req) {
        Uri uri = req.getUrl();
        String path;
        try {
            // The path is decoded with Uri.decode; any failure falls back to root, which the next
            // line maps to /index.html.
            String enc = uri.getPath() == null ? "/" : uri.getPath();
            path = Uri.decode(enc);
        } catch (Exception e) { path = "/"; }
        if (path == null || path.isEmpty() || path.equals("/")) path = "/index.html";

        /* APIهای سرور این‌جا نیستند: 404 صریح */
        if (path.startsWith("/api/")) {
            byte[] b = "{\"error\":\"حالت آفلاین — این مسیر سمت سرور است\"}".getBytes();
            note(path, 404, "application/json", "utf-8", b.length, b);
            return response(b, "application/json", 404, "Not Found");
        }

        /* پشتیبانی از هدر Range با پاسخ 206 */
        String rgHdr = null;
        Map<String, String> rqHeaders = req.getRequestHeaders();
        if (rqHeaders != null) rgHdr = rqHeaders.get("Range");
        if (rgHdr != null && !rgHdr.isEmpty()) {
            byte[] data = readAll(path);
            if (data != null) {
                // The defaults cover the whole file, and numbers that fail to parse keep these
                // defaults.
                int tot = data.length, s = 0, e = tot - 1;
                try {
                    String[] parts = rgHdr.split("=");
                    if (parts.length > 1) {
                        String[] se = parts[1].split("-");
                        // Example: "bytes=100-" on a 1000-byte file gives s = 100 and e = 999, a
                        // 900-byte part and Content-Range bytes 100-999/1000; "bytes=500-2000"
                        // clamps e to 999.
                        try { s = Integer.parseInt(se[0].trim()); } catch (Exception ie) {}
                        try { if (se.length > 1 && !se[1].trim().isEmpty()) e = Integer.parseInt(se[1].trim()); } catch (Exception ie) {}
                        // "bytes=-500" asks for the last 500 bytes.
                        try { if (se.length > 1 && se[0].trim().isEmpty()) { s = tot - Integer.parseInt(se[1].trim()); e = tot - 1; } } catch (Exception ie) {}
                    }
                } catch (Exception ign) {}
                if (s < 0) s = 0;
                if (e >= tot) e = tot - 1;
                // When s lies past the end, for example s = 1200 on 1000 bytes, then s > e and the
                // whole-file routes below answer instead; a missing file also falls through.
                if (s <= e) {
                    byte[] part = new byte[e - s + 1];
                    System.arraycopy(data, s, part, 0, part.length);
                    // The MIME type is guessed from the whole file rather than the slice, so
                    // content sniffing sees the real start.
                    String mime = getMimeType(path, data);
                    Map<String, String> h = new HashMap<String, String>();
                    h.put("Cache-Control", "no-cache");
                    h.put("Access-Control-Allow-Origin", "*");
                    h.put("Accept-Ranges", "bytes");
                    h.put("Content-Range", "bytes " + s + "-" + e + "/" + tot);
                    h.put("Content-Length", String.valueOf(part.length));
                    note(path, 206, mime, encodingFor(mime), part.length, part);
                    return new WebResourceResponse(mime, encodingFor(mime), 206,
                        "Partial Content", h, new ByteArrayInputStream(part));
                }
            }
        }

        int slash = path.lastIndexOf('/');
        String fname = path.substring(slash + 1);
        // Example: "/assets/app.js" is a file request, while "/settings" has no dot in its last
        // segment and gets index.html; "/index.html" itself also skips this branch.
        if (!path.equals("/index.html") && fname.contains(".")) {
            byte[] data = readAll(path);
            if (data != null) {
                String mime = getMimeType(path, data);
                note(path, 200, mime, encodingFor(mime), data.length, data);
                return response(data, mime, 200, "OK");
            }
            if (!path.endsWith(".html")) {
                // A missing dotted path such as "/docs/guide.v2" tries "/docs/guide.v2.html", then
                // "/docs/guide.v2/index.html", before the 404 page.
                byte[] b = readAll(path + ".html");
                if (b != null) {
                    note(path + ".html", 200, "text/html", "utf-8", b.length, b);
                    return response(b, "text/html", 200, "OK");
                }
                /* مسیر ممکن است پوشه باشد: index.html داخل آن */
                b = readAll(path + "/index.html");
                if (b != null) {
                    note(path + "/index.html", 200, "text/html", "utf-8", b.length, b);
                    return response(b, "text/html", 200, "OK");
                }
            }
            // A missing path that already ends in .html skips both fallbacks and gets the 404 page
            // directly.
            return notFound(path);
        }
        // All paths without an extension get index.html with status 200, so routing in the page
        // can resolve them; only a missing index.html leads to the 404 page.
        byte[] data = readAll("/index.html");
        if (data != null) {
            note("/index.html", 200, "text/html", "utf-8", data.length, data);
            return response(data, "text/html", 200, "OK");
        }
        return notFound(path);
    }

    /** اجرای همان handle بدون WebView و خلاصهٔ پاسخ
     * (کد HTTP، نوع MIME، طول خوانده‌شده و ابتدای محتوا) */
    public String serveTest(String path) {
        try {
            // The given path is expected to start with "/".
            WebResourceRequest req = new FakeReq(Uri.parse(LOCAL_ORIGIN + path));
            WebResourceResponse resp = handle(req);
            // The stream is read fully here, so read= reports the bytes actually delivered.
            byte[] bytes = readFully(resp.getData());
            String head = asciiSnippet(bytes, 90);
            String m = resp.getMimeType();
            return path + " => " + resp.getStatusCode() + " " + m
                + (resp.getEncoding() == null ? "" : " enc=" + resp.getEncoding())
                + " read=" + bytes.length + "B head=" + head;
        } catch (Throwable t) {
            // Any exception, including one from a malformed path, is returned as ERR with its
            // simple class name instead of being thrown.
            return path + " => ERR " + t.getClass().getSimpleName() + ":" + t.getMessage();
        }
    }

    /**
     * Minimal request for serveTest: always GET, for the main frame, with no headers, so the Range
     * branch in handle never runs for it.
     */
    static class FakeReq implements WebResourceRequest {
        private final Uri u;
        FakeReq(Uri u) { this.u = u; }
        public Uri getUrl() { return u; }
        public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        public String getMethod() { return "GET"; }
        public boolean hasGesture() { return false; }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
    }
}
