/*
 * Sits between EmojiCompat and the caller's callback so that the per-load thread pool is shut down
 * whichever way loading ends.
 */
package app.core;

import androidx.emoji2.text.EmojiCompat;

import java.util.concurrent.ThreadPoolExecutor;

/** Forwards the load's outcome, then shuts down the executor that was made for it. */
public final class LoadCallbackWrapper extends EmojiCompat.InitCallback {
    public final EmojiCompat.InitCallback callback;
    public final ThreadPoolExecutor executor;

    public LoadCallbackWrapper(EmojiCompat.InitCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onInitialized() {
        try {
            // finally shuts the executor down even if the callback throws, so its threads don't
            // outlive the load.
            callback.onInitialized();
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            callback.onFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
