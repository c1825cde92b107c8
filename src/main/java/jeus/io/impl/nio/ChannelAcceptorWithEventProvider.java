/*
 * Accepts incoming connections by registering every bound server socket channel with an
 * EventProvider instead of running its own accept loop. start binds first, then gives each server
 * channel a callback that passes the accepted channel's socket to the shared SocketListener. stop
 * deregisters and closes every channel held in serverSocketChannels. Both start and stop work from
 * the serverSocketChannels map and log through the inherited logger.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.Map;

import jeus.io.Acceptor;
import jeus.io.SocketListener;
import jeus.net.log.JeusMessage_Network;
import jeus.util.io.IOUtil;

public class ChannelAcceptorWithEventProvider extends Acceptor {
    private final EventProvider eventProvider;

    public ChannelAcceptorWithEventProvider(EventProvider eventProvider, String listenHost, int listenPort, SocketListener socketListener,
                                            int backlog) throws IOException {
        super(listenHost, listenPort, backlog, socketListener);
        this.eventProvider = eventProvider;
    }

    @Override
    public void start(String threadPrefix) throws IOException {
        // The loop below registers whichever channels serverSocketChannels holds once bind
        // returns; if bind throws IOException, start exits before any channel is registered.
        bind();

        for (Map.Entry<InetAddress, ServerSocketChannel> e : serverSocketChannels.entrySet()) {
            // Each server channel gets its own callback, which the event provider invokes with the
            // listening channel and the newly accepted socket channel.
            eventProvider.register(e.getValue(), (serverChannel, acceptedSocketChannel) -> {
                if (logger.isLoggable(JeusMessage_Network._5_LEVEL))
                    logger.log(JeusMessage_Network._5_LEVEL, JeusMessage_Network._5, acceptedSocketChannel);

                // If the listener rejects the socket with an IOException, the accepted channel is
                // closed here so it is not left open; other exception types are not caught.
                try {
                    socketListener.onSocket(acceptedSocketChannel.socket());
                } catch (IOException e1) {
                    IOUtil.closeSilently(acceptedSocketChannel);
                }
            });
        }

        if (logger.isLoggable(JeusMessage_Network._2_LEVEL))
            logger.log(JeusMessage_Network._2_LEVEL, JeusMessage_Network._2, this);
    }

    @Override
    public void stop() {
        // A failed deregister is swallowed, so this channel is still closed and the remaining
        // channels are still processed.
        for (ServerSocketChannel c : serverSocketChannels.values()) {
            try {
                eventProvider.deregister(c);
            } catch (IOException ignore) {
                //ignore
            }

            IOUtil.closeSilently(c);
        }

        if (logger.isLoggable(JeusMessage_Network._4_LEVEL))
            logger.log(JeusMessage_Network._4_LEVEL, JeusMessage_Network._4, this);
    }

    @Override
    protected void destroyInternal() {

    }
}
