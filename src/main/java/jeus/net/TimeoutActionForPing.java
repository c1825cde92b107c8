/*
 * Implements a two-stage idle check with a ping. On the first timeout it writes a ping packet and
 * shortens the handler's timeout to pingTimeout. If the next timeout fires while the ping is still
 * unanswered, the handler is closed. pongReceived clears the outstanding flag and restores the
 * pingPeriod timeout, so the per-instance pingSent flag decides which stage runs.
 */
package jeus.net;

import java.io.IOException;

import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

class TimeoutActionForPing implements TimeoutAction {
    private static final JeusLogger logger = JeusLogger.getLogger(TimeoutActionForPing.class);

    /**
     * One static packet instance is shared by all instances and written for every ping.
     */
    private static final NetworkControlPacket pingPacket = new NetworkControlPacket(SocketStream.PING);

    /**
     * Set only after a successful ping write and cleared by pongReceived.
     */
    private boolean pingSent = false;
    private long pingPeriod;
    private long pingTimeout;

    TimeoutActionForPing(long pingPeriod, long pingTimeout) {
        this.pingPeriod = pingPeriod;
        this.pingTimeout = pingTimeout;
    }

    @Override
    public void runTimeout(StreamHandler streamHandler) {
        if (logger.isLoggable(JeusMessage_Network._1001_LEVEL))
            logger.log(JeusMessage_Network._1001_LEVEL, JeusMessage_Network._1001, streamHandler.getIdleTimeout(), streamHandler);

        // a ping is already outstanding without a pong, so the peer is considered dead
        if (pingSent) {
            streamHandler.close(new IOException("Ping Timeout: " + pingTimeout + "ms"));
        } else {
            sendPing(streamHandler);
        }
    }

    void pongReceived(StreamHandler streamHandler) {
        pingSent = false;
        // For example, with pingPeriod 30000 and pingTimeout 5000, the next ping goes out after
        // 30000 ms of idleness. That ping must be answered within 5000 ms, or the following
        // runTimeout closes the handler.
        streamHandler.getSelector().updateTimeoutOfStreamHandler(streamHandler, pingPeriod);
    }

    private void sendPing(StreamHandler streamHandler) {
        // The listener must be a SocketStream, otherwise this cast throws ClassCastException.
        SocketStream listener = (SocketStream)streamHandler.getListener();

        try {
            listener.write(pingPacket);

            // The flag and the shorter timeout are set only after the write succeeds; on failure
            // the listener gets the exception and pingSent stays false.
            pingSent = true;

            streamHandler.getSelector().updateTimeoutOfStreamHandler(streamHandler, pingTimeout);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_Network._1000_LEVEL))
                logger.log(JeusMessage_Network._1000_LEVEL, JeusMessage_Network._1000, listener, e);

            listener.receiveException(e, streamHandler);
        }
    }
}
