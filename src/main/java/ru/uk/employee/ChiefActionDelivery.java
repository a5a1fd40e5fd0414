/*
 * Sends a confirmed chief action for a request. It uploads each draft photo that has no server id
 * yet, then posts the pending action with the collected attachment ids and records the receipt in
 * the draft. The draft is cached through DraftStore after each change, so a retry after a failure
 * reuses the operation keys and server ids already saved.
 */
package ru.uk.employee;

import android.util.Base64;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChiefActionDelivery {
    /**
     * Posts a JSON body to a path relative to the server and returns the parsed reply.
     */
    interface Transport { JSONObject post(String relativePath, JSONObject body) throws Exception; }

    static JSONObject send(Transport transport, DraftStore store, String draftOwner, long requestId, JSONObject draft) throws Exception {
        JSONObject prepared = draft.optJSONObject("pending");
        if (prepared == null) throw new IllegalStateException("Сначала подтвердите действие");
        String action = prepared.getString("action");
        if (!ChiefActionDrafts.action(action) || requestId < 1) throw new IllegalStateException("Обновите карточку заявки");
        // Once attachment_ids is present, uploading is finished, so later calls go straight to
        // posting the action.
        if (!prepared.has("attachment_ids")) {
            JSONArray photos = draft.optJSONArray("photos");
            JSONArray attachmentIds = new JSONArray();
            // The 12-photo limit is checked before any upload starts.
            if (photos != null && photos.length() > 12) throw new IllegalStateException("Можно приложить до 12 фотографий");
            if (photos != null) for (int index = 0; index < photos.length(); index++) {
                JSONObject photo = photos.getJSONObject(index);
                long attachmentId = photo.optLong("server_id", 0L);
                if (attachmentId < 1) {
                    // The key is created once and cached before the upload, so a retried upload
                    // sends the same key.
                    if (!photo.has("operation_key")) {
                        photo.put("operation_key", UUID.randomUUID().toString());
                        store.cache(draftOwner, draft);
                    }
                    byte[] image = store.photo(photo.getString("id"));
                    // An empty byte array means the stored image is gone; the draft itself is
                    // kept.
                    if (image.length == 0) throw new IllegalStateException("Фото недоступно. Черновик сохранён; добавьте снимок заново");
                    JSONObject upload = new JSONObject().put("operation_key", photo.getString("operation_key"))
                            .put("state_token", prepared.getString("state_token")).put("action", action)
                            .put("image_base64", Base64.encodeToString(image, Base64.NO_WRAP));
                    attachmentId = transport.post("/panel/mobile/requests/" + requestId + "/chief-actions/photos", upload).getLong("attachment_id");
                    if (attachmentId < 1) throw new IllegalStateException("Сервер не подтвердил фотографию");
                    // Saving server_id right after each upload lets a retry skip photos that are
                    // already on the server.
                    photo.put("server_id", attachmentId);
                    store.cache(draftOwner, draft);
                }
                attachmentIds.put(attachmentId);
            }
            prepared.put("attachment_ids", attachmentIds);
            store.cache(draftOwner, draft);
        }
        // Posts a copy of the pending object, so the request carries attachment_ids without
        // sharing the draft's object.
        JSONObject receipt = transport.post("/panel/mobile/requests/" + requestId + "/chief-actions", new JSONObject(prepared.toString()));
        // Marks the draft as sent with its receipt and clears any earlier error before caching it.
        draft.put("receipt", receipt).put("sent", true);
        draft.remove("error");
        store.cache(draftOwner, draft);
        return receipt;
    }
}
