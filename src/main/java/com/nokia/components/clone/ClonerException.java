package com.nokia.components.clone;

/**
 * Thrown when an instance can not be cloned as configured.
 */
public class ClonerException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public ClonerException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public ClonerException(String message, Throwable cause) {
        super(message, cause);
    }
}
