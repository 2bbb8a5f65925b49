/*
 * Starts a Server subclass on a free local port in one thread, then uses separate instances on the
 * same port as clients to query its status, send a command and stop it, and checks which callbacks
 * ran on the listening instance. A second test runs TestServer in a child JVM and kills it from
 * this process. waitForStatus keeps asking for STATUS through fresh instances until the wanted
 * status appears or ten seconds pass.
 */
package com.nokia.components.server;

import com.nokia.components.server.junit.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * A Server started in one place and controlled through its socket from another instance.
 */
public class ServerControlTest extends TestCase {

    /** Records what the server was asked to do. */
    static class RecordingServer extends Server {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        RecordingServer(int port) {
            super("localhost", port);
            setMonitorPeriod(50);
        }

        /**
         * Stays alive while the server is running, and returns at once if interrupted.
         */
        public void run() {
            while (isRunning()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void initializeServer() {
            calls.add("initialize");
        }

        public String executeCommand(String command) {
            calls.add(command);
            return "done " + command;
        }

        public void stopServer() {
            calls.add("stop");
        }
    }

    public void testStartStatusCommandStop() throws Exception {
        // Binding to port 0 finds a free port; the socket is closed so that the server can bind to
        // that port itself.
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();

        final RecordingServer running = new RecordingServer(port);
        // A one-element array lets the anonymous thread hand its result to the test thread, which
        // reads it after join.
        final Server.Status[] started = new Server.Status[1];
        Thread starter = new Thread() {
            public void run() {
                // execute(START) blocks until the server stops and then returns its final status.
                started[0] = running.execute(Server.START);
            }
        };
        starter.start();

        waitForStatus(port, Server.Status.RUNNING);
        // a client that resets its connection at once does not end the listener
        Socket dropped = new Socket("localhost", port);
        // A linger time of zero makes close reset the connection instead of closing it normally.
        dropped.setSoLinger(true, 0);
        dropped.close();
        // one instance asks for the status, sends a command and stops the server: it stays a client
        RecordingServer control = new RecordingServer(port);
        assertEquals(Server.Status.RUNNING, control.execute(Server.STATUS));
        assertEquals(Server.Status.RUNNING, control.execute("rotate-logs"));
        // The control instance's callbacks never ran, so every request went over the socket to the
        // running instance.
        assertTrue(control.calls.isEmpty());
        control.execute(Server.STOP);
        starter.join(5000);
        assertFalse(starter.isAlive());
        assertEquals(Server.Status.STOPPED, started[0]);
        // The listening instance recorded its initialization, the forwarded command and the stop,
        // in that order.
        assertEquals("[initialize, rotate-logs, stop]", running.calls.toString());
        // Once stopped, a fresh probe on the port finds STOPPED.
        assertEquals(Server.Status.STOPPED, new RecordingServer(port).execute(Server.STATUS));
    }

    public void testKillEndsServerProcess() throws Exception {
        // Uses the running JVM's own java launcher and class path, so the child finds TestServer.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                TestServer.class.getName(), Server.START).inheritIO().start();
        try {
            // The child is probed on port 9000.
            waitForStatus(9000, Server.Status.RUNNING);
            TestServer.main(new String[] { Server.KILL });
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
            // -9 & 0xff is 247: only the low eight bits of the child's exit status show up in
            // exitValue.
            assertEquals(-9 & 0xff, process.exitValue());
        } finally {
            // Runs even when an assertion fails, so no child process outlives the test.
            process.destroyForcibly();
        }
    }

    private static void waitForStatus(int port, Server.Status status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each probe uses a new instance; != compares the enum constants by identity.
        while (new RecordingServer(port).execute(Server.STATUS) != status && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(status, new RecordingServer(port).execute(Server.STATUS));
    }
}
