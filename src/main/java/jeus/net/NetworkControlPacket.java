package jeus.net;

import java.io.Serializable;

/**
 * A control message between two SocketStreams, e.g. a ping (code 5) and its pong (code 6). The
 * SocketID names the endpoint that sent it.
 */
public class NetworkControlPacket implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int code;
    private SocketID socketID;

    public NetworkControlPacket(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public SocketID getSocketID() {
        return socketID;
    }

    public void setSocketID(SocketID socketID) {
        this.socketID = socketID;
    }

    @Override
    public String toString() {
        return "NetworkControlPacket[code=" + code + ", " + socketID + ']';
    }
}
