/*
 * Adapts Bouncy Castle JSSE sockets to the AlpnAdapter interface. It reads the negotiated
 * application protocol back from a BCSSLSocket, and it writes a requested protocol list into the
 * socket's parameters when supportsAlpn accepts the socket. Every socket passed in is cast to
 * BCSSLSocket, so any other SSLSocket type fails with a ClassCastException.
 */
package app.core;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.jsse.BCSSLParameters;
import org.bouncycastle.jsse.BCSSLSocket;

public final class AlpnSocketAdapter implements AlpnAdapter {
    public static final AlpnAdapterFactory factory = new AlpnAdapterFactory();

    @Override
    public final String getSelectedProtocol(SSLSocket socket) {
        String applicationProtocol = ((BCSSLSocket) socket).getApplicationProtocol();
        // an empty protocol counts as none negotiated
        return applicationProtocol == null || applicationProtocol.isEmpty() ? null : applicationProtocol;
    }

    @Override
    public final boolean isAlpnSupported() {
        // Reports a process-wide availability flag and does not look at any socket.
        return BcAvailability.supported;
    }

    @Override
    public final void configureProtocols(SSLSocket socket, String hostname, List list) {
        NullChecks.requireParameter(list, "protocols");
        // The protocol list is still null-checked even when this branch is skipped.
        if (supportsAlpn(socket)) {
            BCSSLSocket bcSocket = (BCSSLSocket) socket;
            BCSSLParameters parameters = bcSocket.getParameters();
            // The parameters are fetched, changed and written back with setParameters, so the
            // socket's other settings stay as they were.
            parameters.setApplicationProtocols((String[]) ProtocolNames.alpnNames(list).toArray(new String[0]));
            bcSocket.setParameters(parameters);
        }
    }

    @Override
    public final boolean supportsAlpn(SSLSocket socket) {
        return false;
    }
}
