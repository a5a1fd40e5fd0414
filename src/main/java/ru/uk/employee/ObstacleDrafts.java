/*
 * Keeps obstacle-reason drafts on a report JSON object as a map under "obstacle_inputs" from each
 * kind to an entry holding "selected" and "text", seeded from the single-reason fields
 * "obstacle_kind" and "comment". The two mutators, select and text, do nothing unless the report
 * is editable, reject unknown kinds, and call prepare first so the map exists before they write
 * into it. chosen gathers the selected kinds, and payload checks them and builds the request body.
 * includes and openReason read back what was submitted or what a card lists as still open.
 */
package ru.uk.employee;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ObstacleDrafts {
    /**
     * The order here fixes the iteration order of prepare, chosen and copyTexts, so chosen always
     * lists reasons as materials, access, other.
     */
    static final String[] KINDS = {"materials", "access", "other"};

    /**
     * Editable means not locked by ReportDrafts.locked and with a "state" other than "sent".
     */
    private static boolean editable(JSONObject report) {
        return !ReportDrafts.locked(report) && !"sent".equals(report.optString("state"));
    }

    private static boolean valid(String kind) {
        for (String candidate : KINDS) {
            if (candidate.equals(kind)) return true;
        }
        return false;
    }

    /**
     * Any kind other than "materials" or "access", including an unknown one, gets the generic
     * label.
     */
    static String label(String kind) {
        if (kind.equals("materials")) return "Нужны материалы";
        if (kind.equals("access")) return "Нет доступа";
        return "Другая причина";
    }

    // Builds per-kind inputs once, seeding them from the single-reason fields.
    static void prepare(JSONObject report) throws JSONException {
        // The early return on an existing map means later calls never overwrite user edits.
        if (!editable(report) || report.optJSONObject("obstacle_inputs") != null) return;
        JSONObject inputs = new JSONObject();
        String original = report.optString("obstacle_kind");
        for (String kind : KINDS) {
            // Example: with report_mode "obstacle" and obstacle_kind "access", only the access
            // entry starts selected with the comment as its text; the other kinds start unselected
            // with "".
            boolean selected = "obstacle".equals(report.optString("report_mode"))
                    && kind.equals(original);
            inputs.put(kind, new JSONObject().put("selected", selected).put("text",
                    selected ? report.optString("comment") : ""));
        }
        report.put("obstacle_inputs", inputs);
    }

    private static JSONObject input(JSONObject report, String kind) {
        JSONObject inputs = report.optJSONObject("obstacle_inputs");
        return inputs == null ? null : inputs.optJSONObject(kind);
    }

    static void select(JSONObject report, String kind, boolean selected) throws JSONException {
        if (!editable(report)) return;
        if (!valid(kind)) throw new IllegalArgumentException("Неизвестная причина");
        prepare(report);
        JSONObject value = input(report, kind);
        // Covers an existing map that lacks this kind; the new entry keeps empty text.
        if (value == null) value = new JSONObject().put("text", "");
        // getJSONObject cannot miss here, because prepare ran on an editable report and either
        // built the map or found it already present.
        report.getJSONObject("obstacle_inputs").put(kind, value.put("selected", selected));
    }

    static boolean selected(JSONObject report, String kind) {
        JSONObject value = input(report, kind);
        return value != null && value.optBoolean("selected");
    }

    static void text(JSONObject report, String kind, String text) throws JSONException {
        if (!editable(report)) return;
        if (!valid(kind)) throw new IllegalArgumentException("Неизвестная причина");
        prepare(report);
        JSONObject value = input(report, kind);
        // A newly created entry starts unselected, so typing text alone does not choose a reason.
        if (value == null) value = new JSONObject().put("selected", false);
        report.getJSONObject("obstacle_inputs").put(kind, value.put("text", text));
    }

    static String text(JSONObject report, String kind) {
        JSONObject value = input(report, kind);
        return value == null ? "" : value.optString("text");
    }

    static JSONArray chosen(JSONObject report) throws JSONException {
        JSONArray result = new JSONArray();
        for (String kind : KINDS) {
            if (selected(report, kind)) {
                result.put(new JSONObject()
                        .put("kind", kind)
                        .put("text", text(report, kind).trim()));
            }
        }
        return result;
    }

    /**
     * With multiple false only one chosen kind is allowed. The minimum length is 3 characters when
     * multiple is true and 10 otherwise, with an upper limit of 2000. Example: the text "Нет
     * ключа" has 9 characters, so it passes with multiple true and fails with multiple false.
     */
    static JSONObject payload(JSONObject report, boolean multiple) throws JSONException {
        JSONArray chosen = chosen(report);
        if (chosen.length() == 0) {
            throw new IllegalStateException("Выберите хотя бы одну причину");
        }
        if (!multiple && chosen.length() > 1) {
            throw new IllegalStateException(
                    "Для отправки нескольких причин нужно обновление сервера. Все сведения сохранены.");
        }
        int minimum = multiple ? 3 : 10;
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject item = chosen.getJSONObject(i);
            int length = item.getString("text").length();
            if (length < minimum || length > 2000) {
                throw new IllegalStateException(label(item.getString("kind"))
                        + ": добавьте описание от " + minimum + " до 2000 символов");
            }
        }
        if (multiple) return new JSONObject().put("reasons", chosen);
        // The single-reason body is a copy of the one chosen item, {kind, text}, rebuilt from its
        // string form.
        return new JSONObject(chosen.getJSONObject(0).toString());
    }

    /**
     * Returns an empty object when the session has neither an inputs map nor a valid single-reason
     * obstacle. Otherwise it works on a deep copy whose state is forced to "draft", so a sent
     * session can still be seeded without touching the original. Every kind is returned unselected
     * with its text.
     */
    static JSONObject copyTexts(JSONObject session) throws JSONException {
        if (session.optJSONObject("obstacle_inputs") == null
                && (!"obstacle".equals(session.optString("report_mode"))
                || !valid(session.optString("obstacle_kind")))) {
            return new JSONObject();
        }
        JSONObject copy = new JSONObject(session.toString()).put("state", "draft");
        prepare(copy);
        JSONObject result = new JSONObject();
        for (String kind : KINDS) {
            result.put(kind, new JSONObject()
                    .put("selected", false)
                    .put("text", text(copy, kind)));
        }
        return result;
    }

    /**
     * A submitted "reasons" array answers by membership, and otherwise a submitted "kind" field
     * decides. Without either, the draft selection is used, or, when no inputs map exists, the
     * single-reason obstacle_kind; && binds tighter than || here.
     */
    static boolean includes(JSONObject report, String kind) {
        JSONObject submission = report.optJSONObject("submission");
        if (submission != null) {
            JSONArray reasons = submission.optJSONArray("reasons");
            if (reasons != null) {
                for (int i = 0; i < reasons.length(); i++) {
                    JSONObject reason = reasons.optJSONObject(i);
                    if (reason != null && kind.equals(reason.optString("kind"))) return true;
                }
                return false;
            }
            if (submission.has("kind")) return kind.equals(submission.optString("kind"));
        }
        return selected(report, kind) || report.optJSONObject("obstacle_inputs") == null
                && kind.equals(report.optString("obstacle_kind"));
    }

    /**
     * Returns null for a null card. On a multi-reason card it returns the first entry of the kind
     * whose state is "open", and null if there is none, without checking the card's own kind.
     */
    static JSONObject openReason(JSONObject card, String kind) {
        if (card == null) return null;
        JSONArray reasons = card.optJSONArray("reasons");
        if (reasons != null) {
            for (int i = 0; i < reasons.length(); i++) {
                JSONObject reason = reasons.optJSONObject(i);
                if (reason != null && kind.equals(reason.optString("kind"))
                        && reason.optString("state").equals("open")) return reason;
            }
            return null;
        }
        // Single-reason card: "access_ready" is treated as the access kind.
        String cardKind = card.optString("kind");
        if (!kind.equals(cardKind.equals("access_ready") ? "access" : cardKind)) return null;
        // A single-reason card with no "state" field counts as open.
        return !card.has("state") || card.optString("state").equals("open") ? card : null;
    }
}
