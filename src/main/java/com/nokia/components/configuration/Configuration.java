package com.nokia.components.configuration;

import java.io.File;

/**
 * Configuration provides methods for accessing and initializing configuration
 * files.
 */
public interface Configuration
{
    /**
     * Initializes configuration
     * 
     * @param configFile
     *            configuration file
     * @throws ConfigurationException
     *             if unsuccessful initialization
     */
    public void initialize(File configFile) throws ConfigurationException;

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
     * Returns object value for given key or throws ValueNotFound exception if there
     * was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     * @throws ValueNotFoundException
     *             If no value was found for the key
     */
    public Object getValue(String key) throws ValueNotFoundException;

    /**
     * Returns String value for given key or throws ValueNotFound exception if there
     * was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     * @throws ValueNotFoundException
     *             If no value was found for the key
     */
    public String getStringValue(String key) throws ValueNotFoundException;

    /**
     * Returns integer value for given key or throws ValueNotFound exception if
     * there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     * @throws ValueNotFoundException
     *             If no value was found for the key
     */
    public int getIntValue(String key) throws ValueNotFoundException;

    /**
     * Returns integer value for given key or 0 if there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public int getInt(String key);

    /**
     * Returns long value for given key or throws ValueNotFound exception if there
     * was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     * @throws ValueNotFoundException
     *             If no value was found for the key
     */
    public long getLongValue(String key) throws ValueNotFoundException;

    /**
     * Returns long value for given key or 0 if there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public long getLong(String key);

    /**
     * Returns boolean value for given key or false if there was no value for the
     * key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public boolean getBoolean(String key);

    /**
     * Returns boolean value for given key or throws ValueNotFound exception if
     * there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     * @throws ValueNotFoundException
     *             If no value was found for the key
     */
    public boolean getBooleanValue(String key) throws ValueNotFoundException;

    /**
     * Returns byte value for given key or 0 if there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public byte getByte(String key);

    /**
     * Returns byte value for given key or throws ValueNotFound exception if there
     * was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     * @throws ValueNotFoundException
     *             If no value was found for the key
     */
    public byte getByteValue(String key) throws ValueNotFoundException;

    /**
     * True if key is found
     * 
     * @param key
     *            key of value
     * @return boolean
     */
    public boolean containsKey(String key);

    /**
     * @return Returns the reloadable flag
     */
    public boolean isReloadable();

    /**
     * Tries to reload configuration
     * 
     * @throws ConfigurationException If reload fails
     */
    public void reloadConfiguration() throws ConfigurationException;
    
    /**
     * True if configuration has been changed
     */
    public boolean isConfigurationChanged();

}
