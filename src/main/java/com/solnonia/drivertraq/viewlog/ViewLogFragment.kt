package com.solnonia.drivertraq.viewlog

import android.graphics.drawable.ColorDrawable
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.solnonia.drivertraq.swipe_listview.SwipeLayout
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.services.service_logs.LogRecord
import com.solnonia.vtlib.util.DeviceUtils as AppUtils
import com.solnonia.vtlib.util.LogReportUtils
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ViewLogFragment : Fragment() {

    inner class EditEventTypeObserver(
        initialValue: EventType?
    ) : ObservableProperty<EventType?>(initialValue) {

        override fun afterChange(property: KProperty<*>, oldValue: EventType?, newValue: EventType?) {
            gridView.setEditEventType(newValue)
        }

    }

    internal class TextChangeHighlightWatcher(
        private val container: View,
        private val errorText: TextView
    ) : TextWatcher {

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

            // A null sequence changes nothing; only a non-null empty one shows the error border
            // and text.
            if ((sequence?.length ?: 0) > 0) {
                container.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a)
                errorText.visibility = View.INVISIBLE
            } else if (sequence != null && sequence.isEmpty()) {
                container.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                errorText.visibility = View.VISIBLE
            }

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}

    }

    internal class AsciiValidationWatcher(
        private val hintView: TextView,
        private val asciiErrorView: View,
        private val fieldBackground: View
    ) : TextWatcher {

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            val length = sequence?.length ?: 0
            if (length > 0) {
                hintView.visibility = View.INVISIBLE
            } else if (sequence != null && sequence.isEmpty()) {
                hintView.visibility = View.VISIBLE
            }

            if (AppUtils.isAscii(sequence)) {
                asciiErrorView.visibility = View.GONE
            } else {
                asciiErrorView.visibility = View.VISIBLE
            }

            // The non-ASCII check wins over length, so non-empty text with a non-ASCII character
            // still gets the error background.
            val background = when {
                !AppUtils.isAscii(sequence) -> AppResources.DrawableIds.edit_text_error_background_style
                length > 0 ->  AppResources.DrawableIds.border_raduis_4c5c6a
                else -> AppResources.DrawableIds.border_raduis_f2654d
            }

            fieldBackground.setBackgroundResource(background)
    }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}

    }

    class SwipeToggleClickListener(private val layout: SwipeLayout) : View.OnClickListener {

        override fun onClick(v: View) {
            layout.clearAnimations()

            // Any status other than Open, including mid-swipe, opens the layout.
            if (layout.openStatus == SwipeLayout.SwipeStatus.Open) {
                layout.close(true)
            } else {
                layout.open(true)
            }

        }

    }

    /**
     * ColorDrawable reports -1 as its intrinsic width, so this supplies a fixed one for layouts
     * that size by intrinsic width.
     */
    private class FixedWidthColorDrawable(private val width: Int, color: Int) : ColorDrawable(color) {
        override fun getIntrinsicWidth() = width
    }

    inner class ViewLogOdometerLoader : Runnable {

        override fun run() {

            // Get asset mobileId
            val assetId = userPrefs.getSelectedAssetId()
            val asset = applicationComponent.getAssetDbHelper().getAsset(assetId)
            // With no asset, nothing is posted and the fields keep their current values.
            if (asset != null) {
                val mobileId = asset.updatedAt
                val serviceLogs = LogReportUtils.getServiceLogs(mobileId, beginTime, endTime)

                // The view updates run on the UI thread; if the fragment has no activity, the
                // results are dropped.
                activity?.runOnUiThread(OdometerTextRunnable(serviceLogs))
            }
        }

        inner class OdometerTextRunnable(private val odometerList: List<LogRecord>?) : Runnable {

            override fun run() {
                // The first record supplies the start values and the last the end values; one
                // record gives both.
                if (odometerList != null && odometerList.size > 0) {
                    // Stored readings are kilometres, converted to the user's unit and rounded to
                    // one decimal, e.g. 100 km shows as 62.1 in miles.
                    startOdometerEdit.setText(AppUtils.round(1, AppUtils.convertDistance(odometerList[0].getOdometer(), OdometerUnits.KILOMETERS, userPrefs.getOdometerUnits())).toString())
                    endOdometerEdit.setText(AppUtils.round(1, AppUtils.convertDistance(odometerList[odometerList.size - 1].getOdometer(), OdometerUnits.KILOMETERS, userPrefs.getOdometerUnits())).toString())
                    startLocationEdit.setText(odometerList[0].getZone())
                    endLocationEdit.setText(odometerList[odometerList.size - 1].getZone())

                    // Location is "lat,lon"; with fewer than two parts the coordinates stay
                    // unchanged.
                    val lanLongStr=odometerList[odometerList.size - 1].getLocation().split(",")
                    if(lanLongStr.size>1) {
                        val lat=lanLongStr[0]
                        val lon=lanLongStr[1]
                        // If latitude parses but longitude fails, only latitude is updated.
                        try {
                            updateLatitude(lat.toDouble())
                            updateLongitude(lon.toDouble())
                        } catch (e:Exception){}
                    }

                    // Falls back when either reading is below 0.1 or both are equal, which a
                    // single record always causes.
                    if ((odometerList[0].getOdometer() < 0.1) ||
                        (odometerList[odometerList.size - 1].getOdometer() < 0.1) ||
                        (odometerList[0].getOdometer() == odometerList[odometerList.size - 1].getOdometer())) {
                        fillOdometerAndLocation()
                    }
                } else {
                    fillOdometerAndLocation()
                }
            }

        }

    }

}
