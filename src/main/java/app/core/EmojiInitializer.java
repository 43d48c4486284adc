/*
 * Carries the context the emoji font setup runs with.
 */
package app.core;

import android.content.Context;

/** What kind 1 loads the emoji font for. */
public final class EmojiInitializer {
    public final Context context;

    public EmojiInitializer(Context context) {
        this.context = context;
    }
}
