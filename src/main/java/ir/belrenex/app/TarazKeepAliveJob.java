/*
 * Registers a persisted periodic job. Each run calls TarazVolatilityReceiver.runCheck on a worker
 * thread, then passes TarazBridge.scheduleVolatilityCheck a time 30 minutes ahead.
 * scheduleKeepAlive must run once to register the job. After that the system calls onStartJob,
 * which returns at once, and the worker thread reports completion through jobFinished.
 */
package ir.belrenex.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class TarazKeepAliveJob extends JobService {
    public static void scheduleKeepAlive(Context ctx) {
        if (ctx == null) return;
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            ComponentName cn = new ComponentName(ctx, TarazKeepAliveJob.class);
            // Scheduling again with the same job ID 6699 replaces the earlier job instead of
            // adding a second one. The period 30L * 60L * 1000L is 1,800,000 ms, which is 30
            // minutes.
            JobInfo job = new JobInfo.Builder(6699, cn)
                    .setPeriodic(30L * 60L * 1000L)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false)
                    .setPersisted(true)
                    .build();
            js.schedule(job);
        } catch (Throwable t) {
            Log.w("TarazKeepAliveJob", t.getMessage());
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Context ctx = getApplicationContext();
                try {
                    // Each step has its own catch, so a failing check still reaches the reschedule
                    // and jobFinished.
                    TarazVolatilityReceiver.runCheck(ctx);
                } catch (Throwable e) {
                    Log.w("TarazKeepAliveJob", "keepalive check err " + e.getMessage());
                }
                try {
                    TarazBridge.scheduleVolatilityCheck(ctx, System.currentTimeMillis() + TarazBridge.VOL_INTERVAL_MS);
                } catch (Throwable e) {
                    Log.w("TarazKeepAliveJob", e.getMessage());
                }
                // Passing false asks for no retry, so the periodic schedule alone brings the next
                // run.
                jobFinished(params, false);
            }
        }, "taraz-keepalive");
        th.setDaemon(true);
        th.start();
        // Returning true tells the system the work goes on until jobFinished is called from the
        // thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
