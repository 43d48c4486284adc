package org.selmeza.fworld.app;

import android.app.Application;

import core.CrashReporter;
import core.HookThread;
import core.ReadyHook;

import org.selmeza.fworld.security.SecurityCore;

public final class FwApp extends Application {

    public static volatile boolean appReady = false;

    @Override
    public void onCreate() {

        super.onCreate();

        HookThread.END_THREAD.hooks.attach(new ReadyHook());

        // Captures the previous default handler first and passes it to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), this)
        );

        // The first access to INSTANCE runs the static library load.
        SecurityCore core = SecurityCore.INSTANCE;
        core.isLoaded();
        core.initVault(this);
    }
}
