package jeus.io.handler;

/**
 * The pieces of one message encoded by a writer's custom serialization.
 */
public interface PacketIterator {
}
