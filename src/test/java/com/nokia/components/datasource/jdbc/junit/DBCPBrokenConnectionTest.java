package com.nokia.components.datasource.jdbc.junit;

import com.nokia.components.configuration.Configuration;
import com.nokia.components.configuration.ConfigurationFactory;
import com.nokia.components.datasource.jdbc.DatasourceException;
import com.nokia.components.datasource.jdbc.JDBCCredentials;
import com.nokia.components.datasource.jdbc.JDBCDatasource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Breaks database access with shell scripts while querying through JDBCDatasource. Reads admin
 * credentials, the dbms name and all SQL from the jdbc.credentials.test and jdbc.datasource.test
 * keys of the base configuration.
 */
public class DBCPBrokenConnectionTest extends TestCase {

	private static Log log = LogFactory.getLog(DBCPBrokenConnectionTest.class);
	/**
	 * Read whenever a test instance is built, so the base configuration must be found before setUp
	 * runs.
	 */
	private Configuration configuration = ConfigurationFactory.getConfiguration();
	private static final String LINUX = "Linux";
	private static final String MYSQL = "MySQL";
	private static final String ORACLE = "Oracle";
	/**
	 * Relative paths, resolved against the working directory that the bash child inherits from the
	 * JVM.
	 */
	private static final String ACCEPT_MYSQL = "conf/accept_mysql.sh";
	private static final String DROP_MYSQL = "conf/drop_mysql.sh";
	private static final String ACCEPT_ORACLE = "conf/accept_oracle.sh";
	private static final String DROP_ORACLE = "conf/drop_oracle.sh";
	private String dbms;
	
	private JDBCCredentials admin;
	private JDBCCredentials user;
	
	public static void main(String[] args) {
		TestRunner.run(DBCPBrokenConnectionTest.class);
	}
	
