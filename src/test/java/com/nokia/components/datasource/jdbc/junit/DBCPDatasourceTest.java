/*
 * Integration tests for JDBCDatasource against a live database described by the shared
 * Configuration. setUp builds two JDBCCredentials: an admin one from explicit url, driver, user
 * and password keys, and a user one built by JDBCCredentials from the Configuration itself. It
 * asserts that each getter returns the value read from its key. testDatasource checks that
 * getInstance returns one shared object per credentials and that this object keeps serving
 * connections after closeDatasource. testDatabaseAccess uses the admin datasource to create a
 * database and run a grant, then calls userDatabaseTest and readOnlyTest with the user
 * credentials, and finally drops the database.
 */
package com.nokia.components.datasource.jdbc.junit;

import com.nokia.components.configuration.Configuration;
import com.nokia.components.configuration.ConfigurationFactory;
import com.nokia.components.datasource.jdbc.DatasourceException;
import com.nokia.components.datasource.jdbc.JDBCCredentials;
import com.nokia.components.datasource.jdbc.JDBCDatasource;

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
 * Test Case for {@link com.nokia.components.datasource.jdbc.JDBCDatasource}
 * <br>The following update permissions are needed for the test to succeed:
 * <ul>
 * <li>CREATE TABLE</li>
 * <li>ALTER TABLE</li>
 * <li>INSERT INTO</li>
 * <li>CREATE DATABASE</li>
 * <li>DROP DATABASE</li>
 * </ul>
 * 
 * The following select permissions are needed for the test to succeed:
 * <ul>
 * <li>SELECT</li>
 * </ul>
 *  Please see the test.configuration.properties file for additional configuration.
 */
public class DBCPDatasourceTest extends TestCase {
  
  private static Log log = LogFactory.getLog(DBCPDatasourceTest.class);
    
  /**
   * Fetched when each test instance is built; JUnit 3 creates a separate instance for every test
   * method, so each test reads the configuration through the factory again.
   */
  private Configuration configuration = ConfigurationFactory.getConfiguration();;
 
  
  /**
   * Admin credentials create and drop the database and run the grant; user credentials exercise
   * the database that the admin steps prepared.
   */
  private JDBCCredentials admin;
  private JDBCCredentials user;
  
  public static void main(String[] args) {
    TestRunner.run(DBCPDatasourceTest.class);
  }

  protected void setUp() throws Exception {
    super.setUp();
    
    String url = configuration.getString("jdbc.credentials.test.admin.url");
    String driver = configuration.getString("jdbc.credentials.test.admin.driver");    
    String user = configuration.getString("jdbc.credentials.test.admin.user");    
    String password = configuration.getString("jdbc.credentials.test.admin.password");
    
    // A missing admin password becomes the empty string before the credentials are built, so the
    // getPassword assertion below compares against that value rather than null.
    if (password == null) {
      password = "";
    }
    
    admin = new JDBCCredentials(user, password, url, driver);
    assertNotNull(admin);
    assertEquals(url, this.admin.getConnectionURL());
    assertEquals(driver, this.admin.getDriver());
    assertEquals(user, this.admin.getUserName());
    assertEquals(password, this.admin.getPassword());    
    log.debug(admin.toString());
    
    
    
    
    url = configuration.getString("com.nokia.components.datasource.jdbc.url");
    user = configuration.getString("com.nokia.components.datasource.jdbc.user");    
    password = configuration.getString("com.nokia.components.datasource.jdbc.password");
    String server = configuration.getString("com.nokia.components.datasource.jdbc.server");
    String database = configuration.getString("com.nokia.components.datasource.jdbc.database");
    int port = configuration.getInt("com.nokia.components.datasource.jdbc.port");
    driver = configuration.getString("com.nokia.components.datasource.jdbc.driver");
    boolean readOnly = configuration.getBoolean("com.nokia.components.datasource.jdbc.driver");
    String validation = configuration.getString("com.nokia.components.datasource.jdbc.dbcp.validation");
    
    
    // These credentials read the configuration themselves, so the asserts that follow prove
    // JDBCCredentials picks up the same com.nokia.components.datasource.jdbc keys read just above.
    this.user = new JDBCCredentials(configuration);
    assertNotNull(this.user);
    assertEquals(url, this.user.getConnectionURL());
    assertEquals(user, this.user.getUserName());
    assertEquals(password, this.user.getPassword());
    assertEquals(server, this.user.getServer());
    assertEquals(database, this.user.getDatabaseName());
    assertEquals(port, this.user.getPort());
    assertEquals(driver, this.user.getDriver());
    assertEquals(validation, this.user.getValidationQuery());
    
    log.debug(this.user.toString());
    log.info("testJDBCCredentials succesfull");
  }

