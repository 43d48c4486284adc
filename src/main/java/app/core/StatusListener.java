/*
 * Told when a request ends, and whether its work asked for a retry.
 */
package app.core;

public interface StatusListener {
    void onStatusChanged(ResultInfo info, boolean needsRetry);
}
