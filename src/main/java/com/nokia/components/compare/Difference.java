package com.nokia.components.compare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Difference maintains difference of Object. Key is name of the field.
 * If field is some data structure as List, Set or Map difference also
 * contains value keys and values from inside the datastructure.
 *
 * Difference provides methods to get difference elements of data structures and fields but it also
 * provides easier way to dump difference of Object to toString
 *
 * If you're going to use Difference toString method the size of all lists (valueKeys, oldValues and newValues) must be same.
 */
public class Difference {

    /**
     * Default length of value when generating Difference.toString value llines
     */
    private static final int DEFAULT_VALUE_LENGTH = 16;

    /**
     * Dateformat used in Difference toString method to format java.util.Dates
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Building blocks of the toString line layout.
     */
    private static final String KEY = "key:";
    private static final String VALUE_KEY = "value key:\t";
    private static final String OLD_VALUE = "Old value:\t";
    private static final String NEW_VALUE = "New value:\t";
    private static final String SEPARATOR = "\t";
    private static final String VALUE_SEPARATOR = "|";
    private static final String WHITE_SPACE = " ";

    private String key;
    /**
     * valueKeys, oldValues and newValues are parallel: every add appends to all three, so index i
     * describes one pair. A null value key marks a plain old/new pair.
     */
    private List valueKeys;
    private List oldValues;
    private List newValues;

    // Values that were equal in both compared objects

    private List unchangedValueKeys;
    /**
     * Parallel like the changed lists. Each add puts exactly one entry in each list, so the
     * indexes stay aligned even though new is added before old.
     */
    private List unchangedOldValues;
    private List unchangedNewValues;
    /**
     * Not printed by toString.
     */
    private Object metaData;

    /**
     * Constructor without key.
     */
    protected Difference() {
        // Key stays null. ObjectComparator returns such empty instances to mean "no difference".
        valueKeys = new ArrayList();
        oldValues = new ArrayList();
        newValues = new ArrayList();
        unchangedValueKeys = new ArrayList();
        unchangedOldValues = new ArrayList();
        unchangedNewValues = new ArrayList();
    }

    /**
     * Constructor to use to created Difference objects intended to use only one key with
     * only one oldValue newValue pair.
     *
     * @param key
     * @param oldValue
     * @param newValue
     */
    public Difference(String key, Object oldValue, Object newValue) {
        this(key);
        // The null value key tells toString to print no key for this pair.
        valueKeys.add(null);
        oldValues.add(oldValue);
        newValues.add(newValue);
    }

    /**
     * Constructor with key.
     * @param key
     */
    public Difference(String key) {
        this();
        this.key = key;
    }

    /**
     * This constructor can be used to create Difference object that has a value key
     * for its oldValue newValue pair, for example a key of a map entry.
     */
    public Difference(String key, Object valueKey, Object oldValue, Object newValue) {
        this(key);
        valueKeys.add(valueKey);
        oldValues.add(oldValue);
        newValues.add(newValue);
    }
    
    /**
     * This method can be used to add both values
     *
     * @param oldValue old value
     * @param newValue new value
     */
    public void addValues(Object oldValue, Object newValue) {
        valueKeys.add(null);
        oldValues.add(oldValue);
        newValues.add(newValue);
    }
    
    /**
     * This method can be used to add both values
     *
     * @param valueKey
     * @param oldValue old value
     * @param newValue new value
     */
    public void addValues(Object valueKey, Object oldValue, Object newValue) {
        valueKeys.add(valueKey);
        oldValues.add(oldValue);
        newValues.add(newValue);
    }

