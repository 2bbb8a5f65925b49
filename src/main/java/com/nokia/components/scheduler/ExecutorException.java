package com.nokia.components.scheduler;

/**
 * Thrown when an Executor fails to run its triggers and jobs.
 */
public class ExecutorException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public ExecutorException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public ExecutorException(String message, Throwable cause) {
        super(message, cause);
    }
}
