/*
 * Range helpers for reads and writes on buffers.
 */
package app.core;

public final class Bounds {
    private Bounds() {}

    public static int atMost(int value, int max) {
        return Math.min(value, max);
    }

    public static void checkOffsetAndCount(long size, long offset, long count) {
        // The OR goes negative if either value is; size - offset < count avoids the overflow
        // offset + count could hit. E.g. size 10, offset 8, count 3 throws.
        if ((offset | count) < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + count);
        }
    }
}
