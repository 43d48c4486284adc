/*
 * Gives access to the RequestQueue that work is started through.
 */
package app.core;

/** What kind 5 starts work through. */
public final class WorkerHolder {
    public final RequestQueue queue;

    public WorkerHolder(RequestQueue queue) {
        this.queue = queue;
    }
}
