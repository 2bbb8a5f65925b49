package com.nokia.components.server;

import com.nokia.components.model.MappableEnum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * General server implementation that can be used to implement services
 * that are manageable via socket requests. 
 * 
 * com.nokia.components.server.monitor.period - property defining the heartbeat
 * interval in milliseconds. If not defined a default of 1 second will be used.
 * @see DEFAULT_MONITOR_PERIOD
 */
public abstract class Server implements Runnable {

	/**
	 * Enumerator for server status tags.
	 */
	public enum Status implements MappableEnum {

		/**
		 * toString() of these constants (the name, not the description) is what ServerListener
		 * writes back, and Status.valueOf decodes it.
		 */
		STOPPED ("Stopped"),
		RUNNING ("Running"),
		SHUTTINGDOWN("Shutting down"),
		DYING ("Dying"),
		UNKNOWN_COMMAND("Unknown command");

		private String description;

		private Status(String description) {
			this.description = description;
		}

		/* (non-Javadoc)
		 * @see com.nokia.components.model.MappableEnum#getDescription()
		 */
		public String getDescription() {
			return description;
		}
	}

	/**
	 * Logging.
	 */
	private static final Log log = LogFactory.getLog(Server.class);

	/**
	 * Property holding server heartbeat period.
	 */
	public static final String PROPERTY_MONITOR_PERIOD =
		"com.nokia.components.server.monitor.period";

	/**
	 * Property holding server hostname.
	 */
	public static final String PROPERTY_SERVER_HOST =
		"com.nokia.components.server.host";

	/**
	 * Property holding server port.
	 */
	public static final String PROPERTY_SERVER_PORT =
		"com.nokia.components.server.port";

	/**
	 * Default heartbeat period if none for the server has been defined.
	 */
	public static final long DEFAULT_MONITOR_PERIOD = 1000;

	public static final String START = "start";

	public static final String STOP = "stop";

	public static final String STATUS = "status";

	public static final String KILL = "kill";

	/**
	 * Hostname.
	 */
	private String host;

	/**
	 * Port.
	 */
	private int port;

	/**
	 * Server status.
	 */
	private volatile Status status;

	/**
	 * Servers main thread.
	 */
	private Thread serverThread;

	/**
	 * Server listener that handles server control commands.
	 */
	private ServerListener serverListener;

	/**
	 * Period for watching server health.
	 */
	private long monitorPeriod;

	/**
	 * Constructor for server. 
	 * 
	 * @param host host where the server is run.
	 * @param port port that is used.
	 */
	public Server (String host, int port) {

		// An empty host is rejected like a null one. Only non-positive ports are checked here.
		if (host == null || host.length() <=0) {
			throw new IllegalArgumentException("Server host not defined");
		}

		if (port <= 0) {
			throw new IllegalArgumentException("Server port not defined");
		}

		this.host = host;
		this.port = port;
	}

	/**
	 * Executes the command method.
	 * 
	 * @param command command that is called.
	 */
	public Server.Status execute (String command) {

		// A RUNNING instance handles commands itself. A stopped instance forwards them to
		// host:port and acts only as a client. Paths that return nothing fall through to STOPPED.
		if (START.equals(command)) {
			return startUp();

		} else if (STOP.equals(command)) {

			if (isRunning()) {
				return shutDown(false);

			} else if (isStopped()) {
				// The reply is not read, so STOPPED is returned even when the remote server
				// accepted the command.
				sendRemoteCommand(STOP, false);
			}

		} else if (STATUS.equals(command)) {

			if (!isRunning()) {

				if (isStopped()) {

					/**
					 * Get status via remote request in case the server
					 * is not running off the same classloader; this
					 * instance stays a client
					 */
					return getRemoteStatus();
				}
			} else {

				if (log.isDebugEnabled()) {
					log.debug("Server status: " + status);
					log.debug("Server implementation status: " + serverStatus());
				}
			}
			// While SHUTTINGDOWN or DYING, the local status is returned as it is.
			return status;

		} else if (KILL.equals(command)) {

			if (isRunning()) {
				return shutDown(true);

			} else if (isStopped()) {
				sendRemoteCommand(KILL, false);
			}

		} else	{

			if (isRunning()) {
				log.debug("Executing implementation specific command '" +
						command + "'");
				// The implementation's response is only logged; callers, including the listener,
				// receive the current status.
				String response = executeCommand(command);
				log.debug("Command response: " + response);
				return status;

			} else if (isStopped()) {
				String response = sendRemoteCommand(command, true);
				if (response != null) {
					// The remote reply is a status name; Status.valueOf throws
					// IllegalArgumentException for any other text.
					return Status.valueOf(response);
				}
			}
		}

		return Status.STOPPED;
	}

