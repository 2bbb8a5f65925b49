package com.nokia.components.compare;

import com.nokia.components.tools.ReflectionTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ObjectComparator compares type safely two instances of compatible
 * classes.
 *
 * It uses internal Reflection-tools to get comparable attributes and for each attribute
 * ObjectComparator checks equality with equalValues(Object o) for ComparisonInterface
 * attributes and with equals otherwise.
 *
 * All attributes must have getter for this tool to work.
 *
 * ObjectComparator is able to access getter-methods through ReflectionTools.
 */
public class ObjectComparator {

    public static class Values {
        public Object oldValue;
        public Object newValue;
    }


    private static final Class[] EMPTY_PARAMETER_TYPES = null;
    private static final Object EMPTY_PARAMETERS = null;
    
    private static Log log = LogFactory.getLog(ObjectComparator.class);

    /**
     * Initial capacity of each leftover list.
     */
    private static final int DEFAULT_LIST_SIZE = 3;

    /**
     * Check parameters passed to compare method. Both parameters cannot be null
     * and one parameter must be instance of the other parameter's class
     * @param oldObject
     * @param newObject
     * @throws IllegalArgumentException if parameters are not valid
     */
    private static void checkCompareParameters(Object oldObject, Object newObject) throws IllegalArgumentException {
        if (oldObject == null) {
            throw new IllegalArgumentException("Can't compare null object oldObject");
        }
        if (newObject== null) {
            throw new IllegalArgumentException("Can't compare null object newObject");
        }
        Class clazz1 = oldObject.getClass();
        Class clazz2 = newObject.getClass();
        // Either object may be a subclass of the other's class; two sibling classes are rejected.
        if (!clazz1.isInstance(newObject) && !clazz2.isInstance(oldObject)) {
            throw new IllegalArgumentException("Can't compare incompatible objects. " + clazz1.getName() + " is not instance of " + clazz2.getName() + " or vice versa");
        }
        if (log.isDebugEnabled()) {
            log.debug("Comparing instance of "+ oldObject.getClass().getName() + " to " + newObject.getClass().getName());
        }
        
    }

    /**
     * 
     * @param oldObject
     * @param newObject
     * @return List of Differences between oldObject and newObject
     * @throws IllegalArgumentException if any of parameters are null or parameter objects are of incompatible classes
     */
    public static List compare(Object oldObject, Object newObject) throws IllegalArgumentException {
        long start = System.currentTimeMillis();
        checkCompareParameters(oldObject, newObject);
        Class clazz1 = oldObject.getClass();
        Class clazz2 = newObject.getClass();
        // Getters are taken from the old object's class only. One the new object's class lacks is
        // reported as a Difference.
        Map methodsToCompare = ReflectionTools.getMethods(clazz1, ReflectionTools.GETTER_PREFIX);
        List result = compare(methodsToCompare, clazz1, oldObject, clazz2, newObject, null);
        if (log.isDebugEnabled()) {
            log.debug("COMPARISON TOOK: " + (System.currentTimeMillis() - start) + " ms");
        }
        return result;
    }

    /**
     * 
     * @param getterNames
     * @param oldObject
     * @param newObject
     * @param metaData
     * @return List of Differences between oldObject and newObject
     * @throws NoSuchMethodException if some method getter cannot be found
     * @throws IllegalArgumentException if any of parameters are null or parameter objects are of incompatible classes
     */
    public static List compare(List<String>  getterNames, Object oldObject, Object newObject, Object metaData) throws NoSuchMethodException {        
        long start = System.currentTimeMillis();
        checkCompareParameters(oldObject, newObject);
        Class clazz1 = oldObject.getClass();
        Class clazz2 = newObject.getClass();
        Map methodsToCompare = ReflectionTools.getMethods(getterNames, clazz1, clazz2);
        List result = compare(methodsToCompare, clazz1, oldObject, clazz2, newObject, metaData);
        if (log.isDebugEnabled()) {
            log.debug("COMPARISON TOOK: " + (System.currentTimeMillis() - start) + " ms");
        }
        return result;
    }

    public static List compare(List<String>  getterNames, Object oldObject, Object newObject) throws NoSuchMethodException {
        return compare(getterNames, oldObject, newObject, null);
    }

