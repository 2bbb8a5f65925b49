/*
 * Runs a polling loop that, once per period, asks each trigger whether it fired and, for each
 * non-null result (the detonator), runs that trigger's jobs with it. Two flags, concurrent
 * triggers and concurrent jobs, map one-to-one onto an ExecutionMode that picks the loop in
 * execute. Triggers are either checked in turn or each started on its own thread per cycle, and
 * jobs either run in sequence or each on its own thread with the caller waiting for all of them.
 * The loop lasts while the inherited running flag is set: execute sets it and stop clears it.
 */
package com.nokia.components.scheduler;

import com.nokia.components.model.MappableEnum;
import com.nokia.components.scheduler.runner.JobRunner;
import com.nokia.components.scheduler.runner.TriggerRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobExecutor extends AbstractExecutor implements Runnable {

    private static final Log log = LogFactory.getLog(JobExecutor.class);

    /**
     * In milliseconds, as passed to Thread.sleep; it is used when period is zero or below at
     * start, so an executor with no period set checks its triggers every 10 seconds.
     */
    private static final long DEFAULT_PERIOD = 10000;

    /**
     * Poll interval in milliseconds for waitThreads, used when threadWait is zero or below at
     * start.
     */
    private static final long DEFAULT_THREAD_WAIT = 500;

    private boolean concurrentTriggers;
    private boolean concurrentJobs;
    /**
     * Kept in step with the two concurrency flags by both setExecutionMode methods; the default
     * runs everything in sequence.
     */
    private ExecutionMode executionMode = ExecutionMode.SYNCHRONIZED;

    /**
     * Read at every sleep, so a change made while running applies from the next cycle; the default
     * only replaces a value of zero or below when execute starts.
     */
    private long period = 0;

    private long threadWait = 0;

    /**
     * Creates a new JobExecutor.
     * JobExecutor can run multiple triggers, each with their associated jobs.
     * @param tasks The map containing triggers and their related jobs.
     */
    public JobExecutor(Map<Trigger,List<Job>> tasks) {
        super(tasks);
    }

    /**
     * JobExecutor wrapper for classes containing only a single trigger and job.
     * @param trigger The Trigger to be executed
     * @param job The Job to be executed on trigger action
     */
    public JobExecutor(Trigger trigger, Job job) {
        super(trigger, job);
    }

    /**
     * Runs this executor's run, and so execute, on a new thread named SchedulerThread, and returns
     * it so the caller can join or interrupt it.
     */
    public Thread executeThread() {
        Thread thread = new Thread(this, "SchedulerThread");
        thread.start();
        return (thread);
    }

    public void execute() throws ExecutorException {

        // The check and the set happen under one lock, so two concurrent calls cannot both start a
        // loop; the later one logs and returns.
        synchronized (this) {
            if (isRunning()) {
                log.error("This executor is already running");
                return;
            }
            setRunning(true);
        }

        // The defaults are written back into the fields, so later reads by the loops see them too.
        if (period <= 0) {
            period = DEFAULT_PERIOD;
        }

        if (threadWait <= 0) {
            threadWait =  DEFAULT_THREAD_WAIT;
        }

        // ASYNC_TRIGGERS and ASYNCHRONIC share asyncRun; in this class only runJobs tells them
        // apart, running jobs in sequence for the first and on their own threads for the second.
        switch (executionMode) {

        case SYNCHRONIZED:
            log.debug("Running in synchronized mode");
            syncRun();
            break;

        case ASYNC_TRIGGERS:
            log.debug("Running async triggers with sync jobs");
            asyncRun();
            break;

        case ASYNC_JOBS:
            log.debug("Running sync triggers with async jobs");
            asyncJobsRun();
            break;

        case ASYNCHRONIC:
            log.debug("Running in asynchronic mode");
            asyncRun();
            break;

        default:
            break;

        }
    }

    /**
     * Runnable entry point: run cannot throw checked exceptions, so an ExecutorException, which
     * the loops raise on interruption, is logged and ends the thread.
     */
    public void run() {
        try {
            execute();
        }
        catch (ExecutorException ee) {
            log.fatal("JobExecutor failed", ee);
        }
    }

    /**
     * Chooses sequential or threaded job running from the mode current at the call, and logs
     * rather than rethrows job failures and interruptions.
     */
    public void runJobs(Trigger trigger, Object detonator) {
        try {
            if ((executionMode == ExecutionMode.SYNCHRONIZED) || (executionMode == ExecutionMode.ASYNC_TRIGGERS)) {
                runJobsSynchronously(trigger, detonator);
            }
            else {
                runJobsAsynchronously(trigger, detonator);
            }
        }
        catch (JobException je) {
            log.error("Job execution failed", je);
        }
        catch (InterruptedException ie) {
            log.error("Job completition wait interrupted", ie);
        }
    }

    private void runJobsAsynchronously(Trigger trigger, Object detonator) throws InterruptedException {

        // A null detonator means the trigger did not fire, so no threads are started.
        if (detonator != null) {

            List<Job> jobs = super.getJobs(trigger);
            List<Thread> jobThreads = new ArrayList<Thread>(jobs.size());
            Thread jobThread;
            JobRunner jobRunner;
            int counter = 0;

            for (Job job : jobs) {
                // Thread names run from JobThread-1 to JobThread-n and restart at 1 on each call,
                // so they repeat across triggers.
                counter++;
                jobRunner = new JobRunner(job, detonator, this);
                jobThread = new Thread(jobRunner, "JobThread-" + counter);
                jobThreads.add(jobThread);
                jobThread.start();
            }

            // Blocks until every job thread has ended, so the caller does not move on to the next
            // trigger until all of this trigger's jobs are done.
            waitThreads(jobThreads);
        }
    }

    private void runJobsSynchronously(Trigger trigger, Object detonator) throws JobException {

        // Jobs run in list order on the caller's thread; an exception from one skips the rest of
        // the list.
        if (detonator != null) {

            List<Job> jobs = super.getJobs(trigger);

            for (Job job : jobs) {
                job.run(detonator);
            }
        }
    }

    private void syncRun() throws ExecutorException {

        Set<Trigger> triggers = super.getTriggers();
        Object detonator;

        try {
            // isRunning is checked only here, so after stop the loop finishes the current sweep
            // and its sleep before ending; an exception from a trigger or job is not caught and
            // leaves execute.
            while (isRunning()) {
                for (Trigger trigger : triggers) {
                    detonator = trigger.isTriggered();
                    runJobsSynchronously(trigger, detonator);
                }
                Thread.sleep(period);
            }
        }
        catch (InterruptedException ie) {
            String message = "Executor interrupted";
            // An interrupt during the sleep ends the loop as an ExecutorException, unlike
            // asyncRun, which resumes.
            throw new ExecutorException(message, ie);
        }
    }

    private void asyncRun() {

        Set<Trigger> triggers = super.getTriggers();
        List<Thread> triggerThreads = new ArrayList<Thread>(triggers.size());
        Thread thread;
        TriggerRunner triggerRunner;
        int counter;

        while (isRunning()) {

            counter = 0;
            // the threads of the previous period are not kept
            triggerThreads.clear();
            for (Trigger trigger : triggers) {
                counter++;
                // Each cycle starts a new thread per trigger and does not wait for them, so a slow
                // trigger thread from one cycle may still be running when the next cycle starts
                // its replacement.
                triggerRunner = new TriggerRunner(trigger, this);
                thread = new Thread(triggerRunner, "TriggerThread-" + counter);
                triggerThreads.add(thread);
                thread.start();
            }
            try {
                Thread.sleep(period);
            }
            catch (InterruptedException ie) {
                // The interrupt is only logged and the loop goes on, so in this mode only stop
                // ends the loop.
                log.warn("Waiting for the next execution cycle was interrupted. Resuming operations.");
                if (log.isDebugEnabled()) {
                    log.debug("Cause of the interruption of the wait", ie);
                }
            }
        }
    }

    private void asyncJobsRun() throws ExecutorException {

        Set<Trigger> triggers = super.getTriggers();
        Object detonator;

        try {
            while (isRunning()) {
                for (Trigger trigger : triggers) {
                    detonator = trigger.isTriggered();
                    // Each trigger's job threads are all awaited before the next trigger is
                    // checked, so triggers stay sequential while jobs overlap. Example: with ten
                    // triggers that always fire and threadWait at 500, each cycle spends at least
                    // 5 seconds waiting before the period sleep.
                    runJobsAsynchronously(trigger, detonator);
                }
                Thread.sleep(period);
            }
        }
        catch (InterruptedException ie) {
            String message = "Executor interrupted";
            throw new ExecutorException(message, ie);
        }
    }

    private void waitThreads(List<Thread> threads) {

        // Starts true so the loop body runs at least once.
        boolean threadAlive = true;

        while (threadAlive) {

            try {
                // Sleeps before the first check, so each wait lasts at least threadWait even if
                // every thread has already ended; with 500 ms, a job taking 1.2 s is first seen
                // finished at the third check, after about 1.5 s.
                Thread.sleep(threadWait);
            }
            catch (InterruptedException ie) {
                // An interrupt does not end the wait; polling goes on until no thread is alive.
                log.warn("Waiting for the thread completition was interrupted. Resuming operations.");
                if (log.isDebugEnabled()) {
                    log.debug("Cause of the interruption of the wait", ie);
                }
            }

            threadAlive = false;
            for (Thread thread : threads) {
                if (thread.isAlive()) {
                    threadAlive = true;
                }
            }
        }
    }

    public void setConcurrentTriggers(boolean concurrent) {

        concurrentTriggers = concurrent;
        setExecutionMode();

    }

    public void setConcurrentJobs(boolean concurrent) {

        concurrentJobs = concurrent;
        setExecutionMode();
    }

    /**
     * Both flags give ASYNCHRONIC, triggers only gives ASYNC_TRIGGERS, jobs only gives ASYNC_JOBS,
     * and neither gives SYNCHRONIZED.
     */
    private void setExecutionMode() {
        if (concurrentJobs && concurrentTriggers) {
            executionMode = ExecutionMode.ASYNCHRONIC;
        }
        else if (!concurrentJobs && concurrentTriggers) {
            executionMode = ExecutionMode.ASYNC_TRIGGERS;
        }
        else if (concurrentJobs && !concurrentTriggers) {
            executionMode = ExecutionMode.ASYNC_JOBS;
        }
        else {
            executionMode = ExecutionMode.SYNCHRONIZED;
        }
    }

    public ExecutionMode getExecutionMode() {
        return (executionMode);
    }

    /**
     * The reverse of the private setExecutionMode: it sets both flags from the mode, so either
     * kind of setter leaves the two views consistent. A change while running affects runJobs at
     * once, but not the loop that execute has already chosen.
     */
    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
        switch (executionMode) {
        case SYNCHRONIZED:
            concurrentTriggers = false;
            concurrentJobs = false;
            break;

        case ASYNC_TRIGGERS:
            concurrentTriggers = true;
            concurrentJobs = false;
            break;

        case ASYNC_JOBS:
            concurrentTriggers = false;
            concurrentJobs = true;
            break;

        case ASYNCHRONIC:
            concurrentTriggers = true;
            concurrentJobs = true;
            break;

        default:
            break;
        }
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setThreadWait(long threadWait) {
        this.threadWait = threadWait;
    }

    public enum ExecutionMode implements MappableEnum {

        SYNCHRONIZED("Syncronized triggers, synchronized jobs"),
        ASYNC_TRIGGERS("Concurrent triggers, synchronized jobs/trigger"),
        ASYNC_JOBS("Synchronized triggers, concurrent jobs/trigger"),
        ASYNCHRONIC("Concurrent triggers, concurrent jobs");

        private String description;

        private ExecutionMode(String description) {
            this.description = description;
        }

        /**
         * Returns the readable text given with each constant.
         */
        public String getDescription() {
            return (this.description);
        }

    }
}
