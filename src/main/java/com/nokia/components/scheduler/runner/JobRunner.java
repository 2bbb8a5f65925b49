package com.nokia.components.scheduler.runner;

import com.nokia.components.scheduler.Executor;
import com.nokia.components.scheduler.Job;
import com.nokia.components.scheduler.JobException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread class for job runner.
 * 
 */
public class JobRunner extends AbstractRunner {

	private static final Log log = LogFactory.getLog(JobRunner.class);
	
	/**
	 * Job that is runnable.
	 */
	private Job job;

	/**
	 * Object that detonated the job.
	 */
	private Object detonator;

	/**
	 * Constructor.
	 * 
	 * @param job - job.
	 */
	public JobRunner (Job job, Object detonator, Executor executor) {
		super(executor);
		this.job = job;
		this.detonator = detonator;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// The detonator is passed to the job unchanged. A JobException is only logged, so
			// run() returns normally; unchecked exceptions are not caught here.
			job.run(detonator);
		} catch (JobException je) {
			log.error("Job execution failed", je);
		}
	}
}
