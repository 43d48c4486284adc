/*
 * Runs the heartbeat loop. Each tick makes one blocking HTTP call on a new thread and posts the
 * status code back to the monitor's main-thread handler, which decides the next step. The loop
 * keeps going by reposting this same tick after intervalMs, and it stops as soon as active is
 * cleared.
 */
package app.core;

import android.webkit.CookieManager;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.selmeza.fworld.security.SecurityCore;

/**
 * One heartbeat: GET BASE_URL/api/v1/heartbeat?app=APP_ID&vc=versionCode with the device cookie,
 * off the main thread. A 2xx answer schedules the next tick; 401 (the session is no longer
 * accepted) runs onRejected; any other outcome runs onFailed. Either of those ends the monitor.
 */
public final class MonitorTick implements Runnable {
    public final ConnectionMonitor monitor;
    public final long intervalMs;

    public MonitorTick(ConnectionMonitor monitor, long intervalMs) {
        this.monitor = monitor;
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        // Checked before the call so that a stopped monitor starts no new thread.
        if (!monitor.active) return;
        new Thread(() -> {
            int status = call();
            monitor.handler.post(() -> {
                // A monitor replaced or stopped meanwhile acts no more.
                if (!monitor.active) return;
                // E.g. 204 / 100 is 2, so the loop continues; 401, 500 and the -1 from a failed
                // call all stop it.
                if (status / 100 == 2) {
                    monitor.handler.postDelayed(this, intervalMs);
                    return;
                }
                // Cleared before the callback runs, so no later tick of this monitor does
                // anything.
                monitor.active = false;
                (status == 401 ? monitor.onRejected : monitor.onFailed).run();
            });
        }).start();
    }

    private int call() {
        String base = SecurityCore.INSTANCE.vault("BASE_URL");
        try {
            Request.Builder request = new Request.Builder().url(HttpUrl.get(base + "/api/v1/heartbeat").newBuilder()
                    .addQueryParameter("app", monitor.appId)
                    .addQueryParameter("vc", String.valueOf(monitor.versionCode)).build());
            String cookie = CookieManager.getInstance().getCookie(base);
            if (cookie != null) request.header("Cookie", cookie);
            // A new client is built for each call. Only the connect timeout is set; the other
            // timeouts keep OkHttp's defaults.
            try (Response response = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()
                    .newCall(request.build()).execute()) {
                return response.code();
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
