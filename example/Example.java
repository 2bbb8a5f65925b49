/*
 * Prints a configured title, builds a customer, clones it through the cloner named customer-cloner
 * and prints both, along with whether they share one Address object. It then changes the clone's
 * name and city and prints each difference ObjectComparator reports between the original and the
 * clone. Customer is a plain bean. Address overrides equalValues and getDistinquishionKey from
 * AbstractComparisonInterface, both built from its street and city strings.
 */
import com.nokia.components.clone.InstanceCloner;
import com.nokia.components.compare.AbstractComparisonInterface;
import com.nokia.components.compare.ObjectComparator;
import com.nokia.components.configuration.ConfigurationFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Example: the base configuration read through ConfigurationFactory, a customer
 * cloned by the named XML configuration customer-cloner, and the differences
 * ObjectComparator lists after the clone is changed. Run as the README says.
 */
public class Example {

    /** A customer. */
    public static class Customer {
        private String name;
        private Date born;
        private Address address;
        private List<String> contracts;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Date getBorn() { return born; }
        public void setBorn(Date born) { this.born = born; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }
        public List<String> getContracts() { return contracts; }
        public void setContracts(List<String> contracts) { this.contracts = contracts; }

        public String toString() {
            // Null fields print as "null", and the address prints through Address.toString as
            // street then city.
            return name + ", born " + born + ", " + address + ", contracts " + contracts;
        }
    }

    /** An address, compared by its values. */
    public static class Address extends AbstractComparisonInterface {
        private String street;
        private String city;

        public String getStreet() { return street; }
        public void setStreet(String street) { this.street = street; }
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }

        public boolean equalValues(Object obj) {
            // Equality is a match of the "street city" strings, so Main street 1 Espoo and Main
            // street 1 Helsinki differ, while two addresses with both fields null are equal; a
            // null obj fails instanceof and gives false.
            return obj instanceof Address && toString().equals(obj.toString());
        }

        public String getDistinquishionKey() {
            // The key is the street alone, so changing only the city leaves it unchanged.
            return street;
        }

        public String toString() {
            return street + " " + city;
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(ConfigurationFactory.getConfiguration().getString("example.title"));

        Customer original = new Customer();
        original.setName("Ann Smith");
        // Date(0) is the epoch, a fixed birth date.
        original.setBorn(new Date(0));
        original.setAddress(new Address());
        original.getAddress().setStreet("Main street 1");
        original.getAddress().setCity("Espoo");
        // Arrays.asList gives a fixed-size list, so it is copied into a resizable ArrayList.
        original.setContracts(new ArrayList<String>(Arrays.asList("phone", "broadband")));

        Customer clone = (Customer) new InstanceCloner("customer-cloner").clone(original);
        System.out.println("Original: " + original);
        System.out.println("Clone:    " + clone);
        // When this prints true, setting the clone's city below also changes the original's.
        System.out.println("Same address object: " + (clone.getAddress() == original.getAddress()));

        clone.setName("Ann Jones");
        clone.getAddress().setCity("Helsinki");
        System.out.println("Differences after changing the clone's name and city:");
        for (Object difference : ObjectComparator.compare(original, clone)) {
            System.out.println("  " + difference);
        }
    }
}
