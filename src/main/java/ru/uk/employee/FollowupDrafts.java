/*
 * Validates a follow-up decision draft for an appeal against the current form JSON and turns it
 * into a request. category and type look up entries by id in the form's nested arrays, and key
 * names where a draft for one appeal and decision belongs. freeze stores the built request in the
 * draft under "pending", so later calls return a copy of it, with the same operation_key, without
 * checking the form again.
 */
package ru.uk.employee;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class FollowupDrafts {
    /**
     * Only "clarify" and "dismiss" are accepted; null returns false.
     */
    static boolean decision(String decision) {
        return "clarify".equals(decision) || "dismiss".equals(decision);
    }

    static String key(long appealId, String decision) {
        if (appealId < 1 || !decision(decision))
            throw new IllegalArgumentException("Неизвестное действие");
        // For example, appeal 42 with "clarify" gives "followup-42-clarify".
        return "followup-" + appealId + "-" + decision;
    }

    static JSONObject category(JSONObject form, long id) {
        JSONArray categories = form.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            // Non-object entries are skipped, and an entry without "id" reads as 0; the first
            // match wins when ids repeat.
            if (category != null && category.optLong("id") == id) return category;
        }
        return null;
    }

    static JSONObject type(JSONObject form, long category, long type) {
        JSONObject item = category(form, category);
        // Returns null when the category is absent or has no types array.
        JSONArray types = item == null ? null : item.optJSONArray("types");
        if (types != null) for (int i = 0; i < types.length(); i++) {
            JSONObject candidate = types.optJSONObject(i);
            if (candidate != null && candidate.optLong("id") == type)
                return candidate;
        }
        return null;
    }

    static JSONObject freeze(JSONObject draft, JSONObject form) throws Exception {
        // Returns a copy, so the caller cannot alter the stored request through it.
        if (draft.has("pending")) return new JSONObject(draft.getJSONObject("pending").toString());
        String decision = draft.optString("decision");
        String text = draft.optString("text").trim();
        String formToken = draft.optString("form_token");
        // The draft must carry a non-blank form_token equal to the form's current one; on failure
        // the draft is left unchanged, so its text survives.
        if (!decision(decision) || formToken.isBlank() || !formToken.equals(form.optString("form_token")))
            throw new IllegalStateException(
                    "Условия изменились. Обновите форму; введённый текст сохранён");
        // Length is measured after trimming and must be from 10 to 2000 characters.
        if (text.length() < 10 || text.length() > 2000)
            throw new IllegalStateException(decision.equals("dismiss")
                    ? "Укажите причину отклонения: от 10 до 2000 символов"
                    : "Уточните работу и место: от 10 до 2000 символов");
        JSONObject request = new JSONObject()
                .put("operation_key", UUID.randomUUID().toString())
                .put("form_token", formToken)
                .put("decision", decision)
                .put("text", text);
        // Only clarify needs a category and a subcategory, and both must exist together in the
        // current form; dismiss sends neither.
        if (decision.equals("clarify")) {
            long category = draft.optLong("category_id");
            long type = draft.optLong("subcategory_id");
            if (category < 1 || type < 1 || type(form, category, type) == null)
                throw new IllegalStateException(
                        "Выберите направление и конкретный вид работы");
            request.put("category_id", category).put("subcategory_id", type);
        }
        // Stored in the draft before returning, so the next call reuses this request.
        draft.put("pending", request);
        return new JSONObject(request.toString());
    }
}
