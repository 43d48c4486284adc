package org.selmeza.fworld.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import app.core.InitCallback;

/**
 * Java-side access to the fwsec native library.
 */
public final class SecurityCore {

    public static final SecurityCore INSTANCE = new SecurityCore();

    /** true when the native library was loaded */
    private static volatile boolean loaded;

    static {
        boolean success = false;
        // Any load failure, including UnsatisfiedLinkError, leaves loaded false, and every public
        // method then returns its fallback without calling native code.
        try {
            System.loadLibrary("fwsec");
            success = true;
        } catch (Throwable e) {
            // Native library unavailable
        }
        loaded = success;
    }

    private SecurityCore() {}

    private native String nativeVaultGet(String name);
    private native boolean nativeVerifySignature(String actualSha256Hex);
    private native int nativePosture();
    private native void nativeSetSigMaterial(byte[] material);

    /**
     * Hands key material derived from the APK hash to the native layer.
     *
     * @param context  Application context
     */
    public void initVault(Context context) {

        if (!loaded) return;

        String apkHash = InitCallback.getApkHash(context);
        // Without a hash, native code gets no key material.
        if (apkHash == null) return;

        // Derive 32-byte key material from the APK hash via SHA-256
        byte[] keyMaterial;
        try {
            // Locale.ROOT lowercasing makes upper- and lowercase hex of one hash yield the same
            // 32-byte digest on any device locale.
            keyMaterial = MessageDigest.getInstance("SHA-256")
                    .digest(apkHash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256; if it is missing, the checked exception
            // propagates unchanged without a throws clause.
            throw SecurityCore.<RuntimeException>sneakyThrow(e);
        }

        try {
            nativeSetSigMaterial(keyMaterial);
        } catch (Throwable e) {
            // Native failures are ignored
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Retrieves a value from the native vault.
     *
     * @return      the native result, or "" when the library is missing or the call fails
     */
    public String vault(String name) {
        if (!loaded) return "";
        try {
            return nativeVaultGet(name);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Checks the given SHA-256 hex digest in native code.
     */
    public boolean verifySignature(String actualSha256Hex) {
        if (!loaded) return false;
        try {
            return nativeVerifySignature(actualSha256Hex);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Native security posture, or -1 when unavailable */
    public int posture() {
        if (!loaded) return -1;
        try {
            return nativePosture();
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast never fails, so the original exception is thrown; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
