/*
 * Builds the Hibernate schema creation script for one mapping with the fixed dialect and with the
 * stock MySQLInnoDBDialect, and checks that the boolean column active comes out as tinyint(1) with
 * the first and as bit with the second.
 */
package com.nokia.components.hibernate.dialect;

import java.util.Arrays;

import junit.framework.TestCase;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQLInnoDBDialect;

/**
 * FixedMySQLInnoDBDialect maps a boolean property to tinyint(1).
 */
public class FixedMySQLInnoDBDialectTest extends TestCase {

    public void testBooleanIsTinyint() {
        String script = createScript(new FixedMySQLInnoDBDialect());
        assertTrue(script, script.contains("active tinyint(1)"));
        assertTrue(createScript(new MySQLInnoDBDialect()).contains("active bit"));
    }

    private static String createScript(Dialect dialect) {
        Configuration configuration = new Configuration().addResource("com/nokia/components/clone/Country.hbm.xml");
        // generateSchemaCreationScript returns one SQL statement per array element, and
        // Arrays.toString joins them so that a single contains check covers all of them.
        return Arrays.toString(configuration.generateSchemaCreationScript(dialect));
    }
}
