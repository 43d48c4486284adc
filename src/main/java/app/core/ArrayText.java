/*
 * Turns bytes into text by appending each byte's formatted form in order, e.g. a digest into a hex
 * string.
 */
package app.core;

public final class ArrayText {
    private ArrayText() {}

    public static String join(byte[] bytes, ByteFormatter formatter) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) text.append(formatter.format(b));
        return text.toString();
    }
}
