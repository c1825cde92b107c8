package jeus.transport;

/**
 * A life cycle interface
 *
 */
public interface LifeCycle {
	
    /**
     * Starts component.
     * 
     * @param params parameters
     * @throws Throwable
     */
    public void start(Object... params) throws Throwable;
    
    /**
     * Convenience methods for {@link LifeCycle#start(Object...)} 
     * 
     * @throws Throwable
     */    
    public void start() throws Throwable;
    
    /**
     * Prepares to stop component. preStop methods has two different policies. <br/>
     * 
     * <b>case 1.</b> if returning immediately, just like {@link LifeCycle#stop()}, it doesn't need to
     * set <code>isPreStopping()</code> and <code>isPreStopped()</code>, then implement {@link LifeCycleSupport#doStop(Object...)}.<br/>
     * 
     * <b>case 2.</b> for components like <code>Endpoint</code> that should take time to stop gracefully, use
     * {@link LifeCycleSupport#doPreStop(Object...)} and {@link LifeCycleSupport#doStop(Object...)} with (<code>isPreStopping()</code>, <code>isPreStopped()</code>)
     * 
     * @param params parameters
     * @throws Throwable
     */
    public void preStop(Object... params) throws Throwable;
    
    /**
     * Convenience methods for {@link LifeCycle#preStop(Object...)}
     * 
     * @throws Throwable
     */
    public void preStop() throws Throwable;
    
    /**
     * Stops component.
     * 
     * @param params parameters
     * @throws Throwable
     */
    public void stop(Object... params) throws Throwable;
    
    /**
     * Convenience methods for {@link LifeCycle#stop(Object...)}
     * 
     * @throws Throwable
     */
    public void stop() throws Throwable;
    
    /**
     * returns true if started/starting
     */
    public boolean isRunning();
    
    /**
     * returns true if starting
     */
    public boolean isStarting();
    
    /**
     * returns true if started
     */
    public boolean isStarted();
    
    /**
     * returns true if prestopping
     */
    public boolean isPreStopping();
    
    /**
     * returns true if prestopped
     */
    public boolean isPreStopped();
    
    /**
     * returns true if stopping
     */
    public boolean isStopping();
    
    /**
     * returns true if stopped
     */
    public boolean isStopped();
    
    /**
     * returns true if failed
     */
    public boolean isFailed();
    
    /**
     * Returns the state
     * 
     * @return {@link LifeCycleStates}
     */
    public LifeCycleStates getState();
}
