/*
 * Cancels WorkManager work by its id string; a string that isn't a UUID throws
 * IllegalArgumentException.
 */
package app.core;

import androidx.work.WorkManager;

import java.util.UUID;

public final class WorkCanceller {
    private WorkCanceller() {}

    public static void cancel(WorkManager workManager, String id) {
        workManager.cancelWorkById(UUID.fromString(id));
    }
}
