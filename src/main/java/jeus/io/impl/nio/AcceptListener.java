package jeus.io.impl.nio;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Told of each connection accepted on a server channel registered with an EventProvider.
 */
public interface AcceptListener {
	void onAccept(ServerSocketChannel serverChannel, SocketChannel acceptedChannel);
}
