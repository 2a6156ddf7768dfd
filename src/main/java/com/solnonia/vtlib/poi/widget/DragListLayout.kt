/*
 * Hosts a map area and a list panel that the user can drag vertically by changing the panel's top
 * margin. dispatchTouchEvent records where the touch started relative to the panel, whether it hit
 * the handle or the list, and which way the finger is moving. onInterceptTouchEvent then takes
 * vertical moves past touchSlop when isDragAllowed agrees, and onTouchEvent clamps the new margin
 * between 0 and maxDragY. moveToTop and moveToBottom snap the panel and keep atTop and atBottom in
 * step, while a scroll listener keeps listAtTop and listAtBottom current. On tablets dragging is
 * off and the panel sits beside the map.
 */
package com.solnonia.vtlib.poi.widget

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.ActivityTracker
import com.solnonia.vtlib.poi.PoiActivity
import com.solnonia.vtlib.poi.enums.CurrentUIType
import com.solnonia.vtlib.poi.tracking.PoiTracker
import com.solnonia.vtlib.util.DeviceUtils
import org.greenrobot.eventbus.EventBus
import kotlin.math.abs

class DragListLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private lateinit var mapContainer: FrameLayout
    private lateinit var rlDrag: RelativeLayout
    private lateinit var ivDrag: ImageView
    private lateinit var recy: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var mapFrame: FrameLayout

    /**
     * Raw touch position minus the panel's margins at ACTION_DOWN, so rawY - touchOffsetY keeps
     * the finger on the same spot of the panel; e.g. a down at rawY 900 with topMargin 600 gives
     * 300, and a move to rawY 800 gives topMargin 500.
     */
    private var touchOffsetX: Int = 0
    private var touchOffsetY: Int = 0

    private var touchOnDrag: Boolean = false
    private var lastTouchY: Float = 0f
    /**
     * atTop and atBottom describe the panel's position, while listAtTop and listAtBottom describe
     * the RecyclerView's scroll position and change only in onScrolled.
     */
    private var atTop: Boolean = false
    private var atBottom: Boolean = true
    private var listAtTop: Boolean = true
    private var listAtBottom: Boolean = false

    private var movingUp: Boolean = false
    private var movingDown: Boolean = false

    private var downY: Float = 0f
    private var velocityTracker: VelocityTracker? = null

    private var screenHeight: Int = 0
    private var screenWidth: Int = 0

    private var touchSlop: Int = dpToPx(2f)

    /**
     * Largest allowed top margin in pixels; the start value holds until setUiType, moveToTop or
     * moveToBottom replaces it with getListMinHeight.
     */
    private var maxDragY = 200

    private var itemHeight = dpToPx(230f)

    /**
     * Matches on the enum's string form; a type containing neither substring keeps the previous
     * itemHeight, but maxDragY is still recomputed.
     */
    fun setUiType(currentUIType: CurrentUIType) {
        if (currentUIType.toString().contains("FIND_PARKING")) {
            itemHeight = dpToPx(230f)
        } else if (currentUIType.toString().contains("FUEL_STATION")) {
            itemHeight = dpToPx(180f)
        }
        Log.i("apollo", "itemH: $itemHeight")
        maxDragY = getListMinHeight()
    }

    init {
        initViews(context, attrs)
    }

    /**
     * Runs for every event before any child or interception, so the offset and touchOnDrag are set
     * even when a child consumes the down.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.rawX.toInt()
        val y = ev.rawY.toInt()
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val layoutParams = rlDrag.layoutParams as LayoutParams
                touchOffsetX = x - layoutParams.leftMargin
                touchOffsetY = y - layoutParams.topMargin
                touchOnDrag = isTouchInsideViews(x, y)
            }

            MotionEvent.ACTION_MOVE -> {
                updateScrollDirection(ev.y)
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returning true hands the rest of the gesture to onTouchEvent, and the children receive
     * ACTION_CANCEL.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
            }

            MotionEvent.ACTION_MOVE -> {
                if (abs(ev.y - downY) > touchSlop && isDragAllowed()) {
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        velocityTracker!!.addMovement(event)

        val rawX = event.rawX.toInt()
        val rawY = event.rawY.toInt()

        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (isDragAllowed()) {
                    val layoutParams = rlDrag.layoutParams as LayoutParams
                    // The margin is clamped to 0..maxDragY, so the panel never goes above the top
                    // or below its bottom position.
                    var yDis = rawY - touchOffsetY
                    if (yDis < 0) yDis = 0
                    if (yDis > maxDragY) yDis = maxDragY
                    // Dragging upwards close to the top snaps the list to the top
                    if (movingUp && yDis < 150) {
                        EventBus.getDefault().post("arrive_top_event")
                        moveToTop()
                        yDis = 0
                    }
                    // atTop is cleared here but set only by moveToTop; atBottom is true only at
                    // exactly maxDragY.
                    if (yDis > 0) atTop = false
                    atBottom = yDis == maxDragY
                    // The handle is shown once the margin exceeds 5 px, and leave_top_event is
                    // posted on every such move, not just once.
                    if (yDis > 5) {
                        ivDrag.visibility = View.VISIBLE
                        EventBus.getDefault().post("leave_top_event")
                    }
                    Log.i("apollo", "yDis: $yDis,atTop: $atTop,atBottom: $atBottom")
                    layoutParams.topMargin = yDis
                    rlDrag.layoutParams = layoutParams
                    invalidate()
                    return true
                }
            }

            // Claims the down only when it landed on the handle or the list, so later moves keep
            // arriving here.
            MotionEvent.ACTION_DOWN -> {
                if (touchOnDrag) {
                    return true
                }
            }

            // The panel stays where it was released; there is no snapping on ACTION_UP, only the
            // release being reported.
            MotionEvent.ACTION_UP -> {
                touchOnDrag = false
                onDragReleased()
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * On tablets the split is 0.43928036 of the screen width, e.g. 1280 px gives a 562 px map and
     * list margin; on phones the map takes the full width and the panel is sent to the bottom.
     */
    fun applyLayoutParams() {
        val activity = ActivityTracker.INSTANCE.topActivity
        val size = DeviceUtils.getScreenSize(activity)
        screenWidth = size[0]
        screenHeight = size[1]

        if (DeviceUtils.isTablet(ActivityTracker.INSTANCE.topActivity)) {
            // On tablets the map keeps the left part of the screen and the list sits beside it
            val newWidth = (screenWidth * 0.43928036f).toInt()
            val dragParams = rlDrag.layoutParams as LayoutParams
            val refreshParams = refreshLayout.layoutParams as LayoutParams
            dragParams.leftMargin = newWidth
            dragParams.topMargin = 0
            refreshParams.leftMargin = newWidth
            rlDrag.layoutParams = dragParams
            refreshLayout.layoutParams = refreshParams

            val mapFrameLP = mapFrame.layoutParams as LayoutParams
            mapFrameLP.width = newWidth

            mapFrame.layoutParams = mapFrameLP

            ivDrag.visibility = View.GONE
        } else {
            val dragParams = rlDrag.layoutParams as LayoutParams
            val refreshParams = refreshLayout.layoutParams as LayoutParams

            dragParams.leftMargin = 0
            refreshParams.leftMargin = 0

            rlDrag.layoutParams = dragParams
            refreshLayout.layoutParams = refreshParams

            val mapFrameLP = mapFrame.layoutParams as LayoutParams
            mapFrameLP.width = screenWidth
            mapFrame.layoutParams = mapFrameLP

            moveToBottom()
        }
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, so the
     * findViewById calls below search them.
     */
    private fun initViews(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(
            R.layout.drag_list_layout,
            this,
            true
        )

        mapContainer = findViewById(R.id.fl_map_container)

        rlDrag = findViewById(R.id.rl_drag)



        ivDrag = findViewById(R.id.iv_drag)
        recy = findViewById(R.id.list_view)
        refreshLayout = findViewById(R.id.refresh_layout)
        mapFrame = findViewById(R.id.map_frame)

        // An empty listener still makes the panel clickable, so touches on it are consumed and do
        // not fall through to the map underneath.
        rlDrag.setOnClickListener(OnClickListener { })

        recy.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                listAtTop = !recyclerView.canScrollVertically(-1)
                listAtBottom = !recyclerView.canScrollVertically(1)
            }
        })

        // Runs 200 ms after construction; applyLayoutParams reads the screen size again itself,
        // then touchSlop becomes 2 dp in landscape and 0.5 dp otherwise.
        recy.postDelayed(Runnable {
            val activity = ActivityTracker.INSTANCE.topActivity
            if (activity != null) {
                val size = DeviceUtils.getScreenSize(activity)
                screenWidth = size[0]
                screenHeight = size[1]
            }
            applyLayoutParams()

            touchSlop = dpToPx(
                if (DeviceUtils.isLandscape(activity)) 2F else 0.5F
            )
        }, 200)

        // The tracker is also obtained in onAttachedToWindow when null, and recycled on detach.
        velocityTracker = VelocityTracker.obtain()
    }

    private fun onDragReleased() {
        val activity = ActivityTracker.INSTANCE.topActivity
        if (activity is PoiActivity) {
            PoiTracker().trackDragList(activity.state)
        }
    }

    /**
     * Off on tablets and for touches that did not start on the handle or list. Below the top any
     * drag is allowed; at the top only a downward move with the list scrolled to its start, so the
     * list can scroll normally otherwise.
     */
    private fun isDragAllowed(): Boolean {
        return if (!DeviceUtils.isTablet(ActivityTracker.INSTANCE.topActivity)) {
            if (touchOnDrag) {
                if (!atTop) {
                    true
                } else if (listAtTop) {
                    movingDown
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * The first call only records y. Deltas of zero or of 100 px or more leave both flags
     * unchanged, and deltas up to 5 px clear them; e.g. 400 to 390 sets movingUp, while 400 to 397
     * clears both. lastTouchY is never reset, so 0 means unset only before the first move.
     */
    private fun updateScrollDirection(y: Float) {
        if (lastTouchY == 0f) {
            lastTouchY = y
            return
        }
        val dy = y - lastTouchY
        lastTouchY = y

        if (dy < 0 && dy > -100) {
            movingUp = dy < -5
            movingDown = false
        } else if (dy > 0 && dy < 100) {
            movingDown = dy > 5
            movingUp = false
        }
    }

    // True when the touch hits the drag handle or the list itself
    private fun isTouchInsideViews(x: Int, y: Int): Boolean {
        var inViews = false

        if (refreshLayout.visibility == View.GONE) {
            return false
        }

        // The handle's hit box is 50 dp tall from the panel top and 28 dp wide from the icon's
        // left edge; the list's hit box uses its measured size.
        val dragLocation = IntArray(2)
        rlDrag.getLocationOnScreen(dragLocation)
        val dragViewTop = dragLocation[1]
        val dragViewBottom = dragViewTop + dpToPx(50f)
        ivDrag.getLocationOnScreen(dragLocation)
        val viewX1 = dragLocation[0]
        val viewX2 = viewX1 + dpToPx(28f)

        if (dragViewTop <= y && dragViewBottom >= y && viewX1 <= x && viewX2 >= x) {
            return true
        }

        recy.getLocationOnScreen(dragLocation)
        val listX1 = dragLocation[0]
        val listX2 = listX1 + recy.measuredWidth
        val listY1 = dragLocation[1]
        val listY2 = listY1 + recy.measuredHeight

        if (listY1 <= y && listY2 >= y && listX1 <= x && listX2 >= x) {
            inViews = true
        }
        return inViews
    }

    private val interpolator: Interpolator = EaseOutQuintInterpolator

    /**
     * applyDimension returns a float, and toInt truncates it toward zero.
     */
    private fun dpToPx(dp: Float): Int {
        val metrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }

    /**
     * Top margin that leaves one item height plus 60 dp of panel visible below the map container's
     * top; e.g. screenHeight 2000, itemHeight 690, 60 dp = 180 and container top 100 give 1030.
     * screenHeight is 0 until applyLayoutParams or the delayed init task fills it.
     */
    private fun getListMinHeight(): Int {
        val containerLoc = IntArray(2)
        mapContainer.getLocationOnScreen(containerLoc)
        val distToMap = containerLoc[1]
        val normalMin = screenHeight - itemHeight - dpToPx(60f) - distToMap
        return normalMin
    }

    /**
     * Recomputes maxDragY so a later drag uses the current screen and item size, and hides the
     * handle.
     */
    fun moveToTop() {
        val params = rlDrag.layoutParams as LayoutParams
        params.topMargin = 0
        maxDragY = getListMinHeight()
        rlDrag.layoutParams = params
        ivDrag.visibility = View.GONE
        invalidate()
        atTop = true
        atBottom = false
    }

    /**
     * maxDragY is refreshed before being used as the margin, so the bottom position follows the
     * current itemHeight.
     */
    fun moveToBottom() {
        val layoutParams = rlDrag.layoutParams as LayoutParams
        maxDragY = getListMinHeight()
        layoutParams.topMargin = maxDragY
        rlDrag.layoutParams = layoutParams
        ivDrag.visibility = View.VISIBLE
        invalidate()
        atTop = false
        atBottom = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
    }

    /**
     * The tracker is recycled and nulled here, and onAttachedToWindow obtains a new one.
     */
    override fun onDetachedFromWindow() {
        velocityTracker?.recycle()
        velocityTracker = null
        super.onDetachedFromWindow()
    }

    companion object {

        /**
         * Computes (t - 1)^5 + 1, which maps 0 to 0 and 1 to 1 and rises fast at first; e.g. 0.5
         * gives 1 - 0.03125 = 0.96875.
         */
        private object EaseOutQuintInterpolator : Interpolator {
            override fun getInterpolation(input: Float): Float {
                var v = input
                v -= 1.0f
                return v * v * v * v * v + 1.0f
            }
        }
    }
}
