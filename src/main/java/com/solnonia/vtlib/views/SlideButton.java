/*
 * Draws a three-way pill-shaped switch whose left, middle and right segments stand for the on, off
 * and auto states, with a thumb behind the selected label. The initial state comes from a stored
 * choose mode, sizes are fixed in onMeasure, and onDraw paints background, thumb and labels from
 * the measured size. Touches hide the thumb until the finger lifts, when the lift position picks a
 * segment, the listener hears of any change, and the view redraws.
 */
package com.solnonia.vtlib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.AppSettings;
import com.solnonia.vtlib.util.DeviceUtils;

public class SlideButton extends View {
    public static interface OnStateChangeListener {
        public void onStateChanged(ButtonState state);
    }

    public static enum ButtonState {
        /**
         * ON maps to the left segment, OFF to the middle and AUTO to the right, in both touch
         * handling and drawing.
         */
        BUTTON_ON, BUTTON_OFF, BUTTON_AUTO;
    }

    private Paint paint;

    private String leftText, middleText, rightText;
    private int width, height;
    private int unselectTextColor, selectTextColor, fillColor, borderColor;
    private int textSize;

    private float textPaddingLeft = 0;
    private float textPaddingRight = 0;

    /**
     * While true the thumb is not drawn, so it disappears for the length of a press.
     */
    private boolean touching = false;
    private float touchX = 0;

    /**
     * One third of the measured width, computed in onMeasure; it stays zero until the first
     * measure pass.
     */
    private int segmentWidth;
    private int borderWidth = DeviceUtils.dpToPx(1);
    private int buttonColor;

    private OnStateChangeListener listener;

