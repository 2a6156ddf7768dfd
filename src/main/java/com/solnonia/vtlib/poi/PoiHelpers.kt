/*
 * Collects small POI helpers: a click listener that opens a POI's details in an external app,
 * comparators that order PoiData lists by distance, fuel price or parking status, and RxJava
 * callbacks that update a POI's location or log errors. The generic comparators take any T but
 * cast each item to PoiData, so they only work on PoiData collections. LocationUpdater reads the
 * application-wide device GPS state each time it is applied, so the stored position reflects the
 * moment it runs in the stream.
 */
package com.solnonia.vtlib.poi

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.solnonia.vtlib.app.ActivityTracker
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.poi.data.PoiData
import com.solnonia.vtlib.poi.tracking.PoiTracker
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class PoiHelpers
{
    // Opens a deep link for the POI's place id through the activity on top, falling back to the
    // store page of a fixed package when nothing handles the link; both starts are skipped when no
    // activity is tracked.
    class PoiDetailsClickListener(private val poiData: PoiData) : View.OnClickListener
    {
        override fun onClick(view: View?)
        {
            val intent = Intent()
            intent.data =
                Uri.parse("truckerpath://point_details?pointID=" + poiData.place.id)
            try
            {
                ActivityTracker.INSTANCE.topActivity?.startActivity(intent)
            } catch (e: ActivityNotFoundException)
            {
                // Reached only when no activity resolves the link; pinning the Play Store package
                // makes the store app open the page, and NEW_TASK is added to the intent.
                val marketUri = Uri.parse("market://details?id=com.sixdays.truckerpath")
                val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                marketIntent.setPackage("com.android.vending")
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ActivityTracker.INSTANCE.topActivity?.startActivity(marketIntent)
            }
            // Tracking runs after either branch and reads the top activity again, so the event is
            // recorded only if a PoiActivity is in front at that moment.
            val topActivity = ActivityTracker.INSTANCE.topActivity
            if (topActivity is PoiActivity)
            {
                val tracker = PoiTracker()
                tracker.trackKnowMore(topActivity.state)
            }
        }
    }

    // Orders ascending by roundedDistance; the type parameter is not checked, so a non-PoiData
    // item throws ClassCastException.
    class DistanceComparator<T> : Comparator<T>
    {
        override fun compare(o1: T, o2: T): Int
        {
            return (o1 as PoiData).roundedDistance.compareTo((o2 as PoiData).roundedDistance)
        }
    }

    class PriceComparator<T> : Comparator<T>
    {
        override fun compare(o1: T, o2: T): Int
        {
            return (o1 as PoiData).fuelPrice.compareTo((o2 as PoiData).fuelPrice)
        }
    }

    // Compares the status of the first parkingStatus entry of each item, so both lists must hold
    // at least one entry.
    class RankComparator<T> : Comparator<T>
    {
        override fun compare(o1: T, o2: T): Int
        {
            return (o1 as PoiData).parkingStatus[0].status.compareTo((o2 as PoiData).parkingStatus[0].status)
        }
    }

    /**
     * Comparator class for parking option.
     */
    object OrderComparator : Comparator<PoiData>
    {
        /**
         * Ties on distance are broken by parking data: an item with entries goes before one
         * without, and two items with entries compare by their first status. Different distances
         * return the plain difference, e.g. 3 and 5 give -2, so the nearer one sorts first.
         */
        override fun compare(o1: PoiData, o2: PoiData): Int
        {
            if (o2.roundedDistance.equals(o1.roundedDistance))
            {
                if ((o1.parkingStatus.isNotEmpty() || o2.parkingStatus.isEmpty()))
                {
                    if ((o1.parkingStatus.isNotEmpty() && o2.parkingStatus.isEmpty()))
                        return -1
                    else if ((o1.parkingStatus.isNotEmpty() && o2.parkingStatus.isNotEmpty()))
                        return o1.parkingStatus[0].status.compareTo(o2.parkingStatus[0].status)
                } else
                {
                    return 1
                }
            } else
                return o1.roundedDistance - o2.roundedDistance
            // Reached when both items share a distance and neither has parking entries.
            return 1
        }
    }

    /**
     * Comparator class for fuel gauge.
     */
    object SortComparator : Comparator<PoiData>
    {
        /**
         * Nearer items come first; at equal distance the lower fuelPrice wins, e.g. two items at
         * distance 4 priced 3.1 and 2.9 return a positive value, so the second sorts ahead.
         */
        override fun compare(o1: PoiData, o2: PoiData): Int
        {
            if (o2.roundedDistance.equals(o1.roundedDistance))
            {
                return o1.fuelPrice.compareTo(o2.fuelPrice)
            } else
                return o1.roundedDistance - o2.roundedDistance
        }
    }

    /**
     * Defines an RxJava [Function] that updates a single [PoiData] object with the current device location.
     */
    object LocationUpdater : Function<PoiData, Unit>
    {
        /**
         * Copies latitude and longitude from the application state's mobileDeviceGps into a new
         * LatLng and stores it on the passed POI, changing that object in place.
         */
        private fun updatePoiLocation(poi: PoiData)
        {
            val app = VtApplication.getInstance()
            val appComponent = app.appComponent
            val mDeviceLocation =
                appComponent.applicationState.mobileDeviceGps
            val currentLatLng = LatLng(
                mDeviceLocation.latitude, mDeviceLocation.longitude
            )
            poi.setCurrentLatLng(currentLatLng)
        }

        override fun apply(poi: PoiData) = updatePoiLocation(poi)
    }

    /**
     * Intentionally no-op [Consumer].
     */
    object NoOpConsumer : Consumer<Unit>
    {
        override fun accept(t: Unit?) = Unit
    }

    // Error callback that only prints the stack trace; the throwable is not rethrown.
    object StackTraceConsumer : Consumer<Throwable>
    {
        override fun accept(t: Throwable)
        {
            t.printStackTrace()
        }
    }
}
