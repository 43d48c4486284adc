/*
 * Runnable used for two stages of an in-app update. Mode 0 does a blocking download of the release
 * file into a cache file, counting and SHA-256 hashing the bytes while it posts progress through
 * UpdateDialogs.handler. It then checks size, hash, package name, version and signing-certificate
 * fingerprint, deleting the file when any check fails. It always ends by posting a mode-1 task
 * that carries null on success or a string resource name for the error. Mode 1 shows that error
 * with a retry button or shows a confirm button, unless the activity is finishing.
 */
package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.selmeza.fworld.R;
import org.selmeza.fworld.security.SecurityCore;

public final class UpdateDownloadTask implements Runnable {
    public final int mode;
    public final BaseActivity context;
    public final LinearLayout container;
    public final FrameLayout buttonHost;
    /**
     * Holds a ProgressBar in mode 0, and in mode 1 an error key String, or null for success.
     */
    public final Object payload;
    /**
     * Not read by mode 0 itself; it is passed on to the mode-1 task and then to
     * RetryClickListener.
     */
    public final boolean showRetry;
    public final ReleaseInfo update;
    public final TextView statusView;

    // Mode 0: download and verify the APK
    public UpdateDownloadTask(BaseActivity context, ReleaseInfo update, ProgressBar progressBar,
                            TextView statusView, LinearLayout container,
                            boolean showRetry, FrameLayout buttonHost) {
        this.mode = 0;
        this.context = context;
        this.update = update;
        this.payload = progressBar;
        this.statusView = statusView;
        this.container = container;
        this.showRetry = showRetry;
        this.buttonHost = buttonHost;
    }

