/*
 * Parses and validates the JSON of personal reports: settings with a menu flag and filters, the
 * filter options offered, and a computed snapshot. Filters keep the period strings and three id
 * sets in FILTER_KEYS order, and Options keep three choice lists in OPTION_KEYS order. The two
 * line up by index, so hasMissing compares group i of Options with set i of Filters. Malformed
 * input throws JSONException with a user-facing message instead of yielding a partly built object.
 */
package ru.uk.employee;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PersonalReports {
    static final String API = "/panel/mobile/reports/personal";
    static final String CONFIGURE = "Настроить отчёты";
    static final String TITLE = "Отчёты · Тест";
    /**
     * FILTER_KEYS, OPTION_KEYS and LABELS are parallel arrays read by the same index.
     */
    static final String[] FILTER_KEYS = {"employee_ids", "object_ids", "category_ids"};
    static final String[] OPTION_KEYS = {"employees", "objects", "request_types"};
    static final String[] LABELS = {"Сотрудники", "Дома и объекты", "Типы заявок"};
    static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");
    /**
     * Summary keys that Snapshot requires, each holding a non-negative whole number.
     */
    private static final String[] COUNTERS = {
            "opening", "incoming", "closed", "cancelled", "remaining", "submitted",
            "overdue", "execution_overdue", "control_overdue", "deadline_unknown"
    };

    /**
     * get throws when the key is missing. A value with month 13 matches the pattern but fails
     * LocalDate.parse and is rejected the same way.
     */
    static String date(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String) || !((String) value).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new JSONException("Не удалось прочитать период отчёта");
        }
        try {
            LocalDate.parse((String) value);
        } catch (RuntimeException exception) {
            throw new JSONException("Не удалось прочитать период отчёта");
        }
        return (String) value;
    }

    private static long positiveId(Object value) throws JSONException {
        // Together with nonnegative this leaves only ids of 1 or more.
        long id = nonnegative(value);
        if (id == 0) throw new JSONException("Неподходящий фильтр");
        return id;
    }

    // Accepts only whole, non-negative numbers.
    private static long nonnegative(Object value) throws JSONException {
        // Example: 3.5 is rejected because its doubleValue 3.5 differs from its longValue 3, and
        // the string "3" is rejected because it is not a Number.
        if (!(value instanceof Number) || ((Number) value).longValue() < 0
                || ((Number) value).doubleValue() != ((Number) value).longValue()) {
            throw new JSONException("Не удалось прочитать показатели отчёта");
        }
        return ((Number) value).longValue();
    }

    static final class Choice {
        final long id;
        final String title;

        Choice(JSONObject object) throws JSONException {
            id = positiveId(object.get("id"));
            title = object.getString("title");
            if (title.trim().isEmpty()) throw new JSONException("Пустое название фильтра");
        }
    }

    static final class Filters {
        String from;
        String to;
        /**
         * There is one set per FILTER_KEYS entry; the LinkedHashSet silently drops duplicate ids
         * and keeps the first-seen order.
         */
        final List<LinkedHashSet<Long>> ids = new ArrayList<>();

        Filters(JSONObject object) throws JSONException {
            from = date(object, "date_from");
            to = date(object, "date_to");
            for (String key : FILTER_KEYS) {
                LinkedHashSet<Long> values = new LinkedHashSet<>();
                JSONArray array = object.getJSONArray(key);
                for (int index = 0; index < array.length(); index += 1) {
                    values.add(positiveId(array.get(index)));
                }
                ids.add(values);
            }
        }

        /**
         * The JSON round trip gives independent sets and validates the values again.
         */
        Filters copy() throws JSONException { return new Filters(json()); }

        JSONObject json() throws JSONException {
            JSONObject object = new JSONObject().put("date_from", from).put("date_to", to);
            for (int index = 0; index < FILTER_KEYS.length; index += 1) {
                JSONArray values = new JSONArray();
                for (Long id : ids.get(index)) values.put(id.longValue());
                object.put(FILTER_KEYS[index], values);
            }
            return object;
        }

        /**
         * The inclusive day count must be 1 to 366, and the start must not be after today in
         * Moscow. Example: from equal to to gives 1 day, and to before from gives 0 or less, so
         * the result is false. A parse failure also returns false.
         */
        boolean validPeriod() {
            try {
                long days = ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.parse(to)) + 1;
                return days >= 1 && days <= 366 && !LocalDate.parse(from).isAfter(LocalDate.now(MOSCOW));
            } catch (RuntimeException exception) {
                return false;
            }
        }
    }

    static final class Options {
        final List<List<Choice>> groups = new ArrayList<>();

        Options(JSONObject object) throws JSONException {
            for (String key : OPTION_KEYS) {
                List<Choice> choices = new ArrayList<>();
                Set<Long> seen = new HashSet<>();
                JSONArray array = object.getJSONArray(key);
                for (int index = 0; index < array.length(); index += 1) {
                    Choice choice = new Choice(array.getJSONObject(index));
                    // A duplicate id within one group is an error here, unlike in Filters, which
                    // just drops it.
                    if (!seen.add(choice.id)) throw new JSONException("Повтор в списке фильтров");
                    choices.add(choice);
                }
                groups.add(choices);
            }
        }

        /**
         * Builds a fresh set on each call.
         */
        Set<Long> available(int index) {
            Set<Long> ids = new HashSet<>();
            for (Choice choice : groups.get(index)) ids.add(choice.id);
            return ids;
        }

        /**
         * True if any chosen filter id is not offered in its matching group; an empty filter set
         * never counts as missing.
         */
        boolean hasMissing(Filters filters) {
            for (int index = 0; index < FILTER_KEYS.length; index += 1) {
                if (!available(index).containsAll(filters.ids.get(index))) return true;
            }
            return false;
        }
    }

    static final class Snapshot {
        private final JSONObject value;

        /**
         * Requires the period to equal the requested filters, both timestamps to parse as offset
         * date-times, the house count and every counter to be non-negative whole numbers, and all
         * notes to be strings.
         */
        Snapshot(JSONObject object, Filters filters) throws JSONException {
            if (!filters.from.equals(date(object, "date_from"))
                    || !filters.to.equals(date(object, "date_to"))) {
                throw new JSONException("Сервер вернул другой период. Повторите расчёт.");
            }
            try {
                OffsetDateTime.parse(object.getString("as_of"));
                OffsetDateTime.parse(object.getString("generated_at"));
            } catch (RuntimeException exception) {
                throw new JSONException("Не удалось прочитать время отчёта");
            }
            nonnegative(object.getJSONObject("scope").get("house_count"));
            JSONObject summary = object.getJSONObject("summary");
            for (String key : COUNTERS) nonnegative(summary.get(key));
            JSONArray notes = object.getJSONArray("notes");
            for (int index = 0; index < notes.length(); index += 1) {
                if (!(notes.get(index) instanceof String)) {
                    throw new JSONException("Не удалось прочитать примечания");
                }
            }
            // Stores a deep copy, so later changes to the caller's object do not reach the
            // snapshot.
            value = new JSONObject(object.toString());
        }

        long count(String key) throws JSONException {
            // Only keys in COUNTERS were validated; any other key relies on getLong alone.
            return value.getJSONObject("summary").getLong(key);
        }

        long houses() throws JSONException { return value.getJSONObject("scope").getLong("house_count"); }
        String asOf() throws JSONException { return value.getString("as_of"); }
        JSONArray notes() throws JSONException { return value.getJSONArray("notes"); }
    }

    static final class Settings {
        final boolean enabled;
        final Filters filters;

        Settings(JSONObject object) throws JSONException {
            // Must be an actual Boolean, so the string "true" is rejected.
            Object menu = object.get("menu_enabled");
            if (!(menu instanceof Boolean)) throw new JSONException("Неподходящие настройки отчётов");
            enabled = (Boolean) menu;
            filters = new Filters(object.getJSONObject("filters"));
        }

        /**
         * Produces the same shape the constructor reads.
         */
        static JSONObject json(boolean enabled, Filters filters) throws JSONException {
            return new JSONObject().put("menu_enabled", enabled).put("filters", filters.json());
        }
    }
}
