package jeus.net.util;

/**
 * Receives the result of an asynchronous operation producing a T.
 */
public interface CompletionHandler<T> {
}
