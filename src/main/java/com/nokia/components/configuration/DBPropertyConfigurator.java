/*
 * Layers configuration rows from a database table over the property file loaded by the parent
 * class. initialize reads the file first and uses its properties to build JDBC credentials. It
 * then loads each valid row of the config table into the static dbConfiguration map, decoding rows
 * flagged as encrypted, and decides which source wins when a key exists in both. get and getString
 * follow that decision, while set, remove and reloadConfiguration keep the map and the table in
 * step. initialize must run before any other method, because the datasource and the source choice
 * are only set there.
 */
package com.nokia.components.configuration;

import com.nokia.components.cryptography.EedbCipher;
import com.nokia.components.datasource.jdbc.DatasourceException;
import com.nokia.components.datasource.jdbc.JDBCCredentials;
import com.nokia.components.datasource.jdbc.JDBCDatasource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBPropertyConfigurator extends PropertyConfigurator implements PropertyConfiguration {

	private static Log log = LogFactory.getLog(DBPropertyConfigurator.class);

	/**
	 * Both load loops read the columns by index in this order: 1 is name, 2 is value, 3 is
	 * crypted, where 1 means the value is stored encoded.
	 */
	private static final String SELECT = "SELECT name, value, crypted FROM config";
	private static final String INSERT = "INSERT INTO config (name, value, crypted) values (?, ?, ?)";
	private static final String UPDATE = "UPDATE config set value = ?, crypted = ? WHERE name = ?";
	private static final String DELETE = "DELETE from config WHERE name = ?";
	
	/**
	 * Looked up first in the database rows and then in the file to choose the winning source; only
	 * the value "db" favours the database.
	 */
	public static final String DEFAULT_PROPERTY_SOURCE_PROPERTY = "default.property.source";
	
	private static final String DEFAULT_PROPERTY_SOURCE_DB = "db";
	private static final String DEFAULT_PROPERTY_SOURCE_FILE = "file";
	
	/**
	 * Holds "db" or "file" unless configuration supplies another string. get and getString treat
	 * any value but "db" like "file", while set only blocks file keys when it is exactly "file".
	 */
	private String defaultPropertySource;
	
	private JDBCCredentials credentials;
	/**
	 * Assigned in initialize and reloadConfiguration; set and remove use it without a check, so
	 * they need initialize to have run.
	 */
	private JDBCDatasource datasource;
	
	/**
	 * True after a successful set, false after initialize or reloadConfiguration; read by
	 * isConfigurationChanged.
	 */
	private boolean updated;
	
	/**
	 * Static, so every instance shares the same database values, and a reload through one instance
	 * replaces what all of them see.
	 */
	private static Properties dbConfiguration = new Properties();
	
	public void initialize( File configFile ) throws ConfigurationException {
		
		log.info("Initializing DBPropertyConfigurator");
		
		// The file must be loaded first, because its properties supply the JDBC credentials and
		// the fallback source setting.
		super.initialize( configFile );
		Properties properties = super.getConfigurationProperties();
		
		updated = false;
		
		log.info("Creating JDBCCredentials");
		credentials = new JDBCCredentials( properties );
		log.info("JDBC Credentials created");
		log.info( credentials.toString() );
		
		if (log.isDebugEnabled() )
			log.debug("SQL Query: " + SELECT);
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			datasource = JDBCDatasource.getInstance( credentials );
			conn = datasource.getConnection();
			stmt = conn.prepareStatement( SELECT );
			rs = stmt.executeQuery();
			String key = null;
			String value = null;
			while ( rs.next() ) {
				key = rs.getString(1);
				value = rs.getString(2);
				// Rows with a null or empty key or value are logged and skipped, never stored.
				if ( key != null && !"".equals( key ) &&
					 value != null && !"".equals( value ) ) {
					// A flag of 1 means the column holds EedbCipher output, so the map keeps the
					// decoded text; any other flag is stored as read.
					if ( rs.getInt(3) == 1 ) {
						dbConfiguration.setProperty(key, EedbCipher.decode(value));
					} else {
						dbConfiguration.setProperty(key, value);
					}
				} else {
					log.warn( new StringBuilder("Invalid key or configuration value in database. Key: '")
							.append( key ).append("' value: '")
							.append( value ).append("'").toString() );
				}
			}
			
			//check default property source
			if(dbConfiguration.getProperty(DEFAULT_PROPERTY_SOURCE_PROPERTY) != null)
			{
				// Example: a row default.property.source=db wins even when the file sets the same
				// key to file.
				defaultPropertySource = 
					dbConfiguration.getProperty(DEFAULT_PROPERTY_SOURCE_PROPERTY)
;
			}
			else if( super.getString(DEFAULT_PROPERTY_SOURCE_PROPERTY) != null)
			{
				defaultPropertySource = 
					super.getString(DEFAULT_PROPERTY_SOURCE_PROPERTY);
			}
			else
			{
				//default is file
				defaultPropertySource = DEFAULT_PROPERTY_SOURCE_FILE;
			}
			// Only the exact string "db" logs database; any other value logs file.
			if(defaultPropertySource.equals(DEFAULT_PROPERTY_SOURCE_DB))
			{
				log.info("Default property source set \"database\"");
			}
			else
			{
				log.info("Default property source set \"file\"");
			}
			
			log.info("DBPropertyconfigurator initialized");
		} catch ( DatasourceException e ) {
			String message = "Could not get datasource";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} catch ( SQLException e ) {
			String message = "Could not access database";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} catch ( Exception e ) {
			// Catches any other failure, such as an error while decoding a value, so callers only
			// ever see ConfigurationException.
			String message = "Error when getting configuration";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} finally {
			// datasource stays null when getInstance failed, and then there is nothing to close.
			if ( datasource != null ) {
				datasource.close( rs, stmt, conn );
			}
			rs = null;
			stmt = null;
			conn = null;			
		}
	}
	
	/**
	 * Resolves the key from the winning source and falls back to the other one. Example with key a
	 * set to 1 in the file and 2 in the database: source db returns "2", source file returns "1".
	 * A file value comes back trimmed, blank as null; a database value comes back as stored.
	 */
	public Object get( String key ) {
		
		if(defaultPropertySource.equals(DEFAULT_PROPERTY_SOURCE_DB))
		{
			if ( !dbConfiguration.containsKey( key ) )
				return super.get( key );
			
			return dbConfiguration.get(key);
		}
		else
		{
			if ( !configuration.containsKey( key ) )
				return dbConfiguration.get( key );
			
			return super.get(key);
		}
	}
	
	/**
	 * Same resolution as get, except that in db mode a database value is trimmed and a blank one
	 * becomes null. In file mode a database fallback value is returned untrimmed.
	 */
	public String getString( String key ) {
		
		if(defaultPropertySource.equals(DEFAULT_PROPERTY_SOURCE_DB))
		{
			if ( !dbConfiguration.containsKey( key ) )
				return super.getString( key );
			
			String value = dbConfiguration.getProperty(key);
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
		else
		{
			if ( !configuration.containsKey( key ) )
				return (String) dbConfiguration.get( key );
			
			return super.getString(key);
		}

	}
	
	/**
	 * Stores plain text; use the three-argument form to keep the value encoded in the table.
	 */
	public Object set( String key, Object value ) throws ConfigurationException {
		
		return set( key, value, false );
	}
	
	/**
	 * Writes the in-memory map first and the table second, and restores the map if the database
	 * step fails. The map always keeps the plain text, while the table gets the encoded text when
	 * encode is true. Returns the previous in-memory value, or null for a new key.
	 */
	public Object set( String key, Object value, boolean encode ) throws ConfigurationException {
		
		if ( key == null || "".equals( key ) )
			throw new ConfigurationException( "Illegal key value for configuration: " + key );
		
		if ( value == null || "".equals( value ) )
			throw new ConfigurationException( "Illegal value for configuration: " + value );
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Object oldValue = null;
		
		try {
			
			// In file mode get would always prefer the file value, so storing a file key is
			// refused.
			if(defaultPropertySource.equals(DEFAULT_PROPERTY_SOURCE_FILE))
			{
				if(	configuration.containsKey(key))
					throw new ConfigurationException("Value for key '" + key + 
							"' is defined " +
							"in base properties configuration and can't be stored dynamically");
			}
			
			String stringValue = value.toString();
			
			// The prior value returned here chooses between UPDATE and INSERT and is what the
			// catch blocks restore.
			oldValue = dbConfiguration.setProperty(key, stringValue);
			int crypted = 0;
			
			if ( encode ) {
				crypted = 1;
				stringValue = EedbCipher.encode( stringValue );
			}
			
			conn = datasource.getConnection();
			
			// an existing row is updated, a new key (or one only set in memory) inserted
			int rows = 0;
			if ( oldValue != null ) {
				stmt = conn.prepareStatement( UPDATE );
				stmt.setString( 1, stringValue );
				stmt.setInt( 2, crypted );
				stmt.setString( 3, key );
				rows = stmt.executeUpdate();
				stmt.close();
			}
			if ( rows == 0 ) {
				stmt = conn.prepareStatement( INSERT );
				stmt.setString( 1, key );
				stmt.setString( 2, stringValue );
				stmt.setInt( 3, crypted );
				stmt.executeUpdate();
			}
			
			updated = true;
			return oldValue;
		} catch ( DatasourceException e ) {
			// the key gets back the value it had before
			if ( oldValue == null )
				dbConfiguration.remove( key );
			else
				dbConfiguration.put( key, oldValue );
			String message = "Could not get datasource";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} catch ( SQLException e ) {
			// the key gets back the value it had before
			if ( oldValue == null )
				dbConfiguration.remove( key );
			else
				dbConfiguration.put( key, oldValue );
			String message = "Could not access database";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} finally {
			// rs is never opened in this method, so only the statement and the connection are
			// closed.
			datasource.close( rs, stmt, conn );
			rs = null;
			stmt = null;
			conn = null;			
		}
	}
	
	/**
	 * Changes only the in-memory map: nothing is written to the table and the changed flag stays
	 * as it was, so a later reloadConfiguration drops the value.
	 */
	public Object setInstance(String key, Object value) throws ConfiguratorException
	{
		if ( key == null || "".equals( key ) )
			throw new ConfiguratorException( "Illegal key value for configuration: " + key );
		
		return dbConfiguration.setProperty(key, value.toString());
		
	}
	
	/**
	 * True when the key is in the file or the database, whatever the source setting.
	 */
	public boolean containsKey( String key ) {
		
		if ( !super.containsKey( key ) ) {
			return dbConfiguration.containsKey( key );
		} else {
			return true;
		}
		
	}
	
	/**
	 * Only keys held in the database map can be removed. A key only in the file is refused, and a
	 * key in neither returns null. The row is deleted before the map entry, so a failed delete
	 * leaves the map as it was.
	 */
	public Object remove( String key ) throws ConfigurationException {
		
		if ( !dbConfiguration.containsKey( key ) ) {
			if ( configuration.containsKey( key ) ) {
				throw new ConfigurationException( "The key '" + key + "' is defined in base properties file and can't be removed." );
			} else {
				return null;
			}
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			
			conn = datasource.getConnection();
			
			stmt = conn.prepareStatement( DELETE );
			stmt.setString( 1, key );
			stmt.executeUpdate();

			
			return dbConfiguration.remove( key );
			
		} catch ( DatasourceException e ) {
			String message = "Could not get datasource";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} catch ( SQLException e ) {
			String message = "Could not access database";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} finally {
			datasource.close( stmt, conn );
			stmt = null;
			conn = null;			
		}
	}
	
	/**
	 * Builds a fresh map from the table and swaps it in only at the end, so a failed load keeps
	 * the previous values. The default property source is not read again here.
	 */
	public void reloadConfiguration() throws ConfigurationException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			datasource = JDBCDatasource.getInstance( credentials );
			conn = datasource.getConnection();
			stmt = conn.prepareStatement( SELECT );
			rs = stmt.executeQuery();
			String key = null;
			String value = null;
			// rows deleted since the last load are left out
			Properties loaded = new Properties();
			while ( rs.next() ) {
				key = rs.getString(1);
				value = rs.getString(2);
				if ( key != null && !"".equals( key ) &&
					 value != null && !"".equals( value ) ) {
					if ( rs.getInt(3) == 1 ) {
						loaded.setProperty(key, EedbCipher.decode(value));
					}
					else
					{
						loaded.setProperty(key, value);
					}							
				} else {
					log.warn( new StringBuilder("Invalid key or configuration value in database. Key: '")
							.append( key ).append("' value: '")
							.append( value ).append("'").toString() );
				}
			}
			dbConfiguration = loaded;
			
			// The new map now matches the table, so the changed flag is cleared.
			updated = false;
			
			
		} catch ( DatasourceException e ) {
			String message = "Could not get datasource";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} catch ( SQLException e ) {
			String message = "Could not access database";
			log.fatal( message, e );
			throw new ConfigurationException( message, e );
		} finally {
			datasource.close( rs, stmt, conn );
			rs = null;
			stmt = null;
			conn = null;			
		}
	}
	
	/**
	 * Reports whether any set succeeded since the last load.
	 */
	public boolean isConfigurationChanged() {
		return updated;
	}
}
