package jeus.net;

import java.net.SocketException;

/**
 * Told about the life of the SocketStreams of a connection manager.
 */
public interface ConnectionListener {
    void connectionConnected(SocketStream sockStream) throws SocketException;

    void connectionClosed(Exception exception, SocketStream socketStream);

    void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) throws Exception;

    Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData);
}
