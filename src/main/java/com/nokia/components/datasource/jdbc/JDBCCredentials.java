package com.nokia.components.datasource.jdbc;

import com.nokia.components.configuration.Configuration;

import java.util.Properties;

/**
 * Credentials and pool settings of a JDBCDatasource. Read from the properties
 * <ul>
 * <li>com.nokia.components.datasource.jdbc.url</li>
 * <li>com.nokia.components.datasource.jdbc.user</li>
 * <li>com.nokia.components.datasource.jdbc.password</li>
 * <li>com.nokia.components.datasource.jdbc.server</li>
 * <li>com.nokia.components.datasource.jdbc.database</li>
 * <li>com.nokia.components.datasource.jdbc.port (0 when absent)</li>
 * <li>com.nokia.components.datasource.jdbc.driver</li>
 * <li>com.nokia.components.datasource.jdbc.dbcp.validation (the validation query)</li>
 * </ul>
 * The pool settings are c3p0's own defaults.
 */
public class JDBCCredentials {

    public static final String PREFIX = "com.nokia.components.datasource.jdbc.";
    public static final String URL = PREFIX + "url";
    public static final String USER = PREFIX + "user";
    public static final String PASSWORD = PREFIX + "password";
    public static final String SERVER = PREFIX + "server";
    public static final String DATABASE = PREFIX + "database";
    public static final String PORT = PREFIX + "port";
    public static final String DRIVER = PREFIX + "driver";
    public static final String VALIDATION = PREFIX + "dbcp.validation";

    private static final int MIN_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 15;
    private static final int INCREMENT = 3;

    private String connectionURL;
    private String userName;
    private String password;
    private String server;
    private String databaseName;
    private int port;
    private String driver;
    private String validationQuery;

    /**
     * Creates credentials from the properties named in the class description.
     * 
     * @param properties properties holding the credentials
     */
    public JDBCCredentials(Properties properties) {
        this(value(properties, USER), value(properties, PASSWORD), value(properties, URL), value(properties, DRIVER));
        server = value(properties, SERVER);
        databaseName = value(properties, DATABASE);
        String value = value(properties, PORT);
        port = value == null ? 0 : Integer.parseInt(value);
        validationQuery = value(properties, VALIDATION);
    }

    /**
     * Creates credentials from the configuration keys named in the class
     * description.
     * 
     * @param configuration configuration holding the credentials
     */
    public JDBCCredentials(Configuration configuration) {
        this(configuration.getString(USER), configuration.getString(PASSWORD), configuration.getString(URL),
                configuration.getString(DRIVER));
        server = configuration.getString(SERVER);
        databaseName = configuration.getString(DATABASE);
        port = configuration.getInt(PORT);
        validationQuery = configuration.getString(VALIDATION);
    }

    /**
     * Creates credentials for a connection URL.
     * 
     * @param user user name
     * @param password password
     * @param url JDBC connection URL
     * @param driver JDBC driver class name
     */
    public JDBCCredentials(String user, String password, String url, String driver) {
        this.userName = user;
        this.password = password;
        this.connectionURL = url;
        this.driver = driver;
    }

    private static String value(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null || "".equals(value.trim())) {
            return null;
        }
        return value.trim();
    }

    /** @return the JDBC connection URL */
    public String getConnectionURL() {
        return connectionURL;
    }

    /** @return the user name */
    public String getUserName() {
        return userName;
    }

    /** @return the password */
    public String getPassword() {
        return password;
    }

    /** @return the database server, or null */
    public String getServer() {
        return server;
    }

    /** @return the database name, or null */
    public String getDatabaseName() {
        return databaseName;
    }

    /** @return the database port, 0 when not set */
    public int getPort() {
        return port;
    }

    /** @return the JDBC driver class name */
    public String getDriver() {
        return driver;
    }

    /** @return the query that tests a pooled connection, or null */
    public String getValidationQuery() {
        return validationQuery;
    }

    /** @return the minimum number of pooled connections */
    public int getMinPoolSize() {
        return MIN_POOL_SIZE;
    }

    /** @return the maximum number of pooled connections */
    public int getMaxPoolSize() {
        return MAX_POOL_SIZE;
    }

    /** @return the number of connections acquired at a time */
    public int getIncrement() {
        return INCREMENT;
    }

    /** @return true if the pool breaks after a failed acquisition */
    public boolean isBreakAfterFailure() {
        return false;
    }

    /** @return the idle connection test period in seconds, 0 for none */
    public int getIdleTestPeriod() {
        return 0;
    }

    /** @return true if connections are tested on check-in */
    public boolean isTestCheckIn() {
        return false;
    }

    /** @return true if connections are tested on check-out */
    public boolean isTestCheckOut() {
        return false;
    }

    /**
     * @return the URL, user and driver; never the password
     */
    public String toString() {
        return "JDBCCredentials url: " + connectionURL + ", user: " + userName + ", driver: " + driver;
    }
}
