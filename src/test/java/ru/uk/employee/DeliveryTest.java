/*
 * Runs each draft flow end to end: a Panel handler chooses a reply per request target and returns
 * null for requests it does not own, while atomics and concurrent lists let the handler thread
 * report back what it received. Most tests sign in, wrap the panel in an ApiClient, pass
 * client::post or a lambda as the transport, then check both what the delivery call returns and
 * what it left in DraftStore. A few tests call pure draft helpers with no server.
 */
package ru.uk.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mockwebserver3.MockResponse;
import mockwebserver3.SocketEffect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The draft jobs, from their classes through ApiClient to the loopback panel and back into DraftStore. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One DraftStore over the app's files, shared by every step of a test so a later send sees
     * what an earlier failed send stored.
     */
    private final DraftStore store = new DraftStore(context);
    /**
     * Two distinct 64-character values, used as state tokens for an outdated and a current offer
     * and as a confirmation token.
     */
    private static final String TOKEN_A = "a".repeat(64), TOKEN_B = "b".repeat(64);

    /**
     * Gives ApiClient.Error status 503 with message "Сервер занят", a refusal the sender can
     * retry.
     */
    private static MockResponse unavailable() { return Panel.json(503, "{\"message\":\"Сервер занят\"}"); }

    @Test public void chiefActionUploadsEachPhotoOnceAndSendsTheAction() throws Exception {
        // uploads records the operation key of each photo upload; busy makes only the first action
        // post fail.
        List<String> uploads = new CopyOnWriteArrayList<>(); AtomicBoolean busy = new AtomicBoolean(true);
        try (Panel panel = new Panel((request, body) -> {
            if (request.getTarget().equals("/panel/mobile/requests/42/chief-actions/photos")) {
                uploads.add(body.getString("operation_key"));
                // The attachment id is 100 plus the decoded photo length: photo p1 is 3 bytes, so
                // its id is 103.
                return Panel.json(200, new JSONObject().put("attachment_id", 100 + Base64.decode(body.getString("image_base64"), 0).length));
            }
            if (!request.getTarget().equals("/panel/mobile/requests/42/chief-actions")) return null;
            // getAndSet returns true once, so the first action post gets 503 and every later one
            // goes through.
            if (busy.getAndSet(false)) return unavailable();
            return Panel.json(200, new JSONObject().put("ok", true).put("action", body.getString("action"))
                    .put("operation_key", body.getString("operation_key")).put("attachment_ids", body.getJSONArray("attachment_ids")));
        })) {
            ApiClient client = new ApiClient(panel.signIn(context));
            String action = ChiefActionDrafts.EXTERNAL_WORK_REPORT, key = ChiefActionDrafts.key(42, action);
            assertTrue(ChiefActionDrafts.allowed(new JSONObject("{\"capabilities\":{\"chief_request_actions\":true}}"),
                    new JSONObject("{\"chief_actions\":{\"can_report_external_work\":true}}"), action));
            // The draft's photo must be in the "photos" store, where delivery reads it by id.
            SecureStore.open(context, "photos").write("p1", new byte[] {1, 2, 3});
            JSONObject draft = new JSONObject().put("action", action).put("external_performer", "ООО Ремонт")
                    .put("comment", "Заменили стояк").put("state_token", "s1").put("photos", new JSONArray().put(new JSONObject().put("id", "p1")));
            // Freezing fixes the operation key in a pending block on the draft; the draft is
            // cached only afterwards, so the stored record already holds it.
            JSONObject pending = ChiefActionDrafts.freeze(draft, null);
            store.cache(key, draft);
            // The refused post surfaces as ApiClient.Error with the server's 503.
            assertEquals(503, assertThrows(ApiClient.Error.class, () -> ChiefActionDelivery.send(client::post, store, key, 42, draft)).status);
            JSONObject stored = store.cached(key);
            // The upload done before the refusal is kept in the stored pending block: 100 + 3
            // bytes = 103.
            assertEquals(103, stored.getJSONObject("pending").getJSONArray("attachment_ids").getLong(0));
            // Resending from the stored record reuses that attachment id, so uploads stays at one.
            JSONObject receipt = ChiefActionDelivery.send(client::post, store, key, 42, stored);
            assertEquals(1, uploads.size());
            // The action went out under the key frozen before the first try.
            assertEquals(pending.getString("operation_key"), receipt.getString("operation_key"));
            assertTrue(store.cached(key).getBoolean("sent"));
            // Archiving with a new state token moves the sent draft to key + "-previous-" +
            // operation key and empties the live key, whose cached read is then an empty object.
            ChiefActionDrafts.archiveSubmittedExternalWork(store, key, "s2");
            assertEquals(0, store.cached(key).length());
            assertTrue(store.cached(key + "-previous-" + pending.getString("operation_key")).getBoolean("sent"));
        }
    }

    @Test public void progressUploadsPhotosUnderTheFrozenRevisionAndPostsTheMessage() throws Exception {
        try (Panel panel = new Panel((request, body) -> switch (request.getTarget()) {
            // The photo id is 7 only when the upload carries the frozen revision "rev-3",
            // otherwise 0, so the [7] checked below proves which revision was used.
            case "/panel/mobile/requests/42/work-chat/photos" -> Panel.json(200, new JSONObject()
                    .put("attachment_id", body.getString("participants_revision").equals("rev-3") ? 7 : 0));
            case "/panel/mobile/requests/42/work-chat" -> Panel.json(200, new JSONObject().put("text", body.getString("text"))
                    .put("attachment_ids", body.getJSONArray("attachment_ids")).put("operation_key", body.getString("operation_key")));
            default -> null;
        })) {
            ApiClient client = new ApiClient(panel.signIn(context));
            SecureStore.open(context, "photos").write("p2", new byte[] {9});
            // The text has spaces at both ends, and the photo already carries its own operation
            // key.
            JSONObject draft = new JSONObject().put("text", " Сняли старую трубу ")
                    .put("photos", new JSONArray().put(new JSONObject().put("id", "p2").put("operation_key", "k1")));
            ProgressDrafts.freeze(draft, "rev-3", new JSONArray().put(5));
            JSONObject message = ProgressDelivery.send(client::post, store, ProgressDrafts.key(42), 42, draft);
            // The posted text is the fixed title, a blank line, then the trimmed draft text.
            assertEquals(ProgressDrafts.TITLE + "\n\nСняли старую трубу", message.getString("text"));
            assertEquals("[7]", message.getJSONArray("attachment_ids").toString());
            // The server id of the uploaded photo is written back into the stored draft's photo
            // entry.
            assertEquals(7, store.cached(ProgressDrafts.key(42)).getJSONArray("photos").getJSONObject(0).getLong("server_id"));
        }
    }

    @Test public void returnToExecutorWhoseReplyIsLostIsSentAgainUnderTheSameKey() throws Exception {
        // offline drops the connection while the first reply is starting; keys records each
        // operation key the action endpoint receives.
        AtomicBoolean offline = new AtomicBoolean(true); List<String> keys = new CopyOnWriteArrayList<>();
        try (Panel panel = new Panel((request, body) -> {
            if (!request.getTarget().equals("/panel/mobile/requests/42/actions")) return null;
            keys.add(body.getString("operation_key"));
            // The connection closes before any reply arrives, so ApiClient throws IOException and
            // the outcome is unknown.
            if (offline.get()) return new MockResponse.Builder().onResponseStart(SocketEffect.ShutdownConnection.INSTANCE).build();
            return Panel.json(200, new JSONObject().put("ok", body.getString("action").equals("chief_return_to_executor")
                    && body.getString("reason").length() >= 5).put("request_id", 42).put("operation_key", body.getString("operation_key")));
        })) {
            ApiClient client = new ApiClient(panel.signIn(context));
            String key = ReturnExecutorDrafts.key(42);
            JSONObject draft = new JSONObject().put("comment", "Переделать примыкание");
            // Binds the draft to the offer's executor and state token; freeze below refuses a
            // draft without this step.
            ReturnExecutorDrafts.rebase(draft, new JSONObject().put("employee_id", 5).put("employee_name", "Петров").put("state_token", "t1"));
            String operation = ReturnExecutorDrafts.freeze(draft).getString("operation_key");
            store.cache(key, draft);
            // A lost reply ends as IOException, not ApiClient.Error, and the draft keeps the text
            // together with an error message.
            assertThrows(IOException.class, () -> ReturnExecutorDelivery.send(client::post, store, key, 42));
            assertEquals("Не удалось получить подтверждение сервера. Текст сохранён на телефоне", store.cached(key).getString("error"));
            offline.set(false);
            // The retry goes out under the same operation key, so the server can treat it as the
            // same action.
            assertEquals(operation, ReturnExecutorDelivery.send(client::post, store, key, 42).getString("operation_key"));
            // After a confirmed send the draft is marked sent and its error is cleared.
            assertTrue(store.cached(key).getBoolean("sent")); assertFalse(store.cached(key).has("error"));
            int posted = keys.size();
            // Sending a draft already marked sent makes no request, so the count of posts stays
            // the same.
            ReturnExecutorDelivery.send(client::post, store, key, 42);
            assertEquals(posted, keys.size());
            // Each post, the lost one and the retry, carried the one frozen key.
            for (String sent : keys) assertEquals(operation, sent);
        }
    }

    @Test public void refusedExecutorReplacementAsksForARefreshAndGoesThroughOnTheNewOffer() throws Exception {
        // The state token the server treats as current; a post that carries any other token is
        // refused.
        AtomicReference<String> current = new AtomicReference<>(TOKEN_B);
        try (Panel panel = new Panel((request, body) -> {
            if (!request.getTarget().equals("/panel/mobile/requests/42/actions")) return null;
            if (!body.getString("state_token").equals(current.get()))
                return Panel.json(409, "{\"message\":\"Исполнители изменились\",\"code\":\"state_changed\",\"applied\":false}");
            return Panel.json(200, new JSONObject().put("ok", true).put("request_id", 42).put("employee_id", body.getLong("assignee_id")));
        })) {
            ApiClient client = new ApiClient(panel.signIn(context));
            String key = ReviewExecutorReplacement.key(42);
            ReviewExecutorReplacement.Offer old = ReviewExecutorReplacement.read(offer(TOKEN_A));
            // The four raw entries, which include a repeated id 5 and an id 0, read as two
            // candidates.
            assertEquals(2, old.candidates().size());
            JSONObject draft = new JSONObject();
            ReviewExecutorReplacement.bind(draft, old);
            draft.put("assignee_id", 9).put("reason", "Нужно переложить плитку");
            ReviewExecutorReplacement.freeze(draft, old); store.cache(key, draft);
            // The outdated offer's token meets the current one, so the send is refused with 409.
            ApiClient.Error refused = assertThrows(ApiClient.Error.class, () -> ReviewExecutorReplacement.send(client::post, store, key, 42));
            assertEquals(409, refused.status);
            JSONObject stored = store.cached(key);
            // The refusal marks the draft for refresh and drops its pending block, so no resend
            // can reuse the outdated token.
            assertTrue(stored.getBoolean("needs_refresh")); assertFalse(stored.has("pending"));
            // The stored error joins the server's message with a note that the reason is kept on
            // the phone.
            assertEquals("Исполнители изменились. Причина сохранена на телефоне.", stored.getString("error"));
            ReviewExecutorReplacement.Offer fresh = ReviewExecutorReplacement.read(offer(TOKEN_B));
            ReviewExecutorReplacement.bind(stored, fresh);
            // Binding to the fresh offer drops the executor chosen under the outdated one, so the
            // user has to choose again.
            assertFalse(stored.has("assignee_id"));
            stored.put("assignee_id", 5);
            ReviewExecutorReplacement.freeze(stored, fresh); store.cache(key, stored);
            // The panel echoes assignee_id as employee_id, so 5 shows the new choice was sent.
            assertEquals(5, ReviewExecutorReplacement.send(client::post, store, key, 42).getLong("employee_id"));
            // Once the send is confirmed, nothing is left pending.
            assertFalse(ReviewExecutorReplacement.pending(store.cached(key)));
        }
    }

    private static JSONObject offer(String token) throws Exception {
        // An offer as the request detail gives it under mobile, with the candidate list that the
        // count above relies on.
        return new JSONObject().put("mobile", new JSONObject().put("review_executor_replacement", new JSONObject().put("state_token", token)
                .put("candidates", new JSONArray("[{\"id\":5,\"name\":\" Петров \"},{\"id\":5,\"name\":\"Петров П.\"},{\"id\":9,\"name\":\"Сидоров\"},{\"id\":0,\"name\":\"Никто\"}]"))));
    }

    @Test public void substitutionHintIsShownOnlyForTheSameSituationAndItsChiefChoice() throws Exception {
        // The workspace turns on daily site activation, and the detail carries a hint for reviewer
        // 3 under state token "s1".
        JSONObject workspace = new JSONObject("{\"capabilities\":{\"daily_site_panel_activation\":true}}");
        JSONObject detail = new JSONObject("{\"request\":{\"id\":42},\"mobile\":{\"state_token\":\"s1\"},\"operational\":{\"review\":{\"version\":1,"
                + "\"reviewer_employee_id\":3,\"eligible_hint\":{\"version\":1,\"eligible\":true,\"code\":\"daily_substitution_required\","
                + "\"action\":\"open_daily_site_confirmation\",\"chief_employee_id\":3,\"day\":\"2026-12-24\",\"expires_at\":\"2026-12-24T21:00:00Z\","
                + "\"reason\":\"Главный инженер в отпуске\",\"action_label\":\"Подтвердить замену\"}}}}");
        // A deputy manager who is not the chief named in the hint (employee 7) gets the hint.
        JSONObject hint = ReviewSubstitutionHints.hint(workspace, detail, "deputy_manager", 7);
        assertNotNull(hint);
        // The chief named in the hint gets none, and the executor role gets none either.
        assertNull(ReviewSubstitutionHints.hint(workspace, detail, "deputy_manager", 3));
        assertNull(ReviewSubstitutionHints.hint(workspace, detail, "executor", 7));
        // A copy of the same detail counts as the same situation; a detail with another state
        // token does not.
        assertTrue(ReviewSubstitutionHints.same(workspace, detail, new JSONObject(detail.toString()), "deputy_manager", 7));
        JSONObject moved = new JSONObject(detail.toString()); moved.getJSONObject("mobile").put("state_token", "s2");
        assertFalse(ReviewSubstitutionHints.same(workspace, detail, moved, "deputy_manager", 7));
        // The panel's choices for the hint's day, listing chief 3 as available with a confirmation
        // token.
        JSONObject panelChoices = new JSONObject().put("mode", "daily_confirmation").put("day", "2026-12-24").put("expires_at", "2026-12-25T00:00:00+03:00")
                .put("choices", new JSONArray().put(new JSONObject().put("employee_id", 3).put("available", true).put("confirmation_token", TOKEN_A)));
        // The hint's chief is found among the choices, so the choice is offered.
        assertEquals(3, ReviewSubstitutionHints.choice(hint, panelChoices).getLong("employee_id"));
        // Once that choice carries an active panel key, the choice is no longer offered.
        panelChoices.getJSONArray("choices").getJSONObject(0).put("active_panel_key", "panel-1");
        assertNull(ReviewSubstitutionHints.choice(hint, panelChoices));
    }

    @Test public void dialogueSendIsAppliedAndTheRequestRefreshed() throws Exception {
        // Replies are chosen by method and target together, so a GET and a POST to the same
        // request are told apart.
        try (Panel panel = new Panel((request, body) -> switch (request.getMethod() + " " + request.getTarget()) {
            // The form token echoes the sent operation key, and the outcome is "applied" only for
            // non-empty text, so the stored token and outcome show what was sent.
            case "POST /panel/mobile/requests/42/dialogue" -> Panel.json(200, new JSONObject().put("dialogue", new JSONObject().put("version", 1)
                    .put("accepts_text", false).put("operation_code", "material_transfer").put("request_id", 42).put("form_token", "f-" + body.getString("operation_key"))
                    .put("outcome", body.getString("text").isEmpty() ? "rejected" : "applied").put("refresh_request_id", 42)));
            case "GET /panel/mobile/requests/42" -> Panel.json(200, "{\"request\":{\"id\":42,\"status\":\"completed\"},\"mobile\":{\"actions\":[]}}");
            default -> null;
        })) {
            ApiClient client = new ApiClient(panel.signIn(context));
            // Transport and reader fix request 42 in the path, so the dialogue classes never build
            // URLs.
            DialogueDelivery.Transport transport = args -> client.post("/panel/mobile/requests/42/dialogue", args);
            DialogueDelivery.DetailReader reader = id -> client.get("/panel/mobile/requests/" + id);
            DialogueDrafts drafts = DialogueDrafts.create(store, Panel.PANEL, 42, "Передача материалов");
            drafts.edit("Кабель ВВГ 3х2,5 — 10 м");
            // The edited draft appears among the drafts that can be resumed for this panel and
            // request.
            assertEquals(drafts.key, DialogueDrafts.resumable(store, Panel.PANEL, 42).getJSONObject(0).getString("key"));
            assertNotNull(DialogueDrafts.restore(store, drafts.key, Panel.PANEL, 42));
            // The draft is not restored under another panel name.
            assertNull(DialogueDrafts.restore(store, drafts.key, "other", 42));
            JSONObject args = drafts.prepare(0);
            // Once applied, the draft clears its text, takes the returned form token and is no
            // longer resumable.
            DialogueDelivery.send(drafts, args, transport);
            JSONObject applied = drafts.load();
            assertTrue(applied.getBoolean("applied")); assertEquals("", applied.getString("text"));
            assertEquals("f-" + args.getString("operation_key"), applied.getString("form_token"));
            assertEquals(0, DialogueDrafts.resumable(store, Panel.PANEL, 42).length());
            // Refresh reads the detail under the cache key "request-detail-42", marks the draft
            // refreshed and leaves no delivery in flight.
            assertEquals("completed", DialogueDelivery.refresh(drafts, "request-detail-42", reader).getJSONObject("request").getString("status"));
            assertTrue(drafts.load().getBoolean("refreshed"));
            assertFalse(DialogueDelivery.inFlight(drafts.key));
        }
    }

    @Test public void dialogueRefusedForAChangedFormIsReopenedAndABlockedInputCancelled() throws Exception {
        try (Panel panel = new Panel((request, body) -> switch (request.getMethod() + " " + request.getTarget()) {
            // Only the reopening post (open_material_form with button 2) succeeds; a plain send
            // gets 409 with a reopen recovery. The new form token is "f-" plus the card token
            // sent.
            case "POST /panel/mobile/requests/42/dialogue" -> body.optBoolean("open_material_form") && body.getInt("button_index") == 2
                    ? Panel.json(200, new JSONObject().put("dialogue", new JSONObject().put("version", 1).put("operation_code", "material_transfer")
                            .put("outcome", "awaiting_input").put("accepts_text", true).put("request_id", 42).put("form_token", "f-" + body.getString("card_token")))
                            .put("messages", new JSONArray().put(new JSONObject().put("id", 51).put("request_id", 42))))
                    : Panel.json(409, new JSONObject().put("message", "Форма изменилась").put("code", "mobile_material_form_changed")
                            .put("recovery", "reopen_material_form").put("applied", false).put("request_id", 42));
            // The detail supplies the card token "card-1" and a material action on button 2, the
            // inputs for reopening.
            case "GET /panel/mobile/requests/42" -> Panel.json(200, "{\"request\":{\"id\":42,\"status\":\"in_progress\"},\"presentation\":{\"card_token\":\"card-1\"},"
                    + "\"mobile\":{\"actions\":[{\"kind\":\"card\",\"operation_code\":\"material_transfer\",\"button_index\":2}]}}");
            // Request 43 has an input block whose cancel names message 60, button 1.
            case "GET /panel/mobile/requests/43" -> Panel.json(200, "{\"input_block\":{\"message\":\"Сначала завершите ввод\",\"code\":\"saved_input_blocks_action\","
                    + "\"active_request_id\":43,\"cancel\":{\"message_id\":60,\"button_index\":1}},\"messages\":[{\"id\":60,\"actions\":[{\"index\":1,\"label\":\"Отменить ввод\"}]}]}");
            // Only a cancel that names message 60 is answered, with the cancelled block.
            case "POST /panel/mobile/requests/43/dialogue" -> body.getLong("message_id") == 60 ? Panel.json(200,
                    "{\"input_block\":{\"message\":\"Ввод отменён\",\"code\":\"saved_input_cancelled\",\"active_request_id\":43}}") : null;
            default -> null;
        })) {
            ApiClient client = new ApiClient(panel.signIn(context));
            DialogueDrafts drafts = DialogueDrafts.create(store, Panel.PANEL, 42, "Передача материалов");
            drafts.edit("Труба 32 мм — 2 м");
            DialogueDelivery.Transport transport42 = args -> client.post("/panel/mobile/requests/42/dialogue", args);
            ApiClient.Error refused = assertThrows(ApiClient.Error.class, () -> DialogueDelivery.send(drafts, drafts.prepare(0), transport42));
            // The refusal's code reaches the caller, and the draft is marked as needing a reopen.
            assertEquals("mobile_material_form_changed", refused.code);
            assertTrue(DialogueDrafts.needsMaterialReopen(drafts.load()));
            // Reopening reads the detail and posts with its card token; "f-card-1" below shows
            // that token was used.
            DialogueDelivery.reopenMaterial(drafts, id -> client.get("/panel/mobile/requests/" + id), transport42);
            JSONObject reopened = drafts.load();
            assertFalse(reopened.has("reopen_required")); assertEquals("f-card-1", reopened.getString("form_token"));
            // The typed text survives both the refusal and the reopen.
            assertEquals("Труба 32 мм — 2 м", reopened.getString("text"));

            DialogueDrafts blocked = DialogueDrafts.create(store, Panel.PANEL, 43, "Комментарий");
            // Storing the detail's input block makes the draft refuse a normal send until the
            // block is cancelled.
            blocked.receive(client.get("/panel/mobile/requests/43"));
            assertThrows(IllegalStateException.class, () -> blocked.prepare(0));
            JSONObject cancel = blocked.prepareCancellation();
            // The cancel clears cancel_pending and keeps the server's reply, whose block code is
            // now saved_input_cancelled.
            DialogueDelivery.cancel(blocked, cancel, args -> client.post("/panel/mobile/requests/43/dialogue", args));
            assertFalse(blocked.load().has("cancel_pending"));
            assertEquals("saved_input_cancelled", blocked.load().getJSONObject("response").getJSONObject("input_block").getString("code"));
        }
    }

    @Test public void commentDialogueIsConfirmedAndEndsOnItsReceipt() throws Exception {
        // The button label that started the comment dialogue; the confirmation key and the
        // matching both depend on it.
        String entry = "Добавить комментарий";
        // The preview card as the dialogue shows it: the header with the request number, the
        // comment text, who sees it, the deadline, and four buttons.
        JSONObject previewCard = card(new JSONObject().put("id", 70).put("request_id", 42).put("text", "Комментарий к заявке №42\n\nПроверить стояк\n\n"
                + "Увидят исполнитель и инициатор заявки.\n\nСрок выполнения: 25.12.2026 18:00 МСК.").put("actions", actions("Добавить комментарий", "Изменить текст", "Отмена", "Главное меню")));
        // Pressing button 0 on message 70, with the key derived from the entry label and the
        // preview message.
        JSONObject press = new JSONObject().put("message_id", 70).put("button_index", 0)
                .put("operation_key", RequestCommentDialogue.confirmationKey(entry, previewCard.getJSONArray("messages").getJSONObject(0)));
        assertTrue(RequestCommentDialogue.matchesConfirmation(previewCard, 42, entry, press));
        // The same press does not match a dialogue that was started from the staff entry label.
        assertFalse(RequestCommentDialogue.matchesConfirmation(previewCard, 42, "Добавить комментарий сотрудника", press));
        JSONObject receiptCard = card(new JSONObject().put("id", 71).put("request_id", 42)
                .put("text", "Комментарий добавлен. Он доступен исполнителю и инициатору в карточке заявки.").put("actions", actions("Комментарии диспетчера", "Открыть заявку")));
        // The receipt card ends the dialogue that the preview started; the preview card alone does
        // not.
        assertTrue(RequestCommentDialogue.ended(receiptCard, previewCard, 42));
        // The confirmed text is the comment part of the preview, without its header and notes.
        assertEquals("Проверить стояк", RequestCommentDialogue.confirmedText(receiptCard, previewCard, 42, entry, press.getString("operation_key")));
        assertFalse(RequestCommentDialogue.ended(previewCard, previewCard, 42));
        JSONObject expired = card(new JSONObject().put("id", 72).put("request_id", 42)
                .put("text", "Ввод комментария завершён по времени. Откройте заявку и добавьте комментарий заново.").put("actions", new JSONArray()));
        // The timeout card closes the input only for the request it names: 42, not 43.
        assertTrue(RequestCommentDialogue.closedInput(expired, 42, entry));
        assertFalse(RequestCommentDialogue.closedInput(expired, 43, entry));
        assertEquals(RequestCommentDialogue.Kind.STAFF, RequestCommentDialogue.entryKind("Добавить комментарий сотрудника"));
    }

    /**
     * Wraps one message the way the dialogue replies carry them, in a messages array.
     */
    private static JSONObject card(JSONObject message) throws Exception { return new JSONObject().put("messages", new JSONArray().put(message)); }

    private static JSONArray actions(String... labels) throws Exception {
        JSONArray actions = new JSONArray();
        // Button indexes follow the label order starting at 0, so "Добавить комментарий" is button
        // 0.
        for (int i = 0; i < labels.length; i++) actions.put(new JSONObject().put("index", i).put("label", labels[i]));
        return actions;
    }

    @Test public void materialFollowupRefusalIsConfirmedOnlyForItsOwnCodes() throws Exception {
        // Request number "А-42" is refused as superseded by a newer report; any other number gets
        // 404 not_found. Both replies say applied false.
        try (Panel panel = new Panel((request, body) -> !request.getTarget().equals(DeferredMaterials.FOLLOWUPS) ? null
                : body.getString("request_number").equals("А-42") ? Panel.json(409, new JSONObject().put("message", "Заменено новым отчётом")
                        .put("code", "material_followup_superseded").put("applied", false))
                : Panel.json(404, "{\"message\":\"Нет заявки\",\"code\":\"not_found\",\"applied\":false}"))) {
            ApiClient client = new ApiClient(panel.signIn(context));
            JSONObject followup = DeferredMaterials.newFollowup(new JSONObject().put("request_number", "А-42").put("materials_text", "Кабель"));
            // A followup with no materials usage chosen cannot be frozen.
            assertThrows(IllegalStateException.class, () -> DeferredMaterials.freezeFollowup(followup));
            followup.put("materials_usage", "used").put("materials_text", "Кабель 10 м");
            JSONObject pending = DeferredMaterials.freezeFollowup(followup);
            store.cache(DeferredMaterials.CACHE, new JSONObject().put("А-42", followup));
            // The frozen payload is copied through its text form before request_number is added,
            // so the pending object itself stays unchanged.
            ApiClient.Error superseded = assertThrows(ApiClient.Error.class, () -> client.post(DeferredMaterials.FOLLOWUPS,
                    new JSONObject(pending.toString()).put("request_number", "А-42")));
            // Only the superseded code counts as a confirmed refusal; not_found, although it also
            // says applied false, does not.
            assertTrue(DeferredMaterials.confirmedFollowupRefusal(superseded));
            ApiClient.Error missing = assertThrows(ApiClient.Error.class, () -> client.post(DeferredMaterials.FOLLOWUPS,
                    new JSONObject(pending.toString()).put("request_number", "Б-1")));
            assertFalse(DeferredMaterials.confirmedFollowupRefusal(missing));
            // A deferred preview is the review notice, a line break, then the materials text.
            assertEquals(DeferredMaterials.REVIEW_NOTICE + "\nКабель", DeferredMaterials.preview(new JSONObject().put("materials_usage", "deferred").put("materials_text", "Кабель")));
        }
    }

    @Test public void reportStatusesReachDraftsAndArchivesAndFailuresAreClassified() throws Exception {
        try (Panel panel = new Panel((request, body) -> {
            String target = request.getTarget();
            if (target.startsWith("/panel/mobile/reports/status/"))
                return Panel.json(Integer.parseInt(target.substring(target.lastIndexOf('/') + 1)), "{\"message\":\"Отчёт не принят\",\"code\":\"report_validation\"}");
            if (!target.equals("/panel/mobile/reports/statuses")) return null;
            JSONArray items = new JSONArray(), keys = body.getJSONArray("operation_keys");
            // Every operation key asked about is reported as returned.
            for (int i = 0; i < keys.length(); i++) items.put(new JSONObject().put("operation_key", keys.getString(i)).put("status", "returned"));
            return Panel.json(200, new JSONObject().put("items", items));
        })) {
            ApiClient client = new ApiClient(panel.signIn(context));
            store.cache(DraftStore.REPORT + 1, sentReport("op-1"));
            // A live draft and an archive share operation key op-1, so one status must reach both.
            store.cache(DraftStore.ARCHIVE + "old", sentReport("op-1"));
            // A draft that was never sent has no submission, so it gets no review.
            store.cache(DraftStore.REPORT + 2, new JSONObject().put("state", "draft"));
            ReportStatusSync.refresh(store, keys -> client.post("/panel/mobile/reports/statuses", new JSONObject().put("operation_keys", keys)));
            assertEquals("Возвращён", ReportDrafts.stateLabel(store.load(1)));
            assertTrue(ReportDrafts.attention(store.archive("old")));
            assertFalse(store.load(2).has("review"));

            JSONObject draft = sentReport("op-2");
            // 401 keeps the report in the checking state and marks that sign-in is needed.
            ReportDrafts.failure(draft, error(client, 401));
            assertTrue(draft.getBoolean("auth_required")); assertEquals("Проверяем отправку", ReportDrafts.stateLabel(draft));
            // 422 moves the report to needs_attention, clears the sign-in mark and keeps the
            // status. The recovery is edit_report although the reply gives no recovery field.
            ReportDrafts.failure(draft, error(client, 422));
            assertEquals("needs_attention", draft.getString("state")); assertFalse(draft.has("auth_required"));
            assertEquals(422, draft.getInt("error_status")); assertEquals("edit_report", ReportDrafts.recovery(draft));
            // 429 and 503 both put the report back in the queue with its delivery marked
            // uncertain.
            for (int status : new int[] {429, 503}) {
                ReportDrafts.failure(draft, error(client, status));
                assertEquals("queued", draft.getString("state")); assertTrue(draft.getBoolean("delivery_uncertain"));
            }
        }
    }

    private static JSONObject sentReport(String operation) throws Exception {
        // A sent report whose submission carries the given operation key, the field the status
        // sync reads.
        return new JSONObject().put("state", "sent").put("submission", new JSONObject().put("operation_key", operation));
    }

    /** The error the loopback panel gives for a status it is asked to answer with. */
    private static ApiClient.Error error(ApiClient client, int status) {
        // The status to answer with goes in the path, which the handler above parses.
        return assertThrows(ApiClient.Error.class, () -> client.post("/panel/mobile/reports/status/" + status, new JSONObject()));
    }

    @Test public void personalReportsAreReadFromThePanel() throws Exception {
        try (Panel panel = new Panel((request, body) -> {
            // The path is matched without the query, which carries the period.
            if (!request.getUrl().encodedPath().equals(PersonalReports.API)) return null;
            // The reply echoes the requested period in both the filters and the snapshot, as a
            // matching reply would.
            String from = request.getUrl().queryParameter("date_from"), to = request.getUrl().queryParameter("date_to");
            JSONObject filters = new JSONObject().put("date_from", from).put("date_to", to).put("employee_ids", new JSONArray().put(5))
                    .put("object_ids", new JSONArray()).put("category_ids", new JSONArray());
            JSONObject summary = new JSONObject();
            // Every summary counter is 2, so any count read back is 2.
            for (String counter : new String[] {"opening", "incoming", "closed", "cancelled", "remaining", "submitted", "overdue",
                    "execution_overdue", "control_overdue", "deadline_unknown"}) summary.put(counter, 2);
            return Panel.json(200, new JSONObject().put("settings", new JSONObject().put("menu_enabled", true).put("filters", filters))
                    .put("options", new JSONObject().put("employees", new JSONArray("[{\"id\":5,\"title\":\"Петров\"}]"))
                            .put("objects", new JSONArray()).put("request_types", new JSONArray()))
                    .put("snapshot", new JSONObject().put("date_from", from).put("date_to", to).put("as_of", "2026-12-24T09:00:00+03:00")
                            .put("generated_at", "2026-12-24T09:00:05+03:00").put("scope", new JSONObject().put("house_count", 12))
                            .put("summary", summary).put("notes", new JSONArray().put("Без учёта отменённых"))));
        })) {
            JSONObject reply = new ApiClient(panel.signIn(context)).get(PersonalReports.API + "?date_from=2026-12-01&date_to=2026-12-23");
            PersonalReports.Settings settings = new PersonalReports.Settings(reply.getJSONObject("settings"));
            // The reply's settings are enabled and its period is valid.
            assertTrue(settings.enabled && settings.filters.validPeriod());
            PersonalReports.Options options = new PersonalReports.Options(reply.getJSONObject("options"));
            // Employee 5 is listed among the options, so no chosen id is missing.
            assertFalse(options.hasMissing(settings.filters));
            PersonalReports.Snapshot snapshot = new PersonalReports.Snapshot(reply.getJSONObject("snapshot"), settings.filters);
            assertEquals(12, snapshot.houses()); assertEquals(2, snapshot.count("overdue"));
            // The filters come out the same through a copy and the settings JSON.
            assertEquals(settings.filters.json().toString(), PersonalReports.Settings.json(true, settings.filters.copy()).getJSONObject("filters").toString());
            // 6 is added to the first id list; no option lists it, so it now counts as missing.
            settings.filters.ids.get(0).add(6L);
            assertTrue(options.hasMissing(settings.filters));
            // An end before the start of 2026-12-01 makes the period invalid.
            settings.filters.to = "2026-11-30";
            assertFalse(settings.filters.validPeriod());
            // With the filters changed, the same snapshot is refused.
            assertThrows(org.json.JSONException.class, () -> new PersonalReports.Snapshot(reply.getJSONObject("snapshot"), settings.filters));
        }
    }

    @Test public void harmlessMistakesAreRefusedBeforeAnythingIsSent() throws Exception {
        // A reason made only of spaces is refused before anything is sent.
        assertThrows(IllegalStateException.class, () -> ReviewExecutorReplacement.validatedReason(new JSONObject().put("reason", "   ")));
        JSONObject external = new JSONObject().put("action", ChiefActionDrafts.EXTERNAL_WORK_REPORT).put("external_performer", "ИП Сидоров")
                .put("comment", "Заменили счётчик").put("state_token", "s1");
        JSONObject flags = new JSONObject().put("external_work_dispatcher_review", true).put("external_work_report_materials_required", true);
        // When both flags are on and no materials choice is made, freeze refuses with this message
        // and adds no pending block.
        assertEquals(ChiefActionDrafts.MATERIALS_CHOICE_REQUIRED,
                assertThrows(IllegalStateException.class, () -> ChiefActionDrafts.freeze(external, null, flags)).getMessage());
        assertFalse(external.has("pending"));
        external.put("materials_usage", "none");
        // Freezing succeeds once a materials choice is set.
        ChiefActionDrafts.freeze(external, null, flags);
        // A frozen draft cannot be moved to a new state token.
        assertThrows(IllegalStateException.class, () -> ChiefActionDrafts.rebase(external, "s2"));
        JSONObject access = new JSONObject().put("action", "request_access").put("comment", "Нет ключа от подвала").put("state_token", "s1").put("access_mode", "dispatcher_call");
        // A request for access is refused while the list given to freeze holds a prescription
        // entry.
        assertThrows(IllegalStateException.class, () -> ChiefActionDrafts.freeze(access, new JSONArray("[{\"code\":\"prescription\"}]")));
        assertThrows(IllegalStateException.class, () -> ProgressDrafts.messageText(new JSONObject().put("text", "  ")));
        // A two-letter comment on a draft that was never bound to an executor is refused.
        assertThrows(IllegalStateException.class, () -> ReturnExecutorDrafts.freeze(new JSONObject().put("comment", "ok")));
    }
}
