/*
 * Turns a picked photo or video into upload-ready bytes plus a small JPEG preview, returned
 * together as a Prepared value. A photo is read into memory and decoded at a power-of-two
 * subsample. It is turned upright from its EXIF orientation, shrunk to a 2560-pixel long side and
 * JPEG-encoded at falling quality until it fits 4,000,000 bytes. A video is copied to a cache file
 * and checked through its metadata, then re-encoded by transcode on a private looper thread into
 * H.264/AAC within 1280x720; the first frame of the result gives the preview. Failures surface as
 * exceptions, most of them IOExceptions carrying user-facing messages.
 */
package ru.uk.employee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.metrics.LogSessionId;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Codec;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class EvidenceMedia {
    /**
     * Backed by ConcurrentHashMap, so several threads can add, check and remove keys without
     * outside locking.
     */
    static final Set<String> preparing = ConcurrentHashMap.newKeySet();
    /**
     * Size ceiling for the compressed video checked after transcoding; photos use their own
     * 4,000,000-byte limit.
     */
    static final int MAX_BYTES = 20_000_000;

    /**
     * Reads the whole stream into memory and closes it, throwing before any chunk would push the
     * total past maxBytes. A total of exactly maxBytes is accepted, and maxBytes + 1 is rejected.
     * A null stream, which openInputStream can return, becomes an IOException.
     */
    static byte[] read(InputStream input, int maxBytes) throws IOException {
        if (input == null) throw new IOException("Файл недоступен");
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) {
                // The check runs before the write, so the buffer never grows beyond the limit;
                // with a 40,000,000 limit, 39,990,000 buffered bytes plus a 32,768-byte chunk
                // throws.
                if (output.size() + count > maxBytes) throw new IOException("Файл слишком большой");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static Prepared photo(Context context, Uri source) throws Exception {
        // The source itself may be up to 40,000,000 bytes; only the re-encoded JPEG must fit the
        // 4,000,000-byte limit below.
        byte[] raw = read(context.getContentResolver().openInputStream(source), 40_000_000);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels; when the bytes are
        // not a decodable image, outWidth and outHeight stay below 1, and the check below rejects
        // them.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        // The product is taken in long so that large declared sizes cannot overflow int before the
        // 100,000,000-pixel ceiling is compared.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
            throw new IOException("Фотография не читается");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles the sample size until the long side divided by it is at most 5120; a 12000-pixel
        // side gives 12000, 6000, then 3000, so inSampleSize ends at 4.
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / decode.inSampleSize > 5120) decode.inSampleSize *= 2;
        Bitmap original = BitmapFactory.decodeByteArray(raw, 0, raw.length, decode);
        if (original == null) throw new IOException("Фотография не читается");
        try {
            // The decoded bitmap ignores EXIF orientation, so the tag is read separately from the
            // same bytes.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(raw));
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // Transpose is a 90-degree rotation followed by a mirror, and transverse is a
            // 270-degree rotation followed by a mirror; any other value leaves the matrix as
            // identity, and the bitmap is not copied.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(270);
                    matrix.postScale(-1, 1);
                }
            }
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(original, 0, 0,
                        original.getWidth(), original.getHeight(), matrix, true);
                // createBitmap can hand back the same instance, so the old bitmap is recycled only
                // when a new one was produced.
                if (rotated != original) original.recycle();
                original = rotated;
            }
        } catch (IOException ignored) {
            // Unreadable EXIF data leaves the image in its decoded orientation.
        }
        Bitmap target = original;
        try {
            // Caps the long side at 2560: a 3000x2000 bitmap gets a scale of about 0.853 and
            // becomes 2560x1706 after int truncation.
            double scale = Math.min(1.0,
                    2560.0 / Math.max(target.getWidth(), target.getHeight()));
            if (scale < 1.0) {
                Bitmap resized = Bitmap.createScaledBitmap(target,
                        (int) (target.getWidth() * scale),
                        (int) (target.getHeight() * scale), true);
                target.recycle();
                target = resized;
            }
            byte[] full = new byte[0];
            // Tries quality 88, then 82, then 76, and stops at the first result of at most
            // 4,000,000 bytes; if even 76 is too large, the check below throws.
            for (int quality : new int[]{88, 82, 76}) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                target.compress(Bitmap.CompressFormat.JPEG, quality, output);
                full = output.toByteArray();
                if (full.length <= 4_000_000) break;
            }
            if (full.length > 4_000_000) throw new IOException(
                    "Фото после сжатия больше 4 МБ. Снимите отдельный участок крупнее.");
            // The preview is built from target before the finally block recycles it; original
            // records the source byte count, and duration is 0 for photos.
            return new Prepared(full, thumbnail(target), false, raw.length, 0);
        } finally {
            // Runs on success and failure alike; every earlier bitmap was already recycled when it
            // was replaced, so target is the only one left.
            target.recycle();
        }
    }

    static Prepared video(Context context, Uri source) throws Exception {
        File workDirectory = new File(context.getCacheDir(), "evidence-work");
        if (!workDirectory.isDirectory() && !workDirectory.mkdirs())
            throw new IOException("Не хватает места для видео");
        // The output temp file is created only to reserve a unique name and is then deleted, so
        // the Transformer writes a fresh file; the finally block removes both files on every exit.
        File input = File.createTempFile("source-", ".video", workDirectory);
        File output = File.createTempFile("compressed-", ".mp4", workDirectory);
        output.delete();
        try {
            try (InputStream stream = context.getContentResolver().openInputStream(source);
                 FileOutputStream copy = new FileOutputStream(input)) {
                // The null check sits inside the try, so the already-opened FileOutputStream is
                // still closed when the source is unavailable.
                if (stream == null) throw new IOException("Видео недоступно");
                byte[] buffer = new byte[32 * 1024];
                long copied = 0;
                for (int count; (count = stream.read(buffer)) != -1; ) {
                    copied += count;
                    // The byte count is kept in a long and checked per chunk; a partial copy that
                    // exceeds 250,000,000 bytes is deleted by the outer finally.
                    if (copied > 250_000_000L) throw new IOException(
                            "Исходное видео больше 250 МБ. Выберите короткий фрагмент.");
                    copy.write(buffer, 0, count);
                }
            }
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            long duration;
            int width;
            int height;
            int rotation;
            try {
                metadata.setDataSource(input.getPath());
                // Files without a video track, such as audio-only clips, are rejected before any
                // parsing.
                if (!"yes".equals(metadata.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
                    throw new IOException("Выберите видеофайл");
                duration = Long.parseLong(metadata.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
                width = Integer.parseInt(metadata.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(metadata.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                rotation = Integer.parseInt(metadata.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } finally {
                metadata.release();
            }
            // Swaps to the displayed size, so a 1920x1080 clip with rotation 90 is treated as
            // 1080x1920.
            if (rotation == 90 || rotation == 270) {
                int swap = width;
                width = height;
                height = swap;
            }
            // Duration is in milliseconds, so the accepted range is 1 ms up to one minute.
            if (duration < 1 || duration > 60_000)
                throw new IOException("Видео — до одной минуты. Выберите короткий фрагмент.");
            if (width < 1 || height < 1 || width > 8192 || height > 8192)
                throw new IOException("Формат видео не поддерживается");
            // The scale keeps the long side within 1280 and the short side within 720, and it
            // never upscales; 2000x1000 gives min(0.64, 0.72) = 0.64 and becomes 1280x640.
            double scale = Math.min(1.0, Math.min(1280.0 / Math.max(width, height),
                    720.0 / Math.min(width, height)));
            // Truncates each side to an even number of at least 2; an unscaled 1001x500 clip
            // becomes 1000x500.
            int targetWidth = Math.max(2, ((int) (width * scale)) / 2 * 2);
            int targetHeight = Math.max(2, ((int) (height * scale)) / 2 * 2);
            transcode(context, input, output, targetWidth, targetHeight);
            // The same check also rejects a missing or empty output file.
            if (!output.isFile() || output.length() == 0
                    || output.length() > MAX_BYTES) throw new IOException(
                    "Видео после сжатия больше 20 МБ. Выберите более короткий фрагмент.");
            MediaMetadataRetriever first = new MediaMetadataRetriever();
            byte[] thumb;
            try {
                first.setDataSource(output.getPath());
                // Decoding the first frame of the compressed file confirms that it plays back and
                // also supplies the preview.
                Bitmap frame = first.getFrameAtTime(0);
                if (frame == null) throw new IOException(
                        "Не удалось проверить видео после сжатия");
                try {
                    thumb = thumbnail(frame);
                } finally {
                    frame.recycle();
                }
            } finally {
                first.release();
            }
            // original is the byte size of the copied source, and duration is in milliseconds.
            return new Prepared(Files.readAllBytes(output.toPath()), thumb,
                    true, input.length(), duration);
        } finally {
            input.delete();
            output.delete();
        }
    }

    /**
     * Scales so the long side is at most 360 and never enlarges; 2560x1706 gives a scale of
     * 0.140625 and becomes 360x239. Math.max keeps very thin images from reaching a zero
     * dimension.
     */
    private static byte[] thumbnail(Bitmap source) {
        double scale = Math.min(1.0, 360.0 / Math.max(source.getWidth(), source.getHeight()));
        Bitmap result = Bitmap.createScaledBitmap(source,
                Math.max(1, (int) (source.getWidth() * scale)),
                Math.max(1, (int) (source.getHeight() * scale)), true);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 80, output);
            return output.toByteArray();
        } finally {
            // createScaledBitmap may return the source when the size is unchanged, and the source
            // belongs to the caller, so only a distinct result is recycled.
            if (result != source) result.recycle();
        }
    }

    /**
     * Runs a Media3 export and blocks the caller for up to 180 seconds. The Transformer is built,
     * started and cancelled only on the private looper, because it was bound to that looper. The
     * latch is released by completion, by an export error or by a setup exception; failure carries
     * the error back to the waiting thread.
     */
    private static void transcode(Context context, File input, File output,
                                  int width, int height) throws Exception {
        HandlerThread thread = new HandlerThread("intake-video-compression");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Holds the started Transformer so the cleanup task can cancel it.
        AtomicReference<Transformer> current = new AtomicReference<>();
        handler.post(() -> {
            try {
                // At the requested 2,000,000 and 96,000 bits per second, one minute is about
                // 15,720,000 bytes, under MAX_BYTES.
                DefaultEncoderFactory encoders = new DefaultEncoderFactory.Builder(context)
                        .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                                .setBitrate(2_000_000).build())
                        .setRequestedAudioEncoderSettings(new AudioEncoderSettings.Builder()
                                .setBitrate(96_000).build())
                        .build();
                // Reporting that both tracks need encoding makes the Transformer re-encode them
                // instead of passing them through, so the requested bitrates and the target size
                // apply.
                Codec.EncoderFactory mandatory = new Codec.EncoderFactory() {
                    @Override
                    public Codec createForAudioEncoding(Format format, LogSessionId logSessionId)
                            throws ExportException {
                        return encoders.createForAudioEncoding(format, logSessionId);
                    }

                    @Override
                    public Codec createForVideoEncoding(Format format, LogSessionId logSessionId)
                            throws ExportException {
                        return encoders.createForVideoEncoding(format, logSessionId);
                    }

                    @Override
                    public boolean audioNeedsEncoding() {
                        return true;
                    }

                    @Override
                    public boolean videoNeedsEncoding() {
                        return true;
                    }
                };
                Transformer transformer = new Transformer.Builder(context)
                        .setLooper(thread.getLooper())
                        .setEncoderFactory(mandatory)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .addListener(new Transformer.Listener() {
                            @Override
                            public void onCompleted(Composition composition,
                                                    ExportResult result) {
                                finished.countDown();
                            }

                            @Override
                            public void onError(Composition composition,
                                                ExportResult result,
                                                ExportException exception) {
                                failure.set(exception);
                                finished.countDown();
                            }
                        }).build();
                current.set(transformer);
                // The clip is re-timed to 30 frames per second and scaled to fit the even target
                // size; the first, empty list means no audio processing.
                EditedMediaItem source = new EditedMediaItem.Builder(
                        MediaItem.fromUri(Uri.fromFile(input)))
                        .setFrameRate(30)
                        .setEffects(new Effects(Collections.emptyList(),
                                Collections.singletonList(Presentation
                                        .createForWidthAndHeight(width, height,
                                                Presentation.LAYOUT_SCALE_TO_FIT))))
                        .build();
                transformer.start(new Composition.Builder(
                                new EditedMediaItemSequence.Builder(source).build())
                                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                                .build(), output.getPath());
            } catch (Exception error) {
                failure.set(error);
                finished.countDown();
            }
        });
        try {
            // A timeout or a recorded failure both become IOExceptions; the failure is kept as the
            // cause.
            if (!finished.await(180, TimeUnit.SECONDS)) throw new IOException(
                    "Сжатие видео заняло слишком много времени. Попробуйте более короткий фрагмент.");
            if (failure.get() != null)
                throw new IOException("Не удалось сжать видео на этом телефоне. "
                        + "Попробуйте снять короткое видео камерой.", failure.get());
        } finally {
            // Cleanup is posted to the same looper that owns the Transformer; quitSafely then ends
            // the thread, and join waits at most 5 seconds for it.
            handler.post(() -> {
                Transformer transformer = current.get();
                if (transformer != null) transformer.cancel();
                thread.quitSafely();
            });
            thread.join(5_000);
        }
    }

    /**
     * Result of one preparation: the upload bytes, a JPEG preview, a video flag, the source byte
     * size and the duration in milliseconds, which is 0 for photos.
     */
    static final class Prepared {
        final byte[] content;
        final byte[] thumbnail;
        final boolean video;
        final long original;
        final long duration;

        Prepared(byte[] content, byte[] thumbnail, boolean video,
                 long original, long duration) {
            this.content = content;
            this.thumbnail = thumbnail;
            this.video = video;
            this.original = original;
            this.duration = duration;
        }
    }
}
