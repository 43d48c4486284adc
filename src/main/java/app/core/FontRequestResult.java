/*
 * Wraps the FontLoader that CommonUtils.requestFont found.
 */
package app.core;

public final class FontRequestResult {
    /** The FontLoader of the font that was found. */
    public final Object value;

    public FontRequestResult(Object value) {
        this.value = value;
    }
}
