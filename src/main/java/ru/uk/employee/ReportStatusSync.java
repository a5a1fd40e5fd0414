/*
 * Collects the operation keys of sent, non-obstacle reports from live drafts and archives,
 * grouping every target that shares a key. It then requests statuses in batches of up to 100 keys
 * and hands each returned status to the store for every target with that key. The LinkedHashMap
 * keeps keys in discovery order, drafts before archives. A failed fetch propagates, leaving
 * earlier batches already applied.
 */
package ru.uk.employee;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches review statuses for sent reports and applies them to drafts and archives. */
final class ReportStatusSync {
    /**
     * The result must hold an "items" array of status objects, each carrying an operation_key.
     */
    interface Fetch {
        JSONObject statuses(JSONArray operationKeys) throws Exception;
    }

    /**
     * Points to either a live draft, with archive null, or an archive by name, with id 0.
     */
    private static final class Target {
        final long id;
        final String archive;
        Target(long id, String archive) { this.id = id; this.archive = archive; }
    }

    private static void include(Map<String, List<Target>> targets, JSONObject draft,
                                Target target) {
        JSONObject submission = draft.optJSONObject("submission");
        // Only sent, non-obstacle drafts with a stored submission are tracked.
        if (!draft.optString("state").equals("sent") || ReportDrafts.obstacle(draft)
                || submission == null) return;
        String operation = submission.optString("operation_key");
        // Blank keys are skipped, and several targets with one key share one list.
        if (!operation.isBlank()) targets.computeIfAbsent(
                operation, key -> new ArrayList<>()).add(target);
    }

    static void refresh(DraftStore store, Fetch api) throws Exception {
        Map<String, List<Target>> targets = new LinkedHashMap<>();
        JSONArray ids = store.index();
        for (int position = 0; position < ids.length(); position++) {
            long id = ids.getLong(position);
            include(targets, store.load(id), new Target(id, null));
        }
        JSONArray archives = store.archives();
        for (int position = 0; position < archives.length(); position++) {
            String archive = archives.getString(position);
            include(targets, store.archive(archive), new Target(0, archive));
        }
        List<String> keys = new ArrayList<>(targets.keySet());
        // For example, 250 keys are requested as 0–99, 100–199 and 200–249.
        for (int offset = 0; offset < keys.size(); offset += 100) {
            JSONArray batch = new JSONArray();
            Set<String> requested = new HashSet<>();
            for (int index = offset; index < Math.min(keys.size(), offset + 100); index++) {
                batch.put(keys.get(index));
                requested.add(keys.get(index));
            }
            JSONArray statuses = api.statuses(batch).getJSONArray("items");
            for (int index = 0; index < statuses.length(); index++) {
                JSONObject status = statuses.getJSONObject(index);
                String operation = status.optString("operation_key");
                // Skipping keys outside this batch also ensures targets.get below never returns
                // null.
                if (!requested.contains(operation)) continue;
                for (Target target : targets.get(operation)) {
                    // A null archive name routes the status to a live draft, and a non-null one
                    // routes it to that archive.
                    if (target.archive == null) store.review(target.id, status);
                    else store.reviewArchive(target.archive, status);
                }
            }
        }
    }
}
