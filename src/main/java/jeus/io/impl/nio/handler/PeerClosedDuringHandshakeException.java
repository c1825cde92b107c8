package jeus.io.impl.nio.handler;

import java.io.IOException;

/**
 * The peer closed the connection before the TLS handshake finished.
 */
public class PeerClosedDuringHandshakeException extends IOException {
    private static final long serialVersionUID = 1L;
}
