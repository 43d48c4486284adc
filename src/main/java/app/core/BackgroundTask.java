/*
 * Runnable that carries a kind code and three untyped slots; run() switches on the kind, casts the
 * slots to the types that branch expects and does one job: cancel pending work found by unique
 * name, start an emoji font load, run a task or supplier and report to a callback unless a flag is
 * set, apply launch parameters to the main activity, finish a queued request and notify listeners,
 * or enqueue work. The constructors fix which object sits in which slot, so a task built with the
 * generic constructor must match its branch's casts or run() fails with a ClassCastException. All
 * fields are final, so each instance runs one fixed job.
 */
package app.core;

import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;

import androidx.room.RoomSQLiteQuery;
import androidx.work.WorkManager;
import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.selmeza.fworld.R;
import org.selmeza.fworld.app.MainActivity;
import org.selmeza.fworld.security.SecurityCore;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(); 0 to 5 have their own cases and any other value falls to the
     * default branch.
     */
    public final int kind;
    /**
     * Untyped slots read by run(); each branch casts them to its own types, so their meaning
     * depends entirely on kind.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind 6 lands in the default branch, which casts third back to ValueSupplier.
     */
    public BackgroundTask(AtomicBoolean atomicBoolean, ResultCallback resultCallback, ValueSupplier valueSupplier) {
        this.kind = 6;
        this.first = atomicBoolean;
        this.second = resultCallback;
        this.third = valueSupplier;
    }

    /**
     * Unlike the other constructors, the language goes into second and the params into third.
     */
    public BackgroundTask(MainActivity mainActivity, LaunchParams params, String lang) {
        this.kind = 3;
        this.first = mainActivity;
        this.third = params;
        this.second = lang;
    }

    @Override
    public final void run() {
        // Only case 4 reads this: it starts true so that listeners still get true when waiting on
        // the future is interrupted or fails.
        boolean needsRetry = true;
        switch (kind) {
            case 0: {
                WorkDatabase database = (WorkDatabase) first;
                // Calling getClass() throws NullPointerException for a null database before any
                // query is built.
                database.getClass();
                // Finds ids of work whose state is none of the three listed codes and that is
                // linked through workname to the name bound from second; the final argument
                // declares one bind slot.
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                        "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)", 1);
                query.bindString(1, (String) second);
                // Room's check fails on the main thread unless main-thread queries were allowed,
                // so this kind must run on a background thread.
                database.assertNotMainThread();
                Cursor cursor = database.query(query, null);
                ArrayList<String> ids;
                // Ids are copied out first so the finally block closes the cursor and releases the
                // pooled query before any cancellation runs, even if reading throws.
                try {
                    ids = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                // Each matching id is cancelled separately; an empty result cancels nothing.
                for (String id : ids) {
                    WorkCanceller.cancel((WorkManager) third, id);
                }
                return;
            }
            case 1: {
                EmojiInitializer emojiInitializer = (EmojiInitializer) first;
                InitCallback initCallback = (InitCallback) second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
                emojiInitializer.getClass();
                try {
                    FontRequestResult requestFont = CommonUtils.requestFont(emojiInitializer.context);
                    // A null result is turned into an exception that the catch below handles like
                    // any other failure.
                    if (requestFont != null) {
                        FontLoader fontLoader = (FontLoader) requestFont.value;
                        Object lock = fontLoader.lock;
                        // The executor is stored under the loader's own lock before load() starts.
                        synchronized (lock) {
                            fontLoader.executor = executor;
                        }
                        fontLoader.load(new LoadCallbackWrapper(initCallback, executor));
                        return;
                    }
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable th) {
                    initCallback.onFailed(th);
                    executor.shutdown();
                    return;
                }
            }
            case 2: {
                AtomicBoolean atomicBoolean = (AtomicBoolean) first;
                ResultCallback resultCallback = (ResultCallback) second;
                ThrowingTask throwingTask = (ThrowingTask) third;
                // The flag is read once before starting; if it is already set, neither callback is
                // called.
                if (!atomicBoolean.get()) {
                    try {
                        // Success is reported with null. A throwable from onSuccess itself is also
                        // caught and passed to onError.
                        throwingTask.execute();
                        resultCallback.onSuccess(null);
                        return;
                    } catch (Throwable th2) {
                        resultCallback.onError(th2);
                        return;
                    }
                }
                return;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) first;
                LaunchParams params = (LaunchParams) third;
                String lang = (String) second;
                // Nothing happens once the activity is finishing or destroyed. Otherwise the
                // checks run in order: a valid kill action, a valid outdated action, offline with
                // no token and no web view yet, and finally loading the terminal page.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    if (params.valid && CommonUtils.areEqual(params.action, "kill")) {
                        String title = mainActivity.getString(R.string.restricted_title);
                        CommonUtils.checkNotNullExpressionValue(title, "getString(...)");
                        String body = mainActivity.getString(R.string.restricted_body);
                        CommonUtils.checkNotNullExpressionValue(body, "getString(...)");
                        mainActivity.showRestrictedScreen(title, body);
                    } else if (params.valid && CommonUtils.areEqual(params.action, "outdated")) {
                        ReleaseInfo releaseInfo = params.release;
                        int appVersionCode = mainActivity.getAppVersionCode();
                        // Only a newer release under /app/ with a 64-character checksum and a size in range is offered
                        if (releaseInfo != null && releaseInfo.versionCode > appVersionCode
                                && StringSearch.contains(releaseInfo.path, "/app/", false)
                                && releaseInfo.sha256.length() == 64) {
                            long size = releaseInfo.size;
                            // Example: size 67108864 passes, while 0 or 67108865 makes releaseInfo
                            // null, so the dialog is shown with null instead of the release.
                            if (1L > size || size >= 67108865L) {
                                releaseInfo = null;
                            }
                        } else {
                            releaseInfo = null;
                        }
                        FrameLayout frameLayout = mainActivity.root;
                        if (frameLayout == null) {
                            CommonUtils.throwUninitializedPropertyAccessException("root");
                            throw null;
                        }
                        UpdateDialogs.showUpdateDialog(mainActivity, releaseInfo, frameLayout);
                    } else if (params.offline && params.token == null && mainActivity.webView == null) {
                        mainActivity.showOfflineScreen(lang, false);
                    } else {
                        String token = params.token;
                        // A token starts a fresh heartbeat monitor; no token clears the session.
                        if (token != null) {
                            MainActivity.setDeviceCookies(token);
                            int timeoutSec = params.timeoutSec;
                            ConnectionMonitor connectionMonitor = mainActivity.heartbeatTimer;
                            // The old monitor is deactivated and all its pending handler posts are
                            // removed, so only the new monitor keeps ticking.
                            if (connectionMonitor != null) {
                                connectionMonitor.active = false;
                                connectionMonitor.handler.removeCallbacksAndMessages(null);
                            }
                            ConnectionMonitor connectionMonitor2 = new ConnectionMonitor(SecurityCore.INSTANCE.vault("APP_ID"), mainActivity.getAppVersionCode(), new ActionCallback(mainActivity, 1), new ActionCallback(mainActivity, 2));
                            connectionMonitor2.active = true;
                            // Example: a timeout of 90 becomes 120 and gives 60000 ms; 301 gives
                            // 150 by integer division and 150000 ms. The first tick is posted one
                            // interval after start.
                            if (timeoutSec < 120) {
                                timeoutSec = 120;
                            }
                            long intervalMs = (timeoutSec / 2) * 1000L;
                            connectionMonitor2.handler.postDelayed(new MonitorTick(connectionMonitor2, intervalMs), intervalMs);
                            mainActivity.heartbeatTimer = connectionMonitor2;
                        } else {
                            MainActivity.clearSession();
                        }
                        // A pre-built spare view is used at most once and cleared; otherwise a new
                        // one is created with the language.
                        AppWebView appWebView = mainActivity.spareWebView;
                        if (appWebView == null) {
                            appWebView = mainActivity.createWebView(lang);
                        }
                        mainActivity.spareWebView = null;
                        String baseUrl = SecurityCore.INSTANCE.vault("BASE_URL");
                        // The lang parameter is added only for a non-blank language, and the value
                        // is appended as it is.
                        appWebView.loadUrl(lang != null && !StringBlank.isBlank(lang)
                                ? baseUrl + "/terminal.html?lang=" + lang
                                : baseUrl + "/terminal.html");
                        mainActivity.webView = appWebView;
                        FrameLayout root = mainActivity.root;
                        if (root == null) {
                            CommonUtils.throwUninitializedPropertyAccessException("root");
                            throw null;
                        }
                        // Both views fill the root; the cover is added after the web view, so
                        // FrameLayout draws it on top.
                        root.removeAllViews();
                        root.addView(appWebView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                        View view = mainActivity.cover;
                        if (view == null) {
                            CommonUtils.throwUninitializedPropertyAccessException("cover");
                            throw null;
                        }
                        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                        ReleaseInfo release2 = params.release;
                        int versionCode2 = mainActivity.getAppVersionCode();
                        // Same release filter as the outdated branch; here a qualifying release is
                        // acted on 1500 ms later through DelayedAction kind 6, and a failing one
                        // is dropped without notice.
                        if (release2 != null && release2.versionCode > versionCode2
                                && StringSearch.contains(release2.path, "/app/", false)
                                && release2.sha256.length() == 64) {
                            long size2 = release2.size;
                            if (1L > size2 || size2 >= 67108865L) {
                                release2 = null;
                            }
                        } else {
                            release2 = null;
                        }
                        if (release2 != null) {
                            root.postDelayed(new DelayedAction(mainActivity, 6, release2), 1500L);
                        }
                    }
                }
                return;
            }
            case 4: {
                RequestQueue requestQueue = (RequestQueue) first;
                PendingResult pendingResult = (PendingResult) second;
                CancelableRequest cancelableRequest = (CancelableRequest) third;
                requestQueue.getClass();
                // Blocks until the future completes; an interrupt or failure is ignored and leaves
                // needsRetry at true.
                try {
                    needsRetry = pendingResult.future.get();
                } catch (InterruptedException | ExecutionException unused) {
                }
                // Removal and notification happen under the queue lock, so listeners are called
                // while it is held.
                synchronized (requestQueue.lock) {
                    ResultInfo resultInfo = BiometricHelper.buildResultInfo(cancelableRequest.spec);
                    String id = resultInfo.id;
                    // Removed only if the stored entry is this same request object; a different
                    // request stored under the id stays.
                    if (requestQueue.get(id) == cancelableRequest) {
                        requestQueue.remove(id);
                    }
                    for (StatusListener listener : requestQueue.listeners) {
                        listener.onStatusChanged(resultInfo, needsRetry);
                    }
                }
                return;
            }
            case 5: {
                ((WorkerHolder) first).queue.enqueue((WorkStartToken) second, (WorkInput) third);
                return;
            }
            default: {
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) first;
                ResultCallback resultCallback2 = (ResultCallback) second;
                ValueSupplier valueSupplier = (ValueSupplier) third;
                // The flag is checked once; if set, no callback runs. An exception from get() or
                // from onSuccess goes to onError.
                if (!atomicBoolean2.get()) {
                    try {
                        resultCallback2.onSuccess(valueSupplier.get());
                        return;
                    } catch (Throwable th4) {
                        resultCallback2.onError(th4);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Generic constructor with kind last: the caller picks kind and must pass objects whose types
     * match that kind's branch in run().
     */
    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
