/*
 * Polls the configurations held by ConfigurationFactory and reloads each one that is reloadable
 * and whose file has changed since it was last loaded. The default configuration is checked first,
 * then every named one, and the thread sleeps for the delay after each pass. The volatile running
 * flag, cleared by stop(), ends the loop at its next check; a missing default configuration or
 * map, or an interrupt, also ends it.
 */
package com.nokia.components.configuration;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reload runnable implementation. Iterates over configurators in factory and
 * reloads if configuration has been changed
 */
public class AutoReloader implements Runnable
{
    private static Log log = LogFactory.getLog(AutoReloader.class);
    private long delay;
    volatile boolean running;

    /**
     * Running threads delay time in milliseconds
     * 
     * @param delayInSeconds
     *            delay in seconds
     * @throws IllegalArgumentException
     *             If delay is not positive
     */
    public AutoReloader(int delayInSeconds)
    {
        if (delayInSeconds <= 0)
        {
            throw new IllegalArgumentException("Delay time must be a positive number (" + delayInSeconds + ")");
        }
        // Converts seconds to the milliseconds Thread.sleep expects, so 5 becomes 5000.
        delay = delayInSeconds * 1000;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        // Set here at start, so a stop() call made before run() begins is overwritten.
        running = true;

        try
        {
            while (running)
            {
                Configuration c = ConfigurationFactory.getDefaultConfigurator();
                if (c != null)
                {
                    if (c.isReloadable() && c.isConfigurationChanged())
                    {
                        log.info("Reloading default configurator.");
                        try
                        {
                            c.reloadConfiguration();
                        }
                        catch (ConfigurationException e)
                        {
                            log.error("Could not reload default configurator", e);
                        }
                    }
                }
                else
                {
                    // Only clears the flag, so the named configurations are still checked once
                    // more before the loop exits.
                    stop();
                }

                HashMap<String, Configuration> configurators;
                configurators = ConfigurationFactory.getConfigurators();

                if (configurators != null)
                {
                    for (String key : configurators.keySet())
                    {
                        c = configurators.get(key);
                        // A failed reload is logged and skipped, so one bad file does not end
                        // polling for the others.
                        if (c.isReloadable() && c.isConfigurationChanged())
                        {
                            log.info("Reloading configurator '" + key + "'");
                            try
                            {
                                c.reloadConfiguration();
                            }
                            catch (ConfigurationException e)
                            {
                                log.error("Could not reload configurator '" + key + "'", e);
                            }
                        }
                    }
                    // An interrupt during this sleep leaves the loop through the catch below.
                    Thread.sleep(delay);
                }
                else
                {
                    stop();
                }
            }
        }
        catch (InterruptedException e)
        {
            log.error("AutoReloader was interrupted", e);
        }
        finally
        {
            stop();
        }
    }

    /**
     * Stops this running thread
     */
    protected synchronized void stop()
    {
        // Does not interrupt a sleeping thread, so the loop may take up to one full delay to exit.
        running = false;
    }
}
