package com.nokia.components.configuration;

import java.util.List;
import java.util.Properties;

/**
 * Key/value configuration that can be changed at run time and listed by key prefix or suffix.
 */
public interface PropertyConfiguration extends Configuration {

	Object set( String key, Object value ) throws ConfigurationException;
	
	/**
	 * Store's the value for a key in the storage. The value will be encrypted using
	 * EedbCipher if parameter encrypt is set to <code>true</code>.
	 * 
	 * @param key
	 * 	the key of the value
	 * @param value
	 * 	the value that will be stored
	 * @param encrypt
	 * 	if the value is encrypted
	 * @throws ConfigurationException
	 */
	Object set( String key, Object value, boolean encrypt ) throws ConfigurationException;
	
	/**
	 * Returns the removed value, or null when the key was not present.
	 */
	Object remove( String key ) throws ConfigurationException;
	
	/**
	 * Return the keys with defined prefix string.
	 */
	List<String> getKeysByPrefix( String prefix );
	
	/**
	 * Return the keys with the defined suffix string.
	 */
	List<String> getKeysBySuffix( String suffix );
	
	Properties getConfigurationProperties();
	
}
