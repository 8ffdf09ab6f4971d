/*
 * Posts an action's data as a UTF-8 JSON body to the DC server and parses the reply as a JSON
 * object. The server URL is read from configuration on every call, so a changed setting applies to
 * the next action.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.server.utils.ServerConfiguration;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The channel to the endpoint-management (DC) server at the setting dc.server.url: an action's data is
 * posted as JSON to its action API, and its JSON reply returned.
 */
public class DCAPIChannel {

    public static final String ACTION_API_PATH = "/dcapi/sdp/action";

    private static final Logger LOGGER = Logger.getLogger(DCAPIChannel.class.getName());

    private static final DCAPIChannel INSTANCE = new DCAPIChannel();

    private DCAPIChannel() {
    }

    public static DCAPIChannel getInstance() {
        return INSTANCE;
    }

    public JSONObject execute(ExecutorData executorData) throws IOException {
        URL url = new URL(ServerConfiguration.get("dc.server.url") + ACTION_API_PATH);
        LOGGER.log(Level.INFO, "DC action " + executorData + " to " + url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            // Ten seconds to connect and thirty to wait for the reply; past either limit the call
            // fails with an IOException.
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(executorData.getData().toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx answers, is thrown as an IOException
            // that carries the code and the URL.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("The DC server answered " + con.getResponseCode() + " to " + url);
            }
            try (InputStream in = con.getInputStream()) {
                // The whole body is read as UTF-8, and a body that is not a JSON object throws a
                // JSONException.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            con.disconnect();
        }
    }
}
