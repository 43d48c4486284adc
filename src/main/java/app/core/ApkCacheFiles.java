/*
 * Keeps the APK's path in one place so every reader and writer uses the same cache file.
 */
package app.core;

import android.content.Context;

import java.io.File;

public final class ApkCacheFiles {
    private ApkCacheFiles() {}

    /** The one place the downloaded APK is kept until it is installed. */
    public static File apkFile(Context context) {
        return new File(context.getCacheDir(), "update.apk");
    }
}
