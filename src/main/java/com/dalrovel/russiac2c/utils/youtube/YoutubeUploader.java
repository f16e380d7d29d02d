/*
 * upload streams the content behind a Uri from the ContentResolver straight into the connection,
 * 64 KB at a time, so the video is never held whole in memory, and reports whole-percent progress
 * as it goes. getLength picks fixed-length streaming when the size is known and chunked transfer
 * when it is not. encode builds the query string. readAll collects the JSON reply, whose "id"
 * field is the result. Every exception becomes a null result, and the input stream and connection
 * are released in finally.
 */
package com.dalrovel.russiac2c.utils.youtube;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Uploads a video as the raw body of a POST, with the title and description as query parameters,
 * and returns the id of the new video. Blocking: call it off the main thread.
 */
public class YoutubeUploader {
    private static final String TAG = "YoutubeUploader";

    /**
     * Not final and read from the youtube.upload system property when the class loads, so it can
     * be redirected by setting that property before first use. It may already carry a query
     * string.
     */
    private static String UPLOAD_URL = System.getProperty("youtube.upload", "http://uploads.gdata.youtube.com/feeds/api/users/default/uploads");

    private static final int BUFFER_SIZE = 64 * 1024;

    public interface ProgressListner {
        /**
         * Whole percent sent, called only when it changes.
         */
        void onUploadProgressUpdate(int progress);
    }

    /**
     * Returns the video id the server answers, or null on any failure.
     */
    public static String upload(YoutubeUploadRequest request, ProgressListner listener, Context context) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = request.getUri();
            // Measured before connecting because the streaming mode has to be set before the
            // output stream is opened.
            long length = getLength(resolver, uri);

            // Joins with "&" when the base already has a query, otherwise with "?". For example,
            // the title "My ride" becomes title=My+ride.
            String address = UPLOAD_URL + (UPLOAD_URL.contains("?") ? "&" : "?")
                    + "title=" + encode(request.getTitle())
                    + "&description=" + encode(request.getDescription());
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(45000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Zero counts as known: an empty source is sent with Content-Length 0, and no progress
            // is reported because the percent needs length > 0.
            if (length >= 0) {
                connection.setFixedLengthStreamingMode(length);
            } else {
                // An unknown size (-1) is sent in 64 KB chunks, and no progress is reported.
                connection.setChunkedStreamingMode(BUFFER_SIZE);
            }

            in = resolver.openInputStream(uri);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                if (length > 0 && listener != null) {
                    // Multiplies before dividing, in long. For example, 655360 of 1310720 bytes
                    // gives 50. The listener is called only when the whole percent changes.
                    int percent = (int) (sent * 100 / length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onUploadProgressUpdate(percent);
                    }
                }
            }
            // Closing the body ends the request before getResponseCode waits for the answer.
            out.close();

            int code = connection.getResponseCode();
            // Any 2xx is success. For example, 201 passes, while 302 or 400 returns null.
            if (code / 100 != 2) {
                Log.e(TAG, "upload refused: HTTP " + code);
                return null;
            }
            String body = readAll(connection.getInputStream());
            // Throws when the reply is not JSON or has no "id". The catch below turns that into
            // null.
            return new JSONObject(body).getString("id");
        } catch (Exception e) {
            Log.e(TAG, "upload failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Size of the file in bytes, or -1 when the provider does not tell it.
     */
    private static long getLength(ContentResolver resolver, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // file: Uris are sized from the filesystem without opening a descriptor.
            return new File(uri.getPath()).length();
        }
        // Other schemes ask the provider. afd.getLength can itself be -1 (UNKNOWN_LENGTH), which
        // also selects chunked mode.
        AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
        if (afd == null) {
            return -1;
        }
        try {
            return afd.getLength();
        } finally {
            afd.close();
        }
    }

    private static String encode(String value) throws IOException {
        // Null becomes an empty value, so both parameters are always present in the address.
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        is.close();
        // Decoded only after all bytes are in, so a multi-byte character split across two reads
        // stays intact.
        return bytes.toString("UTF-8");
    }
}
