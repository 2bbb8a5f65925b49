/*
 * Starts an embedded Jetty server with a web application whose web.xml registers
 * ConfigurationContextListener and passes a configuration directory and file name as context
 * parameters. It then checks that ConfigurationFactory took both up, resolving the directory to
 * the folder on disk, and that the base configuration read from there serves its properties.
 */
package com.nokia.components.configuration;

import com.nokia.components.TestFiles;

import java.io.File;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * ConfigurationContextListener run by Jetty from a web application's web.xml.
 */
public class ConfigurationContextListenerTest extends TestCase {

    public void testListenerSetsConfigurationDirectory() throws Exception {
        File webapp = TestFiles.folder();
        TestFiles.write(webapp, "WEB-INF/web.xml",
                "<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'>",
                "  <context-param><param-name>configuration-directory</param-name><param-value>/WEB-INF/conf</param-value></context-param>",
                "  <context-param><param-name>configuration-file-name</param-name><param-value>/app.properties</param-value></context-param>",
                "  <listener><listener-class>com.nokia.components.configuration.ConfigurationContextListener</listener-class></listener>",
                "</web-app>");
        TestFiles.write(webapp, "WEB-INF/conf/app.properties",
                "com.nokia.components.configurator.class = com.nokia.components.configuration.PropertyConfigurator",
                "served.by = web application");

        // Port 0 lets the server bind any free port.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext(webapp.getPath(), "/app");
        // Parent-first loading makes the web application use the test's own ConfigurationFactory
        // class, so the static settings made by the listener are the ones read below.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        try {
            // Compared as canonical files because the context path may name the same folder in
            // another form.
            assertEquals(new File(webapp, "WEB-INF/conf").getCanonicalFile(),
                    new File(ConfigurationFactory.getContextPath()).getCanonicalFile());
            assertEquals("/app.properties", ConfigurationFactory.getBaseConfiguration());
            assertEquals("web application", ConfigurationFactory.getConfiguration().getString("served.by"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
