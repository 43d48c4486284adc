/*
 * Robolectric tests that drive app.core pieces and SecurityCore directly, without the activity.
 * BackgroundTask is built with different constructor arguments and a trailing kind number. Each
 * test checks one kind's outcome: cancelling named work, loading the emoji font, running a task
 * under a cancel flag, and running queued work that tells listeners. Other tests check the byte
 * sink's write, recycle and timeout paths, the ALPN adapter on a BouncyCastle socket, the
 * view-model factory and small value helpers. Checks that depend on background threads wait with
 * FwTest's await, which pumps the main looper.
 */
package org.selmeza.fworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import app.core.AlpnSocketAdapter;
import app.core.BackgroundTask;
import app.core.BaseContextWrapper;
import app.core.BufferSegment;
import app.core.CancelableRequest;
import app.core.DataBuffer;
import app.core.EmojiInitializer;
import app.core.InitCallback;
import app.core.KeyedText;
import app.core.ModelExtras;
import app.core.NamedThreadFactory;
import app.core.RequestQueue;
import app.core.ResultCallback;
import app.core.SegmentRecycler;
import app.core.ThrowingTask;
import app.core.TimeoutSink;
import app.core.TypeRef;
import app.core.ValueSupplier;
import app.core.ViewModelBase;
import app.core.ViewModelFactoryImpl;
import app.core.WatchdogTimeout;
import app.core.WorkInput;
import app.core.WorkStartToken;
import app.core.WorkerHolder;
import okhttp3.Protocol;

import org.bouncycastle.jsse.BCSSLSocket;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.selmeza.fworld.app.EventsWorker;
import org.selmeza.fworld.security.SecurityCore;

public class CoreTest extends FwTest {

