package jeus.io.log;

/**
 * A log argument that shows where it was made: its string is the creating thread's stack at that
 * point.
 */
public class DebugTrace {
	private final String threadName = Thread.currentThread().getName();
	private final StackTraceElement[] stack = Thread.currentThread().getStackTrace();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(threadName);
		// stack[0] is Thread.getStackTrace and stack[1] this constructor
		for (int i = 2; i < stack.length; i++) {
			sb.append("\n\tat ").append(stack[i]);
		}
		return sb.toString();
	}
}
