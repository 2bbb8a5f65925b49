/*
 * Bean with a number, a title and a link to its Customer, so a customer and its contracts can
 * refer to each other in a cycle.
 */
package com.nokia.components.clone;

/**
 * Test bean: an item of Customer, referring back to its customer.
 */
public class Contract {

    private Long number;
    private String title;
    /**
     * Set only by the caller; nothing here keeps it in step with the customer's contract list.
     */
    private Customer customer;

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
