package jeus.net.connection;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.net.Endpoint;
import jeus.net.MsgSync;
import jeus.net.NetworkControlPacket;
import jeus.net.SocketStream;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduleTask;

public class PingTimerTask extends ScheduleTask {
    protected static final JeusLogger logger = JeusLogger.getLogger("jeus.net");
    private final Endpoint endpoint;
    private final NetworkControlPacket pingPacket;
    private final long pingTimeout;
    private final long pingPeriod;

    /**
     * Creates a timer task which sends ping messages.
     *
     * @param endpoint endpoint whose streams are pinged
     * @param period ping period
     * @param timeout time to wait for a ping reply
     */
    public PingTimerTask(final Endpoint endpoint, final long period, final long timeout) {
        this.endpoint = endpoint;

        // create a ping message (code 5)
        pingPacket = new NetworkControlPacket(SocketStream.PING);
        pingPacket.setSocketID(endpoint.getMySocketID());

        this.pingPeriod = period;
        this.pingTimeout = timeout;
    }

    /**
     * Sends ping messages on all streams which are idle and waits for the replies.
     */
    public void run() {
        // ping for all idle streams
        final SocketStream[] servers = endpoint.getSocketStreams();
        final Map<MsgSync, SocketStream> syncs = new LinkedHashMap<MsgSync, SocketStream>();

        for (SocketStream server : servers) {
            if (server.getStreamHandler().isIdleTime(pingPeriod / 2)) {
                try {
                    // send a ping message
                    final MsgSync sync = new MsgSync(pingTimeout);
                    server.write(pingPacket, sync, false);
                    syncs.put(sync, server);
                } catch (IOException e) {
                    if (logger.isLoggable(JeusMessage_Network._1000_LEVEL))
                        logger.log(JeusMessage_Network._1000_LEVEL, JeusMessage_Network._1000, server.getSocketID(), e);
                    // receive an exception
                    server.receiveException(e, server.getStreamHandler());
                }
            }
        }

        // wait for ping replies (code 6)
        for (MsgSync sync : syncs.keySet()) {
            try {
                final Object returnValue = sync.waitReply();
                if (returnValue instanceof NetworkControlPacket && ((NetworkControlPacket) returnValue).getCode() == SocketStream.PONG)
                    continue;
                else
                    throw new IOException("did not received ping packet");
            } catch (IOException e) {
                final SocketStream server = syncs.get(sync);
                if (logger.isLoggable(JeusMessage_Network._1001_LEVEL))
                    logger.log(JeusMessage_Network._1001_LEVEL, JeusMessage_Network._1001, server.getSocketID(), e);

                // receive an exception
                server.receiveException(e, server.getStreamHandler());
            }
        }
    }
}
