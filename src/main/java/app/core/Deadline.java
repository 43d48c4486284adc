/*
 * A check that I/O code calls so that it stops once its time is up.
 */
package app.core;

import java.io.IOException;

public interface Deadline {
    /** Throws when the deadline has passed or the thread was interrupted. */
    void throwIfReached() throws IOException;
}
