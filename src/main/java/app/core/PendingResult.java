/*
 * Holds the future RequestQueue runs, to be read once the work has finished.
 */
package app.core;

import java.util.concurrent.Future;

/** A request's outcome: true when it needs a retry. */
public final class PendingResult {
    public final Future<Boolean> future;

    public PendingResult(Future<Boolean> future) {
        this.future = future;
    }
}
