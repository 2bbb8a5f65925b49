package com.nokia.components.scheduler;

import java.util.List;
import java.util.Set;

/**
 * Interface that defines the required functionality of a Scheduler Executor.
 * 
 * The implementers of this interface should provide the required functionality
 * to run various and configurable triggers and jobs.
 * 
 *
 */
public interface Executor {

    /**
     * Executes the Executor.
     * @throws ExecutorException
     */
    public void execute() throws ExecutorException;

    /**
     * Executes the Executor using a new thread.
     * @return the Thread running the Executor operations.
     */
    public Thread executeThread();

    /**
     * Returns whether or not the Executor is running.
     * @return true if the the Executor is currently running, false otherwise.
     */
    public boolean isRunning();

    /**
     * Sets the running status of the Executor.
     * @param running true if the Executor is to be started, false in order to stop it.
     */
    public void setRunning(boolean running);

    /**
     * Gets a list of Triggers defined in the Executor.
     * @return a Set of the contained Triggers.
     */
    public Set<Trigger> getTriggers();

    /**
     * Gets the list of Jobs associated with a the provided trigger.
     * @param trigger A valid trigger from the Executor.
     * @return A List of the Jobs associated with the provided trigger.
     */
    public List<Job> getJobs(Trigger trigger);

    /**
     * Executes all Jobs associated with the provided Trigger.
     * If the detonator is null, no jobs will be ran.
     * @param trigger The Trigger for which jobs are to be ran.
     * @param detonator The object returned by the trigger, passed to the jobs.
     */
    public void runJobs(Trigger trigger, Object detonator);

    /**
     * Stops the execution of the running Executor.
     */
    public void stop();

}
