package com.nokia.components.configuration;

/**
 * Thrown when a Configurator can not initialize or change its values.
 */
public class ConfiguratorException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception
     */
    public ConfiguratorException(String message) {
        super(message);
    }
}
