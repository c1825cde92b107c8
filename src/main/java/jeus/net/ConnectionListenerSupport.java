package jeus.net;

import java.net.SocketException;

import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

/**
 * <p>
 * Default implementation of the <code>ConnectionListener</code> interface
 * is intended as a convenience for creating listeners by subclassing. Listeners
 * can extend this class and override only those methods that is needed.
 */
public abstract class ConnectionListenerSupport implements ConnectionListener {
  /**
   * Shared by every subclass unless one declares its own field with this name.
   */
  protected static final JeusLogger logger = JeusLogger.getLogger("jeus.net");

  /**
   * @see jeus.net.ConnectionListener#connectionConnected
   */
  public void connectionConnected(SocketStream sockStream) throws SocketException {
    // The level check skips the log call entirely when the level is off; every callback here
    // follows this pattern and otherwise does nothing.
    if (logger.isLoggable(JeusMessage_Network._402_LEVEL)) {
      logger.log(JeusMessage_Network._402_LEVEL, JeusMessage_Network._402, sockStream);
    }
  }

  /**
   * @see jeus.net.ConnectionListener#connectionClosed
   */
  public void connectionClosed(Exception exception, SocketStream socketStream) {
    if (logger.isLoggable(JeusMessage_Network._403_LEVEL)) {
      logger.log(JeusMessage_Network._403_LEVEL, JeusMessage_Network._403, socketStream, exception);
    }
  }

  /**
   * @see jeus.net.ConnectionListener#connectionAccepted
   */
  public void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) throws Exception {
    if (logger.isLoggable(JeusMessage_Network._404_LEVEL)) {
      logger.log(JeusMessage_Network._404_LEVEL, JeusMessage_Network._404, sockStream);
    }
  }

  /**
   * @see jeus.net.ConnectionListener#getPiggybackData
   */
  public Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData) {
    // Pass-through: msgType and sockStream are ignored, and the given object, null included, is
    // returned unchanged.
    return piggybackedData;
  }
}
