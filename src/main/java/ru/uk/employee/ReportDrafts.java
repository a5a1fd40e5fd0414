/*
 * Reads and updates a report draft JSON. It derives the title and status label and detects
 * obstacle and parallel-request receipts. It also reads delegated performer options, tracks review
 * status, classifies delivery failures and picks a recovery action. The "state" field moves among
 * draft, queued, needs_attention and sent: failure sets queued or needs_attention, and
 * reopenForEditing returns the draft to draft. applyStatus stores a review only when the status's
 * operation_key matches the stored submission. Parallel and obstacle outcomes take precedence over
 * review status in labels and block review updates.
 */
package ru.uk.employee;

import java.time.Instant;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure report draft state decisions. */
final class ReportDrafts {
    /** Copies the request number and address from the report into the draft. */
    static void metadata(JSONObject draft, JSONObject report) throws JSONException {
        JSONObject request = report.optJSONObject("request");
        if (request == null) return;
        // The isNull check keeps a JSON null from becoming the text "null" through optString.
        String number = request.isNull("request_number") ? "" : request.optString("request_number");
        // Blank values never overwrite a number already in the draft.
        if (!number.isBlank()) draft.put("request_number", number);
        JSONObject address = request.optJSONObject("address");
        // The address object's "address" field is used when that object is present; "house" is
        // used only when it is missing.
        String label = address == null ? (request.isNull("house") ? "" : request.optString("house"))
                : (address.isNull("address") ? "" : address.optString("address"));
        if (!label.isBlank()) draft.put("request_address", label);
    }

    static String title(JSONObject draft) {
        String number = draft.optString("request_number");
        return number.isBlank() ? "Заявка · номер уточняется" : "Заявка № " + number;
    }
    static boolean locked(JSONObject draft) { return "queued".equals(draft.optString("state")); }

    static boolean obstacle(JSONObject draft) {
        JSONObject receipt = draft.optJSONObject("receipt");
        // True for obstacle mode, for either obstacle receipt outcome, or for any parallel
        // outcome.
        return "obstacle".equals(draft.optString("report_mode"))
                || receipt != null && (Set.of(
                        "obstacle_recorded", "workflow_obstacle_recorded")
                        .contains(receipt.optString("outcome"))
                        || !parallelOutcome(draft).isEmpty());
    }

    /** The receipt outcome when it records a parallel request, otherwise an empty string. */
    static String parallelOutcome(JSONObject draft) {
        JSONObject receipt = draft.optJSONObject("receipt");
        String outcome = receipt == null ? "" : receipt.optString("outcome");
        return Set.of("parallel_material_requested", "parallel_access_requested",
                "parallel_requests_opened").contains(outcome) ? outcome : "";
    }

    static String parallelReceiptTitle(JSONObject draft) {
        switch (parallelOutcome(draft)) {
            case "parallel_access_requested":
                return "Запрос доступа передан";
            case "parallel_material_requested":
                return "Запрос материалов передан";
            case "parallel_requests_opened":
                return "Запросы материалов и доступа переданы";
            default:
                return "";
        }
    }

    /**
     * parallel_requests_opened matches both kinds. For example, with materials=true,
     * parallel_material_requested matches and parallel_access_requested does not.
     */
    static boolean hasParallelReceiptFor(JSONObject draft, boolean materials) {
        String outcome = parallelOutcome(draft);
        return "parallel_requests_opened".equals(outcome)
                || (materials ? "parallel_material_requested"
                : "parallel_access_requested").equals(outcome);
    }

    static JSONObject delegatedOptions(JSONObject draft) {
        // Delegated options exist only in delegated mode; any other mode returns null.
        if (!"delegated".equals(draft.optString("report_mode"))) {
            return null;
        }
        return draft.optJSONObject("delegated_options");
    }

    static JSONObject selectedDelegatedPerformer(JSONObject draft) {
        JSONObject options = delegatedOptions(draft);
        JSONArray performers = options == null ? null : options.optJSONArray("performers");
        long selected = draft.optLong("performer_id");
        // A missing or zero performer_id, or no performers array, gives null without searching.
        if (selected <= 0 || performers == null) {
            return null;
        }
        for (int index = 0; index < performers.length(); index++) {
            JSONObject performer = performers.optJSONObject(index);
            if (performer != null && performer.optLong("id") == selected) {
                return performer;
            }
        }
        return null;
    }

    static String delegatedReviewHandoff(JSONObject delegatedOptions) {
        // A null or blank next_review_title falls back to the generic handoff message.
        String nextTitle = delegatedOptions.isNull("next_review_title")
                ? "" : delegatedOptions.optString("next_review_title").trim();
        if (nextTitle.isEmpty()) {
            return "После приёмки заявка перейдёт на следующий этап проверки.";
        }
        if (nextTitle.equals("Проверка диспетчером")) {
            return "После вашей приёмки заявку проверит диспетчер.";
        }
        return "Следующий этап — " + nextTitle;
    }

    static int savedResultPhotoCount(JSONObject draft) {
        JSONObject options = delegatedOptions(draft);
        long selected = draft.optLong("performer_id");
        // The saved count is used only when the draft's selected performer equals the options'
        // performer_id, and negatives become 0. For example, selected 7 with options performer 7
        // and count 3 gives 3; selected 8 gives 0.
        return options == null || selected <= 0
                || selected != options.optLong("performer_id") ? 0
                : Math.max(0, options.optInt("saved_result_photo_count"));
    }