    /**
     * This method can be used to add values that do not belong to Difference field
     * but they can be equal. These values will be set to unchangedOldValues and unchangedNewValues
     * lists, which are usually used when Difference fields are interfaces and maps of 'these'
     * Difference fields are comparable objects.
     *
     * For example. comparing classes Customer -> Insurances
     * we usually want to know which Insurances are changed and which are not.
     * Thus maps of Insurances are placed in getInsurances method of Customer class and
     * ObjectComparison needs to keep track of both changed and unchanged values of the map.
     *
     * unchangedOldValues and unchangedNewValues are not used in toString method by default
     *
     * @param valueKey
     * @param unchangedOld unchanged old value
     * @param unchangedNew unchanged new value
     */
    public void addUnchangedValues(Object valueKey, Object unchangedOld, Object unchangedNew) {
        // One entry per list keeps the indexes aligned. The new-before-old order has no effect on
        // that.
        unchangedValueKeys.add(valueKey);
        unchangedNewValues.add(unchangedNew);
        unchangedOldValues.add(unchangedOld);
    }

    /**
     * This method can be used to add values that do not belong to Difference field
     * but they can be equal. These values will be set to unchangedOldValues and unchangedNewValues
     * lists, which are usually used when Difference fields are interfaces and maps of 'these'
     * Difference fields are comparable objects.
     *
     * For example. comparing classes Customer -> Insurances
     * we usually want to know which Insurances are changed and which are not.
     * Thus maps of Insurances are placed in getInsurances method of Customer class and
     * ObjectComparison needs to keep track of both changed and unchanged values of the map.
     *
     * unchangedOldValues and unchangedNewValues are not used in toString method by default
     *
     * @param unchangedOld unchanged old value
     * @param unchangedNew unchanged new value
     */
    public void addUnchangedValues(Object unchangedOld, Object unchangedNew) {
        unchangedValueKeys.add(null);
        unchangedNewValues.add(unchangedNew);
        unchangedOldValues.add(unchangedOld);
    }

    /**
     * This method can be used to append prefix to key, which is used by toString() -method
     *
     * @param keyPrefix to be appended.
     */
    public void appendKeyPrefix(String keyPrefix) {
        // Prefixes stack to the left: key "x", then "a.", then "b." gives "b.a.x".
        if (key == null){
            key = keyPrefix;
        }
        else {
            key = keyPrefix + key;
        }
    }

    /**
     * @return field name. Field name is used also in toString() -method
     */
    public String getKey() {
        return key;
    }

    /**
     * @return list of new values. Index of list is same as in valueKeys and
     * oldValues
     */
    public List getNewValues() {
        // The live list is returned. Changing only one of the parallel lists breaks the index
        // alignment.
        return newValues;
    }

    /**
     * @return list of old values. Index of list is same as in valueKeys and
     * newValues
     */
    public List getOldValues() {
        return oldValues;
    }

    /**
     * @return list of value keys. Index of list is same as in oldValues and
     * newValues
     */
    public List getValueKeys() {
        return valueKeys;
    }

    /**
     * @return list of unchangedNewValues. Index of list is same as in unchangedValueKeys and
     * unchangedOldValues
     */
    public List getUnchangedNewValues() {
        return unchangedNewValues;
    }

    /**
     * @return list of unchangedOldValues. Index of list is same as in unchangedValueKeys and
     * unchangedNewValues
     */
    public List getUnchangedOldValues() {
        return unchangedOldValues;
    }

    /**
     * @return list of unchangedValueKeys. Index of list is same as in
     * unchangedOldValues and unchangedNewValues
     */
    public List getUnchangedValueKeys() {
        return unchangedValueKeys;
    }

    /**
     * @return number of values this Difference object contains
     */
    public int size() {
        // Counts oldValues only, which relies on the three changed-value lists growing together.
        return oldValues.size();
    }

    /**
     * @return number of unchanged values this Difference object contains
     */
    public int unchangedSize() {
        return unchangedOldValues.size();
    } 

    /**
     * Append to parameter Difference to values of this difference
     * @param d
     */
    public void addAll(Difference d) {
        // Appends d's entries after this object's entries. This key and metaData are kept, and d
        // is not modified. A null d throws NullPointerException.
        valueKeys.addAll(d.getValueKeys());
        oldValues.addAll(d.getOldValues());
        newValues.addAll(d.getNewValues());
        unchangedValueKeys.addAll(d.getUnchangedValueKeys());
        unchangedOldValues.addAll(d.unchangedOldValues);
        unchangedNewValues.addAll(d.unchangedNewValues);
    }

