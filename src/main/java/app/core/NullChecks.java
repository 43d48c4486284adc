/*
 * Thin forwarders to CommonUtils and Objects, so those callers share the same exceptions and
 * messages.
 */
package app.core;

import java.util.Objects;

/** The checks under the names UpdateDownloadTask, TimeoutSink and AlpnSocketAdapter call. */
public final class NullChecks {
    private NullChecks() {}

    public static boolean areEqual(Object a, Object b) {
        return CommonUtils.areEqual(a, b);
    }

    public static void requireParameter(Object value, String name) {
        CommonUtils.checkNotNullParameter(value, name);
    }

    public static void requireResult(Object value, String expression) {
        CommonUtils.checkNotNullExpressionValue(value, expression);
    }

    public static void requireNonNull(Object value) {
        // Unlike the other checks, this throws a NullPointerException with no message.
        Objects.requireNonNull(value);
    }
}
