/*
 * Builds the drawn segments on each setDaily from the foreground session's HOS events. It keeps
 * active events that have a duty row, sorts them by time, makes each last until the next event or
 * the grid's end, and clips each to the day. onDraw maps times onto x across 1440 minutes and the
 * four rows onto equal bands. A touch either drags a handle, which reports the new range to the
 * listener, or taps a segment to select it. The listener also decides which event is drawn as
 * selected.
 */
package com.solnonia.drivertraq.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IHosAlgorithm;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The daily log grid: 24 hour columns and the four duty rows (off duty, sleeper, driving, on duty),
 * with the day's duty status drawn as a line from the foreground session's HOS history. Optional
 * handles mark a time range that the user can drag; a tap on the line picks the event under it.
 */
public class GridView extends View {

    /**
     * onRangeChanged is called only after a handle drag, and onHosSelected only after a tap on a
     * segment.
     */
    public interface GridViewListener {
        /**
         * @param withHandles  true while the handles are shown.
         * @param checkChanges true when the user moved a handle, so the range is compared with
         *                     the event being edited.
         */
        void onRangeChanged(boolean withHandles, DateTime startTime, DateTime endTime, boolean checkChanges);

        IDriverHos getSelectedHos();

        /**
         * Called for every segment on every draw, so it should be cheap.
         */
        default boolean isSelected(IDriverHos hos) {
            return hos != null && hos.equals(getSelectedHos());
        }

        void onHosSelected(IDriverHos hos);
    }

    /**
     * The labels follow row indexes 0 to 3 as assigned by rowOf.
     */
    private static final String[] ROW_LABELS = {"OFF", "SB", "D", "ON"};
    private static final int DUTY_COLOR = Color.rgb(0x2f, 0x80, 0xed);
    private static final int SELECTED_COLOR = Color.rgb(0x27, 0xae, 0x60);
    private static final int VIOLATION_COLOR = Color.rgb(0xf2, 0x65, 0x4d);
    private static final int ALT_VIOLATION_COLOR = Color.rgb(0xf2, 0x99, 0x4a);
    private static final int GRID_COLOR = Color.GRAY;
    private static final int HANDLE_COLOR = Color.rgb(0xf2, 0xc9, 0x4c);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt only by setDaily, so a change in the HOS history is not drawn until setDaily is
     * called again.
     */
    private final List<Segment> segments = new ArrayList<>();
    private IDriverDaily daily;
    private GridViewListener listener;
    private boolean singleDay;
    private boolean densityScaling = true;
    private boolean altViolationColor;
    private boolean showLabels = true;
    private boolean showHandles;
    private boolean showOnlyOneHandle;
    private DateTime handleStart;
    private DateTime handleEnd;
    /**
     * Its row comes from rowOf, so a type with no row draws no edit line.
     */
    private EventType editEventType;
    /** 0: none, 1: start handle, 2: end handle. */
    private int draggedHandle;

    /**
     * One straight piece of the duty line: an event's row and the part of its duration that falls
     * within the day.
     */
    private static final class Segment {
        final IDriverHos hos;
        final int row;
        final DateTime start;
        final DateTime end;

        Segment(IDriverHos hos, int row, DateTime start, DateTime end) {
            this.hos = hos;
            this.row = row;
            this.start = start;
            this.end = end;
        }
    }

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridViewListener(GridViewListener listener) {
        this.listener = listener;
    }

    /**
     * Segments are built here rather than on draw, and this setter does not call invalidate
     * itself.
     */
    public GridView setDaily(IDriverDaily daily) {
        this.daily = daily;
        loadSegments();
        return this;
    }

    /** Draws the day only, without the current-time marker. */
    public GridView setSingleDay() {
        singleDay = true;
        return this;
    }

    /** false draws line widths and text in raw pixels (for off-screen captures). */
    public GridView setDensityScaling(boolean scaling) {
        densityScaling = scaling;
        return this;
    }

    public GridView useAltViolationColor() {
        altViolationColor = true;
        return this;
    }

    public GridView hideLabels() {
        showLabels = false;
        return this;
    }

    public void setHandles(boolean show, DateTime start, DateTime end) {
        showHandles = show;
        handleStart = start;
        handleEnd = end;
        invalidate();
    }

    public void setShowHandles(boolean show) {
        showHandles = show;
        invalidate();
    }

    public void setShowOnlyOneHandle(boolean onlyOne) {
        showOnlyOneHandle = onlyOne;
        invalidate();
    }

    /** The duty status drawn between the handles while an event is edited; null draws none. */
    public void setEditEventType(EventType type) {
        editEventType = type;
        invalidate();
    }

    /** The latest time the grid covers: the end of the day, or now for today. */
    public DateTime getEndTime() {
        DateTime now = DateTime.now();
        // With no daily or no end time, the current time is used.
        if (daily == null || daily.getEndTime() == null) return now;
        return daily.getEndTime().isAfter(now) ? now : daily.getEndTime();
    }

