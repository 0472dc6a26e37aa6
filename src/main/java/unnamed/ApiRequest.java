/*
 * Sends one blocking POST of a JSON payload to the fixed API address and returns the status with
 * the parsed body. For statuses of 400 and above the body is read from the error stream. The bytes
 * are decoded as UTF-8 and parsed with JSONTokener.nextValue, so the body may be an object, array,
 * string or number, and empty or unparsable text gives null. Only connection and stream failures
 * escape, as IOException.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts one JSON payload to the API on the calling thread. Meant for workers and other background
 * threads; any HTTP status is returned, only a failed connection throws.
 */
public final class ApiRequest {

    private static final String BASE_API_URL = "https://app-backend.example/api/";

    private ApiRequest() {
    }

    public static ApiResponse send(Context context, JSONObject payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_API_URL).openConnection();
        try {
            // Milliseconds: 10 s to connect and 20 s per read; a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // getErrorStream can return null when there is no error body, which leaves the text
            // empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                }
            }
            Object body;
            try {
                body = new JSONTokener(text.toString("UTF-8")).nextValue();
            } catch (JSONException exception) {
                body = null;
            }
            return new ApiResponse(status, body);
        } finally {
            // Also runs when an IOException is thrown; on success it runs after the body has been
            // read.
            connection.disconnect();
        }
    }
}
