/*
 * Models the chief's replacement of an executor during review as a JSON draft kept in DraftStore.
 * read turns the server's offer into a token and a deduplicated candidate list. bind resets the
 * draft when that token changes, and freeze checks the chosen assignee and reason and stores a
 * pending block with a random operation key. send posts that block and record writes back a
 * receipt or error. Reads and writes of the stored draft take the DraftStore class lock, and
 * record skips its write if the pending operation key has changed.
 */
package ru.uk.employee;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Single non-repeatable local handoff for chief-only review-executor replacement. */
final class ReviewExecutorReplacement {
    static final String SCREEN = "review-executor-replacement";
    static final String TITLE = "Сменить исполнителя";
    static final String REASON_HINT = "Что нужно исправить";

    interface Transport { JSONObject post(String endpoint, JSONObject payload) throws Exception; }
    record Candidate(long id, String name) {}
    record Offer(String token, List<Candidate> candidates) {
        /**
         * Returns null for an id that is not among the offer's candidates.
         */
        Candidate candidate(long id) {
            for (Candidate candidate : candidates) if (candidate.id() == id) return candidate;
            return null;
        }
    }

    static String key(long requestId) { return SCREEN + '-' + requestId; }

    static Offer read(JSONObject body) {
        JSONObject mobile = body.optJSONObject("mobile");
        JSONObject server = mobile == null ? null : mobile.optJSONObject("review_executor_replacement");
        if (server == null) return null;
        String token = server.optString("state_token");
        JSONArray raw = server.optJSONArray("candidates");
        // The offer is rejected unless the token is exactly 64 lowercase hex characters and a
        // candidates array exists.
        if (!token.matches("[a-f0-9]{64}") || raw == null) return null;
        List<Candidate> candidates = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject item = raw.optJSONObject(i);
            // Entries that are not objects, or whose name is JSON null, are skipped.
            if (item == null || item.isNull("name")) continue;
            long id = item.optLong("id");
            String name = item.optString("name").trim();
            // A candidate needs a positive id and a non-blank trimmed name; a repeated id keeps
            // only its first entry, so ids 7, 7, 9 yield two candidates.
            if (id > 0 && !name.isEmpty() && ids.add(id)) candidates.add(new Candidate(id, name));
        }
        // Returns null when no usable candidate remains, so callers treat an empty list like a
        // missing offer.
        return candidates.isEmpty() ? null : new Offer(token, Collections.unmodifiableList(candidates));
    }

    static boolean pending(JSONObject draftBody) {
        // Pending means frozen but not yet confirmed; once a receipt is stored the draft stops
        // being pending.
        return draftBody.optJSONObject("pending") != null && !draftBody.has("receipt");
    }

    static boolean matches(JSONObject draftBody, Offer offer) {
        return offer != null && offer.token().equals(draftBody.optString("state_token"))
                && !draftBody.optBoolean("needs_refresh");
    }

    static void bind(JSONObject draftBody, Offer offer) throws JSONException {
        // Binding is skipped while a request is pending, without an offer, or when the draft
        // already matches, so a choice survives re-reading the same offer.
        if (pending(draftBody) || offer == null || matches(draftBody, offer)) return;
        // A new token invalidates the chosen assignee, the error text and the refresh flag.
        draftBody.remove("assignee_id");
        draftBody.remove("assignee_name");
        draftBody.remove("error");
        draftBody.remove("needs_refresh");
        draftBody.put("state_token", offer.token());
    }

    static String validatedReason(JSONObject draftBody) {
        String reason = draftBody.optString("reason").trim();
        // Length is counted after trimming: 4 characters fail, 5 and 1000 pass, 1001 fails.
        if (reason.length() < 5 || reason.length() > 1000)
            throw new IllegalStateException("Опишите доработку текстом от 5 до 1000 символов");
        return reason;
    }

    static void freeze(JSONObject draftBody, Offer offer) throws JSONException {
        // A draft already frozen keeps its block and operation key unchanged.
        if (pending(draftBody)) return;
        if (!matches(draftBody, offer))
            throw new IllegalStateException("Обновите список исполнителей");
        long assigneeId = draftBody.optLong("assignee_id");
        // The assignee must be a candidate of the current offer; an unset id reads as 0 and never
        // matches, since candidate ids are positive.
        if (offer.candidate(assigneeId) == null)
            throw new IllegalStateException("Выберите нового исполнителя");
        draftBody.put("pending", new JSONObject()
                .put("action", "chief_replace_executor_on_review")
                .put("assignee_id", assigneeId).put("reason", validatedReason(draftBody))
                .put("state_token", offer.token())
                .put("operation_key", UUID.randomUUID().toString()));
    }

    static JSONObject send(Transport transport, DraftStore store, String key, long requestId) throws Exception {
        final JSONObject frozen;
        synchronized (DraftStore.class) {
            JSONObject draftBody = store.cached(key);
            // A stored receipt is returned without posting; otherwise a pending block must exist,
            // and it is sent exactly as frozen.
            if (draftBody.has("receipt")) return draftBody.getJSONObject("receipt");
            frozen = draftBody.getJSONObject("pending");
        }
        try {
            JSONObject server = transport.post("/panel/mobile/requests/" + requestId + "/actions", frozen);
            // Success needs ok, the same request id and the frozen assignee as employee_id; any
            // other reply is thrown as IOException and recorded as a failure.
            if (!server.optBoolean("ok") || server.optLong("request_id") != requestId
                    || server.optLong("employee_id") != frozen.getLong("assignee_id"))
                throw new IOException("Сервер не подтвердил смену исполнителя");
            record(store, key, frozen, server, null);
            return server;
        } catch (Exception failure) {
            // The failure is recorded before it is rethrown, so the stored draft reflects it.
            record(store, key, frozen, null, failure);
            throw failure;
        }
    }

    private static void record(DraftStore store, String key, JSONObject frozen, JSONObject server,
                               Exception failure) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject current = store.cached(key);
            // The result is discarded unless the draft is still pending with the same operation
            // key as the block that was sent.
            if (!pending(current) || !frozen.getString("operation_key")
                    .equals(current.getJSONObject("pending").optString("operation_key"))) return;
            if (server != null) { current.put("receipt", server); current.remove("error"); }
            else if (failure instanceof ApiClient.Error error && Set.of(400, 403, 404, 409, 422)
                    .contains(error.status)) {
                current.remove("pending"); current.put("needs_refresh", true);
                current.put("error", error.getMessage() + ". Причина сохранена на телефоне.");
            }
            store.cache(key, current);
        }
    }
}