    /**
     * Personal use and waiting at site share the off-duty row, and yard moves share the on-duty
     * row; any other type gets -1 and is left off the grid.
     */
    static int rowOf(EventType type) {
        if (type == null) return -1;
        switch (type) {
            case OffDuty:
            case PersonalUse:
            case WaitingAtSite:
                return 0;
            case Sleeper:
                return 1;
            case Driving:
                return 2;
            case OnDuty:
            case YardMoves:
                return 3;
            default:
                return -1;
        }
    }

    private void loadSegments() {
        segments.clear();
        if (daily == null || daily.getStartDateTime() == null) return;
        List<IDriverHos> all;
        // A runtime failure while reaching the session's algorithm leaves the grid empty instead
        // of breaking the view.
        try {
            IHosAlgorithm algorithm = VtApplication.getInstance().getAppComponent().getApplicationState()
                    .getForegroundSession().getHosAlgorithm();
            all = algorithm.getAllDriverHos();
        } catch (RuntimeException e) {
            all = null;
        }
        if (all == null) return;
        List<IDriverHos> duty = new ArrayList<>();
        for (IDriverHos hos : all) {
            // Only active, timed events that have a duty row are kept, so other event types never
            // split a duty segment.
            if (hos.isStatusActive() && hos.getEventTime() != null && rowOf(hos.getEventType()) >= 0) duty.add(hos);
        }
        Collections.sort(duty, (a, b) -> a.getEventTime().compareTo(b.getEventTime()));
        DateTime dayStart = daily.getStartDateTime();
        DateTime dayEnd = getEndTime();
        for (int i = 0; i < duty.size(); i++) {
            IDriverHos hos = duty.get(i);
            DateTime start = hos.getEventTime();
            // An event lasts until the next kept event, and the last one runs to getEndTime, which
            // is now for today.
            DateTime end = i + 1 < duty.size() ? duty.get(i + 1).getEventTime() : dayEnd;
            // Skips events that lie wholly outside the day. An event from 22:00 yesterday to 03:00
            // today is kept, and the next line clips its start to midnight.
            if (!end.isAfter(dayStart) || !start.isBefore(dayEnd)) continue;
            if (start.isBefore(dayStart)) start = dayStart;
            if (end.isAfter(dayEnd)) end = dayEnd;
            segments.add(new Segment(hos, rowOf(hos.getEventType()), start, end));
        }
    }