    /**
     * Each map key is invoked as a public no-argument method on both objects. A missing method or
     * a failed call is recorded as a Difference whose values are the Method objects, with null
     * standing for a missing one.
     */
    protected static List compare(Map methodsToCompare, Class clazz1, Object oldObject,  Class clazz2, Object newObject, Object metaData ){
        Set keys = methodsToCompare.keySet();
        Iterator i = keys.iterator();
        String name = null;
        Method m1 = null;
        Method m2 = null;
        Difference d = null;
        ArrayList result = new ArrayList();
        while (i.hasNext()){
            name = (String)i.next();
            try {
                // getMethod finds public methods only, inherited ones included.
                m1 = clazz1.getMethod(name);
            } catch (NoSuchMethodException e) {
                String message = "Could not find method " + clazz1 + "."  + name + "(). Handling it as a Difference";
                log.warn(message ,e);
                m1 = null;
            }
            try {
                m2 = clazz2.getMethod(name);
            } catch (NoSuchMethodException e) {
                String message = "Could not find method " + clazz2 + "."  + name + "(). Handling it as a Difference";
                log.warn(message ,e);
                m2 = null;
            }
            if (m1 != null && m2 != null) {
                try {
                    Object oldValue = m1.invoke(oldObject);
                    Object newValue = m2.invoke(newObject);
                    d = ObjectComparator.compare(name, oldValue, newValue);
                    // d is returned empty if compared fields are equal
                    if (d.size() > 0 || d.unchangedSize() > 0) {
                        // Also kept when only unchanged values exist, so a collection with no
                        // changes still appears with size() 0. metaData is set only here, not on
                        // the error Differences.
                        d.setMetaData(metaData);
                        result.add(d);
                    }
                } catch (IllegalAccessException e) {
                    String message = "Could not execute method " + clazz2 + ".name()";
                    log.fatal(message, e);
                    result.add(new Difference(name, m1, m2));
                } catch (InvocationTargetException e) {
                    String message = "Exception occurred executing method " + clazz2 + ".name(). Cause: " + e.getCause().getMessage();
                    log.fatal(message, e);
                    log.fatal(e.getCause());
                    result.add(new Difference(name, m1, m2));
                }
            } else {
                result.add(new Difference(name, m1, m2));
            }
        }
        return result;
    }

    /**
     * One pass over m1's keys, skipping keys already in processedKeys. oldMapM1 tells whether m1
     * is the old map, so pairs are always stored as (old, new). processedKeys is mutated and
     * returned in result[0], the Difference in result[1].
     */
    private static Object[ ] compare(List processedKeys, Map m1, Map m2, boolean oldMapM1) {
        Object[] result = new Object[2];
        Difference d = new Difference();
        Set keys = m1.keySet();
        Iterator i = keys.iterator();
        Object mapKey = null;
        Object oldValue = null;
        Object newValue = null;
        while (i.hasNext()) {
            mapKey = i.next();
            
            if (!processedKeys.contains(mapKey)) {
                oldValue = m1.get(mapKey);
                if (m2.containsKey(mapKey)) {
                    newValue = m2.get(mapKey);
                    // Null in both maps records nothing. The null-old branch only runs in the
                    // first pass, because in the second pass every key present in both maps is
                    // already processed.
                    if (oldValue != null) {
                        
                        // if both old and new values exists they has to be checked if they are means same object
                        if (!oldValue.equals(newValue)) {
                            // equals of the old map's value decides whether the pair counts as
                            // changed or unchanged.
                            if (oldMapM1) { 
                                d.addValues(mapKey, oldValue, newValue);
                            }
                            else {
                                d.addValues(mapKey, newValue, oldValue);
                            }
                        }
                        else {
                            if (oldMapM1){
                                d.addUnchangedValues(mapKey, oldValue, newValue);
                            } else {
                                d.addUnchangedValues(mapKey, newValue, oldValue);
                            }
                            
                        }
                        
                    }
                    else if (newValue != null) {
                        // oldValue is null but newValue exists
                        d.addValues(mapKey, oldValue, newValue);
                    }
                }
                else {
                    // If other map does not contain same key the value is changed
                    newValue = null;
                    // A key missing from the other map becomes (old, null) in the first pass and
                    // (null, new) in the second.
                    if (oldMapM1) {
                        d.addValues(mapKey, oldValue, newValue);
                    }
                    else {
                        d.addValues(mapKey, newValue, oldValue);
                    }
                }
                processedKeys.add(mapKey);
            }
        }
        result[0] = processedKeys;
        result[1] = d;
        return result;
    }

