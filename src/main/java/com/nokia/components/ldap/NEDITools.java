package com.nokia.components.ldap;

import com.nokia.components.configuration.Configuration;
import com.nokia.components.configuration.ConfigurationFactory;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LDAP tools for the NEDI directory: people under "ou=People, o=NSN".
 * <p>
 * The directory is named in the base configuration
 * (ConfigurationFactory.getConfiguration()) by the properties
 * <i>com.nokia.components.ldap.provider.url</i> (e.g. ldap://host:389, no base DN),
 * <i>com.nokia.components.ldap.system.user</i> and
 * <i>com.nokia.components.ldap.system.password</i> (the DN and password that
 * the default context binds with).
 * </p>
 */
public class NEDITools extends Tools {
    private static Log log = LogFactory.getLog(NEDITools.class);

    public static final String PROPERTY_PROVIDER_URL = "com.nokia.components.ldap.provider.url";

    public static final String PROPERTY_SYSTEM_USER = "com.nokia.components.ldap.system.user";

    public static final String PROPERTY_SYSTEM_PASSWORD = "com.nokia.components.ldap.system.password";

    public static final String PEOPLE_CONTEXT = "ou=People, o=NSN";

    public static final String ATTRIBUTE_NOKIA_ID = "nsnNokiaId";

    /**
     * Only the static methods below create instances. Each one builds a new environment from the
     * given URL and credentials.
     */
    private NEDITools(String providerURL, String userName, String password) {
        this.providerURL = providerURL;
        this.userName = userName;
        this.password = password;
        this.environment = getSystemEnvironment(providerURL, userName, password);
    }

    /**
     * Return a DirContext bound with the system credentials of the base
     * configuration.
     * 
     * @return context
     * @throws NamingException if the directory can not be reached or the bind fails
     */
    public static DirContext getDefaultContext() throws NamingException {
        Configuration configuration = ConfigurationFactory.getConfiguration();
        // Every call reads the configuration and opens a new bound context. The caller must close
        // it, as searchUser does.
        return new NEDITools(configuration.getString(PROPERTY_PROVIDER_URL),
                configuration.getString(PROPERTY_SYSTEM_USER),
                configuration.getString(PROPERTY_SYSTEM_PASSWORD)).getContext();
    }

    /**
     * Return a DirContext bound as the given person.
     * 
     * @param relativeContextPath name of the person relative to "ou=People, o=NSN"
     * @param password password of the person
     * @return context
     * @throws NamingException if the password is empty or wrong
     */
    public static DirContext authenticate(String relativeContextPath, String password) throws NamingException {
        if (password == null || "".equals(password)) {
            // a simple bind with an empty password would be an anonymous bind
            throw new NamingException("Empty password for " + relativeContextPath);
        }
        String providerURL = ConfigurationFactory.getConfiguration().getString(PROPERTY_PROVIDER_URL);
        // The bind name is the relative path plus the people context, e.g. "uid=ann" becomes
        // "uid=ann, ou=People, o=NSN".
        return new NEDITools(providerURL, relativeContextPath + ", " + PEOPLE_CONTEXT, password).getContext();
    }

    /**
     * Search for a person by domain user id ("DOMAIN:user") or Nokia id.
     * 
     * @param id ntUserDomainId or Nokia id of the person
     * @return the person, or null if not found
     * @throws NamingException exception while searching
     */
    public static SearchResult getUserContextPath(String id) throws NamingException {
        // The id is escaped once, so characters such as * or ( cannot change the filter. The same
        // value is used in both branches.
        String value = NEDIGroup.escapeFilterValue(id);
        // For "D:u" the filter is "(|(ntUserDomainId=D:u)(nsnNokiaId=D:u))".
        return searchUser("(|(ntUserDomainId=" + value + ")(" + ATTRIBUTE_NOKIA_ID + "=" + value + "))");
    }

    /**
     * Search for a person by uid.
     * 
     * @param uid uid of the person
     * @return the person, or null if not found
     * @throws NamingException exception while searching
     */
    public static SearchResult getUserContextPathByUid(String uid) throws NamingException {
        return searchUser("(uid=" + NEDIGroup.escapeFilterValue(uid) + ")");
    }

    private static SearchResult searchUser(String filter) throws NamingException {
        SearchControls ctl = new SearchControls();
        // Subtree scope also finds people placed below nested entries of the people context.
        ctl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        DirContext ctx = getDefaultContext();
        try {
            log.debug("Searching with filter: '" + filter + "'");
            NamingEnumeration<SearchResult> results = ctx.search(PEOPLE_CONTEXT, filter, ctl);
            // Only the first match is returned. Further matches are ignored, in the order the
            // directory returns them.
            SearchResult result = results.hasMore() ? results.next() : null;
            results.close();
            return result;
        } finally {
            // The context is closed even when the search throws.
            close(ctx);
        }
    }

    /**
     * @param result a person found by getUserContextPath
     * @return the Nokia id of the person, or null if it has none
     * @throws NamingException exception while reading the attribute
     */
    public static String getNokiaId(SearchResult result) throws NamingException {
        Attribute attribute = result.getAttributes().get(ATTRIBUTE_NOKIA_ID);
        // Only the first value of the attribute is read, and it must be a String.
        return attribute == null ? null : (String) attribute.get();
    }

    /**
     * @param result a person found by getUserContextPath
     * @return the name of the person relative to "ou=People, o=NSN"
     */
    public static String getRelativeContextPath(SearchResult result) {
        // The name is relative to the search base, the people context, which is the form
        // authenticate expects.
        return result.getName();
    }
}
