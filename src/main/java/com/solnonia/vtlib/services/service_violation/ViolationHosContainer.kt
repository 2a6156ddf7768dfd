/*
 * Keeps one driver's history records in memory, turns them into an ordered list of duty records
 * with derived flags and stored calcs, and builds an algorithm object from that list:
 * HosLimitCalculator for USA and CanadaHosRules otherwise. History changes, daily changes and
 * reload update or read the in-memory map under its lock, find the earliest affected record, and
 * queue a rebuild on a single-thread executor shared by every instance. Each rebuild persists
 * calcs that changed, swaps the volatile algorithm and notifies listeners on the main thread.
 * runChecks is queued on the same executor, so checks and rebuilds run one at a time in submission
 * order. A check recomputes the last duty record at the current time, raises a dialog,
 * notification and sound for a newly appeared violation or warning, and publishes them.
 */
package com.solnonia.vtlib.services.service_violation

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import com.solnonia.hos.CanadaHosRules
import com.solnonia.hos.HosLimitCalculator
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.hos.util.DrivingIntervals
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.model.ICalc
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverDailyCache
import com.solnonia.model.IDriverHistory
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverWarning
import com.solnonia.model.IUserPreferences
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.DrivingRuleType
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.ModelChanges
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.driverevents.BorderCrossingEvent
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IHosContainer
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverCalc
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.DriverHos
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverCalcCache
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceUtils
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import org.joda.time.DateTime
import org.joda.time.Interval
import org.joda.time.LocalDate

