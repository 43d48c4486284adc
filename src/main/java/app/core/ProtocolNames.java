/*
 * Maps OkHttp protocols to their ALPN identifiers through OkHttp's platform helper, for an ALPN
 * adapter to configure.
 */
package app.core;

import java.util.List;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

public final class ProtocolNames {
    private ProtocolNames() {}

    /** The protocols' ALPN names; HTTP/1.0 has none and is left out. */
    public static List<String> alpnNames(List<Protocol> protocols) {
        return Platform.Companion.alpnProtocolNames(protocols);
    }
}
