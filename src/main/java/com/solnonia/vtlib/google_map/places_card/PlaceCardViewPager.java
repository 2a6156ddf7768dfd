/*
 * A ViewPager whose touch paging can be switched off at runtime through setTouchedToScroll. Only
 * the two touch callbacks are overridden, so page changes made in code are left to the base class.
 */
package com.solnonia.vtlib.google_map.places_card;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

public final class PlaceCardViewPager extends ViewPager {
    private boolean touchedToScroll;


    public PlaceCardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts enabled so the pager behaves like a plain ViewPager until told otherwise.
        this.touchedToScroll = true;
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
    }

    public final void setTouchedToScroll(boolean touchedToScroll) {
        this.touchedToScroll = touchedToScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, returning false here never takes a gesture away from child views, and
        // onTouchEvent returning false below keeps the pager from consuming swipes itself.
        return this.touchedToScroll ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.touchedToScroll ? super.onTouchEvent(event) : false;
    }
}
