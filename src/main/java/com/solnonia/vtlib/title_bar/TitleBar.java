/*
 * A relative layout holding left, middle and right FrameLayout slots, each found by id once
 * inflation finishes. Content comes either from a TitleBarProvider, whose non-null views go into
 * the matching slots, or from direct calls to the set methods. Each set method empties its slot
 * first, so a slot holds only the last view given to it.
 */
package com.solnonia.vtlib.title_bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

public class TitleBar extends RelativeLayout {

    private FrameLayout leftContainer;
    private FrameLayout rightContainer;
    private FrameLayout middleContainer;

    private TitleBarProvider contentProvider;

    private TextView middleView;

    public FrameLayout getLeftViewContainer() {
        return leftContainer;
    }

    public FrameLayout getRightViewContainer() {
        return rightContainer;
    }

    public FrameLayout getMiddleViewContainer() {
        return middleContainer;
    }

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void applyContentProvider(TitleBarProvider contentProvider) {
        this.contentProvider = contentProvider;
        // Each slot is passed to the provider as the parent, and a null result leaves that slot as
        // it was.
        View leftView = contentProvider.createLeftView(getContext(), getLeftViewContainer());
        View middleView = contentProvider.createMiddleView(getContext(), getMiddleViewContainer());
        View rightView = contentProvider.createRightView(getContext(), getRightViewContainer());
        if (leftView != null) setLeftView(leftView);
        if(middleView != null) setMiddleView(middleView);
        if(rightView != null) setRightView(rightView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The slots exist only after inflation from a layout containing these ids; until then the
        // getters return null, yet applyContentProvider and the set methods rely on them.
        leftContainer = this.findViewById(AppResources.ViewIds.titlebar_left_container);
        middleContainer = this.findViewById(AppResources.ViewIds.titlebar_middle_container);
        rightContainer = this.findViewById(AppResources.ViewIds.titlebar_right_container);
        middleView = this.findViewById(AppResources.ViewIds.titlebar_middle_view);
    }

    public void setLeftView(final View v) {
        leftContainer.removeAllViews();
        // Default params are added only to a view that has none, so params set by the caller or a
        // factory are kept.
        if (v.getLayoutParams() == null) v.setLayoutParams(TitleBarViews.createLeftLayoutParams());
        leftContainer.addView(v);
    }

    public void setMiddleView(final View v) {
        middleContainer.removeAllViews();
        if (v.getLayoutParams() == null) v.setLayoutParams(TitleBarViews.createMiddleLayoutParams());
        middleContainer.addView(v);
    }

    public void setRightView(final View v) {
        rightContainer.removeAllViews();
        if (v.getLayoutParams() == null) v.setLayoutParams(TitleBarViews.createRightLayoutParams());
        rightContainer.addView(v);
    }

}
