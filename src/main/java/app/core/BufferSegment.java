/*
 * One node of a DataBuffer's singly linked chain: a byte array whose pos..limit slice holds data,
 * linked by next.
 */
package app.core;

public final class BufferSegment {
    public final byte[] data;
    /** The readable bytes run from pos to limit. */
    public int pos;
    public int limit;
    public BufferSegment next;

    public BufferSegment(byte[] data, int pos, int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
    }

    /** Unlinks this segment and returns the one after it. */
    public BufferSegment pop() {
        BufferSegment result = next;
        // Clearing next leaves the popped segment with no link back into the chain.
        next = null;
        return result;
    }
}