    /**
     * Converts dp to pixels, or returns the value unchanged when density scaling is off.
     */
    private float px(float dp) {
        return densityScaling ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()) : dp;
    }

    /**
     * The wider left margin leaves room for the row labels.
     */
    private float left() {
        return showLabels ? px(32) : px(2);
    }

    private float top() {
        return showLabels ? px(16) : px(2);
    }

    private float right() {
        return getWidth() - px(2);
    }

    private float rowHeight() {
        // Four equal bands below the hour labels, with a small margin at the bottom.
        return (getHeight() - top() - px(2)) / 4f;
    }

    private float xOf(DateTime time) {
        if (daily == null || daily.getStartDateTime() == null) return left();
        // Minutes since the day start are clamped to 0 to 1440 and mapped linearly across the
        // width. For example, 06:00 is 360 minutes, a quarter of the way from left to right.
        double minutes = (time.getMillis() - daily.getStartDateTime().getMillis()) / 60000.0;
        return (float) (left() + (right() - left()) * Math.max(0, Math.min(minutes, 1440)) / 1440.0);
    }

    /**
     * The inverse of xOf: rounds to a whole minute and clamps to the day and to getEndTime, so a
     * handle cannot be dragged past now on today's grid.
     */
    private DateTime timeOf(float x) {
        long minutes = Math.round(1440.0 * (x - left()) / (right() - left()));
        minutes = Math.max(0, Math.min(minutes, 1440));
        // Requires daily and its start to be set; onTouchEvent checks both before it gets here.
        DateTime time = daily.getStartDateTime().plusMinutes((int) minutes);
        DateTime end = getEndTime();
        return time.isAfter(end) ? end : time;
    }

    /** Off screen (the PDF and chart pages measure with no width limit) the grid takes the screen's width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the screen width when the width spec is unspecified, caps it at an
        // AT_MOST limit and uses an EXACTLY size as given.
        setMeasuredDimension(resolveSize(getResources().getDisplayMetrics().widthPixels, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = left(), top = top(), right = right(), rowH = rowHeight();
        paint.setStrokeWidth(px(1));
        paint.setColor(GRID_COLOR);
        paint.setTextSize(px(10));
        for (int r = 0; r <= 4; r++) canvas.drawLine(left, top + r * rowH, right, top + r * rowH, paint);
        for (int h = 0; h <= 24; h++) {
            float x = left + (right - left) * h / 24f;
            canvas.drawLine(x, top, x, top + 4 * rowH, paint);
            // Hour labels show M at midnight, N at noon, and h % 12 otherwise, and there is no
            // label on the 24 line.
            if (showLabels && h < 24) canvas.drawText(String.valueOf(h == 0 ? "M" : h == 12 ? "N" : h % 12), x, top - px(4), paint);
        }
        if (showLabels) {
            for (int r = 0; r < 4; r++) canvas.drawText(ROW_LABELS[r], px(2), top + r * rowH + rowH / 2 + px(4), paint);
        }
        paint.setStrokeWidth(px(3));
        Segment previous = null;
        for (Segment s : segments) {
            float y = top + s.row * rowH + rowH / 2;
            boolean selected = listener != null && listener.isSelected(s.hos);
            // The selected color wins over the violation color, which wins over the plain duty
            // color.
            paint.setColor(selected ? SELECTED_COLOR : s.hos.hasViolation() ? (altViolationColor ? ALT_VIOLATION_COLOR : VIOLATION_COLOR) : DUTY_COLOR);
            canvas.drawLine(xOf(s.start), y, xOf(s.end), y, paint);
            // A vertical connector joins each segment to the previous one at the time of the
            // change.
            if (previous != null) {
                float py = top + previous.row * rowH + rowH / 2;
                canvas.drawLine(xOf(s.start), py, xOf(s.start), y, paint);
            }
            previous = s;
        }
        // The edit line is drawn between the handles in editEventType's row, and the handle lines
        // are drawn on top of it.
        if (showHandles && handleStart != null) {
            float x1 = xOf(handleStart);
            int editRow = rowOf(editEventType);
            if (editRow >= 0 && handleEnd != null) {
                paint.setColor(SELECTED_COLOR);
                float y = top + editRow * rowH + rowH / 2;
                canvas.drawLine(x1, y, xOf(handleEnd), y, paint);
            }
            paint.setColor(HANDLE_COLOR);
            canvas.drawLine(x1, top, x1, top + 4 * rowH, paint);
            if (!showOnlyOneHandle && handleEnd != null) {
                float x2 = xOf(handleEnd);
                canvas.drawLine(x2, top, x2, top + 4 * rowH, paint);
            }
        }
        // The red now-marker is drawn only for a day that has not ended yet, and not in single-day
        // mode.
        if (!singleDay && daily != null && daily.getEndTime() != null && daily.getEndTime().isAfterNow()) {
            paint.setStrokeWidth(px(1));
            paint.setColor(Color.RED);
            float x = xOf(DateTime.now());
            canvas.drawLine(x, top, x, top + 4 * rowH, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a day there is no time scale, so the touch gets the default handling.
        if (daily == null || daily.getStartDateTime() == null) return super.onTouchEvent(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedHandle = 0;
                if (showHandles && handleStart != null) {
                    float slop = px(24);
                    // The end handle is checked first, so when both handles are within 24 dp of
                    // the touch, the end handle is the one dragged.
                    if (!showOnlyOneHandle && handleEnd != null && Math.abs(x - xOf(handleEnd)) < slop) draggedHandle = 2;
                    else if (Math.abs(x - xOf(handleStart)) < slop) draggedHandle = 1;
                }
                // Keeps a scrolling parent from taking over the drag.
                if (draggedHandle != 0) getParent().requestDisallowInterceptTouchEvent(true);
                // Returns true even when no handle was hit, so that ACTION_UP still arrives for
                // tap selection.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedHandle == 1) {
                    DateTime t = timeOf(x);
                    // The start must stay before the end, except with a single handle, where it
                    // moves freely.
                    if (showOnlyOneHandle || handleEnd == null || t.isBefore(handleEnd)) moveHandles(t, handleEnd);
                } else if (draggedHandle == 2) {
                    DateTime t = timeOf(x);
                    // The end must stay after the start; a drag to the left of the start handle is
                    // ignored.
                    if (t.isAfter(handleStart)) moveHandles(handleStart, t);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (draggedHandle == 0) {
                    // When an OnClickListener is set, it takes the tap and segment selection is
                    // skipped.
                    if (hasOnClickListeners()) return performClick();
                    DateTime t = timeOf(x);
                    for (Segment s : segments) {
                        // The start is inclusive and the end exclusive, so a tap exactly on a
                        // change time picks the later event.
                        if (!t.isBefore(s.start) && t.isBefore(s.end)) {
                            if (listener != null) listener.onHosSelected(s.hos);
                            invalidate();
                            break;
                        }
                    }
                }
                // Reset on every lift, so the next touch starts with no handle.
                draggedHandle = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveHandles(DateTime start, DateTime end) {
        handleStart = start;
        handleEnd = end;
        invalidate();
        // checkChanges is true because this range comes from the user's drag.
        if (listener != null) listener.onRangeChanged(true, start, end, true);
    }
}