    /**
     * A null map counts as empty. Example: old {a=1,b=2} and new {b=3,c=4} give a=(1,null),
     * b=(2,3), c=(null,4).
     */
    private static Difference compare(String key, Map m1, Map m2) {
        if (m1 == null) {
            m1 = new HashMap(0);
        }
        if (m2 == null){
            m2 = new HashMap(0);
        }
        Difference d = new Difference(key);
        Object[ ]result = compare(new ArrayList(0), m1, m2, true);

        List processedKeys = (List)result[0];
        d.addAll((Difference)result[1]);
        // Compare is called with arguments in opposite way
        result = compare(processedKeys, m2, m1, false);
        // The swapped second pass reuses processedKeys, so only keys missing from the old map are
        // added here.
        d.addAll((Difference)result[1]);
        return d;
    }

    /**
     * Elements must implement ComparisonInterface. Otherwise the ClassCastException is caught, a
     * warning is logged and the partly filled Difference is returned. Changed and unchanged pairs
     * carry no value key; the items themselves are the values.
     */
    private static Difference compare(String key, Collection collection1, Collection collection2) {
        int copySize = collection2.size();
        Collection copy = new ArrayList(copySize);
        copy.addAll(collection2);
        Object o1 = null;
        Object o2 = null;
        ComparisonInterface c1 = null;
        ComparisonInterface c2 = null;
        Difference d = new Difference(key);
        // Items of collection 2 that did not match, grouped by distinquishion key
        Map<String,List> leftOvers = new HashMap<String,List>(collection2.size());
        List<Object> itemList = null;
        String leftOverKey = null;
        int index = 0;
        boolean found = false;
        Iterator i1 = collection1.iterator();
        Iterator i2 = copy.iterator();
        try {
            // Loop over the first "old" collection
            while (i1.hasNext()) {
                o1 = i1.next();
                c1 = (ComparisonInterface)o1;
                if (c1 == null){
                    continue;
                }

                // Look for the matching item in collection 2
                while (i2.hasNext()) {
                    o2 = i2.next();
                    c2 = (ComparisonInterface)o2;
                    leftOverKey = c2.getDistinquishionKey();
                    // The inner loop does not stop at the first match. Every remaining item whose
                    // key equals c1's key is paired with c1 and removed from the copy.
                    if (c1.isSameItem(c2)) {
                        found = true;
                        if (!c1.equalValues(c2)){
                            d.addValues(c1, c2);
                        }
                        else {                            
                            d.addUnchangedValues(c1, c2);
                        }
                        // Removes the item only from the copy; collection2 itself is never
                        // modified. A matched item cannot match a later old item.
                        i2.remove();

                        // Remove one instance from this leftover list so other objects can be
                        // examined from that list
                        if (leftOvers.containsKey(leftOverKey)){
                             itemList = leftOvers.get(leftOverKey);
                             // index > 0 means the list holds at least two items, so the last one
                             // is dropped. A single item removes the whole key.
                             index = itemList.size()-1;
                             if (index > 0){
                                itemList.remove(index);
                             }
                             else {
                                leftOvers.remove(leftOverKey);
                             }
                        }
                    } else {
                        // found stays true for the rest of this pass, so items after a match are
                        // never added to leftOvers.
                        if (!found) {
                            if (!leftOvers.containsKey(leftOverKey)) {
                                itemList = new ArrayList<Object>(DEFAULT_LIST_SIZE);
                                itemList.add(c2);
                                leftOvers.put(leftOverKey, itemList);
                            }
                            else {
                                itemList = leftOvers.get(leftOverKey);
                                if (!itemList.contains(c2)) {
                                    itemList.add(c2);
                                }
                            }

                        }
                    }
                } // inner while ends. Reset iterator to original position and iterate object 2 from the beginning for o1.
                //If there were no ID match these elements listed as removed and new elements
                if (!found && c1 != null) {
                    // An unmatched old item is reported as removed (item, null). c1 cannot be null
                    // here because null elements were skipped.
                    d.addValues(c1, null);
                }
                else {
                    found = false;
                }
                // A fresh iterator makes the next old item search the copy from its start.
                i2 = copy.iterator();
            }
            // outer while ends

            // if collection 1 didn't contain elements all elements in
            // collection 2 ware new elements
            if (collection1.size() <= 0) {
                // With an empty first collection every element of collection2 is new. The method
                // returns early, before the leftover steps.
                i2 = collection2.iterator();
                Object o = null;
                while (i2.hasNext()) {
                    o = i2.next();
                    d.addValues(null, o);
                }

                return d;
            }
            

            // If both collections contains elements all objects left over
            // are added as new elements
            if (!leftOvers.isEmpty()){
                // Leftover items are reported as new (null, item).
                Set keySet = leftOvers.keySet();
                i1 = keySet.iterator();
                Object o = null;
                while (i1.hasNext()){
                    leftOverKey = (String)i1.next();
                    itemList = leftOvers.get(leftOverKey);
                    index = itemList.size();
                    for (int i=0; i<index; i++ ){
                        o = itemList.get(i);
                        if (o != null){
                           d.addValues(null, o);
                        }
                    }
                }
            }

            // Check remaining objects in collection 2.
            // Some of them might belong to leftOvers-list
            Iterator iterator = copy.iterator();
            // Items still in the copy are reported as new unless a leftover list holds them, since
            // those were already reported above.
            Object o = null;
            while (iterator.hasNext()){
                o = iterator.next();
                found = false;
                Iterator iteratorA = leftOvers.values().iterator();
                while (iteratorA.hasNext()){
                    List l = (List)iteratorA.next();
                    if (l.contains(o)){
                        found = true;
                    }
                }
                if (!found){
                    d.addValues(null, o);
                }
            }
            
        } catch (ClassCastException e) {
            String message = "Instance of ";
            if (c1 == null) {
                message += o1.getClass().getName();
            }
            else if (c2 == null) {
                message += o2.getClass().getName();
            }
            message += " MUST implement com.nokia.components.compare.ComparisonInterface with use of ObjectComparator. Ingnoring the set.";
            log.warn(message);
        }
        return d;
    }

