/*
 * A load test that runs one configured query over and over through a JDBCDatasource until a
 * configured number of milliseconds has passed. setUp reads the query and builds the datasource
 * from configuration credentials, and tearDown closes it. Each loop pass takes a connection, runs
 * the query, asserts that every row has a positive first column, and returns the resources before
 * the next pass.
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

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes continous queries to the database for a configured duration.
 *
 */
public class TestGmsConnection extends TestCase {
  private static Log log = LogFactory.getLog(TestGmsConnection.class);
  private Configuration configuration = ConfigurationFactory.getConfiguration();
  private JDBCCredentials user;
  private JDBCDatasource datasource;
  private String query;
  
  public static void main(String[] args) {
    TestRunner.run(TestGmsConnection.class);
  }
  
  protected void setUp() throws Exception {
    query = configuration.getString("test.gms.query");
    user = new JDBCCredentials(configuration);
    datasource = JDBCDatasource.getInstance(user);
  }
  
  protected void tearDown() throws Exception {
    datasource.closeDatasource();
    user = null;
  }
  
  public void testGMS() throws SQLException, DatasourceException {
    JDBCDatasource ds = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection conn = null;    
    
    String sql = null;
    
    log.info("Executing queries...");
    
    long start = System.currentTimeMillis();
    long duration = configuration.getLong("test.gms.duration.millis");
    try {
      // The clock is checked only between queries, so a run can overshoot the duration by one
      // query's time; a zero or negative duration runs no query at all.
      while (System.currentTimeMillis() < start+duration) {
        ds = datasource;
        sql = query;
        conn = ds.getConnection();
        stmt = conn.prepareStatement(sql);
        rs = stmt.executeQuery();
        assertNotNull(rs);
        while (rs.next()) {
          int id = rs.getInt(1);
          assertTrue(id > 0);
          log.info("Got count: " + id);
        }          
        ds.close(rs, stmt, conn);
      }
    } 
    catch (SQLException e) {
        log.fatal("SQL: " + sql, e);
        throw e;
    }
    catch (DatasourceException e) {
        log.fatal("DatasourceException occurred", e);
        throw e;
    } finally {
        // If an exception occurs mid-pass, this releases what that pass opened; after a normal
        // exit it closes the last pass's resources a second time.
        datasource.close(rs, stmt, conn);
        stmt = null;
        conn = null;        
    }
  }
}
