/*
 * Starts UnboundID's in-memory LDAP server once, loads nedi.ldif into it, and writes a base
 * configuration with the server URL and bind credentials, which NEDIUser and NEDIGroup read
 * through ConfigurationFactory. Tests authenticate by domain and username, by uid and by Nokia id,
 * and check the attributes read. They also refuse bad credentials, and read groups together with
 * their parent chains, including group names that contain commas.
 */
package com.nokia.components.ldap;

import com.nokia.components.TestFiles;
import com.nokia.components.configuration.ConfigurationFactory;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import junit.framework.TestCase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * NEDIUser and NEDIGroup against UnboundID's in-memory LDAP server loaded from nedi.ldif.
 */
public class NEDIUserTest extends TestCase {

    /** One server for the test class: ConfigurationFactory keeps the base configuration naming its port. */
    private static InMemoryDirectoryServer server;

    protected void setUp() throws Exception {
        // setUp runs before every test method; returning early keeps the first server, and the
        // system property naming its port, for the later tests.
        if (server != null) {
            return;
        }
        // o=NSN is the server's base DN, so every entry imported below must fall under it.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=NSN");
        // These extra bind credentials let the configured system user bind without an entry of its
        // own in the LDIF.
        config.addAdditionalBindCredentials("cn=Directory Manager", "manager");
        // With a null schema no schema checking is done, so the LDIF entries load whatever object
        // classes and attributes they use.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        // true clears any existing entries before the import; the LDIF is found as a resource next
        // to this class.
        server.importFromLDIF(true, new File(getClass().getResource("nedi.ldif").toURI()));
        server.startListening();

        // The port is known only after startListening, which is why the configuration is written
        // afterwards.
        File base = TestFiles.write(TestFiles.folder(), "base.properties",
                "com.nokia.components.configurator.class = com.nokia.components.configuration.PropertyConfigurator",
                "com.nokia.components.ldap.provider.url = ldap://localhost:" + server.getListenPort(),
                "com.nokia.components.ldap.system.user = cn=Directory Manager",
                "com.nokia.components.ldap.system.password = manager");
        System.setProperty(ConfigurationFactory.CONFIGURATION_FILE_PROPERTY, base.getPath());
    }

    public void testAuthenticate() throws Exception {
        // With an explicit domain the user's domain is returned as it was passed, lower case here.
        NEDIUser user = NEDIUser.authenticate("noe", "ann", "annpw");
        assertEquals("10001", user.getNokiaId());
        assertEquals("Ann", user.getFirstname());
        assertEquals("Smith", user.getLastname());
        assertEquals("ann.smith@example.org", user.getEmail());
        assertEquals("+358 40 1234567", user.getTelephone());
        assertEquals("internal", user.getClassification());
        assertEquals("noe", user.getDomain());
        assertEquals("ann", user.getUsername());

        user = NEDIUser.authenticateByUid("tunnus", "salasana");
        assertEquals("10002", user.getNokiaId());
        // Found by uid, and below by Nokia id, the domain comes back as NOE in upper case.
        assertEquals("NOE", user.getDomain());
        assertEquals("tunnus", user.getUsername());
        // An entry without a telephone number gives null rather than an empty string.
        assertNull(user.getTelephone());

        user = NEDIUser.authenticate("10001", "annpw");
        assertEquals("Ann", user.getFirstname());
        assertEquals("NOE", user.getDomain());
        assertEquals("ann", user.getUsername());
    }

    public void testRefused() throws Exception {
        // Each row is domain, username and password: a wrong, empty or null password, an unknown
        // user, a wildcard username and a null domain must each throw AuthenticationException.
        String[][] refused = { { "NOE", "ann", "wrong" }, { "NOE", "ann", "" }, { "NOE", "nobody", "annpw" },
                { "NOE", "*", "annpw" }, { null, "ann", "annpw" }, { "NOE", "ann", null } };
        for (String[] r : refused) {
            try {
                NEDIUser.authenticate(r[0], r[1], r[2]);
                fail("authenticated " + r[0] + ":" + r[1] + " with " + r[2]);
            } catch (AuthenticationException e) {
                // expected
            }
        }
        try {
            NEDIUser.authenticateByUid("ann", "");
            fail("authenticated with an empty password");
        } catch (AuthenticationException e) {
            // expected
        }
        try {
            NEDIUser.authenticate("10003", "annpw");
            fail("authenticated an unknown Nokia id");
        } catch (AuthenticationException e) {
            // An unknown Nokia id is reported with the id in the message, not as a failed bind.
            assertEquals("Could not find user: 10003", e.getMessage());
        }
    }

    public void testGroups() throws Exception {
        NEDIUser user = NEDIUser.authenticateByUid("ann", "annpw");
        // A TreeSet sorts the names, so the check does not depend on the order the directory
        // returns them in.
        assertEquals("[developers, testers]", new TreeSet<Object>(user.getGroupNames()).toString());

        List groups = user.getGroups();
        assertEquals(2, groups.size());
        NEDIGroup developers = (NEDIGroup) groups.get(0);
        assertEquals("developers", developers.getName());
        assertEquals(1001, developers.getGid());
        // Parent names are listed nearest first: developers sits in engineering, which sits in
        // company.
        assertEquals("[engineering, company]", developers.getParentGroupNames().toString());

        // getAllGroupNames adds parents transitively, so developers brings in engineering and
        // company alongside testers.
        assertEquals("[company, developers, engineering, testers]", new TreeSet<String>(user.getAllGroupNames()).toString());
        // An unknown group name gives null rather than an exception.
        assertNull(NEDIGroup.getGroup("nosuch"));
    }

    public void testUserWithoutDomainInGroupsNamedWithCommas() throws Exception {
        NEDIUser user = NEDIUser.authenticate("10004", "ollipw");
        assertEquals("Olli", user.getFirstname());
        // This entry has no domain, and the getter returns null for it.
        assertNull(user.getDomain());

        // "Sales, Finland" and its parent "Sales, Nordic" are read as such; the group "retired" does not exist
        assertEquals("[Sales, Finland, Sales, Nordic, company, retired]",
                new TreeSet<String>(user.getAllGroupNames()).toString());
        // getGroup takes the full name, comma and space included.
        assertEquals(2001, NEDIGroup.getGroup("Sales, Finland").getGid());
    }
}
