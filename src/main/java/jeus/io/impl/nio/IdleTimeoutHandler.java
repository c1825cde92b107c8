/*
 * Keeps idle-timeout holders in a set sorted by when each would expire, so the earliest deadline
 * is always first. handleAndGetNextTimeout fires callbacks for holders idle too long and returns
 * how long the caller may wait before checking again, capped at maximumResult.
 * getNextTimeoutWithoutHandling computes the same wait without firing anything. The order depends
 * on a holder's timeout and last checked time, so this class changes those values only while the
 * holder is out of the set.
 */
package jeus.io.impl.nio;

import java.util.NavigableSet;
import java.util.TreeSet;

import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;

public final class IdleTimeoutHandler {
    private static final JeusLogger idleTimeoutLogger = JeusLogger.getLogger("jeus.io.nio.timeout");

    private final NavigableSet<IdleTimeoutHolder> idleTimeoutHolders;
    /**
     * Upper bound on any returned wait, and the wait returned when no holder is registered.
     */
    private final long maximumResult;

    public IdleTimeoutHandler(long maximumResult) {
        this.maximumResult = maximumResult;
        idleTimeoutHolders = new TreeSet<IdleTimeoutHolder>();
    }

    public void add(IdleTimeoutHolder holder) {
        // Holders with a zero or negative timeout are never added, so they are not watched.
        if (holder.getIdleTimeout() > 0) {
            idleTimeoutHolders.add(holder);
            idleTimeoutLogger.severe("[DEBUG] " + holder + " was added to IdleTimeoutHandler");
        }
    }

    public void remove(IdleTimeoutHolder holder) {
        idleTimeoutHolders.remove(holder);
        idleTimeoutLogger.severe("[DEBUG] " + holder + " was removed from IdleTimeoutHandler");
    }

    public void updateTimeout(IdleTimeoutHolder holder, long newIdleTimeout) {
        if (holder.getIdleTimeout() != newIdleTimeout) {
            // adjust position
            remove(holder);
            holder.setIdleTimeout(newIdleTimeout);
            idleTimeoutLogger.severe("[DEBUG] " + holder + " updated idleTimeout to " + newIdleTimeout);
            add(holder);
        }
    }

    public void check(IdleTimeoutHolder holder, long checkedTime) {
        if (holder.getLastCheckedTime() != checkedTime) {
            // adjust position
            remove(holder);
            holder.setLastCheckedTime(checkedTime);
            add(holder);
        }
    }

    public long getNextTimeoutWithoutHandling() {
        if (idleTimeoutHolders.isEmpty()) {
            return maximumResult;
        }

        IdleTimeoutHolder holder = idleTimeoutHolders.first();
        long currentTime = System.currentTimeMillis();
        long timeout = holder.getIdleTimeout();
        // Time left before the first holder expires: a 5000 ms timeout last checked 3000 ms ago
        // leaves 2000, and an overdue holder yields 10 instead of a zero or negative wait.
        long result = timeout - (currentTime - holder.getLastCheckedTime());

        return result <= 0 ? 10 : result;
    }

    public long handleAndGetNextTimeout() {
        long result = 0;
        long currentTime = System.currentTimeMillis();

        if (!idleTimeoutHolders.isEmpty()) {
            IdleTimeoutHolder holder;

            while (!idleTimeoutHolders.isEmpty() &&
                    ((holder = idleTimeoutHolders.first()) != null)) {
                // Recent traffic moves the reference time forward: the later of last access and
                // last check becomes the last checked time, which repositions the holder in the
                // set.
                final long checkTime = Math.max(holder.getLastAccessTime(), holder.getLastCheckedTime());
                check(holder, checkTime);

                // A holder is idle only if more than its timeout has passed since that reference
                // time; the first holder found not idle ends the loop.
                boolean runTimeout = holder.isIdleTime(currentTime, holder.getIdleTimeout());
                if (idleTimeoutLogger.isLoggable(JeusMessage_Network._218_LEVEL)) {
                    idleTimeoutLogger.log(JeusMessage_Network._218_LEVEL, JeusMessage_Network._218, holder, runTimeout);
                }

                if (!runTimeout)
                    break;

                idleTimeoutHolders.remove(holder);
                if (idleTimeoutLogger.isLoggable(JeusMessage_Network._219_LEVEL)) {
                    idleTimeoutLogger.log(JeusMessage_Network._219_LEVEL, JeusMessage_Network._219, holder);
                }

                // Restarting its clock at currentTime puts the handled holder a full timeout ahead
                // again, so the loop moves on rather than firing it twice in one pass.
                holder.setLastCheckedTime(currentTime);
                idleTimeoutHolders.add(holder);

                // The callback runs only after the holder is back in the set.
                holder.callback();
            }

            IdleTimeoutHolder nextHolder = idleTimeoutHolders.isEmpty() ? null : idleTimeoutHolders.first();
            long resultCandidate;
            if (nextHolder != null) {
                long timeout = nextHolder.getIdleTimeout();
                resultCandidate = timeout - (currentTime - nextHolder.getLastCheckedTime());
                if (resultCandidate <= 0)
                    resultCandidate = 10;
            } else {
                resultCandidate = Long.MAX_VALUE;
            }

            // Caps the wait; a 2000 ms candidate with maximumResult 1000 returns 1000.
            result = (resultCandidate <= maximumResult ? resultCandidate : maximumResult);
            if (idleTimeoutLogger.isLoggable(JeusMessage_Network._221_LEVEL)) {
                idleTimeoutLogger.log(JeusMessage_Network._221_LEVEL, JeusMessage_Network._221, result);
            }

            return result;
        }

        // Reached only with an empty set, where the result becomes maximumResult.
        if (result != maximumResult) {
            // reset maximum result value
            result = maximumResult;
            if (idleTimeoutLogger.isLoggable(JeusMessage_Network._224_LEVEL)) {
                idleTimeoutLogger.log(JeusMessage_Network._224_LEVEL, JeusMessage_Network._224, result);
            }
        }

        return result;
    }
}
