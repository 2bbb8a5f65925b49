package com.nokia.components.clone;

/**
 * Test bean: a nested bean of Customer.
 */
public class Address {

    /**
     * The cloner tests check that this is copied into a new Address.
     */
    private String street;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
