/*
 * Lets TLS code ask whether ALPN works on a socket, offer protocols for a host and read the one
 * negotiated.
 */
package app.core;

import java.util.List;

import javax.net.ssl.SSLSocket;

public interface AlpnAdapter {
    boolean isAlpnSupported();

    boolean supportsAlpn(SSLSocket socket);

    String getSelectedProtocol(SSLSocket socket);

    void configureProtocols(SSLSocket socket, String hostname, List protocols);
}
