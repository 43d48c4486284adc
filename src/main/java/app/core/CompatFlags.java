/*
 * Holds a shared int of flags, starting at zero.
 */
package app.core;

public final class CompatFlags {
    /** Not a constant, so reading it initialises the class. */
    public static int flags = 0;

    private CompatFlags() {}
}
