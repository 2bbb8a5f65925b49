package com.nokia.components.scheduler;

/**
 * Thrown by a Trigger whose check fails.
 */
public class TriggerException extends ExecutorException {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public TriggerException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public TriggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
