package com.nokia.components.hibernate.dialect;

import org.hibernate.dialect.MySQLInnoDBDialect;

/**
 * Some mysql driver versions may return the wrong column type
 * for a boolean.  This class registers the BIT type as tinyint(1)
 * so that no exceptions are thrown.<br>
 * Requires the Hibernate implementation of MySQLInnoDBDialect.
 * 
 * In order to do that put the following in your 
 * Hibernate DriverManagerConnectionProvider properties file:
 * <br/><code>
 * hibernate.connection.url jdbc:mysql://localhost/test<br/>
   hibernate.connection.driver  com.mysql.jdbc.Driver<br/>
   hibernate.dialect com.nokia.components.hibernate.dialect.FixedMySQLInnoDBDialect
   </code>
 */
public class FixedMySQLInnoDBDialect extends MySQLInnoDBDialect {
	/**
	 * Registers an extra column type override for the mysql bit()
	 * 
	 *
	 */
	public FixedMySQLInnoDBDialect() {
        // The superclass constructor has already run, so this replaces its BIT mapping and boolean
        // properties get a one-byte tinyint(1) column.
        registerColumnType(java.sql.Types.BIT, "tinyint(1)");
	}
}
