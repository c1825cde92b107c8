/*
 * Keeps idle holders in a TreeSet ordered by expiry time, which is idle timeout plus last checked
 * time. A polling loop calls handleAndGetNextTimeout to fire every expired holder and learn how
 * many milliseconds to wait next, capped at maximumResult. The set's order depends on fields that
 * change, so each change to a holder's timeout or checked time is made by removing the holder,
 * mutating it and adding it back.
 */
package jeus.io.event;

import java.util.NavigableSet;
import java.util.TreeSet;

public final class IdleTimeoutHandler {
	private final NavigableSet<IdleTimeoutHolder> idleTimeoutHolders;
	private final long maximumResult;

	public IdleTimeoutHandler(long maximumResult) {
		this.maximumResult = maximumResult;
		idleTimeoutHolders = new TreeSet<IdleTimeoutHolder>();
	}

	public void register(IdleTimeoutHolder holder) {
		// Holders without a positive timeout are never tracked, so they never fire.
		if (holder.getIdleTimeout() > 0) {
			idleTimeoutHolders.add(holder);
		}
	}

	public void deregister(IdleTimeoutHolder holder) {
		idleTimeoutHolders.remove(holder);
	}

	public void updateTimeout(IdleTimeoutHolder holder, long newIdleTimeout) {
		if (holder.getIdleTimeout() == newIdleTimeout) {
			return;
		}

		deregister(holder);
		holder.setIdleTimeout(newIdleTimeout);
		register(holder);
	}

	public void check(IdleTimeoutHolder holder, long checkedTime) {
		// Skipping an unchanged time avoids a needless remove and add.
		if (holder.getLastCheckedTime() == checkedTime) {
			return;
		}

		deregister(holder);
		holder.setLastCheckedTime(checkedTime);
		register(holder);
	}

	public long getNextTimeoutWithoutHandling() {
		if (idleTimeoutHolders.isEmpty()) {
			return maximumResult;
		}

		IdleTimeoutHolder first = idleTimeoutHolders.first();
		long currentTime = System.currentTimeMillis();

		long timeout = first.getIdleTimeout();
		long result = timeout - (currentTime - first.getLastCheckedTime());
		// An overdue head yields a 10 ms wait instead of zero or a negative value.
		return result <= 0 ? 10 : result;
	}


	public long handleAndGetNextTimeout() {
		long result = 0;

		IdleTimeoutHolder first = null;
		long currentTime = System.currentTimeMillis();

		if (idleTimeoutHolders.isEmpty()) {
			if (result != maximumResult) {
				result = maximumResult;
			}
			return result;
		}

		while (!idleTimeoutHolders.isEmpty()) {
			IdleTimeoutHolder holder = idleTimeoutHolders.first();
			if (holder == null) {
				break;
			}
			first = holder;

			// Moves the checked time up to the latest access. For example, with timeout 1000, last
			// checked 0, last access 800 and now 1200, the checked time becomes 800, and 400 is
			// less than 1000, so nothing fires.
			check(first, Math.max(first.getLastAccessTime(), first.getLastCheckedTime()));
			boolean runTimeout = currentTime - first.getLastCheckedTime() >= first.getIdleTimeout();
			if (!runTimeout) {
				break;
			}

			// The checked time is reset to now before the callback, so the loop does not fire the
			// same holder again in this pass; the callback may also remove the holder.
			idleTimeoutHolders.remove(first);
			first.setLastCheckedTime(currentTime);
			idleTimeoutHolders.add(first);
			first.callback();
		}

		first = idleTimeoutHolders.isEmpty() ? null : idleTimeoutHolders.first();
		long resultCandidate;
		if (first != null) {
			long timeout = first.getIdleTimeout();
			resultCandidate = timeout - (currentTime - first.getLastCheckedTime());
			if (resultCandidate <= 0) {
				resultCandidate = 10;
			}
		} else {
			// With no holders left, the wait falls back to maximumResult through the cap below.
			resultCandidate = Long.MAX_VALUE;
		}

		if (resultCandidate <= maximumResult) {
			result = resultCandidate;
		} else {
			result = maximumResult;
		}

		return result;
	}
}
