/*
 * An uncaught-exception handler that appends a line with the epoch milliseconds and the thread
 * name, then the full stack trace, to crash.log before the previous handler gets the crash.
 */
package core;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/** Records an uncaught exception in the app's files dir, then hands it to the previous handler. */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;
    public final Context context;

    public CrashReporter(Thread.UncaughtExceptionHandler previous, Context context) {
        this.previous = previous;
        // The application context is kept, so this handler, which lives for the whole process,
        // holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // true appends, so each crash adds to the log instead of replacing it.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            out.println(System.currentTimeMillis() + " " + thread.getName());
            e.printStackTrace(out);
        } catch (Throwable ignored) {
            // The report must never hide the crash itself.
        }
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
