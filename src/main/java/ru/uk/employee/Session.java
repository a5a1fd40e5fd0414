/*
 * Stores the signed-in employee's session as one UTF-8 JSON record under key current in the
 * session SecureStore, and loads it back with fallbacks. read and save use the same nine keys, and
 * expire clears a token under a class-wide lock.
 */
package ru.uk.employee;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

import ru.uk.employee.core.ApiPolicy;

final class Session {
    String server = "", token = "", name = "", role = "", username = "", installation = "", panel = "";
    long employeeId = 0; boolean mustChange = false;
    static Session read(Context c) throws Exception {
        Session s = new Session(); byte[] raw = SecureStore.open(c, "session").read("current");
        if (raw.length > 0) { JSONObject o = new JSONObject(new String(raw, StandardCharsets.UTF_8)); s.server = o.optString("server"); s.token = o.optString("token"); s.name = o.optString("name"); s.role = o.optString("role"); s.username = o.optString("username"); s.employeeId = o.optLong("employee_id"); s.installation = o.optString("installation"); s.mustChange = o.optBoolean("must_change"); s.panel = o.optString("panel"); }
        // The built-in default server applies only when both server and token are empty. A new
        // UUID is made only in memory, so unless the session is saved each read yields a different
        // installation id.
        if (s.server.isEmpty() && s.token.isEmpty()) s.server = "https://server.example"; if (s.installation.isEmpty()) s.installation = UUID.randomUUID().toString(); return s;
    }
    void save(Context c) throws Exception { JSONObject o = new JSONObject().put("server", server).put("token", token).put("name", name).put("role", role).put("username", username).put("employee_id", employeeId).put("installation", installation).put("must_change", mustChange).put("panel", panel); SecureStore.open(c, "session").write("current", o.toString().getBytes(StandardCharsets.UTF_8)); }
    String scope() { return ApiPolicy.scope(server, employeeId); }
    /**
     * Clears the stored token only if the store still holds this token and scope, so expiring a
     * stale copy leaves a newer saved login intact; the class lock makes read-compare-write one
     * step among expire calls.
     */
    void expire(Context c) throws Exception { synchronized (Session.class) { Session current = read(c); if (current.token.equals(token) && current.scope().equals(scope())) { current.token = ""; current.save(c); } token = ""; } }
}
