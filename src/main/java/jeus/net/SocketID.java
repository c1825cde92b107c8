package jeus.net;

import java.io.Serializable;

/**
 * Names an endpoint. Two SocketIDs with the same name are equal, so one can be used as a map key
 * and sent in a NetworkControlPacket.
 */
public final class SocketID implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public SocketID(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SocketID && name.equals(((SocketID) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "SocketID[" + name + ']';
    }
}
