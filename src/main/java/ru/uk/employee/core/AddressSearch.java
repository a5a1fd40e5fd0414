/*
 * Filters a list of address choices against the typed query and rejects stale results. Every edit,
 * context switch or seed bumps revision. A caller takes a Ticket before loading candidates and
 * passes it back to complete and select, which do nothing if the revision, context or query has
 * changed since. complete also drops a selection whose key and label no longer both appear among
 * the candidates.
 */
package ru.uk.employee.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Selects from the loaded list only after the current query is resolved. */
public final class AddressSearch {
    private final int minimum;
    private long revision = 0L;
    private String context;
    private String query = "";
    private List<Choice> visible = Collections.emptyList();
    private Choice selected;

    public AddressSearch(int minimum, String context) {
        if (minimum < 1) {
            throw new IllegalArgumentException();
        }
        this.minimum = minimum;
        this.context = Objects.requireNonNull(context);
    }

    public void seed(Choice address) {
        selected = address;
        query = address == null ? "" : address.label;
        // Keeps the given selection and shows its label as the query, but clears the visible list
        // and makes earlier tickets stale.
        revision++;
        visible = Collections.emptyList();
    }

    public void edit(String text) {
        // Unchanged text does nothing, so repeating the same edit keeps the selection and the
        // visible list.
        if (query.equals(text)) {
            return;
        }
        query = Objects.requireNonNull(text);
        invalidate();
    }

    public void context(String key) {
        if (context.equals(key)) {
            return;
        }
        context = Objects.requireNonNull(key);
        query = "";
        invalidate();
    }

    private void invalidate() {
        revision++;
        selected = null;
        visible = Collections.emptyList();
    }

    public Ticket ticket() {
        return new Ticket(revision, context, query);
    }

    private boolean current(Ticket ticket) {
        return ticket != null && ticket.revision == revision
                && ticket.context.equals(context) && ticket.query.equals(query);
    }

    /**
     * Lowercases the text, folds ё to е and turns each run of punctuation into one space: "Ул.
     * Садовая,5" becomes "ул садовая 5".
     */
    private static String normalized(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е')
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    public boolean complete(Ticket ticket, List<Choice> candidates) {
        if (!current(ticket)) {
            return false;
        }
        if (selected != null) {
            boolean retained = false;
            for (Choice choice : candidates) {
                retained |= choice.key.equals(selected.key)
                        && choice.label.equals(selected.label);
            }
            if (!retained) {
                selected = null;
            }
        }
        String needle = normalized(query);
        List<Choice> matches = new ArrayList<>();
        if (!needle.isEmpty()) {
            for (Choice choice : candidates) {
                String hay = normalized(choice.label);
                String compact = needle.replace(" ", "");
                // A needle is long enough when its characters without spaces reach minimum, or
                // when it contains a digit. A shorter needle must equal one whole word of the
                // label, and the listed abbreviations never match. With minimum 3, "ул" matches
                // nothing, while "5" goes on to the part check.
                boolean ok = compact.codePointCount(0, compact.length()) >= minimum;
                ok |= needle.codePoints().anyMatch(Character::isDigit);
                // Short queries match whole words only, never bare abbreviations.
                if (!ok && !Arrays.asList("ул", "д", "г", "п", "пр", "кв").contains(needle)) {
                    ok = Arrays.asList(hay.split(" ")).contains(needle);
                }
                // Every space-separated part must occur somewhere in the label, so "5 садовая"
                // matches "ул садовая 5".
                for (String part : needle.split(" ")) {
                    ok &= hay.contains(part);
                }
                if (ok) {
                    matches.add(choice);
                }
            }
        }
        visible = Collections.unmodifiableList(matches);
        return true;
    }

    /**
     * Only keys in the current visible list can be chosen. An unknown key or a stale ticket
     * returns null and keeps the previous selection.
     */
    public Choice select(Ticket ticket, String key) {
        if (!current(ticket)) {
            return null;
        }
        for (Choice choice : visible) {
            if (choice.key.equals(key)) {
                selected = choice;
                return choice;
            }
        }
        return null;
    }

    public Choice selected() { return selected; }
    public List<Choice> visible() { return visible; }

    public static final class Choice {
        public final String key;
        public final String label;

        public Choice(String key, String label) {
            this.key = Objects.requireNonNull(key);
            this.label = Objects.requireNonNull(label);
        }
    }

    public static final class Ticket {
        private final long revision;
        private final String context;
        private final String query;

        private Ticket(long revision, String context, String query) {
            this.revision = revision;
            this.context = context;
            this.query = query;
        }
    }
}
