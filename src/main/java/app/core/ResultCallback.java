/*
 * Two outcomes of a task: a result on success, a throwable on failure.
 */
package app.core;

/** Receives the outcome of a task that kinds 2 and 6 run. */
public interface ResultCallback {
    void onSuccess(Object result);

    void onError(Throwable error);
}
