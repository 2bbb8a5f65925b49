/*
 * Integration test that creates a fresh MariaDB database for each test, fills a country table with
 * three rows and maps it through Hibernate so that HibernateHandler can look up Country entities.
 * setUp puts a HibernateTemplate into a context map, and both tests hand that map to the cloner or
 * the handler. tearDown closes the session factory before it drops the database, then closes the
 * raw connection.
 */
package com.nokia.components.clone;

import com.nokia.components.TestFiles;
import com.nokia.components.configuration.XMLConfigurator;
import com.nokia.components.hibernate.dialect.FixedMySQLInnoDBDialect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import junit.framework.TestCase;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * HibernateHandler resolving values to entities stored in MariaDB through
 * Hibernate 3 and Spring's HibernateTemplate.
 */
public class HibernateHandlerTest extends TestCase {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "components_clone_test";

    private Connection connection;
    private SessionFactory sessionFactory;
    private Map<String, Object> context;

    protected void setUp() throws Exception {
        // Connects to the server without naming a database, so the test database can be created;
        // the same connection drops it in tearDown.
        connection = DriverManager.getConnection(SERVER, "root", "");
        Statement stmt = connection.createStatement();
        // CREATE OR REPLACE drops any database left by an earlier run, so each test starts from
        // the same three rows.
        stmt.executeUpdate("CREATE OR REPLACE DATABASE " + DATABASE);
        stmt.executeUpdate("CREATE TABLE " + DATABASE + ".country (id BIGINT NOT NULL PRIMARY KEY, "
                + "code VARCHAR(8), name VARCHAR(64), region VARCHAR(8), active TINYINT(1))");
        // FI and SE are in region EU and active, and US is in region NA and inactive; the
        // assertions below depend on these values.
        stmt.executeUpdate("INSERT INTO " + DATABASE + ".country VALUES (1, 'FI', 'Finland', 'EU', 1), "
                + "(2, 'SE', 'Sweden', 'EU', 1), (3, 'US', 'United States', 'NA', 0)");

        sessionFactory = new Configuration()
                .addResource("com/nokia/components/clone/Country.hbm.xml")
                .setProperty("hibernate.dialect", FixedMySQLInnoDBDialect.class.getName())
                .setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver")
                .setProperty("hibernate.connection.url", SERVER + DATABASE)
                .setProperty("hibernate.connection.username", "root")
                .setProperty("hibernate.connection.password", "")
                .buildSessionFactory();
        context = new HashMap<String, Object>();
        // The cloner and every handler in this class get this one map, so all of them share one
        // session factory.
        context.put(HibernateHandler.CONTEXT_KEY_HIBERNATE_TEMPLATE, new HibernateTemplate(sessionFactory));
    }

    protected void tearDown() throws Exception {
        sessionFactory.close();
        connection.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DATABASE);
        connection.close();
    }

    /**
     * Through customer-countries.xml, "FI" must become the Finland entity, and "SE,US,XX" must
     * become an ArrayList of Sweden and United States with the unknown XX left out.
     */
    public void testCloneResolvesEntities() throws Exception {
        XMLConfigurator configuration = new XMLConfigurator();
        configuration.initialize(new File(getClass().getResource("customer-countries.xml").toURI()));
        InstanceCloner cloner = new InstanceCloner(configuration);
        cloner.setHandlerContext(context);

        Customer customer = new Customer();
        customer.setCountry("FI");
        customer.setCountries("SE,US,XX");
        CustomerView view = (CustomerView) cloner.clone(customer);
        assertEquals("Finland", view.getCountry().getName());
        assertTrue(view.getCountry().isActive());
        assertEquals(ArrayList.class, view.getCountries().getClass());
        assertEquals("[Sweden, United States]", names(view.getCountries()));

        // the extra condition region = EU leaves US out
        customer.setCountry("US");
        assertNull(((CustomerView) cloner.clone(customer)).getCountry());
    }

    public void testHandlerOptions() throws Exception {
        String country = "<target-class>com.nokia.components.clone.Country</target-class>";
        String byCode = country + "<field-name>code</field-name><separator>,</separator>";

        // With break set, the lookup stops at the first code that is not found, so "FI,XX,SE"
        // yields only Finland; with no container-type the result is a LinkedHashSet.
        Object result = handler(byCode + "<break>true</break>").handle("FI,XX,SE");
        assertEquals(LinkedHashSet.class, result.getClass());
        assertEquals("[Finland]", names(result));
        // first-found returns one entity rather than a container: XX matches nothing, so SE gives
        // Sweden.
        assertEquals("Sweden", ((Country) handler(byCode + "<first-found>true</first-found>").handle("XX,SE,FI")).getName());
        // reverse walks the codes from the end, so "FI,SE" gives Sweden before Finland.
        assertEquals("[Sweden, Finland]",
                names(handler(byCode + "<reverse>true</reverse><container-type>java.util.ArrayList</container-type>")
                        .handle("FI,SE")));
        assertEquals("[Finland]", names(handler(byCode).handle(Collections.singleton("FI"))));
        // A blank input gives null, not an empty container.
        assertNull(handler(byCode).handle(" "));

        // a fixed field-value; several entities without a separator
        assertEquals("Sweden", ((Country) handler(country + "<field-name>code</field-name><field-value>SE</field-value>")
                .handle("ignored")).getName());
        // Region EU matches two rows and no separator is set, so both rows come back in the
        // requested HashSet.
        result = handler(country + "<field-name>region</field-name><container-type>java.util.HashSet</container-type>")
                .handle("EU");
        assertEquals(HashSet.class, result.getClass());
        assertEquals(2, ((Collection) result).size());

        // Without a target-class, setup fails with a ClonerException that wraps an
        // InitializationException.
        try {
            handler("<field-name>code</field-name>");
            fail("a handler without target-class initialized");
        } catch (ClonerException e) {
            assertTrue(e.getCause() instanceof InitializationException);
        }
    }

    /**
     * Wraps the elements in a handler element in a temporary handler.xml, then initializes a new
     * handler on that node for the field country with the shared context.
     */
    private HibernateHandler handler(String elements) throws Exception {
        XMLConfigurator configuration = new XMLConfigurator();
        configuration.initialize(TestFiles.write(TestFiles.folder(), "handler.xml", "<handler>" + elements + "</handler>"));
        HibernateHandler handler = new HibernateHandler();
        handler.initialize(configuration, configuration.getNode("handler"), "country", context);
        return handler;
    }

    /**
     * Joins the names in iteration order as "[A, B]"; a separator is added only once the buffer
     * holds more than the opening bracket.
     */
    private static String names(Object countries) {
        StringBuilder buffer = new StringBuilder("[");
        for (Object c : (Collection) countries) {
            buffer.append(buffer.length() > 1 ? ", " : "").append(((Country) c).getName());
        }
        return buffer.append("]").toString();
    }
}
