/*
 * Shows request photos one at a time in an alert dialog, with back and next buttons when there is
 * more than one photo. Each selection cancels the previous load and bumps a selection counter. It
 * then submits a background task that fetches the bytes through the client, downsamples them and
 * posts the bitmap to the UI thread. The bitmap is shown only if the counter still matches and the
 * dialog and activity are alive. Any dismissal releases the load and clears the image. show reads
 * the first item, so the list must not be empty.
 */
package ru.uk.employee;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Dialog that shows request photos one at a time, loading each in the background. */
final class ReviewPhotoDialog {
    static final class Item {
        final String path; final String title;

        Item(String path, String title) { this.path = path; this.title = title; }
    }

    private final Activity activity;
    private final ApiClient client;
    private final ExecutorService executor;
    private final List<Item> items;
    private final int maxDimension;
    private final AlertDialog dialog;
    private final TextView status;
    private final ImageView image;
    /**
     * Position of the shown photo; only select changes it.
     */
    private int index;
    /**
     * Volatile because the worker compares its captured token with this counter, which release
     * increments on the UI thread; a mismatch marks the load as stale.
     */
    private volatile int selection;
    /**
     * The last submitted load, cancelled by release.
     */
    private Future<?> loading;

    ReviewPhotoDialog(Activity activity, ApiClient client, ExecutorService executor, List<Item> items) {
        this.activity = activity;
        this.client = client;
        this.executor = executor;
        this.items = items;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int imageHeight = Math.max(1, metrics.heightPixels / 2);
        // Photos get half the screen height; decoding targets the larger of screen width and that
        // height, capped at 1600, so a 1080x2400 screen gives height 1200 and limit 1200.
        maxDimension = Math.max(1, Math.min(1600, Math.max(metrics.widthPixels, imageHeight)));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(activity);
        int pad = Math.round(16 * metrics.density);
        status.setPadding(pad, pad, pad, pad);
        status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(body)
                .setPositiveButton("Закрыть", null);
        if (items.size() > 1) builder.setNegativeButton("Назад", null).setNeutralButton("Далее", null);
        dialog = builder.create();
        // Every way of closing the dialog cancels the running load and clears the bitmap.
        dialog.setOnDismissListener(ignored -> release());
    }

    void show() {
        dialog.setTitle(items.get(0).title);
        dialog.show();
        if (items.size() > 1) {
            // Buttons exist only after show; replacing their click listeners keeps the dialog open
            // while moving between photos.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> select(index - 1));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> select(index + 1));
        }
        select(0);
    }

    void dismiss() {
        // Dismissal also fires the dismiss listener, so release runs twice; the second run only
        // bumps the counter again and clears an already empty image.
        release();
        dialog.dismiss();
    }

    private void release() {
        selection++;
        Future<?> current = loading;
        // cancel(true) interrupts a running worker, but a late result is still blocked by the
        // token check.
        if (current != null) { current.cancel(true); loading = null; }
        image.setImageDrawable(null);
    }

    private void select(int next) {
        // Out-of-range indices are ignored, so back on the first photo does nothing.
        if (next < 0 || next >= items.size()) return;
        release(); index = next; final Item item = items.get(next);
        String title = item.title;
        if (items.size() > 1) {
            // For example, the second of three photos gets its title plus " · 2 из 3".
            title += " · " + (index + 1) + " из " + items.size();
            // Back is enabled except on the first photo and next except on the last.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(index > 0);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(index + 1 < items.size());
        }
        dialog.setTitle(title);
        image.setContentDescription(title);
        image.setVisibility(View.GONE);
        status.setText("Загружаем фотографию…");
        status.setVisibility(View.VISIBLE);
        // Captured after release incremented the counter, so this load owns the current value.
        final int token = selection;
        loading = executor.submit(() -> {
            Bitmap decoded = null;
            try {
                // Checks before and after the fetch skip the network call or the decode once the
                // user has moved on.
                if (token != selection) return;
                byte[] bytes = client.image(item.path);
                if (token != selection) return;
                decoded = decode(bytes, maxDimension);
            } catch (Exception ignored) {}
            final Bitmap result = decoded;
            activity.runOnUiThread(() -> {
                // The update is dropped if another photo was selected or the dialog or activity is
                // gone.
                if (token != selection || !dialog.isShowing() || activity.isDestroyed() || activity.isFinishing()) return;
                if (result == null) {
                    status.setText("Фотография недоступна");
                    return;
                }
                status.setVisibility(View.GONE);
                image.setImageBitmap(result);
                image.setVisibility(View.VISIBLE);
            });
        });
    }

    /** Downsamples by powers of two until the larger side fits maxDimension, keeping the full frame. */
    static Bitmap decode(byte[] bytes, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Bytes that cannot be read as an image give non-positive bounds and null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // The sample size doubles while the largest side exceeds the limit times the sample: 4000
        // px with limit 1200 goes 1, 2, 4, giving a 1000 px side; the long cast keeps the product
        // from overflowing.
        int largest = Math.max(bounds.outWidth, bounds.outHeight); bounds.inSampleSize = 1;
        while (largest > (long) maxDimension * bounds.inSampleSize) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }
}
