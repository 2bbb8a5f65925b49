/*
 * Checks that InstanceCloner copies a Customer as an XML cloning configuration directs, whether
 * that configuration is reached by name through a properties file, passed in as an
 * XMLConfigurator, or written on the fly by cloner(...). setUp rebuilds one Customer before each
 * test, with contracts that point back at it, so every test starts from an unmodified graph. The
 * tests check deep copies against shared references, back-references redirected to the clone,
 * conversion into CustomerView through ToStringHandler, item cloning of lists and maps holding
 * nulls, Date formatting under four concurrent threads, and that bad configurations end in
 * ClonerException.
 */
package com.nokia.components.clone;

import com.nokia.components.TestFiles;
import com.nokia.components.configuration.ConfigurationFactory;
import com.nokia.components.configuration.XMLConfigurator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

/**
 * InstanceCloner cloning as its XML configuration says.
 */
public class InstanceClonerTest extends TestCase {

    /**
     * Rebuilt by setUp for each test, because the named-configuration test expects cloning to
     * change the source's status.
     */
    private Customer original;

    protected void setUp() throws Exception {
        original = new Customer();
        original.setId(7L);
        original.setName("Ann");
        original.setAge(42);
        // GregorianCalendar months are zero-based, so 11 is December; that is why the view test
        // expects ".12." in the formatted date.
        original.setBorn(new GregorianCalendar(1980, 11, 24).getTime());
        original.setAddress(address("Main street 1"));
        // Wrapped in an ArrayList because Arrays.asList is fixed-size, and
        // testItemCloneOfStringsAndNulls appends a null to this list.
        original.setTags(new ArrayList<String>(Arrays.asList("gold", "north")));
        original.setNotes(new HashMap<String, String>());
        original.getNotes().put("call", "mornings");
        original.setContracts(new ArrayList<Contract>());
        original.getContracts().add(contract(1L, "Phone"));
        original.getContracts().add(contract(2L, "Net"));
        original.setAddresses(new HashMap<Integer, Address>());
        original.getAddresses().put(1, address("Summer road 2"));
        original.setStatus("new");
    }

    public void testCloneByNamedConfiguration() throws Exception {
        File dir = TestFiles.folder();
        File base = TestFiles.write(dir, "base.properties",
                "com.nokia.components.configurator.class = com.nokia.components.configuration.PropertyConfigurator",
                "com.nokia.components.configurator.customer.file = " + resource("customer-cloner.xml"),
                "com.nokia.components.configurator.customer.class = com.nokia.components.configuration.XMLConfigurator");
        // Points ConfigurationFactory at the base file before the cloner is built, so the name
        // "customer" resolves to an XMLConfigurator reading customer-cloner.xml.
        System.setProperty(ConfigurationFactory.CONFIGURATION_FILE_PROPERTY, base.getPath());
        InstanceCloner cloner = new InstanceCloner("customer");

        Customer clone = (Customer) cloner.clone(original);

        // The id is expected to come from a sequence starting at 101 rather than the original 7;
        // contract numbers come from another sequence counting -1, -2.
        assertEquals(Long.valueOf(101), clone.getId());
        assertEquals("Ann", clone.getName());
        assertEquals(Integer.valueOf(42), clone.getAge());
        assertEquals(original.getBorn(), clone.getBorn());
        // Equal but not the same instance, so the Date is expected to be copied rather than
        // shared.
        assertNotSame(original.getBorn(), clone.getBorn());
        assertNotSame(original.getAddress(), clone.getAddress());
        assertEquals("Main street 1", clone.getAddress().getStreet());
        // The original tags are an ArrayList; the configuration is expected to choose LinkedList
        // for the copy while keeping the elements in order.
        assertEquals(LinkedList.class, clone.getTags().getClass());
        assertEquals(original.getTags(), clone.getTags());
        assertNotSame(original.getNotes(), clone.getNotes());
        assertEquals(original.getNotes(), clone.getNotes());

        List<Contract> contracts = clone.getContracts();
        assertEquals(2, contracts.size());
        assertNotSame(original.getContracts().get(0), contracts.get(0));
        assertEquals("Phone", contracts.get(0).getTitle());
        assertEquals(Long.valueOf(-1), contracts.get(0).getNumber());
        assertEquals(Long.valueOf(-2), contracts.get(1).getNumber());
        // Both contracts were built pointing at original; the assertions require those references
        // inside the copied graph to be replaced by the clone itself.
        assertSame(clone, contracts.get(0).getCustomer());
        assertSame(clone, contracts.get(1).getCustomer());

        Address summer = clone.getAddresses().get(1);
        assertNotSame(original.getAddresses().get(1), summer);
        assertEquals("Summer road 2", summer.getStreet());

        assertEquals("new", clone.getStatus());
        // The clone keeps "new" while the source now reads "cloned", so the configuration is
        // expected to write a value back into the object being cloned.
        assertEquals("cloned", original.getStatus());

        // the sequences start again for each clone
        clone = (Customer) cloner.clone(original);
        // A second clone of the same source again gets 101 and -1, not 102 and -3.
        assertEquals(Long.valueOf(101), clone.getId());
        assertEquals(Long.valueOf(-1), clone.getContracts().get(0).getNumber());
    }

