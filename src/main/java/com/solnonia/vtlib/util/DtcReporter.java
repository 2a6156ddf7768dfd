/*
 * Builds and uploads a DTC record from the latest vehicle bus data. Callers go through
 * Companion.postDtcData, which reaches the eagerly created singleton. sendDtcRecord asks
 * buildDtcModel for an AssetDTCModel, copies its fields into a JSON object and queues an
 * asynchronous upload through the given EventUploader, with AssetUpdateCallback logging the
 * outcome. buildDtcModel reads the sticky VbusDataHolder from EventBus, skips the record when the
 * parking-brake value is 0 or absent, chooses the asset and position, and fills the model. The
 * helpers it uses are read from the application component once, when the singleton is constructed.
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetDTCModel;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDtcDbAdapter;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * DTC上报实现
 */
public final class DtcReporter {

    /**
     * Static entry point; its methods delegate to the singleton below.
     */
    public static final DtcReporter.Companion companion = new DtcReporter.Companion();

    /**
     * Created during class initialization, so the constructor's VtApplication lookups run the
     * first time this class is used, and the app component must be available by then.
     */
    private static DtcReporter instance = new DtcReporter();

    private AssetManager assetManager;

    private AppPreferences appPreferences;

    private IUserSession userSession;

    private GpsLocation geocoder;

    private AssetDtcDbAdapter dtcHelper;

    /**
     * Each dependency, including the foreground session, is captured once; this instance does not
     * see a session that changes later.
     */
    public DtcReporter() {
        this.dtcHelper = VtApplication.getInstance().getAppComponent().getDtcHelper();
        this.userSession = VtApplication.getInstance().getAppComponent().getApplicationState().getForegroundSession();
        this.appPreferences = VtApplication.getInstance().getAppComponent().getPreferencesManager();
        this.assetManager = VtApplication.getInstance().getAppComponent().getAssetManager();
        this.geocoder = VtApplication.getInstance().getAppComponent().getApplicationState().getEitherDeviceGps();
    }

    public static final DtcReporter getInstance() {
        return instance;
    }

    /**
     * DTC上报记录请求
     */
    private final void sendDtcRecord(EventUploader updateApiRequest, String busType, String errCodes,
                                     int version, int milOn) {
        // When dtcHelper is null, nothing is built or sent.
        if (this.dtcHelper != null) {
            AssetDTCModel model = this.buildDtcModel(busType, errCodes, version, milOn);
            // buildDtcModel returns null when there is no usable bus data or the parking brake
            // reads 0, and no request is made in that case.
            if (model == null) {
                return;
            }
            org.json.JSONObject dataToUpload = new org.json.JSONObject();
            try {
            dataToUpload.put("eldTime", model.getEldTime());
            dataToUpload.put("mobileTime", model.getMobileTime());
            dataToUpload.put("userId", model.getUserId());
            dataToUpload.put("assetId", model.getAssetId());
            dataToUpload.put("accountId", model.getAccountId());
            dataToUpload.put("vin", model.getVin());
            dataToUpload.put("fuelFirst", model.getFuelFirst());
            dataToUpload.put("fuelSecond", model.getFuelSecond());
            dataToUpload.put("busType", model.getBusType());
            dataToUpload.put("errCodes", model.getErrCodes());
            dataToUpload.put("direction", model.getDirection());
            Integer milOnValue = model.getMilOn();
            boolean enabled = false;
            // The integer flag becomes a JSON boolean: only 1 gives true, so 0, 2 or null all
            // upload false.
            if (milOnValue != null && milOnValue == 1) {
                enabled = true;
            }
            dataToUpload.put("milOn", enabled);
            dataToUpload.put("longitude", model.getLongitude());
            dataToUpload.put("latitude", model.getLatitude());
            dataToUpload.put("location", model.getLocation());
            Integer gpsLockedValue = model.getGpsLocked();
            enabled = false;
            if (gpsLockedValue != null && gpsLockedValue == 1) {
                enabled = true;
            }
            dataToUpload.put("gpsLocked", enabled);
            dataToUpload.put("osVersion", model.getOsVersion());
            } catch (org.json.JSONException e) {
                Log.e("qrx", "DTC record not built", e);
                return;
            }
            IUserSession session = this.userSession;
            // enqueue hands the request to the HTTP client's own threads and returns at once; with
            // no session, the account argument is null.
            updateApiRequest.uploadDtc(session != null ? session.getAccount() : null, dataToUpload.toString()).enqueue(new DtcReporter.AssetUpdateCallback());
        }
    }

