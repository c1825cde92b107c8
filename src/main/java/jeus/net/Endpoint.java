package jeus.net;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One side of the network, known to peers by its SocketID. A SocketStream joins its Endpoint when
 * it is made and leaves it when destroyed.
 */
public class Endpoint {
    private final SocketID mySocketID;
    private final Set<SocketStream> socketStreams = new CopyOnWriteArraySet<SocketStream>();

    public Endpoint(SocketID mySocketID) {
        this.mySocketID = mySocketID;
    }

    public SocketID getMySocketID() {
        return mySocketID;
    }

    /**
     * Returns a new array of the streams open now.
     */
    public SocketStream[] getSocketStreams() {
        return socketStreams.toArray(new SocketStream[0]);
    }

    void addSocketStream(SocketStream socketStream) {
        socketStreams.add(socketStream);
    }

    void removeSocketStream(SocketStream socketStream) {
        socketStreams.remove(socketStream);
    }

    @Override
    public String toString() {
        return "Endpoint[" + mySocketID + ']';
    }
}
