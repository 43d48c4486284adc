/*
 * Fingerprints the certificate the installed app is signed with, so it can be compared with a
 * signer's digest in the same hex form.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

public final class SigningCerts {
    private SigningCerts() {}

    /** SHA-256 of the installed app's first signer, formatted as the archive's; null when unknown. */
    public static String expectedFingerprint(Context context) {
        try {
            // API 28 added signingInfo; older releases only give the signatures array.
            boolean signingInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    signingInfo ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] signers = signingInfo ? info.signingInfo.getApkContentsSigners() : info.signatures;
            // Only the first signer counts. An empty signer array, or a missing signingInfo,
            // throws and returns null.
            return ArrayText.join(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()), new ByteFormatter(4));
        } catch (Exception e) {
            return null;
        }
    }
}
