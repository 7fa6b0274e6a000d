/*
 * Saves the stack trace of any uncaught exception under the "crash_logs" preference key, then
 * passes the exception on to whichever handler was the default when this object was created.
 */
package app.core;

import android.util.Log;

import in.fortytwo42.iam.utils.SharedPrefsManager;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
   private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

   @Override
   public void uncaughtException(final Thread t, final Throwable e) {
      SharedPrefsManager.getInstance().putValue("crash_logs", Log.getStackTraceString(e));
      defaultHandler.uncaughtException(t, e);
   }
}
