package com.nokia.components.scheduler;

/**
 * Interface that defines the required functionality of a Scheduler Trigger.
 *
 */
public interface Trigger {

    /**
     * Gets the simple textual name of the trigger.
     * @return The name of the trigger.
     */
    public String getName();

    /**
     * Checks whether the trigger requirements are met or not.
     * Any object can be returned and can be used as a detonator by the running jobs.
     * Returning a value of null means that the trigger has not been triggered.
     * @return A valid object if the trigger's requirements are met
     * @throws TriggerException
     */
    public Object isTriggered() throws TriggerException;

}
