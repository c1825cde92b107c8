package jeus.net;

import java.io.IOException;

import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

/**
 * <p>
 * Default implementation of the <code>AcceptorConnectionListener</code>
 * interface is intended as a convenience for creating listeners by subclassing.
 * The listeners can extend this class and override only the methods of interest.
 */
public abstract class AcceptorConnectionListenerSupport extends ConnectionListenerSupport implements AcceptorConnectionListener {
  /**
   * Hides the inherited logger field; both fetch the same "jeus.net" logger, so subclasses get
   * this one.
   */
  protected static final JeusLogger logger = JeusLogger.getLogger("jeus.net");

  /**
   * @see jeus.net.AcceptorConnectionListener#connectionEstablished
   */
  public void connectionEstablished(SocketStream sockStream) {
    if (logger.isLoggable(JeusMessage_Network._400_LEVEL)) {
      logger.log(JeusMessage_Network._400_LEVEL, JeusMessage_Network._400, sockStream);
    }
  }

  /**
   * Called whenever connection is allowed. This implementation just writes the
   * connection packet to the incoming stream.
   */
  public void connectionAllowed(SocketStream sockStream, NetworkControlPacket packet, int connectionType, Object piggybackedData)
      throws IOException {
    if (logger.isLoggable(JeusMessage_Network._401_LEVEL)) {
      logger.log(JeusMessage_Network._401_LEVEL, JeusMessage_Network._401, sockStream);
    }
    // Writing the packet is the only work beyond logging: an override that skips super must write
    // it itself. IOException from the write reaches the caller.
    sockStream.write(packet);
  }
}
