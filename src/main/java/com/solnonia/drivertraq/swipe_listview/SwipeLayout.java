/*
 * A horizontally swipeable row built on FrameLayout: its last child, the surface, is dragged
 * through a ViewDragHelper between left 0 (closed) and plus or minus the drawer's width (open),
 * and the drawer view is repositioned after every move. Touch events feed the drag helper; on
 * release it settles open or closed, and computeScroll advances that settle frame by frame. Each
 * move re-places the drawer, reports onUpdate and derives an Open, Close or Middle status, and
 * transition callbacks fire only when that status differs from lastStatus. Nothing can be dragged
 * until addDrag has set a drawer.
 */
package com.solnonia.drivertraq.swipe_listview;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose top (last) child slides sideways to uncover a drawer view (the row's menu) added
 * with {@link #addDrag}. PullOut moves the drawer in with the surface; LayDown leaves it under it.
 */
public class SwipeLayout extends FrameLayout {

    public enum SwipeStatus { Open, Close, Middle }

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Right }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    public interface LayoutListener {
        void onLayout(SwipeLayout layout);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final List<LayoutListener> layoutListeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge dragEdge = DragEdge.Right;
    private View drawer;
    /**
     * Status last reported to listeners; dispatchStatus compares against it so each transition
     * fires once. It starts as Close to match a surface at left 0.
     */
    private SwipeStatus lastStatus = SwipeStatus.Close;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the top child can be captured, and only after addDrag; touching the drawer
                // or another child starts no drag.
                return child == getSurfaceView() && drawer != null;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return drawerWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the surface between closed and fully open. With edge Right and a 120 px
                // drawer, left stays in [-120, 0], so a proposed -150 becomes -120 and +30 becomes
                // 0; with edge Left the range is [0, 120].
                return dragEdge == DragEdge.Right
                        ? Math.max(-drawerWidth(), Math.min(left, 0))
                        : Math.min(drawerWidth(), Math.max(left, 0));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // The drawer is moved before listeners run, so onUpdate sees it already beside the
                // surface's new position.
                placeDrawer();
                for (SwipeListener l : swipeListeners) l.onUpdate(SwipeLayout.this, left, top);
                dispatchStatus();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener l : swipeListeners) l.onHandRelease(SwipeLayout.this, xvel, yvel);
                // Opens once the surface passes half the drawer width. For width 120, left -70
                // gives 70 > 60 and settles at -120, while left -60 gives 60 > 60, false, and
                // settles back at 0.
                boolean open = Math.abs(releasedChild.getLeft()) > drawerWidth() / 2;
                dragHelper.settleCapturedViewAt(open ? openLeft() : 0, 0);
                // The settle only advances inside computeScroll, so this invalidation is what
                // starts it.
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        });
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void addOnLayoutListener(LayoutListener listener) {
        layoutListeners.add(listener);
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /** Sets the drawer that the surface uncovers when it is dragged away from the given edge. */
    public void addDrag(DragEdge edge, View child) {
        // One drawer and one edge at a time; a later call replaces both.
        dragEdge = edge;
        drawer = child;
        requestLayout();
    }

    private View getSurfaceView() {
        // The surface is the last child, the one drawn on top; null when the layout is empty.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int drawerWidth() {
        // Before the drawer has been laid out its width is 0, so clamping and openLeft both
        // collapse to 0.
        return drawer == null ? 0 : drawer.getWidth();
    }

    private int openLeft() {
        return dragEdge == DragEdge.Right ? -drawerWidth() : drawerWidth();
    }

    private void placeDrawer() {
        View surface = getSurfaceView();
        if (drawer == null || surface == null || drawer == surface) return;
        int w = drawerWidth();
        int left;
        if (showMode == ShowMode.PullOut) {
            // PullOut keeps the drawer touching the surface. With edge Right and a surface
            // spanning -50..250, a 120 px drawer goes to 250..370; with edge Left it ends where
            // the surface begins.
            left = dragEdge == DragEdge.Right ? surface.getRight() : surface.getLeft() - w;
        } else {
            // LayDown pins the drawer to the padded edge whatever the surface's position, so the
            // surface slides off a drawer that stays still.
            left = dragEdge == DragEdge.Right ? getWidth() - getPaddingRight() - w : getPaddingLeft();
        }
        // Only the horizontal position changes; the drawer keeps its own top and bottom.
        drawer.layout(left, drawer.getTop(), left + w, drawer.getBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Run after super so the drawer's place follows the surface rather than the position
        // FrameLayout gave it.
        placeDrawer();
        for (LayoutListener l : layoutListeners) l.onLayout(this);
    }

    public SwipeStatus getOpenStatus() {
        View surface = getSurfaceView();
        // An empty layout also counts as closed.
        if (surface == null || surface.getLeft() == 0) return SwipeStatus.Close;
        if (surface.getLeft() == openLeft()) return SwipeStatus.Open;
        return SwipeStatus.Middle;
    }

    private void dispatchStatus() {
        SwipeStatus status = getOpenStatus();
        // During a drag most updates keep the Middle status and so fire nothing.
        if (status == lastStatus) return;
        for (SwipeListener l : swipeListeners) {
            if (status == SwipeStatus.Open) l.onOpen(this);
            else if (status == SwipeStatus.Close) l.onClose(this);
            else if (lastStatus == SwipeStatus.Close) l.onStartOpen(this);
            else l.onStartClose(this);
        }
        lastStatus = status;
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        open(smooth, true);
    }

    public void open(boolean smooth, boolean notify) {
        moveSurface(openLeft(), smooth, notify);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        close(smooth, true);
    }

    public void close(boolean smooth, boolean notify) {
        moveSurface(0, smooth, notify);
    }

    private void moveSurface(int left, boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) return;
        // smoothSlideViewTo returns false when the surface is already at the target; then the jump
        // path below runs with a zero offset. An animated slide reports its status through
        // onViewPositionChanged whatever notify says.
        if (smooth && dragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            surface.offsetLeftAndRight(left - surface.getLeft());
            placeDrawer();
            if (notify) dispatchStatus();
            else lastStatus = getOpenStatus();
        }
    }

    /** Stops a running slide where it is. */
    public void clearAnimations() {
        dragHelper.abort();
    }

    @Override
    public void computeScroll() {
        // Each call moves the settling surface one step; it returns true while steps remain, so
        // the next frame is requested.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper claims the gesture once it sees a drag on the surface, taking it away from
        // child views.
        return dragHelper.shouldInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true when a drawer exists keeps the rest of the gesture coming here after the
        // down event; otherwise the helper would never see the moves.
        return super.onTouchEvent(event) || drawer != null;
    }
}
