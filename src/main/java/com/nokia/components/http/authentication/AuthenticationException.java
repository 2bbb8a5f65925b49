package com.nokia.components.http.authentication;

/**
 * Thrown when a request can not be authenticated.
 */
public class AuthenticationException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
