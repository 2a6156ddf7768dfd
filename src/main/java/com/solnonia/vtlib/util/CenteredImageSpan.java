/*
 * Draws an ImageSpan's drawable centered vertically on the text's glyph height instead of resting
 * it on the baseline.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public final class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The midpoint of ascent and descent around baseline y, minus half the drawable height;
        // with y 100, ascent -40, descent 10 and a 20-pixel drawable, the center is 85 and transY
        // is 75.
        float transY = (y + y + fm.descent + fm.ascent) / 2.0f - d.getBounds().bottom / 2.0f;
        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
