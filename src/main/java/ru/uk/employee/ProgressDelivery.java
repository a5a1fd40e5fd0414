/*
 * Uploads the photos of a frozen progress report and then posts the frozen message to the
 * request's work chat. The draft must already hold a "pending" object. Each photo without a server
 * id is uploaded under its own operation_key and upload_revision. The returned attachment id is
 * written back and the draft is cached after each step, so a retry resumes without sending
 * finished photos again. Once every id is gathered, they are stored in pending as attachment_ids,
 * and later calls skip straight to the final post.
 */
package ru.uk.employee;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgressDelivery {
    /**
     * Takes a request path and a JSON body and returns the parsed JSON response, or throws on
     * failure.
     */
    interface Transport {
        JSONObject post(String path, JSONObject body) throws Exception;
    }

    static JSONObject send(Transport api, DraftStore store, String id,
                           long requestId, JSONObject draft) throws Exception {
        JSONObject pending = draft.optJSONObject("pending");
        if (pending == null)
            throw new IllegalStateException("Сначала проверьте итог и получателей");
        // The presence of attachment_ids marks the upload phase as complete, so a retry only
        // repeats the final post.
        if (!pending.has("attachment_ids")) {
            JSONArray photos = draft.optJSONArray("photos");
            JSONArray ids = new JSONArray();
            // More than four photos is rejected before any upload starts.
            if (photos != null && photos.length() > 4)
                throw new IllegalStateException("До четырёх фотографий");
            for (int index = 0; photos != null && index < photos.length(); index++) {
                JSONObject photo = photos.getJSONObject(index);
                long attachment = photo.optLong("server_id");
                // optLong gives 0 when server_id is absent, so any value below 1 means the photo
                // is not uploaded yet.
                if (attachment < 1) {
                    if (!photo.has("upload_revision")) {
                        // Freeze the membership decision before the first byte leaves the device.
                        photo.put("upload_revision", pending.getString("participants_revision"));
                        // The revision is cached before the upload, so it survives a failed post
                        // and the retry reuses the same revision.
                        store.cache(id, draft);
                    }
                    JSONObject uploaded = api.post(
                            "/panel/mobile/requests/" + requestId + "/work-chat/photos",
                            new JSONObject()
                                    .put("operation_key", photo.getString("operation_key"))
                                    .put("participants_revision", photo.getString("upload_revision"))
                                    .put("image_base64", Base64.encodeToString(
                                            store.photo(photo.getString("id")), Base64.NO_WRAP)));
                    // getLong throws if the response has no attachment_id, which leaves server_id
                    // unset so the photo is uploaded again next time.
                    attachment = uploaded.getLong("attachment_id");
                    photo.put("server_id", attachment);
                    // Caching after every single upload keeps this id even if a later photo fails.
                    store.cache(id, draft);
                }
                ids.put(attachment);
            }
            pending.put("attachment_ids", ids);
            store.cache(id, draft);
        }
        // The posted body is a copy of pending, carrying its text, operation_key,
        // participants_revision and attachment_ids.
        JSONObject submitted = new JSONObject(pending.toString());
        return api.post("/panel/mobile/requests/" + requestId + "/work-chat", submitted);
    }
}
