package com.nokia.components.scheduler.runner;

import com.nokia.components.scheduler.Executor;
import com.nokia.components.scheduler.Trigger;
import com.nokia.components.scheduler.TriggerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for runner that handles the polling of a trigger
 * 
 */
public class TriggerRunner extends AbstractRunner implements Runnable {

	private static final Log log = LogFactory.getLog(TriggerRunner.class);

	/**
	 * Trigger that is polled.
	 */
	private Trigger trigger;

	/**
	 * Constructor for Trigger Runner.
	 * 
	 * @param trigger Trigger that is polled periodically.
	 * @param executor executor that is assigned to execute the trigger.
	 */
	public TriggerRunner (Trigger trigger, Executor executor) {
		super(executor);
		this.trigger = trigger;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		Executor executor = super.getExecutor(); 

		try {
			// Check if trigger is triggered
			Object detonator = trigger.isTriggered();

			// A null detonator means the trigger did not fire on this poll. Any non-null object is
			// handed to the executor together with the trigger.
			if (detonator != null) {
				// Trigger runs jobs at executor
				executor.runJobs(trigger, detonator);
			}
		} catch (TriggerException te) {
			// A failing trigger is only logged; it is neither rethrown nor disabled here.
			log.error("Trigger failed", te);
			// TODO: What to do when trigger failed entirely.
		}
	}
}
