package com.nokia.components.clone;

/**
 * Thrown when a FieldCloneHandler can not be initialized from its configuration.
 */
public class InitializationException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public InitializationException(String message) {
        super(message);
    }
}
