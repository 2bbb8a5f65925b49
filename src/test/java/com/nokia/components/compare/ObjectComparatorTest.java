/*
 * Checks which properties ObjectComparator.compare reports as Difference entries for two Accounts,
 * how it pairs map entries by key and list Items by their distinguishing key, and how it fails on
 * unknown getters, nulls and unrelated classes. byKey indexes the returned list by property key,
 * so no assertion depends on the order of differences.
 */
package com.nokia.components.compare;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * ObjectComparator listing the differences of two beans.
 */
public class ObjectComparatorTest extends TestCase {

    /**
     * A fixed instant in milliseconds, so a Date and a Timestamp can be built for the same moment.
     */
    private static final long TIME = 1200000000000L;

    public void testCompareBeans() throws Exception {
        Map<String, Integer> oldLimits = new HashMap<String, Integer>();
        oldLimits.put("day", 10);
        oldLimits.put("week", 50);
        oldLimits.put("month", 100);
        Map<String, Integer> newLimits = new HashMap<String, Integer>();
        newLimits.put("day", 20);
        newLimits.put("week", 50);
        newLimits.put("year", 1000);
        Account oldAccount = new Account("Ann", new Date(TIME), new Item("owner", 1), oldLimits,
                Arrays.asList(new Item("a", 1), new Item("b", 2), new Item("c", 3)));
        // created is a Timestamp of the same instant as the old Date; its absence from the
        // expected keys means the two must count as equal. The owners share key "owner" but differ
        // in value.
        Account newAccount = new Account("Bob", new Timestamp(TIME), new Item("owner", 2), newLimits,
                Arrays.asList(new Item("a", 1), new Item("b", 5), new Item("d", 4)));

        Map<String, Difference> differences = byKey(ObjectComparator.compare(oldAccount, newAccount));
        // Sorted through a TreeSet so the expected string does not depend on HashMap order.
        assertEquals("[items, limits, name, owner]", new java.util.TreeSet<String>(differences.keySet()).toString());

        Difference name = differences.get("name");
        assertEquals("[Ann]", name.getOldValues().toString());
        assertEquals("[Bob]", name.getNewValues().toString());
        assertEquals("name \t Old value:\t Ann| New value:\t Bob \t", name.toString());
        assertEquals("[owner=2]", differences.get("owner").getNewValues().toString());

        Difference limits = differences.get("limits");
        Map<Object, String> changes = new HashMap<Object, String>();
        // The three lists run in parallel: index i holds one map key with its old and new values,
        // where null stands for a side on which the key is missing.
        for (int i = 0; i < limits.size(); i++) {
            changes.put(limits.getValueKeys().get(i), limits.getOldValues().get(i) + "->" + limits.getNewValues().get(i));
        }
        assertEquals(3, changes.size());
        assertEquals("10->20", changes.get("day"));
        // "month" exists only in the old map and "year" only in the new one; "week" is unchanged
        // and is reported separately.
        assertEquals("100->null", changes.get("month"));
        assertEquals("null->1000", changes.get("year"));
        assertEquals("[week]", limits.getUnchangedValueKeys().toString());

        Difference items = differences.get("items");
        // Items are paired by key: b changed from 2 to 5, c exists only on the old side, d only on
        // the new, and the unchanged a is kept apart from the changed items.
        assertEquals("[b=2, c=3, null]", items.getOldValues().toString());
        assertEquals("[b=5, null, d=4]", items.getNewValues().toString());
        assertEquals("[a=1]", items.getUnchangedNewValues().toString());
    }

    public void testUnmatchedItemsAreAddedOnce() {
        Account oldAccount = new Account("Ann", null, null, null, Arrays.asList(new Item("a", 1), new Item("x", 9)));
        Account newAccount = new Account("Ann", null, null, null, Arrays.asList(new Item("b", 2)));
        Difference items = byKey(ObjectComparator.compare(oldAccount, newAccount)).get("items");
        // The unmatched old items a and x each appear once with a null partner, and b is added
        // after them with a null on the old side.
        assertEquals("[a=1, x=9, null]", items.getOldValues().toString());
        assertEquals("[null, null, b=2]", items.getNewValues().toString());

        // all items new
        oldAccount = new Account("Ann", null, null, null, Arrays.<Item>asList());
        // With an empty old list the new values hold only b.
        items = byKey(ObjectComparator.compare(oldAccount, newAccount)).get("items");
        assertEquals("[b=2]", items.getNewValues().toString());
    }

    public void testCompareNamedGetters() throws Exception {
        Date created = new Date(TIME);
        Account oldAccount = new Account("Ann", created, null, null, null);
        Account newAccount = new Account("Ann", new Date(TIME + 1000), null, null, null);
        Object metaData = "account 1";
        // Only the two named getters are compared; name is equal and created differs by one
        // second, so one Difference is expected.
        List differences = ObjectComparator.compare(Arrays.asList("getName", "getCreated"), oldAccount, newAccount, metaData);
        assertEquals(1, differences.size());
        Difference d = (Difference) differences.get(0);
        // The key is the getter name without "get" and with its first letter lowercased:
        // getCreated gives "created".
        assertEquals("created", d.getKey());
        assertSame(metaData, d.getMetaData());
        // The Date is formatted here with the same pattern in the default time zone, so the check
        // holds wherever the test runs.
        assertTrue(d.toString(), d.toString().contains(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created)));

        try {
            ObjectComparator.compare(Arrays.asList("getNothing"), oldAccount, newAccount);
            fail("unknown getter compared");
        } catch (NoSuchMethodException e) {
            // expected
        }
        try {
            ObjectComparator.compare(null, newAccount);
            fail("null compared");
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            ObjectComparator.compare(oldAccount, "Ann");
            fail("incompatible objects compared");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    /**
     * Keys come from property names, and a later Difference with the same key would replace an
     * earlier one.
     */
    private static Map<String, Difference> byKey(List differences) {
        Map<String, Difference> result = new HashMap<String, Difference>();
        for (Object d : differences) {
            result.put(((Difference) d).getKey(), (Difference) d);
        }
        return result;
    }
}
