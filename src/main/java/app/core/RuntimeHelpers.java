/*
 * A helper for blocks that use a resource; it closes the resource once its block ends.
 */
package app.core;

import java.io.Closeable;
import java.io.IOException;

public final class RuntimeHelpers {
    private RuntimeHelpers() {}

    /** Closes after a block; a close error is kept as suppressed when the block already failed. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) return;
        if (cause == null) {
            // When there was no earlier failure, a close error propagates as the block's own
            // error.
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            cause.addSuppressed(e);
        }
    }
}
