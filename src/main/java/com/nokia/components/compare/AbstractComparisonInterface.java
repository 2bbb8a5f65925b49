package com.nokia.components.compare;

/**
 * This is abstract implementation of ComparisionInterface.
 * It defines isSameItem(ComparisonInterface) method by comparing
 * distinquishionKey Strings. ComparisonInterface implementations can extend this
 * abstract class and only implement equalValues and getDistinquishionKey methods.
 */
public abstract class AbstractComparisonInterface implements ComparisonInterface {

    /**
     * Compare this object to other object
     * @param obj
     * @return true if objects contains values that equal with each other
     */
    public abstract boolean equalValues(Object obj);

    /**
     * Implement this method to return String that identifies instance
     * of class uniquely. Smallest key must not contains "." or ","
     * @return key that identifies this object uniquely.
     */
    public abstract String getDistinquishionKey();

    /**
     * @param c
     * @return true if this item is considered to be same instance the cpmparison parameter
     */
    public boolean isSameItem(ComparisonInterface c) {
        // A null argument is never the same item, so callers need no null check.
        if (c == null) {
            return false;
        }
        String key1 = this.getDistinquishionKey();
        String key2 = c.getDistinquishionKey();
        // Identity rests only on the distinquishion keys, never on values. This object's key must
        // not be null; a null key on the other item simply gives false.
        if (key1.equals(key2)) {
            return true;
        }
        return false;
    }
}
