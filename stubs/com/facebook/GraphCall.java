// Part of the Facebook SDK stand-in (not an SDK class): the one HTTP call to the Graph address
// (system property "facebook.graph") shared by Request and android.AsyncFacebookRunner.
package com.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GraphCall {

    public final int status;
    public final String body;

    private GraphCall(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /**
     * Sends params form-encoded: in the query for GET, in the body otherwise. Keys with a null
     * value are left out. An error status does not throw; see errorMessage().
     */
    public static GraphCall send(String graphPath, Bundle params, String method) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
        String address = System.getProperty("facebook.graph", "https://graph.facebook.com/") + graphPath;
        boolean get = "GET".equalsIgnoreCase(method);
        if (get && form.length() > 0) {
            address += (address.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method.toUpperCase());
            if (!get) {
                byte[] data = form.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            return new GraphCall(status, bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The error the Graph answered, or null: the "error" object's message when the body holds
     * one, else "HTTP <status>" for an error status.
     */
    public String errorMessage() {
        String message = null;
        try {
            Object json = new org.json.JSONTokener(body).nextValue();
            if (json instanceof org.json.JSONObject && ((org.json.JSONObject) json).has("error")) {
                Object error = ((org.json.JSONObject) json).get("error");
                message = error instanceof org.json.JSONObject
                        ? ((org.json.JSONObject) error).optString("message", error.toString())
                        : error.toString();
            }
        } catch (org.json.JSONException e) {
            // not JSON: only the status tells
        }
        if (message == null && status >= 400) {
            message = "HTTP " + status;
        }
        return message;
    }
}