	protected void setUp() throws Exception {
		super.setUp();
		//read configuration for this test
		dbms = configuration.getString("dbcp.datasource.test.dbms");
		String url = configuration.getString("jdbc.credentials.test.admin.url"); 
		String driver = configuration.getString("jdbc.credentials.test.admin.driver"); 
		String user = configuration.getString("jdbc.credentials.test.admin.user"); 
		String password = configuration.getString("jdbc.credentials.test.admin.password"); 
		// A missing admin password is passed on as empty, and the assertions below expect that
		// substituted value.
		if(password==null) password = "";
		//create credentials
		admin = new JDBCCredentials(user,password,url,driver); 
		assertNotNull(admin);
		assertEquals(url,admin.getConnectionURL());
		assertEquals(driver,admin.getDriver());
		assertEquals(user,admin.getUserName());
		assertEquals(password,admin.getPassword());
		log.debug(admin.toString());
		url = configuration.getString("com.nokia.components.datasource.jdbc.url"); 
		user = configuration.getString("com.nokia.components.datasource.jdbc.user"); 
		password = configuration.getString("com.nokia.components.datasource.jdbc.password"); 
		//may be null
		String server = configuration.getString("com.nokia.components.datasource.jdbc.server");
		String database = configuration.getString("com.nokia.components.datasource.jdbc.database"); //may be null
		int port = configuration.getInt("com.nokia.components.datasource.jdbc.port"); //may be 0
		driver = configuration.getString("com.nokia.components.datasource.jdbc.driver"); 
		configuration.getBoolean("com.nokia.components.datasource.jdbc.driver");
		String validation = configuration.getString("com.nokia.components.datasource.jdbc.dbcp.validation"); 
		//create user credentials
		this.user = new JDBCCredentials(configuration);
		// Built from the same keys read above, so each getter must match the raw value. Unset
		// server, database and port come back as null, null and 0.
		assertNotNull(this.user);
		assertEquals(url,this.user.getConnectionURL());
		assertEquals(user,this.user.getUserName());
		assertEquals(password,this.user.getPassword());
		assertEquals(server,this.user.getServer());
		assertEquals(database,this.user.getDatabaseName());
		assertEquals(port,this.user.getPort());
		assertEquals(driver,this.user.getDriver());
		assertEquals(validation,this.user.getValidationQuery());
		log.debug(this.user.toString());

		//use the credentials to prepare the database		
		JDBCDatasource ds = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		Connection conn = null;
		String sql = null;
		int rows = 0;
	    try{
	    	// The admin datasource creates the database and grants access. Only then does the user
	    	// datasource create the table, so this order must hold.
	    	log.debug("Testing the access to the admin database");
	    	//create a datasource with admin credentials (if needed)
	    	ds = JDBCDatasource.getInstance(admin); //just to create the database
	    	//prepare the query outside just to avoid extra typing of the query in the test
	    	sql = configuration.getString("jdbc.datasource.test.sql.create.database"); //create the database from admin credentials
	    	//prepare the database with the loaded environment using environment specific queries
	    	conn = ds.getConnection(); //open a connection to admin
			stmt = conn.createStatement();
			rows = stmt.executeUpdate(sql);
			ds.close(stmt,conn);
			stmt = null;
			log.info("Created database. Updated "+rows+" rows");
			//now grant privileges on it
			sql = configuration.getString("jdbc.datasource.test.sql.grant");
			conn = ds.getConnection(); //open a connection to admin
			stmt = conn.createStatement();
			rows = stmt.executeUpdate(sql);
			ds.close(stmt);
			stmt = null;
			log.info("Granted privileges. Updated "+rows+" rows");
			ds.close(stmt,conn);
			
			//use the user credentials to populate with test data
			//create a new datasource with user credentials (if needed)
			ds = JDBCDatasource.getInstance(this.user);
			//prepare the query outside just to avoid extra typing of the query in the test
			sql = configuration.getString("jdbc.datasource.test.sql.create.table"); //create the table from user credentials
			// The table is created through the user credentials, so it depends on the grant above.
			conn = ds.getConnection(); //open a connection as user
			ps = conn.prepareStatement(sql);
			rows = ps.executeUpdate();
			ds.close(ps,conn);
			stmt = null;
			log.info("Created table. Updated "+rows+" rows");
			//now enable rows of test data in it 
			sql = configuration.getString("jdbc.datasource.test.sql.create.prepared.row"); //insert a row from user credentials
			conn = ds.getConnection(); //open a connection as user
			ps = conn.prepareStatement(sql);
			// Inserts 100 rows with ids 1 to 100, so every id read later is positive. The insert
			// statement takes id, name and description in that order.
			for(int i=0;i<100;i++){
				//update values and update 1 by 1
				ps.setInt(1,i+1);
				ps.setString(2,"Value "+i);
				ps.setString(3,"Description for "+i);
				rows = ps.executeUpdate();
				ds.close(stmt);
				stmt = null;
				log.info("Updated "+rows+" rows");
			}
		}
	    catch(SQLException e){
	    	log.fatal("SQL: "+sql,e);
	    	throw (e);
	    }
	    catch(DatasourceException e){
	    	log.fatal("DatasourceException occurred",e);
	    	throw (e);
	    }
	    catch(Exception e){
	    	log.fatal("Exception occurred",e);
	    	throw (e);
		}			
	    finally{
	    	// Both close calls run because either statement may still be open when an exception
	    	// leaves the try.
	    	if(ds!=null){
	    		ds.close(ps,conn);
	    		ds.close(stmt,conn);
	    	}
	    	stmt = null;
	    	conn = null; //make sure conn is closed
	    	if(ds!=null){
	    		// The datasource is closed at the end of setUp. Later steps obtain one again
	    		// through getInstance.
	    		ds.closeDatasource(); //if we get NULL here something was wrong
	    		ds = null;
	    	}
	    }
	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
		
		//use the credentials to clean up the database		
		JDBCDatasource ds = null;
		Statement stmt = null;
		Connection conn = null;
		String sql = null;
		int rows = 0;
	    try{
	    	//create a datasource with admin credentials (if needed)
	    	ds = JDBCDatasource.getInstance(admin); //just to drop the database
	    	//prepare the query outside just to avoid extra typing of the query in the test
	    	sql = configuration.getString("jdbc.datasource.test.sql.drop.database"); //drop the database from admin credentials
	    	// The database is dropped with the admin credentials, not the user's.
	    	conn = ds.getConnection(); //open a connection to admin
			stmt = conn.createStatement();
			rows = stmt.executeUpdate(sql);
			assertNotNull(conn);
			log.info("Database dropped and test teared down");
		}
		catch(SQLException e){
			log.fatal("SQL: "+sql,e);
			throw (e);
		}
		catch(DatasourceException e){
			log.fatal("DatasourceException occurred",e);
			throw (e);
		}
		catch(Exception e){
			log.fatal("Exception occurred",e);
			throw (e);
		}			
		finally{
			if(ds!=null){
				ds.close(stmt,conn);
			}
			stmt = null;
			conn = null;
			if(ds!=null){
				ds.closeDatasource(); //if we get NULL here something was wrong
				ds = null;
			}
		}
	}
	
