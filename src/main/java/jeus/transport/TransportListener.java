package jeus.transport;

/**
 * Base type of the listeners a transport hands its events to.
 *
 */
public interface TransportListener {
}
