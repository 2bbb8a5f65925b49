/*
 * Authenticates a directory user and builds a user object from their entry. Each of the three
 * static authenticate methods looks the entry up through NEDITools, stores the id and relative
 * path, binds with the given password, reads names, email, phone and employee type through
 * fetchUserInfo, and closes the bound context in a finally block. Group membership is read later
 * on demand from the nsnMemberOf attribute through a separate default context. getGroupNames and
 * getGroups cache their lists in fields, while getAllGroupNames rebuilds its set on each call.
 */
package com.nokia.components.ldap;

import com.nokia.components.user.OperationException;
import com.nokia.components.user.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User class
 * 
 */
public class NEDIUser extends User {

	private static Log log = LogFactory.getLog(NEDIUser.class);

	/**
	 * Path of the user's entry relative to NEDITools.PEOPLE_CONTEXT, set by each authenticate
	 * method before any lookup that builds a full name from it.
	 */
	private String relativeContextPath;

	/**
	 * Cached nsnMemberOf values; null means not fetched yet or the last fetch failed.
	 */
	private List groupNames;

	private NEDIUser() {
	}

	/**
	 * Looks the user up by the key of the upper-cased domain, a colon and the user name, e.g.
	 * "noe" and "jdoe" give "NOE:jdoe". Null input or no match throws AuthenticationException, and
	 * any NamingException, including a failed bind, is reported as invalid credentials. Domain and
	 * username are set before fetchUserInfo, so they are kept as given.
	 */
	public static NEDIUser authenticate(String domain, String userName, String password)
			throws AuthenticationException {
		NEDIUser user = null;
		DirContext context = null;
		try {
			if (userName == null || password == null || domain == null) {
				throw new AuthenticationException(
						"Could not authenticate, null fields");
			}
			SearchResult result = NEDITools.getUserContextPath(domain
					.toUpperCase()
					+ ":" + userName);
			if (result == null) {
				throw new AuthenticationException(
						"Could not find user: " + userName);
			}
			user = new NEDIUser();
			user.nokiaId = NEDITools.getNokiaId(result);
			user.relativeContextPath = NEDITools.getRelativeContextPath(result);
			user.domain = domain;
			user.username = userName;
			user.password = password;
			// The bind with the user's password is what checks the credentials; the user is
			// returned only if both the bind and the attribute read succeed.
			context = NEDITools.authenticate(user.relativeContextPath,
					user.password);
			user.fetchUserInfo(context);
		} catch (NamingException e) {
			throw new AuthenticationException("Invalid credentials", e);
		} finally {
			try {
				if (context != null)
					context.close();
			} catch (Exception e) {
				log.error("could not close context", e);
			}
		}
		return user;
	}

	/**
	 * Works like the domain version but looks the user up by uid. Domain is left null here, so
	 * fetchUserInfo replaces both domain and username with values parsed from ntUserDomainId.
	 */
	public static NEDIUser authenticateByUid(String uid,
			String password) throws AuthenticationException {
		NEDIUser user = null;
		DirContext context = null;
		try {
			if (uid == null || password == null) {
				throw new AuthenticationException(
						"Could not authenticate, null fields");
			}
			SearchResult result = NEDITools.getUserContextPathByUid(uid);
			if (result == null) {
				throw new AuthenticationException(
						"Could not find user: " + uid);
			}
			user = new NEDIUser();
			user.nokiaId = NEDITools.getNokiaId(result);
			user.relativeContextPath = NEDITools.getRelativeContextPath(result);
			user.username = uid;
			user.password = password;
			context = NEDITools.authenticate(user.relativeContextPath,
					user.password);
			user.fetchUserInfo(context);
		} catch (NamingException e) {
			throw new AuthenticationException("Invalid credentials", e);
		} finally {
			try {
				if (context != null)
					context.close();
			} catch (Exception e) {
				log.error("could not close context", e);
			}
		}
		return user;
	}

	/**
	 * Looks the user up by id alone, so domain and username stay null until fetchUserInfo fills
	 * them from ntUserDomainId. The password is stored only after the bind returns.
	 */
	public static NEDIUser authenticate(String nokiaId, String password)
			throws AuthenticationException {
		NEDIUser user = null;
		DirContext context = null;
		try {
			if (nokiaId == null || password == null) {
				throw new AuthenticationException(
						"Could not authenticate: null credentials");
			}
			SearchResult result = NEDITools.getUserContextPath(nokiaId);
			if (result == null) {
				throw new AuthenticationException(
						"Could not find user: " + nokiaId);
			}
			user = new NEDIUser();
			user.nokiaId = NEDITools.getNokiaId(result);
			user.relativeContextPath = NEDITools.getRelativeContextPath(result);
			context = NEDITools.authenticate(user.relativeContextPath, password);
			user.password = password;
			user.fetchUserInfo(context);
		} catch (NamingException e) {
			throw new AuthenticationException("Could not authenticate", e);
		} finally {
			try {
				if (context != null)
					context.close();
			} catch (Exception e) {
				log.error("could not close context", e);
			}
		}
		return user;
	}

