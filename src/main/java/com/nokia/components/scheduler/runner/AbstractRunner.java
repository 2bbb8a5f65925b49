package com.nokia.components.scheduler.runner;

import com.nokia.components.scheduler.Executor;

/**
 * Abstract runner that implements runnable.
 * 
 */
public abstract class AbstractRunner implements Runnable {

	/**
	 * Executor associated with this runner.
	 */
	private Executor executor;

	/**
	 * Constructor for Trigger or Job runners.
	 * 
	 * @param executor Executor set to this runner.
	 */
	public AbstractRunner (Executor executor) {
		// Stored as given without a null check; TriggerRunner calls the executor on every poll
		// that fires.
		this.executor = executor;
	}

	/**
	 * Returns the executor associated with the runner.
	 * 
	 * @return Executor.
	 */
	public Executor getExecutor() {
		return executor;
	}
}
