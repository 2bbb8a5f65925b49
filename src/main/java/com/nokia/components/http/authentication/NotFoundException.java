package com.nokia.components.http.authentication;

/**
 * Thrown when a request has no parameter for a key.
 */
public class NotFoundException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public NotFoundException(String message) {
        super(message);
    }
}
