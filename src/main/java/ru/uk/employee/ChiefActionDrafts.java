/*
 * Builds and checks a chief's action drafts: rejecting a request, requesting access, or reporting
 * work done by an outside performer. `allowed` gates an action on a session capability plus a
 * per-report flag. `freeze` validates a draft and stores a `pending` snapshot with a fresh
 * operation key in it. `rebase` moves a draft onto a new state token and refuses while `pending`
 * exists. `archiveSubmittedExternalWork` moves a sent external report aside once the server state
 * token has moved on.
 */
package ru.uk.employee;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChiefActionDrafts {
    static final String MATERIALS_CHOICE_REQUIRED = "Укажите, использовались ли материалы";
    static final String MATERIALS_DESCRIPTION_REQUIRED = "Укажите наименование и количество материалов";
    static final String COMPLETED_WORK_ACTION = "Работа уже выполнена";
    static final String EXTERNAL_WORK_REPORT = "external_work_report";
    static final String EXTERNAL_WORK_TITLE = "Отчёт о выполнении";

    /**
     * Maps each supported action to its flag name in the report's `chief_actions`; the empty
     * string marks an unsupported action, and `action` relies on that.
     */
    private static String permission(String action) {
        if ("reject".equals(action)) return "can_reject";
        if ("request_access".equals(action)) return "can_request_access";
        if (EXTERNAL_WORK_REPORT.equals(action)) return "can_report_external_work";
        return "";
    }

    static boolean action(String action) { return !permission(action).isEmpty(); }

    /**
     * The ids and actions that pass give keys such as id 42 with `reject` giving
     * `chief-action-42-reject`; ids below 1 or unknown actions throw.
     */
    static String key(long domainId, String action) {
        if (domainId < 1 || !action(action)) throw new IllegalArgumentException("Неизвестное действие");
        return "chief-action-" + domainId + "-" + action;
    }

    /**
     * Requires both the session-wide `chief_request_actions` capability and the report's own flag
     * for the action; a null report or a missing object yields false.
     */
    static boolean allowed(JSONObject session, JSONObject report, String action) {
        JSONObject capabilities = session.optJSONObject("capabilities");
        JSONObject chief = report == null ? null : report.optJSONObject("chief_actions");
        return action(action) && capabilities != null && capabilities.optBoolean("chief_request_actions")
                && chief != null && chief.optBoolean(permission(action));
    }

    /**
     * Any action other than the external report and `reject` gets the request-access title.
     */
    static String title(String action) {
        if (EXTERNAL_WORK_REPORT.equals(action)) return EXTERNAL_WORK_TITLE;
        return action.equals("reject") ? "Отклонить заявку" : "Запросить доступ";
    }

    /**
     * Trims before measuring, so `" A "` counts as 1 and fails; both bounds are inclusive.
     */
    static boolean validExternalPerformer(String value) {
        int length = value.trim().length();
        return length >= 2 && length <= 160;
    }

    /**
     * A blank token does nothing. The lock makes the read and the replacement one step for callers
     * synchronizing on the same class. The method acts only on a sent draft with a receipt whose
     * pending action is the external report. When the pending token and operation key are set and
     * the token differs, the draft is copied to `<key>-previous-<operation>` and the key is reset
     * to an empty object.
     */
    static void archiveSubmittedExternalWork(DraftStore store, String key, String stateToken)
            throws Exception {
        if (stateToken.isBlank()) return;
        synchronized (DraftStore.class) {
            JSONObject draft = store.cached(key);
            JSONObject pending = draft.optJSONObject("pending");
            if (!draft.optBoolean("sent") || draft.optJSONObject("receipt") == null
                    || pending == null || !EXTERNAL_WORK_REPORT.equals(
                    pending.optString("action"))) return;
            String pendingState = pending.optString("state_token");
            String operation = pending.optString("operation_key");
            if (!pendingState.isBlank() && !operation.isBlank() && !pendingState.equals(stateToken)) {
                store.cache(key + "-previous-" + operation, draft);
                store.cache(key, new JSONObject());
            }
        }
    }

    /**
     * Defaults to no chief flags, so the materials step is skipped.
     */
    static JSONObject freeze(JSONObject draft, JSONArray capabilities) throws Exception {
        return freeze(draft, capabilities, new JSONObject());
    }

    /**
     * Deferred materials are not allowed through this overload.
     */
    static JSONObject freeze(JSONObject draft, JSONArray capabilities, JSONObject chiefFlags)
            throws Exception {
        return freeze(draft, capabilities, chiefFlags, false);
    }

    static JSONObject freeze(JSONObject draft, JSONArray capabilities, JSONObject chiefFlags,
            boolean materialRedesignAllowed) throws Exception {
        // An existing `pending` is returned as a copy unchanged, so a retry reuses the same
        // operation key and state token instead of minting new ones.
        if (draft.has("pending")) return new JSONObject(draft.getJSONObject("pending").toString());
        String action = draft.optString("action");
        String text = draft.optString("comment").trim();
        String rowState = draft.optString("state_token");
        if (!action(action)) {
            throw new IllegalStateException("Обновите карточку заявки");
        }
        boolean external = EXTERNAL_WORK_REPORT.equals(action);
        String performer = external ? draft.optString("external_performer").trim() : "";
        if (external && !validExternalPerformer(performer)) {
            throw new IllegalStateException(
                    "Укажите имя или организацию исполнителя (от 2 до 160 символов)");
        }
        if (text.isEmpty()) {
            throw new IllegalStateException(external ? "Укажите, что выполнено" : "Укажите комментарий");
        }
        if (text.length() > 2000) {
            throw new IllegalStateException("Комментарий может содержать до 2000 символов");
        }
        if (rowState.isBlank()) throw new IllegalStateException("Обновите карточку заявки");
        // A non-empty `capture_uri` means a photo is still being saved.
        if (!draft.optString("capture_uri").isEmpty()) {
            throw new IllegalStateException("Дождитесь сохранения фотографии");
        }
        JSONArray photos = draft.optJSONArray("photos");
        if (photos != null && photos.length() > 12) {
            throw new IllegalStateException("Можно приложить до 12 фотографий");
        }
        // Each successful freeze gets a new random operation key.
        JSONObject pending = new JSONObject()
                .put("operation_key", UUID.randomUUID().toString())
                .put("state_token", rowState)
                .put("action", action);
        // External reports carry their text under `text` along with the performer; other actions
        // use `comment`.
        if (external) {
            pending.put("external_performer", performer).put("text", text);
        } else pending.put("comment", text);
        // Materials are checked only when the dispatcher-review flag is set.
        if (external && chiefFlags.optBoolean("external_work_dispatcher_review")) {
            addMaterials(draft, chiefFlags, pending, materialRedesignAllowed);
        }
        if (action.equals("request_access")) {
            String mode = draft.optString("access_mode");
            boolean valid = false;
            // The mode must appear as a `code` in the capabilities and also be one of the two
            // known modes. For example, `prescription` with `[{"code":"prescription"}]` passes,
            // and a null array always fails.
            if (capabilities != null) for (int i = 0; i < capabilities.length(); i++) {
                JSONObject item = capabilities.optJSONObject(i);
                if (item != null && mode.equals(item.optString("code"))
                        && (mode.equals("dispatcher_call") || mode.equals("prescription"))) {
                    valid = true;
                }
            }
            if (!valid) throw new IllegalStateException("Выберите способ запроса доступа");
            pending.put("access_mode", mode);
        }
        // `pending` is written only after every check passes, so a failed freeze leaves the draft
        // unchanged; the caller gets a copy.
        draft.put("pending", pending);
        return new JSONObject(pending.toString());
    }

    /**
     * `used` needs 5 to 2000 trimmed characters, `none` needs nothing, and `deferred` is accepted
     * only when allowed. Any other value, including empty, fails only when materials are required;
     * otherwise `pending` gets no materials fields.
     */
    private static void addMaterials(JSONObject draft, JSONObject flags, JSONObject pending,
            boolean deferredAllowed)
            throws JSONException {
        String usage = draft.optString("materials_usage");
        if (usage.equals("used")) {
            String description = draft.optString("materials_text").trim();
            if (description.length() < 5 || description.length() > 2000)
                throw new IllegalStateException(MATERIALS_DESCRIPTION_REQUIRED);
            pending.put("materials_usage", "used").put("materials_text", description);
            return;
        }
        if (usage.equals("none")) {
            pending.put("materials_usage", "none");
            return;
        }
        if (usage.equals(DeferredMaterials.USAGE)) {
            if (!deferredAllowed) throw new IllegalStateException(MATERIALS_CHOICE_REQUIRED);
            pending.put("materials_usage", DeferredMaterials.USAGE)
                    .put("materials_text", draft.optString("materials_text").trim());
            return;
        }
        if (flags.optBoolean("external_work_report_materials_required")) {
            throw new IllegalStateException(MATERIALS_CHOICE_REQUIRED);
        }
    }

    static void rebase(JSONObject draft, String stateToken) throws Exception {
        // Rebasing is refused while a submission's outcome is still unresolved.
        if (draft.has("pending")) throw new IllegalStateException("Сначала проверьте результат отправки");
        // On a changed token, every photo drops its `server_id` and gets a new operation key. With
        // the same token the photos are untouched, but the error and refresh markers are cleared
        // either way.
        if (!stateToken.equals(draft.optString("state_token"))) {
            JSONArray photos = draft.optJSONArray("photos");
            if (photos != null) for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                photo.remove("server_id");
                photo.put("operation_key", UUID.randomUUID().toString());
            }
        }
        draft.put("state_token", stateToken);
        draft.remove("error");
        draft.remove("needs_refresh");
    }
}
