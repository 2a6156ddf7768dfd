/*
 * Runs a firmware upgrade or downgrade for the ELD device as a four-stage dialog: a prompt,
 * progress, success and failure. Choosing Yes sends the command to FirmwareUpdater and moves to
 * the progress stage. A local broadcast receiver then turns updater messages into bar progress,
 * success or failure. A second receiver turns Bluetooth switching off into a failure message on
 * that same local channel. Receivers are registered in onCreate and released in onDestroy, and the
 * current stage is saved across activity recreation.
 */
package com.solnonia.vtlib.util

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.ButtonBarLayout
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.pt.sdk.TrackerService
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.events.ActiveFlag
import com.solnonia.vtlib.poi.tracking.PoiTracker
import com.solnonia.vtlib.poi.tracking.ScreenLabels
import com.solnonia.vtlib.vbus.firmware.FirmwareUpdater

import org.greenrobot.eventbus.EventBus

/**
 * The stage lives in dialogType, and every show method rewrites it, so onSaveInstanceState always
 * saves the stage on screen.
 */
class FirmwareUpdateDialog : BaseDialogActivity() {

    private var dialogType: DialogType = DialogType.IF_UPGRADE
    private var isDowngrade = false

    /**
     * Listens on the local broadcast action that FirmwareUpdater and BluetoothStateReceiver send
     * to, and picks a case by the FW_UPGRADE_MESSAGE extra.
     */
    private var firmwareReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the message extra returns from onReceive and changes nothing.
            when (intent.getStringExtra("FW_UPGRADE_MESSAGE") ?: return) {
                "FW_UPGRADE_FAILED" -> {
                    // A failure counts only while the progress stage is shown, so a Bluetooth-off
                    // during the prompt or after a result leaves the dialog as it is.
                    if (dialogType == DialogType.UPGRADING) {
                        showUpgradeFailure()

                        notifyUpgradeError()

                        // Subscribers get ActiveFlag(false) after a failure and ActiveFlag(true)
                        // after completion.
                        EventBus.getDefault().post(ActiveFlag(false))
                        PoiTracker().trackFirmwareUpdateSuccessful(false)
                    }
                }
                "FW_UPGRADE_PROGRESS" -> {
                    // A missing PERCENTAGE extra reads as 0; a message carrying 42 sets the bar to
                    // 42.
                    val pct = intent.getIntExtra("PERCENTAGE", 0)
                    progressBar.progress = pct
                }
                "FW_UPGRADE_COMPLETED" -> {
                    // Completion is handled in any stage, unlike failure.
                    showUpgradeSuccess()

                    notifyUpgradeError()

                    EventBus.getDefault().post(ActiveFlag(true))
                    PoiTracker().trackFirmwareUpdateSuccessful(true)
                }
            }
        }
    }

    private var bluetoothReceiver: BluetoothStateReceiver? = BluetoothStateReceiver()

    // Reports the upgrade as failed when Bluetooth is switched off
    class BluetoothStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent with no action returns without effect.
            when (intent!!.action ?: return) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing state extra reads as 0 and falls through without effect; every
                    // state except STATE_OFF is also ignored.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                            // This action string must equal the filter in registerReceivers, or
                            // firmwareReceiver never hears about the Bluetooth failure.
                            val localIntent = Intent("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater")
                            localIntent.putExtra("FW_UPGRADE_MESSAGE", "FW_UPGRADE_FAILED")
                            LocalBroadcastManager.getInstance(context!!)
                                .sendBroadcast(localIntent)
                        }
                    }

                }
            }
        }
    }

    private val messageView by lazy {
        findViewById<TextView>(AppResources.id.message)
    }

    private val buttonBar by lazy {
        findViewById<ButtonBarLayout>(AppResources.id.button_bar_dialog_bottom)
    }

    private val contentLayout: LinearLayout by lazy {
        findViewById<LinearLayout>(AppResources.id.ll_dialog_content)
    }

    private val rootLayout: LinearLayout by lazy {
        findViewById<LinearLayout>(AppResources.id.dll_dialog_root)
    }

    private val titleView: TextView by lazy {
        findViewById<TextView>(AppResources.id.tv_title)
    }

    private val statusIcon: ImageView by lazy {
        findViewById<ImageView>(AppResources.id.iv_update_status)
    }

    private val contentView: TextView by lazy {
        findViewById<TextView>(AppResources.id.tv_content)
    }

    private val progressBar: ProgressBar by lazy {
        findViewById<ProgressBar>(AppResources.id.progress)
    }

    private val cancelButton: TextView by lazy {
        findViewById<TextView>(AppResources.id.btn_cancel)
    }

    private val divider: View by lazy {
        findViewById<View>(AppResources.id.view_divider)
    }

    private val yesButton: TextView by lazy {
        findViewById<TextView>(AppResources.id.btn_yes)
    }

    private val bottomDivider: View by lazy {
        findViewById<View>(AppResources.id.divider)
    }

    private val bottomButtons: LinearLayout by lazy {
        findViewById<LinearLayout>(AppResources.id.ll_bottom_button)
    }

    /**
     * Only the stage is saved; isDowngrade is read again from the launching intent in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.apply {
            putSerializable("UPGRADE_STATUS", dialogType)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Touches outside the dialog do not close it; this is set before super.onCreate runs.
        setFinishOnTouchOutside(false)

        super.onCreate(savedInstanceState)

        // With no saved state, the default IF_UPGRADE is kept, so a fresh launch opens on the
        // prompt.
        dialogType = (savedInstanceState?.getSerializable("UPGRADE_STATUS")
            ?: dialogType) as DialogType

        isDowngrade = intent.getBooleanExtra("down_grade", false)

        // The lazy view lookups first run inside applyStatusViews, so the layout is handed to
        // setCustomView before that call.
        setCustomView(inflater.inflate(AppResources.layout.firmware_update_dialog, null))

        applyStatusViews()

        registerReceivers()
    }

    private fun registerReceivers() {
        // Registered with LocalBroadcastManager, so it receives only broadcasts sent inside this
        // app.
        firmwareReceiver?.let { receiver ->
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
                receiver,
                IntentFilter("com.solnonia.vtlib.services.service_vbus.VbusFirmwareUpdater")
            )
        }

        // Registered on the application context, and unregistered in unregisterReceivers on that
        // same context.
        bluetoothReceiver?.let { receiver ->
            applicationContext.registerReceiver(
                receiver,
                IntentFilter().apply {
                    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceivers()
    }

    private fun unregisterReceivers() {
        firmwareReceiver?.let {
            LocalBroadcastManager.getInstance(applicationContext)
                .unregisterReceiver(it)
        }

        bluetoothReceiver?.let { applicationContext.unregisterReceiver(it) }

        // Clearing both fields makes a later unregisterReceivers call skip them instead of
        // unregistering twice.
        firmwareReceiver = null
        bluetoothReceiver = null
    }

    private fun applyStatusViews() {
        // The base dialog's message and button bar are hidden and its padding removed, so only the
        // inflated firmware layout shows.
        messageView.visibility = View.GONE
        buttonBar.visibility = View.GONE
        contentLayout.setPadding(0, 0, 0, 0)
        rootLayout.setPadding(0, 0, 0, 0)

        // Cancel, failure and completion all notify FirmwareUpdater.onUpgradeError. Only a cancel
        // from the prompt is tracked.
        cancelButton.setOnClickListener {
            notifyUpgradeError()

            // Cancel is shown only in the prompt and progress stages; a cancel during progress
            // still notifies the updater, but is not tracked.
            if (dialogType == DialogType.IF_UPGRADE) {
                PoiTracker().trackFirmwareUpdateNow(ScreenLabels.companion.cancelLabel)
            }

            finish()
        }

        // Redraws whichever stage was restored; after recreation mid-upgrade, this shows the
        // progress stage again without sending a new command.
        when (dialogType) {
            DialogType.IF_UPGRADE -> showUpgradePrompt()
            DialogType.UPGRADING -> showUpgrading()
            DialogType.UPGRADE_FAILED -> showUpgradeFailure()
            DialogType.UPGRADE_SUCCESS -> showUpgradeSuccess()
        }
    }

    /**
     * Each show method sets the visibility of every stage view, so any stage can follow any other
     * with no leftovers.
     */
    private fun showUpgradePrompt() {
        titleView.visibility = View.VISIBLE
        contentView.visibility = View.VISIBLE
        statusIcon.visibility = View.GONE
        progressBar.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        yesButton.visibility = View.VISIBLE
        bottomDivider.visibility = View.VISIBLE
        bottomButtons.visibility = View.VISIBLE

        titleView.text = if (!isDowngrade) {
            "Upgrade it now?"
        } else {
            "Downgrade it now?"
        }

        contentView.text =
            "This firmware update \nmay take some time to complete. \nDo not unplug your ELD device \nfrom your vehicle."
        cancelButton.text = "Cancel"
        yesButton.text = "Yes"

        val layoutParams = titleView.layoutParams as LinearLayout.LayoutParams
        // The prompt and progress stages use no gap below the title; the result stages use 21dp to
        // fit the status icon.
        layoutParams.bottomMargin = DeviceUtils.dpToPx(0)
        titleView.layoutParams = layoutParams

        dialogType = DialogType.IF_UPGRADE

        // The tap is tracked even when startUpgradeIfConnected refuses because no device is
        // connected.
        yesButton.setOnClickListener {
            startUpgradeIfConnected()
            PoiTracker().trackFirmwareUpdateNow(ScreenLabels.companion.yesLabel)
        }
    }

    private fun startUpgradeIfConnected() {
        // Without a connection, a toast is shown and the dialog stays on the prompt.
        if (!TrackerService.getInstance().isConnected) {
            Toast.makeText(
                VtApplication.getInstance().applicationContext,
                "Please connect the device first!",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The command is sent first, then the view switches to the progress stage.
        sendUpgradeCommand()

        showUpgrading()
    }
    private fun sendUpgradeCommand() {
        // A downgrade goes through startUpgradeFromFile; an upgrade goes through startUpgrade.
        if (isDowngrade) {
            FirmwareUpdater.getInstance(applicationContext).startUpgradeFromFile()
        } else {
            FirmwareUpdater.getInstance(applicationContext).startUpgrade()
        }
    }


    private fun showUpgrading() {
        titleView.visibility = View.VISIBLE
        contentView.visibility = View.GONE
        statusIcon.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE
        divider.visibility = View.GONE
        yesButton.visibility = View.GONE
        bottomDivider.visibility = View.GONE
        bottomButtons.visibility = View.GONE

        titleView.text = "Do not unplug your ELD device \nwhile updating."

        val layoutParams = titleView.layoutParams as LinearLayout.LayoutParams
        layoutParams.bottomMargin = DeviceUtils.dpToPx(0)
        titleView.layoutParams = layoutParams

        // The bar restarts at 0, including after recreation, until the next progress message
        // arrives.
        progressBar.progress = 0

        dialogType = DialogType.UPGRADING
    }

    private fun showUpgradeSuccess() {
        titleView.visibility = View.VISIBLE
        contentView.visibility = View.GONE
        statusIcon.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        cancelButton.visibility = View.GONE
        divider.visibility = View.GONE
        yesButton.visibility = View.VISIBLE
        bottomDivider.visibility = View.VISIBLE
        bottomButtons.visibility = View.VISIBLE

        statusIcon.setImageResource(AppResources.drawable.ic_update_success)

        titleView.text = if (!isDowngrade) {
            "Update Successful ！"
        } else {
            "Downgrade Successful !"
        }

        yesButton.text = "OK"

        val params = titleView.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = DeviceUtils.dpToPx(21)
        titleView.layoutParams = params

        dialogType = DialogType.UPGRADE_SUCCESS

        // OK only closes the dialog; the updater was already notified when the result arrived.
        yesButton.setOnClickListener {
            finish()
        }
    }

    private fun showUpgradeFailure() {
        titleView.visibility = View.VISIBLE
        contentView.visibility = View.GONE
        statusIcon.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        cancelButton.visibility = View.GONE
        divider.visibility = View.GONE
        yesButton.visibility = View.VISIBLE
        bottomDivider.visibility = View.VISIBLE
        bottomButtons.visibility = View.VISIBLE

        statusIcon.setImageResource(AppResources.drawable.ic_update_failed)

        titleView.text = if (!isDowngrade) {
            "Update Failed ！"
        } else {
            "Downgrade Failed !"
        }

        yesButton.text = "OK"

        val params = titleView.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = DeviceUtils.dpToPx(21)
        titleView.layoutParams = params

        dialogType = DialogType.UPGRADE_FAILED

        yesButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Called on cancel, on a failure message and on a completion message.
     */
    private fun notifyUpgradeError() {
        FirmwareUpdater.getInstance(applicationContext).onUpgradeError()
    }

    // The back key is swallowed so the dialog cannot be dismissed during an update
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Returning true consumes the back key in every stage, so only Cancel or OK can close the
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Saved as a Serializable under UPGRADE_STATUS, so renaming constants would break restoring a
     * saved stage.
     */
    enum class DialogType {
        IF_UPGRADE, UPGRADING, UPGRADE_SUCCESS, UPGRADE_FAILED
    }

    companion object

}
