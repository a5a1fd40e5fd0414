/*
 * Holds the rules for a return-to-executor draft kept as JSON: its store key, whether a server
 * object offers the return, whether a draft still matches that offer, copying fresh offer fields
 * into the draft, and freezing the comment into a pending block. The expected order is rebase onto
 * an offer, then freeze. Once pending exists, rebase refuses and freeze hands back a copy of the
 * existing block.
 */
package ru.uk.employee;

import java.util.UUID;

import org.json.JSONObject;

/** Pure mobile-draft rules for executor-only chief return-to-work. */
final class ReturnExecutorDrafts {
    static String key(long requestId) {
        // Ids below 1 are rejected, so 42 gives "return-executor-42" while 0 gets no key.
        if (requestId < 1) throw new IllegalArgumentException("Неизвестная заявка");
        return "return-executor-" + requestId;
    }

    /**
     * An offer needs a positive employee_id and a state_token that is present, not JSON null and
     * not blank; a null server object is never an offer.
     */
    static boolean offered(JSONObject server) {
        return server != null && server.optLong("employee_id") > 0
                && !server.isNull("state_token") && !server.optString("state_token").isBlank();
    }

    /**
     * Both employee and token must equal the server's, so a new token for the same employee is a
     * mismatch.
     */
    static boolean matches(JSONObject draftBody, JSONObject server) {
        return offered(server) && draftBody.optLong("employee_id") == server.optLong("employee_id")
                && draftBody.optString("state_token").equals(server.optString("state_token"));
    }

    static void rebase(JSONObject draftBody, JSONObject server) throws Exception {
        // Rebase is refused while a frozen request exists, since its result must be checked first.
        if (draftBody.has("pending")) throw new IllegalStateException("Сначала проверьте результат отправки");
        if (!offered(server)) throw new IllegalStateException("Возврат прежнему исполнителю сейчас недоступен");
        // Each field is removed before copying, so a field absent or null on the server does not
        // survive from an older offer.
        for (String field : new String[] {"employee_id", "employee_name", "state_token", "due_at"}) {
            draftBody.remove(field);
            if (server.has(field) && !server.isNull(field)) draftBody.put(field, server.get(field));
        }
        draftBody.remove("needs_refresh");
        draftBody.remove("error");
    }

    static JSONObject freeze(JSONObject draftBody) throws Exception {
        JSONObject pending = draftBody.optJSONObject("pending");
        // An existing block is returned as a copy, so retries reuse the same operation key.
        if (pending != null) return new JSONObject(pending.toString());
        String comment = draftBody.optString("comment").trim();
        // Length is counted after trimming, so "  abc  " has three characters and fails.
        if (comment.length() < 5) throw new IllegalStateException("Опишите, что исправить: от 5 символов");
        if (comment.length() > 1000) throw new IllegalStateException("Комментарий может содержать до 1000 символов");
        if (!offered(draftBody) || draftBody.optBoolean("needs_refresh"))
            throw new IllegalStateException("Обновите условия возврата");
        JSONObject frozen = new JSONObject().put("state_token", draftBody.getString("state_token"))
                .put("operation_key", UUID.randomUUID().toString()).put("comment", comment);
        draftBody.put("pending", frozen);
        return new JSONObject(frozen.toString());
    }
}
