package com.solnonia.vtlib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row whose last child is a menu hidden past the right edge: swiping left far enough opens it
 * (the row scrolls by the menu's width), swiping right or closeMenu() hides it. A disabled layout
 * does not swipe.
 */
public class SwipeMenuLayout extends LinearLayout {
    private float downX;
    private boolean menuOpen;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public void closeMenu() {
        menuOpen = false;
        scrollTo(0, 0);
    }

    private int menuWidth() {
        View menu = getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
        return menu == null ? 0 : menu.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // Half the menu's width decides: further left opens, further right closes.
                if (dx < -menuWidth() / 2f) {
                    menuOpen = true;
                    scrollTo(menuWidth(), 0);
                } else if (dx > menuWidth() / 2f) {
                    closeMenu();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
