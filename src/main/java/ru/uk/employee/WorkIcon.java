/*
 * Draws one of a fixed set of outline icons as a Drawable, designed on a 24x24 grid and scaled to
 * the bounds it is given. The constructor fixes the kind and a rounded stroke paint. draw maps the
 * grid onto the bounds, strokes the shapes for the kind and restores the canvas. Alpha and colour
 * filter changes go straight to that paint.
 */
package ru.uk.employee;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Тонкие пиктограммы в общей геометрии работы УК. */
final class WorkIcon extends Drawable {
    enum Kind { REQUESTS, PLANS, BELL, MORE, BACK, CAMERA, GALLERY, CLOCK, PIN, USER, NEXT, HISTORY, OUTAGE, CHECK }
    private final Kind kind; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stroke width is in grid units, so on 48-pixel bounds strokes come out 1.7 × 2 = 3.4 pixels
     * wide.
     */
    WorkIcon(Kind kind, int color) { this.kind = kind; p.setColor(color); p.setStrokeWidth(1.7f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); }

    @Override public void draw(Canvas c) {
        // Grid point (x, y) lands at left + x·width/24; for bounds from 10 to 58, grid x 12 maps
        // to 10 + 12·2 = 34. The saved count lets the final restore undo both transforms.
        int sc = c.save(); c.translate(getBounds().left, getBounds().top); c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        switch (kind) {
            case REQUESTS:
                c.drawRoundRect(new RectF(5, 4, 19, 21), 2f, 2f, p); c.drawRoundRect(new RectF(9, 2, 15, 6), 1f, 1f, p); line(c, 9, 11, 15, 11); line(c, 9, 15, 15, 15); break;
            case PLANS:
                c.drawRoundRect(new RectF(4, 5, 20, 21), 2f, 2f, p); line(c, 8, 3, 8, 7); line(c, 16, 3, 16, 7); line(c, 4, 10, 20, 10); line(c, 8, 15, 11, 18, 16, 13); break;
            case BELL:
                line(c, 8, 18, 4, 18, 6, 15, 6, 10); c.drawArc(new RectF(6, 4, 18, 16), 180, 180, false, p); line(c, 18, 10, 18, 15, 20, 18, 8, 18); line(c, 10, 21, 14, 21); line(c, 12, 2, 12, 4); break;
            case MORE: c.drawCircle(5, 12, 1, p); c.drawCircle(12, 12, 1, p); c.drawCircle(19, 12, 1, p); break;
            case BACK: line(c, 15, 5, 8, 12, 15, 19); line(c, 8, 12, 21, 12); break;
            case CAMERA:
                line(c, 4, 7, 8, 7, 10, 4, 14, 4, 16, 7, 20, 7, 21, 8, 21, 19, 3, 19, 3, 8, 4, 7); c.drawCircle(12, 13, 4, p); break;
            case GALLERY:
                c.drawRoundRect(new RectF(3, 3, 21, 21), 2f, 2f, p); c.drawCircle(8, 8, 1.5f, p); line(c, 4, 18, 10, 12, 14, 16, 17, 13, 20, 17); break;
            case CLOCK: c.drawCircle(12, 12, 9, p); line(c, 12, 6, 12, 12, 16, 14); break;
            case PIN:
                Path pin = new Path(); pin.moveTo(12, 22); pin.cubicTo(9, 17, 5, 14, 5, 9); pin.cubicTo(5, 0, 19, 0, 19, 9); pin.cubicTo(19, 14, 15, 17, 12, 22); c.drawPath(pin, p); c.drawCircle(12, 9, 2.5f, p); break;
            case USER:
                // The shoulder oval reaches y 29, past the grid, but only its upper half from 180°
                // sweeping 180° is drawn, ending at y 21.
                c.drawCircle(12, 7, 4, p); c.drawArc(new RectF(4, 13, 20, 29), 180, 180, false, p); break;
            case NEXT: line(c, 9, 5, 16, 12, 9, 19); break;
            case HISTORY:
                c.drawArc(new RectF(4, 4, 21, 21), 210, 300, false, p); line(c, 3, 4, 3, 10, 9, 10); line(c, 12, 7, 12, 13, 16, 15); break;
            case OUTAGE:
                Path drop = new Path(); drop.moveTo(12, 2); drop.cubicTo(10, 6, 5, 11, 5, 15); drop.cubicTo(5, 24, 19, 24, 19, 15); drop.cubicTo(19, 11, 14, 6, 12, 2); c.drawPath(drop, p); line(c, 8, 16, 10, 19); break;
            case CHECK: line(c, 4, 12, 9, 17, 20, 6); break;
        }
        c.restoreToCount(sc);
    }
    /**
     * Takes flat x, y pairs and strokes one open polyline through them; every call passes an even
     * count, since an odd one would read past the array.
     */
    private void line(Canvas c, float... v) { Path path = new Path(); path.moveTo(v[0], v[1]); for (int i = 2; i < v.length; i += 2) path.lineTo(v[i], v[i + 1]); c.drawPath(path, p); }
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
    /**
     * Translucent because only thin strokes are painted and the rest of the bounds stays clear.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
