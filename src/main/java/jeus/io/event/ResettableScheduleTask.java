/*
 * Lets a scheduled task change its remaining delay through the future that
 * EventDrivenScheduledExecutor gave it; other futures fail the cast.
 */
package jeus.io.event;

import java.util.concurrent.TimeUnit;

import jeus.util.pool.ScheduleTask;

public abstract class ResettableScheduleTask extends ScheduleTask {
	public void resetDelay(long delay, TimeUnit unit) {
		((EventDrivenScheduledExecutor.ScheduledFutureImpl) getFuture()).resetDelay(delay, unit);
	}
}
