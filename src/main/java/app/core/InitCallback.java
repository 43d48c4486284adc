/*
 * A base EmojiCompat callback with empty defaults, which also holds a helper that hashes the
 * installed APK with SHA-256.
 */
package app.core;

import android.content.Context;

import androidx.emoji2.text.EmojiCompat;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** Told when the emoji font has loaded or failed; callers override what they need. */
public class InitCallback extends EmojiCompat.InitCallback {

    /** SHA-256 hex of the app's own APK file, or null when it can't be read. */
    public static String getApkHash(Context context) {
        // getPackageCodePath is the APK the app runs from, so the hash covers the installed code.
        try (InputStream in = new FileInputStream(context.getPackageCodePath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            // Kind 3 formatting turns the 32-byte digest into 64 lowercase hex characters.
            return ArrayText.join(digest.digest(), new ByteFormatter(3));
        } catch (Exception e) {
            return null;
        }
    }
}