    // Mode 1: show the confirm button or the retry button
    public UpdateDownloadTask(BaseActivity context, String errorMsg, TextView statusView,
                            LinearLayout container, boolean showRetry,
                            ReleaseInfo update, FrameLayout buttonHost) {
        this.mode = 1;
        this.context = context;
        this.payload = errorMsg;
        this.statusView = statusView;
        this.container = container;
        this.showRetry = showRetry;
        this.update = update;
        this.buttonHost = buttonHost;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0:
                    TextView statusView = this.statusView;
                    Handler handler = UpdateDialogs.handler;
                    // The request URL is this vault value concatenated directly with update.path.
                    String baseUrl = SecurityCore.INSTANCE.vault("BASE_URL");
                    BaseActivity context = this.context;
                    NullChecks.requireParameter(context, "ctx");
                    ReleaseInfo update = this.update;
                    NullChecks.requireParameter(update, "u");
                    NullChecks.requireParameter(baseUrl, "baseUrl");
                    File cacheFile = ApkCacheFiles.apkFile(context);
                    // Removes any earlier file so that a failed run never leaves old bytes under
                    // the same name; the result of delete is ignored.
                    cacheFile.delete();
                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    // Connect gets 10 seconds, each read gets 60 seconds, and the whole call is
                    // capped at 15 minutes.
                    clientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
                    clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
                    clientBuilder.callTimeout(15L, TimeUnit.MINUTES);
                    OkHttpClient client = clientBuilder.build();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    String errorKey;
                    // Declared outside the try because the size check after the download needs the
                    // final count.
                    long downloaded = 0;
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.url(baseUrl.concat(update.path));
                        builder.method("GET", null);
                        Request httpRequest = builder.build();
                        Call call = client.newCall(httpRequest);
                        Response response = call.execute();
                        Throwable responseFailure = null;
                        try {
                            // A non-2xx status or a missing body keeps this key, so those cases
                            // report a download error.
                            errorKey = "update_err_download";
                            boolean success = response.code() >= 200 && response.code() < 300;
                            if (success) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    FileOutputStream out = new FileOutputStream(cacheFile);
                                    Throwable outFailure = null;
                                    try {
                                        // null means the whole body arrived and still has to be verified
                                        errorKey = null;
                                        byte[] buf = new byte[65536];
                                        InputStream input = body.source().inputStream();
                                        while (true) {
                                            int n = input.read(buf);
                                            ProgressBar progressBar = (ProgressBar) this.payload;
                                            long expectedSize = update.size;
                                            if (n < 0) break;
                                            downloaded += n;
                                            // A body longer than update.size is rejected as soon
                                            // as the count passes it, and the extra bytes are
                                            // never written.
                                            if (downloaded > expectedSize) {
                                                cacheFile.delete();
                                                errorKey = "update_err_verify";
                                                break;
                                            }
                                            out.write(buf, 0, n);
                                            digest.update(buf, 0, n);
                                            // Example: 50000 of 200000 bytes gives 25. The cap of
                                            // 99 keeps 100 for the moment after every check has
                                            // passed.
                                            int progress = Bounds.atMost((int) (100 * downloaded / expectedSize), 99);
                                            handler.post(new ProgressUpdate(progressBar, progress, statusView, context));
                                        }
                                    } catch (Throwable th) {
                                        outFailure = th;
                                        throw th;
                                    } finally {
                                        // Closes the file whether the loop ended normally or
                                        // threw.
                                        RuntimeHelpers.closeFinally(out, outFailure);
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            responseFailure = th;
                            throw th;
                        } finally {
                            // Closes the response on both paths as well.
                            RuntimeHelpers.closeFinally(response, responseFailure);
                        }
                    } catch (Throwable th) {
                        // Any failure inside the request or the file writing deletes the partial
                        // file and reports a download error.
                        cacheFile.delete();
                        errorKey = "update_err_download";
                    }
                    if (errorKey == null) {
                        ProgressBar progressBar = (ProgressBar) this.payload;
                        long expectedSize = update.size;
                        // An exact match is required, so a body that ended early fails here.
                        if (downloaded != expectedSize) {
                            cacheFile.delete();
                            errorKey = "update_err_verify";
                        } else {
                            byte[] fileHash = digest.digest();
                            NullChecks.requireResult(fileHash, "digest(...)");
                            // The file hash is joined into text with ByteFormatter(3) and compared
                            // with update.sha256 ignoring case.
                            String actualSha = ArrayText.join(fileHash, new ByteFormatter(3));
                            if (!actualSha.equalsIgnoreCase(update.sha256)) {
                                cacheFile.delete();
                                errorKey = "update_err_verify";
                            } else {
                                PackageManager pm = context.getPackageManager();
                                // These flags fill the signingInfo and signatures fields read below.
                                PackageInfo archiveInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                        ? pm.getPackageArchiveInfo(cacheFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES)
                                        : pm.getPackageArchiveInfo(cacheFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                                // A file that the package manager cannot parse counts as a
                                // verification failure.
                                if (archiveInfo == null) {
                                    cacheFile.delete();
                                    errorKey = "update_err_verify";
                                } else {
                                    int installVersion;
                                    try {
                                        installVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                                ? (int) pm.getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
                                                : pm.getPackageInfo(context.getPackageName(), 0).versionCode;
                                    } catch (Throwable th) {
                                        // an unknown installed version blocks the update
                                        installVersion = Integer.MAX_VALUE;
                                    }
                                    int archiveVersion;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        // Casting getLongVersionCode to int keeps only its low 32
                                        // bits, the same width as versionCode.
                                        archiveVersion = (int) archiveInfo.getLongVersionCode();
                                    } else {
                                        archiveVersion = archiveInfo.versionCode;
                                    }
                                    // The file must have this app's package name, be strictly
                                    // newer than the installed version, and equal the advertised
                                    // versionCode. Example: installed 41 and advertised 42 pass
                                    // with an archive of 42 but fail with 41 or 43.
                                    boolean valid = NullChecks.areEqual(archiveInfo.packageName, context.getPackageName())
                                            && archiveVersion > installVersion
                                            && archiveVersion == update.versionCode;
                                    if (!valid) {
                                        cacheFile.delete();
                                        errorKey = "update_err_verify";
                                    } else {
                                        // On P and later the content signers come from
                                        // signingInfo, and on older versions from the signatures
                                        // field.
                                        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                                ? (archiveInfo.signingInfo != null
                                                    ? archiveInfo.signingInfo.getApkContentsSigners()
                                                    : null)
                                                : archiveInfo.signatures;
                                        String actualFingerprint = null;
                                        if (signatures != null) {
                                            // Only the first signer is fingerprinted and compared.
                                            Signature sig = signatures.length == 0 ? null : signatures[0];
                                            if (sig != null) {
                                                // The certificate fingerprint uses ByteFormatter(4),
                                                // so the expected value must be in that same form.
                                                byte[] sigHash = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
                                                NullChecks.requireResult(sigHash, "digest(...)");
                                                actualFingerprint = ArrayText.join(sigHash, new ByteFormatter(4));
                                            }
                                        }
                                        String expectedFingerprint = SigningCerts.expectedFingerprint(context);
                                        // A missing fingerprint on either side counts as a
                                        // mismatch.
                                        boolean sigMatch = actualFingerprint != null
                                                && expectedFingerprint != null
                                                && actualFingerprint.equals(expectedFingerprint);
                                        if (!sigMatch) {
                                            cacheFile.delete();
                                            errorKey = "update_err_signature";
                                        } else {
                                            // 100 percent is posted only after every check has
                                            // passed.
                                            handler.post(new ProgressUpdate(progressBar, 100, statusView, context));
                                            errorKey = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Posted on every path through mode 0, so the dialog always gets either the
                    // error or the confirm step.
                    handler.post(new UpdateDownloadTask(context, errorKey, statusView, this.container, this.showRetry, update, this.buttonHost));
                    return;
                default:
                    BaseActivity context2 = this.context;
                    // UI updates are skipped when the activity is finishing.
                    if (!context2.isFinishing()) {
                        TextView statusView2 = this.statusView;
                        ViewGroup container = this.container;
                        String errorMsg = (String) this.payload;
                        if (errorMsg != null) {
                            // errorMsg is treated as a string resource name; getIdentifier returns
                            // 0 when no such resource exists, and the raw text is shown instead.
                            int errorResId = context2.getResources().getIdentifier(errorMsg, "string", context2.getPackageName());
                            statusView2.setText(errorResId != 0 ? context2.getString(errorResId) : errorMsg);
                            Button retryBtn = new Button(context2);
                            retryBtn.setText(context2.getString(R.string.retry));
                            // The retry listener gets the same button host, release and retry flag
                            // that this task carried.
                            retryBtn.setOnClickListener(new RetryClickListener(this.buttonHost, context2, this.update, this.showRetry));
                            container.addView(retryBtn);
                        } else {
                            statusView2.setText(context2.getString(R.string.update_verified));
                            statusView2.setText(context2.getString(R.string.update_tap_confirm));
                            Button confirmBtn = new Button(context2);
                            confirmBtn.setText(context2.getString(R.string.update_confirm_btn));
                            confirmBtn.setOnClickListener(new ClickAction(context2, statusView2, 2));
                            container.addView(confirmBtn);
                        }
                        return;
                    }
                    return;
            }
        } catch (Throwable thrown) {
            // Checked exceptions from mode 0, such as those from getInstance, leave run unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
