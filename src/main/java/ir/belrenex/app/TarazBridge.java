/*
 * Exposes Android features to JavaScript in a WebView. Each @JavascriptInterface method takes
 * strings or ints from the page and returns a boolean or a JSON string, so failures reach the page
 * as false, an empty string or an {"error": ...} object rather than as exceptions. Network calls
 * go through doRequest, which either returns the whole response as JSON or, for httpStream, runs
 * on a worker thread and pushes chunks into the page with evaluateJavascript on the UI thread.
 * Alarms, the volatility check and backups keep their state in SharedPreferences and app files,
 * and static helpers reuse them given only a Context. The LAN server, the pending save-as content
 * and the WebView used for save-as callbacks sit in static fields, so every bridge instance shares
 * them.
 */
package ir.belrenex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * تراز مانی — پل جاوااسکریپت بین WebView و قابلیت‌های اندروید
 * (SMS، شبکه، نوتیفیکیشن، زنگ، بکاپ و همگام‌سازی وای‌فای).
 */
public class TarazBridge {

  /**
   * Activity used for permission checks, system services, starting intents and posting work to the
   * UI thread.
   */
  private final Activity act;
  private final WebView web;

  /** لینک OAuth دریافت‌شده که هنوز به صفحه تحویل نشده است */
  public static String pendingAuthUrl;

  /**
   * Besides filling the instance fields, this stores the WebView in the static safWeb, so the
   * static safNotify reaches the WebView of the most recently built bridge.
   */
  public TarazBridge(Activity act, WebView web) {
    this.act = act;
    this.web = web;
    safWeb = web;
  }

  // ── دسترسی SMS ───────────────────────────────
  @JavascriptInterface
  public boolean hasSmsPermission() {
    try {
      // Any Throwable here, including a missing permission API, is reported as "not granted".
      return act.checkSelfPermission(Manifest.permission.READ_SMS)
          == PackageManager.PERMISSION_GRANTED;
    } catch (Throwable t) {
      return false;
    }
  }

