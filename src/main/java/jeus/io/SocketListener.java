package jeus.io;

import java.io.IOException;
import java.net.Socket;

/**
 * Receives each socket an acceptor accepts. If onSocket throws, the acceptor closes the socket.
 */
public interface SocketListener {
	void onSocket(Socket socket) throws IOException;
}
