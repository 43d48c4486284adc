/*
 * A destination that takes bytes from a DataBuffer, with flush, close and a deadline.
 */
package app.core;

public interface ByteSink {
    void write(DataBuffer buffer, long byteCount);

    void flush();

    void close();

    Deadline getTimeout();
}
