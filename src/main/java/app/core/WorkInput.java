/*
 * Carries the callable that RequestQueue wraps in a FutureTask.
 */
package app.core;

import java.util.concurrent.Callable;

public final class WorkInput {
    /** The work; its result says whether it needs a retry. */
    public final Callable<Boolean> work;

    public WorkInput(Callable<Boolean> work) {
        this.work = work;
    }
}
