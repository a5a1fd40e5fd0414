/*
 * Checks, under Robolectric, how the app stores and reads back its session, server-origin policy,
 * API errors and drafts. All tests share one application context. Most checks save through one
 * object and read through a fresh one, so what is asserted is what persisted. The API client test
 * talks to Panel, which refuses any call lacking its token or panel before a route runs.
 */
package ru.uk.employee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.uk.employee.core.ApiPolicy;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sessions read from the same saved record act on it separately. Expiring the copy that holds
     * "old" leaves the saved "new" token in place, and expiring the copy holding "new" clears it
     * to empty.
     */
    @Test public void sessionIsKeptAndExpiringAnOldLoginSparesTheNewerOne() throws Exception {
        Session fresh = Session.read(context);
        // A session that was never saved reads with this default server.
        assertEquals("https://server.example", fresh.server);
        fresh.token = "old"; fresh.employeeId = 7; fresh.panel = "chief"; fresh.save(context);
        Session old = Session.read(context);
        // The installation value carries over between reads of the saved record.
        assertEquals("chief", old.panel); assertEquals(fresh.installation, old.installation);
        Session newer = Session.read(context); newer.token = "new"; newer.save(context);
        old.expire(context);
        assertEquals("new", Session.read(context).token);
        newer.expire(context);
        assertEquals("", Session.read(context).token);
    }

    @Test public void apiPolicyAcceptsOnlyAServerOrigin() {
        // The host's case and a trailing slash are dropped. With the second argument true, an http
        // origin with a port is also accepted.
        assertEquals("https://server.example", ApiPolicy.normalize("https://Server.example/", false));
        assertEquals("http://localhost:8080", ApiPolicy.normalize("http://localhost:8080", true));
        // Rejected in turn: plain http without the flag, user info, a path, a query, no scheme,
        // and empty input.
        for (String bad : new String[] {"http://server.example", "https://user@server.example", "https://server.example/panel",
                "https://server.example/?next=1", "server.example", ""})
            assertThrows(bad, IllegalArgumentException.class, () -> ApiPolicy.normalize(bad, false));
        // Scope is equal across host case and a trailing slash, but differs between hosts.
        assertEquals(ApiPolicy.scope("https://SERVER.example/", 7), ApiPolicy.scope("https://server.example", 7));
        assertFalse(ApiPolicy.scope("https://server.example", 7).equals(ApiPolicy.scope("https://other.example", 7)));
    }

    @Test public void apiClientTurnsARefusalIntoItsError() throws Exception {
        // /refuse answers 409 and echoes the request_id it was sent. Any other path gets a 503
        // whose body, "busy", is not JSON.
        try (Panel panel = new Panel((request, body) -> request.getTarget().equals("/refuse")
                ? Panel.json(409, new JSONObject().put("message", "Заявка изменилась").put("code", "state_changed")
                        .put("applied", false).put("request_id", body.getLong("request_id")).put("recovery", "refresh"))
                : new mockwebserver3.MockResponse.Builder().code(503).body("busy").build())) {
            ApiClient client = new ApiClient(panel.signIn(context));
            ApiClient.Error refused = assertThrows(ApiClient.Error.class, () -> client.post("/refuse", new JSONObject().put("request_id", 41)));
            assertEquals(409, refused.status); assertEquals("state_changed", refused.code); assertEquals(Boolean.FALSE, refused.applied);
            assertEquals(41, refused.requestId); assertEquals("refresh", refused.recovery); assertEquals("Заявка изменилась", refused.getMessage());
            ApiClient.Error busy = assertThrows(ApiClient.Error.class, () -> client.get("/busy"));
            // A non-JSON body leaves code empty, applied null and requestId zero.
            assertEquals(503, busy.status); assertEquals("", busy.code); assertNull(busy.applied); assertEquals(0, busy.requestId);
            // This session keeps the signed-in server but carries a token Panel does not expect,
            // so the call ends in 401 before any route runs.
            Session other = Session.read(context); other.token = "stale";
            assertEquals(401, assertThrows(ApiClient.Error.class, () -> new ApiClient(other).get("/any")).status);
        }
    }

    @Test public void draftStoreKeepsDraftsPhotosAndReportReviews() throws Exception {
        DraftStore store = new DraftStore(context);
        // Missing keys read as an empty object and an empty byte array, not null.
        assertEquals(0, store.cached("chief-1").length()); assertEquals(0, store.photo("gone").length);
        store.cache("chief-1", new JSONObject().put("comment", "Готово"));
        SecureStore.open(context, "photos").write("p1", new byte[] {1, 2, 3});
        JSONObject submitted = new JSONObject().put("state", "sent").put("submission", new JSONObject().put("operation_key", "op-5"));
        store.cache(DraftStore.REPORT + 5, submitted);
        store.cache(DraftStore.ARCHIVE + "2026-12", submitted);
        DraftStore reopened = new DraftStore(context);
        assertEquals("Готово", reopened.cached("chief-1").getString("comment"));
        assertArrayEquals(new byte[] {1, 2, 3}, reopened.photo("p1"));
        // The REPORT key for 5 is indexed as the number 5, and the ARCHIVE key is listed by its
        // month.
        assertEquals("[5]", reopened.index().toString()); assertEquals("[\"2026-12\"]", reopened.archives().toString());
        // A review whose operation_key differs from the stored submission's is not attached.
        reopened.review(5, new JSONObject().put("operation_key", "other").put("status", "accepted"));
        assertFalse(reopened.load(5).has("review"));
        reopened.review(5, new JSONObject().put("operation_key", "op-5").put("status", "accepted"));
        reopened.reviewArchive("2026-12", new JSONObject().put("operation_key", "op-5").put("status", "returned"));
        assertEquals("accepted", reopened.load(5).getJSONObject("review").getString("status"));
        assertEquals("returned", reopened.archive("2026-12").getJSONObject("review").getString("status"));
        // Reviewing report 6, which was never cached, adds no index entry.
        reopened.review(6, new JSONObject().put("operation_key", "op-5").put("status", "accepted"));
        assertTrue(reopened.index().length() == 1);
    }
}
