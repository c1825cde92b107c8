/*
 * Lets callers register, remove and retime IdleTimeoutHolder objects whose callbacks fire once
 * they have been idle long enough.
 */
package jeus.io.event;

public interface IdleEventProvider {
	void registerIdleTimeoutHolder(IdleTimeoutHolder holder);

	void deregisterIdleTimeoutHolder(IdleTimeoutHolder holder);

	void updateIdleTimeout(IdleTimeoutHolder holder, long newTimeout);
}
