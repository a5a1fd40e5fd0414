/*
 * Keys work time coordination drafts by request and gates the feature on a workspace capability
 * and the detail's can_request flag. freeze turns a draft into a pending operation that is stored
 * inside the draft itself.
 */
package ru.uk.employee;

import java.util.UUID;

import org.json.JSONObject;

/** Per-request work time coordination drafts. */
final class WorkTimeCoordinationDrafts {
    static String key(long requestId) {
        if (requestId < 1L) {
            throw new IllegalArgumentException("Неизвестная заявка");
        }
        return "work-time-" + requestId;
    }

    static boolean allowed(JSONObject workspace, JSONObject detail) {
        JSONObject capability = workspace.optJSONObject("capabilities");
        JSONObject state = detail == null ? null
                : detail.optJSONObject("work_time_coordination");
        return capability != null
                && capability.optBoolean("work_time_coordination")
                && state != null && state.optBoolean("can_request");
    }

    /** Freezes the draft into a pending operation, reusing an existing one. */
    static JSONObject freeze(JSONObject draft) throws Exception {
        // Once a draft is frozen, its stored pending operation is returned as a copy and the
        // current token and comment are ignored, so a retry sends the same operation_key.
        if (draft.has("pending")) {
            return new JSONObject(draft.getJSONObject("pending").toString());
        }
        String token = draft.optString("state_token");
        String comment = draft.optString("comment").trim();
        // The token must be 64 lowercase hex characters, and the trimmed comment is limited to
        // 2000 UTF-16 units. If either check fails, the draft is left unchanged.
        if (!token.matches("[a-f0-9]{64}")) {
            throw new IllegalStateException(
                    "Обновите условия заявки; комментарий сохранён");
        }
        if (comment.length() > 2000) {
            throw new IllegalStateException(
                    "Комментарий может содержать до 2000 символов");
        }
        JSONObject pending = new JSONObject()
                .put("operation_key", UUID.randomUUID().toString())
                .put("state_token", token).put("comment", comment);
        draft.put("pending", pending);
        return new JSONObject(pending.toString());
    }
}
