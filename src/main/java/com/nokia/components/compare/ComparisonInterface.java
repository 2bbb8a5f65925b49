package com.nokia.components.compare;

/**
 * Implement this interface to use ObjectComparator-tool.
 * See ObjectComparator API documentation for more information
 */
public interface ComparisonInterface {

    /**
     * Compare this object to other object
     * @param obj
     * @return true if objects contains values that equal with each other
     */
    public boolean equalValues(Object obj);

    /**
     * Implement this method to return String that identifies instance
     * of class uniquely. Smallest key must not contains "." or ","
     * @return key that identifies this object uniquely.
     */
    public String getDistinquishionKey();

    /**
     * @param obj
     * @return true if this item is considered to be same instance the cpmparison parameter
     */
    public boolean isSameItem(ComparisonInterface obj);

}
