/*
 * A whitespace-only check; an empty sequence counts as blank.
 */
package app.core;

public final class StringBlank {
    private StringBlank() {}

    public static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }
}
