package com.nokia.components.configuration;

/**
 * Thrown when a configuration can not be read, stored or changed.
 */
public class ConfigurationException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
