/*
 * Stores per-dialogue input drafts as JSON records in a DraftStore, each under a
 * "generic-dialogue-" key with a random UUID, plus an index record that lists the draft keys in
 * creation order. create registers a draft and prunes the index, while restore, resumable and the
 * matching helpers find drafts for a panel and request. Before a send, the prepare methods stamp a
 * pending entry carrying an operation_key into the record. receive, receiveCancellation and
 * failure then settle that entry from the server's reply or error, setting flags such as
 * reopen_required, applied, workflow_finished and protocol_error. Methods that change a record do
 * their load, modify and cache inside synchronized (DraftStore.class), and static helpers check
 * the shape of server responses first.
 */
package ru.uk.employee;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A handle on one draft record, holding only the store and the record key. It keeps no copy of the
 * record, so each method reads the current state through load() and writes it back with
 * disk.cache(key, ...).
 */
final class DialogueDrafts {
    final DraftStore disk;
    final String key;
    /**
     * Key of the index record, whose "keys" array lists draft keys oldest first, because create
     * appends each new key at the end.
     */
    private static final String INDEX = "generic-dialogue-index-v1";

    /**
     * Private, so instances come only from create and restore.
     */
    private DialogueDrafts(DraftStore d, String k) { disk = d; key = k; }
    /**
     * Writes a fresh record with empty text for the panel, request and entry label, then rebuilds
     * the index. An older key stays listed only while its record still matters: it has text, has a
     * pending, cancel_pending or pending_comment_confirmation marker, or is applied but not
     * refreshed. Keys that fail this test leave the index, but their records are not deleted here.
     * The new key goes last, so it survives even though its text is empty.
     */
    static DialogueDrafts create(DraftStore d, String panel, long request, String entry)
            throws Exception {
        // The index is read, rebuilt and written back as one step. Without the class-wide lock,
        // two concurrent creates could read the same index, and the later write would drop the
        // other's new key.
        synchronized (DraftStore.class) {
            String k = "generic-dialogue-" + UUID.randomUUID();
            DialogueDrafts draft = new DialogueDrafts(d, k);
            d.cache(k, new JSONObject().put("panel", panel).put("request_id", request)
                    .put("entry", entry).put("text", ""));
            JSONObject index = d.cached(INDEX);
            JSONArray saved = index.optJSONArray("keys");
            JSONArray retained = new JSONArray();
            if (saved != null) {
                for (int i = 0; i < saved.length(); i++) {
                    String old = saved.getString(i);
                    JSONObject value = d.cached(old);
                    // && binds tighter than ||, so the last term means applied and not refreshed.
                    // Example: a record with empty text and applied true is kept while refreshed
                    // is false, and is dropped once refreshed is true.
                    if (!value.optString("text").isEmpty() || value.has("pending")
                            || value.has("cancel_pending")
                            || value.has("pending_comment_confirmation")
                            || value.optBoolean("applied") && !value.optBoolean("refreshed")) {
                        retained.put(old);
                    }
                }
            }
            // Appended after the loop, so the new key is not subject to the content test.
            retained.put(k);
            index.put("keys", retained);
            d.cache(INDEX, index);
            return draft;
        }
    }

    /**
     * Rebuilds a handle for a known key. It returns null for a null key, a key without the draft
     * prefix, or a record whose panel or request_id differ from the caller's. It takes no lock and
     * does not check that the key is still in the index.
     */
    static DialogueDrafts restore(DraftStore d, String k, String panel, long request)
            throws Exception {
        if (k == null || !k.startsWith("generic-dialogue-")) return null;
        JSONObject value = d.cached(k);
        // optLong returns 0 when request_id is missing, so a record without one only matches a
        // request of 0.
        if (!value.optString("panel").equals(panel)
                || value.optLong("request_id") != request) return null;
        return new DialogueDrafts(d, k);
    }

