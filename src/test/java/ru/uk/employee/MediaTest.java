/*
 * Robolectric tests, with native graphics so bitmaps are really drawn and decoded, for the
 * employee app's media code. They cover the photo review dialog, call recording items, the ranged
 * recording source and its player, evidence photo and video preparation, and the drawn work icon.
 * Panel is a local mock server that answers by request target; a path its handler returns null for
 * fails to load, as the second photo shows. Background work runs on executors, and the tests drain
 * them (or run them inline) and idle the main looper before asserting, so posted UI updates have
 * landed.
 */
package ru.uk.employee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mockwebserver3.MockResponse;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Encodes a solid blue bitmap of the given size as a JPEG at quality 90, giving real image
     * bytes to serve or to save.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test public void photoDialogShowsEachPhotoAndItsOwnErrorText() throws Exception {
        byte[] photo = jpeg(400, 300);
        // Only the first photo's path is served, so the second one must fail.
        try (Panel panel = new Panel((request, body) -> request.getTarget().equals("/panel/mobile/requests/42/photos/1")
                ? new MockResponse.Builder().setHeader("Content-Type", "image/jpeg").body(new Buffer().write(photo)).build() : null)) {
            ApiClient client = new ApiClient(panel.signIn(context));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            ReviewPhotoDialog dialog = new ReviewPhotoDialog(activity, client, executor, List.of(
                    new ReviewPhotoDialog.Item("/panel/mobile/requests/42/photos/1", "До работ"),
                    new ReviewPhotoDialog.Item("/panel/mobile/requests/42/photos/2", "После работ")));
            dialog.show();
            // The empty task finishes only after the earlier load on the single-thread executor,
            // and idling the looper then runs the UI update the load posted.
            executor.submit(() -> { }).get(); shadowOf(Looper.getMainLooper()).idle();
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            // The title is the caption followed by the position and the count, here 1 of 2.
            assertEquals("До работ · 1 из 2", shadowOf(shown).getTitle().toString());
            ImageView image = photo(shown.getWindow().getDecorView());
            assertEquals(View.VISIBLE, image.getVisibility()); assertNotNull(image.getDrawable());
            // On the first photo there is no previous one, so the negative button is disabled.
            assertFalse(shown.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
            shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            executor.submit(() -> { }).get(); shadowOf(Looper.getMainLooper()).idle();
            assertEquals("После работ · 2 из 2", shadowOf(shown).getTitle().toString());
            // The failed second photo shows its own error text in the dialog.
            assertTrue(texts(shown.getWindow().getDecorView()).contains("Фотография недоступна"));
            dialog.dismiss();
            assertFalse(shown.isShowing());
            executor.shutdown();
        }
    }

    /** The dialog's photo: the image view described by the photo's title. */
    private static ImageView photo(View view) {
        if (view instanceof ImageView image && image.getContentDescription() != null) return image;
        // Searches depth first and returns the first match.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { ImageView found = photo(group.getChildAt(i)); if (found != null) return found; }
        return null;
    }

    /**
     * Collects the text of every visible TextView, buttons included, depth first; hidden views are
     * skipped so only text the user sees is counted.
     */
    private static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        if (view instanceof TextView text && text.getVisibility() == View.VISIBLE) all.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) all.addAll(texts(group.getChildAt(i)));
        return all;
    }

    @Test public void recordingItemsAreParsedAndAMismatchedOneRefused() throws Exception {
        JSONObject ready = new JSONObject().put("id", 3).put("recording_state", "ready").put("audio_path", CallRecordingSource.path(42, 3))
                .put("byte_count", 300_000).put("mime_type", "audio/wav").put("talk_seconds", -5);
        CallRecordingItem item = new CallRecordingItem(42, ready);
        assertTrue(item.ready()); assertEquals(0, item.talkSeconds); assertEquals("Можно прослушать", item.status());
        // A MIME type other than audio/wav is refused.
        assertThrows(IllegalArgumentException.class, () -> new CallRecordingItem(42, new JSONObject(ready.toString()).put("mime_type", "audio/mpeg")));
        // The audio path belongs to request 42, so an item for request 41 is refused.
        assertThrows(IllegalArgumentException.class, () -> new CallRecordingItem(41, ready));
        assertEquals("Запись готовится", new CallRecordingItem(42, new JSONObject().put("id", 4).put("recording_state", "pending")).status());
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("1:02:05", CallRecordingItem.duration(3_725_000));
    }

    /** A WAV of the given size: a RIFF/WAVE header, then bytes that count up. */
    private static byte[] wav(int size) {
        byte[] data = new byte[size];
        // From offset 12 on, each byte holds its own index, wrapping at 256, so a slice of the
        // data shows which offset it came from.
        for (int i = 12; i < size; i++) data[i] = (byte) i;
        System.arraycopy("RIFF".getBytes(), 0, data, 0, 4); System.arraycopy("WAVE".getBytes(), 0, data, 8, 4);
        return data;
    }

    /** Serves the recording of request 42, id 3, answering Range requests unless told to ignore them. */
    private static Panel recordings(byte[] audio, boolean ranges) throws IOException {
        return new Panel((request, body) -> {
            if (!request.getTarget().equals(CallRecordingSource.path(42, 3))) return null;
            // String.valueOf turns a missing Range header into "null", which fails the match
            // instead of throwing; only a closed range from-to is understood.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(request.getHeaders().get("Range")));
            if (!ranges || !range.matches()) return new MockResponse.Builder().setHeader("Content-Type", "audio/wav").body(new Buffer().write(audio)).build();
            // The end is clamped to the last byte, so a range reaching past the data returns just
            // the bytes that exist.
            int from = Integer.parseInt(range.group(1)), to = Math.min(audio.length - 1, Integer.parseInt(range.group(2)));
            // The 206 answer with a Content-Range header is what tells the client that ranges are
            // supported.
            return new MockResponse.Builder().code(206).setHeader("Content-Type", "audio/wav")
                    .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + audio.length)
                    .body(new Buffer().write(audio, from, to - from + 1)).build();
        });
    }

    @Test public void recordingSourceReadsAcrossAChunkAndRefusesAServerWithoutRanges() throws Exception {
        // One chunk plus 1000 bytes, so reads cross a chunk boundary.
        byte[] audio = wav(CallRecordingSource.CHUNK + 1000);
        try (Panel panel = recordings(audio, true)) {
            CallRecordingSource source = new CallRecordingSource(panel.signIn(context), 42, 3, CallRecordingSource.path(42, 3), audio.length);
            source.prepare();
            byte[] read = new byte[16];
            // A read that starts 4 bytes before the chunk end returns only those 4 bytes; reads
            // stop at the chunk boundary.
            assertEquals(4, source.readAt(CallRecordingSource.CHUNK - 4, read, 0, 16));
            // The next read starts exactly at CHUNK and takes all 16 bytes from the second chunk.
            assertEquals(16, source.readAt(CallRecordingSource.CHUNK - 4 + 4, read, 0, 16));
            byte[] expected = new byte[16]; System.arraycopy(audio, CallRecordingSource.CHUNK, expected, 0, 16);
            assertArrayEquals(expected, read);
            assertEquals(-1, source.readAt(audio.length, read, 0, 16));
            // Preparing and all three reads together make just two server calls.
            assertEquals(2, panel.calls.size());
            source.close();
            // A closed source refuses even a size query.
            assertThrows(IOException.class, () -> source.getSize());
        }
        try (Panel panel = recordings(audio, false)) {
            CallRecordingSource source = new CallRecordingSource(panel.signIn(context), 42, 3, CallRecordingSource.path(42, 3), audio.length);
            // A server that ignores Range cannot back seeking, so prepare fails with the message
            // checked below.
            assertThrows(IOException.class, source::prepare);
            assertEquals("Сервер не поддержал перемотку записи. Обновите список", source.failureMessage());
        }
        Session session = Session.read(context); session.token = "t";
        // The path names recording 4 while the id is 3, so the source is refused on construction.
        assertThrows(IllegalArgumentException.class, () -> new CallRecordingSource(session, 42, 3, CallRecordingSource.path(42, 4), audio.length));
    }

    @Test public void playerPlaysARecordingOnTheHostMediaPlayer() throws Exception {
        byte[] audio = wav(10_000);
        // The shadow player reports 3000 ms for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        try (Panel panel = recordings(audio, true)) {
            Session session = panel.signIn(context);
            List<CallRecordingPlayer.State> seen = new ArrayList<>();
            CallRecordingPlayer[] player = new CallRecordingPlayer[1];
            // All executors are Runnable::run, so work runs inline; the one-element array lets the
            // listener read the player it belongs to and record each state change.
            player[0] = new CallRecordingPlayer(CallRecordingPlayer.AndroidEngine::new, Runnable::run, Runnable::run, Runnable::run, () -> seen.add(player[0].state()));
            CallRecordingSource.Factory sources = CallRecordingSource::new;
            player[0].open(sources.create(session, 42, 3, CallRecordingSource.path(42, 3), audio.length));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CallRecordingPlayer.State.READY, player[0].state()); assertEquals(3000, player[0].duration());
            player[0].toggle();
            assertEquals(CallRecordingPlayer.State.PLAYING, player[0].state());
            player[0].seek(5000);
            // Seeking to 5000 ms is clamped to the 3000 ms duration.
            assertEquals(3000, player[0].position());
            player[0].tick();
            player[0].toggle();
            assertEquals(CallRecordingPlayer.State.PAUSED, player[0].state());
            player[0].stop();
            assertEquals(CallRecordingPlayer.State.IDLE, player[0].state());
            assertEquals(List.of(CallRecordingPlayer.State.LOADING, CallRecordingPlayer.State.READY), seen.subList(0, 2));
            player[0].close();
            assertEquals(CallRecordingPlayer.State.CLOSED, player[0].state());
        }
        Session stale = Session.read(context); stale.server = "https://localhost:1"; stale.token = "t";
        CallRecordingPlayer broken = new CallRecordingPlayer(CallRecordingPlayer.AndroidEngine::new, Runnable::run, Runnable::run, Runnable::run, () -> { });
        broken.open(new CallRecordingSource(stale, 42, 3, CallRecordingSource.path(42, 3), audio.length));
        assertEquals(CallRecordingPlayer.State.ERROR, broken.state());
        assertEquals("Не удалось загрузить запись. Проверьте связь и повторите", broken.error());
    }

    @Test public void photoIsTurnedUprightAndCompressed() throws Exception {
        File file = new File(context.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(jpeg(400, 200)); }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Marking the 400 by 200 JPEG as rotated by 90 degrees means the prepared photo must come
        // out 200 wide and 400 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)); exif.saveAttributes();
        EvidenceMedia.Prepared prepared = EvidenceMedia.photo(context, Uri.fromFile(file));
        Bitmap upright = BitmapFactory.decodeByteArray(prepared.content, 0, prepared.content.length);
        assertEquals(200, upright.getWidth()); assertEquals(400, upright.getHeight());
        // original holds the size of the file as picked, before compression.
        assertFalse(prepared.video); assertEquals(file.length(), prepared.original); assertTrue(prepared.thumbnail.length > 0);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write("not an image".getBytes()); }
        assertEquals("Фотография не читается", assertThrows(IOException.class, () -> EvidenceMedia.photo(context, Uri.fromFile(file))).getMessage());
        // A limit of 100 bytes refuses a stream of 101.
        assertEquals("Файл слишком большой", assertThrows(IOException.class, () -> EvidenceMedia.read(new ByteArrayInputStream(new byte[101]), 100)).getMessage());
    }

    @Test public void videoChecksItsSourceBeforeTranscoding() throws Exception {
        // A missing file fails before any other check.
        assertThrows(IOException.class, () -> EvidenceMedia.video(context, Uri.fromFile(new File(context.getCacheDir(), "missing.mp4"))));
        File file = new File(context.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write("no video track".getBytes()); }
        assertEquals("Выберите видеофайл", assertThrows(IOException.class, () -> EvidenceMedia.video(context, Uri.fromFile(file))).getMessage());
        Uri large = Uri.parse("content://media/external/video/1");
        // The stream yields 250,000,001 bytes, one more than the 250,000,000 bound named in the
        // message.
        shadowOf(context.getContentResolver()).registerInputStream(large, new InputStream() {
            long left = 250_000_001L;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            // The bulk read only counts bytes down without writing any, so no large buffer is
            // held.
            @Override public int read(byte[] buffer, int offset, int length) {
                if (left <= 0) return -1;
                int count = (int) Math.min(length, left); left -= count; return count;
            }
        });
        assertEquals("Исходное видео больше 250 МБ. Выберите короткий фрагмент.",
                assertThrows(IOException.class, () -> EvidenceMedia.video(context, large)).getMessage());
        // Every failed attempt leaves the evidence-work directory empty.
        assertEquals(0, new File(context.getCacheDir(), "evidence-work").list().length);
    }

    @Test public void workIconDrawsInItsBoundsWithAlphaAndFilter() {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        WorkIcon icon = new WorkIcon(WorkIcon.Kind.BELL, Color.BLACK);
        icon.setBounds(0, 0, 48, 48); icon.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
        icon.draw(new Canvas(bitmap));
        int red = 0;
        // The SRC_IN filter keeps the shape's alpha but paints it red, so every pixel drawn must
        // have full red.
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) if (Color.alpha(bitmap.getPixel(x, y)) > 0) { red++; assertEquals(255, Color.red(bitmap.getPixel(x, y))); }
        assertTrue(red > 50);
        // With alpha 0 the icon draws nothing, and every pixel stays transparent.
        bitmap.eraseColor(Color.TRANSPARENT); icon.setAlpha(0); icon.draw(new Canvas(bitmap));
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) assertEquals(0, Color.alpha(bitmap.getPixel(x, y)));
    }
}