	/**
	 * Reads the user's entry through the context bound as that user. A missing attribute leaves
	 * its field unchanged and is only logged, as an error for names and email and as a warning for
	 * phone and employee type. Only a NamingException from the directory stops the read.
	 */
	private void fetchUserInfo(DirContext context) throws NamingException {
		Attributes attributes = context.getAttributes(relativeContextPath
				+ ',' + NEDITools.PEOPLE_CONTEXT);
		Attribute attrib = attributes.get("sn");
		if (attrib != null) {
			lastname = (String) attrib.get();
		} else {
			log.error("Could not get user " + getNokiaId() + " last name");
		}
		attrib = attributes.get("givenName");
		if (attrib != null) {
			firstname = (String) attrib.get();
		} else {
			log.error("Could not get user " + getNokiaId() + " first name");
		}
		attrib = attributes.get("nsnPrimaryEmailAddress");
		if (attrib != null) {
			email = (String) attrib.get();
		} else {
			log.error("Could not get user " + getNokiaId() + " email");
		}
		attrib = attributes.get("telephoneNumber");
		if (attrib != null) {
			telephone = (String) attrib.get();
		} else {
			log.warn("Could not get user " + getNokiaId()
					+ " telephone number");
		}
		
		attrib = attributes.get("employeeType".toLowerCase());
		if (attrib != null) {
			classification = (String) attrib.get();
		} else {
			log.warn("Could not get user " + getNokiaId() + " emploee type");
		}
		
		// Runs only when the caller did not supply both domain and user name; a missing
		// ntUserDomainId sets both to null.
		if (domain == null || username == null) {
			attrib = attributes.get("ntUserDomainId");
			String domainUserValue = attrib == null ? null : (String) attrib.get();
			domain = parseDomain(domainUserValue);
			username = parseUserName(domainUserValue);

		}
	}

	/**
	 * Returns the text before the first colon, e.g. "NOE:jdoe" gives "NOE". Null, empty or
	 * colon-free input gives null.
	 */
	public static String parseDomain(String domainUser) {
		if (domainUser == null || "".equals(domainUser)) {
			return null;
		}
		int ix = domainUser.indexOf(':');
		if (ix >= 0) {
			return domainUser.substring(0, ix);
		}
		return null;
	}

	/**
	 * Returns the text after the first colon, e.g. "NOE:jdoe" gives "jdoe" and "A:b:c" gives
	 * "b:c". Null, empty or colon-free input gives null.
	 */
	public static String parseUserName(String domainUser) {
		if (domainUser == null || "".equals(domainUser)) {
			return null;
		}
		int ix = domainUser.indexOf(':');
		if (ix >= 0) {
			return domainUser.substring(ix + 1);
		}
		return null;
	}

	/**
	 * Get user groups
	 * 
	 * @throws OperationException
	 */
	@Override
	public List getGroups() throws OperationException {
		if (groups == null) {
			try {
				groups = new ArrayList(5);
				List groupNames = getGroupNames();
				NEDIGroup group = null;
				Object objgroupName = null;
				int size = groupNames.size();
				for (int i = 0; i < size; i++) {
					objgroupName = groupNames.get(i);
					if (objgroupName != null) {
						// A group that cannot be read is logged and skipped, as are null names and
						// null groups, so this list may be shorter than the name list.
						try {
							group = NEDIGroup.getGroup((String) objgroupName);
							if (group != null) {
								groups.add(group);
							}
						} catch (NamingException nex) {
							log
									.info("Could not retrieve group: "
											+ objgroupName, nex);
						}
					}
				}
			} catch (Exception ex) {
				// Any other failure, such as a name that is not a String, clears the cache so the
				// next call starts over.
				groups = null;
				throw new OperationException("Could not retrieve groups", ex);
			}
		}
		return groups;
	}

	public List getGroupNames() throws OperationException {
		if (groupNames == null) {
			DirContext context = null;
			try {
				groupNames = new ArrayList(5);
				String path = relativeContextPath + ", "
						+ NEDITools.PEOPLE_CONTEXT;
				log.debug("Fetching group names for user " + path);
				// Reads through the default context, because the user's bound context was closed
				// when authentication ended.
				context = NEDITools.getDefaultContext();
				groupNames = NEDITools.getAttributeValues(context, path,
						"nsnMemberOf");
				return groupNames;
			} catch (NamingException ex) {
				// Resetting the cache to null lets a later call try again.
				groupNames = null;
				throw new OperationException(
						"Could not retrieve the user group names", ex);
			} finally {
				try {
					if (context != null)
						context.close();
				} catch (Exception e) {
					log.error("could not close context", e);
				}
			}
		} else {
			return groupNames;
		}
	}

	@SuppressWarnings("unchecked")
	public Set<String> getAllGroupNames() throws OperationException {
		Set<String> myGroupNames = new HashSet<String>();
		DirContext context = null;
		try {
			String path = relativeContextPath + ", "
					+ NEDITools.PEOPLE_CONTEXT;
			log.debug("Fetching group names for user " + path);
			context = NEDITools.getDefaultContext();
			List<String> groupList = (List<String>) NEDITools.getAttributeValues(context,
					path, "nsnMemberOf");
			if (groupList != null) {
				myGroupNames.addAll(groupList);
			}

			// iterate over a copy, the set grows with the parent groups
			for (String gName : new ArrayList<String>(myGroupNames)) {
				NEDIGroup g = NEDIGroup.getGroup(gName);
				if (g != null) {
					myGroupNames.addAll(g.getParentGroupNames());
				}
			}
			return myGroupNames;
		} catch (NamingException ex) {
			throw new OperationException(
					"Could not retrieve the user group names", ex);
		} finally {
			try {
				if (context != null)
					context.close();
			} catch (Exception e) {
				log.error("could not close context", e);
			}
		}
	}

	/**
	 * Runs one three-argument authentication and logs any failure at fatal level.
	 */
	public static void main(String[] args) {
		try {
			NEDIUser.authenticate("NOE", "tunnus", "salasana");
		} catch (AuthenticationException e) {
			log.fatal("Could not authenticate", e);
		}
	}

}
