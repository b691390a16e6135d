/*
 * Tests the crash guard and WebView render-process recovery in MainActivity. The first test
 * installs a recording handler before launch, so the default handler after launch is the app's
 * guard and previous collects only what the guard passes on; a security manager turns the process
 * exit into an exception so the test JVM survives. The second test calls the WebViewClient's
 * onRenderProcessGone with a crash detail and checks that a fresh, fully wired WebView replaces
 * the dead one. restore undoes both global settings after each test.
 */
package ir.belrenex.app;

import static ir.belrenex.app.StartApp.idle;
import static ir.belrenex.app.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    /**
     * Runs after each test, even one that fails, so the refused exit and the app's handler do not
     * carry into other tests in the same JVM.
     */
    @After
    public void restore() {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    // J8
    @Test
    public void crashGuardKeepsBackgroundThreadsAndRestartsOnceAMinute() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // Installed before launch, so this handler is the earlier handler that the guard keeps and
        // passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        MainActivity a = launch(null);
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();

        // An uncaught throw on a background thread is only logged as a FATAL line in DiagLog's
        // console. The earlier handler is not called and the process is not restarted.
        Thread bg = new Thread(() -> { throw new IllegalStateException("bg-fault"); });
        bg.start();
        bg.join();
        assertTrue(previous.isEmpty());
        assertTrue(DiagLog.dumpConsole(70).contains("[FATAL java] java.lang.IllegalStateException: bg-fault"));

        // the process exit that follows a restart is refused here, so the test JVM goes on
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        // After two minutes on the clock, a main-thread crash starts MainActivity in a new,
        // cleared task and kills the process, without calling the earlier handler.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        Thread main = Looper.getMainLooper().getThread();
        h.uncaughtException(main, new RuntimeException("main-fault"));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(previous.isEmpty());

        // Thirty seconds later a second main-thread crash starts nothing and goes on to the
        // earlier handler instead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        h.uncaughtException(main, new RuntimeException("again"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("again", previous.get(0).getMessage());
    }

    // J9
    @Test
    public void renderDeathRevivesThreeTimesAMinuteThenRestarts() throws Exception {
        MainActivity a = launch(null);
        // A main-frame error puts up the failure view first, so each revive must also take it
        // down.
        a.onMainFrameError();
        idle(10);
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Each of three crashes must destroy and detach the dead view and put a new one at index 0
        // of root with all clients and both bridges attached, loaded with revive=1. At 15 s apart,
        // the three crashes span 30 s, within one minute.
        for (int i = 0; i < 3; i++) {
            WebView dead = a.web;
            assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, crash));
            assertNotSame(dead, a.web);
            assertTrue(shadowOf(dead).wasDestroyCalled());
            assertNull(dead.getParent());
            assertEquals(0, a.root.indexOfChild(a.web));
            assertTrue(shadowOf(a.web).getWebViewClient() instanceof TarazClient);
            assertTrue(shadowOf(a.web).getWebChromeClient() instanceof MainActivity.Chrome);
            assertTrue(shadowOf(a.web).getDownloadListener() instanceof MainActivity.Downloads);
            assertTrue(shadowOf(a.web).getJavascriptInterface("TarazNative") instanceof MainActivity.Bridge);
            assertTrue(shadowOf(a.web).getJavascriptInterface("TarazBridge") instanceof TarazBridge);
            assertTrue(shadowOf(a.web).getLastLoadedUrl().endsWith("&revive=1"));
            assertNull(a.failView.getParent());
            assertFalse(a.bootFailShown);
            assertFalse(a.isFinishing());
            idle(15000);
        }
        // A fourth crash in the same minute keeps the dead view, starts MainActivity afresh and
        // finishes this activity.
        WebView dead = a.web;
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, crash));
        assertSame(dead, a.web);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
