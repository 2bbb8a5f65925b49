/*
 * Drives JobExecutor with test triggers that count their polls and test jobs that record the
 * detonator and thread name of each run. The tests cover a single trigger in the default mode, the
 * thread each ExecutionMode runs in, how the two concurrency flags map to modes, a trigger that
 * never fires, and a job that always fails. waitFor polls a job's records for up to ten seconds
 * before asserting.
 */
package com.nokia.components.scheduler;

import com.nokia.components.scheduler.JobExecutor.ExecutionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * JobExecutor polling counting triggers and running their jobs.
 */
public class JobExecutorTest extends TestCase {

    /** Returns "name n" at its n:th poll, or null when silent. */
    static class CountingTrigger implements Trigger {
        private final String name;
        private final boolean silent;
        /**
         * isTriggered is synchronized because in the asynchronous modes polls may come from
         * several threads.
         */
        private int polls;

        CountingTrigger(String name, boolean silent) {
            this.name = name;
            this.silent = silent;
        }

        public String getName() {
            return name;
        }

        public synchronized Object isTriggered() {
            polls++;
            // For example, the third poll of the trigger named tick returns "tick 3".
            return silent ? null : name + " " + polls;
        }
    }

    /** Records the detonators it got and the threads it ran in; fails when asked. */
    static class CountingJob implements Job {
        /**
         * These are synchronized lists because jobs may run on other threads while the test thread
         * reads them.
         */
        final List<Object> detonators = Collections.synchronizedList(new ArrayList<Object>());
        final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
        private final boolean failing;

        CountingJob(boolean failing) {
            this.failing = failing;
        }

        public void run(Object detonator) throws JobException {
            detonators.add(detonator);
            threads.add(Thread.currentThread().getName());
            if (failing) {
                throw new JobException("job failed on " + detonator);
            }
        }
    }

    public void testRunsJobWithDetonator() throws Exception {
        CountingJob job = new CountingJob(false);
        JobExecutor executor = new JobExecutor(new CountingTrigger("tick", false), job);
        // A short period lets three runs finish well within waitFor's ten seconds.
        executor.setPeriod(20);
        // executeThread returns the thread running the executor, which the test joins after stop.
        Thread thread = executor.executeThread();
        waitFor(job, 3);

        // a second execute on the running executor returns at once
        Thread again = new Thread(executor);
        // The bounded join followed by isAlive shows that the second execute returned by itself.
        again.start();
        again.join(2000);
        assertFalse(again.isAlive());

        executor.stop();
        thread.join(2000);
        assertFalse(thread.isAlive());
        // No mode was set, so this is the default mode.
        assertEquals(ExecutionMode.SYNCHRONIZED, executor.getExecutionMode());
        // The detonators are the trigger's return values in poll order; only the first three are
        // compared because more may run before stop.
        assertEquals(Arrays.asList("tick 1", "tick 2", "tick 3"), job.detonators.subList(0, 3));
        // In the default mode the job runs in the executor's own thread.
        assertEquals("SchedulerThread", job.threads.get(0));
    }

    public void testModes() throws Exception {
        // The expected thread name prefixes follow the declaration order of
        // ExecutionMode.values(), so reordering the enum breaks this test.
        String[] threads = { "SchedulerThread", "TriggerThread-", "JobThread-", "JobThread-" };
        ExecutionMode[] modes = ExecutionMode.values();
        for (int m = 0; m < modes.length; m++) {
            Map<Trigger, List<Job>> tasks = new HashMap<Trigger, List<Job>>();
            List<CountingJob> jobs = new ArrayList<CountingJob>();
            for (int t = 0; t < 2; t++) {
                CountingJob first = new CountingJob(false);
                CountingJob second = new CountingJob(false);
                tasks.put(new CountingTrigger("trigger" + t, false), Arrays.<Job>asList(first, second));
                jobs.add(first);
                jobs.add(second);
            }
            JobExecutor executor = new JobExecutor(tasks);
            executor.setExecutionMode(modes[m]);
            executor.setPeriod(20);
            executor.setThreadWait(5);
            Thread thread = executor.executeThread();
            for (CountingJob job : jobs) {
                waitFor(job, 2);
                // Only the thread of each job's first run is checked against the prefix for the
                // mode.
                assertTrue(modes[m] + " ran in " + job.threads, job.threads.get(0).startsWith(threads[m]));
            }
            executor.stop();
            thread.join(2000);
            assertFalse(modes[m].getDescription(), thread.isAlive());
        }

        JobExecutor executor = new JobExecutor(new CountingTrigger("tick", false), new CountingJob(false));
        // The two flags combine: jobs only gives ASYNC_JOBS, both give ASYNCHRONIC, and triggers
        // only gives ASYNC_TRIGGERS.
        executor.setConcurrentJobs(true);
        assertEquals(ExecutionMode.ASYNC_JOBS, executor.getExecutionMode());
        executor.setConcurrentTriggers(true);
        assertEquals(ExecutionMode.ASYNCHRONIC, executor.getExecutionMode());
        executor.setConcurrentJobs(false);
        assertEquals(ExecutionMode.ASYNC_TRIGGERS, executor.getExecutionMode());
    }

    public void testSilentTriggerAndFailingJob() throws Exception {
        CountingJob unfired = new CountingJob(false);
        CountingJob failing = new CountingJob(true);
        CountingJob other = new CountingJob(false);
        Map<Trigger, List<Job>> tasks = new HashMap<Trigger, List<Job>>();
        tasks.put(new CountingTrigger("silent", true), Arrays.<Job>asList(unfired));
        tasks.put(new CountingTrigger("tick", false), Arrays.<Job>asList(failing, other));
        JobExecutor executor = new JobExecutor(tasks);
        // With concurrent jobs, failing and other run separately; both reaching three runs shows
        // that a throwing job stops neither its sibling nor later polls.
        executor.setConcurrentJobs(true);
        executor.setPeriod(20);
        executor.setThreadWait(5);
        Thread thread = executor.executeThread();
        waitFor(failing, 3);
        waitFor(other, 3);
        executor.stop();
        thread.join(2000);
        // The silent trigger returns null on every poll, so its job never ran.
        assertTrue(unfired.detonators.isEmpty());
    }

    private static void waitFor(CountingJob job, int runs) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The loop ends after ten seconds even if the job is stuck; the assertion then reports how
        // many runs there were.
        while (job.detonators.size() < runs && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("job ran " + job.detonators.size() + " times", job.detonators.size() >= runs);
    }
}
