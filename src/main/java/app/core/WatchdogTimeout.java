/*
 * Exposes okio's protected newTimeoutException, so code outside the subclass can build the timeout
 * error.
 */
package app.core;

import java.io.IOException;

import okio.AsyncTimeout;

/** okio's watchdog: enter() arms it, exit() tells whether it fired meanwhile. */
public class WatchdogTimeout extends AsyncTimeout implements Deadline {
    public IOException timeoutException(IOException cause) {
        return newTimeoutException(cause);
    }
}
