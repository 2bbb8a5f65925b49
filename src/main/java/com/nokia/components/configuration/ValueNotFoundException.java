package com.nokia.components.configuration;

/**
 * Thrown when a configuration has no value for a key.
 */
public class ValueNotFoundException extends ConfigurationException {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public ValueNotFoundException(String message) {
        super(message);
    }
}
