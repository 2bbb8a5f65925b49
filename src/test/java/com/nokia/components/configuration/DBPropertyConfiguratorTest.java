/*
 * Runs against a MariaDB server on the local default port. setUp recreates a test database,
 * creates the config table from config.sql beside DBPropertyConfigurator and inserts plain rows
 * and one row encoded with EedbCipher. It writes two property files with the JDBC settings and a
 * base file naming two DBPropertyConfigurator configurations, "settings" and "dbfirst", which
 * differ only in default.property.source. The tests read, set, encrypt, reload and remove through
 * a configuration and check the rows through the test's own connection; tearDown drops the
 * database.
 */
package com.nokia.components.configuration;

import com.nokia.components.TestFiles;
import com.nokia.components.cryptography.EedbCipher;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Scanner;

import junit.framework.TestCase;

/**
 * DBPropertyConfigurator as a named configuration, on the config table in MariaDB.
 */
public class DBPropertyConfiguratorTest extends TestCase {

    /**
     * Server URL without a database; the database name is appended for the configurations'
     * jdbc.url.
     */
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "components_config_test";

    private Connection connection;

    protected void setUp() throws Exception {
        connection = DriverManager.getConnection(SERVER, "root", "");
        Statement stmt = connection.createStatement();
        // CREATE OR REPLACE discards any database left from an earlier run.
        stmt.executeUpdate("CREATE OR REPLACE DATABASE " + DATABASE);
        stmt.executeUpdate("USE " + DATABASE);
        InputStream ddl = DBPropertyConfigurator.class.getResourceAsStream("config.sql");
        // The "\A" delimiter makes the Scanner return the whole script as one token, which is run
        // in a single executeUpdate.
        stmt.executeUpdate(new Scanner(ddl, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        // Each row holds a name, a value and a crypted flag; "shared" is also in the property
        // files, to test which source wins.
        stmt.executeUpdate("INSERT INTO config VALUES ('db.only', 'from db', 0), ('shared', 'from db', 0)");
        PreparedStatement ps = connection.prepareStatement("INSERT INTO config VALUES ('stored.secret', ?, 1)");
        // Encoding uses the key from the EedbCipher system property, which must be set for the
        // test run; without it encode throws IllegalStateException.
        ps.setString(1, EedbCipher.encode("opened"));
        ps.executeUpdate();

        File dir = TestFiles.folder();
        String[] credentials = {
                "com.nokia.components.datasource.jdbc.url = " + SERVER + DATABASE,
                "com.nokia.components.datasource.jdbc.user = root",
                "com.nokia.components.datasource.jdbc.driver = org.mariadb.jdbc.Driver",
                "file.only = from file",
                "shared = from file" };
        TestFiles.write(dir, "file.properties", credentials);
        // db.properties is file.properties plus one line that makes the database the default
        // source.
        String[] dbFirst = Arrays.copyOf(credentials, credentials.length + 1);
        dbFirst[credentials.length] = "default.property.source = db";
        TestFiles.write(dir, "db.properties", dbFirst);
        File base = TestFiles.write(dir, "base.properties",
                "com.nokia.components.configurator.class = com.nokia.components.configuration.PropertyConfigurator",
                "com.nokia.components.configurator.settings.file = " + new File(dir, "file.properties"),
                "com.nokia.components.configurator.settings.class = com.nokia.components.configuration.DBPropertyConfigurator",
                "com.nokia.components.configurator.dbfirst.file = " + new File(dir, "db.properties"),
                "com.nokia.components.configurator.dbfirst.class = com.nokia.components.configuration.DBPropertyConfigurator");
        System.setProperty(ConfigurationFactory.CONFIGURATION_FILE_PROPERTY, base.getPath());
    }

    protected void tearDown() throws Exception {
        connection.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DATABASE);
        connection.close();
    }

    public void testDatabaseConfiguration() throws Exception {
        PropertyConfiguration c = ConfigurationFactory.getPropertyConfiguration("settings");

        // read at initialize, the crypted row decoded
        assertEquals("from db", c.getString("db.only"));
        assertEquals("from file", c.getString("file.only"));
        assertEquals("opened", c.getString("stored.secret"));
        // Freshly loaded, so no change is flagged; a set flags one, and reloadConfiguration clears
        // the flag again.
        assertFalse(c.isConfigurationChanged());

        // set inserts, then updates
        assertNull(c.set("new.key", "one"));
        // set returns the previous value: null when the row is inserted, "one" when it is updated,
        // and the row is written at once.
        assertEquals("one", c.set("new.key", "two"));
        assertEquals("two", c.getString("new.key"));
        assertEquals("two", row("new.key")[0]);
        assertTrue(c.isConfigurationChanged());

        // set encrypted: the row does not show the value, it reads back plain
        c.set("password", "s3cret", true);
        // With the crypted flag the stored text differs from the value and the flag column reads
        // "1", yet getString returns it decoded.
        String[] row = row("password");
        assertFalse("s3cret".equals(row[0]));
        assertEquals("1", row[1]);
        assertEquals("s3cret", c.getString("password"));
        c.reloadConfiguration();
        assertFalse(c.isConfigurationChanged());
        assertEquals("s3cret", c.getString("password"));

        // remove deletes the row
        assertEquals("two", c.remove("new.key"));
        assertNull(row("new.key"));
        // Removing a key that was never set returns null.
        assertNull(c.remove("never.set"));

        // default.property.source: file (the default) or db
        PropertyConfiguration fileFirst = c;
        assertEquals("from file", fileFirst.getString("shared"));
        try {
            // With the file as the default source, a key from the property file can be neither set
            // nor removed; ConfigurationException is thrown and the value stays.
            fileFirst.set("file.only", "changed");
            fail("a key of the base file stored when the file is the default source");
        } catch (ConfigurationException e) {
            assertEquals("from file", fileFirst.getString("file.only"));
        }
        try {
            fileFirst.remove("file.only");
            fail("a key of the base file removed");
        } catch (ConfigurationException e) {
            assertTrue(fileFirst.containsKey("file.only"));
        }

        PropertyConfiguration dbFirst = ConfigurationFactory.getPropertyConfiguration("dbfirst");
        // With db first, the database's "shared" wins, while keys only in the file are still
        // visible.
        assertEquals("from db", dbFirst.getString("shared"));
        assertEquals("from file", dbFirst.getString("file.only"));
    }

    public void testCryptedValuesNeedTheKeyOfTheSetting() throws Exception {
        String key = System.getProperty(EedbCipher.PROPERTY_KEY);
        String secret = EedbCipher.encode("opened");
        try {
            // With a different key, decoding either throws IllegalArgumentException or yields
            // other text; either outcome passes.
            System.setProperty(EedbCipher.PROPERTY_KEY, "AAAAAAAAAAAAAAAAAAAAAA==");
            try {
                assertFalse("opened".equals(EedbCipher.decode(secret)));
            } catch (IllegalArgumentException e) {
                // another key
            }
            System.clearProperty(EedbCipher.PROPERTY_KEY);
            try {
                EedbCipher.encode("opened");
                fail("encrypted without a key");
            } catch (IllegalStateException e) {
                // expected
            }
        } finally {
            // Restores the test-run key, so the decode after the block works again.
            System.setProperty(EedbCipher.PROPERTY_KEY, key);
        }
        assertEquals("opened", EedbCipher.decode(secret));
    }

    /** @return value and crypted of the row, or null */
    private String[] row(String name) throws Exception {
        // Reads the row straight from the table; the result is value and crypted flag as strings,
        // or null when no row matches.
        PreparedStatement ps = connection.prepareStatement("SELECT value, crypted FROM config WHERE name = ?");
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
    }
}
