/*
 * Immutable pair of an int code and a CharSequence. Equality compares the code and the text's
 * string form, so a String and a StringBuilder holding the same characters are equal. hashCode
 * hashes the same two values, which keeps it consistent with equals.
 */
package app.core;

import java.util.Arrays;

public final class KeyedText {
    public final int code;
    public final CharSequence text;

    public KeyedText(int code, CharSequence text) {
        this.code = code;
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        CharSequence thisText;
        CharSequence otherText;
        if (!(obj instanceof KeyedText)) {
            return false;
        }
        KeyedText keyedText = (KeyedText) obj;
        if (keyedText.code != this.code) {
            return false;
        }
        if (this.text != null) {
            thisText = this.text.toString();
        } else {
            thisText = null;
        }
        if (keyedText.text != null) {
            otherText = keyedText.text.toString();
        } else {
            otherText = null;
        }
        // Two null texts count as equal, while exactly one null makes the objects differ.
        if (thisText != null || otherText != null) {
            if (thisText == null || !thisText.equals(otherText)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object[] fields = new Object[2];
        fields[0] = this.code;
        // The string form is hashed rather than the CharSequence itself, matching what equals
        // compares.
        fields[1] = this.text != null ? this.text.toString() : null;
        return Arrays.hashCode(fields);
    }
}
