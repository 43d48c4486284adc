/*
 * Base for the app's Robolectric tests. serve writes the page, config and settings into a fresh
 * temporary folder, starts an FwServer on it, and copies the server's app settings into system
 * properties, where vault looks names up. config and settings rewrite the served files later.
 * await pumps the main looper while background threads work. The After method stops the server and
 * resets the statics that would otherwise carry over into the next test.
 */
package org.selmeza.fworld;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.selmeza.fworld.app.FwApp;

import server.FwServer;

/** Every test runs in one Robolectric sandbox setup, so the vault stand-in loads once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class FwTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest in hex; LaunchTest drops one character to
     * make a malformed hash.
     */
    public static final String SHA = "ab".repeat(32);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected FwServer server;
    protected Path data;

    /** A backend stand-in on this test's own folder; the vault settings point the app at it. */
    protected FwServer serve(String config, String settings) throws Exception {
        data = tmp.newFolder().toPath();
        // The page that a successful launch loads, as BASE_URL + "/terminal.html?lang=…".
        Files.writeString(data.resolve("terminal.html"), "<html>terminal</html>");
        config(config);
        settings(settings);
        // Later settings() calls rewrite this same properties file, and the tests expect the
        // running server to act on the new values.
        server = new FwServer(data, data.resolve("server.properties"));
        // Each setting becomes a JVM-wide system property, such as fwsec.BASE_URL, and stays set
        // until a test changes or clears it.
        server.appSettings().forEach(System::setProperty);
        return server;
    }

    protected void config(String config) throws Exception {
        Files.writeString(data.resolve("appconfig.json"), config);
    }

    protected void settings(String settings) throws Exception {
        Files.writeString(data.resolve("server.properties"),
                "app.id=fworld\nevents.path=/api/v1/events\nsessions=s1\n" + settings);
    }

    protected static String release(int versionCode, String path, String sha256, long size) {
        // versionName is the code plus ".0", so release(2, …) is named "2.0".
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0\",\"path\":\"" + path
                + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + size + "}";
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The texts a view shows, buttons included, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A Button is a TextView, so its label is collected too; the ViewGroup branch recurses
        // depth-first in child order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the main looper until the condition holds: background work posts its outcome there. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // With a zero step, the looper only runs what is already due and the clock does not move.
        await(Duration.ZERO, condition);
    }

    /** The same, moving the clock on by step each time. */
    protected static void await(Duration step, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s of real time (10,000,000,000 ns) and sleeps 10 ms between checks so
        // that background threads can progress.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.nanoTime() > end) fail("condition not reached");
            // Moves the paused main looper's clock on by step and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
        // Statics outlive the test's application: the next one starts its own WorkManager.
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            // These are private fields of the WorkManager library; if they are renamed there, this
            // throws NoSuchFieldException.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The flag is static and tests set it directly, so each test starts with it false.
        FwApp.appReady = false;
    }
}
