/*
 * Runs a blocking accept loop on a ServerSocket and passes each accepted connection to a
 * SocketListener. Every success or failure is reported back to the inherited acceptor bookkeeping.
 * The server socket is either created and set up through initServerSocket or supplied already
 * prepared. Closing it in destroyInternal is what releases the loop from its blocking accept.
 */
package jeus.io.impl.blocking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jeus.io.SingleAcceptor;
import jeus.io.SocketListener;
import jeus.net.log.JeusMessage_Network;

public class SocketAcceptor extends SingleAcceptor {
    protected ServerSocket server;
    protected SocketListener listener;

    public SocketAcceptor(int socketPort, SocketListener handler, int acceptBacklog, InetAddress acceptAccessIP) throws IOException {
        this(new ServerSocket(), handler, socketPort, acceptBacklog, acceptAccessIP);
    }

    public SocketAcceptor(ServerSocket server, SocketListener handler, int socketPort, int acceptBacklog, InetAddress acceptAccessIP)
            throws IOException {
        this.server = server;

        listener = handler;
        initServerSocket(acceptAccessIP, socketPort, server, acceptBacklog);
    }

    public SocketAcceptor(ServerSocket server, SocketListener handler) {
        this.server = server;
        listener = handler;
        // Takes the port from a socket that is expected to be bound already; an unbound
        // ServerSocket reports -1 here.
        listenPort = server.getLocalPort();
    }

    public void run() {
        while (isRunning()) {
            Socket socket = null;
            try {
                socket = this.server.accept();

                // Turns off lingering, so a later close does not wait for unsent data to drain.
                socket.setSoLinger(false, 0);

                // accept blocks, so the acceptor may have been stopped while it waited; a
                // connection that arrives then is closed instead of handed on.
                if (!isRunning()) {
                    socket.close();
                    return;
                }

                if (logger.isLoggable(JeusMessage_Network._5_LEVEL)) {
                    logger.log(JeusMessage_Network._5_LEVEL, JeusMessage_Network._5, socket);
                }

                listener.onSocket(socket);

                acceptSucceed();

            } catch (IOException e) { // at accept failed
                // The exception can also come from setSoLinger or onSocket after a connection was
                // accepted, so that socket is closed here before the failure is reported.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        //ignore
                    }
                }
                acceptFailed(e);
            }
        }
    }

    protected void destroyInternal() {
        try {
            // Closing the server socket makes a thread blocked in accept throw, which sends the
            // run loop through acceptFailed and back to its isRunning check.
            this.server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
