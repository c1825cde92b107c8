/*
 * Callback that receives an integer event type whenever an event occurs.
 */
package jeus.io.impl.nio.handler;

public interface CustomEventListener {
	void eventOccurred(int eventType);
}
