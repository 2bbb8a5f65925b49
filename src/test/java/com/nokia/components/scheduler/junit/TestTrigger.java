/*
 * A trigger that fires on every check, logging its name each time, so each poll runs all of its
 * jobs.
 */
package com.nokia.components.scheduler.junit;

import com.nokia.components.scheduler.Trigger;
import com.nokia.components.scheduler.TriggerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestTrigger implements Trigger {

    private static final Log log = LogFactory.getLog(TestTrigger.class);

    private String name;

    public TestTrigger(String name) {
        this.name = name;
    }

    public String getName() {
        return (name);
    }

    public Object isTriggered() throws TriggerException {
        log.info("Running trigger " + name);
        // A new non-null object on every call, which is what makes the executor run this trigger's
        // jobs.
        return (new Object());
    }

}