  @JavascriptInterface
  public boolean requestSmsPermission() {
    try {
      // Returns at once when already granted, so no system prompt is shown.
      if (hasSmsPermission()) return true;
      // The request is asynchronous: true only means the prompt was asked for. The page must poll
      // hasSmsPermission afterwards, and the result reaches the Activity under REQ_SMS.
      act.requestPermissions(
          new String[] {Manifest.permission.READ_SMS},
          REQ_SMS);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  // ── خواندن SMS ──────────────────────────────
  @JavascriptInterface
  public String readSms(int limit) {
    JSONArray out = new JSONArray();
    // Without permission the page gets "[]", the same shape as an empty inbox.
    if (!hasSmsPermission()) return out.toString();
    Cursor c = null;
    try {
      Uri uri = Uri.parse("content://sms/inbox");
      String sort = "date DESC";
      // The projection order address, body, date must match the column indexes 0, 1, 2 read below.
      // The sort makes rows come newest first.
      c = act.getContentResolver()
          .query(uri, new String[] {"address", "body", "date"}, null, null, sort);
      if (c == null) return out.toString();
      // Clamps the count to 1..1000, e.g. limit 0 or -5 gives 1, 5000 gives 1000 and 50 stays 50.
      int max = Math.max(1, Math.min(1000, limit));
      int n = 0;
      while (c.moveToNext() && n < max) {
        JSONObject o = new JSONObject();
        // Null address or body become "", and date is stored as the raw millisecond long.
        o.put("address", c.getString(0) == null ? "" : c.getString(0));
        o.put("body", c.getString(1) == null ? "" : c.getString(1));
        o.put("date", c.getLong(2));
        out.put(o);
        n++;
      }
    } catch (Throwable t) {
      // Only the exception class is logged, not its message. Rows added before the failure are
      // still returned, because out is filled one row at a time.
      Log.w("TarazBridge", "bridge readSms err " + t.getClass().getSimpleName());
    } finally {
      // The cursor is closed on every path, and a failing close is ignored.
      if (c != null) try { c.close(); } catch (Throwable ignore) {}
    }
    return out.toString();
  }

  // ── درخواست HTTPS ───────────────
  @JavascriptInterface
  public String httpFetch(String url, String method,
                           String headersJson, String body) {
    try {
      // With a null streamId, doRequest returns {"status":..,"body":..} or an error object, never
      // null.
      return doRequest(url, method, headersJson, body, null);
    } catch (Throwable t) {
      // Exception messages are prefixed so the page can show them as network errors.
      return errorJson("شبکه: " + t.getMessage());
    }
  }

  // ── httpStream — درخواست تکه‌به‌تکه برای SSE ──
  @JavascriptInterface
  public String httpStream(String url, String method,
                            String headersJson, String body) {
    // Ids are "s1", "s2", ... from a process-wide AtomicInteger, so concurrent streams never share
    // an id.
    final String id = "s" + STREAM_SEQ.getAndIncrement();
    final String fUrl = url;
    final String fMethod = method;
    final String fHeaders = headersJson;
    final String fBody = body;
    // The request runs on its own thread so this bridge call returns the id at once. Results
    // arrive later through onChunk/onEnd.
    Thread worker = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // In stream mode doRequest pushes the chunks and the end itself and returns null. It
          // returns JSON only for an early rejection (errorJson) or when the response has no input
          // stream (status with empty body).
          String res = doRequest(fUrl, fMethod, fHeaders, fBody, id);
          // وقتی doRequest با streamId فراخوانی می‌شود، خودش push می‌کند
          // و null را برمی‌گرداند.
          if (res != null) {
            // اگر doRequest به‌جای push، JSON برگرداند (مثلاً خطا)، آن را ارسال کن.
            JSONObject err = new JSONObject(res);
            // A rejected URL becomes a single onEnd carrying the error text, with no chunks.
            if (err.has("error")) {
              push(id, "", true, err.getString("error"));
              return;
            }
            // The no-stream case yields at most one chunk and then onEnd, e.g. a response with no
            // readable body gives only onEnd with no error.
            String bodyText = err.optString("body", "");
            if (bodyText.length() > 0) push(id, bodyText, false, null);
            push(id, "", true, null);
          }
        } catch (Throwable t) {
          // String.valueOf turns a null exception message into the text "null", so onEnd always
          // gets a string here.
          push(id, "", true, String.valueOf(t.getMessage()));
        }
      }
    }, "taraz-stream-" + id);
    // A daemon thread does not keep the process alive if a stream hangs up to its read timeout.
    worker.setDaemon(true);
    worker.start();
    // The page matches later onChunk/onEnd calls to this id, e.g. {"id":"s3"}.
    JSONObject ret = new JSONObject();
    try { ret.put("id", id); } catch (Throwable ignore) {}
    return ret.toString();
  }

  /**
   * Shared by httpFetch (streamId null: returns the whole response as JSON) and httpStream
   * (streamId set: pushes chunks and returns null). Failures become error JSON or an onEnd error,
   * depending on the mode.
   */
  private String doRequest(String url, String method,
                            String headersJson, String body,
                            String streamId) throws Exception {
    // فقط https مجاز است؛ http فقط برای آدرس‌های شبکهٔ خصوصی
    boolean isLan = url != null
        && url.startsWith("http://")
        && isPrivateLan(url);
    if (url == null || (!url.startsWith("https://") && !isLan)) {
      return errorJson("فقط https (و http داخلی وای‌فای) مجاز است");
    }

    // A blank or null method means GET, and the method is trimmed and uppercased, e.g. " post"
    // becomes "POST".
    String m = (method == null || method.trim().isEmpty()) ? "GET" : method.trim().toUpperCase();
    java.net.HttpURLConnection con = null;
    try {
      java.net.URL u = new java.net.URL(url);
      con = (java.net.HttpURLConnection) u.openConnection();
      con.setConnectTimeout(15000);
      // برای stream نیاز به readTimeout بلند است (تا ۲ دقیقه).
      con.setReadTimeout(streamId != null ? 120000 : 60000);
      // HttpURLConnection follows redirects itself, so status and body belong to the final
      // response.
      con.setInstanceFollowRedirects(true);
      con.setRequestMethod(m);
      // Headers apply only when the string looks like a JSON object, and each value is coerced
      // with optString. Malformed JSON that starts with "{" throws and is reported through the
      // catch below.
      if (headersJson != null && !headersJson.trim().isEmpty() && headersJson.trim().startsWith("{")) {
        JSONObject h = new JSONObject(headersJson);
        Iterator<String> it = h.keys();
        while (it.hasNext()) {
          String k = it.next();
          con.setRequestProperty(k, h.optString(k, ""));
        }
      }
      // A body is sent only for methods other than GET and HEAD. A GET with a body silently drops
      // it.
      if (body != null && !body.isEmpty() && !m.equals("GET") && !m.equals("HEAD")) {
        con.setDoOutput(true);
        byte[] bs = body.getBytes(StandardCharsets.UTF_8);
        // The fixed length is the UTF-8 byte count, not the character count, e.g. a two-letter
        // Persian word is 4 bytes.
        con.setFixedLengthStreamingMode(bs.length);
        OutputStream os = con.getOutputStream();
        os.write(bs);
        os.flush();
        os.close();
      }
      // getResponseCode sends the request and waits for the status line, so connect and read
      // timeouts apply from here.
      int code = con.getResponseCode();
      // For 4xx/5xx the error stream is read, so the page still gets the server's body together
      // with the status.
      java.io.InputStream is = code >= 400
          ? con.getErrorStream()
          : con.getInputStream();
      // The stream can be null, e.g. when there is no body, and then the page gets the status with
      // an empty body.
      if (is == null) {
        JSONObject r = new JSONObject();
        r.put("status", code);
        r.put("body", "");
        return r.toString();
      }

      if (streamId == null) {
        // ─── حالت عادی: خواندن کامل بدنه و برگرداندن JSON یکجا ───
        java.io.BufferedReader br = new java.io.BufferedReader(
            new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int r;
        while ((r = br.read(buf)) > 0) sb.append(buf, 0, r);
        try { is.close(); } catch (Throwable ignore) {}
        // HTTP errors are not turned into "error": a 404 comes back as {"status":404,"body":"..."}
        // and the page must check status itself.
        JSONObject ret = new JSONObject();
        ret.put("status", code);
        ret.put("body", sb.toString());
        return ret.toString();
      } else {
        // ─── حالت stream: خواندن تکه-تکه و push به صفحه ───
        java.io.BufferedReader br = new java.io.BufferedReader(
            new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
        // Each read becomes one chunk, so chunk edges follow whatever read returns and can fall in
        // the middle of an SSE event. The page must reassemble the events.
        char[] buf = new char[65536];
        int r;
        while ((r = br.read(buf)) > 0) {
          String chunk = new String(buf, 0, r);
          push(streamId, chunk, false, null);
        }
        try { is.close(); } catch (Throwable ignore) {}
        // The final onEnd, sent after the stream is drained, marks success. The null return tells
        // the caller everything was pushed already.
        push(streamId, "", true, null);
        return null;
      }
    } catch (Throwable t) {
      // In stream mode every failure, including a timeout mid-stream, ends the stream through
      // onEnd instead of a return value.
      if (streamId != null) {
        push(streamId, "", true, String.valueOf(t.getMessage()));
        return null;
      }
      return errorJson("شبکه: " + t.getMessage());
    } finally {
      // The connection is disconnected on every path, including after a pushed error.
      if (con != null) try { con.disconnect(); } catch (Throwable ignore) {}
    }
  }

  /**
   * Builds one JavaScript call per event. Strings are escaped with JSONObject.quote so they form
   * valid JS literals, and the window.__tarazNet guard makes the call a no-op when the page has no
   * handler. For a successful end the error slot after 0 is left empty.
   */
  private void push(final String streamId, final String chunk,
                    final boolean done, final String err) {
    try {
      final String js;
      if (done) {
        String e = err == null ? "" : JSONObject.quote(err);
        js = "window.__tarazNet&&window.__tarazNet.onEnd("
            + JSONObject.quote(streamId) + ",0," + e + ")";
      } else {
        js = "window.__tarazNet&&window.__tarazNet.onChunk("
            + JSONObject.quote(streamId) + ","
            + JSONObject.quote(chunk) + ")";
      }
      // evaluateJavascript must run on the UI thread, and push is called from worker threads, so
      // it is posted through runOnUiThread.
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (web != null) web.evaluateJavascript(js, null);
          } catch (Throwable ignore) {}
        }
      });
    } catch (Throwable ignore) {}
  }

  /**
   * A null message is replaced with a generic text, so the "error" key is always present.
   */
  private static String errorJson(String msg) {
    JSONObject r = new JSONObject();
    try { r.put("error", msg == null ? "خطای نامشخص شبکه" : msg); } catch (Throwable ignore) {}
    return r.toString();
  }

  // ════════ Background Volatility Checker (AlarmManager) ════════

  static final String VOL_KEY = "taraz_vol_cfg";
  /**
   * VOL_LAST_KEY and VOL_BASE_KEY are package-visible keys in the same preferences as VOL_KEY.
   */
  static final String VOL_LAST_KEY = "taraz_vol_last";
  static final String VOL_BASE_KEY = "taraz_vol_base";
  /**
   * 30 × 60 × 1000 = 1,800,000 ms between volatility checks.
   */
  static final long VOL_INTERVAL_MS = 30L * 60L * 1000L;
  /**
   * A fixed request code gives one shared volatility PendingIntent, so scheduling again replaces
   * the old alarm and cancel can find it.
   */
  private static final int VOL_RC = 77310;
  private static final int REQ_SMS = 7002;
  /**
   * Counter behind the stream ids, shared by all bridge instances.
   */
  private static final AtomicInteger STREAM_SEQ = new AtomicInteger(1);

  /**
   * A preferences file separate from the alarm list in prefs().
   */
  static SharedPreferences volPrefs(Context ctx) {
    return ctx.getSharedPreferences("taraz_vol", Context.MODE_PRIVATE);
  }

  /**
   * Same component and request code on every call, so each call yields a PendingIntent that
   * matches the already scheduled one, with FLAG_UPDATE_CURRENT refreshing it.
   */
  static PendingIntent volatilityPending(Context ctx) {
    Intent i = new Intent(ctx, TarazVolatilityReceiver.class);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getBroadcast(ctx, VOL_RC, i, flags);
  }

  /**
   * Arms a one-shot wake-up alarm at triggerAt (wall-clock ms) and then asks TarazKeepAliveJob to
   * schedule its keep-alive.
   */
  static void scheduleVolatilityCheck(Context ctx, long triggerAt) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = volatilityPending(ctx);
    try {
      // When the exact alarm call throws, the inexact idle-allowed alarm is tried. If that also
      // fails, no alarm is set and nothing is reported.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    } catch (Throwable err) {
      try {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
      } catch (Throwable ignore) {}
    }
    TarazKeepAliveJob.scheduleKeepAlive(ctx);
  }

  /**
   * Returns false only when the JSON cannot be parsed. A config without an https url or with an
   * empty items array counts as "turn off": it removes the stored config, cancels the alarm and
   * returns true, e.g. {"url":"","items":[1]}.
   */
  @JavascriptInterface
  public boolean setVolatilityConfig(String json) {
    try {
      JSONObject cfg = new JSONObject(json);
      String u = cfg.optString("url", "");
      JSONArray items = cfg.optJSONArray("items");
      if (u == null || !u.startsWith("https://") || items == null || items.length() == 0) {
        volPrefs(act).edit().remove(VOL_KEY).apply();
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(volatilityPending(act));
        return true;
      }
      // The parsed object is re-serialised before storing, and the first check is armed 30 minutes
      // from now.
      volPrefs(act).edit().putString(VOL_KEY, cfg.toString()).apply();
      scheduleVolatilityCheck(act, System.currentTimeMillis() + VOL_INTERVAL_MS);
      return true;
    } catch (Throwable t) { return false; }
  }

  // ════════ نوتیفیکیشن با دکمه‌های اقدام ════════

  @JavascriptInterface
  public boolean notifyUserActions(String title, String body, int txId, String actionsJson) {
    try {
      // Uses the application context when available, so the notification and its PendingIntents do
      // not hold the Activity.
      Context ctx = act.getApplicationContext() != null ? act.getApplicationContext() : act;
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return false;
      // کانال درست برای API26+
      if (Build.VERSION.SDK_INT >= 26) {
        // The channel is created only once. Later calls reuse it, so the importance set here
        // applies only at first creation.
        if (nm.getNotificationChannel("taraz") == null) {
          nm.createNotificationChannel(new NotificationChannel(
              "taraz", "تراز مانی", NotificationManager.IMPORTANCE_DEFAULT));
        }
      }
      Notification.Builder nb = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(ctx, "taraz")
          : new Notification.Builder(ctx);
      // The launcher icon is looked up by name; when it is missing (0) the system info icon is
      // used.
      int icon = 0;
      try { icon = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName()); } catch (Throwable ignore) {}
      nb.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true);

      // حداکثر ۳ دکمه؛ مقصد «open» اولین دکمه، مقصد لمس خود نوتیفیکیشن هم می‌شود
      String actions = actionsJson == null ? "[]" : actionsJson;
      // firstOpen is set only when the entry at index 0 is valid. If that entry is skipped,
      // tapping the notification opens with an empty open value even when later buttons are valid.
      String firstOpen = "";
      JSONArray arr;
      try {
        arr = new JSONArray(actions);
      } catch (Throwable ignore) {
        arr = null;
      }
      if (arr != null) {
        // Only indexes 0..2 are considered, and an invalid entry still uses up its slot.
        int n = Math.min(arr.length(), 3);
        for (int k = 0; k < n; k++) {
          try {
            JSONObject a = arr.optJSONObject(k);
            if (a == null) continue;
            String label = a.optString("label", "");
            String open = a.optString("open", "");
            // Both label and open are required, and entries missing either are skipped.
            if (label.length() == 0 || open.length() == 0) continue;
            if (k == 0) firstOpen = open;
            String reply = a.optString("reply", "");
            String merchant = a.optString("ctx", "");
            // Text-reply buttons need API 24+. On older systems the same entry becomes a plain
            // open button and the reply label is ignored.
            if (reply.length() > 0 && Build.VERSION.SDK_INT >= 24) {
              // دکمه با پاسخ متنی مستقیم از نوتیفیکیشن
              RemoteInput ri = new RemoteInput.Builder(TarazReplyReceiver.KEY_REPLY_TEXT).setLabel(reply).build();
              nb.addAction(new Notification.Action.Builder(0, label,
                  replyPending(ctx, txId * 10 + k, open, merchant))
                  .addRemoteInput(ri)
                  .build());
            } else {
              // Request codes are txId*10+k, e.g. txId 42 gives 420, 421, 422 for buttons and 429
              // for the tap. Distinct codes stop FLAG_UPDATE_CURRENT from overwriting one button's
              // extras with another's.
              nb.addAction(0, label, contentPending(ctx, txId * 10 + k, open));
            }
          } catch (Throwable ignore) {
            // Any failure while building a button stops adding buttons, but the notification is
            // still posted with those already added.
            break;
          }
        }
      }

      nb.setContentIntent(contentPending(ctx, txId * 10 + 9, firstOpen));

      // Maps the id into 100000..999999, e.g. txId 42 gives 100042 and 1234567 gives 334567.
      // Posting again for the same txId replaces the earlier notification.
      int nid = Math.abs(txId) % 900000 + 100000;
      nm.notify(nid, nb.build());
      return true;
    } catch (Throwable err) {
      Log.w("TarazBridge", "notifyUserActions err " + err.getClass().getSimpleName());
      return false;
    }
  }

  /** PendingIntent پاسخ متنی: ارسال به TarazReplyReceiver همراه مقصد open و merchant */
  private static PendingIntent replyPending(Context ctx, int req, String open, String merchant) {
    // The explicit component plus ACTION_REPLY route the typed reply to TarazReplyReceiver, with
    // open and merchant as extras.
    Intent i = new Intent(ctx, TarazReplyReceiver.class);
    i.setAction(TarazReplyReceiver.ACTION_REPLY);
    i.putExtra("open", open);
    i.putExtra("merchant", merchant == null ? "" : merchant);
    int f = PendingIntent.FLAG_UPDATE_CURRENT;
    // RemoteInput روی API31+ به PendingIntent قابل‌تغییر نیاز دارد
    if (Build.VERSION.SDK_INT >= 31) f |= PendingIntent.FLAG_MUTABLE;
    else if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
    // The request code comes from notifyUserActions, so each button keeps its own extras.
    return PendingIntent.getBroadcast(ctx, req, i, f);
  }

  /** PendingIntent باز کردن اپ: Deep link به shell URL با پارامتر open */
  static PendingIntent contentPending(Context ctx, int req, String raw) {
    // The target activity is set by class name string, so renaming MainActivity requires changing
    // this string.
    Intent i = new Intent();
    i.setClassName(ctx, "ir.belrenex.app.MainActivity");
    // raw is appended as-is without encoding, so an "&" inside it starts another query parameter.
    i.setData(Uri.parse("https://taraz.local/index.html?shell=1&v=6.0&open=" + raw));
    // NEW_TASK is needed because the intent is launched from a notification, outside any existing
    // task.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int f = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(ctx, req, i, f);
  }

  // ════════ مدیریت بهینه‌سازی باتری (Doze Mode) ════════

  @JavascriptInterface
  public boolean isBatteryExempt() {
    // A missing PowerManager or any error reads as "not exempt".
    try {
      android.os.PowerManager pm = (android.os.PowerManager)
          act.getSystemService(Context.POWER_SERVICE);
      return pm != null && pm.isIgnoringBatteryOptimizations(act.getPackageName());
    } catch (Throwable t) { return false; }
  }

  /**
   * Returns true once the system dialog is opened, not once the exemption is granted. The page
   * must re-check with isBatteryExempt.
   */
  @JavascriptInterface
  public boolean requestBatteryExemption() {
    try {
      android.os.PowerManager pm = (android.os.PowerManager)
          act.getSystemService(Context.POWER_SERVICE);
      // Already exempt: returns true without showing anything.
      if (pm != null && pm.isIgnoringBatteryOptimizations(act.getPackageName()))
        return true;
      // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission required
      try {
        // This system dialog needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission. If
        // starting it throws, the app details screen is opened instead and false is returned.
        Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + act.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
        return true;
      } catch (Throwable e) {
        // Fallback: open app details settings
        openAppSettings();
        return false;
      }
    } catch (Throwable t) { return false; }
  }

  // ════════ وضعیت مجوز نوتیفیکیشن ════════

  @JavascriptInterface
  public boolean notificationsEnabled() {
    try {
      NotificationManager nm = (NotificationManager)
          act.getSystemService(Context.NOTIFICATION_SERVICE);
      // A missing manager or an error is treated as "enabled", so the page does not nag on
      // failure.
      if (nm == null) return true;
      return nm.areNotificationsEnabled();
    } catch (Throwable t) { return true; }
  }

  @JavascriptInterface
  public boolean openNotificationSettings() {
    try {
      // Opens this app's notification settings screen. If that intent cannot start,
      // openAppSettings is used instead.
      Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, act.getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(i);
      return true;
    } catch (Throwable t) {
      // fallback to app details
      return openAppSettings();
    }
  }

  /**
   * Shared fallback that opens the app details settings screen; returns whether it could be
   * started.
   */
  private boolean openAppSettings() {
    try {
      Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.parse("package:" + act.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(i);
      return true;
    } catch (Throwable t) { return false; }
  }

  // ════════ LAN Sync (HTTP — محدود به شبکهٔ خصوصی) ════════
  private static final int LAN_PORT_DEFAULT = 9731;
  /**
   * Static volatile fields shared by bridge calls and the server thread. volatile makes the socket
   * set on the server thread visible to lanStop and lanInfo.
   */
  private static volatile java.net.ServerSocket lanSocket = null;
  private static volatile Thread lanThread = null;
  /**
   * Read by each connection when it answers, so after lanStop clears it an in-flight /sync answers
   * with "".
   */
  private static volatile String lanPayload = null;
  private static volatile int lanPort = 0;

  /** مجاز بودن فقط برای رنج‌های خصوصی (WiFi LAN) */
  static boolean isPrivateLan(String urlStr) {
    try {
      java.net.URL u = new java.net.URL(urlStr);
      String host = u.getHost();
      if (host == null) return false;
      // localhost/127.0.0.1/::1
      if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1"))
        return true;
      // IPv4 private ranges
      String[] parts = host.split("\\.");
      if (parts.length != 4) return false;
      int a, b;
      try {
        a = Integer.parseInt(parts[0]);
        b = Integer.parseInt(parts[1]);
      } catch (NumberFormatException e) { return false; }
      if (a == 10) return true;
      if (a == 192 && b == 168) return true;
      if (a == 172 && b >= 16 && b <= 31) return true;
      return false;
    } catch (Throwable t) { return false; }
  }

  /**
   * Returns the first site-local, non-loopback address of any interface that is up, in enumeration
   * order, or "" when there is none.
   */
  private static String localIp() {
    try {
      java.util.Enumeration<java.net.NetworkInterface> ifs =
          java.net.NetworkInterface.getNetworkInterfaces();
      while (ifs.hasMoreElements()) {
        java.net.NetworkInterface ni = ifs.nextElement();
        if (!ni.isUp() || ni.isLoopback()) continue;
        java.util.Enumeration<java.net.InetAddress> addrs = ni.getInetAddresses();
        while (addrs.hasMoreElements()) {
          java.net.InetAddress a = addrs.nextElement();
          if (!a.isLoopbackAddress() && a.isSiteLocalAddress())
            return a.getHostAddress();
        }
      }
    } catch (Throwable ignore) {}
    return "";
  }

  @JavascriptInterface
  public String lanStart(String payload, int port) {
    try {
      // Any previous server is closed first, so only one runs.
      lanStop();
      if (payload == null || payload.isEmpty())
        return errorJson("بستهٔ همگام‌سازی خالی است");
      // Ports outside 1025..65535 fall back to 9731, e.g. 80 becomes 9731 and 8080 stays.
      final int p = (port > 1024 && port < 65536) ? port : LAN_PORT_DEFAULT;
      lanPayload = payload;
      lanPort = p;
      // The server socket is opened on this thread, so the reply below is sent before the bind
      // happens. A bind failure is only logged, and lanInfo then shows active false.
      lanThread = new Thread(new Runnable() {
        public void run() {
          try {
            // Backlog of 4 pending connections.
            java.net.ServerSocket ss = new java.net.ServerSocket(p, 4);
            lanSocket = ss;
            // lanStop closes the socket, which makes accept throw and ends this loop through the
            // catch below.
            while (!ss.isClosed()) {
              final java.net.Socket client = ss.accept();
              // A 5 s read timeout keeps a silent client from holding its thread indefinitely.
              client.setSoTimeout(5000);
              // Each client is served on its own daemon thread, so one slow client does not block
              // accept.
              Thread t = new Thread(new Runnable() {
                public void run() {
                  try {
                    java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(
                            client.getInputStream(), StandardCharsets.UTF_8));
                    // The request line "GET /sync HTTP/1.1" splits to path "/sync". A missing line
                    // gives "", which falls to the invalid-path reply.
                    String req = br.readLine();
                    String path = req != null && req.split(" ").length > 1
                        ? req.split(" ")[1] : "";
                    int clen = 0;
                    String hdr;
                    // Headers are read up to the blank line. Only Content-Length is kept, and an
                    // unparsable value stays 0.
                    while ((hdr = br.readLine()) != null && !hdr.isEmpty()) {
                      if (hdr.toLowerCase().startsWith("content-length:")) {
                        try { clen = Integer.parseInt(hdr.split(":")[1].trim()); }
                        catch (Throwable ig) {}
                      }
                    }
                    // The request body is drained before replying but never used.
                    if (clen > 0) {
                      char[] b = new char[clen]; int got = 0;
                      while (got < clen) {
                        int r = br.read(b, got, clen - got);
                        if (r < 0) break;
                        got += r;
                      }
                    }
                    String body;
                    // Routes by prefix, so "/sync?x=1" also matches /sync. Every reply, even for
                    // an unknown path, is sent with status 200.
                    if (path.startsWith("/ping")) {
                      body = "{\"ok\":true,\"service\":\"taraz-lan-sync\"}";
                    } else if (path.startsWith("/sync")) {
                      // The payload is embedded as a quoted JSON string, so the receiver must
                      // parse the payload value a second time.
                      body = "{\"ok\":true,\"payload\":"
                          + JSONObject.quote(lanPayload != null ? lanPayload : "")
                          + "}";
                    } else {
                      body = "{\"ok\":false,\"error\":\"مسیر نامعتبر\"}";
                    }
                    byte[] bb = body.getBytes(StandardCharsets.UTF_8);
                    OutputStream os = client.getOutputStream();
                    // Content-Length is the UTF-8 byte count of the body, and Connection: close
                    // tells the client the socket ends after it.
                    os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; "
                        + "charset=utf-8\r\nContent-Length: " + bb.length
                        + "\r\nConnection: close"
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    os.write(bb);
                    os.flush();
                    os.close();
                  } catch (Throwable ig) {}
                  // The client socket is closed even when answering failed.
                  try { client.close(); } catch (Throwable ig) {}
                }
              }, "taraz-lan-conn");
              t.setDaemon(true);
              t.start();
            }
          } catch (Throwable t) {
            Log.w("TarazBridge", "lan server stopped " + t.getClass().getSimpleName());
          }
        }
      }, "taraz-lan");
      lanThread.setDaemon(true);
      lanThread.start();
      JSONObject ok = new JSONObject();
      ok.put("ok", true);
      ok.put("port", lanPort);
      ok.put("ip", localIp());
      return ok.toString();
    } catch (Throwable err) {
      return errorJson("سرور وای‌فای شروع نشد: " + err.getMessage());
    }
  }

  @JavascriptInterface
  public void lanStop() {
    try {
      lanPayload = null;
      lanPort = 0;
      java.net.ServerSocket ss = lanSocket;
      lanSocket = null;
      if (ss != null) ss.close();
    } catch (Throwable ignore) {}
  }

  @JavascriptInterface
  public String lanInfo() {
    // active is true only while the server socket exists and is open.
    JSONObject o = new JSONObject();
    try {
      o.put("ip", localIp());
      o.put("port", lanPort);
      o.put("active", lanSocket != null && !lanSocket.isClosed());
    } catch (Throwable ignore) {}
    return o.toString();
  }

  @JavascriptInterface
  public String lanFetch(String ip, int port) {
    try {
      // The address is checked by building an http URL for isPrivateLan, so only private IPv4
      // hosts or localhost names pass.
      if (ip == null || !isPrivateLan("http://" + ip.trim() + ":"
          + Math.max(1, port) + "/"))
        return errorJson("فقط آدرس‌های خصوصی وای‌فای "
            + "(۱۹۲.۱۶۸ / ۱۰ / ۱۷۲.۱۶-۳۱) مجاز است");
      final String host = ip.trim();
      // The port is clamped to 1..65535 before connecting.
      final int p = Math.max(1, Math.min(65535, port));
      // One-element array through which the worker thread hands its result back to this method.
      final String[] out = new String[1];
      Thread t = new Thread(new Runnable() {
        public void run() {
          java.net.Socket s = null;
          try {
            s = new java.net.Socket(host, p);
            // Waits at most 8 s for each read from the sender.
            s.setSoTimeout(8000);
            OutputStream os = s.getOutputStream();
            // Sends a minimal raw HTTP/1.1 GET /sync, matching the paths lanStart serves.
            os.write(("GET /sync HTTP/1.1\r\nHost: " + host
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String status = br.readLine();
            // cl stays -1 when the reply has no Content-Length, and then the body is read until
            // the stream ends.
            String hdr; int cl = -1;
            while ((hdr = br.readLine()) != null && !hdr.isEmpty()) {
              if (hdr.toLowerCase().startsWith("content-length:")) {
                try { cl = Integer.parseInt(hdr.split(":")[1].trim()); }
                catch (Throwable ig) {}
              }
            }
            StringBuilder sb = new StringBuilder();
            if (cl >= 0) {
              char[] buf = new char[cl]; int got = 0;
              while (got < cl) {
                int r = br.read(buf, got, cl - got);
                if (r < 0) break;
                got += r;
              }
              sb.append(buf, 0, got);
            } else {
              char[] buf = new char[8192];
              int r;
              while ((r = br.read(buf)) > 0) sb.append(buf, 0, r);
            }
            // The result is the trimmed status line, a newline, then the body, e.g. "HTTP/1.1 200
            // OK\n{...}".
            out[0] = (status == null ? "" : status.trim()) + "\n" + sb.toString();
          } catch (Throwable err) { out[0] = null; }
          if (s != null) try { s.close(); } catch (Throwable ig) {}
        }
      }, "taraz-lan-fetch");
      t.start();
      // Waits up to 10 s. If the worker has no result by then, out[0] is still null and the
      // not-found error is returned.
      t.join(10000);
      String raw = out[0];
      if (raw == null)
        return errorJson("دستگاه فرستنده پیدا نشد — "
            + "هر دو روی یک وای‌فای باشند و ارسال شروع شده باشد");
      // split headers/body
      int idx = raw.indexOf("\n{");
      // Finds the first newline followed by "{", i.e. where the JSON body starts after the status
      // line, and returns the text from that "{" on.
      if (idx < 0) return errorJson("پاسخ نامعتبر از فرستنده");
      return out[0].substring(idx + 1);
    } catch (Throwable t) {
      return errorJson("دریافت وای‌فای ناموفق: " + t.getMessage());
    }
  }

  // ════════ زنگ یادآوری دقیق (AlarmManager) ════════

  @JavascriptInterface
  public boolean scheduleAlarm(String jsonArgs) {
    try {
      JSONObject o = new JSONObject(jsonArgs);
      // epochMs and requestCode are required: getLong and getInt throw when they are missing, and
      // the method then returns false.
      long epochMs = o.getLong("epochMs");
      int requestCode = o.getInt("requestCode");
      String title = o.optString("title", "تراز مانی");
      String body = o.optString("body", "");
      // Times at or before now are rejected, so no alarm is scheduled in the past.
      if (epochMs <= System.currentTimeMillis()) return false;
      // The alarm is armed first and then recorded, so the stored list holds what static helpers
      // can re-arm later.
      scheduleExact(act, epochMs, requestCode, title, body);
      saveAlarm(act, epochMs, requestCode, title, body);
      return true;
    } catch (Throwable t) {
      Log.w("TarazBridge", "bridge scheduleAlarm err " + t.getClass().getSimpleName());
      return false;
    }
  }

  @JavascriptInterface
  public boolean cancelAlarm(int requestCode) {
    try {
      AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return false;
      // PendingIntent matching ignores extras, so building it with null title and body still
      // matches the alarm armed for this request code.
      am.cancel(pending(act, requestCode, null, null));
      removeAlarm(act, requestCode);
      return true;
    } catch (Throwable t) { return false; }
  }

  /**
   * Static so it can be called with any Context, not only through the bridge.
   */
  static void scheduleExact(Context ctx, long epochMs, int requestCode,
                             String title, String body) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = pending(ctx, requestCode, title, body);
    try {
      // Using the same request code again replaces the earlier alarm for that code.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, pi);
    } catch (Throwable err) {
      // اگر زنگ دقیق مجاز نباشد، fallback به setAndAllowWhileIdle
      try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, pi); }
      catch (Throwable t2) {}
    }
  }

  /**
   * The request code is both the alarm's identity and an extra. Title and body are added only when
   * non-null, which is how cancelAlarm builds a matching intent without them.
   */
  private static PendingIntent pending(Context ctx, int rc, String title, String body) {
    Intent i = new Intent(ctx, TarazAlarmReceiver.class);
    i.putExtra("requestCode", rc);
    if (title != null) i.putExtra("title", title);
    if (body != null) i.putExtra("body", body);
    int f = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getBroadcast(ctx, rc, i, f);
  }

  // ── ذخیرهٔ زنگ‌ها ──

  private static final String ALARMS_KEY = "taraz_alarms";

  /**
   * Alarm list storage, separate from the volatility preferences.
   */
  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("taraz_bridge", Context.MODE_PRIVATE);
  }

  /**
   * Keeps at most one entry per request code: matching entries are removed before the new one is
   * appended. Entries without requestCode read as 0, so saving code 0 removes them too.
   */
  static void saveAlarm(Context ctx, long epochMs, int requestCode,
                         String title, String body) {
    try {
      JSONArray all = loadAlarms(ctx);
      // حذف موارد همین rc
      for (int i = 0; i < all.length(); i++) {
        if (all.getJSONObject(i).optInt("requestCode") == requestCode) {
          // i-- re-checks the same index after removal, so two adjacent matches are both removed.
          all.remove(i); i--;
        }
      }
      JSONObject o = new JSONObject();
      o.put("epochMs", epochMs);
      o.put("requestCode", requestCode);
      o.put("title", title);
      o.put("body", body);
      all.put(o);
      prefs(ctx).edit().putString(ALARMS_KEY, all.toString()).apply();
    } catch (Throwable ignore) {}
  }

  /**
   * Uses the same removal loop as saveAlarm and writes the list back even when nothing matched.
   */
  static void removeAlarm(Context ctx, int requestCode) {
    try {
      JSONArray all = loadAlarms(ctx);
      for (int i = 0; i < all.length(); i++) {
        if (all.getJSONObject(i).optInt("requestCode") == requestCode) {
          all.remove(i); i--;
        }
      }
      prefs(ctx).edit().putString(ALARMS_KEY, all.toString()).apply();
    } catch (Throwable ignore) {}
  }

  /**
   * Missing or corrupt data yields an empty array, and the next save then overwrites the stored
   * list with only the new entry.
   */
  static JSONArray loadAlarms(Context ctx) {
    try {
      String raw = prefs(ctx).getString(ALARMS_KEY, "[]");
      return new JSONArray(raw);
    } catch (Throwable t) { return new JSONArray(); }
  }

  // ── بکاپ خودکار (نوشتن در فایل موقت و سپس جایگزینی) ──

  private static final int BACKUP_MAX_BYTES = 24 * 1024 * 1024;

  /**
   * Rejects empty content and content over 24 MiB (25,165,824 UTF-8 bytes). Writes a temp file,
   * syncs it to disk, then renames it over autosave.json, so an interrupted write leaves the
   * previous autosave intact.
   */
  @JavascriptInterface
  public boolean backupSave(String content) {
    try {
      if (content == null || content.isEmpty()) return false;
      byte[] data = content.getBytes(StandardCharsets.UTF_8);
      if (data.length > BACKUP_MAX_BYTES) return false;
      // Prefers external app storage and falls back to internal storage. backupLoad resolves the
      // folder the same way.
      File base = act.getExternalFilesDir(null);
      if (base == null) base = act.getFilesDir();
      File dir = new File(base, "BelreNex");
      if (!dir.exists()) dir.mkdirs();
      File tmp = new File(dir, "autosave.json.tmp");
      File safe = new File(dir, "autosave.json");
      try (FileOutputStream fos = new FileOutputStream(tmp)) {
        fos.write(data);
        fos.flush();
        fos.getFD().sync();
      }
      // If the rename fails, the old file is deleted and the rename retried. If that also fails,
      // the temp file is removed and false returned.
      if (!tmp.renameTo(safe)) {
        File old = new File(dir, "autosave.json");
        if (old.exists()) old.delete();
        if (!tmp.renameTo(safe)) { tmp.delete(); return false; }
      }
      // The public copy runs only after the rename succeeded. Its failures are swallowed and do
      // not change the result.
      publicCopy(content);
      return true;
    } catch (Throwable t) { return false; }
  }

  @JavascriptInterface
  public String backupLoad() {
    try {
      // Same folder resolution as backupSave, so both find the same file.
      File base = act.getExternalFilesDir(null);
      if (base == null) base = act.getFilesDir();
      File safe = new File(new File(base, "BelreNex"), "autosave.json");
      // A missing file, a file over the size limit and a read error all return "", so the page
      // cannot tell them apart.
      if (!safe.exists()) return "";
      long len = safe.length();
      if (len > BACKUP_MAX_BYTES) return "";
      StringBuilder sb = new StringBuilder();
      java.io.BufferedReader br = new java.io.BufferedReader(
          new java.io.InputStreamReader(new java.io.FileInputStream(safe),
              StandardCharsets.UTF_8), 65536);
      char[] buf = new char[65536];
      int n;
      while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
      br.close();
      return sb.toString();
    } catch (Throwable t) { return ""; }
  }

  private void publicCopy(String content) {
    // MediaStore.Downloads exists only from API 29, so older systems keep only the private copy.
    if (Build.VERSION.SDK_INT < 29) return;
    try {
      android.content.ContentResolver cr = act.getContentResolver();
      android.content.ContentValues cv = new android.content.ContentValues();
      cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME,
          "BelreNex-backup.json");
      cv.put(android.provider.MediaStore.Downloads.MIME_TYPE,
          "application/json");
      cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
          android.os.Environment.DIRECTORY_DOWNLOADS + "/BelreNex");
      // یک نسخهٔ عمومی: ردیف قبلی همین برنامه بازنویسی می‌شود.
      Uri uri = null;
      // Looks for an existing row with the same display name, so repeated saves overwrite one
      // public file instead of adding numbered copies.
      Cursor c = cr.query(
          android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          new String[] {android.provider.MediaStore.Downloads._ID},
          android.provider.MediaStore.Downloads.DISPLAY_NAME + "=?",
          new String[] {"BelreNex-backup.json"}, null);
      if (c != null) {
        if (c.moveToFirst()) uri = android.content.ContentUris.withAppendedId(
            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
      }
      // A new Downloads row is inserted only when none was found.
      if (uri == null) uri = cr.insert(
          android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) return;
      // Mode "wt" truncates first, so a shorter backup does not leave old bytes at the end.
      try (OutputStream os = cr.openOutputStream(uri, "wt")) {
        if (os == null) return;
        os.write(content.getBytes(StandardCharsets.UTF_8));
        os.flush();
      }
    } catch (Throwable ignore) {}
  }

  // ── SAF: ذخیرهٔ فایل با انتخاب مسیر توسط کاربر ──

  static final int REQ_SAF = 9730;

  /**
   * Returns true once the system "create document" picker starts, not once the file is written.
   * fileName is only the suggested title.
   */
  @JavascriptInterface
  public boolean backupSaveAs(String fileName, String content) {
    if (content == null || content.isEmpty()) return false;
    // The content is kept in the static safPending while the picker is open, so it outlives this
    // call.
    safPending = content;
    try {
      Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType("application/json");
      i.putExtra(Intent.EXTRA_TITLE, fileName);
      act.startActivityForResult(i, REQ_SAF);
      return true;
    } catch (Throwable t) { return false; }
  }

  /**
   * Holds one pending save-as at a time, and a second backupSaveAs overwrites it.
   */
  static String safPending;
  private static WebView safWeb = null;

  /**
   * Reports a save-as outcome to the page through __tarazSaf.onSaved, guarded against a missing
   * handler. Unlike push it does not post to the UI thread, so it must be called there.
   */
  static void safNotify(boolean ok) {
    WebView w = safWeb;
    if (w == null) return;
    try {
      w.evaluateJavascript(
          "if(window.__tarazSaf&&window.__tarazSaf.onSaved){"
          + "window.__tarazSaf.onSaved(" + (ok ? "true" : "false") + ")}", null);
    } catch (Throwable ignore) {}
  }

  // ── لاگ رویدادهای تشخیصی ──

  @JavascriptInterface
  public String diagEvents() {
    // Returns DiagLog's dump for the argument 60, or "" when that call throws.
    try { return DiagLog.dumpEvents(60); }
    catch (Throwable t) { return ""; }
  }

  // ── Google Sign-In: بازکردن مرورگر سیستم برای OAuth ──
  // فقط لینک https:// اجازه دارد.
  @JavascriptInterface
  public boolean openGoogleAuth(String url) {
    // Only https URLs are opened. ACTION_VIEW hands the URL to the system's default handler, and
    // true means the activity started.
    try {
      if (url == null || !url.startsWith("https://")) return false;
      Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(it);
      return true;
    } catch (Throwable t) { return false; }
  }

  @JavascriptInterface
  public String readVolatilityLog() {
    try {
      // Reads the volatility log from internal storage line by line. Each line gets "\n", so a
      // non-empty result ends with a newline, and a missing file gives "".
      File f = new File(act.getFilesDir(), "volatility-log.jsonl");
      if (!f.exists()) return "";
      StringBuilder sb = new StringBuilder();
      java.util.Scanner sc = new java.util.Scanner(f, "UTF-8");
      while (sc.hasNextLine()) { sb.append(sc.nextLine()).append("\n"); }
      sc.close();
      return sb.toString();
    } catch (Throwable t) { return ""; }
  }

  // بازگرداندن و پاک‌کردن لینک OAuth ذخیره‌شده
  @JavascriptInterface
  public String takePendingAuthUrl() {
    // Take-once: the stored URL is returned and cleared, so a second call returns "" until a new
    // URL is stored.
    String u = pendingAuthUrl;
    if (u != null) pendingAuthUrl = null;
    return u == null ? "" : u;
  }

  // ── نسخهٔ پل ──
  @JavascriptInterface
  public String version() { return "10.63"; }
}
