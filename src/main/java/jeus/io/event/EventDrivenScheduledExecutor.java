/*
 * Runs delayed and periodic tasks without a thread of its own. Each task is wrapped in a
 * FutureTask whose IdleTimeoutHolder is registered with the IdleEventProvider, and the task runs
 * inside the holder's callback on whichever thread the provider uses to fire expired holders. A
 * one-shot task runs once and completes its future. A periodic task re-arms its holder with the
 * period after each successful run.
 */
package jeus.io.event;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jeus.util.pool.ScheduleTask;

public class EventDrivenScheduledExecutor {
	private final IdleEventProvider eventProvider;

	public EventDrivenScheduledExecutor(IdleEventProvider eventProvider) {
		this.eventProvider = eventProvider;
	}

	public ScheduledFuture<Void> schedule(Runnable command, long delay, TimeUnit unit) {
		// Zero and negative delays become 1 of the given unit, because a holder rejects a timeout
		// that is not positive; with MILLISECONDS a delay of -5 fires after about 1 ms.
		if (delay < 1L) {
			delay = 1L;
		}
		ScheduledFutureImpl<Void> future = new ScheduledFutureImpl<Void>(Executors.callable(command, null), delay, 0, unit);
		// A ScheduleTask keeps its future, which ResettableScheduleTask later casts to change the
		// delay.
		if (command instanceof ScheduleTask) {
			((ScheduleTask) command).setFuture(future);
		}
		future.schedule();
		return future;
	}

	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		if (delay < 1L) {
			delay = 1L;
		}
		ScheduledFutureImpl<V> future = new ScheduledFutureImpl<V>(callable, delay, 0, unit);
		future.schedule();
		return future;
	}

	public ScheduledFuture<Void> scheduleAtFixedRate(Runnable command, long initialDelay, final long period, final TimeUnit unit) {
		if (initialDelay < 1L) {
			initialDelay = 1L;
		}
		// A period of zero would make the holder's callback treat the task as one-shot, so only
		// positive periods are accepted.
		if (period <= 0L) {
			throw new IllegalArgumentException();
		}
		ScheduledFutureImpl<Void> future = new ScheduledFutureImpl<Void>(Executors.callable(command, null), initialDelay, period, unit);
		if (command instanceof ScheduleTask) {
			((ScheduleTask) command).setFuture(future);
		}
		future.schedule();
		return future;
	}

	/**
	 * Pairs the task's future with the holder that times it; getDelay and compareTo come from the
	 * holder's expiry.
	 */
	class ScheduledFutureImpl<V> extends FutureTask<V> implements ScheduledFuture<V> {
		private IdleTimeoutHolder holder;

		ScheduledFutureImpl(final Callable<V> callable, long initialDelay, final long period, final TimeUnit timeUnit) {
			super(callable);
			holder = new IdleTimeoutHolder() {
				@Override
				public void callback() {
					// The holder is removed before its timeout changes, because the provider
					// orders holders by expiry and a holder changed in place would sit in the
					// wrong position.
					eventProvider.deregisterIdleTimeoutHolder(this);
					if (period > 0) {
						setIdleTimeout(timeUnit.toMillis(period));
						// runAndReset leaves the future runnable for the next period instead of
						// completing it; a run that threw or cancelled the future is not scheduled again.
						if (ScheduledFutureImpl.this.runAndReset()) {
							eventProvider.registerIdleTimeoutHolder(this);
						}
					} else {
						ScheduledFutureImpl.this.run();
					}
				}
			};
			// The first timeout counts from the holder's creation time, so a task built with a 500
			// ms delay expires 500 ms after construction.
			holder.setIdleTimeout(timeUnit.toMillis(initialDelay));
		}

		void resetDelay(long delay, TimeUnit unit) {
			eventProvider.updateIdleTimeout(holder, unit.toMillis(delay));
		}

		/**
		 * Must be called once after construction; until then the holder is not registered and
		 * never fires.
		 */
		void schedule() {
			eventProvider.registerIdleTimeoutHolder(holder);
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return holder.getDelay(unit);
		}

		public int compareTo(Delayed other) {
			if (other == this) {
				return 0;
			}
			// Compares remaining delays in nanoseconds and maps the difference to -1, 0 or 1, so a
			// large difference cannot overflow an int.
			long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
			return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Only a successful cancel removes the holder; a task that has already completed stays
			// as it is.
			boolean canceled = super.cancel(mayInterruptIfRunning);
			if (canceled) {
				eventProvider.deregisterIdleTimeoutHolder(holder);
			}
			return canceled;
		}
	}
}
