/*
 * A process-wide pool of spare segments, kept on a linked stack; the class lock guards pool and
 * byteCount.
 */
package app.core;

/** Keeps up to 64 KiB of drained segments for reuse. */
public final class SegmentRecycler {
    public static final int MAX_BYTES = 65536;
    public static BufferSegment pool;
    public static int byteCount;

    private SegmentRecycler() {}

    public static synchronized void recycle(BufferSegment segment) {
        // A segment that would push the total past 65536 is dropped, e.g. 60000 bytes already
        // pooled plus 8192 more.
        if (byteCount + segment.data.length > MAX_BYTES) return;
        segment.pos = segment.limit = 0;
        segment.next = pool;
        pool = segment;
        byteCount += segment.data.length;
    }
}
