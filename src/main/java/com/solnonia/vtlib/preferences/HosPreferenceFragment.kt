/*
 * Shows a driver's hours-of-service settings and writes them back: driver and carrier details, USA
 * or Canada cycle, cargo, country, time zone, start hour, lock-screen and grid-editing options,
 * the signature and the PDF report addresses. onCreateView binds every widget and works out edit
 * rights, then populateFields fills the spinners and text fields from userPreferences,
 * acctPropUtils and the user record. Spinner listeners keep the cycle, cargo and country rows
 * consistent with each other while the screen is open. From onResume to onPause a content observer
 * refills the form when user, account property or preference data changes. onPause unregisters it
 * and calls saveAll, which stores the widget values, requests syncs and refreshes the daily logs.
 * Spinner positions are turned into stored values through resource string arrays that run parallel
 * to the option arrays, or through enum order, so each pair must stay aligned.
 */
package com.solnonia.vtlib.preferences

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TableRow
import android.widget.Toast
import com.solnonia.drivertraq.certify.ClickDebounce
import com.solnonia.drivertraq.dialogs.ExceptionDialogFragment
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.AlertOnLockScreen
import com.solnonia.model.impl.Cargo
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.Cycle
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.LockScreenStyle
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.FeatureToggle
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.dialogs.dailylogs.DailyLogsNumberDialog
import com.solnonia.vtlib.dialogs.dailylogs.OnOkClickListener
import com.solnonia.vtlib.dialogs.dailylogs.SendReportDialog
import com.solnonia.vtlib.driverevents.DriverEvent
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.impl.User
import com.solnonia.vtlib.password.ChangePasswordDialog
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.signature.SignatureActivity
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncManager
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.EmailSender
import com.solnonia.vtlib.util.SharedPreferencesUtil
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.model.IAsset
import java8.util.function.Predicate
import java8.util.stream.StreamSupport
import java.util.Arrays
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime

/**
 * Settings screen that acts as its own click listener for the buttons and grid-editing switch, and
 * as the focus listener that validates the carrier name and DOT number fields.
 */
