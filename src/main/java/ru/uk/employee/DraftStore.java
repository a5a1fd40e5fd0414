package ru.uk.employee;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's drafts: JSON records under a key in the "drafts" store, and draft photos by id in
 * the "photos" store. Report drafts are the records "report-draft-{id}" and their archives
 * "report-archive-{name}". Callers that read, change and write a record hold the DraftStore class
 * lock; each method here takes it too.
 */
final class DraftStore {
    static final String REPORT = "report-draft-", ARCHIVE = "report-archive-";
    private final SecureStore drafts, photos;

    DraftStore(Context context) { drafts = SecureStore.open(context, "drafts"); photos = SecureStore.open(context, "photos"); }

    void cache(String key, JSONObject value) throws Exception {
        synchronized (DraftStore.class) { drafts.write(key, value.toString().getBytes(StandardCharsets.UTF_8)); }
    }

    /** The stored record, or an empty object when there is none. */
    JSONObject cached(String key) throws Exception {
        synchronized (DraftStore.class) { byte[] raw = drafts.read(key); return raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)); }
    }

    /** The photo's bytes, or an empty array when it is gone. */
    byte[] photo(String id) throws Exception { return photos.read(id); }

    /** The rest of each stored key that starts with the prefix. */
    private JSONArray named(String prefix) {
        JSONArray names = new JSONArray();
        synchronized (DraftStore.class) { for (String key : drafts.keys()) if (key.startsWith(prefix)) names.put(key.substring(prefix.length())); }
        return names;
    }

    /** The ids of the stored report drafts. */
    JSONArray index() {
        JSONArray ids = new JSONArray(), names = named(REPORT);
        for (int i = 0; i < names.length(); i++) ids.put(Long.parseLong(names.optString(i)));
        return ids;
    }

    JSONObject load(long id) throws Exception { return cached(REPORT + id); }

    /** The names of the archived report drafts. */
    JSONArray archives() { return named(ARCHIVE); }

    JSONObject archive(String name) throws Exception { return cached(ARCHIVE + name); }

    void review(long id, JSONObject status) throws Exception { review(REPORT + id, status); }

    void reviewArchive(String name, JSONObject status) throws Exception { review(ARCHIVE + name, status); }

    /** Records the review status on a stored report; a report that is gone stays gone. */
    private void review(String key, JSONObject status) throws Exception {
        synchronized (DraftStore.class) {
            JSONObject draft = cached(key);
            if (draft.length() == 0) return;
            ReportDrafts.applyStatus(draft, status); cache(key, draft);
        }
    }
}
