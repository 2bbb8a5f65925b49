/*
 * Holds configuration read from one property file by ConfigurationFactory and answers lookups,
 * edits and key searches against that in-memory Properties object. initialize must run first,
 * because it marks the file reloadable and fills the field that every other method reads. Edits
 * change only memory; nothing here writes back to the file.
 */
package com.nokia.components.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyConfigurator extends AbstractConfigurator implements PropertyConfiguration {

	private static Log log = LogFactory.getLog(PropertyConfigurator.class);
	
	/**
	 * Protected so subclasses can check whether a key comes from the file;
	 * getConfigurationProperties returns this same object, so changes made through it show here.
	 */
	protected Properties configuration; 
	
	public void initialize( File configFile ) throws ConfigurationException {
		
		log.info("Initializing Propertyconfigurator");
		
		super.setConfigFile( configFile );
		super.setReloadable( true );
		
		try {
			configuration = ConfigurationFactory.loadProperties(configFile);
			
			log.info("Propertyconfigurator initialized");
			
		} catch ( FileNotFoundException e ) {
			String message = "Could not find configuration file '" + configFile + "'";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} catch ( IOException e ) {
			String message = "Error reading configuration file " + configFile + "'";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		}
	}

	/**
	 * Goes through getString, so values come back trimmed and blank as null, and a subclass
	 * override of getString applies here too.
	 */
	public Object get( String key ) {
		return getString( key );
	}

	public String getString( String key ) {
		String value = configuration.getProperty( key );
		if ( value != null ) {
			value = value.trim();
			if ( "".equals( value ) )
				return null;
			else
				return value;
		} else {
			return null;
		}
	}
	
	/**
	 * Overwrites with only a warning and returns the previous value or null; value must not be
	 * null, since toString is called on it.
	 */
	public Object set( String key, Object value ) throws ConfigurationException {
		
		Object oldValue = configuration.setProperty( key, value.toString() );
		if ( oldValue != null )
			log.warn("Key '" + key + "' was allready in configuration. Overrided old value '" + oldValue);
		
		return oldValue;
	}
	
	/**
	 * No encoding happens here; the flag is ignored.
	 */
	public Object set( String key, Object value, boolean encode ) throws ConfigurationException {
		
		return set( key, value );
	}
	
	public boolean containsKey( String key ) {
		return configuration.containsKey( key );
	}

	public Object remove( String key ) throws ConfigurationException {
		return configuration.remove( key );
	}

	/**
	 * A null or empty prefix gives an empty list rather than every key. Result order follows
	 * Properties iteration, which is unspecified. Example: prefix db. matches db.url but not
	 * x.db.url.
	 */
	public List<String> getKeysByPrefix( String prefix ) {
		if ( prefix != null && !"".equals( prefix ) ) {
			Set keySet = configuration.keySet();
			Iterator i = keySet.iterator();
			ArrayList<String> result = new ArrayList<String>( keySet.size() );
			String key = null;
			while ( i.hasNext() ) {
				key = (String) i.next();
				if ( key.startsWith( prefix ) )
					result.add( key );
			}
			return result;
		} else {
			return new ArrayList<String>( 0 );
		}
	}
	
	/**
	 * Same scan as getKeysByPrefix, matching on the end of the key; example: suffix .url matches
	 * db.url.
	 */
	public List<String> getKeysBySuffix( String suffix ) {
		if ( suffix != null && !"".equals( suffix ) ) {
			Set keySet = configuration.keySet();
			Iterator i = keySet.iterator();
			ArrayList<String> result = new ArrayList<String>( keySet.size() );
			String key = null;
			while ( i.hasNext() ) {
				key = (String) i.next();
				if ( key.endsWith( suffix ) )
					result.add( key );
			}
			return result;
		} else { 
			return new ArrayList<String>( 0 );
		}
	}
	
	public Properties getConfigurationProperties() {
		
		return configuration;
	}
}