    /**
     * Lists the drafts that can still be resumed for one panel and request, as summary objects
     * newest first. A record is skipped when it belongs to another panel or request, is applied,
     * has closed_comment_recovered set, or has empty text with none of the pending, cancel_pending
     * or pending_comment_confirmation markers.
     */
    static JSONArray resumable(DraftStore d, String panel, long request) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray saved = d.cached(INDEX).optJSONArray("keys");
        if (saved == null) return result;
        // Walking backwards puts the newest draft first. The lookups that return the first match
        // (pendingMaterialInput, matchingMaterialInput, matchingCorrectionInput and
        // pendingCommentKey) therefore prefer the most recent draft.
        for (int i = saved.length() - 1; i >= 0; i--) {
            String k = saved.getString(i);
            JSONObject value = d.cached(k);
            if (!value.optString("panel").equals(panel)
                    || value.optLong("request_id") != request
                    || value.optBoolean("applied")
                    || value.optBoolean("closed_comment_recovered")
                    || value.optString("text").isEmpty() && !value.has("pending")
                    && !value.has("cancel_pending")
                    && !value.has("pending_comment_confirmation")) continue;
            // Each summary copies booleans from the record, so callers need not load it. The entry
            // falls back to a fixed label when absent. archived_workflow_reply and
            // stale_workflow_reply are true when workflow_finished is "cancelled" or "stale".
            result.put(new JSONObject().put("key", k)
                    .put("entry", value.optString("entry", "Рабочая операция"))
                    .put("obsolete_material_input",
                    value.optBoolean("obsolete_material_input"))
                    .put("confirmed_input_refusal",
                            value.optBoolean("confirmed_input_refusal"))
                    .put("closed_comment_input", value.has("closed_comment_input"))
                    .put("pending_comment_confirmation",
                            value.has("pending_comment_confirmation"))
                    .put("pending_deferred_correction",
                            pendingDeferredCorrection(value))
                    .put("archived_workflow_reply",
                            "cancelled".equals(value.optString("workflow_finished")))
                    .put("stale_workflow_reply",
                            "stale".equals(value.optString("workflow_finished")))
                    .put("cancel_pending", value.has("cancel_pending"))
                    .put("pending", value.has("pending")));
        }
        return result;
    }

    /**
     * Returns the key of the newest resumable draft that has a pending send and operation_code
     * "material_transfer", or "" when none exists. The record is loaded again because the summary
     * does not carry operation_code.
     */
    static String pendingMaterialInput(DraftStore d, String panel, long request)
            throws Exception {
        synchronized (DraftStore.class) {
            JSONArray resumable = DialogueDrafts.resumable(d, panel, request);
            for (int i = 0; i < resumable.length(); i++) {
                JSONObject item = resumable.getJSONObject(i);
                String k = item.getString("key");
                if (item.optBoolean("pending")
                        && "material_transfer".equals(d.cached(k).optString("operation_code"))) return k;
            }
            return "";
        }
    }

    /**
     * Before searching, it checks that the server dialogue is a version-1 material_transfer form
     * awaiting input. accepts_text must be exactly Boolean TRUE, the request must be positive and
     * equal to an integral request_id, and the form_token must not be blank. Any failed check
     * returns "".
     */
    static String matchingMaterialInput(DraftStore d, String panel, long request,
                                        JSONObject dialogue) throws Exception {
        if (dialogue == null || dialogue.optInt("version") != 1
                || !"material_transfer".equals(dialogue.optString("operation_code"))
                || !"awaiting_input".equals(dialogue.optString("outcome"))
                || !Boolean.TRUE.equals(dialogue.opt("accepts_text"))
                || DialogueDrafts.integerField(dialogue, "request_id") != request || request <= 0
                || dialogue.optString("form_token").isBlank()) return "";
        // Holds the newest matching draft without a pending send, used only if no match has one.
        // Example: with matching drafts A (newest, idle) and B (older, pending), the loop returns
        // B.
        String idle = "";
        synchronized (DraftStore.class) {
            JSONArray resumable = DialogueDrafts.resumable(d, panel, request);
            for (int i = 0; i < resumable.length(); i++) {
                String k = resumable.getJSONObject(i).getString("key");
                JSONObject value = d.cached(k);
                // A draft waiting for a reopen, a draft with a cancellation in flight, another
                // operation, or a different form_token never matches.
                if (value.optBoolean("reopen_required") || value.has("cancel_pending")
                        || !"material_transfer".equals(value.optString("operation_code"))
                        || !dialogue.optString("form_token").equals(
                                value.optString("form_token"))) continue;
                if (value.has("pending")) return k;
                if (idle.isEmpty()) idle = k;
            }
            return idle;
        }
    }

    /**
     * Value type for a report-correction position, made of the form token and the step name.
     * equals and hashCode cover both fields, so matchingCorrectionInput can compare an expected
     * step with one derived from a stored response.
     */
    record CorrectionStep(String token, String step) {
        /**
         * Only the "materials" and "volumes" steps count as text steps. For "usage" and "confirm",
         * matchingCorrectionInput also requires a pending deferred correction on the draft.
         */
        boolean acceptsText() {
            return "materials".equals(step) || "volumes".equals(step);
        }
    }

    /**
     * Reads the current correction step from a response. It returns null when the request is not
     * positive or the response has an input block or a dialogue object. It also returns null
     * unless report_correction has integral version 1 and request_id equal to request, the token
     * is exactly 32 lowercase hex characters, the step is one of the four names, and the last
     * message has a positive integral id for the same request. Example: a token written in
     * uppercase hex fails.
     */
    static CorrectionStep correctionStep(JSONObject response, long request) {
        if (request <= 0 || response == null || inputBlock(response) != null
                || response.optJSONObject("dialogue") != null) return null;
        JSONObject value = response.optJSONObject("report_correction");
        if (DialogueDrafts.integerField(value, "version") != 1
                || DialogueDrafts.integerField(value, "request_id") != request) return null;
        String token = value.optString("form_token");
        String step = value.optString("step");
        if (!token.matches("[a-f0-9]{32}")
                || !List.of("usage", "materials", "volumes", "confirm").contains(step)) {
            return null;
        }
        JSONArray messages = response.optJSONArray("messages");
        // For an empty array the index is -1, for which optJSONObject returns null. integerField
        // then gives -1 and the id check fails.
        JSONObject message = messages == null ? null
                : messages.optJSONObject(messages.length() - 1);
        if (DialogueDrafts.integerField(message, "id") <= 0
                || DialogueDrafts.integerField(message, "request_id") != request) return null;
        return new CorrectionStep(token, step);
    }

    /**
     * Confirms that the response's correction step is "usage" or "materials", that its last
     * message has the given id, and that one of its actions has buttonIndex as index and exactly
     * the deferral label. messages is not null here, because correctionStep only returns non-null
     * after finding a last message.
     */
    private static CorrectionStep deferredCorrectionAction(JSONObject response, long request,
                                                           long messageId, int buttonIndex) {
        CorrectionStep step = DialogueDrafts.correctionStep(response, request);
        if (step == null || !step.step().equals("usage") && !step.step().equals("materials"))
            return null;
        JSONArray messages = response.optJSONArray("messages");
        JSONObject message = messages.optJSONObject(messages.length() - 1);
        JSONArray actions = message.optJSONArray("actions");
        if (DialogueDrafts.integerField(message, "id") != messageId || buttonIndex < 0
                || actions == null) return null;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (DialogueDrafts.integerField(action, "index") == buttonIndex
                    && "Уточнить материалы позже".equals(action.optString("label"))) {
                return step;
            }
        }
        return null;
    }

    /**
     * True when the draft's pending entry points at the deferral button of its stored response. A
     * missing button_index defaults to -1, which deferredCorrectionAction rejects.
     */
    static boolean pendingDeferredCorrection(JSONObject value) {
        JSONObject pending = value.optJSONObject("pending");
        return pending != null && DialogueDrafts.deferredCorrectionAction(
                value.optJSONObject("response"), value.optLong("request_id"),
                DialogueDrafts.integerField(pending, "message_id"),
                pending.optInt("button_index", -1)) != null;
    }

    /**
     * Records a press of the deferral button. It throws unless the stored response still offers
     * that button and the draft is not waiting for a reopen. A second call for the same message
     * and button returns the existing entry with the same operation_key. A call for a different
     * message or button throws.
     */
    JSONObject prepareDeferredCorrection(long messageId, int buttonIndex) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            JSONObject pending = value.optJSONObject("pending");
            CorrectionStep expected = DialogueDrafts.deferredCorrectionAction(
                    value.optJSONObject("response"), value.optLong("request_id"),
                    messageId, buttonIndex);
            if (expected == null || value.optBoolean("reopen_required")) {
                throw new IllegalStateException("Откройте актуальное дополнение из карточки заявки");
            }
            if (pending == null) {
                JSONObject created = new JSONObject()
                        .put("operation_key", UUID.randomUUID().toString())
                        .put("message_id", messageId).put("button_index", buttonIndex);
                // Only the "materials" step sends the typed list with the deferral, trimmed and
                // left out when empty.
                if (expected.step().equals("materials")) {
                    String text = value.optString("text").trim();
                    // codePointCount counts a surrogate pair as one character. A draft of 2000
                    // emoji therefore passes, while 2001 plain letters fail. The throw happens
                    // before anything is written, so the text stays in the record.
                    if (text.codePointCount(0, text.length()) > 2000) {
                        throw new IllegalStateException("Сократите перечень материалов до " +
                                "2000 символов. Текст сохранён.");
                    }
                    if (!text.isEmpty()) created.put("text", text);
                }
                value.put("pending", created);
                disk.cache(key, value);
                // The caller gets a separate object parsed from the JSON text, not the one placed
                // in the record.
                return new JSONObject(created.toString());
            }
            // An existing pending entry for another message or button blocks a new press until
            // that send is settled.
            if (DialogueDrafts.integerField(pending, "message_id") != messageId
                    || DialogueDrafts.integerField(pending, "button_index") != buttonIndex) {
                throw new IllegalStateException("Сначала проверьте прежнюю отправку");
            }
            return new JSONObject(pending.toString());
        }
    }

    /**
     * Finds the newest resumable draft whose stored response sits at the same token and step as
     * expected. It skips drafts waiting for a reopen or holding a cancellation. For non-text steps
     * it also requires a pending deferred correction. Returns "" for a null expected step or no
     * match.
     */
    static String matchingCorrectionInput(DraftStore d, String panel, long request,
                                          CorrectionStep expected) throws Exception {
        if (expected == null) return "";
        synchronized (DraftStore.class) {
            JSONArray resumable = DialogueDrafts.resumable(d, panel, request);
            for (int i = 0; i < resumable.length(); i++) {
                String k = resumable.getJSONObject(i).getString("key");
                JSONObject value = d.cached(k);
                if (!value.optBoolean("reopen_required") && !value.has("cancel_pending")
                        && (expected.acceptsText() || pendingDeferredCorrection(value))
                        && expected.equals(
                        correctionStep(value.optJSONObject("response"), request))) return k;
            }
            return "";
        }
    }

    /**
     * Returns the response's input_block only when its message is a non-blank String and its code
     * is one of the two saved-input codes, and null otherwise. Other methods treat a non-null
     * result as the server blocking normal input.
     */
    static JSONObject inputBlock(JSONObject response) {
        JSONObject value = response == null ? null : response.optJSONObject("input_block");
        if (value == null || !(value.opt("message") instanceof String text)
                || text.isBlank()) return null;
        String code = value.optString("code");
        return "saved_input_blocks_action".equals(code)
                || "saved_input_cancelled".equals(code) ? value : null;
    }
    /**
     * Math.max turns the -1 that integerField gives for a missing field, and any negative id, into
     * 0. Example: an absent active_request_id gives 0.
     */
    static long activeInputRequest(JSONObject block) {
        return Math.max(0, DialogueDrafts.integerField(block, "active_request_id"));
    }

    /**
     * Gives -1 for a null object, a missing field, or a value that is not an Integer or Long, such
     * as the string "7" or the double 7.0. Callers treat -1 as absent, so a stored -1 cannot be
     * told apart from a missing value.
     */
    private static long integerField(JSONObject object, String name) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof Integer || value instanceof Long
                ? ((Number) value).longValue() : -1;
    }

    /**
     * Returns the last message when it is a workflow dialogue step for this request. That requires
     * a positive request, a response with no input block, dialogue or review_decision, a last
     * message with a matching request_id and positive id, and one of the five known step names.
     * Otherwise it returns null.
     */
    static JSONObject workflowMessage(JSONObject response, long request) {
        if (request <= 0 || response == null || inputBlock(response) != null
                || response.optJSONObject("dialogue") != null
                || response.optJSONObject("review_decision") != null) return null;
        JSONArray messages = response.optJSONArray("messages");
        JSONObject message = messages == null ? null
                : messages.optJSONObject(messages.length() - 1);
        return DialogueDrafts.integerField(message, "request_id") != request
                || DialogueDrafts.integerField(message, "id") <= 0 ? null : switch (message.optString(
                        "workflow_dialogue_step")) {
                    case "answer", "confirm", "applied", "cancelled", "stale" -> message;
                    default -> null;
                };
    }

    /**
     * Returns the last message when it carries a riser dialogue for this request: a matching
     * positive request, a positive flow id, a Boolean text-input flag and a non-blank step. The &&
     * chain stops at the request check when message is null, so message.opt is never reached on
     * null.
     */
    private static JSONObject riserMessage(JSONObject response, long request) {
        JSONArray messages = response == null ? null : response.optJSONArray("messages");
        JSONObject message = messages == null ? null
                : messages.optJSONObject(messages.length() - 1);
        return request > 0 && DialogueDrafts.integerField(message, "request_id") == request
                && DialogueDrafts.integerField(message, "riser_dialogue_flow_id") > 0
                && message.opt("riser_dialogue_text_input") instanceof Boolean
                && !message.optString("riser_dialogue_step").isBlank() ? message : null;
    }
    /**
     * Records a button press on a workflow message. An existing pending entry is returned
     * unchanged if it names the same message and button, and otherwise throws. This check comes
     * before validation, so a retry still gets the same operation_key.
     */
    JSONObject prepareWorkflowChoice(long messageId, int buttonIndex) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            JSONObject pending = value.optJSONObject("pending");
            if (pending != null) {
                if (DialogueDrafts.integerField(pending, "button_index") != buttonIndex
                        || DialogueDrafts.integerField(pending, "message_id") != messageId) {
                    throw new IllegalStateException("Сначала проверьте прежнюю отправку");
                }
                return new JSONObject(pending.toString());
            }
            JSONObject workflow = DialogueDrafts.workflowMessage(
                    value.optJSONObject("response"), value.optLong("request_id"));
            // With no workflow message the step is "", which fails the answer/confirm test in the
            // next condition.
            String step = workflow == null ? "" : workflow.optString("workflow_dialogue_step");
            // A finished workflow, a pending reopen, a step other than answer or confirm, an id
            // other than messageId, or a negative button all throw before anything is stored.
            if (!value.optString("workflow_finished").isEmpty()
                    || value.optBoolean("reopen_required")
                    || !step.equals("answer") && !step.equals("confirm")
                    || DialogueDrafts.integerField(workflow, "id") != messageId
                    || buttonIndex < 0) {
                throw new IllegalStateException("Откройте актуальную форму из карточки заявки");
            }
            JSONArray actions = workflow.optJSONArray("actions");
            boolean known = false;
            // The button must still be one of the message's actions. An index that is absent from
            // the list throws below.
            for (int i = 0; actions != null && i < actions.length(); i++) {
                if (DialogueDrafts.integerField(
                        actions.optJSONObject(i), "index") == buttonIndex) known = true;
            }
            if (!known) throw new IllegalStateException("Действие больше недоступно");
            JSONObject created = new JSONObject()
                    .put("operation_key", UUID.randomUUID().toString())
                    .put("message_id", messageId).put("button_index", buttonIndex);
            value.put("pending", created);
            disk.cache(key, value);
            return new JSONObject(created.toString());
        }
    }
    /**
     * Returns the label of the cancel button named by a blocking input block. It requires the
     * saved_input_blocks_action code, a positive message_id and a button_index from 0 to
     * Integer.MAX_VALUE. It then searches every message with that id for an action with that
     * index. If two actions match, it returns "", because the target is ambiguous.
     */
    static String cancellationLabel(JSONObject response) {
        JSONObject block = DialogueDrafts.inputBlock(response);
        JSONObject cancel = block == null ? null : block.optJSONObject("cancel");
        if (cancel == null
                || !"saved_input_blocks_action".equals(block.optString("code"))) return "";
        long messageId = DialogueDrafts.integerField(cancel, "message_id");
        long buttonIndex = DialogueDrafts.integerField(cancel, "button_index");
        // Keeping button_index within int range lets prepareCancellation read it with getInt.
        if (messageId <= 0 || buttonIndex < 0
                || buttonIndex > Integer.MAX_VALUE) return "";
        JSONArray messages = response.optJSONArray("messages");
        if (messages == null) return "";
        String label = "";
        boolean found = false;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            JSONArray actions = DialogueDrafts.integerField(message, "id") == messageId
                    ? message.optJSONArray("actions") : null;
            for (int j = 0; actions != null && j < actions.length(); j++) {
                JSONObject action = actions.optJSONObject(j);
                if (DialogueDrafts.integerField(action, "index") != buttonIndex) continue;
                // Reached on the second match, which makes the result "" no matter what the first
                // label was.
                if (found) return "";
                label = action.optString("label");
                found = true;
            }
        }
        return label;
    }
    /**
     * Records a press of the cancel button from the stored blocking response. An existing
     * cancel_pending entry is returned as is. It throws while a normal send is pending or when no
     * single labelled cancel button exists.
     */
    JSONObject prepareCancellation() throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            JSONObject cancel = value.optJSONObject("cancel_pending");
            if (cancel != null) return new JSONObject(cancel.toString());
            JSONObject response = value.optJSONObject("response");
            if (value.has("pending")
                    || DialogueDrafts.cancellationLabel(response).isBlank()) {
                throw new IllegalStateException("Откройте актуальную форму отмены");
            }
            // block and its cancel object are non-null here, because cancellationLabel only
            // returns a non-blank label after finding both.
            JSONObject block = DialogueDrafts.inputBlock(response);
            JSONObject action = block.getJSONObject("cancel");
            JSONObject created = new JSONObject()
                    .put("operation_key", UUID.randomUUID().toString())
                    .put("message_id", action.getLong("message_id"))
                    .put("button_index", action.getInt("button_index"));
            value.put("cancel_pending", created);
            disk.cache(key, value);
            return new JSONObject(created.toString());
        }
    }
    /**
     * Accepts a reply to the cancellation only when cancel_pending holds the same non-blank
     * operation_key. The reply must also still carry an input block, and that block must no longer
     * offer a cancel object. On success it drops cancel_pending, stores the reply and returns
     * true.
     */
    boolean receiveCancellation(JSONObject response, String operationKey) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            JSONObject pending = value.optJSONObject("cancel_pending");
            JSONObject incoming = DialogueDrafts.inputBlock(response);
            if (pending == null || operationKey.isBlank()
                    || !pending.optString("operation_key").equals(operationKey)
                    || incoming == null || incoming.has("cancel")) return false;
            // A positive active request in the reply must equal the one in the stored block.
            // Example: with 12 stored, a reply with 0 passes, and a reply with 13 is refused.
            long expectedRequest =
                    DialogueDrafts.activeInputRequest(DialogueDrafts.inputBlock(
                            value.optJSONObject("response")));
            long incomingRequest = DialogueDrafts.activeInputRequest(incoming);
            if (incomingRequest > 0 && incomingRequest != expectedRequest) return false;
            value.remove("cancel_pending");
            value.put("response", response);
            disk.cache(key, value);
            return true;
        }
    }
    /**
     * Reads the record fresh on every call.
     */
    JSONObject load() throws Exception { return disk.cached(key); }
    /**
     * Returns the key of the newest resumable draft for this entry that awaits a comment
     * confirmation, or "". It takes no lock.
     */
    static String pendingCommentKey(DraftStore d, String panel, long request, String entry)
            throws Exception {
        JSONArray resumable = DialogueDrafts.resumable(d, panel, request);
        for (int i = 0; i < resumable.length(); i++) {
            JSONObject item = resumable.getJSONObject(i);
            if (item.optBoolean("pending_comment_confirmation")
                    && entry.equals(item.optString("entry"))) return item.getString("key");
        }
        return "";
    }

    /**
     * Fills an empty staff draft with the comment text already submitted. Both the draft's entry
     * kind and the editor kind opened by the report must be STAFF, and the draft must have no
     * text, response or pending send. The prefilled_report_comment flag makes
     * prepareCommentConfirmation check the confirmation against the stored response.
     */
    void prefillSubmittedComment(String submitted, JSONObject report) throws Exception {
        if (submitted.isBlank()) return;
        synchronized (DraftStore.class) {
            JSONObject value = load();
            RequestCommentDialogue.Kind entry =
                    RequestCommentDialogue.entryKind(value.optString("entry"));
            // The two != tests together require both kinds to equal STAFF.
            if (entry != RequestCommentDialogue.Kind.STAFF
                    || entry != RequestCommentDialogue.openedEditorKind(
                            report, value.optLong("request_id"))
                    || !value.optString("text").isEmpty()
                    || value.has("response") || value.has("pending")) return;
            value.put("text", submitted).put("prefilled_report_comment", true);
            disk.cache(key, value);
        }
    }

    /**
     * Moves the text of a closed comment draft (source) into this draft, recording source as
     * restored_comment_source. This draft must be empty, have no response or pending send, and
     * have an entry kind equal to the editor kind that response opens for the request.
     */
    void recoverClosedComment(String source, JSONObject response) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject current = load();
            long request = current.optLong("request_id");
            DialogueDrafts closed = restore(disk, source, current.optString("panel"), request);
            RequestCommentDialogue.Kind entry =
                    RequestCommentDialogue.entryKind(current.optString("entry"));
            if (closed == null || entry == null
                    || entry != RequestCommentDialogue.openedEditorKind(response, request)
                    || !current.optString("text").isEmpty()
                    || current.has("response") || current.has("pending")) return;
            JSONObject closedText = closed.load();
            String restored = closedText.optString("text");
            // The closed draft must have closed this same entry kind, have no pending send, not be
            // recovered yet, and hold non-blank text. No other draft may already await a
            // confirmation restored from it.
            if (!entry.name().equals(closedText.optString("closed_comment_input"))
                    || closedText.has("pending")
                    || closedText.optBoolean("closed_comment_recovered")
                    || restored.isBlank() || !closed.pendingRecoveryTarget().isEmpty()) return;
            current.put("text", restored).put("restored_comment_source", source);
            disk.cache(key, current);
        }
    }

    /**
     * For a closed comment draft, finds the newest indexed draft that restored its text from this
     * key and awaits a comment confirmation for the same panel and request. Returns "" when none
     * exists. Java monitors are reentrant, so callers already holding the class lock can call it.
     */
    String pendingRecoveryTarget() throws Exception {
        synchronized (DraftStore.class) {
            JSONObject current = load();
            if (!current.has("closed_comment_input")) return "";
            String panel = current.optString("panel");
            long request = current.optLong("request_id");
            JSONArray saved = disk.cached(INDEX).optJSONArray("keys");
            if (saved == null) return "";
            for (int i = saved.length() - 1; i >= 0; i--) {
                String source = saved.getString(i);
                JSONObject candidate = disk.cached(source);
                if (candidate.has("pending_comment_confirmation")
                        && key.equals(candidate.optString("restored_comment_source"))
                        && panel.equals(candidate.optString("panel"))
                        && request == candidate.optLong("request_id")) return source;
            }
            return "";
        }
    }

    /**
     * Builds the confirmation entry from the caller's operation key, message and button. A draft
     * that was neither restored nor prefilled gets the entry back without storing it. Other drafts
     * must match the confirmation offered by their stored response, and the entry is then stored
     * so receive can settle it.
     */
    JSONObject prepareCommentConfirmation(
            String operationKey, long messageId, int buttonIndex) throws Exception {
        JSONObject created = new JSONObject()
                .put("operation_key", operationKey).put("message_id", messageId)
                .put("button_index", buttonIndex);
        synchronized (DraftStore.class) {
            JSONObject current = load();
            String restoredSource = current.optString("restored_comment_source");
            if (restoredSource.isEmpty()
                    && !current.optBoolean("prefilled_report_comment")) return created;
            String panel = current.optString("panel");
            long request = current.optLong("request_id");
            if (!RequestCommentDialogue.matchesConfirmation(current.optJSONObject("response"),
                    request, panel, created)) {
                throw new IllegalStateException("Откройте сохранённую отправку комментария");
            }
            JSONObject pending = current.optJSONObject("pending_comment_confirmation");
            // A repeat with the same three values returns the stored entry, and any other values
            // throw.
            if (pending != null) {
                if (!pending.optString("operation_key").equals(operationKey)
                        || pending.optLong("message_id") != messageId
                        || pending.optInt("button_index", -1) != buttonIndex) {
                    throw new IllegalStateException("Откройте прежнюю отправку комментария");
                }
                return new JSONObject(pending.toString());
            }
            // The source must still be a draft for this panel and request, not already recovered,
            // and not claimed by another draft's confirmation. This draft has no confirmation
            // stored yet, so it cannot be the one found.
            if (!restoredSource.isEmpty()) {
                DialogueDrafts restored =
                        DialogueDrafts.restore(disk, restoredSource, panel, request);
                if (restored == null
                        || restored.load().optBoolean("closed_comment_recovered")
                        || !restored.pendingRecoveryTarget().isEmpty()) {
                    throw new IllegalStateException("Откройте сохранённую отправку комментария в карточке");
                }
            }
            current.put("pending_comment_confirmation", created);
            disk.cache(key, current);
            return new JSONObject(created.toString());
        }
    }

    /**
     * Runs inside receive's lock after a comment ends. It marks the closed source draft as
     * recovered only if the server confirms text equal to this draft's trimmed text. The source
     * must also still hold closed_comment_input, have no pending send, and hold exactly the same
     * untrimmed text. Once marked, resumable drops the source.
     */
    private void markRecoveredCommentSaved(JSONObject current, JSONObject response,
                                           String operationKey) throws Exception {
        String restoredSource = current.optString("restored_comment_source");
        if (restoredSource.isEmpty()) return;
        String panel = current.optString("panel");
        long request = current.optLong("request_id");
        String submitted = RequestCommentDialogue.confirmedText(response,
                current.optJSONObject("response"), request, panel, operationKey);
        String local = current.optString("text");
        if (submitted == null || !submitted.equals(local.trim())) return;
        DialogueDrafts restored = DialogueDrafts.restore(disk, restoredSource, panel, request);
        if (restored == null) return;
        JSONObject closed = restored.load();
        if (!closed.has("closed_comment_input") || closed.has("pending")
                || !local.equals(closed.optString("text"))) return;
        closed.put("closed_comment_recovered", true);
        disk.cache(restoredSource, closed);
    }
    /**
     * Silently ignores edits while a send is pending, after apply, while waiting for a reopen,
     * after the workflow finished, or while the stored response blocks input.
     */
    void edit(String text) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            if (value.has("pending") || value.optBoolean("applied")
                    || value.optBoolean("reopen_required")
                    || !value.optString("workflow_finished").isEmpty()
                    || DialogueDrafts.inputBlock(value.optJSONObject("response")) != null) return;
            // A stored input error is cleared only when the text actually changes. Retyping the
            // same value keeps the error shown.
            if (!value.optString("text").equals(text)) value.remove("input_error");
            value.put("text", text);
            disk.cache(key, value);
        }
    }

    /**
     * Records a free-text send and returns its entry with a new operation_key. An existing pending
     * entry is returned unchanged without rechecking messageId. A new entry needs input the server
     * did not block, a workflow "answer" step whose id equals messageId when a workflow message is
     * stored, and non-empty trimmed text.
     */
    JSONObject prepare(long messageId) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            if (value.optBoolean("applied") || value.optBoolean("reopen_required")
                    || !value.optString("workflow_finished").isEmpty()) {
                throw new IllegalStateException("Откройте актуальную форму из карточки заявки");
            }
            JSONObject pending = value.optJSONObject("pending");
            JSONObject response = value.optJSONObject("response");
            JSONObject workflow =
                    DialogueDrafts.workflowMessage(response, value.optLong("request_id"));
            if (pending == null && (DialogueDrafts.inputBlock(response) != null
                    || workflow != null
                    && (!"answer".equals(workflow.optString("workflow_dialogue_step"))
                    || DialogueDrafts.integerField(workflow, "id") != messageId))) {
                throw new IllegalStateException("Сервер не открыл форму ввода");
            }
            if (pending == null) {
                String text = value.optString("text").trim();
                if (text.isEmpty()) throw new IllegalStateException("Укажите значение или уточнение");
                pending = new JSONObject().put("operation_key", UUID.randomUUID().toString())
                        .put("message_id", messageId).put("text", text);
                value.put("pending", pending);
                disk.cache(key, value);
            }
            return new JSONObject(pending.toString());
        }
    }

    /**
     * Applies an error for the send with operationKey. It either turns the failure into an
     * editable input error, a stale workflow, or a state waiting for a reopen, or it leaves the
     * record untouched.
     */
    void failure(ApiClient.Error error, String operationKey) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            JSONObject pending = value.optJSONObject("pending");
            // A too-short review comment that the server says was not applied, for this draft's
            // positive request and pending key, while the stored review decision still awaits
            // input. In that case the pending entry is dropped and the message is stored as
            // input_error, so the text can be edited and sent again.
            if (error.status == 422
                    && "review_comment_too_short".equals(error.code)
                    && Boolean.FALSE.equals(error.applied)
                    && pending != null
                    && pending.optString("operation_key").equals(operationKey)
                    && error.requestId > 0
                    && error.requestId == value.optLong("request_id")) {
                JSONObject response = value.optJSONObject("response");
                JSONObject decision =
                        response == null ? null : response.optJSONObject("review_decision");
                if (decision != null && decision.optLong("request_id") == error.requestId
                        && "awaiting_input".equals(decision.optString("state"))) {
                    value.remove("pending");
                    value.put("input_error", error.getMessage());
                    disk.cache(key, value);
                    return;
                }
            }
            // Apart from that case, only errors marked applied == false for the pending key change
            // the record. The error's requestId must be 0 or this draft's request.
            if (!Boolean.FALSE.equals(error.applied) || pending == null
                    || operationKey.isBlank()
                    || !operationKey.equals(pending.optString("operation_key"))
                    || error.requestId != 0 && error.requestId != value.optLong("request_id")) {
                return;
            }
            // The two workflow codes map to fixed messages, and any other code maps to "".
            String workflowFailure = switch (error.code == null ? "" : error.code) {
                case "workflow_dialogue_panel_changed" ->
                        "Рабочая панель изменилась. Действие не выполнено.";
                case "workflow_dialogue_scope_changed" ->
                        "Заявка стала недоступна. Действие не выполнено.";
                default -> "";
            };
            // A 409 with no request id and a known workflow code ends a workflow draft as "stale".
            // edit and prepare then refuse it, and resumable reports stale_workflow_reply.
            if (error.status == 409 && error.requestId == 0 && !workflowFailure.isBlank()
                    && DialogueDrafts.workflowMessage(
                            value.optJSONObject("response"),
                            value.optLong("request_id")) != null) {
                value.remove("pending");
                value.put("workflow_finished", "stale")
                        .put("workflow_failure", workflowFailure);
                disk.cache(key, value);
                return;
            }
            // All three codes are 409 refusals and go straight to the reopen state.
            // saved_input_source_changed is among them, so sameFormRecovery below always implies
            // stale.
            boolean stale = error.status == 409
                    && ("review_input_changed".equals(error.code)
                    || "saved_input_source_changed".equals(error.code)
                    || "riser_dialogue_stale".equals(error.code));
            // Material form errors count only when the server also asks for recovery
            // "reopen_material_form".
            boolean reopenable = (error.status == 400 || error.status == 403
                    || error.status == 409) && ("mobile_material_form_changed".equals(error.code)
                    || "mobile_material_form_forbidden".equals(error.code))
                    && "reopen_material_form".equals(error.recovery);
            String opCode = value.optString("operation_code");
            // Besides drafts already tagged material_transfer, an untagged draft counts when the
            // 409 form change names its own positive request.
            boolean material = "material_transfer".equals(opCode)
                    || opCode.isEmpty() && error.status == 409
                    && error.requestId > 0
                    && error.requestId == value.optLong("request_id")
                    && "mobile_material_form_changed".equals(error.code);
            boolean sameFormRecovery = error.status == 409
                    && "saved_input_source_changed".equals(error.code)
                    && "reopen_same_material_form".equals(error.recovery)
                    && "material_transfer".equals(opCode) && error.requestId > 0
                    && error.requestId == value.optLong("request_id");
            // An untagged draft refused with no request id is treated as a refused input, not a
            // material one.
            boolean unknownMaterialRefusal = opCode.isEmpty() && error.requestId == 0
                    && (error.status == 403 || error.status == 409);
            // Example: a 409 mobile_material_form_changed with recovery reopen_material_form on an
            // untagged draft for request 7, with requestId 7. Then stale is false and reopenable
            // and material are true, so the draft is tagged material_transfer and
            // needsMaterialReopen then returns true.
            if (stale || reopenable && (material || unknownMaterialRefusal)) {
                if (sameFormRecovery) {
                    value.put("material_recovery_same_form", true);
                } else if (stale || !material) {
                    value.put("confirmed_input_refusal", true);
                } else {
                    // Marks the draft as material input so needsMaterialReopen can pick it up.
                    value.put("operation_code", "material_transfer");
                }
                // The refused pending entry is kept as failed_attempt. reopenMaterial compares its
                // message_id with the reopened form's message.
                value.put("failed_attempt", pending).put("reopen_required", true)
                        .put("failure_message", error.getMessage())
                        .put("failure_code", error.code);
                value.remove("pending");
                disk.cache(key, value);
            }
        }
    }

    /**
     * True for a material_transfer draft with a positive request that waits for a reopen, has no
     * pending send, is neither applied nor obsolete, and failed with a changed form or same-form
     * recovery.
     */
    static boolean needsMaterialReopen(JSONObject value) {
        return value.optBoolean("reopen_required") && !value.has("pending")
                && !value.optBoolean("applied") && !value.optBoolean("obsolete_material_input")
                && value.optLong("request_id") > 0
                && "material_transfer".equals(value.optString("operation_code"))
                && ("mobile_material_form_changed".equals(value.optString("failure_code"))
                        || value.optBoolean("material_recovery_same_form"));
    }

    /**
     * Retires a material draft by setting obsolete and reopen_required, which excludes it from
     * needsMaterialReopen. Drafts with a pending send, applied, already obsolete, refused, or not
     * material are left alone.
     */
    void markMaterialInputObsolete() throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            if (value.has("pending") || value.optBoolean("applied")
                    || value.optBoolean("obsolete_material_input")
                    || value.optBoolean("confirmed_input_refusal")
                    || !"material_transfer".equals(value.optString("operation_code"))) return;
            value.put("obsolete_material_input", true).put("reopen_required", true);
            disk.cache(key, value);
        }
    }

    /**
     * Marks each resumable draft for the panel and request as obsolete. The list is read once
     * without the lock, and each draft then takes the lock on its own.
     */
    static void archiveMaterialInputs(DraftStore d, String panel, long request)
            throws Exception {
        JSONArray resumable = DialogueDrafts.resumable(d, panel, request);
        for (int i = 0; i < resumable.length(); i++) {
            DialogueDrafts draft =
                    DialogueDrafts.restore(d, resumable.getJSONObject(i).getString("key"),
                            panel, request);
            if (draft != null) draft.markMaterialInputObsolete();
        }
    }

    /**
     * Reattaches a draft waiting for a reopen to a freshly opened material form. The response must
     * hold a version-1 material_transfer dialogue awaiting text for the same request, with a
     * non-blank token. Its last message must have a positive id for that request. On success it
     * clears the failure fields and stores the new token and response.
     */
    boolean reopenMaterial(JSONObject response) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            JSONObject dialogue = response.optJSONObject("dialogue");
            if (!DialogueDrafts.needsMaterialReopen(value) || dialogue == null
                    || dialogue.optInt("version") != 1
                    || !"material_transfer".equals(dialogue.optString("operation_code"))
                    || !"awaiting_input".equals(dialogue.optString("outcome"))
                    || !Boolean.TRUE.equals(dialogue.opt("accepts_text"))
                    || dialogue.optLong("request_id") != value.optLong("request_id")) return false;
            String token = dialogue.optString("form_token");
            JSONArray messages = response.optJSONArray("messages");
            JSONObject last = messages == null ? null
                    : messages.optJSONObject(messages.length() - 1);
            long messageId = DialogueDrafts.integerField(last, "id");
            if (token.isBlank() || messageId <= 0
                    || DialogueDrafts.integerField(last, "request_id")
                            != value.optLong("request_id")) return false;
            boolean sameToken = token.equals(value.optString("form_token"));
            // Same-form recovery needs the same token and a message other than the refused one.
            // Example: refused message 40 with reply message 40 returns false, while 41 reopens. A
            // token change instead retires the draft, which the reentrant lock allows here.
            if (value.optBoolean("material_recovery_same_form")) {
                if (!sameToken) {
                    markMaterialInputObsolete();
                    return false;
                }
                long rejected = DialogueDrafts.integerField(
                        value.optJSONObject("failed_attempt"), "message_id");
                if (rejected <= 0 || messageId == rejected) return false;
            } else if (sameToken) return false;
            for (String name : new String[]{
                    "reopen_required", "failure_message", "failure_code",
                    "protocol_error", "input_error", "rejected_material_message_id",
                    "material_recovery_same_form"}) {
                value.remove(name);
            }
            value.put("form_token", token).put("response", response)
                    .put("accepts_text", true).put("outcome", "awaiting_input");
            disk.cache(key, value);
            return true;
        }
    }

    /**
     * Passes an empty key. Pending entries created here always carry a random UUID, so this
     * overload never counts as settling one.
     */
    void receive(JSONObject response) throws Exception { receive(response, ""); }

    /**
     * Merges a server response into the draft. Each branch below either returns early or adjusts
     * fields before the final write, and the order matters: later branches assume the earlier ones
     * did not apply.
     */
    void receive(JSONObject response, String operationKey) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject value = load();
            JSONObject dialogue = response.optJSONObject("dialogue");
            JSONObject pending = value.optJSONObject("pending");
            // The response settles the pending send only when the caller supplies that send's
            // operation_key.
            boolean ownedCompletion = pending != null
                    && pending.optString("operation_key").equals(operationKey);
            // Cancellations are settled only by receiveCancellation, and closed comment drafts and
            // finished workflows take no further responses.
            if (value.has("cancel_pending") || value.has("closed_comment_input")
                    || !value.optString("workflow_finished").isEmpty()) {
                return;
            }
            long request = value.optLong("request_id");
            // A deferred correction accepts only the owned reply. Moving to "volumes" or "confirm"
            // on the same token clears the pending send and text, and any other reply marks
            // protocol_error. previous is non-null because pendingDeferredCorrection already
            // required a valid stored step.
            if (DialogueDrafts.pendingDeferredCorrection(value)) {
                if (!ownedCompletion) return;
                CorrectionStep previous =
                        DialogueDrafts.correctionStep(value.optJSONObject("response"), request);
                CorrectionStep next = DialogueDrafts.correctionStep(response, request);
                if (next != null && previous.token().equals(next.token())
                        && (next.step().equals("volumes") || next.step().equals("confirm"))) {
                    value.remove("pending");
                    value.remove("protocol_error");
                    value.put("text", "").put("response", response);
                    disk.cache(key, value);
                    return;
                }
                value.put("protocol_error", true);
                disk.cache(key, value);
                return;
            }
            String entry = value.optString("entry");
            boolean acceptedClosedInput =
                    RequestCommentDialogue.closedInput(response, request, entry);
            JSONObject commentConfirmation = value.optJSONObject("pending_comment_confirmation");
            // While a comment confirmation is outstanding, only a reply with its key and without a
            // dialogue, review decision or input block is considered. A reply that neither closes,
            // refuses nor ends the comment is ignored, and the confirmation marker is kept.
            if (commentConfirmation != null) {
                if (!commentConfirmation.optString("operation_key").equals(operationKey)
                        || dialogue != null || response.optJSONObject("review_decision") != null
                        || DialogueDrafts.inputBlock(response) != null) return;
                acceptedClosedInput = acceptedClosedInput
                        || RequestCommentDialogue.confirmationRefused(response, request, entry);
                if (!acceptedClosedInput && !RequestCommentDialogue.ended(
                        response, value.optJSONObject("response"), request)) return;
                value.remove("pending_comment_confirmation");
            }
            // A blocking input reply replaces the stored response only when nothing is pending.
            // With a pending send it is dropped, and the pending entry stays.
            if (DialogueDrafts.inputBlock(response) != null) {
                if (pending == null) {
                    value.remove("protocol_error");
                    value.put("response", response);
                    disk.cache(key, value);
                }
                return;
            }
            // For untagged drafts that are not applied, a workflow message settles the send. Steps
            // other than answer and confirm end the workflow, and "applied" also clears the text.
            JSONObject workflow = DialogueDrafts.workflowMessage(response, request);
            if (workflow != null && value.optString("operation_code").isEmpty()
                    && !value.optBoolean("applied")) {
                if (pending != null && !ownedCompletion) return;
                String step = workflow.getString("workflow_dialogue_step");
                value.remove("pending");
                value.remove("protocol_error");
                if (!step.equals("answer") && !step.equals("confirm")) {
                    value.put("workflow_finished", step);
                }
                if (step.equals("applied")) value.put("text", "");
                value.put("response", response);
                disk.cache(key, value);
                return;
            }
            // With a workflow message stored and a send pending, a reply that is not a workflow
            // message is ignored.
            if (pending != null
                    && DialogueDrafts.workflowMessage(
                            value.optJSONObject("response"), request) != null) return;
            JSONObject decision = response.optJSONObject("review_decision");
            // The server closed comment input for this entry, so the draft stops taking text and
            // waits for a reopen.
            if (dialogue == null && decision == null && value.optString("operation_code").isEmpty()
                    && !value.optBoolean("applied") && (pending == null || ownedCompletion)
                    && acceptedClosedInput) {
                value.remove("pending");
                value.remove("protocol_error");
                RequestCommentDialogue.Kind closedEntry =
                        RequestCommentDialogue.entryKind(entry);
                RequestCommentDialogue.Kind pendingEntry =
                        RequestCommentDialogue.openedEditorKind(
                                value.optJSONObject("response"), request);
                // Stores the entry kind's name, or "" when the kind is unknown or the stored
                // response opened an editor of another kind. Example: entry STAFF with a stored
                // STAFF editor, or with no editor, stores "STAFF".
                value.put("closed_comment_input",
                                closedEntry == null || pendingEntry != null
                                && closedEntry != pendingEntry ? "" : closedEntry.name())
                        .put("reopen_required", true)
                        .put("response", response);
                disk.cache(key, value);
                return;
            }
            if (decision != null && "recorded".equals(decision.optString("state"))
                    && value.optString("operation_code").isEmpty()) {
                long decisionRequest = decision.optLong("request_id");
                JSONObject storedResponse = value.optJSONObject("response");
                JSONObject pendingReview = storedResponse == null ? null
                        : storedResponse.optJSONObject("review_decision");
                if (pending != null && !ownedCompletion) return;
                // A recorded decision applies the draft only if the stored response held a review
                // decision for the same positive request as the draft. Otherwise a pending send
                // makes the reply ignored, and without one the code falls through.
                if (pendingReview != null && pendingReview.optLong("request_id") == decisionRequest
                        && decisionRequest > 0
                        && decisionRequest == request) {
                    value.remove("pending");
                    value.put("text", "").put("applied", true)
                            .put("refresh_request_id", decisionRequest);
                } else if (pending != null) return;
            }
            // The material form contract requires a version-1 material_transfer dialogue for this
            // draft's positive request with a Boolean accepts_text and a non-blank token.
            boolean contract = dialogue != null && dialogue.optInt("version") == 1
                    && dialogue.opt("accepts_text") instanceof Boolean
                    && "material_transfer".equals(dialogue.optString("operation_code"))
                    && dialogue.optLong("request_id") > 0
                    && dialogue.optLong("request_id") == value.optLong("request_id")
                    && !dialogue.optString("form_token").isBlank();
            String incomingToken = dialogue == null ? "" : dialogue.optString("form_token");
            String existingToken = value.optString("form_token");
            // A draft bound to one form token rejects a dialogue with another token.
            // protocol_error is set near the end.
            if (contract && (!existingToken.isEmpty() && !existingToken.equals(incomingToken))) {
                contract = false;
            }
            if (contract && (pending == null || ownedCompletion)) {
                String outcome = dialogue.optString("outcome");
                boolean accepts = dialogue.optBoolean("accepts_text");
                // The accepted combinations are applied with accepts_text false and
                // refresh_request_id equal to the draft's request, or accepts_text true with
                // awaiting_input or rejected.
                if (outcome.equals("applied") && !accepts
                        && dialogue.optLong("refresh_request_id") == value.optLong("request_id")
                        || accepts && (outcome.equals("awaiting_input")
                        || outcome.equals("rejected"))) {
                    value.put("form_token", dialogue.getString("form_token"))
                            .put("operation_code", dialogue.getString("operation_code"))
                            .put("accepts_text", accepts).put("outcome", outcome);
                    // An owned rejection drops the pending send. It shows the last message's text
                    // when that message belongs to this request and has a positive id, and a fixed
                    // message otherwise.
                    if (outcome.equals("rejected")
                            && ownedCompletion) {
                        value.remove("pending");
                        JSONArray messages = response.optJSONArray("messages");
                        JSONObject last = messages == null ? null
                                : messages.optJSONObject(messages.length() - 1);
                        long messageId = DialogueDrafts.integerField(last, "request_id") == request
                                ? DialogueDrafts.integerField(last, "id") : -1;
                        String rejected = messageId > 0
                                ? last.optString("text") : "";
                        if (rejected.isBlank()) {
                            value.remove("rejected_material_message_id");
                            value.put("input_error",
                                    "Передача не подтверждена. Проверьте перечень материалов.");
                        } else {
                            value.put("rejected_material_message_id", messageId)
                                    .put("input_error", rejected);
                        }
                    } else if (outcome.equals("awaiting_input") || outcome.equals("applied")) {
                        value.remove("input_error");
                        value.remove("rejected_material_message_id");
                    }
                    if (outcome.equals("applied")) {
                        value.remove("pending");
                        value.put("text", "").put("applied", true)
                                .put("refresh_request_id", dialogue.getLong("refresh_request_id"));
                    }
                }
            }
            // For owned non-dialogue replies to untagged drafts, it decides whether the typed text
            // stays.
            if (ownedCompletion && dialogue == null
                    && value.optString("operation_code").isEmpty()) {
                JSONObject pendingRiser = DialogueDrafts.riserMessage(
                        value.optJSONObject("response"), request);
                // Only free-text sends from prepare carry text here, because deferred corrections
                // returned earlier.
                if (pendingRiser != null && pending.has("text")) {
                    JSONObject incomingRiser =
                            DialogueDrafts.riserMessage(response, request);
                    // A riser reply from another flow, or no riser reply, marks protocol_error and
                    // keeps the pending send.
                    if (incomingRiser == null
                            || DialogueDrafts.integerField(pendingRiser, "riser_dialogue_flow_id")
                                    != DialogueDrafts.integerField(
                                            incomingRiser, "riser_dialogue_flow_id")) {
                        value.put("protocol_error", true);
                        disk.cache(key, value);
                        return;
                    }
                    // Moving to another riser step clears the text, and staying on the same step
                    // keeps it for correction.
                    if (!pendingRiser.optString("riser_dialogue_step").equals(
                            incomingRiser.optString("riser_dialogue_step"))) value.put("text", "");
                }
                CorrectionStep previous =
                        DialogueDrafts.correctionStep(value.optJSONObject("response"), request);
                CorrectionStep next = DialogueDrafts.correctionStep(response, request);
                // Advancing a correction on the same token from materials to volumes, or from
                // volumes to confirm, clears the text typed for the previous step.
                if (previous != null && next != null && previous.token().equals(next.token())
                        && (previous.step().equals("materials")
                        && next.step().equals("volumes")
                        || previous.step().equals("volumes")
                        && next.step().equals("confirm"))) {
                    value.put("text", "");
                }
            }
            if (dialogue == null && value.optString("operation_code").isEmpty() && ownedCompletion) {
                value.remove("pending");
            }
            // A comment that ended with nothing pending marks any restored source as saved and
            // finishes this draft with empty text.
            if (dialogue == null && decision == null && pending == null
                    && value.optString("operation_code").isEmpty()
                    && RequestCommentDialogue.ended(
                            response, value.optJSONObject("response"), value.optLong("request_id"))) {
                markRecoveredCommentSaved(value, response, operationKey);
                value.put("comment_finished", true).put("text", "");
            }
            // A dialogue that failed the contract, on a draft already bound to a form token, keeps
            // the old response and flags protocol_error. Any other reply is stored and clears the
            // flag.
            if (dialogue != null && !contract && value.has("form_token")) {
                value.put("protocol_error", true);
            } else {
                value.remove("protocol_error");
                value.put("response", response);
            }
            disk.cache(key, value);
        }
    }
}
