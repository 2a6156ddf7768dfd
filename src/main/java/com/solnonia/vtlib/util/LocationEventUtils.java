/*
 * Records periodic location events for the logged-in driver and uploads them in batches. A start
 * call, guarded by the connection status sticky event, launches a three-minute timer. Each tick
 * builds an event from the vehicle bus data, the device GPS and the active asset, then stores it
 * through the event provider. Uploading reads every stored event for the account and packs them
 * into JSON batches of up to 100. Each batch is sent on an I/O thread, and a batch's time range is
 * deleted from storage once the server accepts it. The timer handle, an inserting flag and a
 * shared speed value are static, so all instances share them.
 */
package com.solnonia.vtlib.util;

import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.UpdateLocationEventDataModel;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.LocationEventDataModel;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.LocationEventProvider;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.services.gps.GpsFix;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class LocationEventUtils {
    private static final String TAG = "LocationEventUtils";

    //每多少分种写一次坐标
    private static final Duration insertInterval = Duration.standardMinutes(3);
    //事件上传最小间隔
    private static final Duration minUploadInterval = Duration.standardMinutes(2);

    /**
     * Handle of the running insert timer; non-null means a timer is active, and both start and
     * stop check it before acting.
     */
    private static io.reactivex.disposables.Disposable locationSubscription;
    /**
     * Set when a timer starts and cleared only by stopInsertingLocations, so further start calls
     * return early until a stop.
     */
    private static boolean isInserting = false;
    /**
     * Public and static so other code can set it; each built event reads it and then resets it to
     * 0, so a value written once goes into at most one event.
     */
    public static double speed = 0;

    private LocationEventProvider eventDao;
    private GpsLocationInfo mobileLocationProvider;
    private GpsLocation vbusLocationProvider;
    private IUserSession userSession;
    private AppPreferences preferences;
    private AssetManager assetRepository;


    /**
     * Holder-class singleton: the JVM creates INSTANCE on the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    private static class InstanceHolder {
        private final static LocationEventUtils INSTANCE = new LocationEventUtils();
    }

    public static LocationEventUtils getInstance() {
        return LocationEventUtils.InstanceHolder.INSTANCE;
    }

    /**
     * Pulls every collaborator from the application component, so VtApplication must be
     * initialised before the first instance; the session and location providers are fetched again
     * later, when events are started or built.
     */
    public LocationEventUtils(){
        eventDao = VtApplication.getInstance().getAppComponent().getLocationEventProvider();
        mobileLocationProvider = VtApplication.getInstance().getAppComponent().getAppState().getGpsLocationInfo();
        vbusLocationProvider = VtApplication.getInstance().getAppComponent().getAppState().getGpsLocation();
        assetRepository = VtApplication.getInstance().getAppComponent().getAssetManager();
        userSession = VtApplication.getInstance().getAppComponent().getAppState().getUserSession();
        preferences = VtApplication.getInstance().getAppComponent().getAppPreferences();
    }

    //开始插入数据
    public void startInsertingLocations(ConnectionStatus status, String remark) {

        // Guard order: a DISCONNECTED status stops any timer and returns; an existing timer or an
        // unconnected bus returns silently; only then is the session refreshed and the inserting
        // flag checked.
        if (isDisconnected()) {
            stopInsertingLocations("status is Disconnected");
            return;
        }

        if (null != locationSubscription){
            return;
        }

        if(!isBusActive()){
            return;
        }
        // Refetched so the events the timer builds use the current session rather than the one
        // captured in the constructor.
        userSession = VtApplication.getInstance().getAppComponent().getAppState().getUserSession();

        if (isInserting) {
            return;
        }

        isInserting = true;

        speed = 0;


        // Writes one event right away, because the interval's first tick only arrives after a full
        // three minutes.
        logLocationEvent("start insert location event==" + remark);

        //先清掉定时器
        if (null != locationSubscription){
            locationSubscription.dispose();
            locationSubscription = null;
        }

        // Ticks are delivered on the main thread, and each one inserts an event of type "ifta";
        // the timer runs until stopInsertingLocations disposes it.
        locationSubscription = io.reactivex.Observable.interval(insertInterval.getMillis(), TimeUnit.MILLISECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(tick -> insertLocationEvent("insert every three min", "ifta"));

    }

    /**
     * Both checks read the latest ConnectionStatusHolder sticky event on the default bus; a status
     * that is not connected and also not DISCONNECTED makes a start call return without stopping
     * anything.
     */
    private boolean isBusActive(){
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected();
    }

    private boolean isDisconnected() {
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus() == ConnectionStatus.DISCONNECTED;
    }

    //写入事件
    public void logLocationEvent(String remark){
        // Logs with an empty type and the same defaults as insertLocationEvent: live flag 1 and
        // direction -1.
        insertLocationEvent(remark, "");
    }

    public void insertLocationEvent(String remark, String type){
        insertLocationEventWithMode(remark, type, 1, -1);
    }

    /**
     * Builds, then stores; a null build (no bus data, no parking brake reading, or a parking brake
     * of 0) writes nothing. Speed is reset either way, so a value set before a skipped event is
     * discarded.
     */
    public void insertLocationEventWithMode(String note, String type, int isLive, int direction){
        if (null != eventDao){
            LocationEventDataModel data = buildLocationEvent(note, type, isLive, direction);
            speed = 0;
            if (null == data){
                return;
            }

            eventDao.insert2(data);
            // Success is judged by a positive local id on the model after insert2; nothing is
            // logged otherwise.
            if (data.getLocalId() > 0){
                Log.i(TAG, "insert location event successfully----"+note);
            }
        }
    }

    /**
     * Same flow as insertLocationEventWithMode, but the bus data comes from the caller instead of
     * the sticky event, with a fixed note, an empty type, live flag 1 and direction -1.
     */
    public void insertVbusLocationEvent(VbusData vbusData){
        if (null == eventDao){
            return;
        }

        LocationEventDataModel data = buildVbusLocationEvent("start insert location event==PacificTrackBleDataReader", "", 1, -1, vbusData);
        speed = 0;
        if (null == data){
            return;
        }

        eventDao.insert2(data);
        if (data.getLocalId() > 0){
            Log.i(TAG, "insert location event successfully----"+"start insert location event==PacificTrackBleDataReader");
        }
    }

    //停止插入数据
    private void stopInsertingLocations(String note) {
        //先清掉定时器
        if (null != locationSubscription){
            locationSubscription.dispose();
            locationSubscription = null;

            insertLocationEvent("stop getting location "+note, "ifta");
        }


        speed = 0;
        isInserting = false;
    }

    //上传数据
    public void uploadLocationEvents(EventUploader uploader) {
        // Throttle: if the last upload was 90 s ago, 90000 < 120000 and nothing is sent; at 150 s
        // the upload goes ahead. The timestamp is saved before any result arrives, but only when a
        // batch exists, so a failed send still delays the next try by two minutes.
        if ((System.currentTimeMillis() - AppSettings.getInstance().getLastLocationUploadTime()) < minUploadInterval.getMillis()) {
            return;
        }

        if (null == uploader){
            return;
        }

        ArrayList<UpdateLocationEventDataModel> dataArray = buildUploadBatches();
        if (dataArray.size() == 0)
        {
            return;
        }

        AppSettings.getInstance().setLastLocationUploadTime(System.currentTimeMillis());

        Log.i(TAG, "====dataArray.size() ===="+dataArray.size());

        if (dataArray.size() == 1){
            // a single batch holds every stored event, and only the events in its time range are deleted
            io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> uploader.sendLocationUpdate(
                    userSession.getAccount(),
                    dataArray.get(0))
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Boolean result) -> {
                    // Runs on the main thread after the I/O-thread send; stored events are removed
                    // only when the call returned true, and the empty error handler leaves failed
                    // events stored for the next upload.
                    if (result) {
                        boolean deleteResult = eventDao.deleteByEventTimeRange(dataArray.get(0).startLocationTime, dataArray.get(0).endLocationTime, preferences.getAccountId()) > 0;
                        Log.i(TAG, "====delete one  deleteResult=="+deleteResult);

                    }
                }, ex -> {
                });
        }
        else{
            // Each batch becomes its own request, so batches may finish in any order and one
            // failure doesn't stop deletion for the others.
            for (UpdateLocationEventDataModel data : dataArray){

                io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> uploader.sendLocationUpdate(
                            userSession.getAccount(),
                            data)
                    )
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((Boolean result) -> {
                            if (result) {
                                boolean deleteResult = eventDao.deleteByEventTimeRange(data.startLocationTime, data.endLocationTime, preferences.getAccountId()) > 0;

                                Log.i(TAG, "====delete a page  deleteResult=="+deleteResult);

                            }
                        }, ex -> {
                        });
            }
        }


    }

    /**
     * Returns null unless bus data is present with a non-zero parking brake reading. Otherwise it
     * refreshes the mobile provider and wraps the bus coordinates in a new GpsLocation. It then
     * fills the model with user and account from preferences, ELD mode, the current time, the
     * asset, a position, place names, speed and odometer.
     */
    private LocationEventDataModel buildVbusLocationEvent(String note, String type, int isLive, int direction, VbusData vbusData){

        Log.i("devlog", "===get mode and insert=="+note);

        if(null == vbusData){
            return null;
        }

        if (null != vbusData.getParkingBrake()){
            if (vbusData.getParkingBrake() == 0){
                return null;
            }

            mobileLocationProvider = VtApplication.getInstance().getAppComponent().getAppState().getGpsLocationInfo();
            vbusLocationProvider = new GpsLocation(new GpsFix(vbusData.getLatitude(), vbusData.getLongitude(), GpsSource.VBUS_DEVICE, vbusData.getLatlonTimestamp()), 0, false);

            LocationEventDataModel data = new LocationEventDataModel();
            data.setUserId(preferences.getUserId());
            data.setAccountId(preferences.getAccountId());
            data.setUsername(userSession.getPreferences().getUsername());
            data.setRegulationMode("ELD");
            data.setEventTime(DateTime.now());

            // Asset choice: the session's primary asset, else the vehicle on today's daily record,
            // else none, in which case the VIN comes from the bus data and the asset id is 0.
            IAsset aloneAsset;
            if (null != assetRepository.getPrimaryAsset(userSession)){
                aloneAsset = assetRepository.getPrimaryAsset(userSession);
            }
            else if (null == assetRepository.getPrimaryAsset(userSession)){
                if (null != assetRepository.getDailyVehicle(userSession.getHosAlgorithm().getDailyForDate(LocalDate.now()))){
                    aloneAsset = assetRepository.getDailyVehicle(userSession.getHosAlgorithm().getDailyForDate(LocalDate.now()));
                }
                else{
                    aloneAsset = null;
                }
            }
            else{
                aloneAsset = null;
            }

            data.setVin(null == aloneAsset ? vbusData.getVin() : aloneAsset.getVin());

            data.setAssetId(null == aloneAsset ? 0 : aloneAsset.getServerId());

            data.setNote(note);

            ArrayList<String> array;
            // Position source by priority: bus coordinates when the bus fix is locked and both
            // values pass isValidCoordinate, then the phone's coordinates, else EITHER_DEVICE at
            // 0,0 with "--" placeholders.
            if (vbusData.isLocked() && isValidCoordinate(vbusData.getLongitude()) && isValidCoordinate(vbusData.getLatitude())){
                data.setLatitude(vbusData.getLatitude());
                data.setLongitude(vbusData.getLongitude());
                data.setGpsSource(GpsSource.VBUS_DEVICE.name());
                array = vbusLocationProvider.getLocationNames(vbusData.getLatitude(), vbusData.getLongitude());
            }
            else{
                if (isValidCoordinate(mobileLocationProvider.getLatitude()) && isValidCoordinate(mobileLocationProvider.getLongitude())) {
                    data.setGpsSource(GpsSource.MOBILE_DEVICE.name());
                    data.setLatitude(mobileLocationProvider.getLatitude());
                    data.setLongitude(mobileLocationProvider.getLongitude());
                    array = mobileLocationProvider.getLocationNames(mobileLocationProvider.getLatitude(), mobileLocationProvider.getLongitude());
                }
                else{
                    data.setGpsSource(GpsSource.EITHER_DEVICE.name());
                    data.setLatitude(0);
                    data.setLongitude(0);
                    array = new ArrayList<>();
                    array.add("--");
                    array.add("--");
                }
            }

            // The names list is read by index, with 0 as the location text and 1 as the IFTA
            // state, so each provider must return at least two entries.
            data.setLocation(array.get(0));

            data.setAccuracy(100);

            // Speeds above 90 are stored as 0, so 95 becomes 0 while 60 is kept; the shared value
            // is then cleared so the next event doesn't reuse it.
            data.setSpeed(speed > 90 ? 0 : speed);

            data.setIftaState(array.get(1));

            data.setOdometer(vbusData.getOdometerKm());
            data.setType(type);
            data.setIsLive(isLive);
            data.setDirection(direction);

            speed = 0;

            return data;
        }
        else{
            return null;
        }
    }

    /**
     * Same construction as buildVbusLocationEvent, except the bus data is taken from the
     * VbusDataHolder sticky event on the default bus.
     */
    private LocationEventDataModel buildLocationEvent(String note, String type, int isLive, int direction){

        Log.i("devlog", "===get mode and insert=="+note);

        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

        if(null == vbusData){
            return null;
        }

        if (null != vbusData.getParkingBrake()){
            if (vbusData.getParkingBrake() == 0){
                return null;
            }

            // The bus-backed provider is rebuilt from each reading, so its place-name lookup uses
            // the current bus fix.
            mobileLocationProvider = VtApplication.getInstance().getAppComponent().getAppState().getGpsLocationInfo();
            vbusLocationProvider = new GpsLocation(new GpsFix(vbusData.getLatitude(), vbusData.getLongitude(), GpsSource.VBUS_DEVICE, vbusData.getLatlonTimestamp()), 0, false);

            LocationEventDataModel data = new LocationEventDataModel();
            data.setUserId(preferences.getUserId());
            data.setAccountId(preferences.getAccountId());
            data.setUsername(userSession.getPreferences().getUsername());
            data.setRegulationMode("ELD");
            data.setEventTime(DateTime.now());

            IAsset aloneAsset;
            if (null != assetRepository.getPrimaryAsset(userSession)){
                aloneAsset = assetRepository.getPrimaryAsset(userSession);
            }
            else if (null == assetRepository.getPrimaryAsset(userSession)){
                if (null != assetRepository.getDailyVehicle(userSession.getHosAlgorithm().getDailyForDate(LocalDate.now()))){
                    aloneAsset = assetRepository.getDailyVehicle(userSession.getHosAlgorithm().getDailyForDate(LocalDate.now()));
                }
                else{
                    aloneAsset = null;
                }
            }
            else{
                aloneAsset = null;
            }

            data.setVin(null == aloneAsset ? vbusData.getVin() : aloneAsset.getVin());

            data.setAssetId(null == aloneAsset ? 0 : aloneAsset.getServerId());

            data.setNote(note);

            ArrayList<String> array;
            if (vbusData.isLocked() && isValidCoordinate(vbusData.getLongitude()) && isValidCoordinate(vbusData.getLatitude())){
                data.setLatitude(vbusData.getLatitude());
                data.setLongitude(vbusData.getLongitude());
                data.setGpsSource(GpsSource.VBUS_DEVICE.name());
                array = vbusLocationProvider.getLocationNames(vbusData.getLatitude(), vbusData.getLongitude());
            }
            else{
                if (isValidCoordinate(mobileLocationProvider.getLatitude()) && isValidCoordinate(mobileLocationProvider.getLongitude())) {
                    data.setGpsSource(GpsSource.MOBILE_DEVICE.name());
                    data.setLatitude(mobileLocationProvider.getLatitude());
                    data.setLongitude(mobileLocationProvider.getLongitude());
                    array = mobileLocationProvider.getLocationNames(mobileLocationProvider.getLatitude(), mobileLocationProvider.getLongitude());
                }
                else{
                    data.setGpsSource(GpsSource.EITHER_DEVICE.name());
                    data.setLatitude(0);
                    data.setLongitude(0);
                    array = new ArrayList<>();
                    array.add("--");
                    array.add("--");
                }
            }

            data.setLocation(array.get(0));

            data.setAccuracy(100);

            data.setSpeed(speed > 90 ? 0 : speed);

            data.setIftaState(array.get(1));

            data.setOdometer(vbusData.getOdometerKm());
            data.setType(type);
            data.setIsLive(isLive);
            data.setDirection(direction);

            speed = 0;

            return data;
        }
        else{
            return null;
        }
    }

    //construct post data
    private ArrayList<UpdateLocationEventDataModel> buildUploadBatches(){
        // Packs every stored event for the account into JSON arrays of at most 100 entries. Each
        // array is wrapped with the event times of its first and last entry. Example: 250 events
        // give batches of 100, 100 and 50; exactly 200 give two, since the 200th event closes a
        // full batch and the last-item branch is skipped.
        ArrayList<UpdateLocationEventDataModel> datas = new ArrayList<>();
        org.json.JSONArray dataArray = new org.json.JSONArray();
        UpdateLocationEventDataModel data = new UpdateLocationEventDataModel();

        List<LocationEventDataModel> dataList = eventDao.findByAccountId(preferences.getAccountId());
        Log.i(TAG, "==dataList.size()=="+dataList.size());
        if(null != dataList && dataList.size() > 0){
            try {
                // i counts the events in the current batch; i == 0 marks its first event, whose
                // time becomes the batch start.
                int i = 0;
                for (int j = 0; j<dataList.size(); j++){
                    LocationEventDataModel event = dataList.get(j);
                    if (i == 0){
                        data.startLocationTime = event.getEventTime();
                    }
                    i++;
                    org.json.JSONObject json = new org.json.JSONObject();
                    json.put("accountId", event.getAccountId());
                    json.put("userId", event.getUserId());
                    json.put("location", event.getLocation());
                    json.put("latitude", event.getLatitude());
                    json.put("longitude", event.getLongitude());
                    json.put("vin", event.getVin());
                    json.put("username", event.getUsername());
                    json.put("distanceLastGpsKm", event.getDistanceLastGpsKm());
                    json.put("eventTime", event.getEventTime().toString());
                    json.put("assetId", event.getAssetId());
                    json.put("iftaState", event.getIftaState());
                    json.put("gpsSource", event.getGpsSource());
                    json.put("regulationMode", event.getRegulationMode());
                    json.put("note", event.getNote());
                    json.put("speed", event.getSpeed());
                    json.put("type", event.getType());
                    // Kept as int 1/0 in storage but sent as a JSON boolean.
                    json.put("isLive", event.getIsLive() == 1 ? true : false);
                    json.put("direction", event.getDirection());
                    dataArray.put(json);
                    // at most 100 events per batch
                    if (i > 99){
                        data.locationString = dataArray.toString();

                        data.endLocationTime = event.getEventTime();

                        datas.add(data);

                        //create new
                        data = new UpdateLocationEventDataModel();
                        dataArray = new org.json.JSONArray();
                        i = 0;
                    }
                    else if (j == dataList.size() - 1 && dataArray != null){
                        data.endLocationTime = event.getEventTime();
                        data.locationString = dataArray.toString();
                        datas.add(data);
                        data = new UpdateLocationEventDataModel();
                    }
                }
            } catch (Exception ex) {
                // A JSON error ends packing; batches completed before it are still returned, and
                // the partial one is dropped.
                ex.printStackTrace();
            }
        }

        return datas;
    }

    //判断给定的坐标是否有效
    private boolean isValidCoordinate(double coordinate) {
        // Rejects 0.0 and the three listed values by exact comparison; any other number, even one
        // outside the latitude or longitude range, counts as valid.
        return (coordinate != 0.0 &&
            coordinate != 1000.0 &&
            coordinate != 1001.0 &&
            coordinate != 1002.0);
    }
}
