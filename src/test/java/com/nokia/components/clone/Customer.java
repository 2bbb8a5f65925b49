/*
 * Source bean for the cloner tests: plain values, a nested Address, lists and maps of strings,
 * contracts and addresses, and three strings that the Hibernate test turns into Country entities.
 * Each getter returns the field itself and each setter stores the argument as given, with no copy
 * or check.
 */
package com.nokia.components.clone;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Test bean: the original of the cloner tests.
 */
public class Customer {

    private Long id;
    private String name;
    private Integer age;
    /**
     * A Date here, while CustomerView holds born as a String.
     */
    private Date born;
    private Address address;
    private List<String> tags;
    private Map<String, String> notes;
    /**
     * Each Contract may point back to this customer through its own customer field.
     */
    private List<Contract> contracts;
    private Map<Integer, Address> addresses;
    private String status;
    /**
     * A single country code; the test sets "FI" and expects the view to hold the Finland entity.
     */
    private String country;
    /**
     * Comma separated codes such as "SE,US,XX"; the test expects the view to hold only the codes
     * found in the table, in this order.
     */
    private String countries;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public Date getBorn() {
        return born;
    }

    public void setBorn(Date born) {
        this.born = born;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Map<String, String> getNotes() {
        return notes;
    }

    public void setNotes(Map<String, String> notes) {
        this.notes = notes;
    }

    public List<Contract> getContracts() {
        return contracts;
    }

    public void setContracts(List<Contract> contracts) {
        this.contracts = contracts;
    }

    public Map<Integer, Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(Map<Integer, Address> addresses) {
        this.addresses = addresses;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountries() {
        return countries;
    }

    public void setCountries(String countries) {
        this.countries = countries;
    }
}
