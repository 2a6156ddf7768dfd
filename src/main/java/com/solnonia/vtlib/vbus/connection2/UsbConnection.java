/*
 * Connects to a USB accessory. connect takes the first accessory the UsbManager lists, requests
 * permission if needed, and opens it. The resulting file descriptor goes to the subclass's
 * createStreamTransport, and that reader is installed with setLifecycle. A receiver registered at
 * construction opens the accessory when permission is granted. On power disconnect it reports an
 * error, and on power connect it schedules a reconnect after 3000 ms unless already connected.
 * dispose unregisters the receiver before the base dispose.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.diagnostics.DiagnosticLog;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.BaseVbusReader;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

public abstract class UsbConnection extends BaseConnection {

    private final static String logTag = "f";
    /**
     * The package name serves as the permission broadcast action. getContext works here because
     * field initialisers run after the super constructor.
     */
    private final String permissionAction = getContext().getPackageName();
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (permissionAction.equals(action)) {
                // A denied permission is ignored, and the accessory stays unopened until connect
                // runs again.
                if (intent
                        .getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                                false)) {
                    openAccessory();
                }
            }

            if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                notifyError("Usb Device Disconnected", true);
            }

            // Reconnects 3000 ms later on the worker handler, but only when not already connected.
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                if (!ConnectionStatus.CONNECTED.equals(getConnectionStatus())) {
                    getHandler().postDelayed(connectRunnable, 3000);
                }

            }
        }
    };
    /**
     * Broadcasts permissionAction with the grant result, which usbReceiver handles; both the
     * request code and the flags are 0.
     */
    private final PendingIntent permissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(permissionAction), 0);
    /**
     * Set by connect and read by openAccessory, including when openAccessory runs later from the
     * permission broadcast.
     */
    private UsbAccessory accessory;
    /**
     * Assigned only in findAccessory, so requestAccessPermission and openAccessory depend on
     * connect having run first.
     */
    private UsbManager usbManager;

    UsbConnection(
            IAsset asset,
            IUserSession userSession,
            String deviceDescription,
            Handler handler,
            DeviceManagerConnectionStatusDbAdapter deviceManagerConnectionStatusDbAdapter,
            EldMalfunctionDao eldMalfunctionDao,
            AppPreferences appPreferences,
            VbusReaderFactory vbusReaderFactory) {
        super(asset, userSession, deviceDescription, handler, deviceManagerConnectionStatusDbAdapter, eldMalfunctionDao, appPreferences, vbusReaderFactory);

        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);

        getContext().registerReceiver(usbReceiver, filter);
    }

    @Override protected void connect() {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(logTag, "connect");
        }

        super.connect();

        // A null result, from no USB service or an empty accessory list, just ends connect with a
        // file log.
        accessory = findAccessory();
        if (accessory != null) {
            requestAccessPermission(accessory);
        }
    }

    private UsbAccessory findAccessory() {
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            if (accessories != null && accessories.length != 0) {
                // When several accessories are attached, only the first is used.
                return accessories[0];
            }
        }

        FileLogger.logMessage(logTag, "Failed to find USB Accessory");
        return null;
    }

    private void requestAccessPermission(UsbAccessory accessory) {
        if (!usbManager.hasPermission(accessory)) {
            usbManager.requestPermission(accessory, permissionIntent);
        } else {
            openAccessory();
        }
    }

    private void openAccessory() {
        // A null descriptor means the accessory could not be opened. The user gets a toast, two
        // logs are written, and no reader is installed.
        ParcelFileDescriptor parcelFileDescriptor = usbManager.openAccessory(accessory);
        if (parcelFileDescriptor != null) {
            setLifecycle(createStreamTransport(parcelFileDescriptor));
        } else {
            Toast.makeText(getContext(), "Error establishing USB connection. Check your connection.",
                    Toast.LENGTH_LONG).show();
            FileLogger.logMessage(logTag, "Failed to establish USB connection");
            DiagnosticLog.logMessage("Failed to establish USB connection");
        }
    }

    @Override public void dispose() {
        // unregisterReceiver throws IllegalArgumentException on a second call, so dispose must run
        // only once per instance.
        getContext().unregisterReceiver(usbReceiver);
        super.dispose();
    }

    protected abstract BaseVbusReader createStreamTransport(ParcelFileDescriptor parcelFileDescriptor);
}
