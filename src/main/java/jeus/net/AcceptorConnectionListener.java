package jeus.net;

import java.io.IOException;

/**
 * A ConnectionListener on the accepting side, also told when an incoming connection is
 * established and when it is allowed.
 */
public interface AcceptorConnectionListener extends ConnectionListener {
    void connectionEstablished(SocketStream sockStream);

    void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData)
            throws IOException;
}