	public void testBrakingConnection() throws SQLException, DatasourceException, Exception, InterruptedException, IOException{
		String os = System.getProperty("os.name");
		// Runs only where os.name is exactly "Linux". Elsewhere the test logs warnings and passes
		// without any check.
		if(LINUX.equals(os)){
			setDatabaseAccess(dbms,false); //block db
			// Access is restored in finally so tearDown can still reach the database when the
			// queries fail.
			try{
				doQueries(dbms);
			}
			finally{
				setDatabaseAccess(dbms,true); //unlock db
			}
		}
		else{
			log.warn("This test can be executed only in Linux environment");
			log.warn("Additionally the user running this test must have sudo rights without password confirmation for /sbin/iptables");
		}
	}
	
	private void doQueries(String dbms) throws SQLException, DatasourceException{
		//use the user credentials to query the database		
		JDBCDatasource ds = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String sql = null;
		log.info("Executing queries...");
		try{
					// The datasource is fetched only after access was blocked.
					ds = JDBCDatasource.getInstance(this.user);
					//prepare the query outside just to avoid extra typing of the query in the test
					sql = configuration.getString("jdbc.datasource.test.sql.select"); //select the test rows from user credentials
					conn = ds.getConnection(); //open a connection as user
					stmt = conn.prepareStatement(sql);
					rs = stmt.executeQuery();
					assertNotNull(rs);
					// Each row needs a positive id, a non-empty name and a non-null description,
					// matching what setUp inserted.
					while(rs.next()){
						int id = rs.getInt(1);
						assertTrue(id>0);
						log.info("Got id: "+id);
						String value = rs.getString(2);
						assertNotNull(value);
						assertTrue(!"".equals(value));
						log.info("Got name: "+value);
						value = rs.getString(3);
						assertNotNull(value);
					}
		}
		catch(SQLException e){
			log.fatal("SQL: "+sql,e);
			throw (e);
		}
		catch(DatasourceException e){
			log.fatal("DatasourceException occurred",e);
			throw (e);
		}
		finally{
			if(ds!=null){
				// Result set, statement and connection are closed together, then the datasource
				// itself.
				ds.close(rs,stmt,conn);
			}
			stmt = null;
			conn = null;
			if(ds!=null){
				ds.closeDatasource(); //if we get NULL here something was wrong
				ds = null;
			}
		}
	}
	
	
	
	private void setDatabaseAccess(String dbms,boolean accept) throws Exception, InterruptedException, IOException{
		String script = null;
		// dbms must be exactly "MySQL" or "Oracle". Any other value, null included, throws before
		// a script runs.
		if(MYSQL.equals(dbms)){
			if(accept) script = ACCEPT_MYSQL; else script = DROP_MYSQL;
		}
		else if(ORACLE.equals(dbms)){
			if(accept) script = ACCEPT_ORACLE; else script = DROP_ORACLE;
		}
		else{
			String message = "Could not determine database type. Please check configuration. Got type: '"+dbms+"'";
			log.fatal(message);
			throw new Exception(message);
		}
		try{
			String mode = accept?"Accepting":"Dropping";
			log.info(mode+" connections to "+dbms+" with script "+script);
			Runtime runtime = Runtime.getRuntime();
			// The script path is written to bash's standard input rather than passed as a command
			// argument.
			Process child = runtime.exec("/bin/bash");
			OutputStream outputStream = child.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			BufferedWriter out = new BufferedWriter(writer);
			InputStream inputStream = child.getInputStream();
			InputStreamReader reader = new InputStreamReader(inputStream);
			BufferedReader in = new BufferedReader(reader);
			log.debug("Executing script...");
			out.write(script);
			out.flush();
			out.close();//closes the shell's input so the script runs and the shell exits
			log.debug("Waiting to complete...");
			// Output is read only once the script has finished.
			child.waitFor(); //wait for script to complete
			log.debug("Script completed reading response...");
			for(String response = in.readLine();response!=null;response = in.readLine()){
				log.info(response);
			}
			log.debug("..Response read");
			// The exit code is only logged, so a failing script does not fail the test.
			int retCode = child.exitValue();
			in.close();
			log.info(mode+" script "+script+" returned "+retCode);		
		}
		catch(InterruptedException e){
			log.fatal("InterruptedException",e);
			throw (e);
		}
		catch(IOException e){
			log.fatal("IOEXception",e);
			throw (e);

		} 
	}

}