    /**
     * Clones a Customer into a CustomerView whose born and contracts fields are Strings:
     * customer-view.xml formats the date as day.month.year and joins each contract's number and
     * title with ";".
     */
    public void testCloneWithToStringHandler() throws Exception {
        XMLConfigurator configuration = new XMLConfigurator();
        configuration.initialize(resource("customer-view.xml"));

        CustomerView view = (CustomerView) new InstanceCloner(configuration).clone(original);
        assertEquals("Ann", view.getName());
        assertEquals("24.12.1980", view.getBorn());
        assertEquals("1;Phone;2;Net", view.getContracts());

        // one bean
        ToStringHandler handler = new ToStringHandler();
        // Runs the handler directly on single beans rather than the whole list, using the first
        // handler node in the configuration for the "contracts" field.
        handler.initialize(configuration, configuration.getNode("//handler"), "contracts", null);
        assertEquals("2;Net", handler.handle(original.getContracts().get(1)));
        // A null title becomes an empty string, so contract 3 gives "3;" rather than "3;null".
        assertEquals("3;", handler.handle(contract(3L, null)));

        // the default separator; a Date without date-format
        view = (CustomerView) cloner("<class name='com.nokia.components.clone.Customer' "
                + "target='com.nokia.components.clone.CustomerView'>"
                + "<field><name>born</name><target-type>java.lang.String</target-type></field>"
                + "<field><name>contracts</name><handler class='com.nokia.components.clone.ToStringHandler'>"
                + "<fields><field><name>title</name></field></fields></handler></field></class>").clone(original);
        // Without a separator setting the titles are joined with a comma; with only title listed,
        // the numbers are left out.
        assertEquals("Phone,Net", view.getContracts());
        // With no date-format given, a Date turned into a String is expected in the year-month-day
        // hours:minutes:seconds pattern.
        assertEquals("1980-12-24 00:00:00", view.getBorn());
    }

    /**
     * item-clone on a list ending in null and on a map with a null value; the copies must keep the
     * nulls in place.
     */
    public void testItemCloneOfStringsAndNulls() throws Exception {
        original.getTags().add(null);
        original.getNotes().put("visit", null);
        Customer clone = (Customer) cloner("<class name='com.nokia.components.clone.Customer'>"
                + "<field clone-method='item-clone'><name>tags</name></field>"
                + "<field clone-method='item-clone'><name>notes</name></field></class>").clone(original);
        assertEquals(Arrays.asList("gold", "north", null), clone.getTags());
        assertEquals(original.getNotes(), clone.getNotes());
    }

    public void testDatesToStringsInThreads() throws Exception {
        // Synchronized because all four threads add to it; the loop condition also reads it so
        // every thread stops after the first wrong result.
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Each thread has its own cloner and customer, so a wrong string can only come from
            // state the cloning code shares between threads.
            final InstanceCloner cloner = cloner("<class name='com.nokia.components.clone.Customer' "
                    + "target='com.nokia.components.clone.CustomerView'>"
                    + "<field><name>born</name><target-type>java.lang.String</target-type></field></class>");
            final Customer customer = new Customer();
            // t sets the year, the zero-based month, the day and the hour; for t = 2 that gives
            // month field "03", day 12 and hour "02".
            customer.setBorn(new GregorianCalendar(1990 + t, t, 10 + t, t, 0).getTime());
            // The single "0" prefix gives two digits only because t stays below 4 here: the month
            // t + 1 is at most 4 and the hour t at most 3, while the day 10 + t already has two
            // digits.
            final String expected = (1990 + t) + "-0" + (t + 1) + "-" + (10 + t) + " 0" + t + ":00:00";
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 2000 && wrong.isEmpty(); i++) {
                        try {
                            String born = ((CustomerView) cloner.clone(customer)).getBorn();
                            if (!expected.equals(born)) {
                                wrong.add(born);
                            }
                        } catch (Exception e) {
                            wrong.add(e.toString());
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Comparing against "[]" puts every wrong value or exception text into the failure
        // message.
        assertEquals("[]", wrong.toString());
    }

    /**
     * Each configuration must fail with ClonerException, from building the cloner or from cloning;
     * any other exception ends the test as an error.
     */
    public void testConfigurationErrors() throws Exception {
        String[] classes = {
                // a collection without clone-method
                "<class name='com.nokia.components.clone.Customer'><field><name>tags</name></field></class>",
                // an unknown target class
                "<class name='com.nokia.components.clone.Customer' target='com.nokia.components.clone.Missing'>"
                        + "<field><name>name</name></field></class>",
                // an unknown defined-value type
                "<class name='com.nokia.components.clone.Customer'><field><name>name</name>"
                        + "<defined-value><value>x</value><type>java.util.UUID</type></defined-value></field></class>" };
        for (String c : classes) {
            try {
                cloner(c).clone(original);
                fail("cloned with " + c);
            } catch (ClonerException e) {
                // expected
            }
        }
    }

    /**
     * Wraps the given class elements in an instance-cloner root, writes them as cloner.xml in a
     * folder from TestFiles and builds a cloner from that file.
     */
    private static InstanceCloner cloner(String classes) throws Exception {
        XMLConfigurator configuration = new XMLConfigurator();
        configuration.initialize(TestFiles.write(TestFiles.folder(), "cloner.xml",
                "<instance-cloner>" + classes + "</instance-cloner>"));
        return new InstanceCloner(configuration);
    }

    private static File resource(String name) throws Exception {
        // Looks the name up next to this class on the classpath and turns the URL into a File
        // through its URI; a missing resource makes getResource return null.
        return new File(InstanceClonerTest.class.getResource(name).toURI());
    }

    private static Address address(String street) {
        Address a = new Address();
        a.setStreet(street);
        return a;
    }

    /**
     * Not static because it links each contract to the current original, so it only gives the
     * intended link after setUp has assigned that field.
     */
    private Contract contract(Long number, String title) {
        Contract c = new Contract();
        c.setNumber(number);
        c.setTitle(title);
        c.setCustomer(original);
        return c;
    }
}
