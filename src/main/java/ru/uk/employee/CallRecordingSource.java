/*
 * Streams one call recording to Android's media player as a MediaDataSource, pulling it over HTTP
 * in 256 KiB byte ranges. The constructor checks that the expected path and size match the ids and
 * session. prepare reads the first 12 bytes to confirm a RIFF/WAVE header. readAt serves reads
 * from one cached chunk and fetches the aligned chunk covering the position on a miss; fetch
 * checks status, type, Content-Range and length before keeping the data. failureMessage returns
 * the user-facing text of the last failure, and close stops everything once.
 */
package ru.uk.employee;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.uk.employee.core.ApiPolicy;

class CallRecordingSource extends MediaDataSource {
    /**
     * Largest accepted recording, 52,428,800 bytes; this also keeps every offset inside a chunk
     * small enough for the int casts in readAt.
     */
    static final long MAX_BYTES = 50L * 1024 * 1024;
    /**
     * Chunk size and alignment for ranged fetches; only one chunk is held at a time.
     */
    static final int CHUNK = 256 * 1024;
    private final String origin;
    private final String path;
    private final long size;
    private final String panel;
    private volatile String token;
    /**
     * cache holds the bytes of the chunk beginning at cacheStart; a null cache with -1 means
     * nothing is held, which is also the state close restores.
     */
    private volatile byte[] cache; private volatile long cacheStart = -1;
    /**
     * Stays empty until fail records a message; fetch's error handling compares it with the
     * caught message to decide whether to substitute a generic connection message.
     */
    private volatile String failure = "";
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * The connection in flight, kept so close can disconnect it from another thread.
     */
    private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
    interface Factory { CallRecordingSource create(Session session, long requestId, long recordingId, String path, long size); }
    CallRecordingSource(Session session, long requestId, long recordingId, String expectedPath, long expectedSize) {
        origin = trustedOrigin(session.server, false);
        path = path(requestId, recordingId);
        // Rebuilding the path from the ids and requiring it to equal the caller's path ties this
        // object to exactly that recording; sizes of 44 bytes or less, sizes over MAX_BYTES and a
        // blank token are all refused.
        if (!path.equals(expectedPath) || expectedSize <= 44 || expectedSize > MAX_BYTES || session.token.isBlank()) throw new IllegalArgumentException("Некорректные параметры записи. Обновите список");
        size = expectedSize; token = session.token; panel = session.panel;
    }
    static String path(long requestId, long recordingId) {
        if (requestId < 1 || recordingId < 1) throw new IllegalArgumentException("Неизвестная запись");
        return "/panel/mobile/requests/" + requestId + "/recordings/" + recordingId + "/audio";
    }
    static String trustedOrigin(String value, boolean development) { return ApiPolicy.normalize(value, development); }
    void prepare() throws IOException {
        byte[] head = new byte[12];
        // Bytes 0–3 must read RIFF and bytes 8–11 WAVE; the read also fetches and caches the first
        // chunk, so early playback reads need no extra request.
        if (readAt(0, head, 0, head.length) != head.length || !new String(head,0,4,StandardCharsets.US_ASCII).equals("RIFF") || !new String(head,8,4,StandardCharsets.US_ASCII).equals("WAVE")) throw fail("Формат записи не поддерживается. Обновите список");
    }
    String failureMessage() { return failure; }
    /**
     * Records the message for failureMessage and returns the exception for the caller to throw.
     */
    private IOException fail(String message) { failure = message; return new IOException(message); }
    private void ensureOpen() throws IOException { if (closed.get()) throw new IOException("Воспроизведение остановлено"); }
    @Override public long getSize() throws IOException { ensureOpen(); return size; }
    /**
     * Synchronized so only one fetch runs and the cache fields change together.
     */
    @Override public synchronized int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
        ensureOpen();
        if (position < 0 || offset < 0 || length < 0 || offset > buffer.length - length) throw new IOException("Некорректная позиция записи");
        // A zero-length read returns 0 even at the end; any position at or past size returns -1 to
        // signal end of stream.
        if (length == 0) return 0; if (position >= size) return -1;
        byte[] part = cache; long start = cacheStart;
        if (part == null || position < start || position >= start + part.length) {
            // Example: position 600,000 gives start 524,288 (2 × 262,144) and requests bytes
            // 524,288–786,431; with size 700,000 the last byte is capped at 699,999.
            start = position / CHUNK * CHUNK; part = fetch(start, Math.min(size - 1, start + CHUNK - 1));
            // Rechecked after the network call so a close during the fetch does not refill the
            // cache close just cleared.
            ensureOpen(); cacheStart = start; cache = part;
        }
        ensureOpen();
        // Bounded by the request, the bytes left in the file and the bytes left in the chunk; with
        // position 600,000, start 524,288 and a full chunk, at most 186,432 bytes are copied, so a
        // read never crosses a chunk boundary and callers get a short count.
        int copied = (int) Math.min(Math.min(length, size - position), part.length - (position - start));
        System.arraycopy(part, (int)(position - start), buffer, offset, copied); return copied;
    }
    /**
     * Downloads bytes from..to inclusive and returns them only if every response check passes.
     * NumberFormatException from the range numbers becomes a specific message. Other IOExceptions
     * become a stop message after close, or a generic connection message unless fail just
     * recorded their message. The connection is always unregistered and disconnected.
     */
    private byte[] fetch(long from, long to) throws IOException {
        HttpURLConnection connection = null;
        try {
            ensureOpen(); connection = (HttpURLConnection) new URL(origin + path).openConnection();
            // With redirects off, a 3xx response reaches the status mapping below and is rejected.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("X-Work-Panel", panel);
            // Identity encoding keeps the body length equal to the requested range, which the
            // length check depends on.
            connection.setRequestProperty("Accept", "audio/wav"); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
            // Registered before getResponseCode so close can disconnect a blocked call; the check
            // after it covers a close that ran just before the registration.
            active.set(connection); ensureOpen(); int code = connection.getResponseCode();
            // Only 206 Partial Content is accepted; a 200 means the server ignored Range and sent
            // the whole file.
            if (code != 206) throw fail(code == 200 ? "Сервер не поддержал перемотку записи. Обновите список" : code == 401 ? "Сеанс завершён. Войдите снова" : code == 403 ? "Нет доступа к записи. Обновите карточку заявки" : code == 404 ? "Запись пока недоступна. Обновите список и повторите" : code == 416 ? "Запись изменилась. Обновите список" : code >= 300 && code < 400 ? "Перенаправление записи заблокировано" : "Не удалось получить запись. Повторите позже");
            String type = connection.getContentType(), range = connection.getHeaderField("Content-Range"), encoding = connection.getHeaderField("Content-Encoding");
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("audio/wav") || (encoding != null && !encoding.equalsIgnoreCase("identity"))) throw fail("Сервер вернул неподходящий формат записи");
            Matcher matched = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(range == null ? "" : range);
            // The reply must echo the exact requested start and end, and its total must equal
            // size; any difference means the file on the server no longer matches the list.
            if (!matched.matches() || Long.parseLong(matched.group(1)) != from || Long.parseLong(matched.group(2)) != to || Long.parseLong(matched.group(3)) != size) throw fail("Запись изменилась. Обновите список");
            // An unknown length (-1) fails too, because it never equals the wanted count.
            long promised = connection.getContentLengthLong(); long wanted = to - from + 1; if (promised != wanted) throw fail("Запись изменилась. Обновите список");
            // wanted is at most CHUNK, so the int cast cannot overflow.
            byte[] data = new byte[(int) wanted]; int read = 0;
            // Reads until the buffer is full, checking for close on every pass; an early end of
            // stream is a failure, not a short result.
            try (InputStream in = connection.getInputStream()) { while (read < data.length) { ensureOpen(); int n=in.read(data, read, data.length-read); if (n < 0) throw fail("Запись загрузилась не полностью. Повторите"); read += n; } }
            ensureOpen(); return data;
        } catch (NumberFormatException wrong) { throw fail("Сервер вернул некорректные параметры записи"); }
        catch (IOException failed) { if (closed.get()) throw new IOException("Воспроизведение остановлено"); if (!failure.equals(failed.getMessage())) throw fail("Не удалось загрузить запись. Проверьте связь и повторите"); throw failed; }
        finally { if (connection != null) { active.compareAndSet(connection, null); connection.disconnect(); } }
    }
    /**
     * The compareAndSet makes close run once. It clears the token and cache, then disconnects any
     * connection in flight on a daemon thread so the caller is not blocked by the disconnect.
     */
    @Override public void close() { if (closed.compareAndSet(false, true)) { token=""; cache=null; cacheStart=-1; HttpURLConnection current=active.getAndSet(null); if (current != null) { Thread stopper=new Thread(() -> current.disconnect(), "recording-disconnect"); stopper.setDaemon(true); stopper.start(); } } }
}
