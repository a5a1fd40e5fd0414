/*
 * Sends an already frozen return-to-executor proposal to the server at most once per operation
 * key, then records the outcome in the stored draft. send reads the draft under the DraftStore
 * class lock and returns the saved receipt if the draft is already marked sent. Otherwise it posts
 * the pending token, operation key and comment, and takes the lock again to store either the
 * receipt or an error. Each write happens only if the draft still holds the same operation key.
 * The draft must hold a pending block, normally made by ReturnExecutorDrafts.freeze, before send
 * is called.
 */
package ru.uk.employee;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Owns the non-repeatable chief act: exactly one frozen proposal is sent once.
 */
final class ReturnExecutorDelivery {
    interface Transport { JSONObject post(String endpoint, JSONObject payload) throws Exception; }

    static JSONObject send(Transport transport, DraftStore store, String key, long requestId) throws Exception {
        final JSONObject draft;
        // Reading under the DraftStore class lock orders this read with the writes made after the
        // post in both branches.
        synchronized (DraftStore.class) { draft = store.cached(key); }
        // A draft already marked sent returns its stored receipt without posting, so a repeated
        // send posts nothing.
        if (draft.optBoolean("sent")) return draft.getJSONObject("receipt");
        JSONObject pending = draft.optJSONObject("pending");
        if (requestId < 1 || pending == null) throw new IllegalStateException("Сначала подтвердите возврат");
        // The key is captured before the network call so later writes can tell whether the draft
        // was re-frozen or cleared while the post was in flight.
        String operation = pending.getString("operation_key");
        try {
            JSONObject server = transport.post("/panel/mobile/requests/" + requestId + "/actions",
                    new JSONObject().put("action", "chief_return_to_executor")
                            .put("state_token", pending.getString("state_token"))
                            .put("operation_key", operation).put("reason", pending.getString("comment")));
            // A reply counts only when it says ok and names the same request; anything else is
            // thrown here and handled by the catch below as an unconfirmed result.
            if (!server.optBoolean("ok") || server.optLong("request_id") != requestId)
                throw new IOException("Сервер не подтвердил результат возврата. Проверьте отправку повторно");
            synchronized (DraftStore.class) {
                JSONObject current = store.cached(key);
                // If the pending operation changed during the post, the server reply is still
                // returned but not stored.
                if (sameOperation(current, operation)) {
                    current.put("sent", true).put("receipt", server);
                    current.remove("error"); store.cache(key, current);
                }
            }
            return server;
        } catch (Exception transportError) {
            synchronized (DraftStore.class) {
                JSONObject current = store.cached(key);
                if (!current.optBoolean("sent") && sameOperation(current, operation)) {
                    // An IOException means the server outcome is unknown, so a generic phrase
                    // replaces its message; other exceptions keep their own message.
                    String unknown = transportError instanceof IOException
                            ? "Не удалось получить подтверждение сервера" : transportError.getMessage();
                    current.put("error", unknown + ". Текст сохранён на телефоне");
                    if (transportError instanceof ApiClient.Error error) {
                        int status = error.status;
                        // For these statuses the frozen block is dropped and a refresh is
                        // required, so freeze refuses until rebase clears the flag; other failures
                        // keep pending so the same operation key is posted again.
                        if (status == 400 || status == 403 || status == 409 || status == 422) {
                            current.remove("pending"); current.put("needs_refresh", true);
                        }
                    }
                    store.cache(key, current);
                }
            }
            throw transportError;
        }
    }

    /**
     * True only when the draft still has a pending block whose operation_key equals the given key;
     * a draft without pending never matches.
     */
    private static boolean sameOperation(JSONObject draft, String operation) {
        JSONObject pending = draft.optJSONObject("pending");
        return pending != null && operation.equals(pending.optString("operation_key"));
    }
}
