/*
 * Unified-transport server socket that reports the RMI protocol singleton as its protocol, offers
 * no ALPN name, and prints a fixed class label.
 */
package jeus.transport.unification.protocol;

import java.io.IOException;

import jeus.transport.unification.UnifiedTransportServerSocket;

public class UnifiedTransportRMIServerSocket extends UnifiedTransportServerSocket {
    public UnifiedTransportRMIServerSocket() throws IOException {
        super();
    }

    @Override
    public NetworkProtocol getProtocol() {
        return RMI.getInstance();
    }

    @Override
    public String getNameForALPN() {
        // A null result means this socket advertises no ALPN protocol name.
        return null;
    }

    @Override
    public String toString() {
        return "UnifiedTransportRMIServerSocket";
    }
}
