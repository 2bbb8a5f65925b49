package com.nokia.components.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ConfigurationFactory provides access to current Configuration instances. The
 * base configuration file is taken from System property
 * <i>com.nokia.components.configuration.file</i>. If a context path is set, the
 * base configuration file name (or the System property value) is appended to
 * it. If using ConfigurationContextListener set context parameters
 * <i>configuration-directory</i> and <i>configuration-file-name</i>.
 * <p>
 * In the base configuration file you must define property
 * <i>com.nokia.components.configurator.class</i> which is the name of the class
 * that the ConfigurationFactory uses as the Configuration implementation. This
 * class must implement the PropertyConfiguration interface.
 * </p>
 * Base configuration initialization example:
 * 
 * <pre>
 * PropertyConfiguration configuration = com.nokia.components.configuration.ConfigurationFactory
 *          .getConfiguration();
 * </pre>
 * 
 * Named configurations are loaded with getConfiguration(String name), which
 * reads the file and class of the configuration from the base configuration.
 * <p>
 * If property <i>com.nokia.components.configurator.autoreload</i> in
 * <i>configurator.properties</i> is set to true, ConfigurationFactory starts a
 * daemon thread that reloads changed configurations.
 */
public class ConfigurationFactory
{
    private static Log log = LogFactory.getLog(ConfigurationFactory.class);
    /**
     * Cache of named configurations. This class only ever adds entries, and AutoReloader iterates
     * them through getConfigurators().
     */
    private static HashMap<String,Configuration> configurators = new HashMap<String,Configuration>();
    private static Properties configuratorProperties;
    private static PropertyConfiguration defaultConfigurator;
    private static String contextPath;
    private static String baseConfiguration;
    /**
     * Non-null while a reload thread has been started and not yet stopped; initAutoReload uses
     * this to start at most one thread.
     */
    private static AutoReloader autoreloader;
    private static Thread reloadThread;

    /** System property that defines the base configuration filename */
    public static final String CONFIGURATION_FILE_PROPERTY = "com.nokia.components.configuration.file";
    /**
     * Property that names the base Configuration implementation class. The base
     * configuration file must contain this property.
     */
    public static final String CONFIGURATOR_CLASS_PROPERTY = "com.nokia.components.configurator.class";
    /**
     * Prefix for configurator properties. This prefix must be used with every
     * base configuration file property when using
     * ConfigurationFactory#getConfiguration(String)
     */
    public static final String CONFIGURATOR_PREFIX = "com.nokia.components.configurator.";
    /**
     * File property suffix, e.g.<br>
     * <li>com.nokia.components.configurator.&lt;name&gt;.file</li>
     */
    public static final String CONFIGURATOR_FILE_SUFFIX = ".file";
    /**
     * Class property suffix, e.g.<br>
     * <li>com.nokia.components.configurator.&lt;name&gt;.class</li>
     */
    public static final String CONFIGURATOR_CLASS_SUFFIX = ".class";
    /**
     * Configurator properties property. The value of this property must be true if
     * automatic configuration reloading is needed.
     */
    public static final String CONFIGURATOR_AUTORELOAD = CONFIGURATOR_PREFIX + "autoreload";
    /** Property that defines the autoreload thread delay */
    public static final String CONFIGURATOR_RELOAD_THREAD_DELAY = CONFIGURATOR_AUTORELOAD + ".delay.seconds";
    /** Default autoreload delay time in seconds */
    public static final int DEFAULT_RELOAD_DELAY = 5;

    /** Configurator properties file name */
    public static final String CONFIGURATOR_CONFIGURATION = "configurator.properties";

    private ConfigurationFactory()
    {
    }

