/*
 * Tests the update flow: downloading a release from the served folder, checking it, showing the
 * panel, committing through PackageInstaller and handling status broadcasts. serveApk writes the
 * archive bytes and gives the installed package the OURS signer. archive then tells the shadow
 * package manager what the cached file holds, because Robolectric can't parse it. status fires the
 * PendingIntent the app itself registered for a session. Each failure case must leave no cached
 * file behind, and only a real success broadcast may delete it.
 */
package org.selmeza.fworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.ApkCacheFiles;
import app.core.ReleaseInfo;
import app.core.UpdateDialogs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.selmeza.fworld.app.MainActivity;
import org.selmeza.fworld.app.UpdateReceiver;

public class UpdateTest extends FwTest {
    /**
     * The bytes are arbitrary: only their length and SHA-256 matter, since package name, version
     * and signer come from archive().
     */
    private static final byte[] APK = "the archive; the host is told what it holds".getBytes();
    /**
     * Given to the installed package in serveApk and to matching archives; an archive with any
     * other signer must end in the signature error.
     */
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3});
    private Application app;
    private File cached;

    @Before
    public void cachedApk() {
        app = RuntimeEnvironment.getApplication();
        // The file the download is cached in; tests check that every failure deletes it and that
        // only a success broadcast does so after a commit.
        cached = ApkCacheFiles.apkFile(app);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** What the host's archive parser can't read itself: the archive's package, version and signer. */
    private void archive(String packageName, int versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        // The info is keyed on the cached file's absolute path, so it only reaches lookups for
        // that exact path; until this runs, the archive looks unreadable.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(cached.getAbsolutePath(), info);
    }

    private String serveApk() throws Exception {
        serve("{}", "");
        Files.createDirectories(data.resolve("app"));
        Files.write(data.resolve("app/u.apk"), APK);
        // Makes the installed app's own signer OURS, so an archive signed by OURS counts as coming
        // from the same signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(OURS);
        // Uppercase hex of the digest: 64 characters, e.g. a byte 0xAB becomes "AB"; releases
        // carry this string as their sha256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(APK)).toUpperCase();
    }

    private ReleaseInfo release(String path, String sha256, long size) {
        ReleaseInfo release = new ReleaseInfo();
        // Fixed at 2, so an archive claiming version 3 (case 6) does not match the release.
        release.versionCode = 2;
        release.path = path;
        release.sha256 = sha256;
        release.size = size;
        return release;
    }

    private void status(int requestCode, int status, Intent confirm) throws Exception {
        // FLAG_NO_CREATE returns null unless the app already made a PendingIntent with this
        // action, target and request code. A missing registration therefore fails here with a
        // NullPointerException, which checks that the session id is used as the request code.
        // FLAG_MUTABLE lets the status and confirm extras be filled in.
        PendingIntent.getBroadcast(app, requestCode, new Intent("org.selmeza.fworld.UPDATE_STATUS").setClass(app, UpdateReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        // Idling the main looper delivers the broadcast to UpdateReceiver before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVerifiedUpdateIsConfirmedInstalledAndCleanedUp() throws Exception {
        String sha = serveApk();
        config("{\"action\":\"outdated\",\"release\":" + release(2, "/app/u.apk", sha, APK.length) + "}");
        archive(app.getPackageName(), 2, OURS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> texts(activity.root).contains(text(R.string.update_confirm_btn)));
        // The panel's children are, in order: the message, the progress bar (100 once the whole
        // file is downloaded) and the button clicked below.
        LinearLayout panel = (LinearLayout) activity.root.getChildAt(0);
        assertEquals(text(R.string.update_tap_confirm), texts(panel).get(0));
        assertEquals(100, ((ProgressBar) panel.getChildAt(1)).getProgress());
        assertTrue(cached.exists());

        // -1 means no session has finished yet; only a session reported as finished with success
        // sets it.
        AtomicInteger committed = new AtomicInteger(-1);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) {
                if (success) committed.set(id);
            }
        });
        // Clicking the confirm button makes the app commit an install session; the wait ends once
        // the callback reports it.
        panel.getChildAt(2).performClick();
        await(() -> committed.get() >= 0);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // With pending user action, the receiver starts the confirm intent it was given; it needs
        // FLAG_ACTIVITY_NEW_TASK because it is started outside an activity.
        status(committed.get(), PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A failure status leaves the cached file in place.
        status(committed.get(), PackageInstaller.STATUS_FAILURE, null);
        // An intent with another action is ignored even when it carries STATUS_SUCCESS, so the
        // file must still exist afterwards.
        new UpdateReceiver().onReceive(app, new Intent("other").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(cached.exists());
        // Only a success delivered through the registered update-status broadcast removes the
        // cached file.
        status(committed.get(), PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(cached.exists());
    }

    @Test
    public void eachFailedCheckDeletesTheFileAndOffersARetry() throws Exception {
        String sha = serveApk();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        // archives[i], releases[i] and errors[i] describe case i together. Case 0 is a missing
        // file, giving the download error. Cases 1 and 2 are one byte too large or small, and case
        // 3 differs only in its hash (SHA, not sha). Case 4 has no readable archive, 5 another
        // package and 6 version 3. Case 7 has another signer, the only one expecting the signature
        // error.
        Runnable[] archives = {
            () -> {}, () -> {}, () -> {}, () -> {},
            () -> {}, // no archive the host can read
            () -> archive("other.package", 2, OURS),
            () -> archive(app.getPackageName(), 3, OURS),
            () -> archive(app.getPackageName(), 2, new Signature(new byte[] {9})),
        };
        ReleaseInfo[] releases = {
            release("/app/missing.apk", sha, APK.length), release("/app/u.apk", sha, APK.length + 1),
            release("/app/u.apk", sha, APK.length - 1), release("/app/u.apk", SHA, APK.length),
            release("/app/u.apk", sha, APK.length), release("/app/u.apk", sha, APK.length),
            release("/app/u.apk", sha, APK.length), release("/app/u.apk", sha, APK.length),
        };
        int[] errors = {R.string.update_err_download, R.string.update_err_verify, R.string.update_err_verify,
            R.string.update_err_verify, R.string.update_err_verify, R.string.update_err_verify,
            R.string.update_err_verify, R.string.update_err_signature};
        for (int i = 0; i < errors.length; i++) {
            archives[i].run();
            // Clearing the host keeps the previous case's panel out, so texts(host).get(0) is this
            // case's message.
            host.removeAllViews();
            UpdateDialogs.showUpdateDialog(activity, releases[i], host);
            await(() -> texts(host).contains(text(R.string.retry)));
            assertEquals("case " + i, text(errors[i]), texts(host).get(0));
            // A failed check must never show a complete bar, so progress stays at 99 or below.
            assertTrue(((ProgressBar) ((LinearLayout) host.getChildAt(0)).getChildAt(1)).getProgress() <= 99);
            assertFalse(cached.exists());
        }

        // Making the archive valid lets a retry of the last case's release, releases[7], pass
        // every check.
        archive(app.getPackageName(), 2, OURS);
        View retry = ((LinearLayout) host.getChildAt(0)).getChildAt(2);
        retry.performClick();
        await(() -> texts(host).contains(text(R.string.update_confirm_btn)));
        // The retry replaces the failed panel rather than adding a second one beside it.
        assertEquals(1, host.getChildCount());
    }
}
