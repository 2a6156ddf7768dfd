/*
 * Runs onSingleClick only for the first click in a window. The count is cleared delayMillis after
 * that click, 150 ms by default, and taps in between only raise the count.
 */
package com.solnonia.drivertraq.certify;

import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {
    private final long delayMillis;
    private int clickCount;
    private final Runnable resetClickCount;

    protected SingleClickListener(long delayMillis) {
        clickCount = 0;
        this.resetClickCount = () -> clickCount = 0;
        this.delayMillis = delayMillis;
    }

    protected SingleClickListener() {
        this(150L);
    }

    @Override
    public final void onClick(View v) {
        if (++this.clickCount == 1) {
            try {
                this.onSingleClick(v);
            } finally {
                // Posting the reset in finally means an exception from onSingleClick still reopens
                // the listener.
                v.postDelayed(this.resetClickCount, this.delayMillis);
            }
            return;
        }
    }

    protected abstract void onSingleClick(View view);
}