    /**
     * Returns the default Configurator instance for default behaviour.
     * 
     * @return base Configurator instance
     */
    synchronized public static PropertyConfiguration getConfiguration()
    {
        // Built once. Later calls to setContextPath or setBaseConfiguration do not affect an
        // already loaded default.
        if (defaultConfigurator == null)
        {
            String configFile = null;
            if (contextPath == null)
            {
                // context path is not set. load base configuration with system
                // property
                // configuration filename
                configFile = System.getProperty(CONFIGURATION_FILE_PROPERTY);
            }
            else
            {
                // context path exists, add system property configuration
                // filename
                // to context path (default) or set context path and base
                // configuration filename (taken from context parameter
                // 'configuration-file-name')
                if (baseConfiguration != null)
                {
                    // Plain concatenation, e.g. "/app/conf" + "/base.properties" gives
                    // "/app/conf/base.properties".
                    configFile = contextPath + baseConfiguration;
                }
                else
                {
                    configFile = contextPath + System.getProperty(CONFIGURATION_FILE_PROPERTY);
                }
            }
            // initialize configuration from given base configuration filename
            Configuration configuration = initialize(configFile, CONFIGURATOR_CLASS_PROPERTY);
            
            // Also fails when loadConfigurator returned null because the named class does not
            // implement Configuration.
            if(!(configuration instanceof PropertyConfiguration))
            {
            	throw new RuntimeException("Base configuration implementation must be instance of PropertyConfiguration. Please check base config.");
            }
            
            // Must be assigned before initializeFactory, because the reload thread started there
            // reads getDefaultConfigurator() and stops if it is null.
            defaultConfigurator = (PropertyConfiguration) configuration;
            initializeFactory();
        }
        
        return defaultConfigurator;
    }
    
    /**
     * Returns PropertyConfiguration instance by given key
     * @param key
     *            configuration key
     * @return PropertyConfiguration instance
     */
    public static PropertyConfiguration getPropertyConfiguration(String key)
    {
    	// Returns a cached instance for the key if there is one, so a key first loaded as another
    	// type fails here every time.
    	Configuration configuration = getConfiguration(key);
    	if(!(configuration instanceof PropertyConfiguration))
    	{
    		throw new RuntimeException("Configuration '"+key + "' was not loaded by PropertyConfiguration implementation. Please check base config");
    	}
    	
    	return (PropertyConfiguration)configuration;
    }

    /**
     * Returns XMLConfiguration instance by given key
     * @param key
     *            configuration key
     * @return XMLConfiguration instance
     */
    public static XMLConfiguration getXMLConfiguration(String key)
    {
    	Configuration configuration = getConfiguration(key);
    	if(!(configuration instanceof XMLConfiguration))
    	{
    		throw new RuntimeException("Configuration '"+key + "' is was not loaded by XMLConfiguration implementation. Please check base config");
    	}
    	
    	return (XMLConfiguration)configuration;
    }
    
    /**
     * Returns configurator by key
     * 
     * @param key
     *            configurator key
     * @return Configurator instance
     */
    synchronized public static Configuration getConfiguration(String key)
    {
        // A cache hit returns the existing instance whatever class it was loaded with.
        if (configurators.containsKey(key))
        {
            return configurators.get(key);
        }

        if (defaultConfigurator == null)
        {
            // The default configurator is needed below to look up both the file and the class of
            // the named configuration.
            getConfiguration();
        }
        // For key "db" this builds "com.nokia.components.configurator.db.file".
        StringBuffer buffer = new StringBuffer();
        buffer.append(CONFIGURATOR_PREFIX);
        buffer.append(key);
        buffer.append(CONFIGURATOR_FILE_SUFFIX);
        String fileName = null;
        if (contextPath == null)
        {
            fileName = defaultConfigurator.getString(buffer.toString());
        }
        else
        {
            // No separator is added, so the file property value must begin with one when a context
            // path is set.
            fileName = contextPath + defaultConfigurator.getString(buffer.toString());
        }

        buffer = new StringBuffer();
        buffer.append(CONFIGURATOR_PREFIX);
        buffer.append(key);
        buffer.append(CONFIGURATOR_CLASS_SUFFIX);
        String classNameProperty = buffer.toString();

        // On failure initialize throws before anything is cached, so the next call for this key
        // tries again.
        Configuration configurator = initialize(fileName, classNameProperty);
        configurators.put(key, configurator);
        return configurator;
    }