  protected void tearDown() throws Exception {    
    super.tearDown();
  }
  
  public void testDatasource() throws DatasourceException, SQLException {
    Connection conn = null;    
    JDBCDatasource ds = null;
    JDBCDatasource expected = null;
    try {
      assertNotNull(admin);
      // getInstance is keyed by credentials; the assertSame after the second call shows that equal
      // credentials yield the existing object rather than a new one.
      ds =  JDBCDatasource.getInstance(admin);
      assertNotNull(ds);
      conn = ds.getConnection();
      assertNotNull(conn);
      ds.close(conn);
      expected =  JDBCDatasource.getInstance(admin);
      assertSame(expected, ds);
      if (expected != null) {
        // After closeDatasource, the getConnection calls below still expect a non-null connection,
        // so a closed instance must remain usable and hand out connections again.
        expected.closeDatasource();
      }
      conn = ds.getConnection();
      assertNotNull(conn);
      ds.close(conn);
      
      // expected and ds are the same object, so a connection taken from one can be returned
      // through the other.
      conn = expected.getConnection();
      assertNotNull(conn);
      ds.close(conn);
      
      if (expected != null) {
        expected.closeDatasource();
      }
      conn = expected.getConnection();
      assertNotNull(conn);
      ds.close(conn);
      assertSame(expected, ds);      
      
    } catch (DatasourceException e) {
      throw e;
    } finally {      
      // The finally block runs even when an assertion fails; it calls closeDatasource through both
      // references to the same object, so repeated closes must not throw.
      if (ds != null) {
        ds.close(conn);
      }
      conn = null;
      
      if (ds != null) {    
        ds.closeDatasource();
        ds = null;
      }
      if (expected != null) {
        expected.closeDatasource();
        expected = null;
      }      
    }
    
    
  }
  
  

  
  
  /** 
   * Test datasource access. Do the following:
   * <ol>
   * <li>Create a database</li>
   * <li>Grant select, delete, update privileges for a database for a read-only user</li>
   * <li>Retrieve datasource reference</li>
   * <li>Get and close connection</li>
   * <li>Make sure that the same reference is returned</li>
   * <li>Create table in the database</li>
   * <li>Insert a row in the table using the same connection</li>
   * <li>Select from the table to ensure that data was inserted</li>
   * <li>release all resources</li>
   * <li>Drop the database</li>
   * </ol>
   */
  public void testDatabaseAccess() throws DatasourceException, SQLException, Exception {
    JDBCDatasource ds = null;    
    Statement stmt = null;
    Connection conn = null;
    String sql = null;
    int rows = 0;
    
    try {
      log.debug("Testing the access to the admin database");
      ds =  JDBCDatasource.getInstance(admin);      
      
      // Every SQL statement comes from configuration keys, so the database name, the grant, and
      // the table layout are all defined in the test properties.
      sql = configuration.getString("jdbc.datasource.test.sql.create.database");
      conn = ds.getConnection();
      stmt = conn.createStatement();
      rows = stmt.executeUpdate(sql);      
      ds.close(stmt, conn);
      stmt = null;      
      
      log.info("Created database. Updated " + rows + " rows");
      
      sql = configuration.getString("jdbc.datasource.test.sql.grant");      
      conn = ds.getConnection();
      stmt = conn.createStatement();
      rows = stmt.executeUpdate(sql);
      // Only the statement is closed here; conn stays open and is reused for the drop statement
      // after the helper tests finish.
      ds.close(stmt);
      stmt = null;
      
      log.info("Granted privileges. Updated " + rows + " rows");
      
      // userDatabaseTest runs first and creates the table and its row; readOnlyTest then runs the
      // same insert SQL and expects it to be rejected.
      userDatabaseTest();      
      readOnlyTest();
      
      // The drop is reached only if both helpers pass; if either one fails, the created database
      // is left in place and finally only releases resources.
      sql = configuration.getString("jdbc.datasource.test.sql.drop.database");
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      assertNotNull(conn);
    } catch (SQLException e) {
      log.fatal("SQL: " + sql, e);
      throw e;
    } catch (DatasourceException e) {
      log.fatal("DatasourceException occurred", e);
      throw e;
    } catch (Exception e) {
      log.fatal("Exception occurred", e);
      throw e;
    } finally {
      if (ds != null) {
        ds.close(stmt, conn);
      }
      stmt = null;
      conn = null;
      if (ds != null) {
        ds.closeDatasource();
        ds = null;
      }
    }
  }
  
