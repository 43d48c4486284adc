/*
 * Names the request that RequestQueue.enqueue stores and runs.
 */
package app.core;

public final class WorkStartToken {
    /** The id the request runs under. */
    public final String spec;

    public WorkStartToken(String spec) {
        this.spec = spec;
    }
}
