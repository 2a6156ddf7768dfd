/*
 * Drives the dialog chain that connects an asset to a vehicle bus device and then starts the bus
 * service through DeviceUtils. One shared instance holds the asset and FragmentManager set by the
 * fluent setters. Every dialog is shown on that manager, so both must be set before
 * showConfirmConnect or selectDeviceType runs. Control goes from the connect confirmation, through
 * auto-detection or a manual device-type pick saved on the asset, to a per-type scan or
 * configuration dialog, and ends in startVbusService. Back and cancel handlers loop to an earlier
 * step rather than ending the chain.
 */
package com.solnonia.vtlib.dialogs.vehicle;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;

import com.google.zxing.integration.android.IntentResult;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.diagnostics.DiagnosticLog;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.vbus.utils.BleDeviceScanDialog;
import com.solnonia.vtlib.vbus.utils.BluetoothScanDialogFragment;
import com.solnonia.vtlib.vbus.utils.VbusWifiScanDialog;
import com.solnonia.vtlib.vbus.utils.WifiDirectPeerDialog;
import com.solnonia.vtlib.vbus.utils.pairing.PairingMode;

import org.greenrobot.eventbus.EventBus;

public class VbusConnector {

    /**
     * Tag passed to FileLogger for this class's events.
     */
    private final static String LOG_TAG = "com.solnonia.vtlib.dialogs.b.j";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static VbusConnector instance;

    private final IUserSession userSession;
    private final DeviceUtils vbusServiceManager;
    private final AssetManager assetManager;

    /**
     * Shared by the later dialog steps; showConfirmConnect reads it when the user taps Connect,
     * not when the dialog is built.
     */
    private IAsset asset;
    private FragmentManager fragmentManager;

    private VbusConnector() {
        // Dependencies come from the application component, so VtApplication must be set up before
        // the first getInstance call.
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();

        vbusServiceManager = appComponent.getDeviceUtils();
        assetManager = appComponent.getAssetManager();
        userSession = appComponent.getSessionManager().getUserSession();
    }

    public static VbusConnector getInstance() {
        if (instance == null) {
            instance = new VbusConnector();
        }

        return instance;
    }

    public VbusConnector setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public VbusConnector setAsset(IAsset asset) {
        this.asset = asset;
        return this;
    }

    public void showConfirmConnect(Context context) {

        ConnectVehicleDialog connectVehicleDialog = ConnectVehicleDialog.newInstance(asset);

        connectVehicleDialog.setListener(new ConnectVehicleDialog.ConnectVehicleListener() {

            @Override
            public void onConnect(DialogFragment dialog) {
                // asset here is the field, read at click time; auto connect always passes startEld
                // as true.
                connectOrPrompt(context, asset, true);

                DiagnosticLog.logConnectMessage("auto Connect To VbusDevice", true);
            }

            @Override
            public void onManualConnection(DialogFragment dialog) {
                selectDeviceType(context, asset);
            }

            @Override
            public void onCancel(DialogFragment dialog) {

            }
        });

        connectVehicleDialog.show(fragmentManager, "VbusConfirmConnectDialog");
    }

    /** Connects the session's primary vehicle, asking first; a device already connecting or connected is left as it is. */
    public void connect() {
        connect(false);
    }

    /** As above; with startEld the confirm step is skipped and the ELD starts with the service. */
    public void connect(boolean startEld) {
        IAsset primary = assetManager.getPrimaryAsset(userSession);
        if (primary == null || !EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isDisconnected()) {
            return;
        }
        // The primary asset becomes the shared asset, so the confirm dialog's Connect handler
        // picks it up.
        setAsset(primary);
        if (startEld) {
            connectOrPrompt(VtApplication.getInstance(), primary, true);
        } else {
            // Even on this path, choosing Connect in the confirm dialog starts the ELD, since
            // onConnect passes true.
            showConfirmConnect(VtApplication.getInstance());
        }
    }

