/*
 * Holds five properties (a name, a creation Date, an owner Item, a map of limits and a list of
 * Items) that ObjectComparatorTest compares by getter. They are set once in the constructor and
 * only read afterwards.
 */
package com.nokia.components.compare;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Test bean compared by ObjectComparatorTest.
 */
public class Account {

    private String name;
    private Date created;
    private Item owner;
    private Map<String, Integer> limits;
    private List<Item> items;

    /**
     * Stores the map and list references as given, without copying; any argument may be null.
     */
    public Account(String name, Date created, Item owner, Map<String, Integer> limits, List<Item> items) {
        this.name = name;
        this.created = created;
        this.owner = owner;
        this.limits = limits;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public Date getCreated() {
        return created;
    }

    public Item getOwner() {
        return owner;
    }

    public Map<String, Integer> getLimits() {
        return limits;
    }

    public List<Item> getItems() {
        return items;
    }
}
