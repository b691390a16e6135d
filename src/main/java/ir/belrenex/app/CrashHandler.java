/*
 * Default uncaught handler set by CrashGuard.install: it lets handleCrash decide and forwards to
 * the saved previous handler only when handleCrash returns false.
 */
package ir.belrenex.app;

/* استثنا را به CrashGuard می‌دهد و اگر رسیدگی نشد به هندلر قبلی می‌سپارد. */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    public void uncaughtException(Thread t, Throwable e) {
        try {
            if (CrashGuard.handleCrash(t, e)) return;
            if (CrashGuard.prev != null)
                CrashGuard.prev.uncaughtException(t, e);
        } catch (Throwable ignored) {}
    }
}
