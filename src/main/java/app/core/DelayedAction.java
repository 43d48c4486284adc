/*
 * Runs later to open the update panel over MainActivity's root for one release.
 */
package app.core;

import org.selmeza.fworld.app.MainActivity;

/** Kind 6: offers the release over the loaded page. */
public final class DelayedAction implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final ReleaseInfo release;

    public DelayedAction(MainActivity activity, int kind, ReleaseInfo release) {
        this.activity = activity;
        this.kind = kind;
        this.release = release;
    }

    @Override
    public void run() {
        // An activity that is closing gets no panel.
        if (!activity.isFinishing()) UpdateDialogs.showUpdateDialog(activity, release, activity.root);
    }
}
