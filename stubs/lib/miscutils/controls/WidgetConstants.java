/*
 * Stand-in for miscutils.controls.WidgetConstants of the unserved "miscutils" library (not available
 * to this build). Only the members the app calls (views.Slider's thumb drawable) are written here:
 * factories for anti-aliased Paints.
 */
package miscutils.controls;

import android.graphics.Paint;

public class WidgetConstants {

    private WidgetConstants() {}

    /** An anti-aliased paint that fills shapes with the given colour. */
    public static Paint fillPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    /** An anti-aliased paint that outlines shapes with the given colour and stroke width (px). */
    public static Paint strokePaint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        return paint;
    }
}
