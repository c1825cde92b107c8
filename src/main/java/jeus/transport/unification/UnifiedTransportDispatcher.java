/*
 * Runs as a Work item that hands a unified transport to the first listener that recognizes its
 * protocol. Listeners are tried in array order, with the transport rewound before each recognize
 * call. The first match is marked on the transport and then goes through onPreAccept, onAccept and
 * onPostAccept. If no listener matches, the pre-accept check refuses, or any step throws, the
 * transport is shut down.
 */
package jeus.transport.unification;

import jeus.server.work.Work;
import jeus.util.logging.JeusLogger;

final class UnifiedTransportDispatcher implements Work {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transport.unification");

    private final UnifiedServerTransport transport;

    private final UnifiedTransportAcceptListener[] listeners;

    UnifiedTransportDispatcher(UnifiedServerTransport transport, UnifiedTransportAcceptListener[] listeners) {
        this.transport = transport;
        this.listeners = listeners;
    }

    public void run() {
        for (UnifiedTransportAcceptListener listener : listeners) {
            final String protocol = listener.getProtocol();

            if (logger.isLoggable(JeusMessage_Unification._1_LEVEL)) {
                logger.log(JeusMessage_Unification._1_LEVEL, JeusMessage_Unification._1, transport, protocol);
            }

            try {
                transport.rewind();
                if (listener.recognize(transport)) {
                    transport.recognized(listener);
                } else {
                    continue;
                }

                if (logger.isLoggable(JeusMessage_Unification._2_LEVEL)) {
                    logger.log(JeusMessage_Unification._2_LEVEL, JeusMessage_Unification._2, transport, protocol);
                }

                if (!listener.onPreAccept(transport)) {
                    if (logger.isLoggable(JeusMessage_Unification._3_LEVEL)) {
                        logger.log(JeusMessage_Unification._3_LEVEL, JeusMessage_Unification._3, transport, protocol);
                    }

                    // A refused pre-accept ends the search instead of trying later listeners, so
                    // the transport is closed.
                    break;
                }

                listener.onAccept(transport.getTransportServer(), transport);
                listener.onPostAccept(transport);
                // Returning here is the only path that leaves the transport open.
                return;
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_Unification._4_LEVEL)) {
                    logger.log(JeusMessage_Unification._4_LEVEL, JeusMessage_Unification._4, transport, protocol, t);
                }

                break;
            }
        }

        close();
    }

    private void close() {
        // Stops a running transport and otherwise closes it. Any failure is swallowed, so the
        // worker ends quietly.
        try {
            if (transport.isRunning()) {
                transport.stop();
            } else {
                transport.close();
            }
        } catch (Throwable ignore) {
        }
    }

    public void release() {
    }

    public String getName() {
        return UnifiedTransportDispatcher.class.getSimpleName();
    }
}
