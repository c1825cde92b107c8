package jeus.transport;

import jeus.util.logging.JeusLogger;

/**
 * An abstract class that represents life cycle support.
 * 
 * It manages component state change automatically.
 * 
 * Users of this class must implement {@link LifeCycleSupport#doStart(Object...)}, {@link LifeCycleSupport#doPreStop(Object...)}, {@link LifeCycleSupport#doStop(Object...)}.
 * 
 *
 */
public abstract class LifeCycleSupport implements LifeCycle {
	
	/**
	 * Logger
	 */
	private static final JeusLogger logger = JeusLogger.getLogger(LifeCycleSupport.class);
	
	/**
	 * Life cycle state
	 */
    private transient volatile LifeCycleStates state = LifeCycleStates.STOPPED;
    
	/**
	 * Starts component.
	 * 
	 * @param params parameters
	 * @throws Throwable
	 */
    protected abstract void doStart(Object... params) throws Throwable;
	
	/**
	 * Prepares to stop component. preStop method has two different policies. <br/>
	 * 
	 * <b>case 1.</b> if returning immediately, just like {@link LifeCycle#stop()}, it doesn't need to
	 * set isPreStopping() and isPreStopped(), then implement {@link LifeCycleSupport#doStop(Object...)}.<br/>
	 * 
	 * <b>case 2.</b> for components like <code>Endpoint</code> that should take time to stop gracefully, use
	 * {@link LifeCycleSupport#doPreStop(Object...)} and {@link LifeCycleSupport#doStop(Object...)} with (isPreStopping(), isPreStopped())
	 * 
	 * @param params parameters
	 * @throws Throwable
	 */
    protected abstract void doPreStop(Object... params) throws Throwable;
	
	/**
	 * Stops component.
	 * 
	 * @param params parameters
	 * @throws Throwable
	 */
    protected abstract void doStop(Object... params) throws Throwable;

    /**
     * Starts component with {@link LifeCycleSupport#doStart(Object...)}.<br/>
     * 
     * If succeeded, then {@link LifeCycleSupport#state} is {@link LifeCycleStates#STARTED}.<br/>
     * Otherwise, {@link LifeCycleSupport#state} is {@link LifeCycleStates#FAILED}
     */
    @Override
	public final synchronized void start(Object... params) throws Throwable {
		if(!isStopped()) {
			return;
		}
		
		try {
			state = LifeCycleStates.STARTING;
			doStart(params);
			state = LifeCycleStates.STARTED;
		} catch(Throwable t) {
			logger.fine(String.format("%s [%s] had been failed to start", this.getClass().getSimpleName(), this.toString()));
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}
    
    /**
     * Convenience methods for {@link LifeCycleSupport#start(Object...)}
     * 
     */
    @Override
    public void start() throws Throwable {
    	this.start(new Object[0]);
    }

    /**
     * Moves from a running state to {@link LifeCycleStates#PRESTOPPING} and then to {@link LifeCycleStates#PRESTOPPED}.<br/>
     * 
     * If succeeded, then {@link LifeCycleSupport#state} is {@link LifeCycleStates#PRESTOPPED}.<br/>
     * Otherwise, {@link LifeCycleSupport#state} is {@link LifeCycleStates#FAILED}
     */
	@Override
	public final synchronized void preStop(Object... params) throws Throwable {
		if(!isRunning()) {
			return;
		}
		
		try {
			state = LifeCycleStates.PRESTOPPING;
			
			doPreStop(params);
			
			state = LifeCycleStates.PRESTOPPED;
		} catch(Throwable t) {
			logger.fine(String.format("%s [%s] had been failed to pre-stop", this.getClass().getSimpleName(), this.toString()));
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}

	/**
	 * Convenience methods for {@link LifeCycleSupport#preStop(Object...)}
	 * 
	 */
	@Override
	public void preStop() throws Throwable {
		this.preStop(new Object[0]);
	}
	
	/**
	 * Either {@link LifeCycleStates#STARTED} to a {@link LifeCycleStates#PRESTOPPING} to {@link LifeCycleStates#STOPPED} on graceful stop or
	 * {@link LifeCycleStates#PRESTOPPED} to a {@link LifeCycleStates#STOPPED} on force stop <br/>
	 * 
	 * If succeeded, then {@link LifeCycleSupport#state} is {@link LifeCycleStates#STOPPED}.<br/>
	 * Otherwise, {@link LifeCycleSupport#state} is {@link LifeCycleStates#FAILED}
	 */
	@Override
	public final synchronized void stop(Object... params) throws Throwable {
		if(!isRunning() && !isPreStopped()) {
			return;
		} else if(isRunning()) {
			this.preStop();
		}

		try {
			state = LifeCycleStates.STOPPING;
			
			doStop(params);
			
			state = LifeCycleStates.STOPPED;
		} catch(Throwable t) {
			logger.fine(String.format("%s [%s] had been failed to stop", this.getClass().getSimpleName(), this.toString()));
			state = LifeCycleStates.FAILED;
			throw t;
		}
	}

    
	@Override
	public void stop() throws Throwable {
		this.stop(new Object[0]);
	}
    
    @Override
	public boolean isRunning() {
		return state == LifeCycleStates.STARTED || state == LifeCycleStates.STARTING;
	}

	/**
	 * returns true if starting
	 */
	@Override
	public boolean isStarting() {
		return state == LifeCycleStates.STARTING;
	}

	/**
	 * returns true if started
	 */
	@Override
	public boolean isStarted() {
		return state == LifeCycleStates.STARTED;
	}

	/**
	 * returns true if prestopping
	 */
	@Override
	public boolean isPreStopping() {
		return state == LifeCycleStates.PRESTOPPING;
	}

	/**
	 * returns true if prestopped
	 */
	@Override
	public boolean isPreStopped() {
		return state == LifeCycleStates.PRESTOPPED;
	}
	
	/**
	 * returns true if stopping
	 */
	@Override
	public boolean isStopping() {
		return state == LifeCycleStates.STOPPING;
	}

	/**
	 * returns true if stopped 
	 */
	@Override
	public boolean isStopped() {
		return state == LifeCycleStates.STOPPED || state == LifeCycleStates.FAILED;
	}

	/**
	 * returns true if failed
	 */
	@Override
	public boolean isFailed() {
		return state == LifeCycleStates.FAILED;
	}

	/**
	 * Returns the holding state 
	 * 
	 * @return {@link LifeCycleStates}
	 */
	@Override
	public LifeCycleStates getState() {
		return this.state;
	}
}
