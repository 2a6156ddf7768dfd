/*
 * While started, runs a repeating job that snapshots the foreground driver session and vehicle bus
 * data into a LogRecord and appends it through LogFileWriter.saveLogRecord to one file per asset
 * per day. Its inputs are sticky EventBus events for bus data and connection state, the session
 * manager for the session, asset status and phone GPS, and the asset repository. onStart arms the
 * timer and a receiver for system date and time changes, and a change posts a message that
 * restarts the timer. onStop tears both down, so the two calls go in pairs.
 */
package com.solnonia.vtlib.services.service_logs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceWatcher;
import com.solnonia.vtlib.util.LogReportUtils;
import com.solnonia.vtlib.util.logging.AppLogger;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class LogsCore extends PreferenceWatcher {
    private Timer timer;
    private Context context;
    private final TimeChangeReceiver timeChangeReceiver;
    /**
     * Static so that the static receiver can reach it; each new LogsCore replaces it, so
     * broadcasts reach only the most recently constructed instance.
     */
    private static TimeChangeHandler timeChangeHandler;

    static class TimeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DATE_CHANGED.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)) {
                if (timeChangeHandler != null) {
                    // Hands the reset to the handler instead of touching the timer here, so the
                    // restart runs on the looper thread the handler was created on.
                    timeChangeHandler.sendEmptyMessage(100);
                }
            }
        }

    }

    static class TimeChangeHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep a discarded LogsCore alive; once the
         * reference is cleared, the message does nothing.
         */
        WeakReference<LogsCore> owner;

        public TimeChangeHandler(LogsCore owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (owner.get() != null) {
                        // Cancelling before starting means a date or time change never leaves two
                        // timers running; the restart also runs a collection at once and starts
                        // the period again from the moment of the change.
                        owner.get().cancelTimer();
                        owner.get().startTimer();
                        AppLogger.logDebug("time changed,timer reset===");
                    }
                    break;
            }
        }
    }

    public LogsCore(Context context, Handler handler, IUserSession session,
                    AppPreferences appPreferences, SharedPreferences defaultSharedPreferences) {
        super(context, handler, session, appPreferences, defaultSharedPreferences);
        this.context = context;
        timeChangeHandler = new TimeChangeHandler(this);
        timeChangeReceiver = new TimeChangeReceiver();
    }

    /**
     * True when the sticky ConnectionStatusHolder event reports a connected status; the collection
     * task then takes its odometer from the bus data.
     */
    private boolean isLogsEnabled() {
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        cancelTimer();
        startTimer();
        registerTimeReceiver();
        AppLogger.logDebug("logsCore start===");
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelTimer();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so onStop relies on an earlier onStart.
        unregisterTimeReceiver();
        AppLogger.logDebug("logsCore stop===");
    }

    private void unregisterTimeReceiver() {
        context.unregisterReceiver(timeChangeReceiver);
    }

    private void registerTimeReceiver() {
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        context.registerReceiver(timeChangeReceiver, timeFilter);
    }

    private void startTimer() {
        this.timer = new Timer();
        // The first run happens at once (delay 0) and then every 60 × 3 × 1000 = 180000 ms, which
        // is three minutes; Timer runs the task on its own background thread.
        this.timer.schedule(new LogCollectionTask(), 0L, 60L * 3L * 1000L);
    }

    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * One collection pass; it returns without writing when there is no bus data, no foreground
     * session preferences, or no asset for the session's vehicle id.
     */
    class LogCollectionTask extends TimerTask {
        @Override
        public void run() {
            AppComponent appComponent = VtApplication.getInstance().getAppComponent();
            SessionManager sessionManager = appComponent.getSessionManager();
            IUserSession userSession = sessionManager.getForegroundSession();
            EventType eventType = null;
            IUserPreferences preferences = null;
            if (userSession != null) {
                preferences = userSession.getPreferences();
            }
            // Odometer sources in order: the last HOS duty's history sets a base value. When
            // connected, the bus replaces it, using the ECU odometer when above zero and otherwise
            // the bus odometer or 0. When not connected, a positive total from the asset status
            // replaces it. For example, connected with a null ECU value and a bus odometer of
            // 5000.0 gives 5000.0, whatever the history held.
            double odometerValue = 0;
            double engineHours = 0;
            if (userSession != null && userSession.getHosContainer() != null
                    && userSession.getHosContainer().getAlgorithm() != null
                    && userSession.getHosContainer().getAlgorithm().getLastHosDuty() != null) {
                IDriverHistory driverHistory = userSession.getHosContainer().getAlgorithm().getLastHosDuty().getHistory();
                if (driverHistory != null) {
                    odometerValue = driverHistory.getOdometerKm();
                }
            }
            VbusData data = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            if (isLogsEnabled()) {
                Double odo = data.getOdometerKm() == null ? 0 : data.getOdometerKm();
                Double ecuOdoKm = data.getEcuOdometerKM() == null ? 0 : data.getEcuOdometerKM();
                if (null != ecuOdoKm && ecuOdoKm > 0) {
                    odometerValue = LogReportUtils.calculateDistance(ecuOdoKm);
                } else {
                    odometerValue = odo;
                }

            } else if (preferences != null && preferences.getVehicleAssetId() != 0L) {
                AssetStatus assetStatus = sessionManager.getAssetStatus(preferences.getVehicleAssetId());
                if (assetStatus != null && assetStatus.getTotalOdometerKm() > 0) {
                    odometerValue = assetStatus.getTotalOdometerKm();
                }
            }
            if (userSession != null && userSession.getHosAlgorithm() != null
                    && userSession.getHosAlgorithm().getLastHosDuty() != null) {
                // Left null when there is no last HOS duty, and the record then prints null in its
                // event type slot.
                eventType = userSession.getHosAlgorithm().getLastHosDuty().getEventType();
            }
            if (null == data || null == preferences) {
                return;
            } else {
                long assetId = preferences.getVehicleAssetId();
                IAsset asset = appComponent.getAssetRepository().getAsset(assetId);
                if (null == asset) {
                    return;
                }
                // The asset's serverId becomes the file id, so records land in one file per asset
                // per day.
                long logId = asset.getServerId();
                String location = "";
                String phoneLoc = sessionManager.getMobileDeviceGps().getLatitude() + "," + sessionManager.getMobileDeviceGps().getLongitude();
                String dataLoc = data.getLatitude() + "," + data.getLongitude();
                // fall back to the phone's position when the vehicle reports none
                location = dataLoc;
                if (TextUtils.equals("0.0,0.0", dataLoc)) {
                    location = phoneLoc;
                }
                String timeZoneFromPoint = com.solnonia.vtlib.util.DeviceUtils.getTimeZone();
                String assetName = data.getVin();
                // A null or empty bus VIN falls back to the asset's VIN.
                if (TextUtils.isEmpty(assetName)) {//VIN
                    assetName = asset.getVin();
                }
                // Note, speed and altitude are not set here, so they are written as null, 0.0 and
                // 0.0; the record type is always 1 for these passes.
                com.solnonia.vtlib.services.service_logs.LogRecord record = new com.solnonia.vtlib.services.service_logs.LogRecord.LogRecordBuilder().withDriverId(preferences.getUserServerId())   //司机id
                        .withAssetName(assetName)  //车辆名称
                        .withLocation(location)  //经纬度
                        .withOdometer(odometerValue)//里程表读数
                        .withEngineHours(data.getVehicleSpeedKph() != null ? data.getVehicleSpeedKph() : engineHours)//引擎工作小时时间
                        .withTimestamp(DateTime.now())//日记时间
                        .withZone(timeZoneFromPoint) //时区
                        .withEventType(eventType != null ? eventType.getLabel() : null)//驾车状态
                        .withRecordType(1) //类型1
                        .build();
                Log.i("apollo", "DataCollectionModel: " + record.toString() );
                // A failure, including a missing storage permission, shows only as false in the
                // log line below; nothing is retried until the next timer tick.
                boolean saveLogRecord = LogFileWriter.saveLogRecord(record, logId);
                Log.i("apollo", "IFTA logs save success: " + saveLogRecord);
            }
        }
    }

}
