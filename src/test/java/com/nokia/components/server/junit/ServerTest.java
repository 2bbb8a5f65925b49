/*
 * Drives a TestServer through start, status, a custom command and stop, pausing five seconds
 * between steps. Each later step builds a fresh instance with no status, so it acts as a client
 * and reaches the running server over its control port.
 */
package com.nokia.components.server.junit;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Test for testing service server implementation.
 * 
 */
public class ServerTest extends TestCase {

	private static final Log log = LogFactory.getLog(ServerTest.class);
	
	public void testServer() {
		
		try {
			
			log.info("----- STARTING UP -----");
			Thread server = new Thread(new ServerRunner());
			server.start();

			// Gives the server time to open its control port before clients connect.
			Thread.sleep(5000);
			
			log.info("----- QUERYING STATUS -----");
			TestServer.main(new String[]{"status"});
			
			Thread.sleep(5000);
			
			log.info("----- EXECUTING SPECIAL COMMAND -----");
			TestServer.main(new String[]{"TestServerSpecialCommand"});
			
			Thread.sleep(5000);
			
			log.info("----- SHUTTING DOWN -----");
			TestServer.main(new String[]{"stop"});
			
			Thread.sleep(5000);
			
		} catch (InterruptedException ie) {
			log.error("Test sleep was interrupted", ie);
			assertTrue(false);
		}
	}
}
