package com.nokia.components.scheduler;

/**
 * Thrown by a Job whose run fails.
 */
public class JobException extends ExecutorException {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public JobException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public JobException(String message, Throwable cause) {
        super(message, cause);
    }
}
