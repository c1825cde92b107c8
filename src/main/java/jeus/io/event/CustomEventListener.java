/*
 * Callbacks for a custom event: a bare trigger, a trigger with an int, or an error.
 */
package jeus.io.event;

import java.util.EventListener;

public interface CustomEventListener extends EventListener {
	void triggerFired();

	void dataReceived(int receivedData);

	void errorOccurred(Throwable thrown);
}
