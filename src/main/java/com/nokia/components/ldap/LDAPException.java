package com.nokia.components.ldap;

/**
 * Base class for exception thrown by the nedi-extensions LDAP package.
 * 
 */

public class LDAPException extends Exception {
    /**
     * Constructor
     */
    public LDAPException() {}

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public LDAPException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param cause Exception causing this exception to be thrown
     */
    public LDAPException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString(), or null when the cause is
        // null; the cause stays reachable through getCause().
        super(cause);
    }

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public LDAPException(String message, Throwable cause) {
        super(message, cause);
    }
}
