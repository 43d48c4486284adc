/*
 * A Runnable for the main thread that moves the progress bar and writes the downloading text with
 * a percentage.
 */
package app.core;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.selmeza.fworld.R;

public final class ProgressUpdate implements Runnable {
    public final ProgressBar bar;
    public final int progress;
    public final TextView statusView;
    public final Context context;

    public ProgressUpdate(ProgressBar bar, int progress, TextView statusView, Context context) {
        this.bar = bar;
        this.progress = progress;
        this.statusView = statusView;
        this.context = context;
    }

    @Override
    public void run() {
        bar.setProgress(progress);
        // E.g. progress 42 shows the localized downloading text followed by " 42%".
        statusView.setText(context.getString(R.string.update_downloading) + " " + progress + "%");
    }
}
