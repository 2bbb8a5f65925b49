package com.nokia.components.configuration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ServletContext listener implementation that can be used for initializing the
 * Configuration factory by context parameters configuration-directory and
 * configuration-file-name.
 * <p>
 * Refer to this class from your servlet-container web.xml configuration.
 * </p>
 */
public class ConfigurationContextListener implements ServletContextListener
{
    private static Log log = LogFactory.getLog(ConfigurationContextListener.class);
    public static final String PROPERTY_CONFIGURATION = "configuration-directory";
    public static final String PROPERTY_CONFIGURATION_FILE = "configuration-file-name";

    /**
     * Logs message
     * 
     * @param sce
     *            context destroyed event
     */
    public void contextDestroyed(ServletContextEvent sce)
    {
        log.info("The application context has been destroyed");
    }

    /**
     * Fetches context parameters 'configuration-directory' and
     * 'configuration-file-name' and sets ConfigurationFactory paths
     * 
     * @param sce
     *            context initialized event
     */
    public void contextInitialized(ServletContextEvent sce)
    {
        // servlet container context
        ServletContext servletContext = sce.getServletContext();
        // configuration directory
        String confDir = servletContext.getInitParameter(PROPERTY_CONFIGURATION);
        // base configuration filename
        String confFile = servletContext.getInitParameter(PROPERTY_CONFIGURATION_FILE);
        log.info("Using servlet container context parameter '" + PROPERTY_CONFIGURATION + "'");
        log.info("Using relative configuration directory '" + confDir + "'");
        // Resolves the directory against the web application root. The servlet API may return null
        // here, and a null context path makes the factory use the system property path instead.
        confDir = servletContext.getRealPath(confDir);
        log.info("Using absolute configuration directory '" + confDir + "'");
        // The factory joins this directory with the base file name without adding a separator, so
        // that name needs its own leading separator, e.g. "/base.properties".
        ConfigurationFactory.setContextPath(confDir);
        // A missing context parameter leaves this null, and the factory then appends the system
        // property value instead.
        ConfigurationFactory.setBaseConfiguration(confFile);
    }
}
