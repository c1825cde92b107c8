/*
 * These tests check the order in which LifeCycleSupport calls its hooks and which state is current
 * during each call. Component records every hook as "hook:state", so one list shows both order and
 * state. The tests cover a repeated start and stop, an explicit preStop before stop, and a start
 * that throws.
 */
package jeus.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LifeCycleSupportTest {
	/**
	 * When startFailure is set, doStart throws it after recording the call.
	 */
	static class Component extends LifeCycleSupport {
		final List<String> calls = new ArrayList<String>();
		RuntimeException startFailure;

		@Override
		protected void doStart(Object... params) {
			calls.add("start:" + getState());
			if (startFailure != null) {
				throw startFailure;
			}
		}

		@Override
		protected void doPreStop(Object... params) {
			calls.add("preStop:" + getState());
		}

		@Override
		protected void doStop(Object... params) {
			calls.add("stop:" + getState());
		}
	}

	@Test
	void startThenStopPassesThroughPreStop() throws Throwable {
		Component component = new Component();
		component.start();
		assertEquals(LifeCycleStates.STARTED, component.getState());
		// The second start adds nothing to calls. stop runs the preStop hook before the stop hook.
		component.start();
		component.stop();
		assertEquals(LifeCycleStates.STOPPED, component.getState());
		assertEquals("[start:STARTING, preStop:PRESTOPPING, stop:STOPPING]", component.calls.toString());
	}

	@Test
	void stopAfterPreStopRunsDoStopOnce() throws Throwable {
		Component component = new Component();
		component.start();
		component.preStop();
		// After an explicit preStop, stop runs only doStop, and the repeated stop adds nothing.
		component.stop();
		component.stop();
		assertEquals(LifeCycleStates.STOPPED, component.getState());
		assertEquals("[start:STARTING, preStop:PRESTOPPING, stop:STOPPING]", component.calls.toString());
	}

	@Test
	void failedStartLeavesFailedAndRethrows() {
		Component component = new Component();
		component.startFailure = new IllegalStateException();
		// The very exception thrown by doStart reaches the caller, and the state is left at
		// FAILED.
		assertSame(component.startFailure, assertThrows(IllegalStateException.class, component::start));
		assertEquals(LifeCycleStates.FAILED, component.getState());
	}
}
