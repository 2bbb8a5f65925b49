package com.nokia.components.ldap;

/**
 * Thrown when a user can not be authenticated against the directory.
 */
public class AuthenticationException extends LDAPException {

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