    static String review(JSONObject draft) {
        JSONObject review = draft.optJSONObject("review");
        // Both a missing review object and a missing status give "unknown".
        return review == null ? "unknown" : review.optString("status", "unknown");
    }
    static boolean attention(JSONObject draft) {
        // A returned review needs attention only when the draft is not an obstacle.
        return "needs_attention".equals(draft.optString("state"))
                || !obstacle(draft) && "returned".equals(review(draft));
    }

    static String stateLabel(JSONObject draft) {
        switch (draft.optString("state")) {
            // Within queued, delivery_uncertain separates "checking the send" from "waiting to
            // send".
            case "queued": return draft.optBoolean("delivery_uncertain")
                    ? "Проверяем отправку" : "Ожидает отправки";
            case "needs_attention": return "Нужно исправить";
            case "sent":
                // The parallel check comes first because parallel outcomes also count as obstacles
                // and would otherwise get the generic obstacle label.
                if (!parallelOutcome(draft).isEmpty())
                    return parallelReceiptTitle(draft);
                if (obstacle(draft)) return "Причина передана";
                switch (review(draft)) {
                    case "accepted": return "Принят";
                    case "returned": return "Возвращён";
                    case "under_review": return "На проверке";
                    default: return "Отправлен на проверку";
                }
            default: return "Черновик";
        }
    }

    static void applyStatus(JSONObject draft, JSONObject status) throws JSONException {
        JSONObject submission = draft.optJSONObject("submission");
        String value = status.optString("status");
        // Matching the operation_key keeps a status for another submission from being applied.
        // Obstacle drafts and unlisted status values are ignored, and the stored review is a copy
        // with a checked_at timestamp.
        if (submission != null && submission.optString("operation_key")
                .equals(status.optString("operation_key"))
                && !obstacle(draft) && Set.of(
                        "unknown", "under_review", "accepted", "returned").contains(value))
            draft.put("review", new JSONObject(status.toString())
                    .put("checked_at", Instant.now().toString()));
    }

    static void failure(JSONObject draft, Exception error) throws JSONException {
        // A 401 keeps the draft queued with auth_required and delivery_uncertain set, so it is
        // checked again after login under the same operation.
        if (error instanceof ApiClient.Error
                && ((ApiClient.Error) error).status == 401) {
            draft.put("state", "queued").put("auth_required", true)
                    .put("delivery_uncertain", true).put("error",
                    "Нужен повторный вход. После входа проверим отправку "
                            + "с прежним номером операции; фото и текст сохранены.");
            return;
        }
        // Any other outcome clears an earlier auth_required flag.
        draft.remove("auth_required");
        // Only 4xx other than 429 is conclusive. For example, 422 gives needs_attention with error
        // details, while 503, 429 or an exception that is not ApiClient.Error leaves the draft
        // queued with delivery uncertain.
        boolean conclusive = error instanceof ApiClient.Error
                && ((ApiClient.Error) error).status >= 400
                && ((ApiClient.Error) error).status < 500
                && ((ApiClient.Error) error).status != 429;
        draft.put("state", conclusive ? "needs_attention" : "queued")
                .put("delivery_uncertain", !conclusive);
        if (conclusive) {
            ApiClient.Error failure = (ApiClient.Error) error;
            draft.put("error", failure.getMessage())
                    .put("error_status", failure.status)
                    .put("error_code", failure.code)
                    .put("recovery", failure.recovery);
        } else {
            draft.put("error", "Ответ сервера не получен. Проверка продолжится "
                    + "с тем же номером операции; фото и текст сохранены.");
        }
    }

    /**
     * Besides the structured flags, a 400 response carrying the materials validation message
     * also counts as a materials requirement.
     */
    static boolean requiresMaterials(JSONObject draft, JSONObject form) {
        // Any non-empty materials_usage already counts as requiring materials.
        if (form.optBoolean("requires_materials") || !draft.optString("materials_usage").isEmpty()) return true;
        String code = draft.optString("error_code");
        if ("materials_required".equals(code)) return true;
        // && binds tighter than ||, so the message matches either with code report_validation or
        // with an empty code in delegated mode.
        return draft.optInt("error_status") == 400
                && "Укажите, использовались ли материалы".equals(draft.optString("error"))
                && ("report_validation".equals(code) || code.isEmpty()
                && "delegated".equals(draft.optString("report_mode")));
    }

    /** Returns the draft to editing and drops its stored submission. */
    static void reopenForEditing(JSONObject draft) throws JSONException {
        draft.put("state", "draft");
        draft.remove("submission");
        // The error fields are left in place; only the submission and attempt flags are cleared.
        draft.remove("report_attempted");
        draft.remove("delivery_uncertain");
    }

    static String recovery(JSONObject draft) {
        String stored = draft.optString("recovery");
        // A known recovery value stored from the server wins over the value derived from the
        // status.
        if (Set.of("refresh", "open_request", "edit_report").contains(stored))
            return stored;
        // For example, 403 gives open_request, 409 gives refresh, 422 gives edit_report, and 500
        // or no status gives refresh.
        int status = draft.optInt("error_status");
        if (status == 401 || status == 403 || status == 404) return "open_request";
        if (status == 409) return "refresh";
        if (status == 400 || status == 422) return "edit_report";
        return "refresh";
    }

    static String diagnostic(int schema, String sync, boolean attempted,
                             int queued, int photos) {
        // Unknown sync values are normalized to "unknown". For example, (3, "ok", true, 2, -1)
        // gives "UK-A3-Sok-N1-Q2-A0".
        String safeSync = Set.of("ok", "offline", "auth", "unknown").contains(sync)
                ? sync : "unknown";
        return "UK-A" + schema + "-S" + safeSync + "-N" + (attempted ? 1 : 0)
                + "-Q" + Math.max(0, queued) + "-A" + Math.max(0, photos);
    }

    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private ReportDrafts() {}
}
