/*
 * Turns a list of vehicle bus records into unidentified-driver ranges, each logged as a Driving
 * event at its start and an OffDuty event at its end. computeUnidentified scans originalDatas on
 * an IO thread and walks the available records (trip ends or moving records) with nextAvailable.
 * It picks each range end through findNextCandidate, findBetterCandidate, fillGap or reconcileAt,
 * and hands each pair to addUnassignedRange. The computing flag lets only one scan run at a time.
 * The flag is cleared on the main thread when the scan finishes or fails; vbus data is then
 * disabled, the primary asset's connect time is saved and Placeholder events are posted.
 */
package com.solnonia.vtlib.vbus.utils

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.Log
import com.pt.sdk.EventParam.EV_TRIP_END
import com.pt.sdk.EventParam.EV_TRIP_START
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.driverevents.ReasonCodeEvent
import com.solnonia.vtlib.events.Placeholder
import com.solnonia.vtlib.logging2.FileLogger
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.LogReportUtils
import com.solnonia.vtlib.vehicle_list.PortType
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

object UnidentifiedEventProcessor {
    /**
     * Guard flag: true from the moment a scan is scheduled until its success or error callback
     * runs on the main thread, and calls made in between return without doing anything.
     */
    var computing = false
    /**
     * Holds the very list passed to the current scan, not a copy; every helper below indexes into
     * it, so it must not change while the scan runs.
     */
    var originalDatas = mutableListOf<VbusData>()

