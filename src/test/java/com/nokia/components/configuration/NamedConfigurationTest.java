/*
 * Writes a base properties file that maps each configuration name to a file and a configurator
 * class, points ConfigurationFactory at it through a system property, and then reads named
 * configurations through the factory. The mail configuration is read as properties and the rules
 * configuration as XML, queried with XPath both from the document and from a chosen node. The last
 * steps cover the failures: a property configuration asked for as XML, a name whose file is
 * absent, a file holding malformed XML, and a name with no entry at all.
 */
package com.nokia.components.configuration;

import com.nokia.components.TestFiles;

import java.io.File;

import junit.framework.TestCase;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Named property and XML configurations read through the base configuration.
 */
public class NamedConfigurationTest extends TestCase {

    public void testNamedConfigurations() throws Exception {
        File dir = TestFiles.folder();
        // Each name takes two keys, a file and a class; broken points to a file that is never
        // written, and malformed points to one whose rule element is never closed.
        File base = TestFiles.write(dir, "base.properties",
                "com.nokia.components.configurator.class = com.nokia.components.configuration.PropertyConfigurator",
                "com.nokia.components.configurator.mail.file = " + new File(dir, "mail.properties"),
                "com.nokia.components.configurator.mail.class = com.nokia.components.configuration.PropertyConfigurator",
                "com.nokia.components.configurator.rules.file = " + new File(dir, "rules.xml"),
                "com.nokia.components.configurator.rules.class = com.nokia.components.configuration.XMLConfigurator",
                "com.nokia.components.configurator.broken.file = " + new File(dir, "absent.properties"),
                "com.nokia.components.configurator.broken.class = com.nokia.components.configuration.PropertyConfigurator",
                "com.nokia.components.configurator.malformed.file = " + new File(dir, "malformed.xml"),
                "com.nokia.components.configurator.malformed.class = com.nokia.components.configuration.XMLConfigurator");
        // These files are written before anything is read, so the factory finds them on its first
        // use of each name.
        TestFiles.write(dir, "malformed.xml", "<rules><rule></rules>");
        TestFiles.write(dir, "mail.properties", "mail.host = smtp.example.org");
        TestFiles.write(dir, "rules.xml",
                "<rules>",
                "  <rule name='first' enabled='true'><limit>10</limit></rule>",
                "  <rule name='second' enabled='false'><limit>20</limit></rule>",
                "</rules>");
        // This is a JVM-wide system property, so it stays set for any later test in the same JVM.
        System.setProperty(ConfigurationFactory.CONFIGURATION_FILE_PROPERTY, base.getPath());

        PropertyConfiguration mail = ConfigurationFactory.getPropertyConfiguration("mail");
        assertEquals("smtp.example.org", mail.getString("mail.host"));
        // assertSame shows that asking again by the same name, even through the generic getter,
        // returns the instance already built.
        assertSame(mail, ConfigurationFactory.getConfiguration("mail"));

        XMLConfiguration rules = ConfigurationFactory.getXMLConfiguration("rules");
        assertEquals("first", rules.getString("rules/rule/@name"));
        // The limits 10 and 20 sum to 30; the document is passed explicitly as the node the
        // expression starts from.
        assertEquals(30, rules.getInt("sum(rules/rule/limit)", rules.getConfigurationDocument()));
        NodeList list = rules.getNodeList("rules/rule");
        assertEquals(2, list.getLength());
        Node second = list.item(1);
        // The relative path @name is evaluated from the second rule node, not from the document
        // root.
        assertEquals("second", rules.getString("@name", second));
        assertEquals(20, rules.getInt("limit", second));
        // The comparison yields false because the second rule has enabled='false', while the first
        // rule below yields true.
        assertFalse(rules.getBoolean("@enabled = 'true'", second));
        assertTrue(rules.getBoolean("@enabled = 'true'", list.item(0)));
        assertEquals("limit", rules.getNode("limit", second).getNodeName());
        assertEquals("rule", rules.getNode("rules/rule[@name='second']").getNodeName());
        // containsKey is true when the expression selects a node: only the second rule has limit
        // 20, and no rule has limit 30.
        assertTrue(rules.containsKey("rules/rule[limit=20]"));
        assertFalse(rules.containsKey("rules/rule[limit=30]"));

        try {
            ConfigurationFactory.getXMLConfiguration("mail");
            fail("a property configuration served as XML");
        } catch (RuntimeException e) {
            // The message starts with the configuration name in quotes, whatever text follows.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Configuration 'mail'"));
        }
        try {
            ConfigurationFactory.getConfiguration("broken");
            fail("a configuration without its file served");
        } catch (RuntimeException e) {
            // When a configured file cannot be read, the RuntimeException carries a
            // ConfigurationException as its cause.
            assertTrue(e.getCause() instanceof ConfigurationException);
        }
        try {
            ConfigurationFactory.getConfiguration("malformed");
            fail("a malformed XML configuration served");
        } catch (RuntimeException e) {
            // Malformed XML is reported in the same way as a missing file, wrapped as the cause.
            assertTrue(e.getCause() instanceof ConfigurationException);
        }
        try {
            ConfigurationFactory.getConfiguration("undefined");
            fail("an undefined configuration served");
        } catch (RuntimeException e) {
            // no file name in the base configuration
            assertNull(e.getCause());
        }
    }
}
