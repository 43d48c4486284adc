/*
 * A byte count and the first segment of the chain that holds those bytes.
 */
package app.core;

/** Bytes in a chain of segments, head first. */
public final class DataBuffer {
    public long size;
    public BufferSegment head;
}
