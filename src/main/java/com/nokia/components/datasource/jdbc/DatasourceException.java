package com.nokia.components.datasource.jdbc;

/**
 * Thrown when a datasource or its connections can not be had.
 */
public class DatasourceException extends Exception {

    /**
     * Constructor
     * 
     * @param message The message of this exception.
     * @param cause Exception causing this exception to be thrown
     */
    public DatasourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
