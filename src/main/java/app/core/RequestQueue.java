/*
 * Tracks requests by id and runs each one's work on the executor, then hands the finished result
 * to BackgroundTask kind 4. The request map is guarded by lock, and get and remove leave the
 * locking to their callers.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/** Runs requests by id on an executor; kind 4 ends each one and tells the listeners. */
public final class RequestQueue {
    public final Object lock = new Object();
    public final ArrayList<StatusListener> listeners = new ArrayList<>();
    public final Executor executor;
    private final HashMap<String, CancelableRequest> requests = new HashMap<>();

    public RequestQueue(Executor executor) {
        this.executor = executor;
    }

    /** Under lock. */
    public CancelableRequest get(String id) {
        return requests.get(id);
    }

    /** Under lock. */
    public void remove(String id) {
        requests.remove(id);
    }

    public void enqueue(WorkStartToken token, WorkInput input) {
        CancelableRequest request = new CancelableRequest(token.spec);
        FutureTask<Boolean> future = new FutureTask<>(input.work);
        synchronized (lock) {
            // A second enqueue with the same spec replaces the earlier entry in the map.
            requests.put(token.spec, request);
        }
        PendingResult result = new PendingResult(future);
        executor.execute(() -> {
            future.run();
            // FutureTask.run catches the work's exception into the future, so this step still runs
            // after work that fails.
            new BackgroundTask(this, result, request, 4).run();
        });
    }
}
