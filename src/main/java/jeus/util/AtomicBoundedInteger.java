package jeus.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter whose values run from 0 up to Integer.MAX_VALUE and then start again at 0, so they
 * never go negative.
 */
public class AtomicBoundedInteger {
    private final AtomicInteger value = new AtomicInteger();

    public static AtomicBoundedInteger getIncrementor() {
        return new AtomicBoundedInteger();
    }

    /**
     * Returns the current value and advances the counter.
     */
    public int getNextValue() {
        while (true) {
            int current = value.get();
            int next = (current == Integer.MAX_VALUE) ? 0 : current + 1;
            if (value.compareAndSet(current, next))
                return current;
        }
    }
}