    private ButtonState state = ButtonState.BUTTON_OFF;

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArr = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.SwitchButtonAttr, defStyle, 0);
        readAttributes(typedArr);
        typedArr.recycle();
        paint = new Paint();

        int chooseMode = AppSettings.getInstance().getChooseMode();
        // Mode 0 selects AUTO, 1 selects OFF, and any other value selects ON; this initial state
        // is set without notifying a listener.
        state = chooseMode == 0 ? ButtonState.BUTTON_AUTO : chooseMode == 1 ? ButtonState.BUTTON_OFF : ButtonState.BUTTON_ON;
    }

    private void readAttributes(TypedArray typedArr) {
        fillColor = typedArr.getColor(AppResources.Styleable.SwitchButtonAttr_backgroundFillColor, 0);
        borderColor = typedArr.getColor(AppResources.Styleable.SwitchButtonAttr_backgroundBorderColor, 0);
        selectTextColor = typedArr.getColor(AppResources.Styleable.SwitchButtonAttr_selectTextColor, 0);
        unselectTextColor = typedArr.getColor(AppResources.Styleable.SwitchButtonAttr_unSelectTextColor, 0);
        textSize = typedArr.getDimensionPixelSize(AppResources.Styleable.SwitchButtonAttr_buttonTextSize, 18);

        // onDraw measures all three labels by their length, so each text attribute is expected to
        // be present in the layout.
        leftText = typedArr.getString(AppResources.Styleable.SwitchButtonAttr_textLeft);
        middleText = typedArr.getString(AppResources.Styleable.SwitchButtonAttr_textMiddle);
        rightText = typedArr.getString(AppResources.Styleable.SwitchButtonAttr_textRight);

        textPaddingLeft = typedArr.getDimension(AppResources.Styleable.SwitchButtonAttr_textPaddingLeft, 0);
        textPaddingRight = typedArr.getDimension(AppResources.Styleable.SwitchButtonAttr_textPaddingRight, 0);
        buttonColor = typedArr.getColor(AppResources.Styleable.SwitchButtonAttr_buttonColor, 0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);

        // Integer division drops the remainder, so a width of 301 gives segments of 100.
        segmentWidth = width / 3;

        setMeasuredDimension(width, height);
    }

    public void setListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * EXACTLY and UNSPECIFIED take the spec size as given, while AT_MOST caps it at 200, so a
     * limit of 500 gives 200 and a limit of 150 gives 150.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 200;
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(200, specSize);
                break;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 200;
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(200, specSize);
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        height = getMeasuredHeight();
        width = getMeasuredWidth();

        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        RectF background = new RectF();
        background.left = 0;
        background.top = 0;
        background.right = width;
        background.bottom = height;
        // A corner radius of half the height rounds the ends into semicircles.
        canvas.drawRoundRect(background, height / 2, height / 2, paint);

        // Should draw it between background and text
        drawThumb(canvas);

        // The shared paint is reset to the unselected color before each label, and only the label
        // matching the current state switches to the selected color.
        paint.setColor(unselectTextColor);

        if (state == ButtonState.BUTTON_ON)
            paint.setColor(selectTextColor);

        paint.setTextSize(textSize);
        Rect leftBounds = new Rect();
        paint.getTextBounds(leftText, 0, leftText.length(), leftBounds);

        // Subtracting bounds.top centers the glyph box vertically; with a height of 60, a top of
        // -20 and a glyph height of 24 the baseline lands at 20 + 18 = 38.
        canvas.drawText(leftText, textPaddingLeft, -leftBounds.top + (getHeight() - leftBounds.height()) / 2, paint);

        paint.setColor(unselectTextColor);
        if (state == ButtonState.BUTTON_OFF)
            paint.setColor(selectTextColor);

        Rect midBounds = new Rect();
        paint.getTextBounds(middleText, 0, middleText.length(), midBounds);
        // Subtracting the left bearing centers the middle label's glyph box horizontally.
        canvas.drawText(middleText, -midBounds.left + (getWidth() - midBounds.width()) / 2, -midBounds.top + (getHeight() - midBounds.height()) / 2, paint);


        paint.setColor(unselectTextColor);
        if (state == ButtonState.BUTTON_AUTO)
            paint.setColor(selectTextColor);

        Rect rightBounds = new Rect();
        paint.getTextBounds(rightText, 0, rightText.length(), rightBounds);
        // Positions the right label against the right edge, inset by textPaddingRight and adjusted
        // by its measured glyph bounds.
        canvas.drawText(rightText, -rightBounds.left + getWidth() - textPaddingRight - rightBounds.right, -rightBounds.top + (getHeight() - rightBounds.height()) / 2, paint);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ButtonState newState;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                touchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                touchX = event.getX();

                // Both thresholds are computed in integer arithmetic before widening; with a width
                // of 300 they are 200 and 100, so a lift at x = 250 picks AUTO, 150 picks OFF and
                // 50 picks ON, and a lift outside the view falls into the nearest end segment.
                float twoThirdsWidth = width * 2 / 3;
                float thirdWidth = width / 3;

                if (touchX >= twoThirdsWidth)
                    newState = ButtonState.BUTTON_AUTO;
                else if (touchX >= thirdWidth)
                    newState = ButtonState.BUTTON_OFF;
                else
                    newState = ButtonState.BUTTON_ON;

                // The listener only hears about an actual change and is called before the field is
                // updated, so during the callback the field still holds the old state.
                if (newState != state && listener != null)
                    listener.onStateChanged(newState);

                state = newState;

                break;
        }
        // Every event triggers a redraw, and returning true keeps the gesture's later events
        // coming to this view.
        invalidate();
        return true;
    }

    private void drawThumb(Canvas canvas) {
        if (touching)
            return;

        // Thumb X position follows the selected state: on (left), off (middle), auto (right)
        float thumbX = 0;

        // With a width of 300 the thumb starts at 200 for AUTO, 100 for OFF and 0 for ON.
        if (state == ButtonState.BUTTON_AUTO)
            thumbX = width - segmentWidth;
        else if (state == ButtonState.BUTTON_OFF)
            thumbX = (width / 3);

        drawThumbRect(canvas, thumbX, 0);
    }

    private void drawThumbRect(Canvas canvas, float thumbX, int top) {
        // The thumb is one segment wide and reaches down to the full height, with the same rounded
        // ends as the background.
        RectF thumb = new RectF();
        thumb.left = thumbX;
        thumb.top = top;
        thumb.right = thumbX + segmentWidth;
        thumb.bottom = height;

        paint.setColor(buttonColor);

        canvas.drawRoundRect(thumb, height / 2, height / 2, paint);
    }

}
