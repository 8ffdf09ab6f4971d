package stubs.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the endpoint-management (DC) server: an HTTP server on localhost answering the action
 * API that the application's DCAPIChannel posts to (/dcapi/sdp/action). The reply is computed from
 * the posted action and workstation (wsName): "remote" gives a remote-control rds_uri (carrying
 * isUserHasCallAccess from the request's callAccess, true by default) and a WorkLogUrl, "chat" a
 * chat_uri, "view" an sdp_status holding the console URL, any other action sdp_status "success";
 * without a workstation sdp_status is "failed".
 */
public final class DCServerStandIn {

    private final HttpServer server;

    private DCServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on the port (0: any free port). */
    public static DCServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        DCServerStandIn standIn = new DCServerStandIn(server);
        server.createContext("/dcapi/sdp/action", standIn::handle);
        server.start();
        return standIn;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new JSONException("POST only");
            }
            reply = reply(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject().put("error", e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject reply(JSONObject data) {
        String action = data.optString("action");
        String ws = data.optString("wsName");
        if (ws.isEmpty()) {
            return new JSONObject().put("sdp_status", "failed").put("errorDesc", "No computer given");
        }
        String console = url() + "/webclient/";
        switch (action) {
            case "remote":
                return new JSONObject()
                        .put("rds_uri", console + "rds?computer=" + ws + "&isUserHasCallAccess=" + data.optBoolean("callAccess", true) + "#/remote-control")
                        .put("WorkLogUrl", console + "worklog?computer=" + ws);
            case "chat":
                return new JSONObject().put("chat_uri", console + "chat?computer=" + ws);
            case "view":
                return new JSONObject().put("sdp_status", console + "inventory?computer=" + ws + "#/details");
            default:
                return new JSONObject().put("sdp_status", "success").put("action", action).put("computer", ws);
        }
    }
}
