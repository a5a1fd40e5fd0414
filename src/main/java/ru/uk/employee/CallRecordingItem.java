/*
 * Builds an immutable recording summary from one JSON object and rejects it when the id is not
 * positive. A "ready" recording is also rejected unless its audio_path equals
 * CallRecordingSource.path for this employee and id, its byte count is in range and its MIME type
 * is audio/wav. status maps the raw state to a user message, and duration formats a millisecond
 * count as a clock string.
 */
package ru.uk.employee;

import java.util.Locale;

import org.json.JSONObject;

/** An unmodifiable call recording summary; a ready recording must describe the expected WAV resource. */
final class CallRecordingItem {
    final long id;
    final String startedAt;
    final String direction;
    final int talkSeconds;
    final String state;
    final long bytes;
    final String path;

    CallRecordingItem(long employeeId, JSONObject item) {
        // optLong yields 0 for a missing or non-numeric id, so such input fails the check below.
        id = item.optLong("id");
        if (id < 1) throw new IllegalArgumentException("Некорректные сведения записи");
        startedAt = item.optString("started_at");
        direction = item.optString("direction");
        // A negative talk time is clamped to 0.
        talkSeconds = Math.max(0, item.optInt("talk_seconds"));
        // optString yields "" when the field is absent, so state is never null, and unknown values
        // reach the default branch of status.
        state = item.optString("recording_state");
        bytes = item.optLong("byte_count");
        path = item.optString("audio_path");
        // A ready recording must be larger than a bare WAV header and at most 50 MiB.
        if (state.equals("ready") && (!CallRecordingSource.path(employeeId, id).equals(path)
                || bytes <= 44L || bytes > 52428800L
                || !item.optString("mime_type").equals("audio/wav"))) {
            throw new IllegalArgumentException("Обновите сведения записи");
        }
    }

    boolean ready() {
        return state.equals("ready");
    }

    String status() {
        return switch (state) {
            case "pending" -> "Запись готовится";
            case "missing" -> "Запись недоступна";
            case "ready" -> "Можно прослушать";
            default -> "Запись временно недоступна";
        };
    }

    static String duration(long milliseconds) {
        // Division truncates toward zero, and negatives clamp to 0. For example, 3,725,000 ms is
        // 3725 s, which prints as "1:02:05", and 59,999 ms is 59 s, which prints as "0:59".
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
