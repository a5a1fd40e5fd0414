/*
 * Decides whether a deputy manager is shown a daily substitution hint, and later applies it. hint
 * reads the review block under the detail's operational section and returns a copy of its eligible
 * hint only when the role, the workspace capability and every field check pass. same runs hint on
 * a loaded and a fresh detail and counts them as one situation only when the request id, the
 * mobile state token and the hint's chief, day and expiry all agree. choice then looks up that
 * chief in a daily confirmation panel.
 */
package ru.uk.employee;

import java.time.Instant;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/** View-only daily substitution hint taken from the request details. */
final class ReviewSubstitutionHints {
    /**
     * The checks run in order: first the role and capability gate, then both version fields must
     * be exactly 1 and the eligible flag, code and action must match. A null workspace or detail
     * throws inside the try and also yields null.
     */
    static JSONObject hint(JSONObject workspace, JSONObject detail, String employeeRole,
                           long employeeId) {
        try {
            JSONObject capabilities =
                    workspace.optJSONObject("capabilities");
            JSONObject context = detail.optJSONObject("operational");
            if (!"deputy_manager".equals(employeeRole)
                    || capabilities == null
                    || !capabilities.optBoolean("daily_site_panel_activation")
                    || context == null) {
                return null;
            }
            JSONObject review = context.optJSONObject("review");
            JSONObject value = review == null ? null
                    : review.optJSONObject("eligible_hint");
            if (review == null || review.optInt("version") != 1
                    || value == null || value.optInt("version") != 1
                    || !value.optBoolean("eligible")
                    || !"daily_substitution_required".equals(
                    value.optString("code"))
                    || !"open_daily_site_confirmation".equals(
                    value.optString("action"))) {
                return null;
            }
            long chief = value.optLong("chief_employee_id");
            // A missing chief id reads as 0 and is rejected. The chief must also differ from the
            // caller and equal the review's reviewer.
            if (chief <= 0L || chief == employeeId
                    || review.optLong("reviewer_employee_id") != chief) {
                return null;
            }
            // Malformed day or expiry values throw and disable the hint.
            LocalDate.parse(value.getString("day"));
            Instant.parse(value.getString("expires_at"));
            if (value.optString("reason").isBlank()
                    || value.optString("action_label").isBlank()) {
                return null;
            }
            // Returns a copy built from the text, so callers cannot change the object held in the
            // detail.
            return new JSONObject(value.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns false if either side has no valid hint. The day and expiry are compared as raw
     * strings, so the same instant written another way counts as a change.
     */
    static boolean same(JSONObject workspace, JSONObject loaded,
                        JSONObject fresh, String role, long ownEmployeeId) {
        JSONObject expected = hint(workspace, loaded, role, ownEmployeeId);
        JSONObject current = hint(workspace, fresh, role, ownEmployeeId);
        if (expected == null || current == null) {
            return false;
        }
        JSONObject expectedRequest = loaded.optJSONObject("request");
        JSONObject freshRequest = fresh.optJSONObject("request");
        if (expectedRequest == null || freshRequest == null
                || expectedRequest.optLong("id") <= 0L
                || expectedRequest.optLong("id") != freshRequest.optLong("id")) {
            return false;
        }
        JSONObject expectedMobile = loaded.optJSONObject("mobile");
        JSONObject freshMobile = fresh.optJSONObject("mobile");
        String token = expectedMobile == null ? ""
                : expectedMobile.optString("state_token");
        if (token.isBlank() || freshMobile == null
                || !token.equals(freshMobile.optString("state_token"))) {
            return false;
        }
        return expected.optLong("chief_employee_id")
                == current.optLong("chief_employee_id")
                && expected.optString("day").equals(current.optString("day"))
                && expected.optString("expires_at").equals(
                current.optString("expires_at"));
    }

    static JSONObject choice(JSONObject hint, JSONObject panel) {
        try {
            // Unlike same, this compares the expiry as parsed instants. A null panel, or a missing
            // or unparsable expiry, throws and returns null.
            if (hint == null
                    || !"daily_confirmation".equals(panel.optString("mode"))
                    || !hint.getString("day").equals(panel.optString("day"))
                    || !Instant.parse(hint.getString("expires_at")).equals(
                    Instant.parse(panel.getString("expires_at")))) {
                return null;
            }
            JSONArray choices = panel.optJSONArray("choices");
            if (choices == null) {
                return null;
            }
            // Only the first entry for the chief decides. If it is unavailable, has a non-blank
            // active panel key or lacks a 64-character lowercase hex confirmation token, the
            // result is null and later entries are not checked.
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                if (choice == null || choice.optLong("employee_id")
                        != hint.optLong("chief_employee_id")) {
                    continue;
                }
                if (!choice.optBoolean("available")
                        || (!choice.optString("active_panel_key", "").isBlank()
                        && !choice.isNull("active_panel_key"))
                        || !choice.optString("confirmation_token").matches(
                        "[a-f0-9]{64}")) {
                    return null;
                }
                return new JSONObject(choice.toString());
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
