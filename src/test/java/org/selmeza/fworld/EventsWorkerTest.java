/*
 * Drives EventsWorker one run at a time through the app's WorkManager against the FwServer from
 * FwTest. It then reads the posted notifications by id: 1001 for new data and 1002 for an
 * available release. Between runs a test rewrites the server settings or config and the
 * FwApp.appReady flag, so each run checks one rule. The rules are that the first run only sets a
 * baseline, no notice is posted while the app is ready, at most one notice comes in four hours,
 * and one release notice comes per version code.
 */
package org.selmeza.fworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.selmeza.fworld.app.EventsWorker;
import org.selmeza.fworld.app.FwApp;
import org.selmeza.fworld.app.MainActivity;

public class EventsWorkerTest extends FwTest {
    private Context app;
    private NotificationManager notifications;

    @Before
    public void onlyTheTestsRuns() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // The app's periodic run would share the worker's stored state with these runs.
        WorkManager.getInstance(app).cancelUniqueWork("fw_events");
    }

    /** One run through the app's WorkManager. */
    private WorkInfo.State run() throws Exception {
        // Cleared first, so posted(id) sees only what this run posted.
        notifications.cancelAll();
        OneTimeWorkRequest request = OneTimeWorkRequest.from(EventsWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        // The state starts as ENQUEUED and is polled until it is SUCCEEDED, FAILED or CANCELLED.
        AtomicReference<WorkInfo.State> state = new AtomicReference<>(WorkInfo.State.ENQUEUED);
        await(() -> {
            try {
                state.set(WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return state.get().isFinished();
        });
        return state.get();
    }

    private Notification posted(int id) {
        // Gives null when nothing is posted under that id.
        return shadowOf(notifications).getNotification(id);
    }

    private static void opensMainActivity(Notification notification) {
        // The notice's tap intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * The setting events.v changes between runs, from 5 to 9, to stand for new data on the server.
     */
    @Test
    public void newDataIsNotifiedByTheRules() throws Exception {
        serve("{}", "events.v=5");
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertNull("the first run only records a baseline", posted(1001));

        settings("events.v=6");
        FwApp.appReady = true;
        run();
        assertNull("not while the app is ready", posted(1001));

        FwApp.appReady = false;
        // The data changed while the app is not ready, so this run posts notice 1001 on channel
        // fw_updates.
        settings("events.v=7");
        run();
        Notification notice = posted(1001);
        assertEquals(text(R.string.new_data), shadowOf(notice).getContentText());
        assertEquals("fw_updates", notice.getChannelId());
        opensMainActivity(notice);

        // Only minutes after the last notice, so version 8 gets none.
        settings("events.v=8");
        run();
        assertNull("at most one notice in 4 hours", posted(1001));
        // The last notice is made older than 4 hours.
        app.getSharedPreferences("fw_events", Context.MODE_PRIVATE).edit()
                .putLong("nt", System.currentTimeMillis() - 14_400_001L).commit();
        // "nt" now lies 14,400,001 ms back, which is 4 h (14,400,000 ms) plus 1 ms, so version 9
        // gets a notice again.
        settings("events.v=9");
        run();
        assertEquals(text(R.string.new_data), shadowOf(posted(1001)).getContentText());
    }

    @Test
    public void aFailedPollFailsAndNoBaseUrlMakesNoRequest() throws Exception {
        serve("{}", "");
        // An events path the server does not serve makes the poll fail, and WorkManager records
        // the run as FAILED.
        System.setProperty("fwsec.PATH_EVENTS", "/nothing");
        assertEquals(WorkInfo.State.FAILED, run());

        // With BASE_URL cleared, the run succeeds without sending any request, as the unchanged
        // request count shows.
        System.clearProperty("fwsec.BASE_URL");
        int requests = server.requests.size();
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void aVerifiedNewerReleaseIsNotifiedOncePerCode() throws Exception {
        // Release code 2 is newer than the app's version code, so the first run posts notice 1002.
        // The body's {v} is filled with versionName "2.0".
        serve("{\"release\":" + release(2, "/app/u.apk", SHA, 10) + "}", "events.v=1");
        run();
        Notification notice = posted(1002);
        assertEquals(text(R.string.update_available_title), shadowOf(notice).getContentTitle());
        assertEquals(text(R.string.update_available_body).replace("{v}", "2.0"), shadowOf(notice).getContentText());
        opensMainActivity(notice);

        run();
        assertNull("once per release code", posted(1002));

        // A newer code 3, but the app now checks against a different key, so the fetched config
        // does not verify and nothing is posted.
        config("{\"release\":" + release(3, "/app/u.apk", SHA, 10) + "}");
        System.setProperty("fwsec.APPCONFIG_PUBKEY", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE" + "A".repeat(86) + "==");
        run();
        assertNull("a config that does not verify", posted(1002));
        // The config was still requested; it was only rejected.
        assertTrue(server.requests.contains("/api/v1/appconfig"));
    }
}
