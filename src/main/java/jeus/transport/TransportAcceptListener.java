package jeus.transport;

/**
 * Listener told of the peers a {@link TransportServer} accepts.
 *
 */
public interface TransportAcceptListener {
}
