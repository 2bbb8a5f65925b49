/*
 * A job that only logs its name and the detonator it was given, and never throws.
 */
package com.nokia.components.scheduler.junit;

import com.nokia.components.scheduler.Job;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestJob implements Job {

    private static final Log log = LogFactory.getLog(TestJob.class);

    private String name;

    public TestJob(String name) {
        this.name = name;
    }

    public void run(Object detonator) {
        log.info("Executing job " + name + " detonator: " + detonator);
    }

}
