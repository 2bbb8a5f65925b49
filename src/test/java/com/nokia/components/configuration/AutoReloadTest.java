/*
 * Checks that ConfigurationFactory starts a daemon thread named ConfigurationAutoreloader when
 * configurator.properties in the context folder turns autoreload on, and that rewritten base and
 * named property files show up in configurations already obtained. After the poll, it reads both
 * values again through the factory and expects destroy to have stopped the thread by the time it
 * returns.
 */
package com.nokia.components.configuration;

import com.nokia.components.TestFiles;

import java.io.File;

import junit.framework.TestCase;

/**
 * Auto-reload of changed configurations, started by configurator.properties.
 */
public class AutoReloadTest extends TestCase {

    /**
     * Both versions of base.properties need this line; ConfigurationFactoryTest shows a base file
     * without it is refused.
     */
    private static final String CLASS =
            "com.nokia.components.configurator.class = com.nokia.components.configuration.PropertyConfigurator";

    public void testChangedFileIsReloaded() throws Exception {
        File dir = TestFiles.folder();
        File base = TestFiles.write(dir, "base.properties", CLASS, "greeting = hello",
                "com.nokia.components.configurator.named.file = /named.properties",
                "com.nokia.components.configurator.named.class = com.nokia.components.configuration.PropertyConfigurator");
        File named = TestFiles.write(dir, "named.properties", "colour = red");
        TestFiles.write(dir, "configurator.properties",
                "com.nokia.components.configurator.autoreload = true",
                "com.nokia.components.configurator.autoreload.delay.seconds = 1");
        // Set before the first getConfiguration, so both files and configurator.properties are
        // found in the temporary folder.
        ConfigurationFactory.setContextPath(dir.getPath());
        ConfigurationFactory.setBaseConfiguration("/base.properties");

        Configuration c = ConfigurationFactory.getConfiguration();
        Configuration n = ConfigurationFactory.getConfiguration("named");
        assertEquals("hello", c.getString("greeting"));
        assertEquals("red", n.getString("colour"));
        Thread reloader = findThread("ConfigurationAutoreloader");
        assertNotNull(reloader);
        assertTrue(reloader.isDaemon());

        TestFiles.write(dir, "base.properties", CLASS, "greeting = goodbye");
        // Moved two seconds ahead so the rewrite shows in the modification time even when it lands
        // within the file system's timestamp resolution of the first write.
        base.setLastModified(base.lastModified() + 2000);
        TestFiles.write(dir, "named.properties", "colour = blue");
        named.setLastModified(named.lastModified() + 2000);
        // Polls every 100 ms for at most ten seconds, well above the one-second reload delay, and
        // stops as soon as both new values are visible.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && !("goodbye".equals(c.getString("greeting")) && "blue".equals(n.getString("colour")))) {
            Thread.sleep(100);
        }
        assertEquals("goodbye", ConfigurationFactory.getConfiguration().getString("greeting"));
        assertEquals("blue", ConfigurationFactory.getConfiguration("named").getString("colour"));

        ConfigurationFactory.destroy();
        assertFalse(reloader.isAlive());
    }

    /**
     * Returns the first live thread with the given name, or null if none has it.
     */
    private static Thread findThread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }
}
