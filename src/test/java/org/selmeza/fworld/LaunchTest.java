/*
 * Starts MainActivity through Robolectric against the FwServer from FwTest and checks what each
 * launch outcome puts on screen. The outcomes are the terminal page with its cookie and heartbeat,
 * the restricted screen, the update path, the offline screen with retry, and the delayed release
 * offer. Each test serves a config, starts the activity and uses await until the background launch
 * has posted its result. The heartbeat test moves the main looper clock in one-second steps to
 * reach timed work. The last test checks that FwApp's crash reporter logs an uncaught exception
 * before passing it on.
 */
package org.selmeza.fworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.WorkManager;

import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.core.ConnectionMonitor;
import core.CrashReporter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.selmeza.fworld.app.FwApp;
import org.selmeza.fworld.app.MainActivity;

public class LaunchTest extends FwTest {

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so onCreate's launch is
        // already running when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private long heartbeats() {
        // Counts heartbeat requests whatever their query string.
        return server.requests.stream().filter(r -> r.startsWith("/api/v1/heartbeat")).count();
    }

    @Test
    public void appStartsAndLoadsTheTerminalPage() throws Exception {
        // The token s1 matches the server's default sessions=s1.
        serve("{\"token\":\"s1\",\"timeoutSec\":300}", "");
        FwApp app = (FwApp) RuntimeEnvironment.getApplication();
        // Application start installed the crash reporter and queued exactly one fw_events unique
        // work.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("fw_events").get().size());

        MainActivity activity = start();
        await(() -> activity.webView != null);
        String base = System.getProperty("fwsec.BASE_URL");
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // The URL is BASE_URL + "/terminal.html?lang=" followed by the device language.
        assertEquals(base + "/terminal.html?lang=" + Locale.getDefault().getLanguage(), url);
        assertTrue(CookieManager.getInstance().getCookie(base).contains("fw_device=s1"));
        assertTrue(activity.heartbeatTimer.active);
        // The spare web view was used for this page, so the field is emptied.
        assertNull(activity.spareWebView);
        // The page sits at index 0 and the cover on top of it at index 1.
        assertSame(activity.webView, activity.root.getChildAt(0));
        assertSame(activity.cover, activity.root.getChildAt(1));

        // Finishing the page load removes the cover and sets appReady.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
        assertNull(activity.cover.getParent());
        assertTrue(FwApp.appReady);
    }

    @Test
    public void killShowsTheRestrictedScreenOnlyWhenSigned() throws Exception {
        // A signed kill action shows the two restricted texts and loads no page.
        serve("{\"action\":\"kill\"}", "");
        MainActivity activity = start();
        await(() -> !texts(activity.root).isEmpty());
        assertEquals(List.of(text(R.string.restricted_title), text(R.string.restricted_body)), texts(activity.root));
        assertNull(activity.webView);

        // Signed with another key: ignored, the page loads, and with no token the session is cleared.
        MainActivity.setDeviceCookies("old");
        // A fresh random EC key, so the served config's signature cannot match APPCONFIG_PUBKEY.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        System.setProperty("fwsec.APPCONFIG_PUBKEY",
                Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        // The unverified config is ignored: the page loads, and since there is no token, the
        // earlier fw_device cookie is gone.
        MainActivity unsigned = start();
        await(() -> unsigned.webView != null);
        assertFalse(texts(unsigned.root).contains(text(R.string.restricted_title)));
        assertNull(CookieManager.getInstance().getCookie(System.getProperty("fwsec.BASE_URL")));
    }

    @Test
    public void outdatedPassesOnlyAReleaseThatPassesTheFilter() throws Exception {
        // A release that passes every check is downloaded from /app/u.apk in place of loading the
        // page.
        serve("{\"action\":\"outdated\",\"release\":" + release(2, "/app/u.apk", SHA, 10) + "}", "");
        MainActivity activity = start();
        await(() -> server.requests.contains("/app/u.apk"));
        assertNull(activity.webView);

        // Each variant fails one check: code 1 is not newer, the path is outside /app/, the hash
        // has 63 characters, the size is 0, or the size is 67,108,865, which is 64 MiB
        // (67,108,864) plus 1.
        String[] dropped = {release(1, "/app/u.apk", SHA, 10), release(2, "/files/u.apk", SHA, 10),
                release(2, "/app/u.apk", SHA.substring(1), 10), release(2, "/app/u.apk", SHA, 0),
                release(2, "/app/u.apk", SHA, 67108865)};
        for (String release : dropped) {
            config("{\"action\":\"outdated\",\"release\":" + release + "}");
            MainActivity outdated = start();
            // A dropped release leaves only the update_needed text on screen.
            await(() -> texts(outdated.root).contains(text(R.string.update_needed)));
        }
        // Only the first, passing release was ever fetched.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/app/")).count());
    }

    @Test
    public void offlineScreenRetriesTheLaunch() throws Exception {
        serve("{}", "");
        String base = System.getProperty("fwsec.BASE_URL");
        // Nothing is expected to answer on port 1 of loopback, so the config fetch fails and the
        // launch shows the offline screen.
        System.setProperty("fwsec.BASE_URL", "http://127.0.0.1:1");
        MainActivity activity = start();
        await(() -> texts(activity.root).contains(text(R.string.offline_title)));
        assertNull(activity.webView);

        System.setProperty("fwsec.BASE_URL", base);
        ((android.view.ViewGroup) activity.root.getChildAt(0)).getChildAt(1).performClick();
        // Child 1 of the offline screen is the retry button; with BASE_URL restored, the page
        // loads with the kept language.
        await(() -> activity.webView != null);
        assertEquals(base + "/terminal.html?lang=" + activity.lang, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void heartbeatTicksAfterTheTimeoutFloorAndActsOnItsOutcome() throws Exception {
        // A session timeout of 100 s, which the launch raises to its 120 s floor.
        serve("{\"token\":\"s1\",\"timeoutSec\":100}", "");
        MainActivity activity = start();
        await(() -> activity.webView != null);
        ConnectionMonitor first = activity.heartbeatTimer;

        // 100 s is raised to 120 s: the first tick comes after 60 s, then one a minute while accepted.
        Duration second = Duration.ofSeconds(1);
        // At 59 s no heartbeat has gone out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, heartbeats());
        await(second, () -> heartbeats() == 1);
        // The query carries app.id "fworld" and the app's version code 1.
        assertTrue(server.requests.contains("/api/v1/heartbeat?app=fworld&vc=1"));
        await(second, () -> heartbeats() == 2);

        // The server no longer accepts the session: launch again, with a new monitor.
        settings("sessions=other");
        // A refused session relaunches, which replaces the monitor and stops the old one.
        await(second, () -> activity.heartbeatTimer != first);
        assertFalse(first.active);

        // A failed call: the offline screen, connection lost.
        server.stop();
        // With the server gone, the next heartbeat fails and the connection-lost screen appears.
        await(second, () -> texts(activity.root).contains(text(R.string.connection_lost)));
    }

    @Test
    public void aLoadedPageOffersAPassingReleaseAfterOneAndAHalfSeconds() throws Exception {
        // No action and a newer release: the page loads and an offer is added later.
        serve("{\"release\":" + release(2, "/app/u.apk", SHA, 10) + "}", "");
        MainActivity activity = start();
        await(() -> activity.webView != null);
        // At 1,400 ms root still holds only the page and cover; by 1,500 ms a third child has been
        // added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(2, activity.root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, activity.root.getChildCount());

        // Code 1 is not newer, so after 2 s root still has two children.
        config("{\"release\":" + release(1, "/app/u.apk", SHA, 10) + "}");
        MainActivity current = start();
        await(() -> current.webView != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, current.root.getChildCount());
    }

    @Test
    public void aCrashIsRecordedThenPassedOn() throws Exception {
        AtomicReference<Throwable> passed = new AtomicReference<>();
        // Set before onCreate, so the crash reporter installed there has this handler to pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed.set(e));
        FwApp app = (FwApp) RuntimeEnvironment.getApplication();
        // Called again on purpose, to install the reporter over the handler set just above.
        app.onCreate();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        assertEquals("boom", passed.get().getMessage());
        // crash.log in the files folder records the exception's class and message.
        assertTrue(Files.readString(app.getFilesDir().toPath().resolve("crash.log")).contains("IllegalStateException: boom"));
    }
}
