/*
 * Shared JNDI LDAP helpers. The static methods build provider environments, starting from
 * getDefaultEnvironment with the Sun LDAP factory, protocol version 3 and referrals ignored, and
 * read attribute values from a given DirContext. Subclasses hold an environment table and
 * connection fields. setLDAPDebug edits that table, and getContext opens a new InitialDirContext
 * from it, which the caller must close.
 */
package com.nokia.components.ldap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common LDAP tools
 * 
 * 
 */
public abstract class Tools {
	private static Log log = LogFactory.getLog(Tools.class);

	public static final String INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	public static final String LDAP_VERSION_PROPERTY_NAME = "java.naming.ldap.version";

	public static final String LDAP_VERSION = "3";

	public static final int LDAP_SSL_PORT = 636;

	public static final int LDAP_PORT = 389;

	public static final String LDAP_SSL_PROTOCOL = "ssl";

	public static final String LDAP_REFERRAL_IGNORE = "ignore";

	/**
	 * Environment key under which the JDK LDAP provider takes a stream to write its BER protocol
	 * trace.
	 */
	protected static final String LDAP_TRACE = "com.sun.jndi.ldap.trace.ber";

	public static final String SECURITY_AUTHENTICATION_SIMPLE = "simple";

	/**
	 * Environment used by getContext; a subclass must set it before setLDAPDebug or getContext is
	 * called.
	 */
	protected Hashtable environment;

	protected String providerURL;

	protected boolean useSSL;

	protected String principal;

	protected String userName;

	protected String password;

	protected Tools() {

	}

	/**
	 * Each call returns a new Properties object, so callers may add keys without affecting other
	 * environments.
	 */
	public static Properties getEnvironment(String providerURL) {
		Properties properties = getDefaultEnvironment();
		properties.put(Context.PROVIDER_URL, providerURL);
		return properties;
	}

	public static Properties getSystemEnvironment(String providerURL,
			String systemUser, String systemPassword) {
		Properties properties = getEnvironment(providerURL);
		// When one of the credentials (user or password) is null, simple is not used.
		if(systemUser != null && systemPassword != null){
			properties.put(Context.SECURITY_AUTHENTICATION, SECURITY_AUTHENTICATION_SIMPLE);
		}
		// Principal and credentials are added independently, so a lone user or password still
		// enters the environment without the simple mechanism being set.
		if (systemUser!=null) {
			properties.put(Context.SECURITY_PRINCIPAL, systemUser);
		}
		if (systemPassword!=null) {
			properties.put(Context.SECURITY_CREDENTIALS, systemPassword);
		}
		return properties;
	}

	protected static Properties getDefaultEnvironment() {
		Properties properties = new Properties();
		properties.put(Context.INITIAL_CONTEXT_FACTORY,
				INITIAL_CONTEXT_FACTORY);
		properties.put(LDAP_VERSION_PROPERTY_NAME, LDAP_VERSION);
		properties.put(Context.REFERRAL, LDAP_REFERRAL_IGNORE);
		return properties;
	}

	/**
	 * Set LDAP debug
	 */
	protected void setLDAPDebug(PrintStream ldapDebug) {
		// A non-null stream turns tracing on for contexts opened afterwards, and null removes the
		// key.
		if (ldapDebug != null) {
			environment.put(LDAP_TRACE, ldapDebug);
		} else if (environment.containsKey(LDAP_TRACE)) {
			environment.remove(LDAP_TRACE);
		}
	}
	
	/**
	 * Return a DirContext object for default root context.
	 */
	protected DirContext getContext() throws NamingException {
		log.debug("Creating initial context");
		// Each call opens a new context from the current environment.
		return new InitialDirContext(environment);
	}

	protected static void close(Context context) {
		if (context != null) {
			log.debug("Closing context");
			try {
				// A NamingException on close is swallowed so cleanup never throws it.
				context.close();
			} catch (NamingException ex) {
				// ignored
			} finally {
				context = null;
			}
		}
	}

	public static String getAttributeStringValue(DirContext context,
			String contextName, String attributeName) throws NamingException {
		// Throws ClassCastException if the first value is not a String, such as a binary
		// attribute.
		return (String) getAttributeValue(context, contextName, attributeName);
	}

	public static Object getAttributeValue(DirContext context,
			String contextName, String attributeName) throws NamingException {
		// Requests only this one attribute and returns its first value, or null if the entry lacks
		// it.
		Attributes attributes = context.getAttributes(contextName,
				new String[] { attributeName });
		Attribute attribute = attributes.get(attributeName);
		if (attribute != null) {
			return attribute.get();
		}
		return null;
	}

	public static List getAttributeValues(DirContext context,
			String contextName, String attributeName) throws NamingException {
		// Fetch all attributes in given context
		Attributes attributes = context.getAttributes(contextName);
		// Unlike getAttributeValue, this reads every attribute of the entry and returns all values
		// of the named one in enumeration order. The list is empty, never null, when the attribute
		// is absent.
		List result = new ArrayList();
		Attribute attribute = attributes.get(attributeName);
		if (attribute != null) {
			NamingEnumeration e = attribute.getAll();
			while (e.hasMore()) {
				result.add(e.next());
			}
			return result;
		}
		return result;
	}
}
