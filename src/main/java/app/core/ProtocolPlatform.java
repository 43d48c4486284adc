package app.core;

/** The platform whose protocol names the ALPN adapter applies. */
public final class ProtocolPlatform {
    public static final ProtocolPlatform INSTANCE = new ProtocolPlatform();

    private ProtocolPlatform() {}
}
