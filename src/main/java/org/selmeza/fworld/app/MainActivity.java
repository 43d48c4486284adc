/*
 * Starts the app. onCreate builds an empty frame root, a cover view and a spare web view, then
 * launch fetches the signed app config on a worker thread. It hands the resulting LaunchParams,
 * with the saved language, to a BackgroundTask run on the main thread. A network or HTTP failure
 * yields params marked offline, while a body that fails verification yields default params. Every
 * screen helper replaces whatever root holds, and the offline screen's retry button calls launch
 * again. Static helpers set or clear the WebView cookies for BASE_URL.
 */
package org.selmeza.fworld.app;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.core.AppWebView;
import app.core.BaseActivity;
import app.core.BackgroundTask;
import app.core.ConfigVerifier;
import app.core.ConnectionMonitor;
import app.core.LaunchParams;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.selmeza.fworld.R;
import org.selmeza.fworld.security.SecurityCore;

/** The start: fetches the signed config, then BackgroundTask kind 3 picks what the screen shows. */
public final class MainActivity extends BaseActivity {
    public FrameLayout root;
    /** Plain placeholder over the page until it has loaded. */
    public View cover;
    public AppWebView webView;
    /** Built on create so the first launch need not wait for a web view; used at most once. */
    public AppWebView spareWebView;
    public ConnectionMonitor heartbeatTimer;
    /** The device language, kept for the relaunch and the offline screen. */
    public String lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        cover = new View(this);
        cover.setBackgroundColor(Color.rgb(0x1e, 0x3a, 0x5f));
        setContentView(root);
        lang = Locale.getDefault().getLanguage();
        spareWebView = createWebView(lang);
        launch();
    }

    /** The config request runs off the main thread; its outcome goes to the main thread. */
    public void launch() {
        // Android refuses network calls on the main thread, so each launch, every retry tap
        // included, gets its own thread.
        new Thread(() -> {
            LaunchParams params = fetchConfig();
            // The task decides what the screen shows, and views may only be changed on the main
            // thread, hence runOnUiThread.
            runOnUiThread(new BackgroundTask(this, params, lang));
        }).start();
    }

    private static LaunchParams fetchConfig() {
        // A new client per fetch with a 10 s connect timeout; the other timeouts keep OkHttp's
        // defaults.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
        // A BASE_URL that does not make a valid URL makes the request builder throw, and the catch
        // below turns that into the offline outcome.
        try (Response response = client.newCall(new Request.Builder()
                .url(SecurityCore.INSTANCE.vault("BASE_URL") + "/api/v1/appconfig").build()).execute()) {
            // Any non-2xx status, for example 503, becomes an IOException, so it takes the same
            // offline path as a failed connection.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            // The whole body is read as one string and checked against APPCONFIG_PUBKEY; a null
            // result means the check failed.
            LaunchParams params = ConfigVerifier.verify(response.body().string(),
                    SecurityCore.INSTANCE.vault("APPCONFIG_PUBKEY"));
            // A body whose signature does not check is not trusted at all: valid stays false.
            return params != null ? params : new LaunchParams();
        } catch (Exception e) {
            // Any exception here, whether a timeout, a bad status or a failure while verifying,
            // marks the params offline. This differs from the unverified case, which returns
            // default params.
            LaunchParams params = new LaunchParams();
            params.offline = true;
            return params;
        }
    }

    public AppWebView createWebView(String lang) {
        return new AppWebView(this);
    }

    public void showRestrictedScreen(String title, String body) {
        show(title, body);
    }

    /** lost: a page was open and the heartbeat failed, rather than the launch finding no network. */
    public void showOfflineScreen(String lang, boolean lost) {
        // Kept so that the retry and the relaunch use the same language.
        this.lang = lang;
        // The page is gone, so a retry that fails again comes back here.
        webView = null;
        // show clears root, so the page view and the cover leave the screen with this call.
        LinearLayout screen = show(getString(lost ? R.string.connection_lost : R.string.offline_title));
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(v -> launch());
        // The button follows the single title text, so it is the screen's second child.
        screen.addView(retry);
    }

    private LinearLayout show(String... texts) {
        // Each text gets its own TextView, stacked in the order given; with no texts the screen
        // holds only what callers add to it.
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        for (String text : texts) {
            TextView view = new TextView(this);
            view.setText(text);
            screen.addView(view);
        }
        // Old content, such as the web view and the cover, is removed before the new screen goes
        // in, so root holds one screen at a time.
        root.removeAllViews();
        root.addView(screen);
        return screen;
    }

    public int getAppVersionCode() {
        try {
            // getLongVersionCode is cast to int, which keeps only its low 32 bits; a
            // package-not-found error gives 0.
            return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void setDeviceCookies(String token) {
        CookieManager.getInstance().setCookie(SecurityCore.INSTANCE.vault("BASE_URL"), "fw_device=" + token);
    }

    /** The web view only talks to BASE_URL, so its cookies are all the session has. */
    public static void clearSession() {
        // This wipes every cookie in the WebView store, not only those for BASE_URL; null means no
        // completion callback is wanted.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
