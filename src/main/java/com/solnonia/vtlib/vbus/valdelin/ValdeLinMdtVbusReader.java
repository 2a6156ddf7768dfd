package com.solnonia.vtlib.vbus.valdelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.valdelin.mdt.cmfapi.CmfAppMsg;
import com.valdelin.mdt.cmfapi.CmfLmuEvent;
import com.crashlytics.android.Crashlytics;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.exception.InvalidVbusDataException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.joda.time.DateTime;

public class ValdeLinMdtVbusReader extends AbstractVbusDataProcessor {
    private static final String TAG = "g";

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            getHandler().post(() -> {
                Parcelable data = intent.getParcelableExtra("com.valdelin.mdt.cmf.extra.DATA_NAME");

                if (data instanceof CmfLmuEvent) {
                    if (reconnectTimer != null && !reconnectTimer.isDisposed()) {
                        reconnectTimer.dispose();
                    }

                    CmfLmuEvent cmfLmuEvent = (CmfLmuEvent) data;
                    currentVbusData = applyLmuEvent(cmfLmuEvent);
                    currentVbusData = processData(currentVbusData);
                } else if (data instanceof CmfAppMsg) {
                    CmfAppMsg msg = (CmfAppMsg) data;
                    String strData = new String(msg.getData());
                    currentVbusData = parseVin(currentVbusData, strData);
                }
            });
        }
    };

    private final int mdtOffset = getContext().getResources().getInteger(
            AppResources.Integers.vbus_valdelin_mdt7_offset);

    private Disposable reconnectTimer;

    ValdeLinMdtVbusReader(
            Context context,
            AppPreferences appPreferences,
            IUserSession userSession,
            Handler handler,
            IAsset asset,
            String vin,
            Observer<VbusData> vbusCallback,
            ConnectionListener connectionListener
    ) {
        super(context, appPreferences, userSession, handler, asset, vin, vbusCallback, connectionListener);
    }

    @Override
    public void start() {
        IntentFilter intentFilter = new IntentFilter("com.valdelin.mdt.cmf.action.RECEIVED_LMU_EVENT");
        intentFilter.addAction("com.valdelin.mdt.cmf.action.ACTION_RECEIVED_APP_MSG");
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void stop() {
        getHandler().removeCallbacksAndMessages(null);

        if (reconnectTimer != null && !reconnectTimer.isDisposed()) {
            reconnectTimer.dispose();
        }

        try {
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
        }
    }

    private VbusData applyLmuEvent(CmfLmuEvent accumData) {
        int[] values = accumData.getAccums();
        byte count = accumData.getAccumCount();
        DateTime dateTime = new DateTime(accumData.getUpdateTime() * 1000L);

        currentVbusData.setTimestamp(dateTime);

        try {
            currentVbusData.setLongitude(normalizeCoordinate(accumData.getLongitude()));
            currentVbusData.setLatitude(normalizeCoordinate(accumData.getLatitude()));
        } catch (InvalidVbusDataException e) {
            Log.e(TAG, "Invalid vbus coordinates");
            if (getPreferences().isFileLoggingEnabled()) {
                FileLogger.logMessage(TAG, "Invalid vbus coordinates");
            }
        }

        if (count <= mdtOffset) {
            return currentVbusData;
        }

        for (int i = 0; i < count - mdtOffset; i++) {
            switch (i) {
                case 0:
                    double kph = values[mdtOffset + i] * 3600.0d / 100000;
                    currentVbusData.setVehicleSpeedKph(kph);
                    break;
                case 1:
                    currentVbusData.setEngineSpeedRpm(values[mdtOffset + i] / 10.0);
                    break;
                case 2:
                    currentVbusData.setOdometerKm(values[mdtOffset + i] / 1000.0d);
                    break;
                case 3:
                    currentVbusData.setEngineTotalHours(values[mdtOffset + i] / 20.0d);
                    break;
                case 4:
                    currentVbusData.setFuelLevel(values[mdtOffset + i] / 100.0d);
                    break;
                case 6:
                    int gear = values[6 + mdtOffset] - 125;
                    currentVbusData.setTransCurrentGear(gear);
                    currentVbusData.setParkingBrake(gear == 1 ? 1 : 0);
                    break;
                case 7:
                    currentVbusData.setEngineCoolantTemperature(values[mdtOffset + i] / 16.0d);
                    break;
                case 8:
                    currentVbusData.setFuelEconomy(values[mdtOffset + i] / 1000.0d);
                    break;
                case 9:
                    currentVbusData.setBatteryVoltage(Double.valueOf(values[mdtOffset + i] / 1000.0d));
                    break;
                case 11:
                    currentVbusData.setTotalFuelUsed(values[mdtOffset + i] / 1000.0d);
                    break;
                case 12:
                    currentVbusData.setTotalFuelUsed(values[mdtOffset + i] / 1000.0d);
                    break;
            }
        }

        return currentVbusData;
    }

    private Double normalizeCoordinate(double coordinate) {
        if (coordinate == 0) {
            return null;
        } else if (Math.abs(coordinate) <= 180) {
            return coordinate;
        } else {
            return coordinate / 10000000.0d;
        }
    }

    private VbusData parseVin(VbusData vbusData, String message) {
        if (message.contains("VIN:")) {
            int vinStart = message.indexOf("VIN:") + 4;
            int vinEnd = message.indexOf("\u0000", vinStart);
            // the VIN may run to the end of the message without a terminator
            if (vinEnd < 0) {
                vinEnd = message.length();
            }
            String vin = message.substring(vinStart, vinEnd);

            if (vin.length() == 17) {
                vbusData.setVin(vin);
            }
        }

        return vbusData;
    }
}
