/*
 * Keeps one Connection per SocketID, each holding either a ready SocketStream or a pending
 * FutureSocketStream, and guards every access with the entry's own lock. Streams and futures are
 * removed by identity, so a stale caller cannot evict a newer connection under the same ID.
 * destroy tears down all entries: ready streams are destroyed and pending ones cancelled.
 */
package jeus.net.connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.asynchronous.FutureSocketStream;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

class ConnectionManagerEntry {
    private final Map<SocketID, Connection> connectionMap = new HashMap<SocketID, Connection>();
    private static final JeusLogger logger =
            JeusLogger.getLogger(ConnectionManagerEntry.class);

    /**
     * Removes the entry only when its ready stream is this very instance. A pending entry, or a
     * different stream under the same ID, is left alone and false is returned.
     */
    public synchronized boolean remove(SocketStream socketStream) {
        SocketID socketID = socketStream.getSocketID();
        Connection connection = connectionMap.get(socketID);
        if (connection != null) {
            SocketStream ss = connection.getSocketStream(false);
            if (ss != null) {
                if (ss == socketStream) {
                    connectionMap.remove(socketID);
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void remove(FutureSocketStream futureSocketStream,
                                    SocketID socketID) {
        Connection connection = connectionMap.get(socketID);
        if (connection != null) {
            // The identity check keeps a newer pending or ready connection registered under the
            // same ID.
            if (connection.getFutureSocketStream() == futureSocketStream) {
                connectionMap.remove(socketID);
            }
        }
    }

    synchronized void destroy() {
        // Copied to an array so entries can be removed from the map while looping.
        Collection<Connection> connections = connectionMap.values();
        Connection[] connectionArray =
                connections.toArray(new Connection[connections.size()]);
        for (Connection connection : connectionArray) {
            SocketStream ss = connection.getSocketStream(false);
            // Ready streams are destroyed but their entries stay in the map here; only pending
            // ones are cancelled with interruption and removed.
            if (ss != null) {
                ss.destroy();
            } else {
                connection.getFutureSocketStream().cancel(true);
                connectionMap.values().remove(connection);
            }
        }
    }

    synchronized void add(FutureSocketStream futureSocketStream,
                          SocketID socketID) {
        if (logger.isLoggable(JeusMessage_Network._613_LEVEL)) {
            logger.log(JeusMessage_Network._613_LEVEL, JeusMessage_Network._613, futureSocketStream);
        }
        // Replaces any previous entry for this ID without destroying or cancelling it.
        connectionMap.put(socketID, new Connection(futureSocketStream));
    }

    synchronized void add(SocketStream socketStream) {
        if (logger.isLoggable(JeusMessage_Network._613_LEVEL)) {
            logger.log(JeusMessage_Network._613_LEVEL, JeusMessage_Network._613, socketStream);
        }

        SocketID socketID = socketStream.getSocketID();

        Connection prevConnection = connectionMap.get(socketID);

        if (prevConnection != null) {
            SocketStream prevSockStream = prevConnection.getSocketStream(false);
            if (prevSockStream != null) {
                // A previous ready stream whose SocketID equals its own local SocketID is kept,
                // and the new stream is then not registered at all. Any other previous ready
                // stream is destroyed and replaced, while a previous pending entry is simply
                // overwritten.
                if (prevSockStream.getSocketID().equals(prevSockStream.getLocalSocketID())) {
                    return;
                }
                if (logger.isLoggable(JeusMessage_Network._614_LEVEL)) { // destroy. it's old.
                    logger.log(JeusMessage_Network._614_LEVEL, JeusMessage_Network._614, socketStream);
                }
                prevSockStream.destroy();
            }
        }

        connectionMap.put(socketID, new Connection(socketStream));
    }

    public synchronized Connection getConnection(SocketID socketID) {
        return connectionMap.get(socketID);
    }

    public synchronized SocketStream getSocketStream(SocketID socketID,
                                                     boolean sync) {
        SocketStream result = null;
        Connection connection = connectionMap.get(socketID);
        if (connection != null) {
            // With sync true this can block on the pending future while the entry's lock is held,
            // stalling every other call on this entry until the future completes.
            result = connection.getSocketStream(sync);
        }

        return result;
    }

    public synchronized Collection<SocketStream> getSocketStreams() {
        // Builds a fresh list of ready streams only; pending connections are skipped.
        Collection<SocketStream> list = new ArrayList<SocketStream>();
        for (Connection connection : connectionMap.values()) {
            SocketStream socketStream = connection.getSocketStream(false);
            if (socketStream != null) {
                list.add(socketStream);
            }
        }

        return list;
    }
}
