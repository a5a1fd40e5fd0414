/*
 * Turns a JSON array of category objects into ordered, read-only groups of selectable choices for
 * a picker, plus lookup by group key and a text filter. groups skips malformed and repeated items.
 * It files each item under a section keyed by its group_id, its legacy group name, or the item
 * itself, and builds its breadcrumb from ancestor titles. Sections are then sorted by sort order
 * and frozen into Group objects.
 */
package ru.uk.employee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CategoryNavigation {
    /**
     * One selectable category; breadcrumb is ancestor titles joined by " · ", or empty when there
     * are none.
     */
    static final class Choice {
        final long id;
        final String title;
        final String breadcrumb;
        Choice(long id, String title, String breadcrumb) {
            this.id = id;
            this.title = title;
            this.breadcrumb = breadcrumb;
        }
    }

    /**
     * key has the form root:<id>, legacy:<name> or leaf:<id>, which find uses for lookup.
     */
    static final class Group {
        final String key;
        final String title;
        final List<Choice> choices;
        Group(String key, String title, List<Choice> choices) {
            this.key = key;
            this.title = title;
            this.choices = choices;
        }
    }

    /**
     * Mutable builder used while scanning; freeze wraps its list in an unmodifiable view.
     */
    private static final class Section {
        final String key;
        final String title;
        final int order;
        final List<Choice> choices = new ArrayList<>();
        Section(String key, String title, int order) {
            this.key = key;
            this.title = title;
            this.order = order;
        }
        Group freeze() {
            return new Group(key, title, Collections.unmodifiableList(choices));
        }
    }

    static List<Group> groups(JSONArray items) {
        // Insertion order records first appearance, and List.sort is stable, so sections with the
        // same order keep input order.
        Map<String, Section> sections = new LinkedHashMap<>();
        Set<Long> seen = new HashSet<>();
        if (items == null) return Collections.emptyList();
        for (int index = 0; index < items.length(); index++) {
            JSONObject object = items.optJSONObject(index);
            if (object == null) continue;
            long id = object.optLong("id", 0L);
            long groupId = object.optLong("group_id", 0L);
            String title = object.optString("title", "");
            String legacyGroup = object.optString("group", "");
            // Skips non-positive ids, blank titles and repeated ids; the first occurrence of an id
            // wins.
            if (id <= 0 || title.trim().isEmpty() || !seen.add(id)) continue;
            // Example: group_id 7 gives "root:7"; no group_id but group "A" gives "legacy:A";
            // neither gives "leaf:15", so the item forms a section of its own.
            String key = groupId > 0 ? "root:" + groupId
                    : legacyGroup.isEmpty() ? "leaf:" + id : "legacy:" + legacyGroup;
            Section section = sections.get(key);
            if (section == null) {
                // The title comes from the first item that opens the section and falls back to
                // that item's own title when blank.
                String sectionTitle = groupId > 0
                        ? object.optString("group_title", legacyGroup) : legacyGroup;
                if (sectionTitle.trim().isEmpty()) sectionTitle = title;
                // Legacy and single-item sections all sort at order 0.
                int order = groupId > 0 ? object.optInt("group_sort_order", 0) : 0;
                section = new Section(key, sectionTitle, order);
                sections.put(key, section);
            }
            List<String> parts = new ArrayList<>();
            JSONArray ancestors = object.optJSONArray("ancestors");
            // Ancestors are read only for group_id sections, and the ancestor equal to the group
            // is skipped because its title is already the section title.
            if (groupId > 0 && ancestors != null) {
                for (int indexAncestor = 0; indexAncestor < ancestors.length(); indexAncestor++) {
                    JSONObject ancestor = ancestors.optJSONObject(indexAncestor);
                    if (ancestor == null || ancestor.optLong("id", 0L) == groupId) continue;
                    String ancestorTitle = ancestor.optString("title", "");
                    if (!ancestorTitle.trim().isEmpty()) parts.add(ancestorTitle);
                }
            }
            section.choices.add(new Choice(id, title, String.join(" · ", parts)));
        }
        List<Section> ordered = new ArrayList<>(sections.values());
        ordered.sort(Comparator.comparingInt(section -> section.order));
        List<Group> result = new ArrayList<>();
        for (Section section : ordered) result.add(section.freeze());
        return Collections.unmodifiableList(result);
    }

    /**
     * Linear search by key; returns null when no group matches.
     */
    static Group find(List<Group> groups, String key) {
        for (Group group : groups) if (group.key.equals(key)) return group;
        return null;
    }

    /**
     * Case-insensitive substring test over title and breadcrumb; a blank query matches every
     * choice.
     */
    static boolean matches(Choice choice, String query) {
        String haystack = (choice.title + " " + choice.breadcrumb).toLowerCase(Locale.ROOT);
        return haystack.contains(query.trim().toLowerCase(Locale.ROOT));
    }
}