    /**
     * vault resolves a name through the system property fwsec.<name>, and an unset name gives an
     * empty string. The SHA constant does not pass verifySignature, and posture answers -1 in this
     * setup.
     */
    @Test
    public void securityCoreAnswersThroughTheVaultStandInAndFallsBack() throws Exception {
        System.setProperty("fwsec.CORE_TEST", "value");
        assertEquals("value", SecurityCore.INSTANCE.vault("CORE_TEST"));
        assertEquals("", SecurityCore.INSTANCE.vault("UNSET_NAME"));
        assertFalse(SecurityCore.INSTANCE.verifySignature(SHA));
        assertEquals(-1, SecurityCore.INSTANCE.posture());

        // initVault's key material comes from the APK's hash, null when the APK can't be read.
        Path apk = tmp.newFile().toPath();
        // Three known bytes, so that the expected digest can be computed right here in the test.
        Files.write(apk, new byte[] {1, 2, 3});
        Context app = RuntimeEnvironment.getApplication();
        // Only getPackageCodePath is overridden, so getApkHash reads the temporary file in place
        // of the real APK.
        Context withApk = new ContextWrapper(app) {
            @Override
            public String getPackageCodePath() {
                return apk.toString();
            }
        };
        // HexFormat.of() gives lowercase hex with no separators, 64 characters for SHA-256, so
        // getApkHash must produce exactly that form.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3})),
                InitCallback.getApkHash(withApk));
        // The ".missing" path does not exist, and getApkHash answers null rather than throwing.
        assertNull(InitCallback.getApkHash(new ContextWrapper(app) {
            @Override
            public String getPackageCodePath() {
                return apk + ".missing";
            }
        }));
    }

    /**
     * Blocks on the WorkInfo future; callers use it inside await, so a state that is not reached
     * yet is polled again.
     */
    private static WorkInfo.State state(WorkManager workManager, UUID id) throws Exception {
        return workManager.getWorkInfoById(id).get().getState();
    }

    /**
     * Two works under different unique names, each delayed a day so they stay ENQUEUED until
     * something cancels them. getResult().get() waits until each enqueue is stored, so the cancel
     * query can see both.
     */
    @Test
    public void kind0CancelsTheUnfinishedWorkOfOneName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WorkManager workManager = WorkManager.getInstance(app);
        OneTimeWorkRequest a = new OneTimeWorkRequest.Builder(EventsWorker.class).setInitialDelay(1, TimeUnit.DAYS).build();
        OneTimeWorkRequest b = new OneTimeWorkRequest.Builder(EventsWorker.class).setInitialDelay(1, TimeUnit.DAYS).build();
        workManager.enqueueUniqueWork("a", ExistingWorkPolicy.KEEP, a).getResult().get();
        workManager.enqueueUniqueWork("b", ExistingWorkPolicy.KEEP, b).getResult().get();

        // The query refuses the main thread.
        Thread thread = new Thread(new BackgroundTask(WorkManagerImpl.getInstance(app).getWorkDatabase(), "a", workManager, 0));
        // join only waits for the task thread; the state change is then polled through await.
        thread.start();
        thread.join();
        await(() -> {
            try {
                return state(workManager, a.getId()) == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // b was left alone, so only the work under the given name was cancelled.
        assertEquals(WorkInfo.State.ENQUEUED, state(workManager, b.getId()));
    }

    /**
     * With no font provider installed, kind 1 reports the failure straight to onFailed, and the
     * executor is shut down even on this early path.
     */
    @Test
    public void kind1ReportsTheFontLoadAndShutsTheExecutorDown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> failed = new AtomicReference<>();
        InitCallback callback = new InitCallback() {
            @Override
            public void onFailed(Throwable throwable) {
                failed.set(throwable);
            }
        };
        ThreadPoolExecutor none = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // run is called on the test thread, so this first outcome is already there when the
        // asserts below run.
        new BackgroundTask(new EmojiInitializer(app), callback, none, 1).run();
        assertEquals("EmojiCompat font provider not available on this device.", failed.get().getMessage());
        assertTrue(none.isShutdown());

        // A system font provider: its font can't be fetched here, and that outcome comes through the wrapper.
        failed.set(null);
        // A provider flagged FLAG_SYSTEM that answers the LOAD_EMOJI_FONT intent, plus an
        // installed package with a signature, lets the provider lookup succeed. The load then
        // moves on to fetching the font.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "fonts.test";
        provider.packageName = "fonts.provider";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = provider;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), resolve);
        PackageInfo fonts = new PackageInfo();
        fonts.packageName = "fonts.provider";
        fonts.signatures = new Signature[] {new Signature(new byte[] {7})};
        shadowOf(app.getPackageManager()).installPackage(fonts);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        new BackgroundTask(new EmojiInitializer(app), callback, executor, 1).run();
        // This failure comes from the executor's thread, so the test waits for it.
        await(() -> failed.get() != null);
        // The loader ran on the given executor and failed there, as no provider answers here.
        assertEquals("provider not found", failed.get().getMessage());
        // The executor is shut down once the load has been handed to it.
        assertTrue(executor.isShutdown());
    }

    /**
     * Kind 2 runs a ThrowingTask and reports onSuccess(null) or onError. The ValueSupplier
     * constructor reports the value or the error. A kind of 9 with a supplier still reports the
     * error. Once the flag is true, nothing runs and nothing is reported.
     */
    @Test
    public void kinds2And6RunUnlessFlaggedAndReportTheOutcome() {
        AtomicBoolean cancelled = new AtomicBoolean();
        List<String> seen = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            public void onSuccess(Object result) {
                seen.add("ok:" + result);
            }

            public void onError(Throwable error) {
                seen.add("error:" + error.getMessage());
            }
        };
        new BackgroundTask(cancelled, callback, (ThrowingTask) () -> seen.add("ran"), 2).run();
        new BackgroundTask(cancelled, callback, (ThrowingTask) () -> {
            throw new IOException("task");
        }, 2).run();
        new BackgroundTask(cancelled, callback, (ValueSupplier) () -> "value").run();
        new BackgroundTask(cancelled, callback, (ValueSupplier) () -> {
            throw new IOException("supplier");
        }, 9).run();
        cancelled.set(true);
        new BackgroundTask(cancelled, callback, (ThrowingTask) () -> seen.add("ran"), 2).run();
        new BackgroundTask(cancelled, callback, (ValueSupplier) () -> "value").run();
        // Trace: "ran" then "ok:null" from the first task, "error:task", "ok:value",
        // "error:supplier". The two runs after the flag was set add nothing.
        assertEquals(List.of("ran", "ok:null", "error:task", "ok:value", "error:supplier"), seen);
    }

    @Test
    public void kinds5And4RunQueuedWorkAndTellTheListeners() {
        List<Runnable> pending = new ArrayList<>();
        // The queue's executor only stores each job in pending, so nothing runs until the test
        // runs a job by hand, in the order the jobs were queued.
        RequestQueue queue = new RequestQueue(pending::add);
        List<String> told = new ArrayList<>();
        // Each listener call is recorded as id:needsRetry.
        queue.listeners.add((info, needsRetry) -> told.add(info.id + ":" + needsRetry));
        WorkerHolder holder = new WorkerHolder(queue);
        // pending[0] is this first "a", pending[1] is "b", and pending[2] is the second "a"
        // started below.
        new BackgroundTask(holder, new WorkStartToken("a"), new WorkInput(() -> false), 5).run();
        new BackgroundTask(holder, new WorkStartToken("b"), new WorkInput(() -> {
            throw new IOException("failed");
        }), 5).run();
        CancelableRequest firstA = queue.get("a");
        // A second start under id "a" replaces the queue entry, which the assertNotSame below
        // relies on.
        new BackgroundTask(holder, new WorkStartToken("a"), new WorkInput(() -> true), 5).run();

        // The first "a" job finishes with false, but the newer request under "a" stays in the
        // queue.
        pending.get(0).run();
        assertNotSame("a newer request under the same id stays", firstA, queue.get("a"));
        assertTrue(queue.get("a") != null);
        // "b" threw, which the listener sees as needsRetry true; the second "a" returned true.
        pending.get(1).run();
        pending.get(2).run();
        assertEquals(List.of("a:false", "b:true", "a:true"), told);
        // Each id is gone once its latest request has run.
        assertNull(queue.get("a"));
        assertNull(queue.get("b"));
    }

    /**
     * Chains one segment per array, each covering the whole array, and sums the lengths into size;
     * the arrays are used as given.
     */
    private static DataBuffer buffer(byte[]... segments) {
        DataBuffer buffer = new DataBuffer();
        BufferSegment last = null;
        for (byte[] data : segments) {
            BufferSegment segment = new BufferSegment(data, 0, data.length);
            if (last == null) buffer.head = segment;
            else last.next = segment;
            last = segment;
            buffer.size += data.length;
        }
        return buffer;
    }

    @Test
    public void timeoutSinkWritesRecyclesAndTimesOut() throws Exception {
        DataBuffer buffer = buffer(new byte[] {1, 2, 3}, new byte[] {4, 5});
        BufferSegment second = buffer.head.next;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing all 5 bytes drains both segments in order, empties the buffer and hands the
        // segments to SegmentRecycler, whose pool head is the last one released.
        new TimeoutSink(out, new WatchdogTimeout()).write(buffer, 5);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, out.toByteArray());
        assertEquals(0, buffer.size);
        assertNull(buffer.head);
        assertSame(second, SegmentRecycler.pool);

        WatchdogTimeout passed = new WatchdogTimeout();
        // A 1 ns deadline followed by a 1 ms sleep is surely past, so the write throws before any
        // byte reaches the stream.
        passed.deadline(1, TimeUnit.NANOSECONDS);
        Thread.sleep(1);
        ByteArrayOutputStream none = new ByteArrayOutputStream();
        assertThrows(InterruptedIOException.class, () -> new TimeoutSink(none, passed).write(buffer(new byte[] {1}), 1));
        assertEquals(0, none.size());

        // Through the watchdog: a write that outlasts it is a timeout, with the write's own error kept.
        WatchdogTimeout watchdog = new WatchdogTimeout();
        // The outer sink's watchdog allows 50 ms, while the inner stream sleeps 300 ms and then
        // throws "slow". The outer write reports "timeout" with that error as its cause.
        watchdog.timeout(50, TimeUnit.MILLISECONDS);
        OutputStream slow = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears, so
                    // the interruption is not lost.
                    Thread.currentThread().interrupt();
                }
                throw new IOException("slow");
            }
        };
        TimeoutSink inner = new TimeoutSink(slow, new WatchdogTimeout());
        IOException timeout = assertThrows(IOException.class, () -> new TimeoutSink(watchdog, inner).write(buffer(new byte[] {1}), 1));
        assertEquals("timeout", timeout.getMessage());
        assertEquals("slow", timeout.getCause().getMessage());
    }

    @Test
    public void alpnAdapterReadsABouncyCastleSocketAndLeavesItAlone() throws Exception {
        // A BouncyCastle JSSE context; init with nulls takes the provider's default keys, trust
        // and randomness.
        SSLContext context = SSLContext.getInstance("TLS", new BouncyCastleJsseProvider());
        context.init(null, null, null);
        // The socket is unconnected and has made no handshake, so no protocol has been selected
        // yet.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        AlpnSocketAdapter adapter = new AlpnSocketAdapter();
        assertNull(adapter.getSelectedProtocol(socket));
        assertTrue(adapter.isAlpnSupported());
        // The application protocols before configureProtocols, compared afterwards to show the
        // call changes nothing on this socket.
        String[] before = ((BCSSLSocket) socket).getParameters().getApplicationProtocols();
        adapter.configureProtocols(socket, "host", List.of(Protocol.HTTP_1_1, Protocol.HTTP_2));
        assertArrayEquals(before, ((BCSSLSocket) socket).getParameters().getApplicationProtocols());
    }

    /**
     * A concrete subclass with the implicit no-argument constructor, for the factory to build.
     */
    public static final class Model extends ViewModelBase {
    }

    @Test
    public void viewModelFactoryCreatesByClassAndByType() {
        ViewModelFactoryImpl factory = new ViewModelFactoryImpl();
        assertTrue(factory.create(new TypeRef(Model.class), new ModelExtras()) instanceof Model);
        assertTrue(factory.create(Model.class) instanceof Model);
        // The base class itself is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> factory.create(ViewModelBase.class));
    }

    @Test
    public void smallHelpers() {
        // The factory uses the given name as-is and sets the daemon flag it was given.
        Thread thread = new NamedThreadFactory("worker", true).newThread(() -> {});
        assertEquals("worker", thread.getName());
        assertTrue(thread.isDaemon());

        // KeyedText compares text by its characters, so a StringBuilder and a String with the same
        // content are equal and hash alike. A null text equals only another null text, and a
        // different key makes the values differ.
        assertEquals(new KeyedText(1, new StringBuilder("a")), new KeyedText(1, "a"));
        assertEquals(new KeyedText(1, new StringBuilder("a")).hashCode(), new KeyedText(1, "a").hashCode());
        assertEquals(new KeyedText(1, null), new KeyedText(1, null));
        assertNotEquals(new KeyedText(1, "a"), new KeyedText(2, "a"));
        assertNotEquals(new KeyedText(1, "a"), new KeyedText(1, null));

        // Passes as long as verifyResources throws nothing for the test application.
        BaseContextWrapper.verifyResources(RuntimeEnvironment.getApplication());
    }
}
