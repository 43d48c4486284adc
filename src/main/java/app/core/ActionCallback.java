/*
 * Reacts on the main thread to how a heartbeat ended: a rejected session is cleared and the launch
 * starts over, while a failed call shows the offline screen. ConnectionMonitor holds one instance
 * per outcome, and MonitorTick runs it.
 */
package app.core;

import org.selmeza.fworld.app.MainActivity;

/** The heartbeat's outcomes: kind 1, the session was rejected; kind 2, the call failed. */
public final class ActionCallback implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActionCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // An activity that is already closing gets neither a relaunch nor the offline screen.
        if (activity.isFinishing()) return;
        if (kind == 1) {
            // Start again without the old session: the config may hand out a new token.
            MainActivity.clearSession();
            activity.launch();
        } else {
            activity.showOfflineScreen(activity.lang, true);
        }
    }
}
