/*
 * Filled from the config's release object; sha256 and size describe the APK to download.
 */
package app.core;

/** A release the signed config announces. */
public final class ReleaseInfo {
    public int versionCode;
    public String versionName;
    /** Under BASE_URL, e.g. /app/fworld-2.apk */
    public String path;
    public String sha256;
    public long size;
}
