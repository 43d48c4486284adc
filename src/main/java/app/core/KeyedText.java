package app.core;

import java.util.Arrays;

public final class KeyedText {
    public final int code;
    public final CharSequence text;

    public KeyedText(int i, CharSequence charSequence) {
        this.code = i;
        this.text = charSequence;
    }

    @Override
    public final boolean equals(Object obj) {
        CharSequence charSequence;
        CharSequence charSequence2;
        if (!(obj instanceof KeyedText)) {
            return false;
        }
        KeyedText keyedText = (KeyedText) obj;
        // Texts are compared by their string form, so different CharSequence types holding the
        // same characters are equal. Two null texts are also equal.
        if (keyedText.code != this.code) {
            return false;
        }
        CharSequence charSequence3 = this.text;
        if (charSequence3 != null) {
            charSequence = charSequence3.toString();
        } else {
            charSequence = null;
        }
        CharSequence charSequence4 = keyedText.text;
        if (charSequence4 != null) {
            charSequence2 = charSequence4.toString();
        } else {
        charSequence2 = null;
        }
        if (charSequence != null || charSequence2 != null) {
           if (charSequence == null || !charSequence.equals(charSequence2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        CharSequence charSequence = this.text;
        Object[] objArr = new Object[2];
        objArr[0] = Integer.valueOf(this.code);
        // Hashes the same string form that equals uses, so equal objects get equal hashes.
        objArr[1] = charSequence != null ? charSequence.toString() : null;
        return Arrays.hashCode(objArr);
    }
}
