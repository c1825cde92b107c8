package jeus.io.event;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import jeus.util.AtomicBoundedInteger;

/**
 * Records when a resource was last accessed and last checked, and orders holders by their expiry,
 * which is idle timeout plus last checked time. Comparison treats a zero timeout as never expiring
 * and breaks ties with a per-instance sequence, so two distinct holders never compare equal and
 * both can sit in a TreeSet. Fields are volatile because access times may be written by one thread
 * and read by the thread that fires callbacks.
 */
public abstract class IdleTimeoutHolder implements Delayed {
	private static final AtomicBoundedInteger counter = AtomicBoundedInteger.getIncrementor();

	/**
	 * Taken from one counter shared by all holders and used only to break expiry ties.
	 */
	private final int uniqueSequence = counter.getNextValue();
	private volatile long lastAccessTime;
	private volatile long lastCheckedTime;

	private volatile long idleTimeout;

	public IdleTimeoutHolder() {
		access();
		// Checking starts at creation, so the first timeout counts from construction.
		lastCheckedTime = lastAccessTime;
	}

	protected int getUniqueSequence() {
		return uniqueSequence;
	}

	public void access() {
		lastAccessTime = System.currentTimeMillis();
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public long getLastCheckedTime() {
		return lastCheckedTime;
	}

	public void setLastCheckedTime(long lastCheckedTime) {
		this.lastCheckedTime = lastCheckedTime;
	}

	public long getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(long idleTimeout) {
		// Zero or negative timeouts are rejected, so a zero timeout can only be the value before
		// the first set.
		if (idleTimeout <= 0) {
			throw new IllegalArgumentException();
		}

		this.idleTimeout = idleTimeout;
	}

	public abstract void callback();

	public long getDelay(TimeUnit unit) {
		// For example, with timeout 1000, last checked 5000 and now 5300, the delay is 700 ms in
		// the given unit.
		return unit.convert((getIdleTimeout() + getLastCheckedTime()) - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public int compareTo(Delayed o) {
		if (this == o || this.equals(o)) {
			return 0;
		}

		IdleTimeoutHolder another = (IdleTimeoutHolder) o;

		long thisIdleTimeout = this.getIdleTimeout();
		long anotherIdleTimeout = another.getIdleTimeout();

		long thisExpiredTime = thisIdleTimeout == 0 ? Long.MAX_VALUE : thisIdleTimeout + this.getLastCheckedTime();
		long anotherExpiredTime = anotherIdleTimeout == 0 ? Long.MAX_VALUE : anotherIdleTimeout + another.getLastCheckedTime();

		if (thisExpiredTime == anotherExpiredTime) {
			// Equal expiries are ordered by creation sequence.
			return this.getUniqueSequence() - another.getUniqueSequence();
		}

		if (anotherExpiredTime < thisExpiredTime) {
			return 1;
		} else {
			return -1;
		}
	}
}
