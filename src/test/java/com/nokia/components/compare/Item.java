package com.nokia.components.compare;

/**
 * Test bean: an item told apart by its key, compared by its value.
 */
public class Item extends AbstractComparisonInterface {

    private String key;
    private int value;

    public Item(String key, int value) {
        this.key = key;
        this.value = value;
    }

    public boolean equalValues(Object obj) {
        // Compares only the value; the key decides which items are paired.
        return obj instanceof Item && ((Item) obj).value == value;
    }

    /**
     * Items with equal keys are treated as the same item for comparison.
     */
    public String getDistinquishionKey() {
        return key;
    }

    public String toString() {
        return key + "=" + value;
    }
}
