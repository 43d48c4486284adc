/*
 * Checks a signed config body against an EC public key. Only when the signature holds over the
 * exact payload bytes are those bytes parsed into LaunchParams. Any decode, key, JSON or signature
 * problem yields null, so callers tell a bad config from a good one by null alone.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The config body is {"payload": base64 of the config's JSON, "sig": base64 SHA256withECDSA
 * signature of the payload's bytes}; the key is a base64 X.509 EC public key.
 */
public final class ConfigVerifier {
    private ConfigVerifier() {}

    /** @return the config with valid set, or null when the body or its signature is bad */
    public static LaunchParams verify(String body, String publicKey) {
        try {
            JSONObject signed = new JSONObject(body);
            // The payload is verified as decoded bytes, before any JSON parsing, so the parsed
            // text is exactly what was signed.
            byte[] payload = Base64.getDecoder().decode(signed.getString("payload"));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            signature.update(payload);
            // A well-formed but wrong signature returns null here; a signature that can't be
            // parsed throws and also ends as null.
            if (!signature.verify(Base64.getDecoder().decode(signed.getString("sig")))) return null;
            JSONObject config = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            LaunchParams params = new LaunchParams();
            params.valid = true;
            // A missing action or token stays null; a missing timeoutSec gives 0.
            params.action = config.optString("action", null);
            params.token = config.optString("token", null);
            params.timeoutSec = config.optInt("timeoutSec");
            JSONObject release = config.optJSONObject("release");
            // The release object is optional, but once it is present, a missing versionCode, path,
            // sha256 or size throws and rejects the whole config.
            if (release != null) {
                params.release = new ReleaseInfo();
                params.release.versionCode = release.getInt("versionCode");
                params.release.versionName = release.optString("versionName");
                params.release.path = release.getString("path");
                params.release.sha256 = release.getString("sha256");
                params.release.size = release.getLong("size");
            }
            return params;
        } catch (Exception e) {
            return null;
        }
    }
}
