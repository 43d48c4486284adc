/*
 * Moves bytes out of a segmented DataBuffer in one of two modes, chosen by the constructor.
 * Variant 0 forwards each close, flush and write chunk to another TimeoutSink and brackets every
 * call with WatchdogTimeout.enter and exit. Variant 1 copies segments straight into an
 * OutputStream and calls throwIfReached before each segment. In variant 0 a reached deadline
 * surfaces as the watchdog's timeoutException. Checked exceptions from both paths leave through
 * sneakyThrow without being declared.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sink that either writes straight to an {@link OutputStream} or forwards to
 * another {@code TimeoutSink} while a {@link WatchdogTimeout} guards each call.
 */
public final class TimeoutSink implements ByteSink {
    /**
     * Value 0 means target is a TimeoutSink, and any other value is treated as an OutputStream by
     * the switch default branches.
     */
    public final int variant;
    public final Object target;
    public final WatchdogTimeout timeout;

    public TimeoutSink(WatchdogTimeout timeout, TimeoutSink sink) {
        this.variant = 0;
        this.timeout = timeout;
        this.target = sink;
    }

    public TimeoutSink(OutputStream outputStream, WatchdogTimeout timeout) {
        this.variant = 1;
        this.target = outputStream;
        this.timeout = timeout;
    }

    @Override
    public final void close() {
        try {
            int i = this.variant;
            Object obj = this.target;
            switch (i) {
                case 0:
                    TimeoutSink sink = (TimeoutSink) obj;
                    WatchdogTimeout watchdog = this.timeout;
                    // Starts timing this call; the exit calls below report whether the deadline
                    // passed while it ran.
                    watchdog.enter();
                    try {
                        try {
                            // makes the IOException handler legal; the callee throws it undeclared
                            if (false) {
                                throw (IOException) null;
                            }
                            sink.close();
                        } catch (IOException e) {
                            // If exit reports the deadline passed, the IOException is handed to
                            // timeoutException and that result is thrown instead; otherwise the
                            // original exception propagates.
                            throw watchdog.exit() ? watchdog.timeoutException(e) : e;
                        }
                    } catch (Throwable e) {
                        // Other failures still call exit before they propagate, so the watchdog
                        // does not stay entered.
                        watchdog.exit();
                        throw e;
                    }
                    // Even when the call succeeds, a deadline that passed during it becomes an
                    // exception with no cause.
                    if (watchdog.exit()) {
                        throw watchdog.timeoutException(null);
                    }
                    return;
                default:
                    ((OutputStream) obj).close();
                    return;
            }
        } catch (Throwable thrown) {
            // The catch covers both variants, so OutputStream failures also leave unchecked.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void flush() {
        try {
            int i = this.variant;
            Object obj = this.target;
            switch (i) {
                case 0:
                    TimeoutSink sink = (TimeoutSink) obj;
                    WatchdogTimeout watchdog = this.timeout;
                    watchdog.enter();
                    try {
                        try {
                            // makes the IOException handler legal; the callee throws it undeclared
                            if (false) {
                                throw (IOException) null;
                            }
                            sink.flush();
                        } catch (IOException e) {
                            throw watchdog.exit() ? watchdog.timeoutException(e) : e;
                        }
                    } catch (Throwable e) {
                        watchdog.exit();
                        throw e;
                    }
                    if (watchdog.exit()) {
                        throw watchdog.timeoutException(null);
                    }
                    return;
                default:
                    ((OutputStream) obj).flush();
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Deadline getTimeout() {
        // Both variants return the same watchdog.
        switch (this.variant) {
            case 0:
                return this.timeout;
            default:
                return this.timeout;
        }
    }

    @Override
    public final void write(DataBuffer buffer, long byteCount) {
        try {
            int i = this.variant;
            Object obj = this.target;
            switch (i) {
                case 0:
                    // Requires byteCount to lie between 0 and buffer.size, which lets the segment
                    // walk below assume the next segment exists.
                    Bounds.checkOffsetAndCount(buffer.size, 0L, byteCount);
                    while (byteCount > 0) {
                        // Write at most about 64 KiB per timed call, ending on a segment boundary.
                        long chunk = 0;
                        // Each pass starts again from buffer.head, because the forwarded write
                        // consumes the written bytes from the front of the buffer.
                        BufferSegment segment = buffer.head;
                        NullChecks.requireNonNull(segment);
                        while (true) {
                            // A chunk closes once at least 65536 bytes are gathered, so it can run
                            // past that by up to one segment. The last chunk is cut to the
                            // remaining count. Example: 8192-byte segments and byteCount = 100000
                            // give a first chunk of 65536 bytes.
                            if (chunk >= 65536) {
                                break;
                            }
                            chunk += segment.limit - segment.pos;
                            // Once the gathered bytes cover the remaining count, the chunk is
                            // clipped to it and the scan stops. Example: byteCount 10000 with
                            // 8192-byte segments gives 8192, which is less than 10000, then 16384,
                            // which is clipped to 10000.
                            if (chunk < byteCount) {
                                segment = segment.next;
                                NullChecks.requireNonNull(segment);
                            } else {
                                chunk = byteCount;
                                break;
                            }
                        }
                        TimeoutSink sink = (TimeoutSink) obj;
                        WatchdogTimeout watchdog = this.timeout;
                        watchdog.enter();
                        try {
                            try {
                                // makes the IOException handler legal; the callee throws it undeclared
                                if (false) {
                                    throw (IOException) null;
                                }
                                sink.write(buffer, chunk);
                            } catch (IOException e) {
                                throw watchdog.exit() ? watchdog.timeoutException(e) : e;
                            }
                        } catch (Throwable e) {
                            watchdog.exit();
                            throw e;
                        }
                        if (watchdog.exit()) {
                            throw watchdog.timeoutException(null);
                        }
                        // The loop ends once the chunks add up exactly to the requested count.
                        byteCount -= chunk;
                    }
                    return;
                default:
                    Bounds.checkOffsetAndCount(buffer.size, 0L, byteCount);
                    while (byteCount > 0) {
                        // The deadline is checked once per segment, not during the blocking stream
                        // write.
                        this.timeout.throwIfReached();
                        BufferSegment head = buffer.head;
                        NullChecks.requireNonNull(head);
                        // Writes at most one segment per pass. Example: a head with pos 100 and
                        // limit 8192 and byteCount 5000 writes 5000 bytes, and pos becomes 5100.
                        int min = (int) Math.min(byteCount, head.limit - head.pos);
                        int offset = head.pos;
                        OutputStream outputStream = (OutputStream) obj;
                        outputStream.write(head.data, offset, min);
                        int newPos = head.pos + min;
                        head.pos = newPos;
                        long copied = min;
                        byteCount -= copied;
                        // Keeps buffer.size in step with the bytes that are removed.
                        buffer.size -= copied;
                        // A fully consumed segment is unlinked and returned to the recycler, so
                        // head must not be touched after this.
                        if (newPos == head.limit) {
                            buffer.head = head.pop();
                            SegmentRecycler.recycle(head);
                        }
                    }
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String toString() {
        int i = this.variant;
        Object obj = this.target;
        switch (i) {
            case 0:
                // The label depends on the variant, and the text shows the wrapped target.
                return "AsyncTimeout.sink(" + obj + ")";
            default:
                return "sink(" + obj + ")";
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Returns RuntimeException only in type, so callers can write throw sneakyThrow(...) and
        // the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
