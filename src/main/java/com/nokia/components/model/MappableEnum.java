package com.nokia.components.model;

/**
 * An enumeration whose constants carry a human readable description, e.g. for
 * mapping them to a user interface or a status message.
 */
public interface MappableEnum {

    /**
     * @return the description of this constant
     */
    public String getDescription();
}
