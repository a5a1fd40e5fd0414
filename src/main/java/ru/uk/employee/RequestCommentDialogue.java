/*
 * Recognises the stages of a request-comment dialogue from JSON snapshots of a chat card: the
 * entry label, the opened editor prompt, the preview with its confirm, edit and cancel buttons,
 * and the final receipt or closing message. Most checks take the card's last message, drop a
 * trailing deadline paragraph, and then compare fixed texts and an exact button layout. A
 * confirmation is bound to one preview message through a name-based UUID built from the entry
 * label, request id and message id. confirmedText compares the previous card with the current one
 * to recover the confirmed comment body.
 */
package ru.uk.employee;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class RequestCommentDialogue {
    enum Kind {STAFF, DISPATCHER}

    private static final String DUE = "Срок выполнения: [0-9]{2}\\.[0-9]{2}\\.[0-9]{4} [0-9]{2}:[0-9]{2} МСК\\.";
    private static final String DATE = "[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}";
    private static final String TIME = " [0-9]{2}:[0-9]{2} МСК";
    private static final String MAXIMUM =
            "Максимально допустимый срок: " + DATE + TIME + "\\.\n" +
                    "(?:Продление исчерпано\\. Дальше заявка остаётся на контроле просрочки\\.|" +
                    "Это предел для вашего решения о продлении, не дополнительное время для исполнителя\\.)";
    private static final String EXPIRED = "Ввод комментария завершён по времени. Откройте заявку и добавьте комментарий заново.";
    private static final String STALE = "СЕЙЧАС НУЖНО:\nОткройте нужное действие через меню.\n\n" +
            "Ответы и кнопки действуют только в последнем сообщении бота. Черновики и фотографии сохранены.";
    /**
     * Matches one whole trailing paragraph in any of three forms: a due line with an optional
     * maximum-term block, the maximum-term block alone, or a confirmed deadline with either a time
     * or the date-only note.
     */
    private static final Pattern STAFF_DEADLINES = Pattern.compile(
            DUE + "(?:\\n" + MAXIMUM + ")?|" + MAXIMUM + "|" +
                    "Подтверждённый крайний срок: " + DATE + "(?:" + TIME + "| \\(крайняя дата; время не указано\\))\\. " +
                    "Просрочка не обнуляется при доработке\\."
    );

    private RequestCommentDialogue() {}

    /**
     * The string switch throws NullPointerException on a null label, so entry arguments passed
     * here must be non-null; any other label yields null.
     */
    static Kind entryKind(String text) {
        return switch (text) {
            case "Добавить комментарий" -> Kind.DISPATCHER;
            case "Добавить комментарий сотрудника" -> Kind.STAFF;
            default -> null;
        };
    }

    /**
     * Returns null when the card carries another dialogue marker. Otherwise the last message must
     * belong to the request and offer only "Отмена" plus navigation, and the closing sentence left
     * after deadline stripping chooses the kind.
     */
    static Kind openedEditorKind(JSONObject card, long requestId) {
        if (requestId <= 0L || card == null || card.has("dialogue") || card.has("input_block")
                || card.has("review_decision") || card.has("delegated_report_request_id")) return null;
        JSONObject message = lastMessage(card);
        if (!belongsToRequest(message, requestId) || !buttons(message, "Отмена")) return null;
        String text = withoutStaffDeadlines(message);
        if (!text.startsWith("Заявка №")) return null;
        if (text.endsWith("\n\nНапишите комментарий. Его увидят сотрудники с доступом к заявке.")) return Kind.STAFF;
        return text.endsWith("\n\nНапишите комментарий. Его увидят исполнитель и инициатор заявки.")
                ? Kind.DISPATCHER : null;
    }

    /**
     * Returns "" unless submitted_at is a non-blank string. An on-behalf card prefers the employee
     * note text; without one it falls back to comment only for team reports, so on_behalf=true,
     * team_report=false and no note gives "".
     */
    static String submittedEmployeeText(JSONObject card) {
        if (card == null) return "";
        Object submittedAt = card.opt("submitted_at");
        if (!(submittedAt instanceof String) || ((String) submittedAt).isBlank()) return "";
        JSONObject note = card.optJSONObject("employee_note");
        if (card.optBoolean("on_behalf")) {
            if (note != null && note.opt("text") instanceof String && !((String) note.opt("text")).isBlank()) {
                return (String) note.opt("text");
            }
            if (!card.optBoolean("team_report")) return "";
        }
        Object text = card.opt("comment");
        return text instanceof String && !((String) text).isBlank() ? (String) text : "";
    }

    /**
     * Accepts either a timeout message tied to the request with navigation buttons only, or a
     * stale-menu message that has no request_id.
     */
    static boolean closedInput(JSONObject card, long requestId, String entry) {
        JSONObject message = lastMessage(card);
        if (requestId <= 0L || message == null || message.optLong("id") <= 0L) return false;
        if (EXPIRED.equals(withoutStaffDeadlines(message))
                && belongsToRequest(message, requestId) && buttons(message)) {
            return true;
        }
        // The stale text is compared raw, without deadline stripping, and only when the entry is a
        // known comment label.
        return entryKind(entry) != null && message.isNull("request_id") && STALE.equals(message.optString("text"))
                && (buttons(message) || buttons(message, "Открыть заявку"));
    }

    /**
     * A requestId of 0 accepts a preview for any positive request id.
     */
    static boolean preview(JSONObject message, long requestId) {
        if (!belongsToRequest(message, requestId)) return false;
        String text = withoutStaffDeadlines(message);
        return text.startsWith("Комментарий к заявке №")
                && (text.endsWith("\n\nУвидят сотрудники с доступом к заявке.")
                || text.endsWith("\n\nУвидят исполнитель и инициатор заявки."))
                && buttons(message, "Добавить комментарий", "Изменить текст", "Отмена");
    }

    /**
     * The receipt must name the preview's own request and be a different message. A null previous
     * message stops at preview, so previous.optLong is never reached on null.
     */
    static boolean ended(JSONObject card, JSONObject previousCard, long requestId) {
        JSONObject previous = lastMessage(previousCard);
        JSONObject current = lastMessage(card);
        return preview(previous, requestId)
                && receipt(current, previous.optLong("request_id"))
                && current.optLong("id") != previous.optLong("id");
    }

    /**
     * Each outcome text requires its own button set; "already added" allows only the navigation
     * buttons.
     */
    static boolean receipt(JSONObject message, long requestId) {
        if (!belongsToRequest(message, requestId)) return false;
        return switch (withoutStaffDeadlines(message)) {
            case "Комментарий добавлен. Он доступен сотрудникам с доступом к заявке." ->
                    buttons(message, "Комментарии сотрудников", "Открыть заявку");
            case "Комментарий добавлен. Он доступен исполнителю и инициатору в карточке заявки." ->
                    buttons(message, "Комментарии диспетчера", "Открыть заявку");
            case "Комментарий уже добавлен." -> buttons(message);
            case "Комментарий не добавлен." ->
                    buttons(message, "Открыть заявку");
            default -> false;
        };
    }

    /**
     * Deterministic version-3 UUID: the same entry, request id and message id always give the same
     * key, and a new preview message id gives a new key.
     */
    static String confirmationKey(String entry, JSONObject message) {
        return UUID.nameUUIDFromBytes(("request-comment-confirm\n" + entry + "\n"
                + message.optLong("request_id") + "\n" + message.optLong("id"))
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The callback must target the current preview's message id and its first button, "Добавить
     * комментарий", with a key recomputed from that preview.
     */
    static boolean matchesConfirmation(JSONObject card, long requestId, String entry, JSONObject message) {
        JSONObject current = lastMessage(card);
        return preview(current, requestId)
                && message.optLong("message_id") == current.optLong("id")
                && message.optInt("button_index", -1) == 0
                && message.optString("operation_key").equals(confirmationKey(entry, current));
    }

    static boolean confirmationRefused(JSONObject card, long requestId, String entry) {
        JSONObject message = lastMessage(card);
        if (message == null || message.optLong("id") <= 0L || entryKind(entry) == null) return false;
        String text = withoutStaffDeadlines(message);
        // A "not added" text counts as a refusal only when it is a valid receipt for this request.
        if ("Комментарий не добавлен.".equals(text)) return receipt(message, requestId);
        return "Этот ввод уже завершён. Откройте комментарий заново.".equals(text)
                && (message.isNull("request_id") || belongsToRequest(message, requestId))
                && buttons(message);
    }

    /**
     * Example: a preview text "Комментарий к заявке №5\n\nFix pipe\n\nУвидят исполнитель и
     * инициатор заявки." yields "Fix pipe", taken between the first and last blank-line
     * separators, so blank lines inside the body are kept.
     */
    static String confirmedText(JSONObject card, JSONObject previousCard, long requestId, String entry, String key) {
        // A null key throws here. A receipt saying the comment was not added yields null even
        // though ended accepts it.
        if (key.isEmpty() || !ended(card, previousCard, requestId)
                || "Комментарий не добавлен.".equals(withoutStaffDeadlines(lastMessage(card)))) return null;
        JSONObject previous = lastMessage(previousCard);
        if (!key.equals(confirmationKey(entry, previous))) return null;
        String text = withoutStaffDeadlines(previous);
        int intro = text.indexOf("\n\n");
        int warning = text.lastIndexOf("\n\n");
        // With one separator, warning equals intro. With an empty body, warning is intro + 2. Both
        // return null.
        return intro < 0 || warning <= intro + 2 ? null : text.substring(intro + 2, warning);
    }

    /**
     * requestId 0 acts as a wildcard. A missing request_id reads as 0 and is rejected.
     */
    private static boolean belongsToRequest(JSONObject message, long requestId) {
        if (message == null || message.optLong("id") <= 0L) return false;
        long actual = message.optLong("request_id");
        return actual > 0L && (requestId == 0L || actual == requestId);
    }

    /**
     * An empty array asks for index -1, which optJSONObject answers with null.
     */
    private static JSONObject lastMessage(JSONObject card) {
        JSONArray messages = card == null ? null : card.optJSONArray("messages");
        if (messages == null) return null;
        return messages.optJSONObject(messages.length() - 1);
    }

    /**
     * Only the last paragraph is removed, and only if the pattern matches it entirely; otherwise
     * the text, "" when absent, is returned unchanged.
     */
    private static String withoutStaffDeadlines(JSONObject message) {
        String text = message.optString("text");
        int separator = text.lastIndexOf("\n\n");
        if (separator < 0 || !STAFF_DEADLINES.matcher(text.substring(separator + 2)).matches()) return text;
        return text.substring(0, separator);
    }

    // Besides the expected labels, up to two trailing navigation buttons are allowed:
    // an optional "Заявки" followed by "Главное меню".
    private static boolean buttons(JSONObject message, String... labels) {
        JSONArray actions = message.optJSONArray("actions");
        if (actions == null) return false;
        // The number of extra buttons after the expected labels. For example, one label with three
        // actions gives 2, so actions 1 and 2 must be "Заявки" and "Главное меню".
        int reserved = actions.length() - labels.length;
        if (reserved < 0 || reserved > 2) return false;
        for (int i = 0; i < labels.length; i++)
            if (!button(actions, i, labels[i])) return false;
        // && binds tighter than ||. One extra button must be "Главное меню"; two extras must be
        // "Заявки" then "Главное меню".
        return reserved == 0
                || (reserved == 1 || button(actions, labels.length, "Заявки"))
                && button(actions, actions.length() - 1, "Главное меню");
    }

    /**
     * The action's own index field must equal its array position, besides the label matching.
     */
    private static boolean button(JSONArray actions, int index, String label) {
        JSONObject action = actions.optJSONObject(index);
        return action != null && action.optInt("index", -1) == index && label.equals(action.optString("label"));
    }
}
