/*
 * Runs a JobExecutor for about ten seconds in each of five setups, all with a one-second period.
 * The first is a single trigger with one job; the rest use ten triggers with ten jobs each, once
 * under every ExecutionMode. The test fails only if the test thread is interrupted or throws, and
 * it asserts nothing about the jobs.
 */
package com.nokia.components.scheduler.junit;

import com.nokia.components.scheduler.Job;
import com.nokia.components.scheduler.JobExecutor;
import com.nokia.components.scheduler.JobExecutor.ExecutionMode;
import com.nokia.components.scheduler.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecutorTest extends TestCase {

    private static final Log log = LogFactory.getLog(ExecutorTest.class);

    public void testExecutor() {
        TestTrigger trigger = new TestTrigger("Test Trigger");
        TestJob job = new TestJob("Test Job");
        JobExecutor executor;

        try {
            // Run only one trigger/job
            log.info("Testing syncronous execution");
            executor = new JobExecutor(trigger, job);
            executor.setExecutionMode(ExecutionMode.SYNCHRONIZED);
            executor.setPeriod(1000);
            Thread thread = new Thread(executor);
            // stop only clears the flag and the thread is not joined, so the last cycle of one
            // scenario can overlap the start of the next.
            thread.start();
            Thread.sleep(10000);
            executor.stop();

            // Build the triggers and their jobs to pass to the executor
            Map<Trigger,List<Job>> tasks = new HashMap<Trigger,List<Job>>();
            // Ten triggers times ten jobs gives 100 job runs per cycle, since every TestTrigger
            // fires on every check.
            for (int i=1; i<=10; i++) {
                trigger = new TestTrigger("Test Trigger "+i);

                List<Job> jobs = new ArrayList<Job>();
                for (int j=1; j<=10; j++) {
                    jobs.add(new TestJob("Test Job " + j));
                }
                tasks.put(trigger, jobs);
            }

            // Run multiple triggers, synchronized execution
            executor = new JobExecutor(tasks);
            // The same tasks map is reused by each of the next four executors, which in the shown
            // code only read it.
            executor.setExecutionMode(ExecutionMode.SYNCHRONIZED);
            executor.setPeriod(1000);
            thread = new Thread(executor);
            thread.start();
            Thread.sleep(10000);
            executor.stop();

            // Run multiple triggers, asynchronized jobs
            executor = new JobExecutor(tasks);
            // Each trigger's jobs are waited on for at least threadWait, 500 ms by default, so ten
            // triggers take at least 5 s per cycle plus the 1 s sleep, giving about two cycles in
            // the ten seconds.
            executor.setExecutionMode(ExecutionMode.ASYNC_JOBS);
            executor.setPeriod(1000);
            thread = new Thread(executor);
            thread.start();
            Thread.sleep(10000);
            executor.stop();

            // Run multiple triggers, asynchronized triggers
            executor = new JobExecutor(tasks);
            executor.setExecutionMode(ExecutionMode.ASYNC_TRIGGERS);
            executor.setPeriod(1000);
            thread = new Thread(executor);
            thread.start();
            Thread.sleep(10000);
            executor.stop();

            // Run multiple triggers, asynchronized triggers and jobs
            executor = new JobExecutor(tasks);
            executor.setExecutionMode(ExecutionMode.ASYNCHRONIC);
            executor.setPeriod(1000);
            thread = new Thread(executor);
            thread.start();
            Thread.sleep(10000);
            executor.stop();

        }
        catch (InterruptedException ie) {
            log.error("Something was interrupted", ie);
            fail("Something was interrupted: " + ie);
        }
        catch (Throwable t) {
            // Only throwables on the test thread reach here; ones raised on executor threads stay
            // on those threads.
            log.error("Executor failed", t);
            fail("Executor failed: " + t);
        }

    }

}
