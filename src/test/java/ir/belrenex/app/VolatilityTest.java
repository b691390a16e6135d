/*
 * Checks the price-volatility watch: TarazBridge stores a JSON config in its preferences and
 * schedules an alarm plus a keep-alive job (6699). Each run of TarazVolatilityReceiver, the job or
 * a boot broadcast fetches prices from a local HTTPS MockWebServer, compares them with stored
 * bases and may post a notification and a log line. Because the checks run on worker threads,
 * tests wait on server request counts or job state through StartApp.await. MockWebServer answers
 * queued responses in order, so prices() must be called once for each check before the alarms
 * fire.
 */
package ir.belrenex.app;

import static ir.belrenex.app.StartApp.await;
import static ir.belrenex.app.StartApp.httpsServer;
import static ir.belrenex.app.StartApp.idle;
import static ir.belrenex.app.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class VolatilityTest {

    /**
     * The Robolectric application that the bridge, receiver and job all read their preferences and
     * system services from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm the app sets, so tests can inspect, fire or remove alarms
     * without waiting for them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private MockWebServer server;

    /**
     * Only tests that called config() start a server, so server may still be null here.
     */
    @After
    public void stop() { if (server != null) server.close(); }

    /**
     * Launches the app fresh and returns the object it registered on the WebView under the
     * JavaScript name TarazBridge.
     */
    private TarazBridge bridge() throws Exception {
        return (TarazBridge) shadowOf(launch(null).web).getJavascriptInterface("TarazBridge");
    }

    /**
     * Points the config at the local HTTPS server, which the app trusts through
     * StartApp.httpsServer. The threshold is 2 and there are two items, but only USD ever gets a
     * price.
     */
    private String config() throws Exception {
        server = httpsServer();
        return "{\"url\":\"https://localhost:" + server.getPort() + "/v1/prices\",\"threshold\":2,"
            + "\"items\":[{\"id\":\"USD\",\"name\":\"دلار\"},{\"id\":\"GOLD\",\"name\":\"طلا\"}]}";
    }

    /**
     * Queues one answer with USD under data.prices.data.categories.fx. Each call serves exactly
     * one fetch.
     */
    private void prices(double usd) {
        server.enqueue(new MockResponse.Builder().body("{\"data\":{\"prices\":{\"data\":{\"categories\":{\"fx\":"
            + "[{\"symbol\":\"USD\",\"price\":" + usd + "}]}}}}}").build());
    }

    /**
     * True if any scheduled alarm's PendingIntent targets TarazVolatilityReceiver. Other alarms
     * are ignored.
     */
    private boolean volatilityAlarmSet() {
        for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms())
            if (shadowOf(s.operation).getSavedIntent().getComponent().getClassName()
                .equals(TarazVolatilityReceiver.class.getName())) return true;
        return false;
    }

    // J18: the config is kept where the checks read it, with the alarm and the keep-alive job
    @Test
    public void configIsKeptAndScheduledOrCleared() throws Exception {
        TarazBridge br = bridge();
        // Taken before the call, so the alarm's trigger time can be bounded from below.
        long before = System.currentTimeMillis();
        assertTrue(br.setVolatilityConfig(config()));
        assertTrue(TarazBridge.volPrefs(app).getString(TarazBridge.VOL_KEY, "").contains("USD"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertTrue(next.getTriggerAtMs() >= before + TarazBridge.VOL_INTERVAL_MS);
        assertTrue(volatilityAlarmSet());
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(6699));

        // The test shows that this config is accepted (true), yet it empties the stored config and
        // removes the volatility alarm.
        assertTrue(br.setVolatilityConfig("{\"url\":\"http://prices.example/v1\",\"items\":[{\"id\":\"USD\"}]}"));
        assertEquals("", TarazBridge.volPrefs(app).getString(TarazBridge.VOL_KEY, ""));
        assertFalse(volatilityAlarmSet());
        // Malformed JSON is rejected and returns false.
        assertFalse(br.setVolatilityConfig("{not json"));
    }

    // J18: each alarm checks the prices; only a move past the threshold notifies and is logged
    @Test
    public void alarmCheckNotifiesAndLogsMovesPastTheThreshold() throws Exception {
        TarazBridge br = bridge();
        br.setVolatilityConfig(config());
        // Bases and moves: 100000 is the first base. 103000 is +3%, which is past the threshold of
        // 2, so it notifies and becomes the new base. 103500 is about +0.49% from 103000, so it
        // stays quiet.
        prices(100000);
        prices(103000);
        prices(103500);
        for (int i = 1; i <= 3; i++) {
            // Each fired alarm runs one check. The wait requires the request count to reach i and
            // the receiver to have set its next alarm before the next fire.
            ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
            alarms.fireAlarm(due);
            // Copied into an effectively final local so the lambda can capture it.
            final int n = i;
            await(() -> server.getRequestCount() == n && volatilityAlarmSet());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("نوسان قیمت دلار", n.extras.getString(Notification.EXTRA_TITLE));
        // The move is shown as a whole percent, and the price in Persian digits with grouping.
        assertEquals("دلار +۳٪ · ۱۰۳٬۰۰۰", n.extras.getString(Notification.EXTRA_TEXT));
        String[] log = br.readVolatilityLog().split("\n");
        assertEquals(1, log.length);
        JSONObject line = new JSONObject(log[0]);
        assertEquals("USD", line.getString("id"));
        // The log keeps the base before the move (100000), not the new price.
        assertEquals(100000, line.getDouble("base"), 0);
        assertEquals(3.0, line.getDouble("pct"), 1e-9);
        // The stored base moved to 103000, which is why the third price did not notify.
        assertEquals(103000, new JSONObject(TarazBridge.volPrefs(app).getString(TarazBridge.VOL_BASE_KEY, "")).getDouble("USD"), 0);
    }

    // J18: the keep-alive job checks and sets the next check; with no config nothing is fetched
    @Test
    public void keepAliveJobChecksAndReschedules() throws Exception {
        // With no stored config, onStartJob still returns true and finishes later, but it never
        // writes the last-check time.
        TarazKeepAliveJob idleJob = Robolectric.buildService(TarazKeepAliveJob.class).create().get();
        assertTrue(idleJob.onStartJob(null));
        await(() -> shadowOf(idleJob).getIsJobFinished());
        assertEquals(0, TarazBridge.volPrefs(app).getLong(TarazBridge.VOL_LAST_KEY, 0));

        // The config is written straight to preferences, so any volatility alarm found later comes
        // from the job, not from setVolatilityConfig.
        TarazBridge.volPrefs(app).edit().putString(TarazBridge.VOL_KEY, config()).apply();
        prices(98000);
        TarazKeepAliveJob job = Robolectric.buildService(TarazKeepAliveJob.class).create().get();
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        assertEquals(1, server.getRequestCount());
        assertTrue(TarazBridge.volPrefs(app).getLong(TarazBridge.VOL_LAST_KEY, 0) > 0);
        assertTrue(volatilityAlarmSet());
        // The job finished without asking the scheduler to retry.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    // J18: a reboot sets the check again when a config is kept
    @Test
    public void bootRestartsTheCheck() throws Exception {
        // With no config kept, the boot receiver sets no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(10);
        assertNull(alarms.peekNextScheduledAlarm());
        bridge().setVolatilityConfig(config());
        // Takes the earliest alarm, the one setVolatilityConfig just set, off the list before the
        // second boot broadcast.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(10);
        assertTrue(volatilityAlarmSet());
    }
}
