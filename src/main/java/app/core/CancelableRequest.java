/*
 * The record RequestQueue keeps for each running request, under its id.
 */
package app.core;

/** One queued request; spec is the id it runs under. */
public final class CancelableRequest {
    public final String spec;

    public CancelableRequest(String spec) {
        this.spec = spec;
    }
}
