/*
 * Holds the constants and helpers for materials whose usage is reported later. It renders a
 * preview of the materials choice and recognises server refusals of a follow-up. It starts a
 * follow-up draft from an original one and freezes a follow-up into a `pending` submission.
 */
package ru.uk.employee;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class DeferredMaterials {
    static final String CAPABILITY = "deferred_report_materials";
    static final String USAGE = "deferred";
    static final String FIELD = "Наименование и количество материалов";
    static final String MENU = "Уточнить расход материалов";
    static final String REVIEW_NOTICE = "Расход материалов требует уточнения";
    static final String LATER = "Материалы уточню позже";
    static final String CHECK_CORRECTION = "Проверить выбор материалов";
    static final String CORRECTION_LATER = "Уточнить материалы позже";
    static final String FOLLOWUPS = "/panel/mobile/material-followups";
    static final String CACHE = "material-followup-drafts";

    private DeferredMaterials() { }

    /**
     * Deferred with text `2 m cable` gives the review notice, a newline, then the text; deferred
     * without text gives the notice alone, and unknown values show the text.
     */
    static String preview(JSONObject draft) {
        String text = draft.optString("materials_text").trim();
        return switch (draft.optString("materials_usage")) {
            case "used" -> text;
            case "none" -> "Не использовались";
            case USAGE -> REVIEW_NOTICE + (text.isEmpty() ? "" : "\n" + text);
            default -> text;
        };
    }

    /**
     * `&&` binds tighter than `||`, so only the pairs 404 with `material_followup_unavailable` and
     * 409 with `material_followup_superseded` count, and only when `applied` is explicitly false;
     * null does not qualify.
     */
    static boolean confirmedFollowupRefusal(ApiClient.Error exception) {
        return Boolean.FALSE.equals(exception.applied) && (
                exception.status == 404
                        && exception.code.equals("material_followup_unavailable")
                        || exception.status == 409
                        && exception.code.equals("material_followup_superseded"));
    }

    /**
     * `getString` throws if the original has no request number; the materials text may be empty.
     */
    static JSONObject newFollowup(JSONObject originalDraft) throws JSONException {
        return new JSONObject()
                .put("request_number", originalDraft.getString("request_number"))
                .put("materials_text", originalDraft.optString("materials_text"));
    }

    /**
     * Unlike the chief-action freeze, this returns the stored `pending` object itself rather than
     * a copy. `deferred` is not accepted here, and `none` stores an empty text.
     */
    static JSONObject freezeFollowup(JSONObject draft) throws JSONException {
        JSONObject existing = draft.optJSONObject("pending");
        if (existing != null) return existing;
        String usage = draft.optString("materials_usage");
        if (!usage.equals("used") && !usage.equals("none")) {
            throw new IllegalStateException(
                    "Укажите, использовались ли материалы");
        }
        String text = usage.equals("used")
                ? draft.optString("materials_text").trim() : "";
        if (usage.equals("used") && (text.length() < 5 || text.length() > 2000)) {
            throw new IllegalStateException(
                    "Укажите наименование и количество материалов");
        }
        JSONObject pending = new JSONObject()
                .put("operation_key", UUID.randomUUID().toString())
                .put("materials_usage", usage)
                .put("materials_text", text);
        draft.put("pending", pending);
        return pending;
    }
}
