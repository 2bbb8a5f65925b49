/*
 * Calls StringTools helpers that split, join, change case and strip text, and ReflectionTools
 * method lookups on two small beans. Results are checked for ordinary input as well as for empty,
 * null and out-of-range input.
 */
package com.nokia.components.tools;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import junit.framework.TestCase;

/**
 * StringTools and ReflectionTools.
 */
public class ToolsTest extends TestCase {

    /** Test bean with getters of its own. */
    public static class Person {
        public String getFirstName() {
            return "Ann";
        }

        public int getAge() {
            return 42;
        }

        public boolean isActive() {
            return true;
        }

        public String getGreeting(String to) {
            return "Hello " + to;
        }
    }

    /** Test bean with another getter. */
    public static class Pet {
        public String getKind() {
            return "cat";
        }
    }

    public void testStringConversions() {
        // Each element is trimmed: " a", " b " and "c" become a, b and c.
        assertEquals("[a, b, c]", Arrays.toString(StringTools.stringToArray(" a, b ,c", ",")));
        // An empty string gives null rather than an empty array, while stringToList on null gives
        // an empty list.
        assertNull(StringTools.stringToArray("", ","));
        assertTrue(StringTools.stringToList(null, ",").isEmpty());
        assertEquals(Arrays.asList("x", "y"), StringTools.stringArrayToList(new String[] { "x", "y" }));
        assertTrue(StringTools.stringArrayToList(new String[0]).isEmpty());
        assertTrue(StringTools.stringArrayToList(null).isEmpty());

        assertEquals("1-2-3", StringTools.intArrayToString(new int[] { 1, 2, 3 }, "-"));
        assertEquals("(1,2)", StringTools.intArrayToString(new int[] { 1, 2 }, "(", ",", ")", 8));
        // A null array gives an empty string rather than an exception.
        assertEquals("", StringTools.intArrayToString(null, "-"));
        assertEquals("a|b", StringTools.stringArrayToString(new String[] { "a", "b" }, "|"));
        assertEquals("", StringTools.stringArrayToString(new String[0], "|"));
        assertEquals("1, 2", StringTools.listToString(Arrays.asList(1, 2), ", "));
        assertEquals("", StringTools.listToString(Collections.emptyList(), ", "));
    }

    public void testStringChanges() {
        assertEquals("Hello", StringTools.indexToUpperCase("hello", 0));
        // Only the character at index 4 changes: HELLO becomes HELLo.
        assertEquals("HELLo", StringTools.indexToLowerCase("HELLO", 4));
        try {
            // Index 2 equals the length of "hi", so no character exists there.
            StringTools.indexToUpperCase("hi", 2);
            fail("index past the end changed");
        } catch (IndexOutOfBoundsException e) {
            // expected
        }
        assertEquals("file", StringTools.stripTail("file.txt", ".txt"));
        // A string equal to the tail is left as it is rather than emptied.
        assertEquals(".txt", StringTools.stripTail(".txt", ".txt"));
        // When the tail does not match, the input is still trimmed: " file.txt " becomes
        // "file.txt".
        assertEquals("file.txt", StringTools.stripTail(" file.txt ", ".doc"));
        // The text from the separator onwards is cut and the rest trimmed: "name ;rest" becomes
        // "name".
        assertEquals("name", StringTools.stripEnd("name ;rest", ';'));
        // A separator at index 0 leaves the string unchanged.
        assertEquals(";rest", StringTools.stripEnd(";rest", ';'));
    }

    public void testReflection() throws Exception {
        Map<String, ?> getters = ReflectionTools.getMethods(Person.class, ReflectionTools.GETTER_PREFIX);
        // The prefixed lookup includes the inherited getClass and leaves out isActive and
        // getGreeting, which takes a parameter.
        assertEquals("[getAge, getClass, getFirstName]", new TreeSet<String>(getters.keySet()).toString());
        // Without a prefix, isActive is included as well.
        assertTrue(ReflectionTools.getMethods(Person.class).containsKey("isActive"));

        // Names are looked up across both classes: getFirstName comes from Person and getKind from
        // Pet.
        Map<String, ?> named = ReflectionTools.getMethods(Arrays.asList("getFirstName", "getKind"), Person.class, Pet.class);
        assertEquals("[getFirstName, getKind]", new TreeSet<String>(named.keySet()).toString());
        try {
            // getGreeting exists only with a parameter, so asking for it by name throws
            // NoSuchMethodException.
            ReflectionTools.getMethods(Arrays.asList("getGreeting"), Person.class, Pet.class);
            fail("a getter with parameters found");
        } catch (NoSuchMethodException e) {
            // expected
        }
        try {
            ReflectionTools.getMethods(Collections.<String>emptyList(), Person.class, Pet.class);
            fail("an empty name list accepted");
        } catch (IllegalArgumentException e) {
            // expected
        }

        // getFieldName removes the prefix and lower-cases the first remaining letter.
        assertEquals("firstName", ReflectionTools.getFieldName("getFirstName", "get"));
        assertEquals("setFirstName", ReflectionTools.getMethodName("FirstName", ReflectionTools.SETTER_PREFIX));
    }
}
