/*
 * Builds one service log record from values passed to its setters and renders it through getText
 * as a single pipe-separated line ending in a newline. Each field starts at a sentinel ('*', -1,
 * -1.0, null or an empty string), and getText turns sentinels into empty fields so every column
 * keeps its position. The device id and revision are read once, when the instance is created.
 * Setters may be called in any order before getText, and getText changes no state, so it can be
 * called repeatedly.
 */
package com.solnonia.vtlib.services.service_logs

import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.util.AppConfigLoader
import com.solnonia.vtlib.util.DeviceUtils

/**
 * recordType defaults to 'C' and becomes the first column; getText writes it as given, without any
 * sentinel check.
 */
class ServiceLogEntry(
    private var recordType: Char = 'C'
) : LogTextSource {
    /**
     * String fields accept null from their setters; getText writes null as an empty field, so null
     * and "" give the same output.
     */
    private var logTime: String? = ""
    private var vbusTime: String? = ""
    private var vin: String? = ""
    private var assetVin: String? = ""
    private var eventCode: String? = ""
    /**
     * getText treats any negative value here as unset, so -1 and -7 both give an empty field while
     * 0 is written as "0".
     */
    private var vbusSpeed = -1
    /**
     * Only exactly -1.0 counts as unset for latitude and odometerKm, so a latitude of -1.5 is
     * still written.
     */
    private var latitude = -1.0
    private var odometerKm = -1.0
    private var odometerSource: String? = ""
    private var eventType = '*'
    /**
     * For these nullable values, null alone means unset; any number, including a negative one, is
     * written.
     */
    private var speed: Double? = null
    private var odometer: Double? = null
    private var fuelAmount: Double? = null
    private var mobileLatitude: Double? = null
    private var mobileLongitude: Double? = null
    private var fuelCost: Double? = null
    private var eventStatus = '*'
    private var diagnosticCode = '*'
    private var rpm = -1
    private var portType = '*'
    private var protocol = '*'
    private var remarks: String? = ""
    private var firmwareVersion: String? = ""
    /**
     * logStatus has no setter, so every line carries 'A' in this column.
     */
    private val logStatus = 'A'
    private var connectionStatus = '*'
    private var engineHours = -1.0
    /**
     * Both values are read once when the instance is created, so later changes to the device id or
     * revision do not reach entries that already exist.
     */
    private val deviceId: String? = DeviceUtils.getDeviceId()
    private val buildVersion: String? = AppConfigLoader.getRevision()

    /**
     * Setters do no validation, so passing a sentinel such as setRpm(-1) or setEventType('*')
     * gives the same empty field as never calling the setter.
     */
    fun setLogTime(logTime: String?) {
        this.logTime = logTime
    }

    fun setVbusTime(vbusTime: String?) {
        this.vbusTime = vbusTime
    }

    fun setVin(vin: String?) {
        this.vin = vin
    }

    fun setAssetVin(assetVin: String?) {
        this.assetVin = assetVin
    }

    fun setEventCode(eventCode: String?) {
        this.eventCode = eventCode
    }

    fun setVbusSpeed(vbusSpeed: Int) {
        this.vbusSpeed = vbusSpeed
    }

    fun setLatitude(latitude: Double) {
        this.latitude = latitude
    }

    fun setOdometerKm(odometerKm: Double) {
        this.odometerKm = odometerKm
    }

    fun setOdometerSource(odometerSource: String?) {
        this.odometerSource = odometerSource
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

    fun setMobileLatitude(mobileLatitude: Double?) {
        this.mobileLatitude = mobileLatitude
    }

    fun setMobileLongitude(mobileLongitude: Double?) {
        this.mobileLongitude = mobileLongitude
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

    fun setRpm(rpm: Int) {
        this.rpm = rpm
    }

    fun setPortType(portType: Char) {
        this.portType = portType
    }

    fun setProtocol(protocol: Char) {
        this.protocol = protocol
    }

    fun setRemarks(remarks: String?) {
        this.remarks = remarks
    }

    fun setFirmwareVersion(firmwareVersion: String?) {
        this.firmwareVersion = firmwareVersion
    }

    fun setConnectionStatus(connectionStatus: Char) {
        this.connectionStatus = connectionStatus
    }

    fun setEngineHours(engineHours: Double) {
        this.engineHours = engineHours
    }

    /**
     * Each local below shadows the field of the same name, so the builder further down appends
     * these formatted strings rather than the raw fields.
     */
    override fun getText(): String {
        // unset values ('*', -1, a negative speed or engine hours, or null) are written as empty fields
        val vbusSpeed = if (vbusSpeed < 0) "" else vbusSpeed.toString()
        val latitude = if (latitude == -1.0) "" else latitude.toString()
        val odometerKm = if (odometerKm == -1.0) "" else odometerKm.toString()
        val eventType = if (eventType == '*') "" else eventType.toString()
        val speed = if (speed == null) "" else speed.toString()
        val odometer = if (odometer == null) "" else odometer.toString()
        // Fuel amount and cost use two decimals, e.g. 3.5 gives "3.50"; String.format uses the
        // default locale, which decides the decimal separator.
        val fuelAmount = if (fuelAmount == null) "" else String.format("%.2f", fuelAmount)
        val mobileLatitude = if (mobileLatitude == null) "" else mobileLatitude.toString()
        val mobileLongitude = if (mobileLongitude == null) "" else mobileLongitude.toString()
        val fuelCost = if (fuelCost == null) "" else String.format("%.2f", fuelCost)
        val eventStatus = if (eventStatus == '*') "" else eventStatus.toString()
        val diagnosticCode = if (diagnosticCode == '*') "" else diagnosticCode.toString()
        val rpm = if (rpm < 0) "" else rpm.toString()
        val portType = if (portType == '*') "" else portType.toString()
        val protocol = if (protocol == '*') "" else protocol.toString()
        val connectionStatus = if (connectionStatus == '*') "" else connectionStatus.toString()
        // Engine hours are rounded to one decimal, e.g. 55.26 gives "55.3".
        val engineHours = if (engineHours < 0) "" else String.format("%.1f", engineHours)
        val buildVersion = buildVersion ?: ""
        // The revision is cut to its first five characters only when it is longer than five, e.g.
        // "abcdef12" gives "abcde". A revision of five or fewer characters, or a null one, leaves
        // this field empty.
        val revisionFilter = if (buildVersion.length > 5) buildVersion.substring(0, 5) else ""

        return StringBuilder().apply {
            // The append order is the column layout: 29 fields joined by 28 pipes. Inserting or
            // moving a field shifts every later column for whatever reads these lines.
            append(recordType).append("|")
                .append(logTime ?: "").append("|")
                .append(vbusTime ?: "").append("|")
                .append(vin ?: "").append("|")
                .append(assetVin ?: "").append("|")
                .append(eventCode ?: "").append("|")
                .append(vbusSpeed).append("|")
                .append(latitude).append("|")
                .append(odometerKm).append("|")
                .append(odometerSource ?: "").append("|")
                .append(eventType).append("|")
                .append(speed).append("|")
                .append(odometer).append("|")
                .append(fuelAmount).append("|")
                .append(mobileLatitude).append("|")
                .append(mobileLongitude).append("|")
                .append(fuelCost).append("|")
                .append(eventStatus).append("|")
                .append(diagnosticCode).append("|")
                .append(rpm).append("|")
                .append(portType).append("|")
                .append(protocol).append("|")
                .append(remarks ?: "").append("|")
                .append(firmwareVersion ?: "").append("|")
                .append(logStatus).append("|")
                .append(connectionStatus).append("|")
                .append(engineHours).append("|")
                .append(deviceId ?: "").append("|")
                .append(revisionFilter) // only grabbing first 5
                .append("\n")
        }.toString()
    }
}
