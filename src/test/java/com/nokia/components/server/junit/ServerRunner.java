/*
 * Issues the start command on its own thread, since starting blocks.
 */
package com.nokia.components.server.junit;

public class ServerRunner implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		TestServer.main(new String[]{"start"});
	}

}
