/*
 * Formats one byte as text for ArrayText.join.
 */
package app.core;

/** Kinds 3 (a download's digest) and 4 (a signer's digest) both give two lowercase hex digits. */
public final class ByteFormatter {
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    public String format(byte b) {
        // b & 0xff turns a negative byte such as -1 into 255, printed ff rather than a
        // sign-extended value.
        return String.format("%02x", b & 0xff);
    }
}
