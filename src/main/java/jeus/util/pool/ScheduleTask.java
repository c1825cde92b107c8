package jeus.util.pool;

import java.util.concurrent.ScheduledFuture;

/**
 * A task that knows the future it was scheduled with, so it can cancel itself.
 */
public abstract class ScheduleTask implements Runnable {
    private volatile ScheduledFuture<?> future;

    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    public ScheduledFuture<?> getFuture() {
        return future;
    }

    /**
     * Cancels the scheduled future, without interrupting a run in progress.
     *
     * @return true if a future was there and got cancelled
     */
    public boolean cancel() {
        ScheduledFuture<?> f = future;
        return f != null && f.cancel(false);
    }
}
