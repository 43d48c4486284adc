/*
 * Sets up the process at application start: it attaches a ReadyHook to HookThread.END_THREAD,
 * installs a CrashReporter that is given the previous default uncaught-exception handler, feeds
 * the native security layer its key material, and schedules the unique periodic events job.
 */
package org.selmeza.fworld.app;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import core.CrashReporter;
import core.HookThread;
import core.ReadyHook;

import org.selmeza.fworld.security.SecurityCore;

public final class FwApp extends Application implements Configuration.Provider {

    public static volatile boolean appReady = false;

    @Override
    public void onCreate() {

        super.onCreate();

        HookThread.END_THREAD.hooks.attach(new ReadyHook());

        // The current default handler is read before being replaced, so CrashReporter receives the
        // prior one rather than itself.
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), this)
        );

        SecurityCore core = SecurityCore.INSTANCE;
        core.isLoaded();
        // This does nothing if the native library failed to load or no APK hash is available.
        core.initVault(this);

        // The app is open now, so the first poll comes one period later.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("fw_events", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(EventsWorker.class, 15, TimeUnit.MINUTES)
                        .setInitialDelay(15, TimeUnit.MINUTES).build());
    }

    /** WorkManager is initialised on demand, with this configuration. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