	/**
	 * Starts up the control thread listening TCP/IP port for commands.
	 */
	private boolean startServerControl() {

		// The port is bound later on the listener thread; a bind failure is only logged there, and
		// this method still returns true.
		serverListener = new ServerListener(this, port);
		Thread controlThread =
			new Thread (serverListener, "ServerControlThread");

		controlThread.start();
		return true;
	}

	/**
	 * Sends a remote command to a server.
	 * 
	 * @param host host.
	 * @param port port.
	 * @param command command.
	 * @return response from the server if return from remote called asked.
	 */
	public static String sendRemoteCommand (
			String host,
			int port,
			String command,
			boolean readResult){

		Socket socket = null;

		try {	
			socket = new Socket(host, port);
			OutputStream out = socket.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out);
			BufferedWriter buffer = new BufferedWriter(writer);

			// One command per line; the listener reads exactly one line per connection.
			buffer.write(command);
			buffer.newLine();
			buffer.flush();

			if (!readResult) {
				// The socket is still closed by the finally block.
				return null;
			}

			InputStream in = socket.getInputStream();
			InputStreamReader reader = new InputStreamReader(in);
			BufferedReader inBuffer = new BufferedReader(reader);
			String result = inBuffer.readLine();

			buffer.close();
			inBuffer.close();
			socket.close();

			return result;

		} catch (ConnectException ce) {
			// Nothing listening is the usual "not running" case, so it is logged at info level
			// only.
			String message = "Remote server at '" + host + ":" + port +
			 " not running or not responding for command '" + command + "'";

			log.info(message);

		} catch (IOException ioe) {
			String message = "Could not send command ' " + command +
			 "' to remote server " + host + ":" + port;
			log.fatal(message, ioe);
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ioe) {
				log.error("Could not close the connection to " + host + ":" + port, ioe);
			}
		}

		// Null covers every failure; callers treat null as STOPPED.
		return null;
	}

	/**
	 * Sends a remote command to the server of this instance.
	 * 
	 * @param command command.
	 * @return response from the server if return from remote called asked.
	 */
	private String sendRemoteCommand (String command, boolean readResult){

		return sendRemoteCommand(host, port, command, readResult);
	}

	/**
	 * Executes a remote status call to the server.
	 * 
	 * @return status if request was successful or
	 * 			Status.STOPPED otherwise.
	 */
	private Status getRemoteStatus() {

		String response = sendRemoteCommand(STATUS, true);

		if (response == null) {
			return Server.Status.STOPPED;

		} else {
			return Server.Status.valueOf(response);
		}
	}

	/**
	 * Checks if the server is running.
	 * 
	 * @return true if server is running.
	 */
	protected boolean isRunning() {
		if (Status.RUNNING == status) {
			return true;
		}

		return false;
	}

	/**
	 * Checks if server is stopped.
	 * 
	 * @return true if server is stopped.
	 */
	private boolean isStopped() {
		return isStopped(status);
	}

	/**
	 * Checks if server is stopped.
	 * 
	 * @return true if server is stopped.
	 */
	private boolean isStopped(Status status) {
		// A null status (never started) counts as stopped. SHUTTINGDOWN and DYING count as neither
		// stopped nor running.
		if (status != null &&
				Status.STOPPED != status) {
			return false;
		}

		return true;
	}

	/**
	 * Starts up the server.
	 */
	private Status startUp() {

		// Asking the port first keeps a second instance from starting while a server already
		// answers on host:port.
		Status status = getRemoteStatus();

		if (isStopped(status)) {
			// Must be set before the threads start, because both the listener loop and the monitor
			// loop run only while isRunning().
			this.status = Status.RUNNING;
			initializeServer();

			if (startServerControl()) {

				serverThread = new Thread(this, "ServerThread");
				// Non-daemon, so the JVM stays up while the server thread runs.
				serverThread.setDaemon(false);
				serverThread.start();

				try {

					// Zero or a negative value falls back to 1000 ms.
					if (monitorPeriod <= 0) {
						monitorPeriod = DEFAULT_MONITOR_PERIOD;
					}

					// The calling thread blocks here until the status leaves RUNNING, so startUp
					// returns only after shutdown.
					while (isRunning()) {

						if (log.isDebugEnabled()) {
							// With debug enabled, every period opens a connection to this server's
							// own control port.
							log.debug("Monitoring server status: " +
								getRemoteStatus());
						}

						Thread.sleep(monitorPeriod);
					}

				} catch (InterruptedException ie) {
					log.fatal("Server was interrupted", ie);
					// An interrupt is treated as kill, which ends the process.
					shutDown(true);
				}
			}

			log.info("Server at status: '" + getRemoteStatus() +
			"' Control port: " + port);
		} else {
			log.error("Server already running at state: " +
					status.getDescription());
		}

		// After shutdown the listener is closed, so this normally reports STOPPED.
		return getRemoteStatus();
	}

	/**
	 * Shuts down the server.
	 * 
	 * @param kill if true the server shutdown is performed immediately.
	 */
	private Status shutDown(boolean kill) {

		if (kill) {
			// The status changes before the implementation hook runs, so loops watching
			// isRunning() stop.
			status = Status.DYING;
			killServer();

		} else {
			status = Status.SHUTTINGDOWN;
			stopServer();
		}

		try {
			// Closing the server socket makes a pending accept() on the listener thread throw.
			serverListener.destroyListener();

		} catch (IOException ioe) {
			log.error("Problems shutting down server listener", ioe);
		}

		status = Status.STOPPED;

		/**
		 * Either wait for the server thread to finish or
		 * exit the process when killing.
		 */
		if (!kill) {

			try {
				// Blocks until the subclass run() returns; a run() that never returns blocks stop.
				serverThread.join();

			} catch (InterruptedException ie) {
				log.error("Waiting for server thread shutdown interrupted",
				 ie);
			}

		} else {   

			// Ends the whole JVM, with exit status 247 as seen by POSIX shells; the return below
			// is not reached.
			System.exit(-9);
		}	

		return status;
	}

	/**
	 * @param monitorPeriod period for monitoring the server.
	 */
	public void setMonitorPeriod(long monitorPeriod) {
		this.monitorPeriod = monitorPeriod;
	}

	/**
	 * Implementation specific method mapped to commands not
	 * understood by this server class.
	 * 
	 * @param command command to execute.
	 * @return result as string.
	 */
	public String executeCommand(String command) {
		// Default for subclasses that add no commands.
		return null;
	}

	/**
	 * Implement the killing of the server.
	 */
	public void killServer() { }

	/**
	 * Returns the server status.
	 * 
	 * @return status as string. Null if not implemented.
	 */
	public String serverStatus() {

		if (status != null) {
			return status.toString();
		}

		// Null only before the first start.
		return null;
	}

	/**
	 * Implement the initialization of the server.
	 */
	public void initializeServer() { }

	/**
	 * Implement the shutting down of the server.
	 */
	public void stopServer() { }
}
