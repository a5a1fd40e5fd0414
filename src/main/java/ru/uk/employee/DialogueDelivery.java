/*
 * Runs the server round-trips for one dialogue draft: sending and cancelling an operation,
 * refreshing request details once a result has been applied, and reopening the material form when
 * an earlier send's outcome is unknown. A process-wide set of draft keys stops two send or cancel
 * calls for the same draft from overlapping, and the key is released in finally even when the call
 * fails. Each outcome is handed back to DialogueDrafts through receive, failure,
 * receiveCancellation or reopenMaterial, so the draft records it. refresh requires the draft to be
 * applied first, and reopenMaterial requires needsMaterialReopen.
 */
package ru.uk.employee;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class DialogueDelivery {
    /**
     * Holds the keys of drafts with a send or cancel in progress; a concurrent set so threads see
     * each other's entries.
     */
    private static final Set<String> running = ConcurrentHashMap.newKeySet();

    static boolean inFlight(String key) {
        return running.contains(key);
    }

    static JSONObject refresh(DialogueDrafts drafts, String key, DetailReader reader) throws Exception {
        JSONObject draft = drafts.load();
        if (!draft.optBoolean("applied")) {
            throw new IllegalStateException("Результат ещё не подтверждён");
        }
        // A cached detail is reused only if it has both request and mobile; otherwise it is
        // fetched again.
        if (draft.optBoolean("refreshed")) {
            JSONObject cached = drafts.disk.cached(key);
            if (cached.has("request") && cached.has("mobile")) return cached;
        }
        JSONObject refreshed = reader.get(draft.getLong("refresh_request_id"));
        // Caching the detail and setting the refreshed flag happen under one lock. The draft is
        // reloaded inside the lock so the flag lands on the latest stored draft, not on the copy
        // read before the network call.
        synchronized (DraftStore.class) {
            drafts.disk.cache(key, refreshed);
            JSONObject currentDraft = drafts.load();
            currentDraft.put("refreshed", true);
            drafts.disk.cache(drafts.key, currentDraft);
        }
        return refreshed;
    }

    static JSONObject reopenMaterial(
            DialogueDrafts drafts, DetailReader reader, Transport transport) throws Exception {
        JSONObject draft = drafts.load();
        if (!DialogueDrafts.needsMaterialReopen(draft)) {
            throw new IllegalStateException("Результат прежней отправки неизвестен");
        }
        long requestId = draft.getLong("request_id");
        JSONObject detail = reader.get(requestId);
        JSONObject request = detail.optJSONObject("request");
        if (request == null || request.optLong("id") != requestId) {
            throw new IllegalStateException("Ответ для другой заявки");
        }
        // If the material was already handed over or is no longer offered, the stored input is
        // marked obsolete and nothing is posted.
        if (materialHandoffRecorded(request) || materialNoLongerOffered(detail, requestId)) {
            drafts.markMaterialInputObsolete();
            return detail;
        }
        JSONObject mobile = detail.optJSONObject("mobile");
        JSONObject presentation = detail.optJSONObject("presentation");
        int materialAction = materialAction(mobile == null
                ? null : mobile.optJSONArray("actions"));
        // Posts only when exactly one material action carries a button index and the card token is
        // non-blank; otherwise the draft is left unchanged.
        if (materialAction >= 0 && presentation != null
                && !presentation.optString("card_token").isBlank()) {
            JSONObject args = new JSONObject()
                    .put("operation_key", UUID.randomUUID().toString())
                    .put("card_token", presentation.getString("card_token"))
                    .put("button_index", materialAction)
                    .put("open_material_form", true);
            drafts.reopenMaterial(transport.post(args));
        }
        return detail;
    }

    static boolean materialNoLongerOffered(JSONObject detail, long requestId) {
        JSONObject request = detail.optJSONObject("request");
        JSONObject mobile = detail.optJSONObject("mobile");
        // Returns true only when the form is surely gone: a terminal status, or an actions list
        // with no material action; a mismatched or non-positive id gives false.
        if (requestId <= 0 || request == null || request.optLong("id") != requestId) return false;
        if (Set.of("closed", "rejected", "cancelled").contains(request.optString("status"))) {
            return true;
        }
        JSONArray actions = mobile == null ? null : mobile.optJSONArray("actions");
        // Without an actions list, only a recorded handoff counts as no longer offered.
        if (actions == null) return materialHandoffRecorded(request);
        for (int index = 0; index < actions.length(); index++) {
            JSONObject action = actions.optJSONObject(index);
            // An unreadable action counts as possibly still offering the material form
            if (action == null || isMaterialAction(action)) return false;
        }
        return true;
    }

    private static boolean materialHandoffRecorded(JSONObject request) {
        // A handoff counts if material_provided_at is set, or if the request is completed and its
        // materials obligation is neither open nor deferred. Without such an obligation, it counts
        // when no deferred material request exists or its delivery is confirmed.
        if (!request.optString("material_provided_at", "").isBlank()
                && !request.isNull("material_provided_at")) return true;
        if (!"completed".equals(request.optString("status"))) return false;
        JSONObject obligations = request.optJSONObject("legacy_work_obligations");
        JSONObject materials = obligations == null ? null
                : obligations.optJSONObject("materials");
        if (materials != null) {
            return !Set.of("open", "deferred").contains(materials.optString("state"));
        }
        JSONObject deferred = request.optJSONObject("deferred_material_request");
        return deferred == null || deferred.optBoolean("delivery_confirmed");
    }

    private static boolean isMaterialAction(JSONObject action) {
        return "card".equals(action.optString("kind"))
                && "material_transfer".equals(action.optString("operation_code"));
    }

    /**
     * Example: one material_transfer card with button_index 2 gives 2. Two such cards, none, or a
     * missing index give -1.
     */
    private static int materialAction(JSONArray actions) {
        if (actions == null) return -1;
        int result = -1;
        boolean found = false;
        for (int index = 0; index < actions.length(); index++) {
            JSONObject action = actions.optJSONObject(index);
            if (action == null || !isMaterialAction(action)) continue;
            if (found) return -1;
            found = true;
            result = action.optInt("button_index", -1);
        }
        return result;
    }

    static JSONObject send(
            DialogueDrafts drafts, JSONObject args, Transport transport) throws Exception {
        // add returns false when the key is already present, so a second concurrent call is
        // rejected.
        if (!running.add(drafts.key)) throw new IllegalStateException("Отправка уже выполняется");
        try {
            // Posts a copy rebuilt from text, so the transport cannot change the caller's args.
            JSONObject result = transport.post(new JSONObject(args.toString()));
            drafts.receive(result, args.getString("operation_key"));
            return result;
        } catch (ApiClient.Error error) {
            drafts.failure(error, args.getString("operation_key"));
            throw error;
        } finally {
            running.remove(drafts.key);
        }
    }

    static JSONObject cancel(
            DialogueDrafts drafts, JSONObject args, Transport transport) throws Exception {
        if (!running.add(drafts.key)) {
            throw new IllegalStateException("Запрос на отмену уже выполняется");
        }
        try {
            JSONObject result = transport.post(new JSONObject(args.toString()));
            // An unconfirmed cancellation becomes an IOException, and the key is still released.
            if (!drafts.receiveCancellation(result, args.getString("operation_key"))) {
                throw new IOException("Сервер ещё не подтвердил результат отмены");
            }
            return result;
        } finally {
            running.remove(drafts.key);
        }
    }

    interface DetailReader { JSONObject get(long requestId) throws Exception; }

    interface Transport { JSONObject post(JSONObject args) throws Exception; }
}
