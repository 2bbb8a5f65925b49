/*
 * Checks how ConfigurationFactory loads the base properties file: it is refused when missing or
 * when it lacks the configurator class line. Once loaded, the same PropertyConfiguration instance
 * is returned on later calls. It then checks the typed getters, set and remove, key lookup by
 * prefix and suffix, and how absent and empty values are treated.
 */
package com.nokia.components.configuration;

import com.nokia.components.TestFiles;

import java.io.File;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

/**
 * The base configuration served by ConfigurationFactory and PropertyConfigurator.
 */
public class ConfigurationFactoryTest extends TestCase {

    public void testBaseConfiguration() throws Exception {
        File dir = TestFiles.folder();
        // The base name starts with "/" and is resolved inside the context path, the temporary
        // folder.
        ConfigurationFactory.setContextPath(dir.getPath());
        ConfigurationFactory.setBaseConfiguration("/base.properties");

        // a missing file, then a file without the configurator class
        try {
            ConfigurationFactory.getConfiguration();
            fail("missing base file accepted");
        } catch (RuntimeException e) {
            // No file has been written yet, so the first call must fail with this message prefix.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not find configuration file"));
        }
        TestFiles.write(dir, "base.properties", "app.name = components");
        try {
            ConfigurationFactory.getConfiguration();
            fail("base file without configurator class accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not get configurator class name"));
        }

        // "app.name" has spaces around its value and "app.empty" has none, to test trimming and
        // empty values.
        TestFiles.write(dir, "base.properties",
                "com.nokia.components.configurator.class = com.nokia.components.configuration.PropertyConfigurator",
                "app.name =  components ",
                "app.count = 42",
                "app.big = 12345678901",
                "app.enabled = true",
                "app.byte = 7",
                "app.empty =",
                "db.url = jdbc:x");
        PropertyConfiguration c = ConfigurationFactory.getConfiguration();
        // The configuration is cached: a second call returns the same instance.
        assertSame(c, ConfigurationFactory.getConfiguration());

        assertEquals("components", c.getString("app.name"));
        assertEquals(42, c.getInt("app.count"));
        assertEquals(42, c.getIntValue("app.count"));
        // 12345678901 is beyond the int range, so it is read with the long getters.
        assertEquals(12345678901L, c.getLong("app.big"));
        assertEquals(12345678901L, c.getLongValue("app.big"));
        assertTrue(c.getBoolean("app.enabled"));
        assertTrue(c.getBooleanValue("app.enabled"));
        assertEquals(7, c.getByte("app.byte"));
        assertEquals(7, c.getByteValue("app.byte"));
        // An empty value reads as null.
        assertNull(c.getString("app.empty"));
        // The plain getters fall back to 0 and false for an absent key, while the getXxxValue
        // forms throw instead.
        assertEquals(0, c.getInt("app.absent"));
        assertFalse(c.getBoolean("app.absent"));

        c.set("app.extra", "value");
        assertEquals("value", c.getStringValue("app.extra"));
        // remove returns the value it removed.
        assertEquals("value", c.remove("app.extra"));
        assertFalse(c.containsKey("app.extra"));

        List<String> keys = c.getKeysByPrefix("app.b");
        Collections.sort(keys);
        assertEquals("[app.big, app.byte]", keys.toString());
        assertEquals("[db.url]", c.getKeysBySuffix(".url").toString());
        // An empty prefix returns no keys rather than all of them.
        assertTrue(c.getKeysByPrefix("").isEmpty());

        // the getXxxValue methods refuse absent and empty values
        String[] absent = { "app.absent", "app.empty" };
        for (String key : absent) {
            try {
                c.getIntValue(key);
                fail("getIntValue of " + key);
            } catch (ValueNotFoundException e) {
                // expected
            }
            try {
                c.getValue(key);
                fail("getValue of " + key);
            } catch (ValueNotFoundException e) {
                // expected
            }
        }
    }
}
