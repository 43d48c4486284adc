/*
 * Picks an ALPN adapter per socket. Checking supported first keeps the instanceof, which needs the
 * BouncyCastle class, from running when the provider is absent.
 */
package app.core;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.jsse.BCSSLSocket;

public final class AlpnAdapterFactory {
    /** An adapter for a BouncyCastle socket, or null for any other. */
    public AlpnAdapter create(SSLSocket socket) {
        return BcAvailability.supported && socket instanceof BCSSLSocket ? new AlpnSocketAdapter() : null;
    }
}