    /**
     * Initializes configurator implementation.
     * 
     * @param configFile
     *            configuration file
     * @param classProperty
     *            default configuration property for classname
     * @return Configurator instance with given configuration file
     * @throws RuntimeException
     *             If the configuration file or the class name is missing or
     *             the configurator could not be loaded
     */
    private static Configuration initialize(String configFile, String classProperty)
    {
        log.info("Initializing configuration from file '" + configFile + "'");
        File configuration = null;
        String className = null;
        // This message names the system property even when the path was built from the base file
        // name.
        if (configFile == null || "".equals(configFile))
        {
            String message = "Could not get configuration file path from System property " + CONFIGURATION_FILE_PROPERTY;
            log.fatal(message);
            throw new RuntimeException(message);
        }
        else
        {
            configuration = new File(configFile);
            // Named configurations take their class name from the default configurator. The base
            // configuration reads its own file instead, because the default does not exist yet.
            if (defaultConfigurator != null)
            {
                className = defaultConfigurator.getString(classProperty);
            }
            else
            {
                try
                {
                    Properties properties = loadProperties(configuration);
                    className = properties.getProperty(classProperty);
                }
                catch (FileNotFoundException e)
                {
                    String message = "Could not find configuration file '" + configFile + "'";
                    log.fatal(message, e);
                    throw new RuntimeException(message, e);
                }
                catch (IOException e)
                {
                    String message = "Error reading configuration file " + configFile + "'";
                    log.fatal(message, e);
                    throw new RuntimeException(message, e);
                }
            }

            // An empty class name is treated the same as a missing one.
            if (className == null || "".equals(className))
            {
                String message = "Could not get configurator class name from default configuration property '" + classProperty + "'";
                log.fatal(message);
                throw new RuntimeException(message);
            }
            else
            {
                return loadConfigurator(className, configuration);
            }
        }
    }


