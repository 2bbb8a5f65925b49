package com.nokia.components.configuration;

import java.io.File;

/**
 * AbstractConfigurator implements getXXValue and XX getXX methods. The subclass
 * needs to provide implementation for Object get(String key), String
 * getString(String key) and containsKey(String key) methods.
 */
public abstract class AbstractConfigurator implements Configuration
{
    /**
     * Must be set through setConfigFile before reloadConfiguration or isConfigurationChanged is
     * called, because both read it directly.
     */
    private File configFile;
    /**
     * Last-modified time of configFile as of the last set or reload; isConfigurationChanged
     * compares against it.
     */
    private long timestamp;
    private boolean reloadable;

    public AbstractConfigurator()
    {
    }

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
    public Object getValue(String key) throws ValueNotFoundException
    {
        Object value = get(key);
        // Here an empty string counts as missing, while getStringValue rejects only null and
        // returns "" as a value.
        if (value == null || "".equals(value))
        {
            throw new ValueNotFoundException("Could not retrieve value for key " + key + " got value " + value);
        }
        return value;
    }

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
    public String getStringValue(String key) throws ValueNotFoundException
    {
        String value = getString(key);
        if (value == null)
        {
            throw new ValueNotFoundException("Could not retrieve value for key " + key + " got value " + value);
        }
        return value;
    }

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
    public int getIntValue(String key) throws ValueNotFoundException
    {
        String value = getString(key);
        if (value == null)
        {
            throw new ValueNotFoundException("Could not retrieve value for key " + key + " got value " + value);
        }

        // A present value that is not a decimal int, including "" or "2147483648", throws
        // NumberFormatException rather than ValueNotFoundException.
        return Integer.parseInt(value);
    }

    /**
     * Returns integer value for given key or 0 if there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public int getInt(String key)
    {
        String value = getString(key);
        if (value == null)
        {
            return 0;
        }
        // Only a missing key maps to 0; empty or malformed text still throws
        // NumberFormatException.
        return Integer.parseInt(value);
    }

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
    public long getLongValue(String key) throws ValueNotFoundException
    {
        String value = getString(key);
        if (value == null)
        {
            throw new ValueNotFoundException("Could not retrieve value for key " + key + " got value " + value);
        }

        return Long.parseLong(value);
    }

    /**
     * Returns long value for given key or 0 if there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public long getLong(String key)
    {
        String value = getString(key);
        if (value == null)
        {
            return 0;
        }
        return Long.parseLong(value);
    }

    /**
     * Returns boolean value for given key or false if there was no value for the
     * key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public boolean getBoolean(String key)
    {
        String value = getString(key);
        // Only the exact lowercase text "true" gives true; "TRUE", " true", "yes" and a missing
        // key all give false.
        if ("true".equals(value))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns boolean value for given key or throws ValueNotFoundException if there
     * was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     * @throws ValueNotFoundException
     *             If no value was found for the key
     */
    public boolean getBooleanValue(String key) throws ValueNotFoundException
    {
        String value = getString(key);
        if (value == null)
        {
            throw new ValueNotFoundException("Could not retrieve value for key " + key + " got value " + value);
        }

        // Any present value other than exactly "true" gives false, not an exception.
        if ("true".equals(value))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns byte value for given key or 0 if there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     */
    public byte getByte(String key)
    {
        String value = getString(key);
        if (value == null)
        {
            return 0;
        }

        // Valid range is -128 to 127; "200" throws NumberFormatException.
        return Byte.parseByte(value);
    }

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
    public byte getByteValue(String key) throws ValueNotFoundException
    {
        String value = getString(key);
        if (value == null)
        {
            throw new ValueNotFoundException("Could not retrieve value for key " + key + " got value " + value);
        }

        return Byte.parseByte(value);
    }

    protected File getConfigFile()
    {
        return configFile;
    }

    protected void setConfigFile(File configFile)
    {
        this.configFile = configFile;
        // File.lastModified returns 0 for a missing file, so a file that appears later is reported
        // as changed.
        timestamp = configFile.lastModified();
    }

    public boolean isReloadable()
    {
        return reloadable;
    }

    protected void setReloadable(boolean reloadable)
    {
        this.reloadable = reloadable;
    }

    public void reloadConfiguration() throws ConfigurationException
    {
        // The timestamp is updated only after initialize succeeds. If initialize throws, the old
        // timestamp stays, the change is reported again and the reload is retried.
        initialize(configFile);
        timestamp = configFile.lastModified();
    }

    public boolean isConfigurationChanged()
    {
        long lastModified = configFile.lastModified();
        // Any difference counts as a change, including a file that now has an older timestamp.
        if (timestamp != lastModified)
        {
            return true;
        }
        return false;
    }

    /**
     * Object value for given key or null if there was no value for the key.
     * 
     * @param key
     *            key of value
     * @return value
     */
    abstract public Object get(String key);

    /**
     * Returns String value for given key or null if there was no value for the key
     * 
     * @param key
     *            key of value
     * @return value
     */
    abstract public String getString(String key);

}
