/*
 * Applies the chosen executor to the EmojiCompat config, then starts EmojiCompat with that config
 * and registers the caller's callback.
 */
package app.core;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.concurrent.Executor;

/** Loads the system emoji font through EmojiCompat, on the executor it is given. */
public final class FontLoader {
    public final Object lock = new Object();
    public Executor executor;
    public final FontRequestEmojiCompatConfig config;

    public FontLoader(FontRequestEmojiCompatConfig config) {
        this.config = config;
    }

    public void load(EmojiCompat.InitCallback callback) {
        // The executor is read under lock, so a write made under the same lock on another thread
        // is seen here.
        synchronized (lock) {
            config.setLoadingExecutor(executor);
        }
        // An EmojiCompat that already exists tells the callback its state at once.
        EmojiCompat.init(config).registerInitCallback(callback);
    }
}