    public void connectOrPrompt(Context context, IAsset asset, boolean startEld) {

        String deviceName = asset.getEldDevice();

        //check if device name is supposed to be auto detected
        boolean autoDetect = TextUtils.isEmpty(deviceName) || deviceName.equals(VbusDeviceName.NONE.name());

        if (autoDetect) {

            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                    context.getString(StringResources.cg_dialog_title),
                    context.getString(StringResources.cg_dialog_msg),
                    context.getString(StringResources.manual_connection),
                    context.getString(StringResources.cancel),
                    null);

            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onPositiveClick(DialogFragment dialog) {
                    // The positive button carries the manual-connection label and leads to the
                    // device-type list; cancel ends the chain.
                    selectDeviceType(context, asset);
                }

                @Override
                public void onNegativeClick(DialogFragment dialog) {
                    //no code
                }

                @Override
                public void onNeutralClick(DialogFragment dialog) {
                    //no code
                }
            });

            confirmDialog.show(fragmentManager, "ManualConnection");
        } else {
            // With a device name already stored, no dialog is shown and the service starts with
            // the caller's startEld.
            startVbusService(asset, startEld);
        }
    }

    public void selectDeviceType(final Context context, final IAsset asset) {
        final DeviceTypeDialog deviceTypeDialog = DeviceTypeDialog.newInstance(asset);

        deviceTypeDialog.setListener(new DeviceTypeDialog.DeviceTypeListener() {
            @Override
            public void onDeviceTypeSelected(DialogFragment dialog, VbusDeviceName deviceName) {
                // The enum name is written and persisted before connectByDeviceType, which derives
                // the device type from the asset; swapping these steps would connect with the
                // previously stored device.
                asset.setEldDeviceText(deviceName.name());
                assetManager.updateAsset(asset);
                connectByDeviceType(context, asset);
            }

            @Override
            public void onNeutralSelected(DialogFragment dialog) {
                // Back from the device list returns to the connect confirmation.
                showConfirmConnect(context);
            }
        });

        deviceTypeDialog.show(fragmentManager, "VbusSelectDeviceTypeDialog");
    }

    private void connectByDeviceType(final Context context, final IAsset asset) {
        // Marks the bus service as not running before any new connection attempt, even for a type
        // with no case below, which then shows no dialog and starts nothing.
        vbusServiceManager.setVbusServiceRunning(false, userSession);

        VbusDeviceType deviceType = AssetManager.getAssetVbusDevice(asset);

        switch (deviceType) {
            case SIMULATOR:
                // The simulator needs explicit confirmation: No returns to device-type selection,
                // and Yes persists the asset and starts with the ELD.
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                        context.getString(StringResources.simulator_warning),
                        context.getString(StringResources.simulator_warning_message),
                        context.getString(StringResources.yes),
                        null,
                        context.getString(StringResources.no),
                        null);
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(DialogFragment dialog) {
                        assetManager.updateAsset(asset);
                        startVbusService(asset, true);
                    }

                    @Override
                    public void onNegativeClick(DialogFragment dialog) {
                        selectDeviceType(context, asset);
                    }

                    @Override
                    public void onNeutralClick(DialogFragment dialog) {
                        //no code
                    }
                });
                confirmDialog.show(fragmentManager, "SimulatorConfirmationDialog");
                break;

            case GEOTAB:
            // These types need no scan step and start straight away with the device already saved
            // by selectDeviceType.
            case VALDELIN_SERIAL:
                startVbusService(asset, true);
                break;

            case VALDELIN_CMF_MDT:
                // Persists the asset again before starting, unlike the two cases above.
                assetManager.updateAsset(asset);
                startVbusService(asset, true);
                break;

            case IOSIX:
            case XIRGO:
            case ATLAS:
            case GEOMETRIS:
            case VALDELIN_LMU_4230BLE:
            case PACIFIC_TRACK: {

                // BLE devices are found by scanning; closing the scan returns to the connect
                // confirmation rather than the type list.
                BleDeviceScanDialog bleDeviceScanDialog = BleDeviceScanDialog.newInstance(asset);
                bleDeviceScanDialog.inject(new BleDeviceScanDialog.ScanListener() {
                    @Override
                    public void onScanDismissed(DialogFragment fragment) {
                        showConfirmConnect(context);
                    }
                });

                bleDeviceScanDialog.show(fragmentManager, "BleDeviceScanDialog");
                break;
            }

            case ATBS_INTERPRETER:
            case ELM327_J1939:
            case ELM327_OBD2:
            case ELM325_J1708:
            case VALDELIN_LMU_4230BT:
            case ATRACK_AU7:
            case ATRACK_AX7:
            case ATRACK_AX9_J1939:
            case ATRACK_AX9_OBD2:
                // Classic Bluetooth types share one scan dialog, and closing it returns to the
                // type list.
                showBluetoothScan(context, asset);
                break;

            case LYTX_SV2:
                // The Wi-Fi scan dialog receives a title and the prefix string "lytx_er_"; Back
                // returns to the type list.
                VbusWifiScanDialog vbusWifiScanDialog = VbusWifiScanDialog.newInstance(
                        asset,
                        context.getString(StringResources.vbus_configure_lytxsv2_dialog_title),
                        "lytx_er_");

                vbusWifiScanDialog.setListener(new VbusWifiScanDialog.ScanDialogListener() {
                    @Override
                    public void onBackClicked(DialogFragment dialog) {
                        selectDeviceType(context, asset);
                    }
                });
                vbusWifiScanDialog.show(fragmentManager, "WifiScanDialog");

                break;

            case DIGI_WVA:

                // Digi devices start with a QR scan. Skipping it goes straight to the Wi-Fi Direct
                // peer search without configuring the asset, and Back returns to the type list.
                QrScanDialog qrScanDialog = QrScanDialog.newInstance();
                qrScanDialog.setListener(new QrScanDialog.QrScanListener() {
                    @Override
                    public void onScanRequested(DialogFragment dialog) {
                        //do nothing
                    }

                    @Override
                    public void onSkipped(DialogFragment dialog) {
                        WifiDirectPeerDialog wifiDirectPeerDialog = WifiDirectPeerDialog.newInstance(asset);
                        wifiDirectPeerDialog.show(fragmentManager, "VbusWifiP2pDeviceScanDialog");
                    }

                    @Override
                    public void onBack(DialogFragment dialog) {
                        selectDeviceType(context, asset);
                    }

                    @Override
                    public void onScanResult(DialogFragment dialog, IntentResult scanResult) {
                        // Empty scans are ignored and leave the QR dialog open;
                        // configureDigiDevice runs before dismiss because it shows the next dialog
                        // through this dialog's FragmentManager.
                        if (scanResult != null && scanResult.getContents() != null) {
                            configureDigiDevice(context, dialog, scanResult, asset);
                            dialog.dismiss();
                        }
                    }
                });

                qrScanDialog.show(fragmentManager, "DigiConfimationDialog");
                break;
        }
    }

    private void showBluetoothScan(final Context context, final IAsset asset) {
        BluetoothScanDialogFragment scanDialog = BluetoothScanDialogFragment.newInstance(asset);

        scanDialog.setDismissListener(new BluetoothScanDialogFragment.DismissListener() {
            @Override
            public void onDialogClosed(DialogFragment dialog) {
                selectDeviceType(context, asset);
            }
        });

        scanDialog.show(fragmentManager, "VbusBluetoothDeviceScanDialog");
    }

    private void configureDigiDevice(
            final Context context,
            DialogFragment scanDialog,
            IntentResult scanResult,
            final IAsset asset) {

        // The scanned contents seed the configuration dialog.
        WvaConfigDialog wvaConfigDialog = WvaConfigDialog.newInstance(scanResult.getContents());

        wvaConfigDialog.setListener(new WvaConfigDialog.WvaConfigListener() {
            @Override
            public void onConfigureRequested(
                    DialogFragment dialog,
                    String deviceName,
                    PairingMode pairingMode,
                    String deviceId,
                    String pin,
                    String adminPassword,
                    String serial,
                    String model) {

                // PIN_MODE maps to the PIN label, and any other pairing mode is stored as the
                // push-button label.
                String strPairingMode = (pairingMode == PairingMode.PIN_MODE) ?
                        context.getResources().getString(StringResources.wifi_direct_pin_mode) :
                        context.getResources().getString(StringResources.wifi_direct_push_button_mode);

                asset.setEldDeviceNameText(deviceName)
                        .setEldConnectionTypeText(strPairingMode)
                        .setEldMacAddressText(deviceId)
                        .setEldPinText(pin)
                        .setEldPasswordText(adminPassword)
                        .setEldDeviceDescriptionText(serial)
                        .setEldDeviceManufacturerText(model);

                // The values are persisted before the peer search dialog is given the asset.
                assetManager.updateAsset(asset);

                WifiDirectPeerDialog wifiDirectPeerDialog = WifiDirectPeerDialog.newInstance(asset);
                // Shown through the config dialog's own FragmentManager rather than the shared
                // field.
                wifiDirectPeerDialog.show(dialog.getFragmentManager(), "VbusWifiP2pDeviceScanDialog");
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                selectDeviceType(context, asset);
            }

            @Override
            public void onRescanRequested(DialogFragment dialog) {
                // Rescan re-runs the type dispatch; with the type still DIGI_WVA this reopens the
                // QR scan and clears the running flag again.
                connectByDeviceType(context, asset);
            }
        });

        wvaConfigDialog.show(scanDialog.getFragmentManager(), "ConfigureDigiDeviceDialog");
    }

    public void startVbusService(IAsset asset, boolean startEld) {

        // The odometer setting only changes the logged message; both branches start the service
        // the same way.
        if (asset.isUseGpsOdometer()) {
            FileLogger.logEvent(LOG_TAG, "Is vehicle was set to manually calculate odometer km--------------");
        } else {
            FileLogger.logEvent(LOG_TAG, "start vbus service normally--------------");
        }

        vbusServiceManager.startVbusService(asset, true, startEld);
    }
}
