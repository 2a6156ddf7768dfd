/*
 * Drives a row of category buttons that toggle which place markers a BaseGoogleMap shows, and
 * resizes the card pager around them. The lists textViews, states and iconResIds run in parallel,
 * indexed by getItemIndex, and each state is hideState or showState. selectItem and deselectItem
 * restyle a button, write its new state and move selectedCount, while showMatchingMarkers and
 * hideMatchingMarkers change the map. A click goes through bindClickListener, which waits 200 ms
 * to tell a single tap (handleTap) from a double tap (selectOnlyItem or selectAll), and subclasses
 * supply getItemIndex, getTargetTypes and onItemSelected.
 */
package com.solnonia.vtlib.google_map.places_card

import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solnonia.vtlib.R
import com.solnonia.vtlib.poi.map.BaseGoogleMap
import com.solnonia.vtlib.poi.place.Place
import com.solnonia.vtlib.poi.place.PlaceCategory
import com.solnonia.vtlib.util.DeviceUtils

/**
 * The three lists start empty and must hold one entry per button before handleTap or a double tap
 * runs, because those methods index them directly.
 */
open class PlacesCardController(
    view: View,
    context: Context
) {
    lateinit var view: View
    lateinit var context: Context
    private var textviewContainer: LinearLayout? = null
    private var topContainer: LinearLayout? = null
    private var bottomContainer: LinearLayout? = null
    var textViews: ArrayList<TextView>
    var states: ArrayList<String>
    var iconResIds: ArrayList<Int>
    /**
     * Count of selects minus deselects; isLastSelectedState and canDeselect compare it with 1 so
     * that the last shown category cannot be turned off.
     */
    private var selectedCount = 0
    private var isNightMode = false

    init {
        textViews = arrayListOf()
        states = arrayListOf()
        iconResIds = arrayListOf()
        this.view = view
        this.context = context

        // Night mode is read once from the uiMode bits, so text colours follow the configuration
        // at construction time.
        val currentNightMode = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES
        findViews()
    }

    open fun findViews() {
        textviewContainer = view.findViewById(R.id.textview_container)
        topContainer = view.findViewById(R.id.top_4_container)
        bottomContainer = view.findViewById(R.id.bottom_4_container)
    }

    /**
     * Flips the markers for the given categories and returns the opposite state; any state other
     * than hide or show changes nothing and returns an empty string.
     */
    fun transitionState(
        list: List<Place>,
        baseGoogleMap: BaseGoogleMap,
        targetTypeList: List<PlaceCategory>,
        currentState: String
    ): String {
        var newState = ""

        if (currentState == hideState) {
            showMatchingMarkers(list, baseGoogleMap, targetTypeList)
            newState = showState
        } else if (currentState == showState) {
            hideMatchingMarkers(list, baseGoogleMap, targetTypeList)
            newState = hideState
        }
        return newState
    }

    fun showMatchingMarkers(
        list: List<Place>,
        baseGoogleMap: BaseGoogleMap,
        targetTypeList: List<PlaceCategory>
    ) {
        // A place matches when its parkingType is in targetTypeList; an empty list, as the base
        // getTargetTypes returns, changes no marker.
        list.forEachIndexed { index, place ->
            if (targetTypeList.contains(place.parkingType)) {
                // Marker indices are one ahead of place indices
                baseGoogleMap.showMarker(index + 1)
            }
        }
    }

    fun hideMatchingMarkers(
        list: List<Place>,
        baseGoogleMap: BaseGoogleMap,
        targetTypeList: List<PlaceCategory>
    ) {
        list.forEachIndexed { index, place ->
            if (targetTypeList.contains(place.parkingType)) {
                // Marker indices are one ahead of place indices
                baseGoogleMap.hideMarker(index + 1)
            }
        }
    }

    /**
     * currentState is the item's state before the tap, so hide leads to selectItem and show leads
     * to deselectItem.
     */
    fun applyState(textView: TextView, iconResId: Int, currentState: String) {
        if (currentState == hideState) {
            selectItem(textView, iconResId)
        } else if (currentState == showState) {
            deselectItem(textView, iconResId)
        }
    }

    fun selectItem(textView: TextView, drawableId: Int) {
        val drawable = context.resources.getDrawable(drawableId)
        // Mutating first gives this drawable its own state, so the tint does not carry over to
        // other uses of the same resource.
        val mutableDrawable = DrawableCompat.wrap(drawable.mutate()) // Mutate & wrap
        DrawableCompat.setTint(mutableDrawable, context.resources.getColor(R.color.transparent)) // Apply tint
        DrawableCompat.setTintMode(
            mutableDrawable,
            PorterDuff.Mode.SRC_ATOP
        ) // Maintain transparency


        // setCompoundDrawables draws with these bounds, so they must be set; with scaleFactor 1.2
        // a 24 px icon gets 28 px bounds, because toInt truncates 28.8.
        mutableDrawable.setBounds(
            0,
            0,
            (mutableDrawable.minimumWidth * scaleFactor).toInt(),
            (mutableDrawable.minimumHeight * scaleFactor).toInt()
        )
        textView.setCompoundDrawables(null, mutableDrawable, null, null)


        //setting text color
        val colorId: Int
        if (!isNightMode) {
            colorId = R.color.black
        } else {
            colorId = R.color.commom_color_afb9c2
        }
        textView.setTextColor(context.resources.getColor(colorId))


        // With an empty states list only the look changes; otherwise the new state is written at
        // this button's getItemIndex.
        if (states.size != 0) {
            val index = getItemIndex(textView)
            states[index] = showState
        }
        // Callers in this class reach selectItem only for items not already shown, so each
        // increment matches a real flip.
        selectedCount++
    }

    fun deselectItem(textView: TextView, drawableId: Int) {
        val drawable = context.resources.getDrawable(drawableId)
        val mutableDrawable = DrawableCompat.wrap(drawable.mutate()) // Mutate & wrap
        DrawableCompat.setTint(
            mutableDrawable,
            context.resources.getColor(R.color.grey_day)
        )
        DrawableCompat.setTintMode(mutableDrawable, PorterDuff.Mode.SRC_ATOP)


        mutableDrawable.setBounds(
            0,
            0,
            (mutableDrawable.minimumWidth * scaleFactor).toInt(),
            (mutableDrawable.minimumHeight * scaleFactor).toInt()
        )
        textView.setCompoundDrawables(null, mutableDrawable, null, null)


        //setting text color
        val colorId: Int
        if (!isNightMode) {
            colorId = R.color.grey_day
        } else {
            colorId = R.color.grey_night
        }
        textView.setTextColor(context.resources.getColor(colorId))


        if (states.size != 0) {
            val index = getItemIndex(textView)
            states[index] = hideState
        }

        // As in selectItem, callers here reach this only for items not already hidden.
        selectedCount--
    }

    /**
     * Returns 0 here, so without an override every button reads and writes the first entry of
     * states and iconResIds.
     */
    open fun getItemIndex(tvBtn: TextView): Int {
        return 0
    }

    /**
     * True when exactly one item is counted as selected and the tapped one is shown, so the tap
     * would leave nothing visible.
     */
    fun isLastSelectedState(currentState: String): Boolean {
        return selectedCount == 1 && currentState == showState
    }

    fun showCannotDeselectToast() {
        Toast.makeText(context, "Can't deslect all locations", Toast.LENGTH_SHORT).show()
    }

    /**
     * After 200 ms, lays the buttons out horizontally and sets the pager to half the container's
     * height (400 px gives 200 px), with no side margins.
     */
    fun expandPager(viewPager: ViewPager) {
        textviewContainer!!.postDelayed({
            textviewContainer!!.orientation = LinearLayout.HORIZONTAL
            val layoutParams = viewPager.layoutParams as LinearLayout.LayoutParams
            layoutParams.height = textviewContainer!!.height / 2
            layoutParams.bottomMargin = DeviceUtils.dpToPx(sideMargin)
            viewPager.layoutParams = layoutParams
            setHorizontalMargins(bottomContainer!!, 0)
            setHorizontalMargins(topContainer!!, 0)
        }, 200)
    }

    /**
     * Reverses expandPager: vertical buttons, a pager twice the container height (200 px gives 400
     * px) and 15 dp side margins.
     */
    fun collapsePager(viewPager: ViewPager) {
        textviewContainer!!.postDelayed({
            textviewContainer!!.orientation = LinearLayout.VERTICAL
            val layoutParams = viewPager.layoutParams as LinearLayout.LayoutParams
            layoutParams.height = textviewContainer!!.height * 2
            layoutParams.bottomMargin = DeviceUtils.dpToPx(sideMargin)
            viewPager.layoutParams = layoutParams
            setHorizontalMargins(bottomContainer!!, 15)
            setHorizontalMargins(topContainer!!, 15)
        }, 200)
    }


    fun adjustBottomMargin(viewPager: ViewPager) {
        textviewContainer!!.postDelayed(BottomMarginRunnable(viewPager), 200)
    }

    /**
     * The margin is given in dp and converted to pixels, the same on the left and right.
     */
    private fun setHorizontalMargins(layout: LinearLayout?, margin: Int) {
        val layoutParams = layout!!.layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = DeviceUtils.dpToPx(margin)
        layoutParams.rightMargin = DeviceUtils.dpToPx(margin)
        layout.layoutParams = layoutParams
    }

    /**
     * Hook run on every click before tap counting; it does nothing here.
     */
    open fun onItemSelected(tvBtn: TextView) {
    }

    open fun getTargetTypes(tvBtn: TextView): List<PlaceCategory> {
        return ArrayList()
    }

    fun handleTap(tvBtn: TextView, list: List<Place>, baseGoogleMap: BaseGoogleMap) {
        val index = getItemIndex(tvBtn)

        // The state is read before applyState overwrites it, so transitionState still gets the
        // pre-tap value and moves the markers the same way as the button.
        val state = states[index]
        val iconResId = iconResIds[index]

        // Refusing here keeps at least one category shown and leaves the button and the markers as
        // they are.
        if (isLastSelectedState(state)) {
            showCannotDeselectToast()
            return
        }

        applyState(tvBtn, iconResId, state)

        val targetBuilderList = getTargetTypes(tvBtn)
        transitionState(list, baseGoogleMap, targetBuilderList, state)
    }

    fun bindClickListener(tvBtn: TextView, list: List<Place>, baseGoogleMap: BaseGoogleMap) {
        // Taps within 200 ms are counted together to tell a single tap from a double tap
        var clickCount = 0
        // clickCount lives in this listener's closure, so each button has its own counter.
        tvBtn.setOnClickListener {
            onItemSelected(tvBtn)

            clickCount++

            if (clickCount == 1) {
                // Only the first click schedules the check; later clicks within the delay just
                // raise the count.
                Handler(Looper.getMainLooper()).postDelayed({

                    // Three or more clicks match no branch and are dropped.
                    when (clickCount) {
                        1 -> {
                            handleTap(tvBtn, list, baseGoogleMap)
                        }
                        // A double tap isolates this button's category unless it is already the
                        // only one shown; in that case every category is shown again.
                        2 -> {
                            if (canDeselect(tvBtn)) {
                                selectOnlyItem(
                                    tvBtn,
                                    list,
                                    baseGoogleMap
                                )
                            } else {
                                selectAll(tvBtn, list, baseGoogleMap)
                            }
                        }
                    }
                    // Resetting the count lets the next click open a new window.
                    clickCount = 0
                }, 200)
            }
        }
    }

    /**
     * Shows this button's category and hides every other one, calling selectItem or deselectItem
     * only where the state actually changes.
     */
    fun selectOnlyItem(tvBtn: TextView, list: List<Place>, baseGoogleMap: BaseGoogleMap) {
        textViews.forEachIndexed { index, view ->

            if (view == tvBtn) {
                if (states[index] != showState) {
                    showMatchingMarkers(list, baseGoogleMap, getTargetTypes(view))
                    selectItem(view, iconResIds[index])
                }
            } else if (states[index] != hideState) {
                hideMatchingMarkers(list, baseGoogleMap, getTargetTypes(view))
                deselectItem(view, iconResIds[index])
            }
        }
    }

    /**
     * Shows every category not already shown and leaves the shown ones untouched.
     */
    fun selectAll(tvBtn: TextView, list: List<Place>, baseGoogleMap: BaseGoogleMap) {
        textViews.forEachIndexed { index, view ->

            if (states[index] != showState) {
                showMatchingMarkers(list, baseGoogleMap, getTargetTypes(view))
                selectItem(view, iconResIds[index])
            }
        }
    }

    /**
     * False only when this item is shown and it is the sole selected one.
     */
    private fun canDeselect(view: TextView): Boolean {
        val index = getItemIndex(view)
        return states[index] != showState || selectedCount != 1
    }

    companion object companion {
        val hideState: String = "hide"
        val showState: String = "show"
        /**
         * Icons are drawn at 1.2 times their minimum size; sideMargin is in dp.
         */
        val scaleFactor = 1.2
        val sideMargin = 20
    }
}
