/*
 * Retry behaviour: drops the panel that holds the button from the host and opens a fresh update
 * panel, which starts the download again.
 */
package app.core;

import android.view.View;
import android.widget.FrameLayout;


/** Replaces the failed panel (the button's parent) with a new one that downloads again. */
public final class RetryClickListener implements View.OnClickListener {
    public final FrameLayout host;
    public final BaseActivity activity;
    public final ReleaseInfo update;
    public final boolean showRetry;

    public RetryClickListener(FrameLayout host, BaseActivity activity, ReleaseInfo update, boolean showRetry) {
        this.host = host;
        this.activity = activity;
        this.update = update;
        this.showRetry = showRetry;
    }

    @Override
    public void onClick(View button) {
        // Removing the old panel first keeps panels from stacking up in host.
        host.removeView((View) button.getParent());
        UpdateDialogs.showUpdateDialog(activity, update, host);
    }
}
