/*
 * Target bean of the cloner tests. Where Customer holds a Date and a list of contracts, this class
 * holds text, and where Customer holds country codes, it holds Country entities.
 */
package com.nokia.components.clone;

import java.util.Collection;

/**
 * Test bean: Customer cloned by field handlers.
 */
public class CustomerView {

    private String name;
    private String born;
    private String contracts;
    private Country country;
    /**
     * The collection type is left open; with the configuration the test uses it holds an
     * ArrayList.
     */
    private Collection<Country> countries;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBorn() {
        return born;
    }

    public void setBorn(String born) {
        this.born = born;
    }

    public String getContracts() {
        return contracts;
    }

    public void setContracts(String contracts) {
        this.contracts = contracts;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Collection<Country> getCountries() {
        return countries;
    }

    public void setCountries(Collection<Country> countries) {
        this.countries = countries;
    }
}
