package jeus.transport;

/**
 * LifeCycle state
 *
 */
public enum LifeCycleStates {
    STOPPED,        // Clear state
    STARTING,       // Transitional state
    STARTED,        // Primary run state
    PRESTOPPING,    // Transitional state
    PRESTOPPED,     // Primary stop state
    STOPPING,       // Transitional state
    FAILED          // Failed state
}