    /**
     * Records are expected in time order, because the range logic compares later indices with
     * earlier times. An empty list, or one with no trip end and no moving record, logs no events
     * but still runs the completion callback.
     */
    @SuppressLint("CheckResult")
    fun computeUnidentified(datas: MutableList<VbusData>) {
        if (computing) {
            return
        }
        // Set before the background run is scheduled, so a call made before it starts is dropped.
        computing = true
        Observable.fromCallable {
            originalDatas = datas
            Log.d("apollo", "begin to compute unidentify, list.size = " + originalDatas.size)
            if (originalDatas.isEmpty()) {
                return@fromCallable
            }
            // begin starts at the first available record; if there is none, i is -1 and the loop
            // body never runs.
            val i = nextAvailable(-1)
            var j = i
            var begin = i
            while (j > -1) {
                // j looks one available record ahead of begin to decide whether begin is the last
                // one.
                j = nextAvailable(j)
                if (j == -1) {
                    // begin is the last available record: a trip end becomes a one-second range
                    // ending at it, and anything else is matched against live data by reconcileAt.
                    if (TextUtils.equals(EV_TRIP_END.toString(), originalDatas[begin].originEventType.trim())) {
                        fillGap(begin)
                    } else {
                        reconcileAt(begin)
                    }
                } else {
                    var p = j
                    // findNextCandidate scans every record from begin on, begin included. With no
                    // candidate, fillGap closes a range for begin alone, and p stays at j so the
                    // walk resumes after that next available record.
                    if (findNextCandidate(begin) == -1) {
                        fillGap(begin)
                    } else {
                        p = findNextCandidate(begin)
                        // A trip end at p closes the range at once; otherwise findBetterCandidate
                        // may move p to the record right after it. When begin and p share a
                        // timestamp, fillGap(p) builds a one-second range at p instead of a
                        // zero-length one.
                        if (TextUtils.equals(EV_TRIP_START.toString(), originalDatas[begin].originEventType.trim())) {
                            if (TextUtils.equals(EV_TRIP_END.toString(), originalDatas[p].originEventType.trim())) {
                                if (!originalDatas[begin].originVbusTime!!.isEqual(originalDatas[p].originVbusTime)) {
                                    addUnassignedRange(originalDatas[begin], originalDatas[p])
                                } else {
                                    fillGap(p)
                                }
                            } else {
                                val c = findBetterCandidate(p)
                                if (c != -1) {
                                    p = c;
                                }
                                if (!originalDatas[begin].originVbusTime!!.isEqual(originalDatas[p].originVbusTime)) {
                                    addUnassignedRange(originalDatas[begin], originalDatas[p])
                                } else {
                                    fillGap(p)
                                }
                            }

                        } else {
                            if (TextUtils.equals(EV_TRIP_END.toString(), originalDatas[p].originEventType.trim())) {
                                if (!originalDatas[begin].originVbusTime!!.isEqual(originalDatas[p].originVbusTime)) {
                                    addUnassignedRange(originalDatas[begin], originalDatas[p])
                                } else {
                                    fillGap(p)
                                }
                            } else {
                                val c = findBetterCandidate(p)
                                if (c != -1) {
                                    p = c;
                                }
                                if (!originalDatas[begin].originVbusTime!!.isEqual(originalDatas[p].originVbusTime)) {
                                    addUnassignedRange(originalDatas[begin], originalDatas[p])
                                } else {
                                    fillGap(p)
                                }
                            }
                        }
                    }
                    // The walk resumes after the chosen end record; when no available record
                    // follows p, begin and j become -1 and the loop stops.
                    begin = nextAvailable(p);
                    j = begin;
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Runs on the main thread. The error handler below does the same work, so the flag
                // is cleared and vbus data disabled whether or not the scan succeeded.
                Log.d("apollo", "end to compute unidentify")
                computing = false
                VtApplication.getInstance().appComponent.applicationState.isVbusDataEnabled = false
                EventBus.getDefault().post(Placeholder())

                VtApplication.getInstance().appComponent.assetUtil
                    .getPrimaryAsset(VtApplication.getInstance().appComponent.applicationState.foregroundSession)?.let {
                        // The connect time is saved only when a primary asset exists for the
                        // foreground session, and a second Placeholder is posted after it.
                        VbusDataCache.saveConnectTime(it.serverId, DateTime.now());
                        EventBus.getDefault().post(Placeholder())
                    }
            }, {
                Log.d("apollo", "error to compute unidentify: " + it.message)
                FileLogger.logMessage("apollo", "error to compute unidentify: " + it.message)
                computing = false
                VtApplication.getInstance().appComponent.applicationState.isVbusDataEnabled = false
                EventBus.getDefault().post(Placeholder())

                VtApplication.getInstance().appComponent.assetUtil
                    .getPrimaryAsset(VtApplication.getInstance().appComponent.applicationState.foregroundSession)?.let {
                        VbusDataCache.saveConnectTime(it.serverId, DateTime.now());
                        EventBus.getDefault().post(Placeholder())
                    }
            })
    }

    /**
     * Handles the last available record when it is not a trip end, using the latest live vbus data
     * as the range end. Example: a record at 10:00 with live data at 10:20 gives a 10:00 to 10:20
     * range; live data at 10:45, or live data with no time, falls back to fillGap.
     */
    private fun reconcileAt(i: Int) {
        val firstLiveData = VtApplication.getInstance().appComponent.applicationState.getLatestVbusData()
        val lastTime = firstLiveData.originVbusTime
        val vbusData = originalDatas[i]
        lastTime?.let {
            // Close the range with the live data when it arrived within 31 minutes
            if (vbusData.originVbusTime!!.plusMinutes(31).isAfter(lastTime)) {
                addUnassignedRange(vbusData, firstLiveData);
            } else {
                fillGap(i)
            }
        } ?: let {
            fillGap(i)
        }
    }

    /**
     * True for a trip end event or for any record with positive speed. These are the records the
     * scan treats as available, so a moving record counts whatever its event type.
     */
    private fun isTripEnd(vbusData: VbusData): Boolean {
        return TextUtils.equals(EV_TRIP_END.toString(), vbusData.originEventType.trim()) || vbusData.originSpeed > 0
    }

    /**
     * Returns the first available index strictly after startIndex, or -1. Passing -1 scans from
     * index 0; passing the last index returns -1 at once.
     */
    private fun nextAvailable(startIndex: Int): Int {
        if (startIndex != originalDatas.size - 1) {
            for (i in (startIndex + 1)..<originalDatas.size) {
                if (isTripEnd(originalDatas[i])) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Builds a range for a record with no usable partner. A trip end at 10:00:00 gives 09:59:59 to
     * 10:00:00. Any other record runs to the next record when findBetterCandidate accepts it, or
     * else to one second after itself. The shifted endpoint is a copy() of the record, so the
     * record itself keeps its time.
     */
    private fun fillGap(i: Int) {
        if (TextUtils.equals(EV_TRIP_END.toString(), originalDatas[i].originEventType.trim())) {
            val start = originalDatas[i].copy()
            start.originVbusTime = originalDatas[i].originVbusTime!!.minusSeconds(1)
            addUnassignedRange(start, originalDatas[i])
        } else {
            val betterCandidate = findBetterCandidate(i)
            if (betterCandidate == -1) {
                val end = originalDatas[i].copy()
                end.originVbusTime = originalDatas[i].originVbusTime!!.plusSeconds(1)
                addUnassignedRange(originalDatas[i], end)
            } else {
                addUnassignedRange(originalDatas[i], originalDatas[betterCandidate])
            }
        }
    }

    /**
     * Returns the first index at or after idx for which isCandidate holds, or -1; it checks every
     * record, not only available ones.
     */
    private fun findNextCandidate(idx: Int): Int {
        for (i in idx..<originalDatas.size) {
            if (isCandidate(i)) {
                return i;
            }
        }

        return -1

    }

    // Within 31 minutes of the next available entry, only a trip end followed by a gap of at least 4.5 minutes counts
    private fun isCandidate(idx: Int): Boolean {
        // Example: a trip end at 10:00 whose next available record is at 10:03 fails (3 minutes is
        // under 4.5), while one at 10:10 passes. Once that gap passes 31 minutes, say at 10:40,
        // any record passes, and so does a record with no later available record.
        if (nextAvailable(idx) != -1 && originalDatas[nextAvailable(idx)].originVbusTime!!.millis - originalDatas[idx].originVbusTime!!.millis <= 31 * 60 * 1000) {
            if (!TextUtils.equals(EV_TRIP_END.toString(), originalDatas[idx].originEventType.trim()) || originalDatas[nextAvailable(idx)].originVbusTime!!.millis - originalDatas[idx].originVbusTime!!.millis < 4.5 * 60 * 1000) {
                return false
            }
        }
        return true
    }

    /**
     * Returns idx + 1 when that record lies under 31 minutes after idx and either it is not
     * available and nextP comes more than 4.5 minutes after it, or no available record follows
     * idx. Example: idx at 10:00, an idle record at 10:02 and nextP at 10:20 gives idx + 1; nextP
     * at 10:05 gives -1.
     */
    private fun findBetterCandidate(idx: Int): Int {
        val nextP = nextAvailable(idx)
        if (idx + 1 < nextP && originalDatas[idx + 1].originVbusTime!!.millis - originalDatas[idx].originVbusTime!!.millis < 31 * 60 * 1000 && originalDatas[nextP].originVbusTime!!.millis - originalDatas[idx + 1].originVbusTime!!.millis > 4.5 * 60 * 1000) {
            return idx + 1;
        }
        if (nextP == -1 && idx + 1 < originalDatas.size && originalDatas[idx + 1].originVbusTime!!.millis - originalDatas[idx].originVbusTime!!.millis < 31 * 60 * 1000) {
            return idx + 1;
        }
        return -1;
    }

    /**
     * Logs begin as the Driving start and end as the OffDuty end. It then reports the span in
     * whole seconds for the begin record's vin, so 10:00:00 to 10:12:30 reports 750.
     */
    private fun addUnassignedRange(begin: VbusData, end: VbusData) {
        Log.d("apollo", "Add unassigned begin: $begin")
        addUnassignedEvent(
            begin.originVbusTime!!, begin.originVbusOdometer, true, begin, null as String?, false
        )
        Log.d("apollo", "Add unassigned end: $end")
        addUnassignedEvent(
            end.originVbusTime!!, end.originVbusOdometer, false, end, null as String?, false
        )
        Log.d("apollo", "Add unassigned done")
        val durationOfAddingUnassignedEvent = (end.originVbusTime!!.millis - begin.originVbusTime!!.millis) / 1000
        DeviceUtils.reportDuration(begin.originVbusVin, durationOfAddingUnassignedEvent)
    }

    /**
     * Builds one ReasonCodeEvent for the unidentified driver session and logs it. Zero coordinates
     * are replaced before formatting, and the odometer value is passed in several fields, while
     * the engine distance may be recalculated below.
     */
    private fun addUnassignedEvent(
        dateTimeToAdd: DateTime, odometerToAdd: Double, drivingEvent: Boolean, vbusData: VbusData, gpsDeactivationReason: String?, isGpsDeactivated: Boolean
    ) {
        var latitude = vbusData.latitude!!
        var longitude = vbusData.longitude!!
        val validLatLon = vbusData.isLocked
        // 1000.0 marks a missing coordinate
        if (latitude == 0.0) latitude = 1000.0
        if (longitude == 0.0) longitude = 1000.0

        val gpsSource = VtApplication.getInstance().appComponent.applicationState.eitherDeviceGps
        var location = gpsSource.formatCoords(latitude, longitude)

        // drivingEvent true marks the range start (Driving), and false marks the range end
        // (OffDuty).
        val eventType = if (drivingEvent) EventType.Driving else EventType.OffDuty
        val mEventTitle = "Driving"
        // An unlocked fix overrides even nonzero coordinates with 1000 and clears the formatted
        // location text.
        if (!validLatLon) {
            location = ""
            latitude = 1000.00
            longitude = 1000.00
        }

        var reason = ""
        if (isGpsDeactivated) {
            reason = "GPS is not connected"
        }
        var engineDistance: Double = odometerToAdd
        try {
            val asset = VtApplication.getInstance().appComponent.assetUtil.getPrimaryAsset(
                VtApplication.getInstance().appComponent.applicationState.foregroundSession
            )
            val assetVin = asset?.vin
            // The calculated distance is used only when the asset VIN matches the entry's vin
            // and the asset is not the OBD2 port. Any failure keeps the raw odometer value.
            if (asset != null && assetVin == vbusData.vin && PortType.OBD2.label != asset.portType) {
                engineDistance = LogReportUtils.calculateDistance(odometerToAdd)!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ReasonCodeEvent(
            VtApplication.getInstance().appComponent.applicationState.unidentifiedDriverSession,
            vbusData,
            false,
            eventType,
            mEventTitle,
            GpsSource.MOBILE_DEVICE,
            latitude,
            longitude,
            location,
            reason,
            odometerToAdd,
            "ECU",
            engineDistance,
            odometerToAdd,
            dateTimeToAdd
        ).logDriverEvent()
    }
}
