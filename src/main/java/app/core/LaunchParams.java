/*
 * A plain holder filled by ConfigVerifier or by the launch code; fields left unset keep Java
 * defaults, e.g. timeoutSec 0.
 */
package app.core;

/** What the launch found out: the config's values, or offline when its request failed. */
public final class LaunchParams {
    /** true only when the config's signature checked */
    public boolean valid;
    public String action;
    public ReleaseInfo release;
    public boolean offline;
    public String token;
    public int timeoutSec;
}
