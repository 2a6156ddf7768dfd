/*
 * Shows one of four check states as an image and steps through them on each tap. The constructors
 * draw the initial NEUTRAL image and register the view as its own click listener. A tap goes
 * through cycleValue, which calls setValue and then tells the registered listener, while a direct
 * setValue call updates the image without any notification.
 */
package com.solnonia.vtlib.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.solnonia.vtlib.AppResources;

public class TriStateCheckBox extends ImageView implements View.OnClickListener {

    /**
     * Starts as NEUTRAL. After the first tap the cycle visits only PASSED, DEFECTIVE and NA, so
     * NEUTRAL comes back only through setValue.
     */
    private CheckState value = CheckState.NEUTRAL;
    private ValueChangedListener valueChangedListener;

    public TriStateCheckBox(Context context) {
        super(context);
        setValue(value);
        setOnClickListener(this);
    }

    public TriStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setValue(value);
        setOnClickListener(this);
    }

    public interface ValueChangedListener {
        public void onValueChanged(CheckState value);
    }

    public void setOnValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    public CheckState getValue() {
        return this.value;
    }

    /**
     * Maps the state to a drawable, stores it and redraws. value must not be null, since switching
     * on a null enum throws NullPointerException.
     */
    public void setValue(CheckState value) {
        int imageResource;
        switch (value) {
            case PASSED:
                imageResource = AppResources.DrawableIds.insp_check;
                break;
            case DEFECTIVE:
                imageResource = AppResources.DrawableIds.insp_x;
                break;
            case NA:
                imageResource = AppResources.DrawableIds.insp_na;
                break;
            case NEUTRAL:
            default:
                imageResource = AppResources.DrawableIds.insp_neutral;
        }

        this.setImageResource(imageResource);
        this.value = value;
        this.invalidate();
    }

    // Cycles NEUTRAL/NA -> PASSED -> DEFECTIVE -> NA, then notifies the listener.
    private void cycleValue() {
        switch (value) {
            case NA:
                setValue(CheckState.PASSED);
                break;

            case NEUTRAL:
                setValue(CheckState.PASSED);
                break;

            case PASSED:
                setValue(CheckState.DEFECTIVE);
                break;

            case DEFECTIVE:
                setValue(CheckState.NA);
                break;
        }

        // The listener is optional and receives the state after the step, e.g. PASSED after a tap
        // from NEUTRAL or NA.
        if (valueChangedListener != null) {
            valueChangedListener.onValueChanged(value);
        }
    }

    @Override
    public void onClick(View v) {
        cycleValue();
    }
}
