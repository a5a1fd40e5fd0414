/*
 * Validates and composes the text of a progress draft and manages its frozen "pending" snapshot.
 * messageText checks the content and builds the message. freeze stores the snapshot once, with a
 * new operation_key, the participants revision and a copy of the participant list.
 * membershipChanged discards that snapshot and gives new keys to photos that are not yet uploaded,
 * so the next freeze and send start over under the new membership.
 */
package ru.uk.employee;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgressDrafts {
    static final String TITLE = "Промежуточный итог";

    /**
     * For example, request 42 maps to "request-progress-42".
     */
    static String key(long requestId) { return "request-progress-" + requestId; }

    /**
     * Text made only of whitespace does not count as content.
     */
    static boolean hasContent(JSONObject draft) {
        JSONArray photos = draft.optJSONArray("photos");
        return !draft.optString("text").trim().isEmpty()
                || photos != null && photos.length() > 0;
    }

    static String messageText(JSONObject draft) throws Exception {
        if (!hasContent(draft))
            throw new IllegalStateException("Напишите, что уже сделано, или добавьте фото");
        JSONArray photos = draft.optJSONArray("photos");
        if (photos != null && photos.length() > 4)
            throw new IllegalStateException("В промежуточном итоге может быть до четырёх фото");
        String userText = draft.optString("text").trim();
        // For example, text "  done  " becomes TITLE followed by a blank line and "done"; empty
        // text gives the title alone.
        String text = TITLE + (userText.isEmpty() ? "" : "\n\n" + userText);
        // The 2000-character limit counts the title and separator as well as the user's text.
        if (text.length() > 2000)
            throw new IllegalStateException("Сократите текст промежуточного итога");
        return text;
    }

    static JSONObject freeze(JSONObject draft, String participantsRevision,
                             JSONArray participants) throws Exception {
        JSONObject existing = draft.optJSONObject("pending");
        // An existing snapshot is returned as a copy without checking again, so repeated calls
        // keep the same operation_key and revision.
        if (existing != null) return new JSONObject(existing.toString());
        String text = messageText(draft);
        if (participantsRevision == null || participantsRevision.isBlank())
            throw new IllegalStateException("Дождитесь загрузки участников заявки");
        JSONObject frozen = new JSONObject()
                .put("operation_key", UUID.randomUUID().toString())
                .put("participants_revision", participantsRevision)
                .put("text", text);
        draft.put("pending", frozen);
        draft.put("confirmed_participants", new JSONArray(
                participants == null ? "[]" : participants.toString()));
        // The caller gets a copy, so changing it does not change the stored pending object.
        return new JSONObject(frozen.toString());
    }

    static void membershipChanged(JSONObject draft) throws Exception {
        draft.remove("pending");
        draft.remove("operation_key");
        draft.remove("confirmed_participants");
        // A photo either belongs to an exact prior participant set or must use a new key.
        JSONArray photos = draft.optJSONArray("photos");
        for (int index = 0; photos != null && index < photos.length(); index++) {
            JSONObject photo = photos.getJSONObject(index);
            // Photos that already have a server_id keep their key and revision; only photos not
            // yet uploaded get a fresh key and lose their frozen revision.
            if (!photo.has("server_id")) {
                photo.remove("upload_revision");
                photo.put("operation_key", UUID.randomUUID().toString());
            }
        }
    }
}
