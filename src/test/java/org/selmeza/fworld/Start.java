/*
 * Runs the app once on the JVM and reports what it shows. A FwServer is built on
 * stubs/server/data, and its settings become system properties before MainActivity is built. Once
 * the activity has content, the loaded page is fetched directly and marked as finished. The main
 * looper is then advanced, and the decor view is drawn to a PNG.
 */
package org.selmeza.fworld;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.selmeza.fworld.app.FwApp;
import org.selmeza.fworld.app.MainActivity;

import server.FwServer;

/**
 * The start command (README), not a test: FwApp and MainActivity under Robolectric against the
 * backend stand-in on stubs/server/data, printing what the screen shows and saving a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends FwTest {

    @Test
    public void start() throws Exception {
        server = new FwServer(Path.of("stubs/server/data"), Path.of("stubs/server/data/server.properties"));
        // These are set before the activity is built, so reads made during setup() already see the
        // server's port, public key, events path and app id.
        server.appSettings().forEach(System::setProperty);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.root.getChildCount() > 0);
        // A null webView means the activity chose a screen other than the terminal page, so no URL
        // is fetched for it.
        String screen = activity.webView != null ? "terminal page" : "restricted, offline or update screen (see texts)";
        if (activity.webView != null) {
            String url = shadowOf(activity.webView).getLastLoadedUrl();
            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // If the body has no <title>…</title>, replaceAll finds no match and the whole body is
            // printed unchanged.
            System.out.println("page URL: " + url + " (the server answers " + page.statusCode() + ", "
                    + page.body().replaceAll("(?s).*<title>(.*)</title>.*", "$1") + ")");
            // The host draws no web pages: the page is told it has finished loading, as a device would.
            shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
        }
        // Time for the update offer, which comes 1.5 s after the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With the web view present, a second child of root after the two-second idle is taken to
        // be the update panel.
        if (activity.webView != null && activity.root.getChildCount() > 1) screen += ", with the update panel";
        System.out.println("screen: " + screen);
        System.out.println("texts: " + texts(activity.root));
        System.out.println("FwApp.appReady: " + FwApp.appReady);

        View decor = activity.getWindow().getDecorView();
        // The view is measured and laid out by hand at exactly the bitmap's size, so draw covers
        // the whole 1080x1920 bitmap; NATIVE graphics mode makes the drawing real pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist; for PNG the quality
        // argument 100 has no effect, since the format is lossless.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
