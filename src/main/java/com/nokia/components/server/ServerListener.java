package com.nokia.components.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that listens to TCP/IP port and passes
 * command to handle to the server.
 * 
 */
public class ServerListener implements Runnable {

	/**
	 * Logging for Server Listener Class.
	 */
	private static final Log log = LogFactory.getLog(ServerListener.class);

	/**
	 * Server that is controlled by this object.
	 */
	private Server server;

	/**
	 * Port number listened.
	 */
	private int port;

	private ServerSocket serverSocket;

	/**
	 * Constructor for Server Listener.
	 * 
	 * @param server server that is controlled.
	 * @param port port number listened.
	 */
	public ServerListener (Server server, int port) {
		this.server = server;
		this.port = port;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
		Socket socket = null;
		
		try {
			// Binding happens on this thread. On failure the outer catch logs the error, and
			// Server keeps its RUNNING status.
			serverSocket = new ServerSocket(port);

			// Checked once per connection; after the status changes, accept() blocks until
			// destroyListener closes the socket.
			while (server.isRunning()) {
			
				socket = serverSocket.accept();
				// a client that fails ends its own connection, not the listener
				try {
					InputStream in = socket.getInputStream();
					InputStreamReader reader = new InputStreamReader(in);
					BufferedReader inBuffer = new BufferedReader(reader);

					// Null when the client closes without sending a line; execute then takes the
					// implementation branch.
					String command = inBuffer.readLine();
					// On stop or kill, this runs shutDown on this thread, which closes
					// serverSocket and then joins or exits before the reply is written.
					Server.Status status =	server.execute(command);

					OutputStream out = socket.getOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(out);
					BufferedWriter outBuffer = new BufferedWriter(writer);
					// The enum name is the wire format that Server decodes with Status.valueOf.
					outBuffer.write(status.toString());
					outBuffer.newLine();
					outBuffer.flush();

					outBuffer.close();
					inBuffer.close();
				} catch (IOException ioe) {
					log.error("Could not handle a command", ioe);
				} finally {
					socket.close();
				}
			}
			
		} catch (IOException ioe) {
			// Also reached when destroyListener closes the socket during a normal shutdown, so
			// that path logs at fatal too.
			try {
				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
				
				if (serverSocket != null && !serverSocket.isClosed()) {
					serverSocket.close();
				}
			} catch (IOException ioe2) {
				log.fatal("Closing connections failed", ioe2);
			}
			
			log.fatal("Could not start up server listener", ioe);
		}
	}
	
	protected void destroyListener() throws IOException {
		// Null if run() has not yet opened the socket.
		if (serverSocket != null && !serverSocket.isClosed()) {
			serverSocket.close();
		}
	}
}
