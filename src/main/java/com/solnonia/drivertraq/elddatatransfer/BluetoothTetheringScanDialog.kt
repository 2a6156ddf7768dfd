package com.solnonia.drivertraq.elddatatransfer

import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.os.Bundle
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.vtlib.R

/**
 * Lists the paired Bluetooth devices; the one picked is reached through the Bluetooth tethering
 * (PAN) profile so the ELD file can be sent over its connection. Reports the connection or an
 * error (no adapter, nothing paired, profile not available) to the listener.
 */
class BluetoothTetheringScanDialog : BaseDialogFragment() {

    interface BluetoothConnectionListener {
        fun onError()
        fun onConnected(device: BluetoothDevice, proxy: BluetoothProfile)
    }

    var btConnectionListener: BluetoothConnectionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val devices = adapter?.bondedDevices?.toList() ?: emptyList()
        val builder = AlertDialog.Builder(activity).setTitle(R.string.bluetooth_tethering_scan_title)
        if (devices.isEmpty()) {
            builder.setMessage(R.string.bluetooth_tethering_no_devices)
                .setPositiveButton(android.R.string.ok) { _, _ -> btConnectionListener?.onError() }
        } else {
            builder.setItems(devices.map { it.name ?: it.address }.toTypedArray()) { _, which -> connect(adapter!!, devices[which]) }
                .setNegativeButton(android.R.string.cancel, null)
        }
        return builder.create()
    }

    private fun connect(adapter: BluetoothAdapter, device: BluetoothDevice) {
        val listener = btConnectionListener
        val started = adapter.getProfileProxy(appContext, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                listener?.onConnected(device, proxy)
            }

            override fun onServiceDisconnected(profile: Int) {}
        }, PAN)
        if (!started) listener?.onError()
    }

    companion object {
        /** BluetoothProfile.PAN, hidden from the public SDK. */
        private const val PAN = 5

        fun newInstance() = BluetoothTetheringScanDialog()
    }
}
