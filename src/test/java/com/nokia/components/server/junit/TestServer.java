/*
 * Minimal Server subclass whose hooks only log, used by the tests as a controllable process. main
 * passes the first argument to execute on a new localhost:9000 instance, and run is the server
 * thread body, logging a heartbeat each second.
 */
package com.nokia.components.server.junit;

import com.nokia.components.server.Server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Skeleton class for testing server implementations.
 * 
 */
public class TestServer extends Server {

	private static final Log log = LogFactory.getLog(TestServer.class);
	
	/**
	 * Constructor for server. 
	 * 
	 * @param host host where the server is run.
	 * @param port port that is used.
	 */
	public TestServer(String host, int port) {
		super(host, port);
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		try {
			// Ends once shutDown moves the status away from RUNNING.
			while (super.isRunning()) {
				log.info("Server is alive!");
				Thread.sleep(1000);
			}
			
		} catch (InterruptedException ie) {
			log.error("Server was interrupted", ie);
			// On interruption the instance asks itself to stop through the shared command path.
			super.execute(Server.STOP);
		}
	}

	public static void main(String[] args) {

		log.info("TestServer v1.0");

		if (args == null || args.length < 1) {
			log.error("Usage: TestServer start|status|stop|kill|<command>");
			return;
		}
		// A new instance starts with a null status, which counts as stopped, so every command
		// except start goes to the running server remotely.
		TestServer server = new TestServer("localhost", 9000);
		Status response = server.execute(args[0]);
		
		if (args != null && 
				args.length >= 1 &&
				Server.STATUS.equals(args[0])) {
			log.info("### SERVER STATUS RESPONSE: " + response);
			
		}
	}

	public void killServer() {
		log.info("Killing test server");
	}

	public String serverStatus() {
		return "I'm ok";
	}

	public void initializeServer() {
		log.info("Test server starting up");
	}

	public void stopServer() {
		log.info("Shutting down test server");
	}

	public String executeCommand(String command) {
		log.info("Executing command '" + command + "'");
		return "Executed command '" + command + "'";
	}
	
	
}
