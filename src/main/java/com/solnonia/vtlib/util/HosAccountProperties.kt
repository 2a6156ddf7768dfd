/*
 * Reads and writes account settings kept as AccountProperty rows in AccountPropertyDbAdapter. Each
 * property name comes from a string resource, and when no row exists the getter falls back to a
 * resource default or a literal one. Plain values go through getStringProperty and
 * getBooleanProperty. Lists are split by splitProperty, edit reasons are parsed from a JSON array
 * with Gson, and button layouts are parsed with org.json into MenuConfig. Setters go through
 * setProperty, which changes only rows that already exist and marks them DIRTY before saving.
 * Nothing is cached, so every read queries the adapter again.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.model.impl.AccountProperty
import com.solnonia.vtlib.model.impl.EditReason
import com.solnonia.vtlib.provider.adapters.AccountPropertyDbAdapter
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType
import java8.util.J8Arrays
import java8.util.Objects
import java8.util.stream.Collectors
import java8.util.stream.StreamSupport
import org.json.JSONObject
import java.util.EnumSet

class HosAccountProperties(context: Context, acctPropDbHelper: AccountPropertyDbAdapter) {

    private val dbHelper: AccountPropertyDbAdapter = acctPropDbHelper
    /**
     * Uses the application context so this object does not keep a reference to whatever context
     * was passed in, such as an activity.
     */
    private val appContext: Context = context.applicationContext
    private val resources: Resources = appContext.resources

    fun getEldRegistrationId(vbusDevice: VbusDeviceType): String {
        val defaultRegistrationId = resources.getString(AppResources.StringResources.account_prop_hos_eld_registration_id_default)
        // The property name is supplied by the device type rather than read from a fixed resource.
        val key = vbusDevice.getEldRegistrationIdAcctPropKey(appContext)
        return getStringProperty(key, defaultRegistrationId)
    }

    val eldIdentifier: String
        get() {
            val defaultEldIdentifier = resources.getString(AppResources.StringResources.account_prop_hos_eld_identifier_default)
            val key = resources.getString(AppResources.StringResources.account_prop_hos_eld_identifier)
            return getStringProperty(key, defaultEldIdentifier)
        }

    /**
     * Returns list of dynamic reason property - (1) reason, (2) isDefault (Boolean), (3) isEnabled (Boolean).
     */
    fun getEditReasons(): List<EditReason> {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_driverhistory_editreasons)
        // The raw row, which may be null, is handed to parseEditReasons; a missing row or an empty
        // value gives an empty list.
        val json = dbHelper.findByName(key)
        return parseEditReasons(json)
    }

    val isPersonalConveyanceShown: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_personalconveyance_show)
            return getBooleanProperty(key, resources.getBoolean(AppResources.BoolRes.account_prop_hos_personalconveyance_show_default))
        }

    val isYardMovesShown: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_yardmoves_show)
            return getBooleanProperty(key, resources.getBoolean(AppResources.BoolRes.account_prop_hos_yardmoves_show_default))
        }

    val isDvirShown: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_ui_dvir)
            return getBooleanProperty(key, resources.getBoolean(AppResources.BoolRes.account_prop_hos_ui_dvir_default))
        }

    val isDvirCameraShown: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_show_dvir_camera)
            return getBooleanProperty(key, resources.getBoolean(AppResources.BoolRes.account_prop_hos_show_dvir_camera_default))
        }

    val isDocumentsShown: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_show_documents)
            return getBooleanProperty(key, resources.getBoolean(AppResources.BoolRes.account_prop_hos_show_documents_default))
        }

    /**
     * Returns every HosException that is not listed in the hidden exceptions account property.
     */
    fun getHiddenExceptions(): EnumSet<HosException> {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_ui_driver_hidden_exceptions)
        val property = dbHelper.findByName(key)
        // The delimiter is a regex, so the pipe must be escaped; an unescaped "|" would match the
        // empty string and split between every character. For example, a value "X|Y" gives [X, Y].
        val exceptions = splitProperty(property, "\\|")
        // Names are matched exactly against enum constant names, and names that match no constant
        // are ignored. A missing property hides nothing, so every constant is returned. The
        // EnumSet keeps declaration order.
        return J8Arrays.stream(HosException.values()).filter { !exceptions.contains(it.name) }.collect(Collectors.toCollection { EnumSet.noneOf(HosException::class.java) })
    }

    val driverStatusUpdateFrequency: Int
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_driverstatus_updatefrequency)
            val defaultValue = resources.getString(AppResources.StringResources.account_prop_hos_driverstatus_updatefrequency_default)
            // Integer.parseInt throws NumberFormatException if the stored value is not a plain
            // integer, for example an empty string or "10s". The default only applies when the row
            // is missing, not when its value is bad.
            return Integer.parseInt(getStringProperty(key, defaultValue))
        }

    val vbusSpeedThresholdAobrd: Int
        get() {
            val key = resources.getString(AppResources.StringResources.preference_vbus_speed_threshold_aobrd_key)
            val defaultValue = resources.getString(AppResources.StringResources.preference_vbus_speed_threshold_aobrd_default)
            // Fails the same way as driverStatusUpdateFrequency on a non-integer stored value.
            return Integer.parseInt(getStringProperty(key, defaultValue))
        }

    val isTeamDrivingEnabled: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_teamdriving_enable)
            return getBooleanProperty(key, resources.getBoolean(AppResources.BoolRes.account_prop_hos_teamdriving_enable_default))
        }

    val isSpecifyRegulationModeAllowed: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_allow_specify_regulation_mode)
            // The default is a literal false here rather than a resource value.
            return getBooleanProperty(key, false)
        }

    val isDriverManageEquipmentAllowed: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_allow_driver_manage_equipment)
            return getBooleanProperty(key, resources.getBoolean(AppResources.BoolRes.account_prop_hos_allow_driver_manage_equipment_default))
        }

    val supportedVbusDevices: List<VbusDeviceName>
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_supported_vbus_devices)
            val property = dbHelper.findByName(key)
            // Splits on commas without trimming, then looks each token up with a null default and
            // drops the nulls. Unrecognised tokens therefore vanish silently, and an absent
            // property gives an empty list.
            return StreamSupport.stream(splitProperty(property, ",")).map { s -> EnumParser.enumValueOrDefault(VbusDeviceName::class.java, s, null) }.filter { Objects.nonNull(it) }.collect(Collectors.toList())
        }

    val isCarrierInformationEditAllowed: Boolean
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_carrier_information_edit)
            return getBooleanProperty(key, false)
        }

    fun getCarrier(): String {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_carrier)
        // An empty string is returned when no carrier row exists.
        return getStringProperty(key, "")
    }

    fun getCarrierUsDotNumber(): String {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_carrier_dotnumber)
        return getStringProperty(key, "")
    }

    val mainOfficePhone: String
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_phone)
            return getStringProperty(key, "")
        }

    val mainOfficeStreet: String
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_street)
            return getStringProperty(key, "")
        }

    val mainOfficeCity: String
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_city)
            return getStringProperty(key, "")
        }

    val mainOfficeState: String
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_state)
            return getStringProperty(key, "")
        }

    val mainOfficeZip: String
        get() {
            val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_zip)
            return getStringProperty(key, "")
        }

    val mainOfficeAddress: String
        get() = "$mainOfficeStreet $mainOfficeCity $mainOfficeState $mainOfficeZip".trim { it <= ' ' }

    /**
     * The layout comes from the portrait or landscape property. Blank or whitespace-only JSON
     * falls back to MenuConfig.instance, and so does any parse error. Both containers must parse,
     * or neither is used.
     */
    fun getButtonConfiguration(orientation: Int): MenuConfig {
        val key = getButtonsLayoutKey(resources, orientation)
        val defaultValue = resources.getString(AppResources.StringResources.empty_string)
        val json = getStringProperty(key, defaultValue)

        if (TextUtils.isEmpty(json.trim { it <= ' ' })) {
            return MenuConfig.instance
        }

        try {
            val jsonObject = JSONObject(json)
            val driverOptions = parseButtonContainer(jsonObject, "driverOptions")
            val mainDashboard = parseButtonContainer(jsonObject, "mainDashboard")
            return MenuConfig(driverOptions, mainDashboard)
        } catch (e: Exception) {
            // TAG identifies this class in the log.
            Log.e(TAG, "Error processing JSON", e)
            return MenuConfig.instance
        }

    }

    /**
     * getJSONObject throws when the named container or an entry is missing, and MenuAction.valueOf
     * throws on an unknown name. Both exceptions surface in getButtonConfiguration's catch.
     */
    private fun parseButtonContainer(root: JSONObject, name: String): MenuConfig.Menu2 {
        val builder = MenuConfig.Menu2.MenuBuilder()
        val container = root.getJSONObject(name)
        for (key in container.keys()) {
            val keyString = key.toString()
            val entry = container.getJSONObject(keyString)

            // optString returns "" for an absent "key", so an entry without one becomes an item
            // with a null action instead of failing.
            val buttonKey: MenuConfig.MenuAction? = if (TextUtils.isEmpty(entry.optString("key"))) null else MenuConfig.MenuAction.valueOf(entry.optString("key"))
            builder.addItem(keyString, MenuConfig.MenuItem2(buttonKey, entry.optString("name")))
        }
        return builder.build()
    }

    /**
     * Returns the account_prop_hos_ui_buttons_layout_XXXX key for the specified orientation.
     */
    private fun getButtonsLayoutKey(resources: Resources, orientation: Int): String {
        // Any value other than ORIENTATION_PORTRAIT, including undefined or square, selects the
        // landscape layout.
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            resources.getString(AppResources.StringResources.account_prop_hos_ui_buttons_layout_portrait)
        } else {
            resources.getString(AppResources.StringResources.account_prop_hos_ui_buttons_layout_landscape)
        }
    }

    /**
     * Splits the string represented in {@param property} into a string list using {@param delimiter}.
     */
    private fun splitProperty(property: AccountProperty?, delimiter: String): List<String> {
        var list: List<String> = emptyList()

        if (property != null && !TextUtils.isEmpty(property.value)) {
            // Trailing empty pieces are dropped but leading and middle ones stay: "a,b,," gives
            // [a, b], while ",a" gives ["", "a"].
            list = ArrayList(property.value.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() })
        }

        return list
    }

    private fun getBooleanProperty(name: String, defaultValue: Boolean): Boolean {
        val prop = dbHelper.findByName(name)
        // parseBoolean is true only for "true" in any letter case. A row holding any other value
        // yields false, not the default.
        return if (prop == null) defaultValue else java.lang.Boolean.parseBoolean(prop.value)
    }

    private fun getStringProperty(name: String, defaultValue: String): String {
        val prop = dbHelper.findByName(name)
        // A row with an empty value returns that empty string; the default applies only when the
        // row is absent.
        return if (prop == null) defaultValue else prop.value
    }

    /**
     * When no row exists nothing is written, so these setters cannot create a property. An
     * unchanged value skips the update, so the row is not marked DIRTY needlessly.
     */
    private fun setProperty(name: String, value: String) {
        val prop = dbHelper.findByName(name)
        if (prop != null && prop.value != value) {
            prop.value = value
            // The rest state is set on the same object before update2, so the new value and the
            // DIRTY flag are saved in one call.
            prop.setRestState(RestState.DIRTY)
            dbHelper.update2(prop)
        }
    }

    /**
     * Uses the same property name as getCarrier, so the written value is what the getter reads
     * back.
     */
    fun setCarrier(carrier: String) {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_carrier)
        setProperty(key, carrier)
    }

    fun setCarrierUsDotNumber(carrierUsDotNumber: String) {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_carrier_dotnumber)
        setProperty(key, carrierUsDotNumber)
    }

    fun setMainOfficeCity(mainOfficeCity: String) {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_city)
        setProperty(key, mainOfficeCity)
    }

    fun setMainOfficePhone(mainOfficePhone: String) {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_phone)
        setProperty(key, mainOfficePhone)
    }

    fun setMainOfficeState(mainOfficeState: String) {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_state)
        setProperty(key, mainOfficeState)
    }

    fun setMainOfficeStreet(mainOfficeStreet: String) {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_street)
        setProperty(key, mainOfficeStreet)
    }

    fun setMainOfficeZip(mainOfficeZip: String) {
        val key = resources.getString(AppResources.StringResources.account_prop_hos_mainoffice_zip)
        setProperty(key, mainOfficeZip)
    }

    /**
     * @return list containing (reason, isDefault, isEnabled)
     */
    private fun parseEditReasons(property: AccountProperty?): List<EditReason> {
        val editReasons = ArrayList<EditReason>()

        if (property != null && !TextUtils.isEmpty(property.value)) {
            val jsonObj = JsonParser().parse(property.value)

            for (item in jsonObj as JsonArray) {
                val obj = item.getAsJsonObject()
                // Each element needs "reason", "default" and "enable" keys; a missing key makes
                // get return null and the accessor then throws. For example,
                // [{"reason":"Typo","default":true,"enable":false}] gives one EditReason("Typo",
                // true, false).
                val reason = obj.get("reason").asString
                val isDefault = obj.get("default").asBoolean
                val isEnabled = obj.get("enable").asBoolean

                editReasons.add(EditReason(reason, isDefault, isEnabled))
            }
        }

        return editReasons
    }

    companion object {

        private val TAG = HosAccountProperties::class.java.simpleName
    }
}
