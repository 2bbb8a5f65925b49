/*
 * Starts Jetty on a free port with one servlet that builds an HttpServletAuthentication from each
 * request, authenticates it, and writes back either the values it read or the exception's class
 * and message. The tests send GET queries and compare the whole response text. The checksums they
 * compute are the MD5 of the parameter values followed by the password, in the order the tests
 * concatenate them; a value changed or added without re-signing is refused.
 */
package com.nokia.components.http.authentication;

import com.nokia.components.cryptography.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * HttpServletAuthentication used by a servlet on real requests in Jetty.
 */
public class HttpServletAuthenticationTest extends TestCase {

    private static final String PASSWORD = "request password";

    /** Authenticates each request, answers what it read or the exception. */
    public static class AuthenticatedServlet extends HttpServlet {
        /**
         * The answer builds up across the try block, so one response can hold both the values read
         * and the exception from get("missing").
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            StringBuilder answer = new StringBuilder();
            try {
                // The first list holds the keys each request must carry and the second the keys it
                // may carry, as the tests show: a missing user is refused, while lang and toiam
                // are optional.
                HttpServletAuthentication auth = new HttpServletAuthentication(request,
                        new ArrayList<String>(Arrays.asList("user", "timestamp", "checksum")),
                        new ArrayList<String>(Arrays.asList("lang", "toiam")));
                auth.setRequestPassword(PASSWORD);
                // Only ann and bob pass this check; a correctly signed request for eve is still
                // refused.
                auth.setAllowedValues("user", Arrays.asList("ann", "bob"));
                auth.authenticate();
                answer.append("OK ").append(auth.get("user")).append(' ').append(auth.get("lang"))
                        .append(' ').append(auth.containsKey("toiam")).append(' ');
                auth.get("missing");
            } catch (Exception e) {
                answer.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
            }
            response.getWriter().print(answer);
        }
    }

    private Server server;
    private String url;

    protected void setUp() throws Exception {
        // Port 0 lets Jetty choose a free port, which is read back from the first connector once
        // the server has started.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new AuthenticatedServlet()), "/auth");
        server.setHandler(context);
        server.start();
        // The url ends with "?" so that get only has to append the query string.
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/auth?";
    }

    protected void tearDown() throws Exception {
        server.stop();
    }

    public void testSignedRequestAuthenticates() throws Exception {
        // the checksum is MD5 as 32 lower case hex digits
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Tools.calculateMD5("abc"));
        String now = timestamp(0);
        // lang is sent as en%2BGB and is expected both in the answer and in the checksum as en GB;
        // toiam's value appears in neither.
        String checksum = Tools.calculateMD5("en GB" + "ann" + now + PASSWORD);
        assertEquals("OK ann en GB true NotFoundException: Parameter key 'missing' not found",
                get("lang=en%2BGB&toiam=x&user=ann&timestamp=" + now + "&checksum=" + checksum));
    }

    public void testRefusedRequests() throws Exception {
        String now = timestamp(0);
        String checksum = Tools.calculateMD5("ann" + now + PASSWORD);
        String signed = "&timestamp=" + now + "&checksum=" + checksum;
        // substring(1) drops the leading "&", so the query carries no user parameter at all.
        assertEquals("AuthenticationException: Invalid parameters. key 'user' value was null", get(signed.substring(1)));
        // In a query string "+" decodes to a space, so user is present but blank, and it is
        // reported as empty.
        assertEquals("AuthenticationException: Invalid parameters. key 'user' value was empty", get("user=+" + signed));
        // Adding lang=fi changes the values the checksum must cover, so a checksum signed without
        // it no longer matches.
        assertEquals("AuthenticationException: Invalid request", get("user=ann&lang=fi" + signed));
        assertEquals("AuthenticationException: Parameter 'user' contained illegal value 'eve'",
                get("user=eve&timestamp=" + now + "&checksum=" + Tools.calculateMD5("eve" + now + PASSWORD)));

        // A timestamp 60 seconds old counts as expired; only the prefix is compared because the
        // message continues with more text.
        String late = timestamp(60000);
        assertTrue(get("user=ann&timestamp=" + late + "&checksum=" + Tools.calculateMD5("ann" + late + PASSWORD))
                .startsWith("AuthenticationException: Request has expired"));
        assertEquals("AuthenticationException: Could not parse timestamp 'yesterday'",
                get("user=ann&timestamp=yesterday&checksum=" + checksum));
    }

    /**
     * Uses the same format that the authentication parses, so the text it produces is accepted
     * unless it is too old.
     */
    private static String timestamp(long millisAgo) {
        return HttpServletAuthentication.getRequestTimeStampFormat().format(new Date(System.currentTimeMillis() - millisAgo));
    }

    private String get(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
        InputStream in = connection.getInputStream();
        try {
            // The \A delimiter makes Scanner return the whole stream as a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
