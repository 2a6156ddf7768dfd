/*
 * Produces simulated vehicle readings once a second and passes each one to processData, tagged
 * with the vehicle key as manager name. start creates an RxJava interval subscription on the
 * handler's looper, and stop disposes it. Generation only ends when stop follows start.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;
import com.solnonia.vtlib.vbus.utils.DefaultIntervals;
import com.solnonia.vtlib.vbus.utils.RandomVbusSimulator;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class PollingVbusConnection extends AbstractVbusDataProcessor {

    private RandomVbusSimulator simulator;
    private Disposable subscription;

    PollingVbusConnection(Context context,
                          AppPreferences appPreferences,
                          IUserSession userSession,
                          Handler backgroundWorkHandler,
                          IAsset asset,
                          String vehicleKey,
                          Observer<VbusData> vbusDataReceivedObserver,
                          ConnectionListener connectionListener) {

        super(context, appPreferences, userSession, backgroundWorkHandler, asset, vehicleKey, vbusDataReceivedObserver, connectionListener);
        // Source of every generated reading.
        simulator = new DefaultIntervals();
    }

    @Override
    public void start() {
        // 每秒生成一条数据并处理
        subscription = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.from(getHandler().getLooper()))
                .subscribe((Long t) -> processData(
                        simulator.createVbusData()
                                .setManagerName(getVehicleKey())
                ));
    }

    @Override
    public void stop() {
        // Null when start was never called; the disposed reference is kept afterwards.
        if (subscription != null) {
            subscription.dispose();
        }
    }
}
