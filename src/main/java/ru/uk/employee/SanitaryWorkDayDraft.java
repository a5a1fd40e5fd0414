/*
 * Keeps one user's unsaved choice of sanitary work day for a request and turns it into a save
 * body. read parses the server panel into an immutable State. The draft holds the chosen day, a
 * pending operation id with the revision it expects, and a refresh flag, and snapshot and the
 * constructor store and restore them. Callers choose a day and call prepare for the body.
 * markConflict flags that a refresh is needed, and refreshed with a new State drops the stale
 * operation.
 */
package ru.uk.employee;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Locally kept choice of the sanitary work day for a request. */
final class SanitaryWorkDayDraft {
    /**
     * Holds server values: a null workDate means no day is set yet, and minimumDate is the
     * earliest allowed day.
     */
    static final class State {
        final LocalDate workDate;
        final LocalDate minimumDate;
        final int revision;
        final boolean canSchedule;

        State(LocalDate workDate, LocalDate minimumDate, int revision,
              boolean canSchedule) {
            this.workDate = workDate;
            this.minimumDate = minimumDate;
            this.revision = revision;
            this.canSchedule = canSchedule;
        }
    }

    static final String FIELD = "sanitary_work_schedule";
    private static final DateTimeFormatter DISPLAY =
            DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT);

    /** Returns null for absent or inconsistent state. */
    static State read(JSONObject panel) {
        JSONObject value = panel == null ? null : panel.optJSONObject(FIELD);
        // work_date must be present but may be JSON null, and can_schedule must be a real boolean,
        // not a string.
        if (value == null || !value.has("work_date")
                || !(value.opt("can_schedule") instanceof Boolean)) {
            return null;
        }
        LocalDate minimum = day(value.optString("minimum_date"));
        LocalDate work = day(value.optString("work_date"));
        int revision = revision(value, "revision");
        // A malformed work_date rejects the whole state, while an explicit null is kept as no day.
        if (minimum == null || revision < 0
                || work == null && !value.isNull("work_date")) {
            return null;
        }
        return new State(work, minimum, revision, value.optBoolean("can_schedule"));
    }

    private static LocalDate day(String text) {
        // Expanded-year forms fail the pattern. Year 0000 passes the pattern and the parse but
        // fails the year check.
        if (!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
        try {
            LocalDate value = LocalDate.parse(text);
            return value.getYear() > 0 ? value : null;
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private static int revision(JSONObject value, String field) {
        Object raw = value.opt(field);
        // Only integral JSON numbers count. A double such as 3.0, a numeric string or a value
        // above Integer.MAX_VALUE gives -1, which callers treat as invalid.
        if (!(raw instanceof Integer) && !(raw instanceof Long)) return -1;
        long parsed = ((Number) raw).longValue();
        return parsed >= 0L && parsed <= Integer.MAX_VALUE ? (int) parsed : -1;
    }

    static String display(LocalDate day) { return day.format(DISPLAY); }
    static String key(long requestId) {
        return "sanitary-work-day-" + requestId;
    }

    static String path(long requestId) {
        if (requestId <= 0L) {
            throw new IllegalArgumentException(
                    "\u0417\u0430\u044f\u0432\u043a\u0430 \u043d\u0435 "
                            + "\u043d\u0430\u0439\u0434\u0435\u043d\u0430");
        }
        return "/panel/mobile/requests/" + requestId
                + "/sanitary-work-schedule";
    }

    private LocalDate chosen;
    private String operation;
    private int expectedRevision;
    private boolean refreshRequired;

    /**
     * chosen is restored even without a valid operation, which matches how snapshot stores a plain
     * unsaved choice. refresh_required is restored only together with a valid pending operation.
     */
    SanitaryWorkDayDraft(JSONObject snapshot) {
        if (snapshot == null) return;
        chosen = day(snapshot.optString("work_date"));
        String id = snapshot.optString("operation_id");
        int revision = revision(snapshot, "expected_revision");
        if (chosen == null || revision < 0 || !validOperation(id)) return;
        operation = id;
        expectedRevision = revision;
        refreshRequired = snapshot.optBoolean("refresh_required");
    }

    /**
     * Requires canonical lowercase UUID text: the round-trip comparison rejects uppercase or
     * short-field forms that fromString accepts.
     */
    private static boolean validOperation(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    JSONObject snapshot() throws JSONException {
        JSONObject value = new JSONObject();
        if (chosen != null) value.put("work_date", chosen.toString());
        if (hasPending()) {
            value.put("operation_id", operation)
                    .put("expected_revision", expectedRevision);
        }
        if (refreshRequired) value.put("refresh_required", true);
        return value;
    }

    LocalDate chosen() { return chosen; }
    boolean hasPending() { return operation != null; }
    boolean needsRefresh() { return refreshRequired; }

    void choose(State current, LocalDate day) {
        if (!current.canSchedule || hasPending()) {
            throw new IllegalStateException(
                    "\u0414\u0435\u043d\u044c \u043f\u043e\u043a\u0430 "
                            + "\u043d\u0435\u043b\u044c\u0437\u044f \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c");
        }
        if (day == null || day.isBefore(current.minimumDate)) {
            throw new IllegalArgumentException(
                    "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0435\u043d\u044c "
                            + "\u043d\u0430\u0447\u0438\u043d\u0430\u044f \u0441 "
                            + display(current.minimumDate));
        }
        // Choosing the day already stored on the server clears the choice, so canSave reports
        // false.
        chosen = day.equals(current.workDate) ? null : day;
    }

    /**
     * With a pending operation the day is not checked again against minimumDate or workDate, so a
     * retry stays possible after the server state has moved.
     */
    boolean canSave(State current) {
        return current != null && current.canSchedule && !refreshRequired
                && chosen != null && (hasPending() || !chosen.isBefore(
                current.minimumDate) && !chosen.equals(current.workDate));
    }

    JSONObject prepare(State current) throws JSONException {
        if (!canSave(current)) {
            throw new IllegalStateException(
                    "\u0414\u0435\u043d\u044c \u043f\u043e\u043a\u0430 "
                            + "\u043d\u0435\u043b\u044c\u0437\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c");
        }
        // A retry reuses the operation id and the original expected revision. For example, if the
        // first prepare sent revision 4 and the State then moves to 5, the retry still sends 4.
        if (!hasPending()) {
            operation = UUID.randomUUID().toString();
            expectedRevision = current.revision;
        }
        return new JSONObject().put("work_date", chosen.toString())
                .put("expected_revision", expectedRevision).put("operation_id", operation);
    }

    void markConflict() {
        // A refresh is required only while an operation is pending.
        refreshRequired = hasPending();
    }

    /** Drops the pending operation once a requested refresh has arrived. */
    void refreshed(State current) {
        if (!refreshRequired || current == null) return;
        refreshRequired = false;
        operation = null;
        // If the server day now equals the chosen one, nothing is left to save and the choice is
        // cleared. Otherwise the choice stays, and the next prepare creates a new operation.
        if (current.workDate != null && current.workDate.equals(chosen)) chosen = null;
    }
}
