package jeus.io.protocol.message;

/**
 * Marks the readers and writers of the message protocol, whose frames start with a magic number.
 */
public interface MessageConstant {
}
