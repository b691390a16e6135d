/*
 * Tests the notifications and reminder alarms reachable through the page's bridges, using
 * Robolectric's shadows of NotificationManager and AlarmManager, which keep posted notifications
 * by id and record set alarms. The fields hold the test application and its two services, and each
 * test launches MainActivity to reach the bridges. tapIntent reads back what tapping a
 * notification would start, and the alarm test fires, cancels and restores alarms through a
 * simulated boot broadcast.
 */
package ir.belrenex.app;

import static ir.belrenex.app.StartApp.idle;
import static ir.belrenex.app.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The alarm shadow records set alarms and can fire them by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static TarazBridge bridge(MainActivity a) {
        return (TarazBridge) shadowOf(a.web).getJavascriptInterface("TarazBridge");
    }

    /**
     * Reads the intent saved in the notification's content PendingIntent, which is what a tap
     * would start.
     */
    private static Intent tapIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    // J13
    @Test
    public void pageNotificationIsPosted() throws Exception {
        MainActivity a = launch(null);
        ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("TarazNative")).notifyUser("قسط وام", "فردا سررسید است", 42);
        // The page's id is used unchanged, so the notification is found under 42, on the taraz
        // channel, and opens MainActivity.
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("قسط وام", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("فردا سررسید است", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("taraz", n.getChannelId());
        assertEquals(MainActivity.class.getName(), tapIntent(n).getComponent().getClassName());
    }

    // J23
    @Test
    public void remindersAreSetFiredCancelledAndRestoredAfterBoot() throws Exception {
        TarazBridge br = bridge(launch(null));
        long at = System.currentTimeMillis() + 3_600_000L;
        // A time already in the past is refused. The next alarm is set one hour ahead.
        assertFalse(br.scheduleAlarm("{\"epochMs\":" + (System.currentTimeMillis() - 1000) + ",\"requestCode\":500}"));
        // An empty title and a blank body are accepted, and when the alarm fires both are replaced
        // by the fixed texts checked below.
        assertTrue(br.scheduleAlarm("{\"epochMs\":" + at + ",\"requestCode\":501,\"title\":\"\",\"body\":\" \"}"));
        // Each alarm that is set is also stored, which lets loadAlarms restore it. Firing removes
        // it from the store.
        assertEquals(1, TarazBridge.loadAlarms(app).length());
        ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
        assertEquals(at, due.getTriggerAtMs());
        // fireAlarm delivers the broadcast, and idle lets the receiver's work finish before the
        // notification is read.
        alarms.fireAlarm(due);
        idle(10);
        Notification n = shadowOf(nm).getNotification(501);
        assertEquals("تراز مانی", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("گزارش آماده است — برای دیدن، اپ را باز کن", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(tapIntent(n).getDataString().endsWith("&open=reports"));
        assertEquals(0, TarazBridge.loadAlarms(app).length());

        assertTrue(br.scheduleAlarm("{\"epochMs\":" + at + ",\"requestCode\":502,\"title\":\"اجاره\"}"));
        // Cancelling removes both the set alarm and its stored record.
        assertTrue(br.cancelAlarm(502));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, TarazBridge.loadAlarms(app).length());

        // a reboot forgets the set alarms; the stored future ones come back
        TarazBridge.saveAlarm(app, at, 503, "اجاره", "");
        // These records are stored directly, with no alarm set: one an hour ahead and one 5 s in
        // the past. After boot only the future one is set again, aimed at TarazAlarmReceiver and
        // carrying its request code.
        TarazBridge.saveAlarm(app, System.currentTimeMillis() - 5000, 504, "گذشته", "");
        // Sent to the app's own package, the way the system would deliver it after a reboot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(10);
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent fire = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(503, fire.getIntExtra("requestCode", 0));
        assertEquals(TarazAlarmReceiver.class.getName(), fire.getComponent().getClassName());
    }

    // J19
    @Test
    public void actionNotificationOpensTargetsAndTakesInlineReplies() throws Exception {
        TarazBridge br = bridge(launch(null));
        // Four actions are given, but only three are kept. The notification is posted under
        // 100007, the given 7 plus 100000, and the first action's target becomes the tap target.
        assertTrue(br.notifyUserActions("خرید ۲۵۰ هزار", "دسته را انتخاب کن", 7,
            "[{\"label\":\"دیدن\",\"open\":\"bank\"},"
            + "{\"label\":\"دسته\",\"open\":\"bank\",\"reply\":\"دسته؟\",\"ctx\":\"کافه نادری\"},"
            + "{\"label\":\"بودجه\",\"open\":\"budget\"},{\"label\":\"چهارم\",\"open\":\"x\"}]"));
        Notification n = shadowOf(nm).getNotification(100007);
        assertEquals(3, n.actions.length);
        assertTrue(tapIntent(n).getDataString().endsWith("&open=bank"));
        assertTrue(shadowOf(n.actions[2].actionIntent).getSavedIntent().getDataString().endsWith("&open=budget"));
        // The second action has a reply prompt, so it carries a RemoteInput keyed by
        // TarazReplyReceiver.KEY_REPLY_TEXT.
        Notification.Action reply = n.actions[1];
        assertEquals(TarazReplyReceiver.KEY_REPLY_TEXT, reply.getRemoteInputs()[0].getResultKey());

        // A blank reply is dropped, and no activity is started.
        Bundle typed = new Bundle();
        typed.putCharSequence(TarazReplyReceiver.KEY_REPLY_TEXT, " ");
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, typed);
        reply.actionIntent.send(app, 0, fill);
        idle(10);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A real reply opens MainActivity with the action's open value, the typed text as replyCat
        // and the action's ctx as merchant.
        typed.putCharSequence(TarazReplyReceiver.KEY_REPLY_TEXT, "خوراک");
        fill = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, typed);
        reply.actionIntent.send(app, 0, fill);
        idle(10);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bank", open.getData().getQueryParameter("open"));
        assertEquals("خوراک", open.getData().getQueryParameter("replyCat"));
        assertEquals("کافه نادری", open.getData().getQueryParameter("merchant"));
    }
}