class HosPreferenceFragment : BaseFragment(), View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Never reassigned in the code shown, so it stays 0. onActivityResult checks it before
     * signatureRequestCode, so any result with code 0 is handled as an exception-dialog result.
     */
    private var exceptionRequestCode: Int = 0
    private val signatureRequestCode = 1

    /**
     * The three limits are read from integer resources in onCreateView. The minimum is used by
     * both the name and the DOT number checks, in saveCarrierInfo and onFocusChange.
     */
    private var carrierNameMaxLength: Int = 0
    private var carrierNameMinLength: Int = 0
    private var carrierDotNumberMaxLength: Int = 0

    /**
     * Null until SignatureActivity returns a result or updateSignatureImage loads the stored
     * signature. savePreferences writes whatever is held here into
     * userPreferences.driverSignature.
     */
    private var signature: String? = null

    /**
     * Either flag being true enables the carrier and office fields and lets saveAll call
     * saveCarrierInfo.
     */
    private var canEditCarrier: Boolean = false
    private var canEditDriver: Boolean = false

    /**
     * Read once when the fragment is built. A value that matches none of DailyLogsNumberDialog's
     * options falls into updateRetentionHint's else branch, which resets it to the 7-day option
     * and stores that.
     */
    private var dailyDataRetentionDays = SharedPreferencesUtil.getInt(DRIVER_DAILY_DATA_RETENTION_DAYS, 0)

    private lateinit var cdlIssuingStateET: EditText
    private lateinit var cdlNumberET: EditText
    private lateinit var pdfReportDefaultEmailAddressET: EditText
    private lateinit var carrierNameET: EditText
    private lateinit var carrierDotNumberET: EditText
    private lateinit var mainOfficeStreetET: EditText
    private lateinit var mainOfficeCityET: EditText
    private lateinit var mainOfficeStateET: EditText
    private lateinit var mainOfficeZipET: EditText
    private lateinit var phoneET: EditText
    private lateinit var homeTerminalStreetET: EditText
    private lateinit var homeTerminalCityET: EditText
    private lateinit var homeTerminalStateET: EditText
    private lateinit var homeTerminalZipET: EditText
    private lateinit var driverFirstNameET: EditText
    private lateinit var driverLastNameET: EditText
    private lateinit var driverSuffixET: EditText
    private lateinit var driverEmailET: EditText
    private lateinit var dailyLogsNum: EditText

    private lateinit var spinnerUsaCycleType: Spinner

    private lateinit var spinnerCanCycleType: Spinner

    private lateinit var spinnerCargoType: Spinner

    private lateinit var spinnerHomeTerminalTimeZone: Spinner
    private lateinit var spinnerStartHourOfDay: Spinner
    private lateinit var spinnerCountry: Spinner
    private lateinit var spinnerLockScreenStyle: Spinner
    private lateinit var spinnerAlertOnLockScreen: Spinner
    private lateinit var spinnerGridViewEditingIncrement: Spinner
    private lateinit var tableRowUsaCycleRow: TableRow
    private lateinit var tableRowCanCycleRow: TableRow
    private lateinit var use34HourResetRow: TableRow
    private lateinit var gridViewEditingTableRow: TableRow
    /**
     * Each values array runs parallel to the options array shown in its spinner, so a selected
     * position indexes straight into it when saving.
     */
    private lateinit var hosUsaCargoValues: Array<String>
    private lateinit var hosUsaCycleValues: Array<String>
    private lateinit var hosCanCycleValues: Array<String>
    private lateinit var hosTimezoneValues: Array<String>
    private lateinit var performIntrastateSwitch: Switch
    private lateinit var use34HourResetSwitch: Switch
    private lateinit var useCanDeferralSwitch: Switch
    private lateinit var useGridViewEditing: Switch

    private lateinit var signatureIV: ImageView

    private lateinit var user: User

    private lateinit var emailUtil: EmailSender
    private lateinit var driverDailyUtil: DailyLogManager
    private lateinit var userUtils: UserPermissionChecker

    /**
     * Increment values as strings, parsed with toInt both when selecting and when saving.
     */
    private lateinit var gridViewEditingIncrementValues: Array<String>

    private lateinit var resolver: ContentResolver
    private lateinit var syncHelper: SyncManager
    private lateinit var daily: IDriverDaily
    private lateinit var selectedVehicle: IAsset

    /**
     * The Handler is created during construction, so onChange runs on the looper of the thread
     * that built the fragment. The isAdded check drops notifications that arrive after the
     * fragment is detached, when the views and resources are no longer usable.
     */
    private val dataObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (!isAdded) return

            // A change to users only recomputes the admin right and the enabled state. A change to
            // account properties also recomputes the carrier right and refills everything. Any
            // other URI, including user preferences and null, just refills the form.
            when (uri) {
                VtContract.User2.CONTENT_URI -> {
                    canEditDriver = userUtils.isAccountAdmin(userServerId)
                    updateFieldEnabledState()
                }
                VtContract.AccountProperty2.CONTENT_URI -> {
                    canEditCarrier = acctPropUtils.isCarrierInformationEditAllowed
                    populateFields()
                }
                else -> populateFields()
            }
        }

        // The older single-argument callback forwards a null URI, which falls into the else branch
        // and refills the form.
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance and its fields across configuration changes. Only the views are
        // rebuilt, in onCreateView.
        retainInstance = true

        // Captured once at creation. Its logDate is what the exception dialog receives, even if
        // the screen stays open past midnight.
        daily = hosAlgorithm.getDriverDaily(DateTime.now())
        resolver = appContext.contentResolver
        driverDailyUtil = applicationComponent.driverDailyUtil
        emailUtil = applicationComponent.emailSender
        userUtils = applicationComponent.userUtil
        syncHelper = applicationComponent.syncHelper
        selectedVehicle = VtApplication.getComponent(appContext).selectedVehicle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(
                R.layout.hos_preference_fragment,
                container,
                false
        )

        // The user record is reloaded on every view creation, so populateFields shows current
        // names.
        user = userUtils.getUser(userServerId)

        driverFirstNameET = v.findViewById(R.id.settingsDriverFirstNameET)
        driverLastNameET = v.findViewById(R.id.settingsDriverLastNameET)
        driverSuffixET = v.findViewById(R.id.settingsDriverSuffixET)
        driverEmailET = v.findViewById(R.id.settingsDriverEmailET)
        // The change-password button is hidden whenever FeatureToggle.isEnabled is true.
        val changePassword = v.findViewById<Button>(R.id.changePasswordBtn)
                .apply { visibility = if (FeatureToggle.isEnabled) View.GONE else View.VISIBLE }

        signatureIV = v.findViewById(R.id.settingsSignatureIV)
        val changeSignatureButton = v.findViewById<ImageButton>(R.id.changeSignatureBtn)
        cdlIssuingStateET = v.findViewById(R.id.settingsCdlIssuingStateET)
        cdlNumberET = v.findViewById(R.id.settingsCdlNumberET)
        carrierNameET = v.findViewById(R.id.settingsCarrierNameET)
        carrierDotNumberET = v.findViewById(R.id.settingsCarrierDotNumberET)
        mainOfficeStreetET = v.findViewById(R.id.settingsMainOfficeStreetET)
        mainOfficeCityET = v.findViewById(R.id.settingsMainOfficeCityET)
        mainOfficeStateET = v.findViewById(R.id.settingsMainOfficeStateET)
        mainOfficeZipET = v.findViewById(R.id.settingsMainOfficeZipET)
        phoneET = v.findViewById(R.id.settingsPhoneET)
        homeTerminalStreetET = v.findViewById(R.id.settingsHomeTerminalStreetET)
        homeTerminalCityET = v.findViewById(R.id.settingsHomeTerminalCityET)
        homeTerminalStateET = v.findViewById(R.id.settingsHomeTerminalStateET)
        homeTerminalZipET = v.findViewById(R.id.settingsHomeTerminalZipET)
        dailyLogsNum = v.findViewById(R.id.settingsDailyLogsNum)

        // Both rights must be set before updateFieldEnabledState reads them below.
        canEditCarrier = acctPropUtils.isCarrierInformationEditAllowed
        canEditDriver = userUtils.isAccountAdmin(userServerId)

        // Losing focus on these two fields triggers the length check in onFocusChange.
        carrierNameET.onFocusChangeListener = this
        carrierDotNumberET.onFocusChangeListener = this
        carrierNameMaxLength = resources.getInteger(R.integer.settings_carrier_max_length)
        carrierNameMinLength = resources.getInteger(R.integer.settings_carrier_name_dot_number_min_length)
        carrierDotNumberMaxLength = resources.getInteger(R.integer.carrier_dot_number_max_length)

        // Runs before the switches and spinners are bound. It only touches the EditTexts and
        // dailyLogsNum bound above, so moving it earlier would hit uninitialized lateinit fields.
        updateFieldEnabledState()

        performIntrastateSwitch = v.findViewById(R.id.settingsPerformIntrastateSwitch)
        spinnerUsaCycleType = v.findViewById(R.id.spinnerUsaCycleType)
        spinnerCanCycleType = v.findViewById(R.id.spinnerCanCycleType)
        spinnerCargoType = v.findViewById(R.id.spinnerCargoType)
        spinnerHomeTerminalTimeZone = v.findViewById(R.id.spinnerTimeZone)
        spinnerStartHourOfDay = v.findViewById(R.id.spinnerStartHourOfDay)
        spinnerCountry = v.findViewById(R.id.spinnerCountry)
        spinnerLockScreenStyle = v.findViewById(R.id.spinnerLockScreenStyle)
        spinnerAlertOnLockScreen = v.findViewById(R.id.spinnerAlertOnLockScreen)
        spinnerGridViewEditingIncrement = v.findViewById(R.id.spinnerGridViewEditIncrement)
        tableRowUsaCycleRow = v.findViewById(R.id.trUsaCycleType)
        tableRowCanCycleRow = v.findViewById(R.id.trCanCycleType)
        useCanDeferralSwitch = v.findViewById(R.id.settingsUseCanOffDutyDeferral)
        use34HourResetRow = v.findViewById(R.id.use34HourResetRow)
        use34HourResetSwitch = v.findViewById(R.id.settingsUse34HourReset)
        useGridViewEditing = v.findViewById(R.id.useGridViewEditing)
        gridViewEditingTableRow = v.findViewById(R.id.gridViewEditingTableRow)
        val exceptionsBtn = v.findViewById<Button>(R.id.settingsExceptionsBtn)
        pdfReportDefaultEmailAddressET = v.findViewById(R.id.pdfReportDefaultEmailAddressET)

        changePassword.setOnClickListener(this)
        changeSignatureButton.setOnClickListener(this)
        exceptionsBtn.setOnClickListener(this)
        // The grid-editing switch goes through onClick, so a debounced click does not toggle the
        // increment row's visibility even though the switch itself flips.
        useGridViewEditing.setOnClickListener(this)

        // Reads every lateinit widget, so it must stay after all the findViewById calls.
        populateFields()

        return v
    }

    /**
     * Exception results arrive through the target fragment set in onClick. Signature results come
     * from startActivityForResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == exceptionRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val exceptions = userPreferences.hosExceptions
                // An oil-field exception forces the USA cycle spinner to the position equal to
                // Cycle.US70hr8days.ordinal. savePreferences drops that exception again if any
                // other USA cycle is selected.
                if (exceptions != null && exceptions.contains(HosException.OilFieldOperations)) {
                    spinnerUsaCycleType.setSelection(Cycle.US70hr8days.ordinal)
                }
                Toast.makeText(activity, "Exception saved", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == signatureRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra holds the signature as a string that DeviceUtils.decodeBitmap later
                // turns into a bitmap. It is not stored in preferences until the next save.
                signature = data?.getStringExtra("EXTRA_SIGNATURE_RESULT_KEY")
                updateSignatureImage()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // notifyForDescendants is false, so only notifications for exactly these three URIs reach
        // dataObserver.
        with(resolver) {
            registerContentObserver(VtContract.UserPreference2.CONTENT_URI, false, dataObserver)
            registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, dataObserver)
            registerContentObserver(VtContract.User2.CONTENT_URI, false, dataObserver)
        }
    }

    override fun onPause() {
        super.onPause()

        // Unregistering first means the writes saveAll makes do not call populateFields back into
        // this fragment.
        resolver.unregisterContentObserver(dataObserver)

        saveAll()
    }

    override fun onClick(v: View) {
        // Clicks that ClickDebounce reports as debounced are ignored entirely.
        if (ClickDebounce.isDebounced()) {
            return
        }

        when {
            v.id == R.id.changePasswordBtn -> showChangePasswordDialog()

            v.id == R.id.changeSignatureBtn -> startActivityForResult(Intent(activity, SignatureActivity::class.java),
                    signatureRequestCode
            )

            v.id == R.id.settingsExceptionsBtn -> {
                // Preferences are saved first so that the exception dialog and anything it reads
                // see the values currently on screen.
                saveAll()
                val title = getString(R.string.add_exception)
                val dialog = ExceptionDialogFragment.newInstance(title, daily.logDate)
                // The request code routes the dialog's result into onActivityResult.
                dialog.setTargetFragment(this, exceptionRequestCode)
                dialog.show(activity.fragmentManager, "AddException")
            }

            v.id == R.id.useGridViewEditing -> updateGridViewRowVisibility()
        }
    }

    /**
     * All carrier and office fields share one rule: editable when the user is an account admin or
     * carrier editing is allowed.
     */
    private fun updateFieldEnabledState() {
        carrierNameET.isEnabled = canEditDriver || canEditCarrier
        carrierDotNumberET.isEnabled = canEditDriver || canEditCarrier
        mainOfficeStreetET.isEnabled = canEditDriver || canEditCarrier
        mainOfficeCityET.isEnabled = canEditDriver || canEditCarrier
        mainOfficeStateET.isEnabled = canEditDriver || canEditCarrier
        mainOfficeZipET.isEnabled = canEditDriver || canEditCarrier
        phoneET.isEnabled = canEditDriver || canEditCarrier
        homeTerminalStreetET.isEnabled = canEditDriver || canEditCarrier
        homeTerminalCityET.isEnabled = canEditDriver || canEditCarrier
        homeTerminalStateET.isEnabled = canEditDriver || canEditCarrier
        homeTerminalZipET.isEnabled = canEditDriver || canEditCarrier

        updateRetentionHint()
    }

    /**
     * Each call resets the "changed" flag to false and stores the current retention days as the
     * temporary value read through SendReportDialog's tags. Then it sets the hint for that option
     * and re-attaches the click handler.
     */
    private fun updateRetentionHint() {
        SharedPreferencesUtil.putBoolean(SendReportDialog.tags.changedMessage, false)
        SharedPreferencesUtil.putInt(SendReportDialog.tags.tempStorageTag, dailyDataRetentionDays)
        when (dailyDataRetentionDays) {
            DailyLogsNumberDialog.factory.last7DaysOption -> dailyLogsNum!!.hint = resources.getString(R.string.last_7_days)
            DailyLogsNumberDialog.factory.last30DaysOption -> dailyLogsNum!!.hint = resources.getString(R.string.last_30_days)
            DailyLogsNumberDialog.factory.last60DaysOption -> dailyLogsNum!!.hint = resources.getString(R.string.last_2_months)
            DailyLogsNumberDialog.factory.last90DaysOption -> dailyLogsNum!!.hint = resources.getString(R.string.last_3_months)
            DailyLogsNumberDialog.factory.last180DaysOption -> dailyLogsNum!!.hint = resources.getString(R.string.last_6_months)
            else -> {
                dailyLogsNum!!.hint = resources.getString(R.string.last_7_days)
                SharedPreferencesUtil.putInt(DRIVER_DAILY_DATA_RETENTION_DAYS, DailyLogsNumberDialog.factory.last7DaysOption)
                dailyDataRetentionDays = DailyLogsNumberDialog.factory.last7DaysOption
            }
        }
        dailyLogsNum!!.isEnabled = true
        // The listener is attached again on every call, such as after a user-table change, and
        // replaces the previous one.
        dailyLogsNum!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val dialog = DailyLogsNumberDialog.factory.newInstance(dailyDataRetentionDays)
                dialog.show(fragmentManager, DailyLogsNumberDialog.factory.dialogTag)
                dialog.setOnOkClickListener(object : OnOkClickListener {
                    // Only the temporary tag and the changed flag are updated here. For example,
                    // with 30 days persisted, picking 60 sets changed to true and temp to 60, and
                    // picking 30 again sets changed back to false.
                    override fun onOk() {
                        dailyDataRetentionDays = dialog.selectedOption
                        dailyLogsNum!!.setText(dialog.selectedLabel)
                        val daysChanged: Boolean
                        daysChanged = SharedPreferencesUtil.getInt(DRIVER_DAILY_DATA_RETENTION_DAYS, 0) != dailyDataRetentionDays
                        SharedPreferencesUtil.putBoolean(SendReportDialog.tags.changedMessage, daysChanged)
                        SharedPreferencesUtil.putInt(SendReportDialog.tags.tempStorageTag, dailyDataRetentionDays)
                    }
                })
            }
        })
    }

    /**
     * setupCycleSpinners calls applyCountry, which may replace the cargo adapter.
     * setupCargoSpinner then rebuilds the full cargo list. The cycle and country listeners
     * re-apply the special cargo rules when the spinners report their selections.
     */
    private fun populateFields() {
        setupCycleSpinners()
        setupCargoSpinner()
        setupCountrySpinner()
        setupTimeZoneSpinner()
        setupStartHourSpinner()
        setupLockScreenSpinner()
        setupAlertOnLockScreenSpinner()
        setupGridViewIncrementSpinner()

        // The name and email fields are filled here, but savePreferences writes none of them back.
        driverFirstNameET.setText(user.firstName)
        driverLastNameET.setText(user.lastName)
        driverSuffixET.setText(user.suffix)
        cdlNumberET.setText(userPreferences.cdlNumber)

        cdlIssuingStateET.setText(userPreferences.cdlIssuingState)
        driverEmailET.setText(userSession.token)
        carrierNameET.setText(acctPropUtils.getCarrier())
        carrierDotNumberET.setText(acctPropUtils.getCarrierUsDotNumber())
        mainOfficeStreetET.setText(acctPropUtils.mainOfficeStreet)
        mainOfficeCityET.setText(acctPropUtils.mainOfficeCity)
        mainOfficeStateET.setText(acctPropUtils.mainOfficeState)
        mainOfficeZipET.setText(acctPropUtils.mainOfficeZip)
        phoneET.setText(acctPropUtils.mainOfficePhone)
        homeTerminalStreetET.setText(userPreferences.homeTerminalStreet)
        homeTerminalCityET.setText(userPreferences.homeTerminalCity)
        homeTerminalStateET.setText(userPreferences.homeTerminalState)
        homeTerminalZipET.setText(userPreferences.homeTerminalZip)
        performIntrastateSwitch.isChecked = userPreferences.shouldPerformIntrastateCheck
        useCanDeferralSwitch.isChecked = userPreferences.canUseOffDutyDeferral
        use34HourResetSwitch.isChecked = userPreferences.use34HourRestart

        useGridViewEditing.isChecked = userPreferences.useGridViewEditing
        updateGridViewRowVisibility()
        pdfReportDefaultEmailAddressET.setText(userPreferences.pdfReceiverEmail)

        // The stored signature is loaded only when none is held, so a new unsaved signature
        // survives a refill.
        updateSignatureImage()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun showChangePasswordDialog() {
        val dialog = ChangePasswordDialog.newInstance()
        // Uses the activity's platform fragment manager rather than the fragment's own.
        dialog.show(activity.fragmentManager, "ChangePasswordDialog")
    }

    /**
     * Every matching index is selected and the loop does not break, so the last match wins. If
     * nothing matches, the spinner keeps its default position. Cargo.valueOf throws if a values
     * entry is not a Cargo name.
     */
    private fun setupCargoSpinner() {
        val adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.hos_cargo_options,
                R.layout.hos_spinner_item
        )
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)

        hosUsaCargoValues = resources.getStringArray(R.array.hos_cargo_values)
        spinnerCargoType.adapter = adapter
        val cargo = userPreferences.cargo
        for (i in hosUsaCargoValues.indices) {
            if (cargo == Cargo.valueOf(hosUsaCargoValues[i])) {
                spinnerCargoType.setSelection(i)
            }
        }
    }

    private fun setupLockScreenSpinner() {
        // The selection loop below treats label position i as LockScreenStyle.values()[i], so
        // labels() must follow enum order.
        val adapter = ArrayAdapter(activity, R.layout.hos_spinner_item, LockScreenStyle.labels())
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)
        spinnerLockScreenStyle.adapter = adapter
        val style = userPreferences.lockScreenStyle
        for (i in LockScreenStyle.values().indices) {
            if (style == LockScreenStyle.values()[i]) {
                spinnerLockScreenStyle.setSelection(i)
            }
        }
    }

    private fun setupAlertOnLockScreenSpinner() {
        val adapter = ArrayAdapter(activity, R.layout.hos_spinner_item, AlertOnLockScreen.values().map { it.mLabel })
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)
        spinnerAlertOnLockScreen.adapter = adapter

        val alertVal = userPreferences.alertOnLockScreen
        // indexOf returns -1 when the stored value is not among the enum values.
        spinnerAlertOnLockScreen.setSelection(AlertOnLockScreen.values().indexOf(alertVal))
    }

    /**
     * The values array must parse as integers. userPreferences.gridViewEditIncrementMin is
     * compared against each parsed value, and the last match is selected.
     */
    private fun setupGridViewIncrementSpinner() {
        val adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.gridview_edit_increment_options,
                R.layout.hos_spinner_item
        )
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)

        gridViewEditingIncrementValues = resources.getStringArray(R.array.gridview_edit_increment_values)
        spinnerGridViewEditingIncrement.adapter = adapter
        val value = userPreferences.gridViewEditIncrementMin

        for (i in gridViewEditingIncrementValues.indices) {
            if (value == gridViewEditingIncrementValues[i].toInt()) {
                spinnerGridViewEditingIncrement.setSelection(i)
            }
        }
    }

    /**
     * Hides the increment row when grid editing is off. It is called on load and on each switch
     * click.
     */
    private fun updateGridViewRowVisibility() {
        gridViewEditingTableRow.visibility =
                if (useGridViewEditing.isChecked) View.VISIBLE else View.GONE
    }

    private fun setupCountrySpinner() {
        // The adapter shows each Country's toString. Positions equal ordinals, which the listener
        // and savePreferences rely on through Country.values()[position].
        val adapter = ArrayAdapter(activity, R.layout.hos_spinner_item, Country.values())
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)
        spinnerCountry.adapter = adapter
        val country = userPreferences.country
        for (i in Country.values().indices) {
            if (country == Country.values()[i]) {
                spinnerCountry.setSelection(i)
            }
        }
        // Re-applies the country rules each time the spinner reports a selection.
        spinnerCountry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                applyCountry(Country.values()[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /**
     * The USA and Canada spinners are each filled from their own option/value pair, and both stop
     * at the first matching cycle.
     */
    private fun setupCycleSpinners() {
        var adapter = ArrayAdapter.createFromResource(
                activity, R.array.hos_cycle_usa_options, R.layout.hos_spinner_item)
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)

        hosUsaCycleValues = resources.getStringArray(R.array.hos_cycle_usa_values)
        spinnerUsaCycleType.adapter = adapter
        val usaCycle = userPreferences.cycleUsa

        for (i in hosUsaCycleValues.indices) {
            if (usaCycle == Cycle.valueOf(hosUsaCycleValues[i])) {
                spinnerUsaCycleType.setSelection(i)
                break
            }
        }

        // Changing the USA cycle can lock or unlock the cargo spinner through updateCargoForCycle.
        spinnerUsaCycleType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateCargoForCycle()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        adapter = ArrayAdapter.createFromResource(activity,
                R.array.hos_cycle_canada_options,
                R.layout.hos_spinner_item)
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)

        hosCanCycleValues = resources.getStringArray(R.array.hos_cycle_canada_values)
        spinnerCanCycleType.adapter = adapter

        val canCycle = userPreferences.cycleCan

        for (i in hosCanCycleValues.indices) {
            if (canCycle == Cycle.valueOf(hosCanCycleValues[i])) {
                spinnerCanCycleType.setSelection(i)
                break
            }
        }

        // Applied once here for the stored country, before the country spinner's own listener
        // exists.
        val country = userPreferences.country
        applyCountry(country)
    }

    /**
     * Texas 70-hour and California 80-hour cycles swap in the special cargo option list and
     * disable the spinner. Other cycles rebuild the normal list and re-enable it.
     */
    private fun updateCargoForCycle() {
        val cycleValue = hosUsaCycleValues[spinnerUsaCycleType.selectedItemPosition]
        val cycle = Cycle.valueOf(cycleValue)
        var enabled = true
        if (cycle == Cycle.Texas70hr7days || cycle == Cycle.California80hr8days) {
            val adapter = ArrayAdapter.createFromResource(
                    activity,
                    R.array.hos_special_cargo_option,
                    R.layout.hos_spinner_item
            )
            adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)
            // While this adapter is shown, savePreferences still maps the selected position
            // through hosUsaCargoValues.
            spinnerCargoType.adapter = adapter
            enabled = false
        } else {
            setupCargoSpinner()
        }
        spinnerCargoType.isEnabled = enabled
    }

    /**
     * For USA, the USA cycle row and the 34-hour reset row are shown, the deferral switch is
     * disabled, and cargo follows the USA cycle. For any other country, the Canada cycle row is
     * shown, deferral is enabled and the 34-hour switch is disabled. Canada additionally gets the
     * locked special cargo list. A third country gets the full cargo list, with its enabled state
     * left as it was.
     */
    private fun applyCountry(country: Country) {
        if (country == Country.USA) {
            tableRowUsaCycleRow.visibility = View.VISIBLE
            tableRowCanCycleRow.visibility = View.GONE
            use34HourResetRow.visibility = View.VISIBLE
            useCanDeferralSwitch.isEnabled = false
            use34HourResetSwitch.isEnabled = true
            updateCargoForCycle()
        } else {
            tableRowUsaCycleRow.visibility = View.GONE
            tableRowCanCycleRow.visibility = View.VISIBLE
            use34HourResetRow.visibility = View.GONE
            useCanDeferralSwitch.isEnabled = true
            use34HourResetSwitch.isEnabled = false
        }

        if (country == Country.Canada) {
            val adapter = ArrayAdapter.createFromResource(
                    activity,
                    R.array.hos_special_cargo_option,
                    R.layout.hos_spinner_item
            )
            adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)
            spinnerCargoType.adapter = adapter
            spinnerCargoType.isEnabled = false
        } else if (country != Country.USA) {
            setupCargoSpinner()
        }
    }

    /**
     * DateTimeZone.forID throws for an unknown ID, so every entry in the values array must be a
     * valid zone ID. Zones are compared with equals and the first match is selected.
     */
    private fun setupTimeZoneSpinner() {
        val adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.hos_timezone_options,
                R.layout.hos_spinner_item
        )

        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)
        hosTimezoneValues = resources.getStringArray(R.array.hos_timezone_values)
        spinnerHomeTerminalTimeZone.adapter = adapter
        val timeZone = userPreferences.homeTerminalTimeZone

        for (i in hosTimezoneValues.indices) {
            if (timeZone == DateTimeZone.forID(hosTimezoneValues[i])) {
                spinnerHomeTerminalTimeZone.setSelection(i)
                break
            }
        }
    }

    private fun setupStartHourSpinner() {
        // Only the labels change with the 24-hour setting. Both arrays are indexed by hour, so
        // position 6 means 06:00 either way.
        val twentyFourHourFormat = DateFormat.is24HourFormat(appContext)
        val adapter = ArrayAdapter.createFromResource(
                activity,
                if (twentyFourHourFormat)
                    R.array.hos_start_hour_options_24hours_format
                else
                    R.array.hos_start_hour_options,
                R.layout.hos_spinner_item
        )
        adapter.setDropDownViewResource(R.layout.hos_spinner_item_dropdown)
        spinnerStartHourOfDay.adapter = adapter
        val time = userPreferences.startTimeOfDay
        // Assumes the options list has one entry per hour starting at midnight, since the hour of
        // day is used directly as the position.
        spinnerStartHourOfDay.setSelection(time.hourOfDay)
    }

    /**
     * Carrier data is written only when the user may edit it. Preferences are always written, and
     * then the current driver's daily log and the team drivers' sessions are refreshed.
     */
    private fun saveAll() {
        if (canEditDriver || canEditCarrier) {
            saveCarrierInfo()
        }
        savePreferences()
        driverDailyUtil.refreshDaily(userSession)
        driverDailyUtil.updateTeamDrivers(appState.userSessions)
    }

    /**
     * An empty field is saved as a clear. Otherwise the trimmed length must reach
     * carrierNameMinLength. For example, with a minimum of 3, " A " trims to 1 and is silently
     * skipped, and onFocusChange has already shown the error.
     */
    private fun saveCarrierInfo() {
        if (TextUtils.isEmpty(carrierNameET.text) || TextUtils.getTrimmedLength(carrierNameET.text) >= carrierNameMinLength) {
            acctPropUtils.setCarrier(carrierNameET.text.toString())
        }
        if (TextUtils.isEmpty(carrierDotNumberET.text) || TextUtils.getTrimmedLength(carrierDotNumberET.text) >= carrierNameMinLength) {
            acctPropUtils.setCarrierUsDotNumber(carrierDotNumberET.text.toString())
        }
        acctPropUtils.setMainOfficeStreet(mainOfficeStreetET.text.toString())
        acctPropUtils.setMainOfficeCity(mainOfficeCityET.text.toString())
        acctPropUtils.setMainOfficeState(mainOfficeStateET.text.toString())
        acctPropUtils.setMainOfficeZip(mainOfficeZipET.text.toString())
        acctPropUtils.setMainOfficePhone(phoneET.text.toString())

        // Every carrier save requests an incremental account property sync, whether or not any
        // values changed.
        syncHelper.requestAccountPropertySync(SyncType.INCREMENTAL_SYNC, userSession)
    }

    private fun savePreferences() {
        userPreferences.driverSignature = signature

        userPreferences.homeTerminalStreet = homeTerminalStreetET.text.toString()
        userPreferences.homeTerminalCity = homeTerminalCityET.text.toString()
        userPreferences.homeTerminalState = homeTerminalStateET.text.toString()
        userPreferences.homeTerminalZip = homeTerminalZipET.text.toString()

        // Spinner positions are mapped through the parallel value arrays and parsed with
        // Cycle.valueOf, which throws on a name that is not a Cycle.
        val usaCycle = Cycle.valueOf(hosUsaCycleValues[spinnerUsaCycleType.selectedItemPosition])
        userPreferences.cycleUsa = usaCycle

        val canCycle = Cycle.valueOf(hosCanCycleValues[spinnerCanCycleType.selectedItemPosition])
        userPreferences.cycleCan = canCycle

        // The oil-field exception is kept only alongside the US 70-hour/8-day cycle.
        if (usaCycle != Cycle.US70hr8days) {
            val exceptions = userPreferences.hosExceptions
            exceptions.remove(HosException.OilFieldOperations)
            userPreferences.hosExceptions = exceptions
        }

        val cargo = Cargo.valueOf(hosUsaCargoValues[spinnerCargoType.selectedItemPosition])
        userPreferences.cargo = cargo

        val timeZone = DateTimeZone.forID(hosTimezoneValues[spinnerHomeTerminalTimeZone.selectedItemPosition])
        userPreferences.homeTerminalTimeZone = timeZone

        val emailStr = pdfReportDefaultEmailAddressET.text.toString().trim { it <= ' ' }
        val emails = emailStr
                .split(",".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
        val invalidEmails = StreamSupport.stream(Arrays.asList(*emails))
                .filter(Predicate<String> { email -> !TextUtils.isEmpty(email.trim { it <= ' ' }) && !emailUtil.isValidEmail(email) })
                .toList()

        // Invalid addresses only raise a toast, using the plural message when more than one fails.
        // The input is still saved below.
        if (!invalidEmails.isEmpty()) {
            val msgFormat = if (invalidEmails.size > 1) {
                getString(R.string.invalid_emails_format)
            } else {
                getString(R.string.invalid_email_format)
            }
            Toast.makeText(appContext,
                    msgFormat.format(invalidEmails.joinToString(separator = ",")),
                    Toast.LENGTH_LONG).show()
        }

        userPreferences.pdfReceiverEmail = emailStr

        // The country position is its enum ordinal, matching the adapter built from
        // Country.values().
        val country = Country.values()[spinnerCountry.selectedItemPosition]

        val startHour = spinnerStartHourOfDay.selectedItemPosition
        // Any change to these settings requires the HOS rules to be recalculated
        val cycleChanged = startHour != userPreferences.startTimeOfDay.hourOfDay ||
                useCanDeferralSwitch.isChecked != userPreferences.canUseOffDutyDeferral ||
                country != userPreferences.country ||
                use34HourResetSwitch.isChecked != userPreferences.use34HourRestart

        // This comparison and cycleChanged both run before startTimeOfDay is overwritten. For
        // example, picking position 18 stores 18:00 and logs "New Start Time Of Day: 6PM".
        if (startHour != userPreferences.startTimeOfDay.hourOfDay) {
            val time = LocalTime(startHour, 0)
            userPreferences.startTimeOfDay = time
            postStartTimeChanged(time)
        }

        userPreferences.shouldPerformIntrastateCheck = performIntrastateSwitch.isChecked
        userPreferences.use34HourRestart = use34HourResetSwitch.isChecked
        userPreferences.canUseOffDutyDeferral = useCanDeferralSwitch.isChecked

        // Odometer units switch only when the country changes, so this must run before
        // userPreferences.country is overwritten. USA gets miles; any other country gets kilometers.
        if (country != userPreferences.country) {
            if (country == Country.USA) {
                userPreferences.odometerUnits = OdometerUnits.MILES
            } else {
                userPreferences.odometerUnits = OdometerUnits.KILOMETERS
            }
        }

        userPreferences.country = country

        userPreferences.useGridViewEditing = useGridViewEditing.isChecked

        // Both the sync request and the HOS reload happen before the lock-screen, alert and
        // increment values below are stored.
        syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, userSession)

        // hosContainer is reloaded only when start hour, deferral, country or the 34-hour restart
        // changed.
        if (cycleChanged) {
            hosContainer.reload()
        }

        val lockScreenStyle = LockScreenStyle.values()[spinnerLockScreenStyle.selectedItemPosition]
        userPreferences.lockScreenStyle = lockScreenStyle

        val alertOnLockScreen = AlertOnLockScreen.values()[spinnerAlertOnLockScreen.selectedItemPosition]
        userPreferences.alertOnLockScreen = alertOnLockScreen

        // The increment string at the selected position is parsed to an integer before it is
        // stored.
        val gridEditIncrement = gridViewEditingIncrementValues[spinnerGridViewEditingIncrement.selectedItemPosition].toInt()
        userPreferences.gridViewEditIncrementMin = gridEditIncrement
    }

    /**
     * Records a start-time change as a driver event. It takes the vehicle bus data from the sticky
     * VbusDataHolder on the default EventBus and stamps the event with the current time.
     */
    private fun postStartTimeChanged(time: LocalTime) {
        val holder = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java)
        val e = DriverEvent(
            userSession,
            holder.vbusData,
            "New Start Time Of Day: " + time.toString("ha"),
            DateTime.now()
        )
        e.logDriverEvent()
    }

    /**
     * Falls back to the stored signature when none is held, then shows it as a bitmap decoded by
     * DeviceUtils.
     */
    private fun updateSignatureImage() {
        if (signature == null) {
            signature = userPreferences.driverSignature
        }
        signatureIV.setImageBitmap(DeviceUtils.decodeBitmap(signature))
    }

    /**
     * Posting defers the focus request until the current focus change has finished.
     */
    private fun scrollToView(v: View) {
        v.post { v.requestFocus() }
    }

    /**
     * Runs only when a carrier field loses focus. Empty text passes, and non-empty text whose
     * trimmed length is below carrierNameMinLength gets an error that shows the minimum and the
     * field's maximum, and focus is pulled back. This is the same rule saveCarrierInfo uses to
     * decide whether to store the value.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!isAdded) return
        var errorText: String
        val errorStringResId = R.string.settings_carrier_error_msg
        if (!hasFocus) {
            if (v.id == carrierNameET.id) {
                if (!TextUtils.isEmpty(carrierNameET.text) && TextUtils.getTrimmedLength(carrierNameET.text) < carrierNameMinLength) {
                    errorText = String.format(getString(errorStringResId),
                            carrierNameMinLength,
                            carrierNameMaxLength
                    )
                    carrierNameET.error = errorText
                    scrollToView(carrierNameET)
                }
            }
        }
        if (!hasFocus) {
            if (v.id == carrierDotNumberET.id) {
                if (!TextUtils.isEmpty(carrierDotNumberET.text) && TextUtils.getTrimmedLength(carrierDotNumberET.text) < carrierNameMinLength) {
                    errorText = String.format(getString(errorStringResId),
                            carrierNameMinLength,
                            carrierDotNumberMaxLength
                    )
                    carrierDotNumberET.error = errorText
                    scrollToView(carrierDotNumberET)
                }
            }
        }
    }

    companion object {
        /**
         * Shared-preferences key for the chosen retention days. It is read at construction,
         * compared in the dialog's OK handler, and written by updateRetentionHint's fallback.
         */
        private const val DRIVER_DAILY_DATA_RETENTION_DAYS = "preference_driver_daily_data_retention_days"
    }
}