class ViolationHosContainer(
        context: Context,
        private val userSession: IUserSession,
        private val integrationPointsPublisher: IntegrationPointsPublisher,
        private val appUtils: DeviceUtils,
        private val vtDevicePrefs: AppPreferences,
        private val driverDailyUtil: DailyLogManager,
        private val dailyCache: IDriverDailyCache,
        driverHistoryDbHelper: DriverHistoryDao,
        private val driverCalcDbHelper: DriverCalcCache,
        private val driverStatusSender: DriverStatusPublisher) : IHosContainer {

    companion object {
        private val TAG = "c"
        /**
         * One id is used both by showViolationDialog, which cancels it, and by showNotification,
         * which posts it, so a new alert replaces the previous alert notification.
         */
        private val NOTIFICATION_ID = 123
        /**
         * Filled once in the init block below with entries for four rule types; looking up any
         * other rule type gives null.
         */
        private val ruleIcons = HashMap<DrivingRuleType, Int>()
        /**
         * Shared by every instance, so recalculations and violation checks run off the main
         * thread, one at a time, in submission order.
         */
        private val EXECUTOR = Executors.newSingleThreadExecutor()

        init {
            ruleIcons[DrivingRuleType.SHIFT_DRIVE_HOURS] = AppResources.DrawableIds.driver_rule_warning
            ruleIcons[DrivingRuleType.SHIFT_ELAPSED_HOURS] = AppResources.DrawableIds.driver_rule_warning
            ruleIcons[DrivingRuleType.CYCLE_DUTY_HOURS] = AppResources.DrawableIds.driver_rule_warning
            ruleIcons[DrivingRuleType.BREAK_DRIVE_HOURS] = AppResources.DrawableIds.driver_rule_warning
        }

        class SpanIntervals(val puSpanIntervals: List<Interval>, val ymSpanIntervals: List<Interval>)

        fun applyHosFlags(hosList: List<IDriverHos>) {
            var ymOn = false
            var puOn = false
            var agricultureOn = false
            var prevHos: IDriverHos? = null
            var lastBorderCrossedTimestamp = DateTime(0)

            /**
             * Both interval sets are computed over the whole list before the loop, so each record
             * can be matched against spans that began or end elsewhere in the list.
             */
            val agriculturalIntervals = DrivingIntervals.findExceptionIntervals(hosList)
            val spanIntervals = buildSpanIntervals(hosList)

            for (i in 0 until hosList.size) {
                val hos = hosList[i]

                // Records that are not Active get a zero-length span and none of the flags below,
                // and they do not toggle the running PersonalUse, YardMoves or agriculture state.
                if (hos.recordStatus != RecordStatus.Active) {
                    hos.endTimestamp = hos.eventTime
                    continue
                }

                when (hos.eventType) {
                    EventType.PersonalUse -> puOn = true
                    EventType.YardMoves -> ymOn = true
                    EventType.ClearPU -> puOn = false
                    EventType.ClearYM -> ymOn = false
                    else -> {
                        // No op
                    }
                }

                // Flags carry forward: every Active record after a PersonalUse event keeps
                // isPersonalConveyance true until a ClearPU event, and the same holds for
                // YardMoves and ClearYM.
                hos.isPersonalConveyance = puOn
                hos.isYardMoves = ymOn

                if (DrivingIntervals.isAddedAgriculturalRemark(hos)) {
                    agricultureOn = true
                }

                // A removal remark turns the agriculture state off only while it is on.
                if (agricultureOn && DrivingIntervals.isRemovedAgriculturalRemark(hos)) {
                    agricultureOn = false
                }

                hos.isAgricultureException = agricultureOn

                // A Remark whose note contains the border-crossing prefix sets the time stamped
                // onto this and every later Active record; before any such remark the value stays
                // at epoch 0.
                if (hos.eventType == EventType.Remark) {
                    val note = hos.note
                    if (note.contains(BorderCrossingEvent.Companion.notePrefix)) {
                        lastBorderCrossedTimestamp = hos.eventTime
                    }
                }

                hos.lastStateBorderCrossedTimestamp = lastBorderCrossedTimestamp

                // prevHos only ever points at the latest PowerOn or PowerOnRP record, so other
                // records get distance and engine hours since that power-on, not since the
                // previous record. For example, a PowerOn at 1000 km followed by a record at 1040
                // km gives accumulatedOdometerKm 40. Records before the first power-on get no
                // values.
                if (hos.eventType != EventType.PowerOn && hos.eventType != EventType.PowerOnRP) {
                    prevHos?.let {
                        val odoDiff = hos.odometerKm - it.odometerKm
                        val engineDiff = hos.engineHours.minus(it.engineHours)
                        hos.accumulatedOdometerKm = odoDiff
                        hos.elapsedEngineHours = engineDiff
                    }
                } else {
                    prevHos = hos
                }

                // Records whose status is not active end at their own time and are not matched
                // against any interval.
                if (!hos.isStatusActive) {
                    hos.endTimestamp = hos.eventTime
                    continue
                }

                // The span ends at the next record whose status is active, or at FAR_FUTURE if
                // there is none.
                hos.endTimestamp = findNextEventTime(i, hosList)
                val currInterval = Interval(hos.eventTime, hos.endTimestamp)
                // If several agricultural intervals overlap this record, each one overwrites the
                // previous, so the last one in iteration order is kept.
                if (agriculturalIntervals.isNotEmpty()) {
                    agriculturalIntervals
                            .asSequence()
                            .filter { it.overlaps(currInterval) }
                            .forEach {
                                hos.agriculturalOperationInterval = it
                                hos.isAgricultureException = true
                            }
                }
                // Each overlapping span is clipped to this record's interval; for example, a span
                // from 10:00 to 12:00 and a record from 11:00 to 13:00 give a list holding only
                // 11:00 to 12:00.
                if (spanIntervals.puSpanIntervals.isNotEmpty()) {
                    hos.personalUseSpanList = spanIntervals.puSpanIntervals
                            .asSequence()
                            .filter { it.overlaps(currInterval) }
                            .map { it.overlap(currInterval) }
                            .toList()
                }
                if (spanIntervals.ymSpanIntervals.isNotEmpty()) {
                    hos.yardMovesSpanList = spanIntervals.ymSpanIntervals
                            .asSequence()
                            .filter { it.overlaps(currInterval) }
                            .map { it.overlap(currInterval) }
                            .toList()
                }
            }
        }

        /**
         * Only isStatusActive is checked here, not recordStatus.
         */
        private fun findNextEventTime(i: Int, hosList: List<IDriverHos>): DateTime {
            for (j in i + 1 until hosList.size) {
                val nextHos = hosList[j]
                if (nextHos.isStatusActive) {
                    return nextHos.eventTime
                }
            }
            return TimeUtils.FAR_FUTURE
        }

        /**
         * Pairs each PersonalUse or YardMoves start with its later clear event to form closed
         * spans, kept separately for the two kinds.
         */
        private fun buildSpanIntervals(allDriverHos: List<IDriverHos>): SpanIntervals {
            class PairOfInstants(val start: DateTime?, val end: DateTime?) {
                fun end(endDateTime: DateTime) = PairOfInstants(start, endDateTime)
                fun isComplete() = start != null && end != null
            }

            var puPair = PairOfInstants(null, null)
            var ymPair = PairOfInstants(null, null)

            val puIntervalList = mutableListOf<Interval>()
            val ymIntervalList = mutableListOf<Interval>()

            for (i in 0 until allDriverHos.size) {
                val hos = allDriverHos[i]

                if (hos.recordStatus != RecordStatus.Active) {
                    continue
                }

                when (hos.eventType) {
                    // A second start before a clear replaces the earlier one, so PersonalUse at
                    // 08:00, PersonalUse at 09:00 and ClearPU at 10:00 yield one span from 09:00
                    // to 10:00.
                    EventType.PersonalUse -> puPair = PairOfInstants(start = hos.eventTime, end = puPair.end)
                    EventType.YardMoves -> ymPair = PairOfInstants(start = hos.eventTime, end = ymPair.end)
                    // A clear is ignored unless a start is open and the clear is strictly later
                    // than that start.
                    EventType.ClearPU -> when {
                        puPair.start != null && puPair.end == null && hos.eventTime.isAfter(puPair.start) ->
                            puPair = puPair.end(hos.eventTime)
                    }
                    EventType.ClearYM -> when {
                        ymPair.start != null && ymPair.end == null && hos.eventTime.isAfter(ymPair.start) ->
                            ymPair = ymPair.end(hos.eventTime)
                    }
                    else -> {
                    }
                }

                when {
                    // A completed pair is emitted and reset in the same pass, so every new start
                    // begins with no end set; laterOf keeps the interval end from preceding its
                    // start.
                    puPair.isComplete() -> {
                        val intervalEnd = TimeUtils.laterOf(puPair.start, puPair.end)
                        puIntervalList.add(Interval(puPair.start, intervalEnd))
                        puPair = PairOfInstants(null, null)
                    }
                }

                when {
                    ymPair.isComplete() -> {
                        val intervalEnd = TimeUtils.laterOf(ymPair.start, ymPair.end)
                        ymIntervalList.add(Interval(ymPair.start, intervalEnd))
                        ymPair = PairOfInstants(null, null)
                    }
                }
            }

            // A span still open after the last record runs to FAR_FUTURE.
            if (puPair.start != null) {
                puIntervalList.add(Interval(puPair.start, TimeUtils.FAR_FUTURE))
            }
            if (ymPair.start != null) {
                ymIntervalList.add(Interval(ymPair.start, TimeUtils.FAR_FUTURE))
            }

            return SpanIntervals(puIntervalList, ymIntervalList)
        }
    }

    /**
     * Only the application context is kept, so this long-lived object holds no Activity; it is
     * used to start the dialog, post notifications and play sound.
     */
    private val context: Context = context.applicationContext

    /**
     * Copy-on-write, so listeners can be added or removed while notifyListeners iterates on the
     * main thread.
     */
    private val listeners = CopyOnWriteArraySet<IHosContainerChangedListener>()
    /**
     * For each history localId, the warnings checkViolations has already announced; this code only
     * adds entries and never removes them.
     */
    private val warningsById = HashMap<Long, MutableSet<IDriverWarning>>()
    /**
     * Read once at construction; history entries for any other user are skipped in
     * applyHistoryChanges.
     */
    private val driverId = userSession.preferences.userServerId
    /**
     * Keyed by localId. Each reader copies the values and prepares the list under this lock, so
     * the recalculation works on a consistent snapshot.
     */
    private val historyById = Collections.synchronizedMap(HashMap<Long, IDriverHistory>())

    @Volatile
    private var hosAlgorithm: IHosAlgorithm
    /**
     * Captured once at construction, so later changes to isSyncing do not affect runChecks.
     */
    private val checksEnabled = userSession.isSyncing

    override fun getAlgorithm(): IHosAlgorithm = hosAlgorithm

    /**
     * The first algorithm is built synchronously on the constructing thread, calc persistence
     * included. With no uncertified dailies, firstDailyChange stays FAR_FUTURE and the start index
     * becomes the last record.
     */
    init {
        val dailies = dailyCache.dailies
        val originalHistory = driverHistoryDbHelper.findAllByUser(driverId)
        // The map is filled before prepareHistoryList runs, so it never holds the prepended
        // off-duty record, and in read-only sessions it also holds records for other vehicles.
        originalHistory.forEach { historyById[it.localId] = it }

        // Calculate the first change event from uncertified dailies
        val firstDailyChange = dailies.filter { !it.isCertified }
                .fold(TimeUtils.FAR_FUTURE) { first, d -> TimeUtils.earlierOf(first, d.startDateTime) }

        // Filter and sort the history and prepend the initial off-duty record
        prepareHistoryList(originalHistory)

        // Find the first affected change event index
        val firstRecalcIndex = findFirstChangeIndex(originalHistory, firstDailyChange)
        hosAlgorithm = buildAlgorithm(originalHistory, firstRecalcIndex)
    }

    override fun addListener(listener: IHosContainerChangedListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: IHosContainerChangedListener) {
        listeners.remove(listener)
    }

    // -- HISTORY
    override fun applyHistoryChanges(historyChanges: ModelChanges<IDriverHistory>) {
        if (!historyChanges.hasChanges()) return

        // Tracks the earliest event time among this driver's changed entries. If every entry
        // belongs to another user, it stays FAR_FUTURE and the rebuild starts at the last record.
        var firstAffectedTime = TimeUtils.FAR_FUTURE

        val history = ArrayList<IDriverHistory>()

        synchronized(historyById) {
            for (historyEntry in historyChanges.added) {
                if (historyEntry.userServerId != driverId) continue
                // An added entry that already has a validEndTime is removed from the map instead
                // of being stored.
                if (historyEntry.validEndTime == null) {
                    historyById[historyEntry.localId] = historyEntry
                } else {
                    historyById.remove(historyEntry.localId)
                }
                firstAffectedTime = TimeUtils.earlierOf(firstAffectedTime, historyEntry.eventTime)
            }
            for (historyEntry in historyChanges.updated) {
                if (historyEntry.userServerId != driverId) continue
                if (historyEntry.deletedAt != null) {
                    historyById.remove(historyEntry.localId)
                } else {
                    historyById[historyEntry.localId] = historyEntry
                }
                firstAffectedTime = TimeUtils.earlierOf(firstAffectedTime, historyEntry.eventTime)
            }
            for (historyEntry in historyChanges.deleted) {
                if (historyEntry.userServerId != driverId) continue
                historyById.remove(historyEntry.localId)
                firstAffectedTime = TimeUtils.earlierOf(firstAffectedTime, historyEntry.eventTime)
            }

            // Add all the history records and prepare them for the algorithm
            history.addAll(historyById.values)
            prepareHistoryList(history)
        }

        recalculateAsync(history, findFirstChangeIndex(history, firstAffectedTime))
    }

    // -- DAILIES
    override fun applyDailyChanges(dailyChanges: ModelChanges<IDriverDaily>) {
        if (!dailyChanges.hasChanges()) return

        var firstAffectedTime = TimeUtils.FAR_FUTURE
        // Holds the dailyCache lock while the three change sets are written: added and updated
        // dailies go through setDailies, and deleted ones through setPendingDailies.
        synchronized(dailyCache) {
            for (dailyEntry in dailyChanges.added) {
                firstAffectedTime = TimeUtils.earlierOf(firstAffectedTime, dailyEntry.startDateTime)
            }
            dailyCache.setDailies(dailyChanges.added)
            for (dailyEntry in dailyChanges.updated) {
                firstAffectedTime = TimeUtils.earlierOf(firstAffectedTime, dailyEntry.startDateTime)
            }
            dailyCache.setDailies(dailyChanges.updated)
            for (dailyEntry in dailyChanges.deleted) {
                firstAffectedTime = TimeUtils.earlierOf(firstAffectedTime, dailyEntry.startDateTime)
            }
            dailyCache.setPendingDailies(dailyChanges.deleted)
        }

        // History is unchanged here; the daily changes only decide where the rebuild starts.
        val history = ArrayList<IDriverHistory>()
        synchronized(historyById) {
            history.addAll(historyById.values)
            prepareHistoryList(history)
        }

        recalculateAsync(history, findFirstChangeIndex(history, firstAffectedTime))
    }

    override fun reload() {
        val history = ArrayList<IDriverHistory>()
        synchronized(historyById) {
            history.addAll(historyById.values)
            prepareHistoryList(history)
        }
        // Index 0 rebuilds from the first record.
        recalculateAsync(history, 0)
    }

    /**
     * Queued on the shared executor, so a check never overlaps a rebuild. It is skipped in
     * read-only sessions or when syncing was off at construction. Statuses are published with
     * false here, unlike the true used after a status change in recalculateAsync.
     */
    override fun runChecks() {
        EXECUTOR.submit {
            if (!userSession.isReadOnly && checksEnabled) {
                checkViolations()
                driverStatusSender.publishStatuses(setOf(userSession), false)
            }
        }
    }

    /**
     * Returns the index of the last record whose eventTime is not after affectedTime, or 0 if
     * every record is after it. For example, event times 0, 10, 20 and 30 with affectedTime 25
     * give index 2, and FAR_FUTURE gives the last index.
     */
    private fun findFirstChangeIndex(history: List<IDriverHistory>, affectedTime: DateTime): Int {
        if (history.isEmpty()) return 0
        var lastAffected = history.size - 1
        while (history[lastAffected].eventTime.isAfter(affectedTime)) {
            if (lastAffected == 0) return 0
            lastAffected--
        }
        return lastAffected
    }

    private fun buildAlgorithm(orderedHistory: List<IDriverHistory>, startCalcTimeIndex: Int): IHosAlgorithm {
        val hosApplicationList = toHosList(orderedHistory)

        val prefs = userSession.preferences

        val hosAlgorithm = if (prefs.country == Country.USA) {
            HosLimitCalculator(prefs, dailyCache, hosApplicationList, startCalcTimeIndex)
        } else {
            createRegionalAlgorithm(prefs, dailyCache, hosApplicationList, startCalcTimeIndex)
        }

        if (!userSession.isReadOnly) {
            // Steps back from the record before the start index to the nearest record whose status
            // is active, and persists from there to the end; index 0, the prepended off-duty
            // record, is never persisted. For example, start index 5 with hosList[4] inactive and
            // hosList[3] active persists from index 3, and start index 0 or 1 persists from index
            // 1.
            var rollBackIndex = startCalcTimeIndex - 1
            while (rollBackIndex > 0) {
                if (hosAlgorithm.hosList[rollBackIndex].isStatusActive) break
                rollBackIndex--
            }

            val startPersistIndex = Math.max(1, rollBackIndex)
            for (i in startPersistIndex until hosAlgorithm.hosList.size) {
                val hos = hosAlgorithm.hosList[i]
                persistCalc(hos)
            }
        }

        return hosAlgorithm
    }

    private fun createRegionalAlgorithm(prefs: IUserPreferences, dailyCache: IDriverDailyCache, hosApplicationList: List<IDriverHos>, startCalcTimeIndex: Int): CanadaHosRules {
        // Certify timestamps of pending dailies are captured before the CanadaHosRules constructor
        // runs, so they can be compared with the values afterwards.
        val certifyTimesByLogDate = HashMap<LocalDate, DateTime?>()

        with (prefs) {
            if (isCertifyTimeTracked) {
                val dailies = dailyCache.pendingDailies
                for (daily in dailies) {
                    certifyTimesByLogDate[daily.logDate] = daily.certifyTimestamp
                }
            }
        }

        val canadaAlgorithm = CanadaHosRules(prefs, dailyCache, hosApplicationList, startCalcTimeIndex)

        with (canadaAlgorithm) {
            // For Canada with certify-time tracking, each daily whose certify timestamp now
            // differs from the captured one is looked up by log date, then saved and synced.
            if (country == Country.Canada) {
                if (preferences.isCertifyTimeTracked) {
                    for ((logDate, originalCertifyTime) in certifyTimesByLogDate) {
                        val daily = dailyCache.getDailyFor(logDate)
                        val certifiedTime = daily.certifyTimestamp

                        // The times match when both are null, or when both are set and isEqual
                        // finds them to be the same instant.
                        val timesMatch = (certifiedTime == null && originalCertifyTime == null) || (certifiedTime != null && originalCertifyTime != null && originalCertifyTime.isEqual(certifiedTime))

                        if (!timesMatch) {
                            driverDailyUtil.saveDailyAndSync(userSession, daily)
                        }
                    }
                }
            }
        }

        return canadaAlgorithm
    }

    /**
     * Compares the last duty record's calc before and after recomputing it at the current time,
     * and alerts only on what is new.
     */
    private fun checkViolations() {
        val now = DateTime.now()
        val lastHos = hosAlgorithm.lastHosDuty
        val daily = hosAlgorithm.getDriverDaily(now)
        val oldCertifiedTime = daily.certifyTimestamp

        // The prepended off-duty record sits at epoch 0, so if it is the last duty record there is
        // no real record to check.
        if (lastHos.eventTime.isEqual(DateTime(0L))) {
            return
        }

        if (!warningsById.containsKey(lastHos.localId)) {
            warningsById[lastHos.localId] = TreeSet()
        }

        // Copied before the update, so it holds the warnings already announced for this record.
        val prevWarnings = ArrayList(warningsById[lastHos.localId]!!)

        // oldCalc is read before updateDriverHos runs; newCalc is read from lastHos after it.
        val oldCalc = lastHos.calc
        hosAlgorithm.updateDriverHos(now, lastHos)
        persistCalc(lastHos)

        val updatedDaily = hosAlgorithm.getDriverDaily(now)
        val updatedCertifiedTime = updatedDaily.certifyTimestamp

        // True when the certify timestamps match, where an old null matches only a new null. The
        // daily is saved and synced only when this is false.
        val certifiedTimeDidChange = oldCertifiedTime?.isEqual(updatedCertifiedTime)
                ?: (updatedCertifiedTime == null)

        if (!certifiedTimeDidChange) {
            driverDailyUtil.saveDailyAndSync(userSession, updatedDaily)
        }

        val newCalc = lastHos.calc!!

        // TreeSet copies keep the removals below from touching newCalc, and the set order decides
        // which item is alerted first.
        val violations = TreeSet(newCalc.violations)
        val warnings = TreeSet<IDriverWarning>(newCalc.warnings)

        if (oldCalc != null) {
            violations.removeAll(oldCalc.violations)
            warnings.removeAll(oldCalc.warnings)
        }

        // Warnings already in the old calc or already announced for this record are dropped, so
        // each warning alerts once per record; violations are compared only against the old calc.
        warnings.removeAll(prevWarnings)

        // At most one alert is raised: the first new violation if there is any, otherwise the
        // first new warning. Only warnings are recorded in warningsById.
        when {
            violations.isNotEmpty() -> with(violations.first()) {
                notifyViolation(context, severity, description, ruleType)
            }
            warnings.isNotEmpty() -> {
                warningsById[lastHos.localId]!!.addAll(warnings)
                with (warnings.first()) {
                    notifyViolation(context, title, message, drivingRuleType)
                }
            }
        }

        // Every new violation and warning is published, not only the one that was alerted.
        if (violations.isNotEmpty()) {
            integrationPointsPublisher.publishViolations(userSession, violations)
        }

        if (warnings.isNotEmpty()) {
            integrationPointsPublisher.publishWarnings(userSession, warnings)
        }
    }

    /**
     * Posted to the main looper, so listeners run on the main thread after the algorithm has
     * already been swapped.
     */
    private fun notifyListeners(algorithm: IHosAlgorithm) {
        val handler = Handler(Looper.getMainLooper())

        handler.post {
            for (listener in listeners) {
                listener.onAlgorithmChanged(algorithm)
            }
        }
    }

    private fun recalculateAsync(history: List<IDriverHistory>, startIndex: Int) {
        EXECUTOR.submit {
            // The event type is read from the algorithm before the rebuild replaces it; if it
            // differs afterwards, statuses are republished with true.
            val oldStatus = hosAlgorithm.lastHosDuty.eventType
            hosAlgorithm = buildAlgorithm(history, startIndex)
            notifyListeners(hosAlgorithm)

            if (oldStatus != hosAlgorithm.lastHosDuty.eventType) {
                driverStatusSender.publishStatuses(setOf(userSession), true)
            }
        }
    }

    private fun toHosList(orderedHistory: List<IDriverHistory>): List<IDriverHos> {
        // Each history record is wrapped in a new DriverHos; flags are applied first, then stored
        // calcs are attached.
        val hosList = orderedHistory.mapTo(mutableListOf<IDriverHos>()) { DriverHos(it) }
        applyHosFlags(hosList)

        attachCalcs(hosList)

        return hosList
    }

    private fun attachCalcs(hosList: List<IDriverHos>) {
        for (hos in hosList) {
            driverCalcDbHelper.findByHistoryId(hos.localId)?.let {
                // Stored calcs in the DELETING state are not attached, so a row already marked
                // deleted does not come back.
                if (it.restStateValue != RestState.DELETING) {
                    hos.calc = it
                }
            }
        }
    }

    /**
     * Inserted after sorting, so it is always at index 0 with time epoch 0. buildAlgorithm skips
     * it when persisting, and checkViolations treats it as having no records.
     */
    private fun prependOffDutyRecord(history: MutableList<IDriverHistory>) {
        val offDuty = DriverHistory()
        offDuty.eventType = EventType.OffDuty
        offDuty.eventTime = DateTime(0L)
        offDuty.recordStatus = RecordStatus.Active
        offDuty.recordOrigin = RecordOrigin.Auto
        history.add(0, offDuty)
    }

    /**
     * Expects hos.calc to be set. It compares the calc with the stored row for the same history
     * localId. For example, a calc with one violation and no stored row writes a new dirty row,
     * while an empty calc with a stored row marks that row deleted.
     */
    private fun persistCalc(hos: IDriverHos) {
        var updatedCalc: ICalc? = hos.calc!!

        // A calc with no violations and no break, shift or cycle reset time counts as absent, and any
        // stored row is marked deleted.
        val noCalcData = updatedCalc!!.violations.isEmpty() && updatedCalc.breakResetTimestamp == null && updatedCalc.shiftResetTimestamp == null && updatedCalc.cycleResetTimestamp == null
        if (noCalcData) {
            updatedCalc = null
        }

        val oldCalc = driverCalcDbHelper.findByHistoryId(hos.localId)

        when {
            updatedCalc == null -> {
                if (oldCalc != null) {
                    driverCalcDbHelper.markDeleted(oldCalc, userSession)
                }
            }
            oldCalc == null -> driverCalcDbHelper.markDirty(DriverCalc(updatedCalc), userSession)
            // A changed calc keeps the stored row's localId, lastChangedDate and serverId. A matching
            // calc writes nothing.
            updatedCalc != oldCalc -> {
                val newCalc = DriverCalc(updatedCalc)
                newCalc.localId = oldCalc.localId
                newCalc.lastChangedDate = oldCalc.lastChangedDate
                newCalc.serverId = oldCalc.serverId

                driverCalcDbHelper.markDirty(newCalc, userSession)
            }
        }
    }

    /**
     * Callers hold the historyById lock. In read-only sessions, only records whose vehicleAssetId
     * equals the device's vehicle asset id are kept, so records with a null id are dropped. The
     * list is then sorted by IDriverHistory's natural order before the off-duty record is
     * prepended.
     */
    private fun prepareHistoryList(history: MutableList<IDriverHistory>) {
        if (userSession.isReadOnly) {
            val vehicleId = vtDevicePrefs.getVehicleAssetId()
            val filtered = history.filter {
                it.vehicleAssetId != null && it.vehicleAssetId == vehicleId
            }
            history.clear()
            history.addAll(filtered)
        }
        Collections.sort(history)
        prependOffDutyRecord(history)
    }

    /**
     * Nothing is shown unless userSession.isLocked. Sound plays unless the device is silenced, and
     * the player is released when playback completes or on IOException.
     */
    private fun notifyViolation(context: Context, title: String, message: String, type: DrivingRuleType) {
        if (!userSession.isLocked) return

        showViolationDialog(context, title, message, type)
        showNotification(context, title, message, type)

        if (!appUtils.isSilenced()) {
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.packageName + "/" + AppResources.raw.hos_warning_sound))
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                mediaPlayer.prepare()
                mediaPlayer.setOnCompletionListener { it.release() }
                mediaPlayer.start()
            } catch (e: IOException) {
                mediaPlayer.release()
                Log.e(TAG, "Error playing sound", e)
            }
        }
    }

    private fun showViolationDialog(context: Context, title: String, message: String, type: DrivingRuleType) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The current alert notification is cancelled before the dialog starts; showNotification
        // then posts a new one with the same id.
        nm.cancel(NOTIFICATION_ID)

        val intent = Intent(context, DriverViolationActivityDialog::class.java)
        intent.putExtra("VIOLATION_RULE_TITLE", title)
        intent.putExtra("VIOLATION_MESSAGE", message)
        intent.putExtra("VIOLATION_RULE_IMAGE", ruleIcons[type])
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun showNotification(context: Context, title: String, message: String, type: DrivingRuleType) {
        val icon = ruleIcons[type]
        val builder = NotificationCompat.Builder(context, "vt_alert_channel")
        builder
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(icon!!)
                .setAutoCancel(true)

        val notificationIntent = Intent(context, MainActivityDrawer::class.java)
        notificationIntent.putExtra("ALERT_NOTIFICATION_CLICKED", true)
        notificationIntent.putExtra("VIOLATION_RULE_TITLE", title)
        notificationIntent.putExtra("VIOLATION_MESSAGE", message)
        notificationIntent.putExtra("VIOLATION_RULE_IMAGE", ruleIcons[type])

        // A fixed request code of 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras with those of the latest alert.
        val pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
    }
}
