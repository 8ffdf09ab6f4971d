/*
 * The static server is null until start runs and also acts as the started flag; the home folder
 * and server then live for the rest of the JVM, since nothing here stops them for good. start must
 * come first: url reads the started connector's port, and send and api build on url. The home path
 * reaches the web application through a JVM-wide system property. send turns a parameter map into
 * a query string or a form body, and api wraps send for the /api/v3 paths and parses the reply as
 * one JSON object.
 */
package com.calvodex.servicedesk.testsupport;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the application once per test run, in an embedded Jetty with the real web.xml, a fresh home
 * folder and a fresh database; sends HTTP requests to it as a given login.
 */
public final class TestApp {

    private static Server server;
    private static File home;
    /**
     * Redirects are never followed, so a test sees a 3xx reply itself; one client is shared by
     * every request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private TestApp() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        home = Files.createTempDirectory("sd-home").toFile();
        // Set before server.start so the application sees it while it starts up; restart keeps the
        // same value because home never changes.
        System.setProperty("app.home", home.getPath());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Port 0 lets the operating system choose a free port, which url later reads back with
        // getLocalPort.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Classes found on the test class path are loaded from it first, so test helpers such as
        // TestData work with the same DataAccess classes as the running application.
        context.setParentLoaderPriority(true);
        // A failure while the web application starts is thrown out of server.start, so the test
        // fails at once instead of running against an unavailable context.
        context.setThrowUnavailableOnStartupException(true);
        // Registers the Jasper initializer so JSPs can be compiled in embedded Jetty; the starter
        // bean added next runs it when the context starts.
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
    }

    /** Stops the application and starts it again on the same home folder and database. */
    public static synchronized void restart() throws Exception {
        // Calling start first means restart also works when nothing has started yet; in that case
        // the stop and start that follow simply restart the new server.
        start();
        server.stop();
        server.start();
    }

    public static File home() {
        return home;
    }

    public static String url(String path) {
        // Index 0 is the only connector start adds; before start, server is null and this throws
        // NullPointerException.
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    /** Form parameters from alternating names and values. */
    public static Map<String, String> params(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // An odd count throws ArrayIndexOutOfBoundsException at the last name, and a repeated name
        // keeps its first position but takes the later value; params("a","1","b","2") gives {a=1,
        // b=2} in that order.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    public static String query(Map<String, String> params) {
        StringJoiner joiner = new StringJoiner("&");
        // URLEncoder writes a space as '+', so {"q": "a b&c"} becomes q=a+b%26c; a null name or
        // value throws NullPointerException.
        params.forEach((k, v) -> joiner.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return joiner.toString();
    }

    /** Calls the JSON API as the login with the input_data (may be null) and returns the reply. */
    public static org.json.JSONObject api(String method, String path, String login, String inputData) throws Exception {
        // input_data goes into the query string for GET and DELETE and into the form body for POST
        // and PUT; a reply body that is not a JSON object, such as an error page, makes the
        // JSONObject constructor throw.
        HttpResponse<String> response = send(method, "/api/v3" + path, login, inputData == null ? null : params("input_data", inputData));
        return new org.json.JSONObject(response.body());
    }

    /** Sends a request as the login (none when null); a body of form parameters for POST and PUT. */
    public static HttpResponse<String> send(String method, String path, String login, Map<String, String> params) throws Exception {
        String q = params == null ? "" : query(params);
        boolean body = "POST".equals(method) || "PUT".equals(method);
        // Only methods without a body put the parameters in the URL, joined with '&' when the path
        // already has a '?'; GET "/x?a=1" with b=2 becomes /x?a=1&b=2.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url(path) + (!body && !q.isEmpty() ? (path.contains("?") ? "&" : "?") + q : "")));
        if (login != null) {
            // The password is always empty, so the header carries "login:" in Base64.
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (body) {
            builder.header("Content-Type", "application/x-www-form-urlencoded");
            builder.method(method, HttpRequest.BodyPublishers.ofString(q));
        } else {
            // The parameters were already placed in the URL, so these methods send no body.
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        // Replies with any status code are returned, not thrown; only transport failures throw.
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
