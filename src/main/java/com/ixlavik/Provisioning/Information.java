/*
 * Persists the provisioning body as one string in the private "provisioning" preferences and
 * parses it back on demand. saveResponse stores it, fetchResponse turns it into a JSONObject, and
 * fetchServerConfig walks its "servers" array into ServerDetails. Each read parses the stored text
 * again, so nothing is cached between calls.
 */
package com.ixlavik.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import opt.log.OmLogger;

/**
 * Keeps the last provisioning response (its JSON body) and reads the server list from it.
 */
public class Information {
    private static final String PREFS_NAME = "provisioning";
    private static final String KEY_RESPONSE = "response";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveResponse(Context context, String body) {
        // commit() writes synchronously on the caller's thread and replaces any earlier response
        // under the same key.
        prefs(context).edit().putString(KEY_RESPONSE, body).commit();
    }

    /**
     * The stored response, or null when none is stored or it is not JSON.
     */
    public static JSONObject fetchResponse(Context context) {
        String body = prefs(context).getString(KEY_RESPONSE, null);
        if (body == null)
            return null;
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            OmLogger.logger.error("Information", "Stored response is not JSON: " + e);
            return null;
        }
    }

    public static ServerConfig fetchServerConfig(Context context) {
        JSONObject response = fetchResponse(context);
        // No stored or unparsable response gives null rather than an empty list. A response
        // without a "servers" array gives an empty ServerConfig.
        if (response == null)
            return null;
        ServerConfig serverConfig = new ServerConfig();
        JSONArray servers = response.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            ServerDetails details = new ServerDetails();
            details.name = server.optString("name");
            // Missing fields fall back to defaults: server_mode to "0" (OpenVPN), other strings to
            // "" and numbers to 0.
            details.server_mode = server.optString("server_mode", "0");
            details.server_domain = server.optString("server_domain");
            details.port = server.optInt("port");
            details.username = server.optString("username");
            details.password = server.optString("password");
            details.ip = server.optString("ip");
            details.protocol = server.optInt("protocol");
            // isNull is true for a missing key as well as a JSON null, so both leave certificate
            // as Java null.
            details.certificate = server.isNull("certificate") ? null : server.optString("certificate");
            // optString turns non-string SNI entries into text, and the list keeps the array's
            // order.
            JSONArray sni = server.optJSONArray("sni");
            for (int j = 0; sni != null && j < sni.length(); j++)
                details.sniList.add(sni.optString(j));
            serverConfig.servers.add(details);
        }
        return serverConfig;
    }
}
