/*
 * Reads vehicle data that a Bluetooth LE device streams as text notifications, and turns it into
 * VbusData updates. On connect the GATT callback starts service discovery and schedules one retry
 * after SCAN_PERIOD. Discovery enables notifications on the notify characteristic and keeps the
 * credit characteristic; the descriptor write then grants the device 100 credits. Each
 * notification spends a credit, refills them when fewer than 10 remain, drops a three-byte prefix
 * and posts the text to the base handler. There handleData joins fragments into CRLF-terminated
 * lines and parseMessage applies their key:value fields to currentVbusData.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observer;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.text.Charsets;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class ValdeLinBleDataReader extends BaseVbusConnection {

    /**
     * Delay before checking whether service discovery has finished, and retrying it once if not.
     */
    private final Duration SCAN_PERIOD = Duration.standardMinutes(3);
    private final String TAG = "CalAmp4230BleDataReader";

    /**
     * Set by onServicesDiscovered, whatever its status, and read by the delayed check to decide
     * whether to call discoverServices again.
     */
    private boolean servicesDiscovered;
    /**
     * Holds text received after the last CRLF, so a line split over several notifications is put
     * back together before parsing.
     */
    private StringBuilder messageBuilder = new StringBuilder();
    /**
     * Characteristic that receives the one-byte credit grant written by sendCredits.
     */
    private UUID creditUuid = UUID.fromString("F3B3DC02-0451-1126-4029-BAB249EA4311");
    /**
     * Characteristic whose notifications carry the data text.
     */
    private UUID notifyUuid = UUID.fromString("F3B3DC01-0451-1126-4029-BAB249EA4311");
    /**
     * Notifications the device may still send before it needs more credits: set to 100 when a
     * grant write is accepted, and reduced by one per notification.
     */
    private int credits;
    /**
     * Found in onServicesDiscovered; sendCredits needs it to be set before the first
     * descriptor-write callback arrives.
     */
    private BluetoothGattCharacteristic creditCharacteristic;

    private final BluetoothGattCallback gattCallback;

    public ValdeLinBleDataReader(Context appContext, AppPreferences devicePreferences, IUserSession userSession, final Handler workerHandler, IAsset selectedVehicle, String managerName, BluetoothDevice btDevice, Observer<VbusData> vbusDataObserver, ConnectionListener errorHandler) {
        super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, btDevice, vbusDataObserver, errorHandler);

        // One callback instance serves the whole connection and shares the credit and buffer
        // fields above.
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                Log.i("onConnectionStateChange", "Status: " + status);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        if (gatt != null) {
                            gatt.discoverServices();

                            // If discovery has not completed after SCAN_PERIOD, it is requested
                            // once more; otherwise pending messages with code 0 are removed from
                            // the worker handler.
                            workerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (servicesDiscovered) {
                                        workerHandler.removeMessages(0);
                                    } else {
                                        gatt.discoverServices();
                                    }
                                }
                            }, SCAN_PERIOD.getMillis());
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (getPreferences().isDebugLogging()) {
                            FileLogger.logMessage(TAG, "gattCallback Bluetooth LE Disconnected");
                        }

                        // A disconnect is reported as an error with the reset flag set, posted to
                        // the base handler rather than raised on the Bluetooth callback thread.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                String message = String.format("Request time out. %s connection will be reset.", getVehicleKey());
                                getVbusDataSource().notifyError(message, true);
                            }
                        });
                        break;
                    // Connecting and disconnecting states land here and are only logged.
                    default:
                        Log.e(TAG, "gattCallback Bluetooth LE unknown connection status");
                        if (getPreferences().isDebugLogging()) {
                            FileLogger.logMessage(TAG, "gattCallback Bluetooth LE unknown connection status");
                        }
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                servicesDiscovered = true;

                List<BluetoothGattService> services = gatt.getServices();

                // Every characteristic of every service is checked, so the two UUIDs are found
                // whichever service holds them.
                for (BluetoothGattService service : services) {
                    for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                        if (gattCharacteristic.getUuid().equals(creditUuid)) {
                            creditCharacteristic = gattCharacteristic;
                        } else if (gattCharacteristic.getUuid().equals(notifyUuid)) {
                            // Enabling notification locally is not enough; the device sends
                            // notifications only after the standard Client Characteristic
                            // Configuration descriptor (0x2902) is written with the enable value.
                            gatt.setCharacteristicNotification(gattCharacteristic, true);

                            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                // A failed grant is only logged; credits was already set to 100 when the write
                // request was accepted.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "Failed to write credits");
                    if (getPreferences().isDebugLogging()) {
                        FileLogger.logMessage(TAG, "Failed to write credits");
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "Callback: Error writing GATT Descriptor: " + status);
                    if (getPreferences().isDebugLogging()) {
                        FileLogger.logMessage(TAG, "Callback: Error writing GATT Descriptor: " + status);
                    }
                }

                // The first credit grant is sent here, even if the descriptor write failed,
                // because the device waits for credits before sending data.
                sendCredits();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Starting from 100, the 91st notification brings credits to 9, which triggers a
                // new grant of 100.
                credits--;

                if (credits < 10) {
                    sendCredits();
                }

                byte[] value = characteristic.getValue();
                // The first three bytes are not part of the text; a value shorter than three bytes
                // makes copyOfRange throw.
                byte[] withoutSeqNo = Arrays.copyOfRange(value, 3, value.length);
                final String data = new String(withoutSeqNo, Charsets.UTF_8);

                // Parsing runs on the base handler, so messageBuilder and currentVbusData are only
                // touched from that thread.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        handleData(data);
                    }
                });
            }

            // Grants the device another 100 notification credits
            private void sendCredits() {
                creditCharacteristic.setValue(new byte[]{(byte) 100});
                // The count is reset only if the write request was accepted; a rejected request
                // leaves credits where it was.
                if (bluetoothGatt.writeCharacteristic(creditCharacteristic)) {
                    credits = 100;
                }
            }
        };
    }

    @Override
    protected BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * With buffer "[x" and data "a]\r\n[b]\r\n[c", the split gives ["a]", "[b]", "[c"]: "[xa]" and
     * "[b]" are parsed, and "[c" becomes the new buffer. Data ending in CRLF leaves an empty last
     * element, which clears the buffer.
     */
    private void handleData(String data) {
        if (kotlin.text.StringsKt.contains(data, "\r\n", false)) {
            List<String> dataArray = kotlin.text.StringsKt.split(data, new String[]{"\r\n"}, false, 0);
            messageBuilder.append(dataArray.get(0));
            String message = messageBuilder.toString();
            parseMessage(message);
            for (int i = 1; i < dataArray.size() - 1; i++) {
                parseMessage(dataArray.get(i));
            }
            messageBuilder = new StringBuilder().append(dataArray.get(dataArray.size() - 1));
        } else {
            messageBuilder.append(data);
        }
    }

    private void parseMessage(String str) {
        // Lines without both brackets, such as a line that began before the first notification,
        // are dropped without being logged.
        if (!kotlin.text.StringsKt.startsWith(str, '[', false)) {
            return;
        }

        if (!kotlin.text.StringsKt.endsWith(str, ']', false)) {
            return;
        }

        // trim removes every leading and trailing bracket character, not just one of each.
        String substring = kotlin.text.StringsKt.trim(str, '[', ']');
        List<String> msgSplitArray = kotlin.text.StringsKt.split(substring, new String[]{";"}, false, 0);

        for (String msg : msgSplitArray) {
            try {
                // A field without a colon makes get(1) throw; the catch logs it and moves on to
                // the next field, and unknown keys are ignored.
                List<String> msgArray = kotlin.text.StringsKt.split(msg, new String[]{":"}, false, 0);
                String msgValue = msgArray.get(1);

                switch (msgArray.get(0)) {
                    case "VIN":
                        currentVbusData.setVin(msgValue);
                        break;
                    case "VS":
                        currentVbusData.setVehicleSpeedKph(parseSpeed(msgValue));
                        currentVbusData.setVehicleSpeedKphTimestamp(DateTime.now());
                        break;
                    case "ES":
                        currentVbusData.setEngineSpeedRpm(parseTenths(msgValue));
                        currentVbusData.setEngineSpeedRpmTimestamp(DateTime.now());
                        break;
                    case "OD":
                        currentVbusData.setOdometerKm(parseThousandths(msgValue));
                        currentVbusData.setOdometerKmTimestamp(DateTime.now());
                        break;
                    case "LA":
                        currentVbusData.setLatitude(parseCoordinate(msgValue));
                        currentVbusData.setLatlonTimestamp(DateTime.now());
                        break;
                    case "LO":
                        currentVbusData.setLongitude(parseCoordinate(msgValue));
                        currentVbusData.setLatlonTimestamp(DateTime.now());
                        break;
                    case "EH":
                        currentVbusData.setEngineTotalHours(parseScaledValue(msgValue));
                        currentVbusData.setEngineTotalHoursTimestamp(DateTime.now());
                        break;
                    case "T":
                        currentVbusData.setTimestamp(parseDateTime(msgValue));
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing valdelin data: " + msg);
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logException(e);
                }
            }
        }

        // processData runs once for each bracketed line, even if none of its fields parsed, and
        // its result replaces currentVbusData.
        currentVbusData = processData(currentVbusData);
    }

    /**
     * For example "200" gives 10.0.
     */
    private double parseScaledValue(String s) {
        return (Double.valueOf(s)) / 20.0;
    }

    // Values beyond +/-180 are reported in units of 1e-7 degrees
    private Double parseCoordinate(String s) {
        double dVal = Double.valueOf(s);
        // Zero yields null instead of a coordinate.
        if (dVal == 0.0) {
            return null;
        }

        // "473000000" exceeds 180, so it becomes 47.3; "47.3" is returned unchanged.
        if (Math.abs(dVal) > 180) {
            return dVal / 1e7;
        }

        return dVal;
    }

    /**
     * For example "12345" gives 12.345.
     */
    private double parseThousandths(String s) {
        return (Double.valueOf(s)) / 1e3;
    }

    /**
     * Multiplying by 3600 and dividing by 100000 converts centimetres per second to kilometres per
     * hour, so "2778" gives about 100.0.
     */
    private double parseSpeed(String s) {
        return ((Double.valueOf(s)) * 3600) / 100000.0;
    }

    /**
     * For example "8000" gives 800.0.
     */
    private double parseTenths(String s) {
        return Double.valueOf(s) / 10.0;
    }

    /**
     * Text that is not an ISO 8601 date-time throws, which parseMessage catches and logs.
     */
    private DateTime parseDateTime(String s) {
        return DateTime.parse(s);
    }
}
