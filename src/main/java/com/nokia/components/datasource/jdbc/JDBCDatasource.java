/*
 * Keeps one c3p0 connection pool per connection URL in a static map, so every caller asking with
 * the same URL gets the same instance. getInstance builds and registers an instance under the
 * map's lock. closeDatasource removes and destroys the pool. getConnection rebuilds a destroyed
 * pool from the saved credentials and puts the instance back in the map. Pool creation, removal
 * and re-registration all synchronize on the instances map, and the close overloads release JDBC
 * resources while logging failures instead of throwing them.
 */
package com.nokia.components.datasource.jdbc;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class JDBCDatasource {
		
	private static Log log = LogFactory.getLog(JDBCDatasource.class);
    
	/** contains the loaded drivers */
    private static final ArrayList drivers = new ArrayList(3);
    /** instances indexed by initialization URL */
    private static final HashMap instances = new HashMap(5); //hashtable initalize wih 5 elements
    
    private String jdbcDriver; 
    private String connectionURL;
    private String validationQuery;
    private boolean useValidationQuery;
    private String instanceKey;
    private JDBCCredentials credentials;      
    private ComboPooledDataSource datasource;
   	
    private JDBCDatasource(){ 
    }

    /**
     * On a cache hit, only the URL of the passed credentials matters: an instance made earlier
     * with another user and password for that URL is returned as is.
     */
    public static JDBCDatasource getInstance(JDBCCredentials credentials) throws DatasourceException{
    	String key = createKey(credentials);
    	synchronized(instances){
    		if(instances.containsKey(key)){
    			return (JDBCDatasource)instances.get(key);
    		}
    		else {
    			//create datasource and save it
    			JDBCDatasource datasource;
    			datasource = new JDBCDatasource(); //a new instance 
    			// Initialize runs before the put, so a pool whose setup throws never enters the
    			// map. Its closeDatasource call then finds no key and only logs.
    			datasource.initialize(credentials);
    			// Stored after a successful initialize so getConnection can rebuild the pool after
    			// closeDatasource has nulled it.
    			datasource.credentials = credentials; //save to re-initialize if needed
    			datasource.instanceKey = key; //save to close itself if needed
    			instances.put(key,datasource);  //only now we add to hashtable    			
    			return datasource;
    		} 
    	}
    }

    public Connection getConnection() throws DatasourceException {
    	//try to re-initialize if the instance was closed
    	ComboPooledDataSource pool;
    	synchronized(instances){
    		// A null pool means closeDatasource ran. Rebuilding under the same lock keeps two
    		// threads from creating two pools for one instance.
    		if(datasource==null){
    			log.info("This datasource has been closed. Re-intializing");
    			initialize(credentials);
    			instances.put(instanceKey,this); //put this back in instance map
    		}
    		pool = datasource; //read under the lock, closeDatasource may clear it
    	}
    	try {
			// The checkout runs outside the lock, so a slow or blocked pool does not stall
			// getInstance or closeDatasource for other URLs.
			return pool.getConnection();
		} 
    	catch (SQLException e) {
			throw new DatasourceException("Could not open connection",e);
		}
    }
    
    public void closeDatasource(){
    	String key = instanceKey;
    	synchronized(instances){
    		// Closed state is tested by map membership, not by the pool field, so a second call
    		// finds no key and only logs.
    		if(instances.containsKey(key)){
    			//close this instance
    			instances.remove(key); //take the instance  from the hash
    			//properly close the datasource
    			try {
    				DataSources.destroy(datasource);
    				log.info("Datasource closed");
    			} 
    			catch (SQLException e) {
    				log.error("Could not close datasource",e);
    			}
    			// A null pool is what getConnection checks to decide whether to re-initialize.
    			datasource = null; //garbage collect datasource
    		}
    		else {
    			//do nothing already closed
    			log.info("This datasource was allready closed.");
    		}
    	}
    	
    
    }
    
    public void close(ResultSet rs){
    	close(rs,null,null);
    }

    public void close(ResultSet rs,Statement stmt){
    	close(rs,stmt,null);
    }
    
    public void close(Statement stmt){
    	close(null,stmt,null);
    }
    
    public void close(Connection conn){
    	close(null,null,conn);
    }
	
	public void close(Statement stmt, Connection conn){
		close(null,stmt,conn);
	}

	/**
	 * Null arguments are skipped. The result set, statement and connection are closed in that
	 * order, and a failure on one is logged without stopping the others.
	 */
	public void close(ResultSet rs, Statement stmt, Connection conn){
    	if(rs!=null){
    		try{
    			rs.close();
    			rs = null;
    		}
    		catch(SQLException e){
    			log.error("Could not close result set "+rs);
    			rs = null;
    		}
    		finally{
    			rs = null;
    		}
    	}
		if(stmt!=null){
			try {
				stmt.close();
				stmt = null;
			} 
			catch(SQLException e) {
				log.error("Could not close statement "+stmt);
    			stmt = null;
			}
			finally{
				stmt = null;
			}
		}
		if(conn!=null){
		    try { 
		    	conn.close();
		    	conn = null;
		    }
		    catch(SQLException e) {
		    	log.error("Could not close connection "+conn);
		    	conn = null;
		    }
		    finally{
		    	conn = null;
		    }
		}
	}
	
	/**
	 * Only the URL forms the key, so two credential sets that differ only in user or password
	 * share one instance.
	 */
	private static String createKey(JDBCCredentials credentials){
		return credentials.getConnectionURL();
	}
	
    private void initialize(JDBCCredentials credentials) throws DatasourceException{
    	jdbcDriver = credentials.getDriver();
    	connectionURL = credentials.getConnectionURL();
    	log.info("Initializing datasource to "+connectionURL);
    	ComboPooledDataSource cpds = null;
		try {
			cpds = new ComboPooledDataSource();
			// The pool is assigned before the setters run, so if a setter vetoes, the half-built
			// pool stays referenced until the catch block clears it.
			datasource = cpds;
			//this initializes the actual driver
	    	cpds.setDriverClass(jdbcDriver); 
			cpds.setJdbcUrl(connectionURL);
	    	cpds.setUser(credentials.getUserName());
	    	cpds.setPassword(credentials.getPassword());
	    	// The minimum size, acquire increment and maximum size all come from the credentials
	    	// unchecked, so their consistency is left to c3p0.
	    	cpds.setMinPoolSize(credentials.getMinPoolSize());
	    	cpds.setAcquireIncrement(credentials.getIncrement());
	    	cpds.setMaxPoolSize(credentials.getMaxPoolSize());
	    	cpds.setBreakAfterAcquireFailure(credentials.isBreakAfterFailure());
	    	cpds.setIdleConnectionTestPeriod(credentials.getIdleTestPeriod());
	    	cpds.setTestConnectionOnCheckin(credentials.isTestCheckIn());
	    	cpds.setTestConnectionOnCheckout(credentials.isTestCheckOut());
	    	cpds.setPreferredTestQuery(credentials.getValidationQuery());
		} 
		catch (PropertyVetoException e) {
			//remove instance from list
			closeDatasource();
			datasource = null; //not in the list when re-initializing: drop the half-made pool
			throw new DatasourceException("Could not load JDBC driver",e);
		}
		log.info("Datasource to "+connectionURL+" initialized");
    }
	
	/**
	 * Each driver name is loaded with Class.forName only the first time. The check and the add
	 * happen under one lock, so concurrent calls load a given name once.
	 */
	private static void loadJDBCDriver(String driverPath) throws DatasourceException {
    	log.info("Loading JDBC driver: '" + driverPath);  	
        try{
        	synchronized (drivers){
        		if(!drivers.contains(driverPath)){
        			Class.forName(driverPath);
        			drivers.add(driverPath);
        		}
        	}
        }
        catch(ClassNotFoundException e){
        	throw new DatasourceException("Could not find database driver "+driverPath+" in the classpath",e);
        }
	  }
	
	public int getLoginTimeout(){
		return 0;
	}
	
	public void setLoginTimeout(int seconds){
	}
	
}
