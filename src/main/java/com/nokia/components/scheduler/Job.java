package com.nokia.components.scheduler;

/**
 * Interface that defines the required functionality of a Scheduler Job.
 *
 */
public interface Job {
    /**
     * Runs the operations defined in job implementations.
     * @param detonator The object returned by the trigger that fired this job.
     */
    public void run(Object detonator) throws JobException;
}
