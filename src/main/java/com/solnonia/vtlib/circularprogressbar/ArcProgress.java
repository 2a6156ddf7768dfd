/*
 * Every setter stores its value and calls invalidate, so onDraw repaints from the fields alone.
 * Stroke width and text sizes scale with the smaller side of the view, and the ring is centred in
 * the larger one. Progress is kept within 0..max and max above zero, which keeps the filled sweep
 * between 0 and 270 degrees.
 */
package com.solnonia.vtlib.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open ring (270 degrees) filled in proportion to progress / max, with a value text and an
 * optional suffix in the middle and a subtext at the bottom. The state is a caller-defined
 * marker that the screens read back (0 and 1 pick their colours).
 */
public class ArcProgress extends View {
    /**
     * The ring leaves a 90-degree gap, which onDraw places at the bottom.
     */
    private static final float ARC_ANGLE = 270f;

    /**
     * One Paint is reused for both arcs and both texts, so onDraw sets style, colour and size
     * before each draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused rect, recomputed on every draw from the current view size.
     */
    private final RectF rect = new RectF();
    /**
     * setMax ignores values of zero or less, so this stays positive and onDraw never divides by
     * zero.
     */
    private int max = 100;
    private int progress;
    /**
     * Not read by onDraw; it is only stored and returned through getState.
     */
    private int state;
    private int finishedStrokeColor = Color.WHITE;
    /**
     * No setter changes it in this class, so the unfilled track is always gray.
     */
    private int unfinishedStrokeColor = Color.GRAY;
    private int textColor = Color.WHITE;
    private int bottomTextColor = Color.WHITE;
    private String valueText = "";
    private String suffixText = "";
    private boolean suffixDisplay;
    private String bottomSubtext = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A smaller max also pulls progress down: progress 80 followed by setMax(50) leaves progress
     * at 50.
     */
    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            this.progress = Math.min(progress, max);
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamped to 0..max: -5 becomes 0, and 150 with max 100 becomes 100.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setBottomTextColor(int color) {
        bottomTextColor = color;
        invalidate();
    }

    public void setValueText(String text) {
        // Null is stored as an empty string so drawText always gets a string.
        valueText = text == null ? "" : text;
        invalidate();
    }

    public void setSuffixText(String text) {
        suffixText = text == null ? "" : text;
        invalidate();
    }

    public void setSuffixDisplay(boolean display) {
        suffixDisplay = display;
        invalidate();
    }

    public void setBottomSubtext(String text) {
        bottomSubtext = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring fits the smaller side; before layout that side is zero and nothing is drawn.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        // The stroke is a twelfth of the side and the rect is inset by half a stroke so the stroke
        // stays inside the square: a 240x120 view gives size 120, stroke 10, left 65, top 5 and a
        // rect from 65,5 to 175,115.
        float stroke = size / 12f;
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        rect.set(left, top, left + size - stroke, top + size - stroke);
        // Canvas angles run clockwise from 3 o'clock, so the start is 135 degrees (lower left) and
        // the ring ends at 45 (lower right); with progress 50 of 100 the filled sweep is 135
        // degrees.
        float start = 270f - ARC_ANGLE / 2f;
        float finished = ARC_ANGLE * progress / max;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(unfinishedStrokeColor);
        // The unfilled track starts where the filled part ends, so the two parts never overlap.
        canvas.drawArc(rect, start + finished, ARC_ANGLE - finished, false, paint);
        paint.setColor(finishedStrokeColor);
        // Skipped when nothing is filled.
        if (finished > 0) canvas.drawArc(rect, start, finished, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
        paint.setTextSize(size / 6f);
        String text = suffixDisplay ? valueText + suffixText : valueText;
        // Centred horizontally on the rect; adding a third of the text size to the baseline
        // roughly centres the glyphs vertically.
        canvas.drawText(text, rect.centerX(), rect.centerY() + paint.getTextSize() / 3f, paint);
        paint.setColor(bottomTextColor);
        paint.setTextSize(size / 12f);
        // The subtext baseline sits one stroke above the rect bottom, inside the gap of the ring.
        canvas.drawText(bottomSubtext, rect.centerX(), rect.bottom - stroke, paint);
    }
}