    /**
     * Set date format used in toString-method to format java.util.Dates
     *
     * @param newDateFormat new date format
     */
    public static void setDateFormat(SimpleDateFormat newDateFormat) {
        // Static, so it affects every Difference. A null format throws in toString once a Date is
        // printed.
        dateFormat = newDateFormat;
    }

    /**
     * @return metaData attached to this Difference
     */
    public Object getMetaData() {
        return metaData;
    }

    /**
     * Set object to be attached to this Difference as metadata
     *
     * @param metaData
     */
    public void setMetaData(Object metaData) {
        this.metaData = metaData;
    }

    /**
     * Outputs the difference of two objects: the key followed by
     * the old and new value of each value pair.
     *
     * @return pretty output
     */
    public String toString(){
        // Worked example: new Difference("name", "a", "b") prints "name \t Old value:\t a| New
        // value:\t b \t". An empty Difference prints only "\t", without its key.
        StringBuffer buffer = new StringBuffer();
        int size = oldValues.size();
        if (size >  0){
            // Index of the last pair. "|" goes after a new value only when a later pair follows
            // and the current pair has no value key.
            int separator = size - 1;
            buffer.append(key);
            buffer.append(WHITE_SPACE);
            buffer.append(SEPARATOR);
            buffer.append(WHITE_SPACE);
            Object valueKey = null;
            Object valueSeparatorKey = null;
            // valueKeys and newValues must be at least as long as oldValues, or get() throws
            // IndexOutOfBoundsException.
            for (int i=0;i < size; i++){
                int valueSeparator = i + 1;
                valueSeparatorKey = null;
                // if next value has a value key
                // we must append value separator to current value
                if (valueSeparator < size){
                    valueSeparatorKey = valueKeys.get(valueSeparator);
                }
                valueKey = valueKeys.get(i);
                // Differences that contain just oldValue-newValue pair
                // doesn't contain values keys
                if (valueKey != null){
                    buffer.append(valueKey);
                    // A value key gets " |" after it only if the next pair also has a value key.
                    // Otherwise "Old value:" follows it directly.
                    if (valueSeparatorKey != null){
                        buffer.append(VALUE_SEPARATOR);
                        buffer.append(WHITE_SPACE);
                    }
                }
                buffer.append(OLD_VALUE);
                buffer.append(WHITE_SPACE);
                Object valueObject = oldValues.get(i);
                    String value = null;
                    if (valueObject instanceof Date){
                        // SimpleDateFormat keeps mutable state and the instance is static, so
                        // formatting is serialized on it.
                        synchronized (dateFormat) { // shared by all differences
                            value = dateFormat.format(valueObject);
                        }
                    }
                    else if (valueObject != null){
                        value = valueObject.toString();
                    }
                    else {
                        // Null prints as an empty string, so a null value and "" look the same in
                        // the output.
                        value = "";
                    }

                buffer.append(value);
                buffer.append(VALUE_SEPARATOR);
                buffer.append(WHITE_SPACE);

                buffer.append(NEW_VALUE);
                buffer.append(WHITE_SPACE);
                valueObject = newValues.get(i);
                    if (valueObject instanceof Date){
                        synchronized (dateFormat) {
                            value = dateFormat.format(valueObject);
                        }
                    }
                    else if (valueObject != null){
                        value = valueObject.toString();
                    }
                    else {
                        value = "";
                    }
                buffer.append(value);
                // This appends VALUE_SEPARATOR if maps singular value doesn't contain
                // value keys
                if (i < separator && valueKey == null){
                    buffer.append(VALUE_SEPARATOR);
                }
                buffer.append(WHITE_SPACE);
            }
        }
        // The trailing tab is appended even when there are no pairs.
        buffer.append(SEPARATOR);
        return buffer.toString();
    }  
}
