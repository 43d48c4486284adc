/*
 * Plain mutable holder that pairs a long count with a ready flag.
 */
package app.core;

public final class StateHolder {
    public long count;
    public boolean ready;
}