    /**
     * Initializes factory. Loads configurator configuration.
     */
    private static void initializeFactory()
    {
        String configFile = null;
        if (contextPath != null)
        {
            // Unlike the base configuration path, a "/" is inserted here, so the context path must
            // not end with a separator.
            configFile = contextPath + "/" + CONFIGURATOR_CONFIGURATION;
        }
        else
        {
            configFile = CONFIGURATOR_CONFIGURATION;
        }

        try
        {
            configuratorProperties = loadProperties(configFile);
            String autoreload = configuratorProperties.getProperty(CONFIGURATOR_AUTORELOAD);
            // Only the exact text "true" turns autoreload on.
            if ("true".equals(autoreload))
            {
                String tmp = configuratorProperties.getProperty(CONFIGURATOR_RELOAD_THREAD_DELAY);
                int delay = 0;
                try
                {
                    // A missing property passes null to parseInt, which throws
                    // NumberFormatException and falls back to the default. "0" or "-3" also fall
                    // back to 5.
                    delay = Integer.parseInt(tmp);
                    if (delay <= 0)
                    {
                        log.warn("Invalid autoreload delay value. Using default: " + DEFAULT_RELOAD_DELAY);
                        delay = DEFAULT_RELOAD_DELAY;
                    }
                }
                catch (NumberFormatException e)
                {
                    log.warn("Missing or malformed autoreload delay value. Using default: " + DEFAULT_RELOAD_DELAY);
                    delay = DEFAULT_RELOAD_DELAY;
                }

                initAutoReload(delay);
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing configurator.properties is not an error; autoreload simply stays off.
            log.debug("No " + configFile + " found. Using defaults.");
        }
        catch (IOException e)
        {
            String message = "Error reading configuration file " + configFile + "'";
            log.fatal(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Starts autoreloading. Starts AutoReloader daemon thread.
     * 
     * @param delayInSeconds
     *            thread delay in seconds.
     */
    synchronized private static void initAutoReload(int delayInSeconds)
    {
        // Keeps a single reload thread even if the factory is initialized again.
        if (autoreloader != null)
        {
            log.warn("Autoreloader is allready running");
            return;
        }

        autoreloader = new AutoReloader(delayInSeconds);
        reloadThread = new Thread(autoreloader, "ConfigurationAutoreloader");
        // Daemon, so the reload thread does not keep the JVM from exiting.
        reloadThread.setDaemon(true);
        reloadThread.start();
    }

    /**
     * Stops autoreload thread.
     */
    synchronized protected static void stopAutoReloading()
    {
        if (autoreloader == null)
        {
            log.info("Autoreloader was not started");
            return;
        }

        // After stop() the thread finishes its current pass and sleep, so join can wait up to one
        // delay period.
        autoreloader.stop();
        try
        {
            reloadThread.join();
        }
        catch (InterruptedException e)
        {
            log.error("Autoreloader thread was interrupted", e);
            // Restores the interrupt status for the calling thread's own handling.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Cleared even after an interrupt, so that initAutoReload can start a new thread
            // later.
            autoreloader = null;
        }
    }

    public static String getContextPath()
    {
        return contextPath;
    }

    /**
     * Sets absolute configuration file directory
     * 
     * @param absoluteDirectory
     *            absolute configuration directory
     */
    public static void setContextPath(String absoluteDirectory)
    {
        contextPath = absoluteDirectory;
    }

    /**
     * Returns basic configuration file path
     * 
     * @return base configuration file name
     */
    public static String getBaseConfiguration()
    {
        return baseConfiguration;
    }

    /**
     * Sets relative path of the base configuration file
     * 
     * @param fileName
     *            base configuration file name
     */
    public static void setBaseConfiguration(String fileName)
    {
        ConfigurationFactory.baseConfiguration = fileName;
    }

    /**
     * Loads and initializes configurator and returns it's instance.
     * 
     * @param className
     *            configurator classname
     * @param configuration
     *            configuration file
     * @return configurator instance
     */
    private static Configuration loadConfigurator(String className, File configuration)
    {
        log.info("Initializing configurator from class '" + className + "'");
        Configuration configurator = null;
        try
        {
            Class clazz = Class.forName(className);
            // The class needs an accessible no-argument constructor, otherwise
            // InstantiationException or IllegalAccessException is thrown.
            Object o = clazz.newInstance();
            // If the class does not implement Configuration, null is returned and callers must
            // handle it.
            if (o instanceof Configuration)
            {
                configurator = (Configuration) o;
                configurator.initialize(configuration);
            }
            return configurator;
        }
        catch (ConfigurationException e)
        {
            String message = "Could not initialize the configurator implementation";
            log.fatal(message, e);
            throw new RuntimeException(message, e);
        }
        catch (ClassNotFoundException e)
        {
            String message = "Could not load the configurator implementation";
            log.debug(message, e);
            throw new RuntimeException(message, e);
        }
        catch (InstantiationException e)
        {
            String message = "Could not instantiate the configurator implementation";
            log.debug(message, e);
            throw new RuntimeException(message, e);
        }
        catch (IllegalAccessException e)
        {
            String message = "Could not access the configurator implementation";
            log.debug(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Loads properties from given file.
     * 
     * @param file
     *            properties file instance
     * @return properties instance
     * @throws FileNotFoundException
     *             File not found
     * @throws IOException
     *             Could not read or close the inputstream
     */
    public static Properties loadProperties(File file) throws FileNotFoundException, IOException
    {
        // The FileInputStream constructor throws FileNotFoundException before any loading starts.
        return loadProperties(new FileInputStream(file));
    }

    /**
     * Loads properties from given file.
     * 
     * @param fileName
     *            full path to properties file
     * @return properties instance
     * @throws FileNotFoundException
     *             File not found
     * @throws IOException
     *             Could not read or close the inputstream
     */
    public static Properties loadProperties(String fileName) throws FileNotFoundException, IOException
    {
        return loadProperties(new FileInputStream(fileName));
    }

    /**
     * Loads properties from given inputstream.
     * 
     * @param inputStream
     *            properties input stream
     * @return properties instance
     * @throws IOException
     *             Could not read or close the inputstream
     */
    private static Properties loadProperties(InputStream inputStream) throws IOException
    {
        Properties properties = new Properties();
        try
        {
            properties.load(inputStream);
        }
        finally
        {
            // The stream is closed even when load fails. An exception from close replaces the one
            // thrown by load.
            inputStream.close();
        }
        return properties;
    }

    /**
     * Returns the default configurator
     * @return default configurator or null if not initialized
     */
    protected static Configuration getDefaultConfigurator()
    {
        return defaultConfigurator;
    }

    /**
     * Returns the configurators HashMap
     * @return loaded configurators by key
     */
    protected static HashMap<String, Configuration> getConfigurators()
    {
        return configurators;
    }

    /**
     * Stops autoreload -thread.
     */
    public static void destroy()
    {
        stopAutoReloading();
    }
}
