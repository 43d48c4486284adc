/*
 * Builds the update panel on the host and, when a release is given, starts its download with the
 * panel's views so the task can report into them. The panel is added to the host before the thread
 * starts, so the views exist by the time the task begins.
 */
package app.core;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.selmeza.fworld.R;

/** The update panel: a status text and a progress bar over the host. */
public final class UpdateDialogs {
    /** The main thread, where the download posts its progress and outcome. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private UpdateDialogs() {}

    /** With a release the download starts on a background thread; with none there is nothing to download. */
    public static void showUpdateDialog(BaseActivity activity, ReleaseInfo release, FrameLayout host) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        TextView status = new TextView(activity);
        status.setText(release != null ? R.string.update_downloading : R.string.update_needed);
        // The horizontal style with max 100 gives a determinate bar that matches the percentages
        // ProgressUpdate sets.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        panel.addView(status);
        panel.addView(bar);
        // Full width and wrapped height; as a FrameLayout child with no gravity, the panel sits at
        // the top-left of host.
        host.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        if (release != null) {
            new Thread(new UpdateDownloadTask(activity, release, bar, status, panel, true, host)).start();
        }
    }
}
