/*
 * Draws the background track of the dashed gauge. It uses the same square measuring, wedge
 * clipping and dash sizing as DashboardClockView but always draws the full arc from 135° to 405°.
 * Its default colour is a separate resource colour, and it reads the same DashboardClockView
 * styleable, so one lineColor attribute sets either view.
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

public class DashboardClockViewBack extends View {

    private int width ;
    private int height ;
    private Paint paint ;
    private float sweepAngle ;
    private int startValue = 0 ;
    private int endValue = 0 ;
    private int lineColor ;
    private Matrix matrix ;
    private Shader shader;

    public DashboardClockViewBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This reuses DashboardClockView's styleable, so the lineColor attribute is named the same
        // on both views.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable
                .DashboardClockView);
        lineColor = array.getColor(R.styleable.DashboardClockView_lineColor,
                getResources().getColor(R.color.commom_color_30_ffffff) );
        array.recycle();
        sweepAngle = 405.0f ;
    }

    public DashboardClockViewBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable
                .DashboardClockView);
        lineColor = array.getColor(R.styleable.DashboardClockView_lineColor,
                getResources().getColor(R.color.commom_color_30_ffffff) );
        array.recycle();
        sweepAngle = 405.0f ;
    }

    /**
     * Clips to the wedge between the two angles plus the arc between them, then strokes the full
     * circle, so only the clipped part of the circle shows.
     */
    public void drawArcSegment(Canvas canvas, float x, float y, float  radius, float initAngle, float
            angle, Paint paint) {

        RectF oval = new RectF(x - radius, y - radius, x + radius, y +
                radius);
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo((float) (x + radius * Math.cos(initAngle * Math.PI / 180)),
                (float) (y + radius * Math.sin(initAngle * Math.PI / 180)));
        path.lineTo((float) (x +  radius * Math.cos(angle * Math.PI / 180)),
                (float) (y + radius * Math.sin(angle * Math.PI / 180)));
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
        int backColor = getResources().getColor(R.color.common_color_0f1315);
        shader = new SweepGradient(width / 2 - 1, height /
                2 - 1, new int[]{lineColor, lineColor}, null);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        // These are the same formulas as in DashboardClockView, so views of equal width get
        // identical dash and gap lengths.
        float patternhalf = width / 708.0f * 3.01f;
        float patternwhole = width / 708.0f * 10.04f;
        PathEffect effects = new DashPathEffect(new float[]{patternhalf, patternwhole}, 0);
        paint.setPathEffect(effects);
        paint.setStrokeWidth(height / 10);

        Paint shaderPaint = paint;
        // The end angle is fixed at 405°, so the full 270° track is drawn on every pass.
        drawArcSegment(canvas, width / 2 - 1, height / 2 - 1, height /
                2 - 1, 135.0f, 405.0f, shaderPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // With no exact dimension, the view falls back to a 200dp square.
        if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            width = height = (int) TypedValue.applyDimension(TypedValue
                    .COMPLEX_UNIT_DIP, 200, getContext().getResources().getDisplayMetrics());
        } else {
            width = widthSize;
            height = heightSize;
        }
        // Both sides take the smaller value.
        if (width < height) {
            height = width;
        } else {
            width = height;
        }
        setMeasuredDimension(width, height);
    }
}
