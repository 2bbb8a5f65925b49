/*
 * Holds the trigger-to-jobs map and the running flag that concrete executors read and write, while
 * subclasses supply the loop in run and the execute and runJobs methods. Stopping only clears the
 * flag, so it takes effect when the subclass loop next checks isRunning.
 */
package com.nokia.components.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of {@link Executor} interface.
 * 
 * Keeps the triggers and their associated jobs and the running state of the executor.
 *
 */
public abstract class AbstractExecutor implements Executor {

    private Map<Trigger,List<Job>> tasks;
    /**
     * Volatile so that a stop from another thread is seen by a loop already running on the
     * executor thread.
     */
    private volatile boolean running;

    public AbstractExecutor(Trigger trigger, Job job) {
        Map<Trigger,List<Job>> tasks = new HashMap<Trigger,List<Job>>(1);
        List<Job> jobs = new ArrayList<Job>(1);
        jobs.add(job);
        tasks.put(trigger, jobs);

        this.tasks = tasks;
    }

    /**
     * The map is kept as given, not copied, so later changes by the caller show up in getTriggers
     * and getJobs.
     */
    public AbstractExecutor(Map<Trigger,List<Job>> tasks) {
        this.tasks = tasks;
    }

    public abstract void run() throws ExecutorException, TriggerException, JobException;

    public Map<Trigger,List<Job>> getTasks() {
        return (tasks);
    }

    public Set<Trigger> getTriggers() {
        return (tasks.keySet());
    }

    public List<Job> getJobs(Trigger trigger) {
        return (tasks.get(trigger));
    }

    public boolean isRunning() {
        return (running);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void stop() {
        setRunning(false);
    }
}
