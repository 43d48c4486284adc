/*
 * Probes once, at class initialisation, whether the BouncyCastle JSSE provider class can be found,
 * so callers read a cached flag.
 */
package app.core;

public final class BcAvailability {
    /** true when BouncyCastle's JSSE provider is on the class path */
    public static final boolean supported = present("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider");

    private BcAvailability() {}

    private static boolean present(String className) {
        try {
            // false skips the provider's static initialiser; only its presence matters.
            Class.forName(className, false, BcAvailability.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