  /**
   * The name lacks the test prefix, so JUnit 3 does not run this on its own; it runs only when
   * called from testDatabaseAccess, after the table exists. The insert must throw SQLException,
   * and reaching fail means the write went through.
   */
  public void readOnlyTest() throws DatasourceException {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection conn = null;
    String sql = null;
    int rows = 0;
  
    JDBCDatasource ds = null;
    JDBCDatasource expected = null;
        
    
    assertNotNull(user);
    ds =  JDBCDatasource.getInstance(user);
    assertNotNull(ds);
    conn = ds.getConnection();
    assertNotNull(conn);
    ds.close(conn);
    expected =  JDBCDatasource.getInstance(user);
    assertSame(expected, ds);

    try {
      sql = configuration.getString("jdbc.datasource.test.sql.create.row");
      conn = ds.getConnection();
      stmt = conn.prepareStatement(sql);      
      stmt.executeUpdate();
      fail("Alowed writing with read only connection");
    } catch (SQLException e) {
      // Catching the SQLException is the passing path; the assertion only marks that outcome.
      assertTrue(true);
    } finally {
      assertNotNull(conn);
      // rs is never assigned in this method, so close always receives null for the result set
      // here.
      ds.close(rs, stmt, conn);      
      
      stmt = null;
      conn = null;
      rs = null;
      if (ds != null) {
        ds.closeDatasource();
        ds = null;
      }
      if (expected != null) {
        expected.closeDatasource();
        expected = null;
      }
    }
    
  }
  
  /**
   * These have to happen using the same user
   * To reproduce the MySQL symptoms with nonrelocatable jar file change
   * the MySQL driver parameters in test.configuration.properties to:
   * <code>jdbc.datasource.driver.mysql = com.nokia.comps.jdbc5.nonrelocatable.mysql.Driver
   * jdbc.datasource.protocol.mysql = jdbc:com.nokia.comps.jdbc5.nonrelocatable:mysql:</code>
   */
  public void userDatabaseTest() throws Exception {
      
      
      // Like readOnlyTest, this is called from testDatabaseAccess and relies on the database that
      // the admin steps created. Each step takes a fresh connection and returns it through close
      // before the next step begins.
      ResultSet rs = null;
      PreparedStatement stmt = null;
      Connection conn = null;
      String sql = null;
      int rows = 0;
      JDBCDatasource ds = null;
      JDBCDatasource expected = null;
      try {
          
          ds =  JDBCDatasource.getInstance(user);
          assertNotNull(ds);
          conn = ds.getConnection();
          assertNotNull(conn);
          ds.close(conn);
          expected =  JDBCDatasource.getInstance(user);
          assertSame(expected, ds);
          
          
          
          
          sql = configuration.getString("jdbc.datasource.test.sql.create.table");
          conn = ds.getConnection();
          stmt = conn.prepareStatement(sql);      
          stmt.executeUpdate();
          ds.close(stmt, conn);
          stmt = null;
          
          log.info("Created table. Updated " + rows + " rows");
          
          sql = configuration.getString("jdbc.datasource.test.sql.create.row");
          conn = ds.getConnection();
          stmt = conn.prepareStatement(sql);      
          stmt.executeUpdate();
          ds.close(stmt, conn);
          stmt = null;
          log.info("Created row. Updated " + rows + " rows");
          
          sql = configuration.getString("jdbc.datasource.test.sql.select");
          conn = ds.getConnection();
          stmt = conn.prepareStatement(sql);
          rs = stmt.executeQuery();
          
          assertNotNull(rs);
          // The select must return at least one row. Its first column must be a positive id, its
          // second a non-empty string, and its third SQL NULL, so these checks depend on the
          // configured create.row statement.
          assertTrue(rs.next());
          int id = rs.getInt(1);
          assertTrue(id > 0);
          log.info("Got id: " + id);
          
          String value = rs.getString(2);
          assertNotNull(value);
          assertTrue(!"".equals(value));
          log.info("Got name: " + value);
          
          value = rs.getString(3);
          assertNull(value);
      } 
      catch (SQLException e) {
          log.fatal("SQL: " + sql, e);
          throw e;
      }
      catch (DatasourceException e) {
          throw e;
      } finally {
          assertNotNull(conn);
          // finally releases the result set, statement and connection together but leaves the
          // datasource open; readOnlyTest, which runs next with the same credentials, closes it.
          ds.close(rs, stmt, conn);
          rs = null;
          stmt = null;
          conn = null;
      }
  }
}