    /**
     * Dispatch follows oldValue's class. newValue must then be a Collection or Map as well; a
     * ClassCastException is not caught by this method.
     */
    private static Difference compare(String key, Object oldValue, Object newValue){
        String fieldName = ReflectionTools.getFieldName(key, ReflectionTools.GETTER_PREFIX);
        // Two nulls give an empty Difference with a null key, which the caller drops.
        if (oldValue == null) {
            if (newValue != null) {
                return new Difference(fieldName, null, newValue);
            }
            return new Difference();
        }

        if (newValue == null) {
            return new Difference(fieldName, oldValue, null);
        }

        // Collections and maps are compared element by element
        if (Collection.class.isAssignableFrom((oldValue.getClass()))) {
            return compare(fieldName, (Collection)oldValue, (Collection)newValue);
        }

        if (Map.class.isAssignableFrom((oldValue.getClass()))){
            return compare(fieldName, (Map)oldValue, (Map)newValue);
        }

        if (oldValue instanceof ComparisonInterface) {
            // ComparisonInterface values are compared with equalValues, not equals.
            ComparisonInterface ci = (ComparisonInterface)oldValue;
            if (!ci.equalValues(newValue)) {
                return new Difference(fieldName, oldValue, newValue);
            }
        }
        else if (!oldValue.equals(newValue)) {
            // Date.equals accepts a Timestamp, but Timestamp.equals rejects a plain Date.
            // Rebuilding both from getTime() compares only the millisecond instant. So
            // Timestamp(1000) against Date(1000) counts as unchanged.
            if (oldValue instanceof java.util.Date && newValue instanceof java.util.Date) {
                java.util.Date d1 = (Date)oldValue;
                java.util.Date d2 = (Date)newValue;
                Timestamp t1 = new Timestamp(d1.getTime());
                Timestamp t2 = new Timestamp(d2.getTime());
                if (!t1.equals(t2)) {
                    return new Difference(fieldName, oldValue, newValue);
                }
                return new Difference();
            }
            else {
                return new Difference(fieldName, oldValue, newValue);
            }
        }
        // Don't replace this return with else!
        return new Difference();        
    }
}
