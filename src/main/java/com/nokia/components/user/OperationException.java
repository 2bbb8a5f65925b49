package com.nokia.components.user;

/**
 * Thrown when an operation on a user or its groups fails.
 */
public class OperationException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
