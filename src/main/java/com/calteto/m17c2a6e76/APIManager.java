package com.calteto.m17c2a6e76;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls to the station's API, whose base URL is ConfigSingleton's setting. Call it only
 * off the main thread.
 */
public class APIManager {

    /** Returns the answer to the named call, or null when the station can't give one. */
    public static JSONObject getDataFromServer(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ConfigSingleton.getInstance().getApiUrl() + name).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }
}
