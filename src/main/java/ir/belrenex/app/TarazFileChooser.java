/*
 * Carries two results through onActivityResult. Picks for web file inputs use REQ_FILE and answer
 * the stored WebView callback. TarazBridge.REQ_SAF writes TarazBridge.safPending to the document
 * the user chose, then calls safNotify.
 */
package ir.belrenex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * انتخاب فایل برای inputهای فایل در وب‌ویو، و نوشتن محتوای در انتظار در فایلی که کاربر
 * از طریق SAF برگزیده است.
 */
public class TarazFileChooser {

    private static final int REQ_FILE = 9102;
    /**
     * A single static slot. Each callback is answered exactly once, with null meaning cancel.
     */
    private static ValueCallback<Uri[]> pending;

    public static boolean show(Activity a, ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        try {
            // An unanswered earlier callback is cancelled first, so at most one pick is
            // outstanding.
            if (pending != null) { try { pending.onReceiveValue(null); } catch (Throwable t) {} }
            pending = cb;
            Intent i = null;
            try { if (p != null) i = p.createIntent(); } catch (Throwable t) { i = null; }
            if (i == null) { i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); }
            // Multiple selection is always requested, whatever the input asked for.
            try { i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); } catch (Throwable t) {}
            try { i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable t) {}
            a.startActivityForResult(Intent.createChooser(i, "انتخاب فایل صورت\u200cحساب"), REQ_FILE);
            return true;
        } catch (Throwable t) { pending = null; try { cb.onReceiveValue(null); } catch (Throwable t2) {} return false; }
    }

    public static void onActivityResult(Activity a, int req, int code, Intent data) {
        // REQ_SAF: نتیجهٔ انتخاب مقصد ذخیرهٔ فایل (SAF)
        if (req == TarazBridge.REQ_SAF) {
            boolean ok = false;
            try {
                Uri u = (data == null) ? null : data.getData();
                // ok becomes true only for an OK result with a URI and a completed write. Any
                // exception leaves it false, and safNotify runs either way.
                if (code == Activity.RESULT_OK && u != null) {
                    try (OutputStream os = a.getContentResolver().openOutputStream(u)) {
                        os.write(TarazBridge.safPending.getBytes(StandardCharsets.UTF_8));
                        os.flush();
                    }
                    ok = true;
                }
            } catch (Throwable t) {}
            TarazBridge.safNotify(ok);
            return;
        }
        if (req != REQ_FILE) return;
        // The slot is cleared before delivery, so a show call started from the callback is not
        // cancelled.
        ValueCallback<Uri[]> cb = pending; pending = null;
        if (cb == null) return;
        Uri[] res = null;
        try {
            if (code == Activity.RESULT_OK && data != null) {
                ClipData cd = data.getClipData();
                // Multi-select ClipData wins over the single data URI. An empty clip, a cancelled
                // result or missing data gives null, which the WebView treats as cancel.
                if (cd != null) { int n = cd.getItemCount(); if (n > 0) { res = new Uri[n]; for (int i = 0; i < n; i++) res[i] = cd.getItemAt(i).getUri(); } }
                else if (data.getData() != null) { res = new Uri[]{ data.getData() }; }
            }
        } catch (Throwable t) {}
        try { cb.onReceiveValue(res); } catch (Throwable t) {}
    }
}
