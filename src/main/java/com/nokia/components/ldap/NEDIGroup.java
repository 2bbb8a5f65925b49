package com.nokia.components.ldap;

import com.nokia.components.user.Group;

import java.util.ArrayList;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a group as described in NEDI together with the extensions.
 * Offers also indirect group information directly.
 */
public class NEDIGroup extends Group {
    private static Log log = LogFactory.getLog(NEDIGroup.class);

    private ArrayList parentGroupNames = new ArrayList(5);

    /**
     * Constructor.
     * 
     * @param gid Group ID
     * @param name Group name
     */
    private NEDIGroup(long gid, String name) {
        super(gid, name);
    }

    /**
     * Adds all parent groups listed in the given attributes, and recursively
     * their parents, to the given group.
     * 
     * @param group NEDIGroup, that parent groups are added to.
     * @param attributes Attributes containing the parent group attribute
     * @throws NamingException exception while searching for the group
     */
    private static void addParentGroups(NEDIGroup group, Attributes attributes) throws NamingException {
        Attribute memberOf = attributes.get("nsnMemberOf");
        if (memberOf != null) {
            log.debug("Fetching parent group names");
            NamingEnumeration en = memberOf.getAll();
            String parent = null;
            while (en.hasMore()) {
                parent = (String) en.next();
                log.debug("Found parent group " + parent);
                // Each name is checked before it is added, so a name reached again through a cycle
                // in nsnMemberOf is skipped. Without this check the recursion would not end.
                if (!group.parentGroupNames.contains(parent)) {
                    // The name is recorded before recursing, so any cycle that leads back to this
                    // parent is stopped.
                    group.addParentGroupName(parent);
                    try {
                        // All ancestors are collected into the same group's list, not only the
                        // direct parents.
                        group.addParentGroups(parent);
                    }
                    catch (NamingException e) {
                        // A dangling reference is logged and skipped, so the remaining parents are
                        // still processed.
                        log.error("Could not find group '" + parent + ". "
                                + "There is existing reference in field '"
                                + "nsnMemberOf" + "' of group " + group.getName());
                    }
                }
            }
        }
    }

    /**
     * Looks up the named group and adds its parent groups to this group.
     * 
     * @param name Name of group to search for
     * @throws NamingException exception while searching for the group
     */
    private void addParentGroups(String name) throws NamingException
    {
        DirContext ctx = null;

        try {
            ctx = NEDITools.getDefaultContext();

            // Escaping keeps a name such as "a,b" a single RDN value instead of splitting the DN.
            String parent = "cn=" +
                Rdn.escapeValue(name) + ", " + "ou=Groups, o=NSN";

            Attributes attrs =
                ctx.getAttributes(parent);

            Attribute groupName =
                attrs.get("nsnGroupName");
            Attribute gid =
                attrs.get("nsnGID");

            if ((groupName != null) && (gid != null)) {
                log.debug("Found group " + gid.get() + "," + groupName.get());
            }
            // The static overload adds the parents of the looked-up entry to this group, which
            // extends the recursion one level up.
            addParentGroups(this, attrs);
        }
        finally
        {
            // Close failures are logged rather than thrown, so they do not replace the result or
            // an exception already in flight.
            try {
                if (ctx != null) {
                    ctx.close();
                }
            }
            catch (Exception e) {
                log.error("could not close context", e);
            }
        }
    }

    /**
     * Search for a group.
     * 
     * @param name Name of group to search for
     * @return group to search for
     * @throws NamingException exception while searching for the group
     */
    private NamingEnumeration searchGroup(String name)
        throws NamingException
    {
        if (name == null) {
            throw new IllegalArgumentException("Parameter name was null");
        }
        log.debug("Retrieving group '" + name + "'");
        SearchControls ctl = new SearchControls();
        ctl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctl.setReturningAttributes(new String[]
                {
                    "nsnGroupName",
                    "nsnMemberOf"
                });

        String filter =
            "(nsnGroupName=" + escapeFilterValue(name) + ")";

        DirContext ctx = null;
        try
        {
            ctx = NEDITools.getDefaultContext();

            log.debug("Searching with filter: '" + filter + "'");
            return ctx.search("ou=Groups, o=NSN",
                              filter,
                              ctl);
        }
        finally
        {
            try {
                if (ctx != null)
                {
                    ctx.close();
                }
            }
            catch (Exception e) {
                log.error("could not close context", e);
            }
        }
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     * 
     * @param value Value to be placed into a filter
     * @return escaped value
     */
    static String escapeFilterValue(String value) {
        // Each character is escaped on its own, so "a*b" becomes "a\2ab" and cannot act as a
        // wildcard. A null value throws NullPointerException.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Get group for given name.
     * 
     * @param name Name of group to search for
     * @return group with corresponding group name, or null if not found.
     * @throws NamingException exception while reading the group
     */
    public static NEDIGroup getGroup(String name) throws NamingException {

        log.debug("getGroup(" + name + ")");

        DirContext ctx = null;
        NEDIGroup group = null;

        try {
            ctx = NEDITools.getDefaultContext();
            String dn = "cn=" + Rdn.escapeValue(name) + ", " +
                "ou=Groups, o=NSN";

            Attributes attrs =
                ctx.getAttributes(dn);

            Attribute groupName =
                attrs.get("nsnGroupName");
            Attribute gid =
                attrs.get("nsnGID");

            // An entry that exists but lacks a name or GID is treated as not found, and null is
            // returned.
            if ((groupName != null) && (gid != null)) {
                log.debug("Found group " + gid.get() + "," + groupName.get());
                // Only the first GID value is used; a non-numeric value throws
                // NumberFormatException. The group keeps the requested name, not the stored
                // nsnGroupName.
                group = new NEDIGroup(Long.parseLong((String)gid.get()), name);
                addParentGroups(group, attrs);
            } else {
                log.warn("Could not find group '" + name + "'");
            }
            return group;
        }
        catch (NameNotFoundException e) {
            // A missing entry gives null rather than an exception, matching the missing-attribute
            // case.
            log.warn("Could not find group '" + name + "'");
            return null;
        }
        finally
        {
            try {
                if (ctx != null) {
                    ctx.close();
                }
            }
            catch (Exception e) {
                log.error("could not close context", e);
            }
        }
    }

    /**
     * Add a parent group name to this group.
     * 
     * @param parentGroupName Name of group to add to internal ArrayList.
     */
    protected void addParentGroupName(String parentGroupName) {
        // Null and empty names are dropped with a log entry. Duplicates are not checked here.
        if (parentGroupName == null || "".equals(parentGroupName))
        {
            log.error("Parent group name can not be added. Name was: '" +
                parentGroupName+ "'");
            return;
        }
        parentGroupNames.add(parentGroupName);
    }

    /**
     * Get ArrayList containing parent names of this group.
     * 
     * @return ArrayList containing parent names of this group.
     */
    public ArrayList getParentGroupNames() {
        // The live internal list is returned, so changes made by callers alter this group's
        // parents.
        return parentGroupNames;
    }
}
