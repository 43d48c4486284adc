/*
 * Null checks and equality that throw with the messages Kotlin's own checks use, plus a lookup of
 * the system emoji font for EmojiCompat.
 */
package app.core;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.Objects;

public final class CommonUtils {
    private CommonUtils() {}

    public static boolean areEqual(Object a, Object b) {
        // Null-safe: two nulls are equal, and one null is not.
        return Objects.equals(a, b);
    }

    public static void checkNotNullParameter(Object value, String name) {
        // Throws at once, so a null parameter fails at the call instead of later.
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static void throwUninitializedPropertyAccessException(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    /** The system's emoji font, or null when the system has no emoji font provider. */
    public static FontRequestResult requestFont(Context context) {
        // The config is wrapped in a FontLoader; nothing loads until FontLoader.load is called.
        FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
        return config == null ? null : new FontRequestResult(new FontLoader(config));
    }
}
