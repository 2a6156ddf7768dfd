/*
 * Receives vehicle bus readings from a Bluetooth LE device and turns them into VbusData updates.
 * On connect, the GATT callback starts service discovery and schedules one retry after three
 * minutes in case discovery has not succeeded. A successful discovery enables notifications on
 * characteristics with matching property values. Each notification loses its first byte and is
 * posted to the shared handler, where appendData gathers chunks into messages, parseData copies
 * their comma fields into the current VbusData, and processData then runs. A disconnect posts an
 * error asking for a reset, and stop cancels pending discovery retries before the base class shuts
 * down.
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
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.exception.EmptyVtException;
import com.solnonia.vtlib.logging.DebugLogWriter;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;
import io.reactivex.Observer;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

class BleVbusConnection extends BaseVbusConnection {

    private static final String TAG = "p";

    /**
     * Set by onServicesDiscovered to the last characteristic whose properties match;
     * onCharacteristicChanged ignores every other characteristic, so no data is accepted before a
     * successful discovery.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Holds the chunks of the message being assembled; it is only changed on the shared handler
     * thread, and it is replaced whenever a chunk starting with "Data" arrives.
     */
    private StringBuilder messageBuffer = new StringBuilder();

    /**
     * Zero makes the first parsed message pass the interval check, so it is always written to the
     * debug log.
     */
    private long lastLogTime = 0L;
    private long logIntervalMs = 60_000L; // 60秒记录一次日志

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                // Discovery starts at once and one delayed check is queued on gattHandler; after
                // discoveryDelay it calls discoverServices again only if no successful
                // onServicesDiscovered has set servicesDiscovered.
                case BluetoothProfile.STATE_CONNECTED:
                    if (gatt != null) {
                        Log.i("gattCallback", "Bluetooth LE Connected");

                        // 连接成功后，立即尝试发现服务
                        gatt.discoverServices();

                        // 启动重试任务：如果没发现服务，延迟后自动重试
                        gattHandler.postDelayed(() -> {
                            if (servicesDiscovered) {
                                gattHandler.removeMessages(0); // 如果已经发现了，移除重试任务
                            } else {
                                gatt.discoverServices(); // 否则再次尝试发现服务
                            }
                        }, discoveryDelay.getMillis());
                    }
                    break;
                // The error is posted to the shared handler so notifyError runs on the same thread
                // as data processing, and the true argument asks for the connection to be reset.
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (getPreferences().isDebugLogging()) {
                        FileLogger.logMessage(TAG, "gattCallback Bluetooth LE Disconnected");
                    }
                    getHandler().post(() -> {
                        String errorMessage = String.format("Request time out. %s connection will be reset.", getVehicleKey());
                        getVbusDataSource().notifyError(errorMessage, true);
                    });
                    break;
                // Any other state is only logged and changes nothing.
                default:
                    Log.e(TAG, "gattCallback Bluetooth LE unknown connection status");
                    if (getPreferences().isDebugLogging()) {
                        FileLogger.logMessage(TAG, "gattCallback Bluetooth LE unknown connection status");
                    }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Set before the scan so the pending retry skips rediscovery. A failed discovery
            // leaves it unset so the retry still runs.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            servicesDiscovered = true;
            for (BluetoothGattService gattService : gatt.getServices()) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    // Matches the exact property value, so a characteristic with any further
                    // property bit set is skipped.
                    if (gattCharacteristic.getProperties() == 24 || gattCharacteristic.getProperties() == 28) {
                        notifyCharacteristic = gattCharacteristic;
                        // Notification is enabled once per descriptor, and each descriptor is
                        // written the enable-notification value; a rejected write is retried once
                        // immediately and the second result is ignored.
                        for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
                            gatt.setCharacteristicNotification(gattCharacteristic, true);
                            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            if (!gatt.writeDescriptor(gattDescriptor)) {
                                gatt.writeDescriptor(gattDescriptor);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (notifyCharacteristic != null && notifyCharacteristic == characteristic) {
                byte[] valueArray = characteristic.getValue();
                // 去掉第一个字节
                valueArray = Arrays.copyOfRange(valueArray, 1, valueArray.length);
                // Decodes with the platform default charset; parsing is posted to the shared
                // handler so messageBuffer is only changed on that thread.
                String data = new String(valueArray);
                getHandler().post(() -> onDataReceived(data));
            }
        }
    };

    /**
     * Bound to the looper of the thread that builds this object; it carries only the discovery
     * retry and is nulled by stop.
     */
    private Handler gattHandler = new Handler();
    /**
     * Set only by a successful onServicesDiscovered and never reset in this class, so after a
     * reconnect the pending retry skips rediscovery.
     */
    private boolean servicesDiscovered = false;
    /**
     * Delay before the single discovery retry queued on each connect.
     */
    private static final Duration discoveryDelay = Duration.standardMinutes(3);

    BleVbusConnection(Context context, AppPreferences appPreferences, IUserSession userSession,
                      Handler handler, IAsset asset, String vehicleKey, BluetoothDevice bluetoothDevice,
                      Observer<VbusData> vbusDataReceivedObserver, ConnectionListener connectionListener) {
        super(context, appPreferences, userSession,
                handler, asset, vehicleKey,
                bluetoothDevice, vbusDataReceivedObserver, connectionListener);
    }

    /**
     * Returns the one callback instance created with this object, so all GATT events reach the
     * handlers above.
     */
    @Override
    protected BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * Runs for every notification chunk. The chunk is buffered, which parses the previous message
     * if this chunk starts a new one. processData then runs on currentVbusData even when nothing
     * was parsed, and its result replaces currentVbusData. An EmptyVtException is only logged.
     */
    private void onDataReceived(String data) {
        try {
            appendData(currentVbusData, data);
            currentVbusData = processData(currentVbusData);
        } catch (final EmptyVtException e) {
            Log.e(TAG, "Data could not be broadcast", e);
            if (getPreferences().isDebugLogging()) {
                FileLogger.logException(e);
            }
        }
    }

    /**
     * A chunk beginning with "Data" starts a message, so the buffered text is parsed and the
     * buffer restarts with this chunk; other chunks are appended. A message is therefore parsed
     * only when the next one begins. With chunks "DataA", "B", "DataC", the text "DataAB" is
     * parsed on the third chunk. On the first "Data" chunk the buffer is empty and parseData
     * returns at once.
     */
    private void appendData(VbusData vbusData, String data) {
        if (data.startsWith("Data")) {
            parseData(vbusData, messageBuffer.toString());
            messageBuffer = new StringBuilder(data);
        } else {
            messageBuffer.append(data);
        }
    }

    /**
     * 核心数据解析逻辑
     */
    private void parseData(VbusData vbusData, String orgData) {
        if (orgData.isEmpty()) return;
        String data = orgData;

        // Removes every CRLF pair so chunk boundaries don't leave line breaks inside fields; a
        // lone CR or LF stays.
        data = data.replaceAll("\r\n", "");
        // Drops the first 6 characters before splitting on commas. A message shorter than 6
        // characters yields no fields.
        String[] fields = data.length() >= 6 ? data.substring(6).split(",") : new String[0];

        // At least 13 fields are needed for indexes 0 to 12. String.split drops trailing empty
        // strings, so a message ending in empty fields counts fewer. With 12 fields only the error
        // below is logged and vbusData is untouched.
        if (fields.length >= 13) {
            int i = 0;
            String isOn = fields[i++];
            final String vin = fields[i++];
            final String rpm = fields[i++];
            final String speed = fields[i++];
            final String odometer = fields[i++];
            final String tripDistance = fields[i++];
            String engHours = fields[i++];
            String tripHours = fields[i++];
            String voltage = fields[i++];
            i++; // field[9] 未使用
            String latLonTimestamp = fields[i++];
            String latitude = fields[i++];
            String longitude = fields[i++];
            // Index 19, present only with 20 or more fields.
            final String firmwareVersion = fields.length >= 20 ? fields[19] : null;

            String gpsSpeed = null;
            String courseDeg = null;
            String numsats = null;
            String altitudeM = null;
            String dop = null;
            String sequenceNum = null;
            String firmwareVersionField = null;
            String oldestSequenceId = null;
            String newestSequenceId = null;
            String usedSpace = null;
            String freeSpace = null;

            // Indexes 13 to 19 are read only with 20 or more fields, so a message with 13 to 19
            // fields leaves them all null; index 19 ends up in both firmwareVersion and
            // firmwareVersionField.
            if (fields.length >= 20) {
                gpsSpeed = fields[i++];
                courseDeg = fields[i++];
                numsats = fields[i++];
                altitudeM = fields[i++];
                dop = fields[i++];
                sequenceNum = fields[i++];
                firmwareVersionField = fields[i++];
            }
            // With 20 to 23 fields this block is skipped; only 24 or more fields fill indexes 20
            // to 23.
            if (fields.length >= 24) {
                // field 20-23
                oldestSequenceId = fields[i++];
                newestSequenceId = fields[i++];
                usedSpace = fields[i++];
                freeSpace = fields[i++];
            }

            // The phone's current time, not any device time, is shared by the message and every
            // per-value timestamp set below.
            final DateTime timestamp = DateTime.now();
            vbusData.setTimestamp(timestamp);

            // The summary is only written to the debug log; isOn, tripDistance, tripHours, voltage
            // and the GPS and storage fields are never copied into vbusData.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("isOn: " + isOn + " ;  ");
            stringBuilder.append("vin: " + vin + " ;  ");
            stringBuilder.append("rpm: " + rpm + " ;  ");
            stringBuilder.append("speed: " + speed + " ;  ");
            stringBuilder.append("odometer: " + odometer + " ;  ");
            stringBuilder.append("tripDistance: " + tripDistance + " ;  ");
            stringBuilder.append("engHours: " + engHours + " ");
            stringBuilder.append("tripHours: " + tripHours + " ;  ");
            stringBuilder.append("voltage\uff1a " + voltage + " ;  ");
            stringBuilder.append("latLonTimestamp: " + latLonTimestamp + " ;  ");
            stringBuilder.append("latitude: " + latitude + " ;  ");
            stringBuilder.append("longitude: " + longitude + " ;  ");

            if (fields.length >= 20) {
                stringBuilder.append("gpsSpeed: " + gpsSpeed + " ;  ");
                stringBuilder.append("courseDeg: " + courseDeg + " ;  ");
                stringBuilder.append("numsats: " + numsats + " ;  ");
                stringBuilder.append("altitudeM: " + altitudeM + " ;  ");
                stringBuilder.append("dop: " + dop + " ");
                stringBuilder.append("sequenceNum: " + sequenceNum + " ;  ");
                stringBuilder.append("firmwareVersion: " + firmwareVersionField + " ;  ");
            }
            if (fields.length >= 24) {
                stringBuilder.append("oldestSequenceId: " + oldestSequenceId + " ;  ");
                stringBuilder.append("newestSequenceId: " + newestSequenceId + " ;  ");
                stringBuilder.append("usedSpace: " + usedSpace + " ;  ");
                stringBuilder.append("freeSpace: " + freeSpace + " ;  ");
            }

            // 只在 60秒间隔 时才输出本地日志
            if (System.currentTimeMillis() - lastLogTime > logIntervalMs) {
                DebugLogWriter.writeIosLog(data);
                DebugLogWriter.writeIosLog(stringBuilder.toString());

                lastLogTime = System.currentTimeMillis();
            }

            // A VIN of any other length or an empty one skips the setter, so no other value is
            // stored as the VIN.
            try {
                // 只接受17位的VIN
                if (!TextUtils.isEmpty(vin) && vin.length() == 17) {
                    vbusData.setVin(vin);
                }
            } catch (Exception e) {
                Log.e(TAG, "Bad VIN Data: ");
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logMessage(TAG, "Bad VIN Data: ");
                }
            }

            // Each value is parsed in its own try block, so a bad field skips only its own setters
            // and logs its raw text while the other fields are still applied.
            try {
                double rpmDouble = Double.parseDouble(rpm);
                vbusData.setEngineSpeedRpm(rpmDouble);
                vbusData.setEngineSpeedRpmTimestamp(timestamp);
            } catch (Exception e) {
                String errorMessage = "Bad RPM Data: " + rpm;
                Log.e(TAG, errorMessage);
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logMessage(TAG, errorMessage);
                }
            }

            try {
                double speedDouble = Double.parseDouble(speed);
                vbusData.setVehicleSpeedKph(speedDouble);
                vbusData.setVehicleSpeedKphTimestamp(timestamp);
            } catch (Exception e) {
                String errorMessage = "Bad Speed Data: " + speed;
                Log.e(TAG, errorMessage);
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logMessage(TAG, errorMessage);
                }
            }

            try {
                // Keeps only the first two dot-separated parts, so "1234.5.6" becomes 1234.5. A
                // value without a dot is parsed whole.
                String[] engHoursSplit = engHours.split("\\.");
                engHours = engHoursSplit.length > 1 ? engHoursSplit[0] + "." + engHoursSplit[1] : engHoursSplit[0];
                double engHoursDouble = Double.parseDouble(engHours);
                vbusData.setEngineTotalHours(engHoursDouble);
                vbusData.setEngineTotalHoursTimestamp(timestamp);
            } catch (Exception e) {
                String errorMessage = "Bad Eng Hours Data: " + engHours;
                Log.e(TAG, errorMessage);
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logMessage(TAG, errorMessage);
                }
            }

            try {
                double odometerDouble = Double.parseDouble(odometer);
                vbusData.setOdometerKm(odometerDouble);
                vbusData.setOdometerKmTimestamp(timestamp);
            } catch (Exception e) {
                String errorMessage = "Bad Odometer Data: " + odometer;
                Log.e(TAG, errorMessage);
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logMessage(TAG, errorMessage);
                }
            }

            // Latitude and longitude are set before the time is parsed. A malformed time, with
            // fewer than three colon parts or a non-numeric part, still leaves the new position
            // set but writes no latlon timestamp, and the error is reported as bad latitude.
            try {
                Double latitudeDouble = Double.parseDouble(latitude);
                Double longitudeDouble = Double.parseDouble(longitude);
                vbusData.setLatitude(latitudeDouble);
                vbusData.setLongitude(longitudeDouble);

                // 使用当前日期，时分秒取自设备时间戳，按 UTC 解释
                String[] latlonTimes = latLonTimestamp.split(":");
                // Example: "13:05:09" gives today's local date at 13:05:09 with the current
                // milliseconds. withZoneRetainFields then keeps those fields and relabels them as
                // UTC instead of converting the instant.
                DateTime currentDateTime = DateTime.now();
                DateTime latlonTimestampDateTime = currentDateTime
                        .withHourOfDay(Integer.parseInt(latlonTimes[0]))
                        .withMinuteOfHour(Integer.parseInt(latlonTimes[1]))
                        .withSecondOfMinute(Integer.parseInt(latlonTimes[2]))
                        .withZoneRetainFields(DateTimeZone.UTC);
                vbusData.setLatlonTimestamp(latlonTimestampDateTime);
            } catch (Exception e) {
                String errorMessage = "Bad Latitude Data: " + latitude;
                Log.e(TAG, errorMessage);
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logMessage(TAG, errorMessage);
                }
            }

            // firmwareVersion is null with fewer than 20 fields, so shorter messages never call
            // the setter.
            try {
                if (firmwareVersion != null) {
                    vbusData.setFirmwareVersion(firmwareVersion);
                }
            } catch (Exception e) {
                String errorMessage = "Bad Firmware Version: " + firmwareVersion;
                Log.e(TAG, errorMessage);
                if (getPreferences().isDebugLogging()) {
                    FileLogger.logMessage(TAG, errorMessage);
                }
            }

        } else {
            String errorMessage = "Bad Data: not enough fields: " + fields.length;
            Log.e(TAG, errorMessage);
            if (getPreferences().isDebugLogging()) {
                FileLogger.logMessage(TAG, errorMessage);
            }
        }
    }

    /**
     * Removes every pending callback from gattHandler, including the discovery retry, before the
     * base class stops; nulling it makes a second stop skip this step.
     */
    @Override
    public void stop() {
        if (gattHandler != null) {
            gattHandler.removeCallbacksAndMessages(null);
            gattHandler = null;
        }
        super.stop();
    }
}
