package ru.uk.employee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import ru.uk.employee.core.ApiPolicy;

/**
 * The app's HTTP client to the panel server of one session: paths are taken relative to the
 * origin ApiPolicy allows, and every call carries the bearer token and the X-Work-Panel header. A
 * reply outside 2xx throws Error with what the server's JSON error body says; a call whose reply
 * never arrives throws IOException, so its outcome is unknown.
 */
final class ApiClient {
    /** A refused call; fields the body does not give read as "", null or 0. */
    static final class Error extends Exception {
        final int status; final String code; final Boolean applied; final long requestId; final String recovery;

        Error(int status, JSONObject body) {
            super(body.optString("message", body.optString("error", "Сервер отказал (" + status + ")")));
            this.status = status; code = body.optString("code"); recovery = body.optString("recovery");
            applied = body.has("applied") && !body.isNull("applied") ? body.optBoolean("applied") : null;
            requestId = body.optLong("request_id");
        }
    }

    private final String origin, token, panel;

    ApiClient(Session session) { origin = ApiPolicy.normalize(session.server, false); token = session.token; panel = session.panel; }

    JSONObject post(String path, JSONObject body) throws Exception { return json(call("POST", path, body)); }

    JSONObject get(String path) throws Exception { return json(call("GET", path, null)); }

    byte[] image(String path) throws Exception { return call("GET", path, null); }

    private static JSONObject json(byte[] body) throws JSONException { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }

    private byte[] call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setRequestMethod(method); connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000); connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("X-Work-Panel", panel);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) return read(connection.getInputStream());
            JSONObject error;
            try { error = json(read(connection.getErrorStream())); } catch (JSONException | IOException unreadable) { error = new JSONObject(); }
            throw new Error(status, error);
        } finally { connection.disconnect(); }
    }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        try (in) { ByteArrayOutputStream out = new ByteArrayOutputStream(); in.transferTo(out); return out.toByteArray(); }
    }
}
