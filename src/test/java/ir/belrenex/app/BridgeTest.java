/*
 * Tests the TarazBridge and TarazNative objects that MainActivity registers on its WebView by
 * calling their methods directly, as the page would, and checking the results against Robolectric
 * shadows of permissions, the content resolver, system services and started activities. Each test
 * first calls start, which launches the activity and takes the TarazBridge instance off the
 * WebView, so every test works on a fresh activity. Network tests talk to local MockWebServer
 * instances (an HTTPS one from StartApp.httpsServer and a plain one on loopback), or to ports
 * found free by briefly opening a ServerSocket. The streaming test swaps in the ScriptLog shadow
 * so that every script evaluated in the page is kept in order.
 */
package ir.belrenex.app;

import static ir.belrenex.app.StartApp.await;
import static ir.belrenex.app.StartApp.httpsServer;
import static ir.belrenex.app.StartApp.idle;
import static ir.belrenex.app.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric runs each test on a simulated framework, so services, the content resolver and
 * activity starts are shadows that record calls instead of reaching a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Set only by start, so each test must call start before it touches a or br.
     */
    private MainActivity a;
    private TarazBridge br;

    private void start() throws Exception {
        a = launch(null);
        // The bridge is taken from the WebView's registered interfaces under the name the page
        // uses, so the tests call the same instance the page would.
        br = (TarazBridge) shadowOf(a.web).getJavascriptInterface("TarazBridge");
    }

    /**
     * Each call removes and returns the oldest activity start not yet read, or null when none is
     * left, so successive calls walk through starts in order.
     */
    private Intent started() { return shadowOf(a).getNextStartedActivity(); }

    // J14
    @Test
    public void notificationPermissionIsAskedUntilGranted() throws Exception {
        start();
        MainActivity.Bridge nat = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TarazNative");
        // Before the permission is granted the call returns false and leaves a runtime request
        // that includes POST_NOTIFICATIONS on the activity.
        assertFalse(nat.requestNotifyPermission());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
        // Once the application shadow grants the permission, the same call reports true.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(nat.requestNotifyPermission());
    }

    // J15
    @Test
    public void smsInboxIsReadNewestFirstOnlyWithPermission() throws Exception {
        start();
        // A fake inbox of three rows, newest first, whose middle row has a null address and body
        // so the test can see how nulls are returned.
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(Arrays.asList("address", "body", "date"));
        inbox.setResults(new Object[][] {
            {"Bank", "برداشت ۵۰۰٬۰۰۰", 1700000300000L}, {null, null, 1700000200000L}, {"Shop", "x", 1700000100000L}});
        // The cursor is registered for the SMS inbox URI, so a query on that URI gets these rows.
        shadowOf(a.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);
        assertFalse(br.hasSmsPermission());
        // Without READ_SMS the read returns an empty JSON array even though the inbox has rows.
        assertEquals("[]", br.readSms(10));
        // The request returns true and READ_SMS must be the first permission it asks for.
        assertTrue(br.requestSmsPermission());
        assertEquals(Manifest.permission.READ_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        assertTrue(br.hasSmsPermission());
        // Asking for 2 of the 3 rows tests the limit, and the query must have asked for date DESC
        // order, which RoboCursor records in sortOrder.
        JSONArray sms = new JSONArray(br.readSms(2));
        assertEquals("date DESC", inbox.sortOrder);
        assertEquals(2, sms.length());
        assertEquals("Bank", sms.getJSONObject(0).getString("address"));
        assertEquals(1700000300000L, sms.getJSONObject(0).getLong("date"));
        // The row with a null body must come out as an empty string, not as JSON null, which
        // getString would return as the text null.
        assertEquals("", sms.getJSONObject(1).getString("body"));
    }

    // J16
    @Test
    public void httpFetchAllowsHttpsAndLanOnly() throws Exception {
        start();
        // tls serves HTTPS on localhost, while lan is plain HTTP and is started only after its
        // response is queued.
        try (MockWebServer tls = httpsServer(); MockWebServer lan = new MockWebServer()) {
            tls.enqueue(new MockResponse.Builder().code(201).body("{\"saved\":true}").build());
            // The method is passed in lower case and the headers as a JSON object string. The
            // assertions below require the request to reach the server as POST, with the header as
            // given and the body unchanged.
            JSONObject r = new JSONObject(br.httpFetch("https://localhost:" + tls.getPort() + "/api/tx", "post",
                "{\"Authorization\":\"Bearer t1\"}", "{\"amount\":12}"));
            // A non-2xx status is still a normal result: the answer carries status and body rather
            // than an error.
            assertEquals(201, r.getInt("status"));
            assertEquals("{\"saved\":true}", r.getString("body"));
            RecordedRequest got = tls.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", got.getMethod());
            assertEquals("Bearer t1", got.getHeaders().get("Authorization"));
            assertEquals("{\"amount\":12}", got.getBody().utf8());

            lan.enqueue(new MockResponse.Builder().code(404).body("nope").build());
            lan.start();
            r = new JSONObject(br.httpFetch("http://127.0.0.1:" + lan.getPort() + "/x", "", null, null));
            assertEquals(404, r.getInt("status"));
            assertEquals("nope", r.getString("body"));
        }
        // Plain HTTP to a public host and a null URL each answer with an error field instead of a
        // status.
        assertTrue(new JSONObject(br.httpFetch("http://example.com/", "GET", null, null)).has("error"));
        assertTrue(new JSONObject(br.httpFetch(null, "GET", null, null)).has("error"));
        // These cases fix the edges of the private ranges: 172.16 and 172.31 pass, while 172.15,
        // 172.32 and 192.169 fail. A port, as in 9731, does not change the answer.
        for (String ok : new String[] {"http://10.0.0.5/", "http://172.16.1.1/", "http://172.31.0.1/", "http://192.168.1.20:9731/", "http://localhost/"})
            assertTrue(ok, TarazBridge.isPrivateLan(ok));
        for (String no : new String[] {"http://172.15.0.1/", "http://172.32.0.1/", "http://192.169.1.1/", "http://8.8.8.8/", "http://example.com/"})
            assertFalse(no, TarazBridge.isPrivateLan(no));
    }

    // J17
    @Test
    @Config(shadows = ScriptLog.class)
    public void httpStreamSendsChunksThenOneEnd() throws Exception {
        start();
        try (MockWebServer tls = httpsServer()) {
            // one 14-byte HTTP chunk (9 bytes of data) each 400 ms, then the last chunk
            tls.enqueue(new MockResponse.Builder().chunkedBody("data: a\n\ndata: b\n\n", 9)
                .throttleBody(14, 400, TimeUnit.MILLISECONDS).build());
            // SCRIPTS is static and collects every evaluation, so it is cleared just before the
            // stream starts and then holds only this stream's scripts.
            ScriptLog.SCRIPTS.clear();
            // httpStream returns at once with an id in JSON. Chunks and the end arrive later as
            // scripts evaluated in the page, each with the JSON-quoted id as its first argument.
            String id = new JSONObject(br.httpStream("https://localhost:" + tls.getPort() + "/sse", "GET", "{}", null)).getString("id");
            String q = JSONObject.quote(id);
            // The end script with nothing after 0 marks an end with no error. The sleep and looper
            // idle after it let any late script arrive before the exact list check below.
            await(() -> ScriptLog.SCRIPTS.contains("window.__tarazNet&&window.__tarazNet.onEnd(" + q + ",0,)"));
            Thread.sleep(200);
            idle(0);
            // Exactly two chunk calls, each holding one whole event, followed by one end in that
            // order; a split chunk or a repeated end fails this comparison.
            assertEquals(Arrays.asList(
                "window.__tarazNet&&window.__tarazNet.onChunk(" + q + ",\"data: a\\n\\n\")",
                "window.__tarazNet&&window.__tarazNet.onChunk(" + q + ",\"data: b\\n\\n\")",
                "window.__tarazNet&&window.__tarazNet.onEnd(" + q + ",0,)"), ScriptLog.SCRIPTS);
        }
        // a refused URL and a failed connection each end once, with the error
        int closed;
        // Binding port 0 and closing the socket at once gives a port that nothing is listening on,
        // so an HTTPS connection to it fails.
        try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
        // A non-HTTP scheme and a refused connection must each produce one onEnd whose third
        // argument is a quoted string, with no chunk before it.
        for (String url : new String[] {"ftp://example.com/x", "https://localhost:" + closed + "/sse"}) {
            ScriptLog.SCRIPTS.clear();
            String end = "window.__tarazNet&&window.__tarazNet.onEnd(" + JSONObject.quote(
                new JSONObject(br.httpStream(url, "GET", null, null)).getString("id")) + ",0,\"";
            await(() -> !ScriptLog.SCRIPTS.isEmpty());
            Thread.sleep(200);
            idle(0);
            // One script only: the failure ends the stream once and sends no chunk.
            assertEquals(1, ScriptLog.SCRIPTS.size());
            assertTrue(ScriptLog.SCRIPTS.get(0).startsWith(end));
        }
    }

    // J20, J21
    @Test
    public void batteryAndNotificationScreensWithAppSettingsFallback() throws Exception {
        start();
        // A fresh PowerManager shadow does not list the app as exempt, so the request opens the
        // system exemption screen for this package and returns true.
        assertFalse(br.isBatteryExempt());
        assertTrue(br.requestBatteryExemption());
        Intent ask = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:ir.belrenex.app", ask.getDataString());
        // Notifications are enabled by default in the shadow. Opening their settings starts the
        // per-app notification screen with the package name as an extra.
        assertTrue(br.notificationsEnabled());
        assertTrue(br.openNotificationSettings());
        Intent notif = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
        assertEquals("ir.belrenex.app", notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // without those system screens both fall back to the app's settings page
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:ir.belrenex.app")),
            new android.content.pm.ResolveInfo());
        // The exemption request reports false when it had to fall back, while the notification
        // settings call still reports true.
        assertFalse(br.requestBatteryExemption());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        assertTrue(br.openNotificationSettings());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

        // Once the package is marked as ignoring battery optimizations, both the check and the
        // request return true.
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("ir.belrenex.app", true);
        assertTrue(br.isBatteryExempt());
        assertTrue(br.requestBatteryExemption());
        // Turning notifications off in the shadow makes notificationsEnabled report false.
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(br.notificationsEnabled());
    }

    // J22
    @Test
    public void lanSyncServesThePayloadToAnotherDevice() throws Exception {
        start();
        int port;
        // Binding port 0 and releasing it gives a port that lanStart can bind.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // An empty payload is refused with an error.
        assertTrue(new JSONObject(br.lanStart("", port)).has("error"));
        // lanStart answers ok with the port it was given. The server comes up asynchronously, so
        // lanInfo is polled until it reports active.
        JSONObject started = new JSONObject(br.lanStart("{\"tx\":[1,2]}", port));
        assertTrue(started.getBoolean("ok"));
        assertEquals(port, started.getInt("port"));
        await(() -> br.lanInfo().contains("\"active\":true"));
        // /ping answers with a line containing taraz-lan-sync, which lets another device check
        // that it reached this service.
        try (Scanner ping = new Scanner(new URL("http://127.0.0.1:" + port + "/ping").openStream(), "UTF-8")) {
            assertTrue(ping.nextLine().contains("taraz-lan-sync"));
        }
        // A request with a LAN Origin still gets 200 but no Access-Control-Allow-Origin header, so
        // a browser script from that origin is not given the response.
        HttpURLConnection sync = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sync").openConnection();
        sync.setRequestProperty("Origin", "http://192.168.1.20");
        assertEquals(200, sync.getResponseCode());
        assertNull(sync.getHeaderField("Access-Control-Allow-Origin"));
        // lanFetch is the client side: it reads from the given host and port and returns the
        // payload exactly as it was passed to lanStart.
        JSONObject got = new JSONObject(br.lanFetch("127.0.0.1", port));
        assertTrue(got.getBoolean("ok"));
        assertEquals("{\"tx\":[1,2]}", got.getString("payload"));
        // A public address answers with an error.
        assertTrue(new JSONObject(br.lanFetch("8.8.8.8", port)).has("error"));
        // After lanStop, lanInfo reports inactive and a fetch from the same port fails.
        br.lanStop();
        assertFalse(new JSONObject(br.lanInfo()).getBoolean("active"));
        assertTrue(new JSONObject(br.lanFetch("127.0.0.1", port)).has("error"));
    }

    // J24
    @Test
    public void backupIsSavedThroughATempFileAndLoaded() throws Exception {
        start();
        // Before any save, loading returns an empty string.
        assertEquals("", br.backupLoad());
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // The public copy's MediaStore insert is expected to get row 1, so output written to that
        // URI is captured in pub.
        cr.registerOutputStreamSupplier(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), () -> pub);
        String data = "{\"accounts\":[{\"name\":\"ملت\",\"balance\":1200000}]}";
        // A save writes autosave.json under BelreNex in the app's external files folder through a
        // .tmp file that must be gone afterwards. It also writes a copy that MediaStore files
        // under Download/BelreNex.
        assertTrue(br.backupSave(data));
        File dir = new File(a.getExternalFilesDir(null), "BelreNex");
        assertTrue(new File(dir, "autosave.json").exists());
        assertFalse(new File(dir, "autosave.json.tmp").exists());
        assertEquals(data, br.backupLoad());
        assertEquals("Download/BelreNex", cr.getInsertStatements().get(0).getContentValues()
            .getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(data, pub.toString("UTF-8"));
        pub.reset(); // the next autosave rewrites the same public copy
        assertTrue(br.backupSave(data));
        // There is still only one insert: the second save writes through the existing public entry
        // instead of adding another.
        assertEquals(1, cr.getInsertStatements().size());
        assertEquals(data, pub.toString("UTF-8"));

        // Empty data is refused, and so is a string of 24 × 1024 × 1024 + 1 = 25,165,825
        // characters. Neither refusal changes the stored backup.
        assertFalse(br.backupSave(""));
        char[] big = new char[24 * 1024 * 1024 + 1];
        Arrays.fill(big, 'x');
        assertFalse(br.backupSave(new String(big)));
        assertEquals(data, br.backupLoad());
    }

    // J25
    @Test
    public void saveAsWritesTheChosenFileAndTellsThePage() throws Exception {
        start();
        // backupSaveAs returns true once it has started the create-document picker with the name
        // as its title. The content is written only when the picker's result arrives.
        assertTrue(br.backupSaveAs("taraz-1403.json", "{\"v\":1}"));
        android.content.Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("taraz-1403.json", pick.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/9");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(chosen, file);
        // RESULT_OK with a chosen URI writes the held content to that URI and then calls the
        // page's onSaved(true), guarded by existence checks.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("{\"v\":1}", file.toString("UTF-8"));
        assertEquals("if(window.__tarazSaf&&window.__tarazSaf.onSaved){window.__tarazSaf.onSaved(true)}",
            shadowOf(a.web).getLastEvaluatedJavascript());

        br.backupSaveAs("b.json", "{\"v\":2}");
        // A cancelled pick reports onSaved(false) to the page.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("if(window.__tarazSaf&&window.__tarazSaf.onSaved){window.__tarazSaf.onSaved(false)}",
            shadowOf(a.web).getLastEvaluatedJavascript());
        // Empty content is refused before any picker opens.
        assertFalse(br.backupSaveAs("c.json", ""));
    }

    // J26, J27
    @Test
    public void signInOpensTheBrowserAndDiagnosticsAnswer() throws Exception {
        start();
        // Only https URLs are opened. Because the next start read below is the https one, the http
        // and null calls returned false and started nothing.
        assertFalse(br.openGoogleAuth("http://accounts.example.com/o"));
        assertFalse(br.openGoogleAuth(null));
        assertTrue(br.openGoogleAuth("https://accounts.example.com/o/auth?redirect_uri=taraz://auth"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://accounts.example.com/o/auth?redirect_uri=taraz://auth", view.getDataString());
        // The version comes back as plain text, and diagEvents equals DiagLog.dumpEvents called
        // with 60.
        assertEquals("10.63", br.version());
        assertEquals(DiagLog.dumpEvents(60), br.diagEvents());
    }
}
