package com.solnonia.vtlib.services.service_logs

import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.util.AppConfigLoader
import com.solnonia.vtlib.util.DeviceUtils

/**
 * A single service log line. Fields start at sentinel values ('*', -1 or null) that getText writes
 * as empty fields. recordType and logStatus are never blanked.
 */
class ServiceLogEntry(
    private var recordType: Char = 'C'
) : LogTextSource {
    private var driverName: String? = ""
    private var coDriverId: String? = ""
    private var vehicleId: String? = ""
    private var trailerId: String? = ""
    private var tripId: String? = ""
    /**
     * -1 means unset. Any value from 0 upward is written, including 0.
     */
    private var eventCounter = -1
    private var latitude = -1.0
    private var longitude = -1.0
    private var address: String? = ""
    private var eventType = '*'
    private var speed: Double? = null
    private var odometer: Double? = null
    private var fuelAmount: Double? = null
    private var engineHours: Double? = null
    private var distance: Double? = null
    private var fuelCost: Double? = null
    private var eventStatus = '*'
    private var diagnosticCode = '*'
    private var recordNumber = -1
    private var ruleFlag = '*'
    private var inspectionFlag = '*'
    private var remarks: String? = ""
    private var notes: String? = ""
    /**
     * Every entry written by this class carries 'A' in this field.
     */
    private val logStatus = 'A'
    private var dutyStatus = '*'
    private var averageSpeed = -1.0
    /**
     * Device id and revision are read once, when the entry is constructed. Construction therefore
     * needs VtApplication.instance to be set.
     */
    private val deviceId: String? = DeviceUtils.getDeviceId()
    private val buildVersion: String? = AppConfigLoader.getRevision()

    fun setDriverName(driverName: String?) {
        this.driverName = driverName
    }

    fun setCoDriverId(coDriverId: String?) {
        this.coDriverId = coDriverId
    }

    fun setVehicleId(vehicleId: String?) {
        this.vehicleId = vehicleId
    }

    fun setTrailerId(trailerId: String?) {
        this.trailerId = trailerId
    }

    fun setTripId(tripId: String?) {
        this.tripId = tripId
    }

    fun setEventCounter(eventCounter: Int) {
        this.eventCounter = eventCounter
    }

    fun setLatitude(latitude: Double) {
        this.latitude = latitude
    }

    fun setLongitude(longitude: Double) {
        this.longitude = longitude
    }

    fun setAddress(address: String?) {
        this.address = address
    }

    fun setEventType(eventType: Char) {
        this.eventType = eventType
    }

    fun setSpeed(speed: Double?) {
        this.speed = speed
    }

    fun setOdometer(odometer: Double?) {
        this.odometer = odometer
    }

    fun setFuelAmount(fuelAmount: Double?) {
        this.fuelAmount = fuelAmount
    }

    fun setEngineHours(engineHours: Double?) {
        this.engineHours = engineHours
    }

    fun setDistance(distance: Double?) {
        this.distance = distance
    }

    fun setFuelCost(fuelCost: Double?) {
        this.fuelCost = fuelCost
    }

    fun setEventStatus(eventStatus: Char) {
        this.eventStatus = eventStatus
    }

    fun setDiagnosticCode(diagnosticCode: Char) {
        this.diagnosticCode = diagnosticCode
    }

    fun setRecordNumber(recordNumber: Int) {
        this.recordNumber = recordNumber
    }

    fun setRuleFlag(flag: Char) {
        ruleFlag = flag
    }

    fun setInspectionFlag(flag: Char) {
        inspectionFlag = flag
    }

    fun setRemarks(remarks: String?) {
        this.remarks = remarks
    }

    fun setNotes(notes: String?) {
        this.notes = notes
    }

    fun setDutyStatus(dutyStatus: Char) {
        this.dutyStatus = dutyStatus
    }

    fun setAverageSpeed(speed: Double) {
        averageSpeed = speed
    }

    override fun getText(): String {
        // unset values ('*', -1, a negative count or speed, or null) are written as empty fields
        val counterNo = if (eventCounter < 0) "" else eventCounter.toString()
        val latitude = if (latitude == -1.0) "" else latitude.toString()
        val longitude = if (longitude == -1.0) "" else longitude.toString()
        val eventType = if (eventType == '*') "" else eventType.toString()
        val speed = if (speed == null) "" else speed.toString()
        val odometer = if (odometer == null) "" else odometer.toString()
        // Money and fuel amounts are rounded to two decimals, e.g. 3.14159 gives "3.14". The
        // format uses the default locale, so the decimal separator follows the device settings.
        val fuelAmount = if (fuelAmount == null) "" else String.format("%.2f", fuelAmount)
        val engineHours = if (engineHours == null) "" else engineHours.toString()
        val distance = if (distance == null) "" else distance.toString()
        val fuelCost = if (fuelCost == null) "" else String.format("%.2f", fuelCost)
        val eventStatus = if (eventStatus == '*') "" else eventStatus.toString()
        val diagnosticCode = if (diagnosticCode == '*') "" else diagnosticCode.toString()
        val recordNo = if (recordNumber < 0) "" else recordNumber.toString()
        val ruleFlag = if (ruleFlag == '*') "" else ruleFlag.toString()
        val inspectionFlag = if (inspectionFlag == '*') "" else inspectionFlag.toString()
        val dutyStatus = if (dutyStatus == '*') "" else dutyStatus.toString()
        // Average speed is rounded to one decimal, e.g. 55.26 gives "55.3".
        val averageSpeed = if (averageSpeed < 0) "" else String.format("%.1f", averageSpeed)
        val buildVersion = buildVersion ?: ""
        // A revision longer than five characters is cut to its first five, e.g. "abcdefg" gives
        // "abcde"; a revision of five characters or fewer writes an empty field.
        val revisionFilter = if (buildVersion.length > 5) buildVersion.substring(0, 5) else ""

        return StringBuilder().apply {
            // Each entry is one newline-terminated line of 29 fields joined by '|'. Fields are
            // located by position, so appending, removing or reordering any field shifts every
            // later one.
            append(recordType).append("|")
                .append(driverName ?: "").append("|")
                .append(coDriverId ?: "").append("|")
                .append(vehicleId ?: "").append("|")
                .append(trailerId ?: "").append("|")
                .append(tripId ?: "").append("|")
                .append(counterNo).append("|")
                .append(latitude).append("|")
                .append(longitude).append("|")
                .append(address ?: "").append("|")
                .append(eventType).append("|")
                .append(speed).append("|")
                .append(odometer).append("|")
                .append(fuelAmount).append("|")
                .append(engineHours).append("|")
                .append(distance).append("|")
                .append(fuelCost).append("|")
                .append(eventStatus).append("|")
                .append(diagnosticCode).append("|")
                .append(recordNo).append("|")
                .append(ruleFlag).append("|")
                .append(inspectionFlag).append("|")
                .append(remarks ?: "").append("|")
                .append(notes ?: "").append("|")
                .append(logStatus).append("|")
                .append(dutyStatus).append("|")
                .append(averageSpeed).append("|")
                .append(deviceId ?: "").append("|")
                .append(revisionFilter) // only grabbing first 5
                .append("\n")
        }.toString()
    }
}