    private final AssetDTCModel buildDtcModel(String busType, String errCodes, int version,
                                              int milOn) {
        // Reads the last sticky event posted for this type; the event is not removed from the bus.
        VbusDataHolder vbusDataHolder = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
        VbusData vbusData = vbusDataHolder.getVbusData();
        AssetDTCModel model = null;
        // Missing bus data or a null parking-brake value leaves model null, which is what the
        // method returns at the end.
        if (vbusData != null && vbusData.getParkingBrake() != null) {
            Integer busStatus = vbusData.getParkingBrake();
            if (busStatus.intValue() == 0) {
                return null;
            }
            IAsset asset = null;
            // Prefers the session's primary asset; otherwise it falls back to the vehicle of the
            // daily that the session's algorithm returns for today's date.
            if ((this.assetManager != null ?
                            this.assetManager.getPrimaryAsset(this.userSession)
                            : null) != null) {
                asset = this.assetManager != null ?
                        this.assetManager.getPrimaryAsset(this.userSession)
                        : null;
            } else if ((this.assetManager != null ?
                            this.assetManager.getPrimaryAsset(this.userSession)
                            : null) == null) {
                IAsset dailyVehicle = null;
                AssetManager manager = this.assetManager;
                if (manager != null) {
                    IUserSession session = this.userSession;
                    IHosAlgorithm hosAlgorithm = session != null ? session.getHosAlgorithm() : null;
                    IDriverDaily daily = hosAlgorithm != null ? hosAlgorithm.getDailyForDate(LocalDate.now()) : null;
                    dailyVehicle = manager.getDailyVehicle(daily);
                }
                if (dailyVehicle != null) {
                    AssetManager manager2 = this.assetManager;
                    if (manager2 != null) {
                        IUserSession session = this.userSession;
                        IHosAlgorithm hosAlgorithm = session != null ? session.getHosAlgorithm() : null;
                        IDriverDaily daily = hosAlgorithm != null ? hosAlgorithm.getDailyForDate(LocalDate.now()) : null;
                        asset = manager2.getDailyVehicle(daily);
                    } else {
                        asset = null;
                    }
                }
            }

            model = new AssetDTCModel();
            DateTime timestamp = vbusData.getTimestamp();
            model.setEldTime(timestamp != null ? timestamp.toString() : null);
            model.setMobileTime(DateTime.now().toString());
            IUserSession session = this.userSession;
            IUserPreferences userPreferences = session != null ? session.getPreferences() : null;
            Long userServerId = userPreferences != null ? Long.valueOf(userPreferences.getUserServerId()) : null;
            model.setUserId(userServerId);
            model.setAccountId(this.appPreferences != null ? Long.valueOf(this.appPreferences.getAccountId()) : null);
            // With no asset found, the id is sent as 0.
            model.setAssetId(Long.valueOf(asset != null ? asset.getServerId() : 0L));
            model.setVin(vbusData.getVin());
            // Fuel values are stored as strings and default to "0.0"; a stored value that is not a
            // number makes parseDouble throw NumberFormatException.
            model.setFuelFirst(Double.valueOf(Double.parseDouble(SharedPreferencesUtil.getString("FUEL_FIRST", "0.0"))));
            model.setFuelSecond(Double.valueOf(Double.parseDouble(SharedPreferencesUtil.getString("FUEL_SECOND", "0.0"))));
            model.setBusType(busType);
            model.setErrCodes(errCodes);
            // The cast truncates toward zero, so a heading of 271.8 becomes 271.
            model.setDirection(Integer.valueOf((int) vbusData.getHeading().doubleValue()));
            model.setVersion(Integer.valueOf(version));
            model.setMilOn(Integer.valueOf(milOn));

            double latitude;
            double longitude;
            // Vehicle coordinates are used only if the bus reports a lock and both values pass
            // isValidCoordinate; otherwise the phone's position is sent with gpsLocked set to 0.
            if (vbusData.isLocked()
                    && DeviceUtils.isValidCoordinate(vbusData.getLongitude().doubleValue())
                    && DeviceUtils.isValidCoordinate(vbusData.getLatitude().doubleValue())) {
                model.setLongitude(vbusData.getLongitude());
                model.setLatitude(vbusData.getLatitude());
                model.setGpsLocked(Integer.valueOf(1));
                latitude = vbusData.getLatitude().doubleValue();
                longitude = vbusData.getLongitude().doubleValue();
            } else {
                // Fall back to the mobile device position
                GpsLocationInfo mobileGps = VtApplication.getInstance().getAppComponent().getApplicationState().getMobileDeviceGps();
                model.setLongitude(Double.valueOf(mobileGps.getLongitude()));
                model.setLatitude(Double.valueOf(mobileGps.getLatitude()));
                model.setGpsLocked(Integer.valueOf(0));
                latitude = mobileGps.getLatitude();
                longitude = mobileGps.getLongitude();
            }
            // Takes the first name returned for the chosen coordinates.
            model.setLocation(this.geocoder.getLocationNames(latitude, longitude).get(0));
            model.setOsVersion("Android");
        }
        return model;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Returns the same eagerly created instance on every call.
         */
        public final DtcReporter getInstance() {
            return DtcReporter.getInstance();
        }

        public final void postDtcData(EventUploader updateApiRequest, String busType, String errCodes, int version,
                                      int milOn) {
            this.getInstance().sendDtcRecord(updateApiRequest, busType, errCodes, version, milOn);
        }
    }

    public static final class AssetUpdateCallback implements Callback {

        AssetUpdateCallback() {
        }

        /**
         * Failures are only logged; the record is not retried or stored.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("qrx", "Asset failure");
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (response.isSuccessful()) {
                Log.d("qrx", "Asset successful");
            }
            // The response is closed whether or not it succeeded, which releases its body and
            // connection.
            response.close();
        }
    }
}
