package com.nokia.components.configuration;

import java.util.List;
import java.util.Properties;

/**
 * Configurator provides methods for accessing and managing the configuration.
 */
public interface Configurator
{
    /**
     * Initializes configuration
     * 
     * @param config
     *            configuration properties
     */
    public void initialize(Properties config) throws ConfiguratorException;

    /**
     * Returns Object value for given key or null
     * 
     * @param key
     *            value key
     * @return value for given key or null
     */
    public Object get(String key);

    /**
     * Returns String value for given key or null
     * 
     * @param key
     *            value key
     * @return value for given key or null
     */
    public String getString(String key);

    /**
     * Sets object value for given key
     * 
     * @param key
     *            value key
     * @return the previous element with <tt>key</tt>, or <tt>null</tt> if
     *         there was no mapping for <tt>key</tt>. (value could also
     *         be a null value)
     * @throws ConfiguratorException
     *             If value was fixed or mapping did not exist
     */
    public Object set(String key, Object value) throws ConfiguratorException;

    /**
     * Sets object value for given key.
     * 
     * @param key
     *            value key
     * @param fix
     *            defines if saved value is fixed
     * @return the previous element with <tt>key</tt>, or <tt>null</tt> if
     *         there was no mapping for <tt>key</tt>.(value could also be null)
     * @throws ConfiguratorException
     *             If value was fixed
     */
    public Object set(String key, Object value, boolean fix) throws ConfiguratorException;

    /**
     * Sets object value for given key
     * 
     * @param key
     *            key
     * @param value
     *            value
     * @return the previous element with <tt>key</tt>, or <tt>null</tt> if
     *         there was no mapping for <tt>key</tt> (value could also be a
     *         null value)
     * @throws ConfiguratorException
     *             If configurator can not modify values
     */
    public Object setInstance(String key, Object value) throws ConfiguratorException;

    /**
     * Removes value for given key
     * 
     * @param key
     *            value key
     * @return the previous element with <tt>key</tt>, or <tt>null</tt> if
     *         there was no mapping for <tt>key</tt> (value could also be a
     *         null value)
     * @throws ConfiguratorException
     *             If value was fixed or it did not exist
     */
    public Object remove(String key) throws ConfiguratorException;

    /**
     * Returns true if given key is found.
     * 
     * @param key
     *            value key
     * @return boolean
     */
    public boolean containsKey(String key);

    /**
     * Returns all the keys that start with the given prefix
     * 
     * @param regexp
     *            key prefix
     * @return List of keys that match the given prefix
     */
    public List<String> getKeysByPrefix(String regexp);

    /**
     * Returns all the keys that end with the given suffix
     * 
     * @param regexp
     *            key suffix
     * @return List of keys that match the given suffix
     */
    public List<String> getKeysBySuffix(String regexp);

}
