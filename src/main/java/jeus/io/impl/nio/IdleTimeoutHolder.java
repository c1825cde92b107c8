/*
 * Serves as the base for anything watched for idleness. It records the last access time, the last
 * time the timeout was checked and the timeout length, and calls callback when IdleTimeoutHandler
 * finds it idle. Its natural order sorts by expiry time, which is the timeout plus the last
 * checked time. A zero timeout sorts last, and the creation sequence breaks ties, which lets the
 * handler's sorted set keep the earliest deadline first.
 */
package jeus.io.impl.nio;

import jeus.util.AtomicBoundedInteger;

public abstract class IdleTimeoutHolder implements Comparable<IdleTimeoutHolder> {
    private static final AtomicBoundedInteger counter = AtomicBoundedInteger.getIncrementor();

    /**
     * Taken from a counter shared by all holders and used to order holders whose expiry times are
     * equal.
     */
    protected final int uniqueSequence;

    /**
     * Volatile, so a write made on one thread is visible to other threads that read these times.
     */
    protected volatile long lastAccessTime;
    protected volatile long lastCheckedTime;
    protected volatile long idleTimeout;

    protected IdleTimeoutListener listener;

    public IdleTimeoutHolder(IdleTimeoutListener listener) {
        this.listener = listener;
        uniqueSequence = counter.getNextValue();
        // Starting the check clock at creation makes a new holder's first deadline its timeout
        // after construction.
        setLastCheckedTime(System.currentTimeMillis());
    }

    public int getUniqueSequence() {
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
        this.idleTimeout = idleTimeout;
    }

    /**
     * Measures idleness from the last access against the current clock.
     */
    public boolean isIdleTime(long idleTime) {
        long now = System.currentTimeMillis();
        return (now - lastAccessTime) > idleTime;
    }

    /**
     * Measures from the last check against a time the caller supplies; an elapsed time of exactly
     * the timeout does not yet count as idle.
     */
    public boolean isIdleTime(long currentTime, long idleTime) {
        return (currentTime - lastCheckedTime) > idleTime;
    }

    public abstract void callback();

    @Override
    public int compareTo(IdleTimeoutHolder other) {
        if (this == other || this.equals(other)) {
            return 0;
        }

        long thisIdleTimeout = getIdleTimeout();
        long anotherIdleTimeout = other.getIdleTimeout();
        // A zero timeout means disabled, and such holders sort after every enabled one.
        boolean thisTimeoutDisabled = (thisIdleTimeout == 0);
        boolean anotherTimeoutDisabled = (anotherIdleTimeout == 0);

        if (thisTimeoutDisabled && anotherTimeoutDisabled) {
            return checkUniqueSequence(this, other);
        } else if (anotherTimeoutDisabled) {
            return -1;
        } else if (thisTimeoutDisabled) {
            return 1;
        } else {
            // Example: timeout 5000 last checked at 1000 expires at 6000, and timeout 3000 checked
            // at 2500 expires at 5500, so the second sorts first.
            long thisExpiredTime = thisIdleTimeout + this.getLastCheckedTime();
            long anotherExpiredTime = anotherIdleTimeout + other.getLastCheckedTime();
            if (thisExpiredTime == anotherExpiredTime) {
                return checkUniqueSequence(this, other);
            } else if (anotherExpiredTime < thisExpiredTime) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    private int checkUniqueSequence(IdleTimeoutHolder o1, IdleTimeoutHolder o2) {
        int thisSequence = o1.getUniqueSequence();
        int anotherSequence = o2.getUniqueSequence();
        if (thisSequence < anotherSequence) {
            return -1;
        } else if (thisSequence > anotherSequence) {
            return 1;
        } else {
            return 0;
        }
    }
}
