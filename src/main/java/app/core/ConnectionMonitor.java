/*
 * Holds what the heartbeat needs: the app id, the version code, the outcome callbacks and the
 * main-thread handler. MonitorTick reads these, and active is the switch that lets ticks continue.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

/** The session heartbeat's state; MonitorTick does the calls while active. */
public final class ConnectionMonitor {
    public final String appId;
    public final int versionCode;
    /** Runs when the server no longer accepts the session. */
    public final ActionCallback onRejected;
    /** Runs when the heartbeat call fails. */
    public final ActionCallback onFailed;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile because the tick also reads it on its worker thread; clearing it stops further
     * ticks.
     */
    public volatile boolean active;

    public ConnectionMonitor(String appId, int versionCode, ActionCallback onRejected, ActionCallback onFailed) {
        this.appId = appId;
        this.versionCode = versionCode;
        this.onRejected = onRejected;
        this.onFailed = onFailed;
    }
}
