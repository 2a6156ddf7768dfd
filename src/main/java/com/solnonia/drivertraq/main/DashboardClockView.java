/*
 * Draws the foreground of a dashed circular gauge. The arc starts at 135° and runs clockwise to
 * sweepAngle, where Android angles grow clockwise from 3 o'clock. setProgress maps progress onto
 * 135°–405°, a 270° span that leaves a gap at the bottom. onMeasure forces the view to a square.
 * onDraw rebuilds the paint each time, with a dash pattern scaled to the width, and draws through
 * drawArcSegment. A sweepAngle of 135° or less is drawn as the full 405° arc.
 */
package com.solnonia.drivertraq.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.solnonia.vtlib.R;

public class DashboardClockView extends View {

    private int width ;
    private int height ;
    private Paint paint ;
    private float sweepAngle ;
    private int startValue = 0 ;
    private int endValue = 0 ;
    private int lineColor ;
    private Matrix matrix ;
    private Shader shader;

    public DashboardClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable
                .DashboardClockView);
        lineColor = array.getColor(R.styleable.DashboardClockView_lineColor,
                getResources().getColor(R.color.common_color_ffffff) );
        array.recycle();
        // The view starts at 405°, which draws the full 270° arc.
        sweepAngle = 405.0f ;
    }

    public DashboardClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable
                .DashboardClockView);
        lineColor = array.getColor(R.styleable.DashboardClockView_lineColor,
                getResources().getColor(R.color.common_color_ffffff) );
        array.recycle();
        sweepAngle = 405.0f ;
    }

    /**
     * Clips the canvas to a path made of lines from the centre to both end points plus the arc
     * between them. It then draws the whole dashed circle, so only the part inside that clip
     * appears.
     */
    public void drawArcSegment(Canvas canvas, float x, float y, float  radius, float initAngle, float
            angle, Paint paint) {

        RectF oval = new RectF(x - radius, y - radius, x + radius, y +
                radius);
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo((float) (x + radius * Math.cos(initAngle * Math.PI / 180)),
                (float) (y + radius  * Math.sin(initAngle * Math.PI / 180)));
        path.lineTo((float) (x +  radius * Math.cos(angle * Math.PI / 180)),
                (float) (y + radius * Math.sin(angle * Math.PI / 180)));
        // The sweep is the difference between the angles. For 135° to 405° it is 270°.
        path.addArc(oval, initAngle, angle - initAngle);
        canvas.clipPath(path);
        canvas.drawCircle(x, y, radius, paint);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        setFocusable(true);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        matrix = new Matrix();
        setFocusableInTouchMode(true);
        // Both gradient stops are lineColor, so the stroke has one uniform colour.
        shader = new SweepGradient(width / 2 - 1, height /
                2 - 1, new int[]{lineColor, lineColor}, null);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        // The dash and gap lengths scale with the width. At 708px they are 3.01px and 10.04px; at
        // 354px they are 1.505px and 5.02px.
        float patternhalf = width / 708.0f * 3.01f;
        float patternwhole = width / 708.0f * 10.04f;
        PathEffect effects = new DashPathEffect(new float[]{patternhalf, patternwhole}, 0);
        paint.setPathEffect(effects);
        // This is integer division, so a height of 355 gives a 35px stroke.
        paint.setStrokeWidth(height / 10);

        Paint shaderPaint = paint;

        matrix.setRotate(sweepAngle, width / 2 - 1, height /
                2 - 1);
        shader.setLocalMatrix(matrix);
        // A zero start makes setProgress yield exactly 135°. This resets it to 405°, so the full
        // arc is drawn instead of an empty one.
        if (sweepAngle <= 135.0f)
            sweepAngle = 405.0f;
        drawArcSegment(canvas, width / 2 - 1, height / 2 - 1, height /
                2 - 1, 135.0f, sweepAngle, shaderPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // When neither dimension is EXACTLY, both fall back to 200dp converted to pixels.
            width = height = (int) TypedValue.applyDimension(TypedValue
                    .COMPLEX_UNIT_DIP, 200, getContext().getResources().getDisplayMetrics());
        } else {
            width = widthSize;
            height = heightSize;
        }
        // Both sides take the smaller value, keeping the circle square.
        if (width < height) {
            height = width;
        } else {
            width = height;
        }
        setMeasuredDimension(width, height);
    }

    public void setProgress(long start,  long total) {
        // integer arithmetic: the angle moves in whole degrees
        sweepAngle = 270L * start / total + 135L;

        // The view is redrawn only while start < total. Reaching or passing total sets the angle
        // to 405° or more but does not invalidate the view.
        if (start < total) {
            invalidate();
        }
    }

}
