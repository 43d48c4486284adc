/*
 * A substring test. With ignoreCase, both sides are lowercased in the root locale, so results
 * don't vary with the device language.
 */
package app.core;

import java.util.Locale;

public final class StringSearch {
    private StringSearch() {}

    public static boolean contains(String s, String part, boolean ignoreCase) {
        return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : s.contains(part);
    }
}
