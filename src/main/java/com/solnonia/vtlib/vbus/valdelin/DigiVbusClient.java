/*
 * Bridges a Digi WVA vehicle gateway, reached by IP address, into the shared VbusData stream.
 * start() opens the device event channel, sets the device clock, and subscribes to four vehicle
 * data fields. Samples stamped within the last 16 seconds flow through onValue, updateField and
 * applyField into currentVbusData and then through processData; older samples are held in a
 * time-ordered queue. Separate asynchronous chains read the VIN from the first ECU and arm an
 * active fault code alarm on CAN0. Every device callback runs off the UI thread, so writes to
 * currentVbusData are serialized on lock; stop() removes the channel and listeners.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.digi.wva.async.VehicleDataEvent;
import com.digi.wva.async.VehicleDataResponse;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.Duration;

class DigiVbusClient extends AbstractVbusDataProcessor {

    private static final String logTag = "i";

    private final static Duration timeout = Duration.standardSeconds(3);
    /**
     * Monitor guarding currentVbusData against concurrent device callbacks; applyField locks it
     * again inside updateField, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    /**
     * Orders queued values by their getTime() time, earliest first, so the head of pendingQueue is
     * always the oldest sample.
     */
    private Comparator<QueuedValue> timeComparator = (o1, o2) -> o1.value.getTime().compareTo(o2.value.getTime());
    /**
     * Thread-safe, unbounded priority queue whose initial capacity of 20 only sizes its first
     * allocation; the size cap is enforced by the listener in start().
     */
    private Queue<QueuedValue> pendingQueue = new PriorityBlockingQueue<>(20, timeComparator);
    private final com.digi.wva.WVA device;
    /**
     * First ECU name returned by fetchEcus; when the set has several entries, its iteration order
     * decides which one is used.
     */
    private String ecuId;
    private String can0EcuId;
    /**
     * Null until the VIN fetch succeeds; createVbusData reads it so that later VbusData objects
     * carry the VIN.
     */
    private String vin;

    private static class QueuedValue {
        final String name;
        final VehicleDataResponse value;

        QueuedValue(String name, VehicleDataResponse value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Only these four fields are subscribed to in start(); applyField also maps other keys and
     * stores any unknown key as a string field.
     */
    private static final List<String> vehicleDataFields;
    static {
        List<String> mList = new ArrayList<>();
        mList.add("EngineSpeed");
        mList.add("TotalDistance_HOS");
        mList.add("TotalEngineHours");
        mList.add("VehicleSpeed");
        vehicleDataFields = Collections.unmodifiableList(mList);
    }

    DigiVbusClient(Context appContext,
                   AppPreferences appPreferences,
                   IUserSession userSession,
                   Handler handler,
                   IAsset vehicle,
                   String vbusId,
                   InetAddress ipAddress,
                   io.reactivex.Observer<VbusData> dataObserver,
                   ConnectionListener connectionListener)
    {
        super(appContext, appPreferences, userSession, handler, vehicle, vbusId, dataObserver, connectionListener);
        device = new com.digi.wva.WVA(ipAddress.getHostAddress());
    }
    @Override
    public void start() {
        // On each failed attempt the listener asks the library to reconnect after 15000 ms,
        // passing the attempt count through.
        device.connectEventChannel(5000, new com.digi.wva.async.EventChannelStateListener() {
            @Override
            public void onFailedConnection(com.digi.wva.WVA client, int attempt) {
                super.onFailedConnection(client, attempt);
                reconnectAfter(client, 15000L, attempt);
            }
        });
        // Pushes the handset's current time to the device; the outcome is only logged.
        device.setTime(DateTime.now(), new com.digi.wva.async.WvaCallback<DateTime>() {

            @Override
            public void onResponse(Throwable throwable, DateTime dateTime) {
                if (throwable != null) {
                    Log.e(logTag, "Error setting Digi Device time.", throwable);
                } else {
                    Log.d(logTag, "Successfully set device time to: " + dateTime.toString());
                }
            }

            @Override
            public boolean runsOnUiThread() {
                return false;
            }

        });
        int updateRate = 2;
        // For each field, the subscription is requested and a listener registered; the loop
        // variable is captured by both callbacks to tag incoming values.
        for (String fieldName : vehicleDataFields) {
            device.subscribeToVehicleData(fieldName, updateRate, new com.digi.wva.async.WvaCallback<Void>() {
                @Override
                public void onResponse(Throwable error, Void response) {
                    if (error != null) {
                        Log.e(logTag, "Error subscribing to vehicle data field: " + fieldName, error);
                    } else {
                        Log.d(logTag, "=================== Subscribed to " + fieldName);
                    }
                }

                @Override
                public boolean runsOnUiThread() {
                    return false;
                }
            });

            device.setVehicleDataListener(fieldName, new com.digi.wva.async.VehicleDataListener() {
                @Override
                public void onEvent(VehicleDataEvent response) {
                    VehicleDataResponse value = response.getResponse();
                    // Events other than SUBSCRIPTION are ignored.
                    if (response.getType() == com.digi.wva.async.AbstractEvent.Type.SUBSCRIPTION) {
                        // A sample stamped 20 s ago gives time+16 s, still in the past, so it is
                        // queued; one stamped 5 s ago is applied at once through onValue.
                        if (value.getTime().plusSeconds(16).isBeforeNow()) {
                            // this is queueable
                            pendingQueue.add(new QueuedValue(fieldName, value));
                            Log.d(logTag, "Will be Queued: " + fieldName + ": " + value.getValue() + " , Time: " + value.getTime());
                            // Once the queue holds more than 38000 entries, poll removes the head,
                            // which under timeComparator is the oldest sample, so the newest ones
                            // are kept.
                            if (pendingQueue.size() > 38000) pendingQueue.poll();
                        } else {
                            // realtime
                            Log.d(logTag, "Realtime:" + fieldName + ": " + value.getValue() + " , Time: " + value.getTime());
                            onValue(fieldName, value);
                        }
                    }
                }

                @Override
                public boolean runsOnUiThread() {
                    return false;
                }
            });

        }

        // Fetches the ECU names and reads the VIN from the first one; an empty set or an error
        // leaves vin null.
        device.fetchEcus(new com.digi.wva.async.WvaCallback<Set<String>>() {
            @Override
            public void onResponse(Throwable error, Set<String> ecus) {
                if (error != null) {
                    Log.e(logTag, "Error fetching ECUs", error);
                } else {
                    if (ecus.size() > 0) {
                        ecuId = ecus.iterator().next();
                        fetchVin(ecuId);
                    }
                }
            }

            @Override
            public boolean runsOnUiThread() {
                return false;
            }
        });

        // The fault code alarm needs can0EcuId, so it is set up only after this lookup returns at
        // least one CAN0 ECU name.
        device.fetchFaultCodeEcuNames(com.digi.wva.async.FaultCodeCommon.Bus.CAN0, new com.digi.wva.async.WvaCallback<Set<String>>() {
            @Override
            public void onResponse(Throwable error, Set<String> ecus) {
                if (error != null) {
                    Log.e(logTag, "Error fetching ECUs", error);
                } else {
                    if (ecus.size() > 0) {
                        can0EcuId = ecus.iterator().next();
                        setUpFaultCodeAlarm();
                    }
                }
            }

            @Override
            public boolean runsOnUiThread() {
                return false;
            }
        });
    }

    @Override
    public void stop() {
        device.disconnectEventChannel();
        device.removeAllVehicleDataListeners();
        device.removeFaultCodeListener();
    }

    /**
     * Maps a device field name to its typed VbusData setter; the four timestamped fields use the
     * time of arrival, not the sample time.
     */
    private void applyField(VbusData data, String key, Double value) {
        synchronized (lock) {
            switch (key) {
                case "HiResTotalDistance":
                    // The value is divided by 1000, e.g. 123456.0 is stored as 123.456.
                    data.setHighResOdometerKm(value / 1000.0);
                    break;
                case "TotalDistance_HOS":
                    data.setOdometerKm(value);
                    data.setOdometerKmTimestamp(DateTime.now());
                    break;
                case "VehicleSpeed":
                    data.setVehicleSpeedKph(value);
                    data.setVehicleSpeedKphTimestamp(DateTime.now());
                    break;
                case "EngineSpeed":
                    data.setEngineSpeedRpm(value);
                    data.setEngineSpeedRpmTimestamp(DateTime.now());
                    break;
                case "EngineCoolantTemp":
                    data.setEngineCoolantTemperature(value);
                    break;
                case "FuelEconomy":
                    data.setFuelEconomy(value);
                    break;
                case "FuelLevel":
                    data.setFuelLevel(value);
                    break;
                case "TotalFuelUsed":
                    data.setTotalFuelUsed(value);
                    break;
                case "TransCurrentGear":
                    // Unboxes and truncates toward zero, so 3.7 becomes gear 3.
                    data.setTransCurrentGear((int) (double) value);
                    break;
                case "ParkingBrake":
                    data.setParkingBrake((int) (double) value);
                    break;
                case "SeatBelt": // 1=ON ( belt is in) 0=OFF ( belt is out)
                    // Only exactly 1.0 counts as belted; 0.5 or 2.0 give false.
                    data.setSeatBelt(value == 1.0);
                    break;
                case "IgnitionSwitchStatus": // 1=ON 0=OFF
                    // Any nonzero value means on, e.g. 2.0 gives true.
                    data.setIgnition(value != 0.0);
                    break;
                case "BatteryPotential":
                    data.setBatteryVoltage(value);
                    break;
                case "PTOStatus": // 1=ON 0=OFF
                    data.setPtoStatus(value != 0.0);
                    break;
                case "TripDistance":
                    data.setTripOdometerKm(value);
                    break;
                case "EngineOilPressure":
                    data.setEngineOilPressure(value);
                    break;
                case "FuelRate":
                    data.setFuelRate(value);
                    break;
                case "TotalEngineHours":
                    data.setEngineTotalHours(value);
                    data.setEngineTotalHoursTimestamp(DateTime.now());
                    break;
                case "Throttle":
                    data.setThrottle(value);
                    break;
                default:
                    Log.v(logTag, "adding fieldKey: " + key + " fieldVal: " + value);
                    // Unknown keys are kept as text, e.g. key "Foo" with 12.5 stores "12.5".
                    data.putField(key, value.toString());
            }
        }
    }

    /**
     * Reads the "VIN" element of the given ECU, then stores it both in the field and on
     * currentVbusData under lock.
     */
    private void fetchVin(String ecuId) {
        device.fetchEcuElementValue(ecuId, "VIN", new com.digi.wva.async.WvaCallback<String>() {
            @Override
            public void onResponse(Throwable error, String vin) {
                if (error != null) {
                    Log.e(logTag, "Error fetching VIN", error);
                } else {
                    DigiVbusClient.this.vin = vin;
                    Log.d(logTag, "Retrieved VIN-->" + vin + "<--");
                    synchronized (lock) {
                        currentVbusData.setVin(DigiVbusClient.this.vin);
                    }
                }
            }

            @Override
            public boolean runsOnUiThread() {
                return false;
            }
        });
    }

    /**
     * Must run after can0EcuId is set, because the alarm is created for that ECU.
     */
    private void setUpFaultCodeAlarm(){
        try {
            int count = 10;
            // Requests an alarm for ACTIVE fault codes on CAN0 with a count of 10; a JSONException
            // from building the request is logged and the listener is still installed.
            device.createFaultCodeAlarm(com.digi.wva.async.FaultCodeCommon.Bus.CAN0, com.digi.wva.async.FaultCodeCommon.FaultCodeType.ACTIVE, can0EcuId, count, new com.digi.wva.async.WvaCallback<Void>() {
                @Override
                public void onResponse(Throwable error, Void args) {
                    if (error != null) {
                        Log.e(logTag, "Error setting up fault code alarm", error);
                    }
                }
            });
        } catch (org.json.JSONException e) {
            Log.e(logTag, "", e);
        }

        device.setFaultCodeListener(new com.digi.wva.async.FaultCodeListener(){

            @Override
            public void onEvent(com.digi.wva.async.FaultCodeEvent event) {
                synchronized (lock) {
                    Log.d(logTag, "Fault Code -->" + event.getResponse().getValue() + "<--");
                    currentVbusData.setDtc(event.getResponse().getValue());
                    currentVbusData.setDtcTimestamp(DateTime.now());
                }
            }
        });
    }
    /**
     * Null readings are dropped here, so applyField never unboxes a null.
     */
    private void onValue(String name, VehicleDataResponse value) {
        Double val = value.getValue();
        if (val != null) {
            updateField(name, val);
        }
    }
    private void updateField(String fieldKey, Double fieldValue) {
        synchronized (lock) {
            // applyField mutates the current object, then processData's result replaces it; both
            // steps share one lock hold so no other callback sees a half-applied update.
            applyField(currentVbusData, fieldKey, fieldValue);
            currentVbusData = processData(currentVbusData);
        }
    }
    @Override
    protected VbusData createVbusData() {
        return super.createVbusData().setVin(vin);
    }

}
