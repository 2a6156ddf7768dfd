package com.solnonia.vtlib.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sync dialog's progress view: fills from the bottom up in the given colour to the progress
 * percentage (0-100), with an optional text drawn in the middle.
 */
public class WaveProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private String text = "";

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(String color, int width, int height) {
        paint.setColor(Color.parseColor(color));
        paint.setTextSize(Math.min(width, height) / 20f);
        invalidate();
    }

    public void reset() {
        setProgress(0, "");
    }

    public void setProgress(int progress, String text) {
        this.progress = Math.max(0, Math.min(100, progress));
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getHeight() * (100 - progress) / 100f;
        canvas.drawRect(0, top, getWidth(), getHeight(), paint);
        if (!text.isEmpty()) canvas.drawText(text, 0, getHeight() / 2f, paint);
    }
}
