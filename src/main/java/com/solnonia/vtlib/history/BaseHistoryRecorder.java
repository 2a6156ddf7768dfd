/*
 * Builds one driver duty-status history record for one session at one event time, then records it
 * and runs the follow-up steps. Subclasses supply only the event type. The constructor takes its
 * shared services from the application component and fixes the regulation mode from the current
 * asset. logDriverEvent and logUnidentifiedDriverEvent call buildDriverHistory, which gathers GPS,
 * VIN, malfunction flags, odometer and engine hours, falling back to stored preferences and past
 * history when needed. They then pass the record in order to the event recorder, the compliance
 * check, the optional pre-trip DVIR check, the integration publisher, the asset-status update and
 * the timed record call.
 */
package com.solnonia.vtlib.history;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.compliance_tests.MissingDataCheck;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.OdometerUtil;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.VinValidator;
import com.solnonia.vtlib.vehicle_list.PortType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Each instance holds one session, one vbus snapshot and one event time, all set in the
 * constructor and never changed. Building a second record from the same instance reuses those
 * inputs and differs only by its new random UUID.
 */
public abstract class BaseHistoryRecorder {

    /**
     * Its only member returns the unknown-VIN sentinel, which resolveVin uses.
     */
    public static final BaseHistoryRecorderCompanion Companion = new BaseHistoryRecorderCompanion();
    /**
     * Written into a record as its VIN when the vbus VIN fails validation and the current asset
     * has no VIN or an empty one.
     */
    private static final String UNKNOWN_VIN = "unknown_vin";
    private final IUserSession userSession;
    private final VbusData vbusData;
    private final DateTime eventTime;
    private final HosAccountProperties accountPropertyUtil;
    private final Context appContext;
    private final SessionManager appState;
    private final AssetStatusDbAdapter assetStatusDbHelper;
    private final AppPreferences devicePrefs;
    private final DvirManager dvirUtil;
    /**
     * Built by the constructor as a DriverHistoryEditor over this recorder's own session, while
     * the other services come from the application component.
     */
    private final EldEventActions eldEventActions;
    private final EldMalfunctionDao eldMalfunctionDbHelper;
    private final AssetManager equipmentUtil;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    /**
     * Read once, from the asset that is current at construction. logDriverEvent filters on this
     * field, but buildDriverHistory reads the asset's mode again, so the two can differ if the
     * current asset changes in between.
     */
    private final RegulationMode regulationMode;

    public final static class BaseHistoryRecorderCompanion {
        private BaseHistoryRecorderCompanion() {
        }

        private final String getUnknownVin() {
            return BaseHistoryRecorder.UNKNOWN_VIN;
        }
    }

    protected final DateTime getEventTime() {
        return this.eventTime;
    }

    protected final VbusData getVbusData() {
        return this.vbusData;
    }

    protected final SessionManager getAppState() {
        return this.appState;
    }

    protected final AppPreferences getDevicePrefs() {
        return this.devicePrefs;
    }

    protected final EldEventActions getEldEventActions() {
        return this.eldEventActions;
    }

    protected final EldMalfunctionDao getEldMalfunctionDbHelper() {
        return this.eldMalfunctionDbHelper;
    }

    protected final AssetManager getEquipmentUtil() {
        return this.equipmentUtil;
    }

    protected final AssetStatusDbAdapter getAssetStatusDbHelper() {
        return this.assetStatusDbHelper;
    }

    protected final IntegrationPointsPublisher getIntegrationPointsPublisher() {
        return this.integrationPointsPublisher;
    }

    protected final Context getAppContext() {
        return this.appContext;
    }

    protected final RegulationMode getRegulationMode() {
        return this.regulationMode;
    }

    protected final IUserSession getUserSession() {
        return this.userSession;
    }

    /**
     * Maps each linked session to its user server id. An empty set of linked sessions gives an
     * empty list. The Intrinsics checks throw if a session or its preferences are null.
     */
    private final List<Long> getCoDriverIds() {
        Set coDrivers = this.userSession.getLinkedSessions();
        Intrinsics.checkExpressionValueIsNotNull(coDrivers, "userSession.coDrivers");
        Iterable coDriverSessions = coDrivers;
        Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(coDriverSessions, 10));
        for (Object item : coDriverSessions) {
            IUserSession coDriver = (IUserSession) item;
            Intrinsics.checkExpressionValueIsNotNull(coDriver, "coDriver");
            IUserPreferences coDriverPrefs = coDriver.getPreferences();
            Intrinsics.checkExpressionValueIsNotNull(coDriverPrefs, "coDriver.userPrefs");
            destination.add(coDriverPrefs.getUserServerId());
        }
        return CollectionsKt.toList(destination);
    }

    /**
     * Same walk as getCoDriverIds, but collects usernames. The builder receives the two lists side
     * by side.
     */
    private final List<String> getCoDriverNames() {
        Set coDrivers = this.userSession.getLinkedSessions();
        Intrinsics.checkExpressionValueIsNotNull(coDrivers, "userSession.coDrivers");
        Iterable coDriverSessions = coDrivers;
        Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(coDriverSessions, 10));
        for (Object item : coDriverSessions) {
            IUserSession coDriver = (IUserSession) item;
            Intrinsics.checkExpressionValueIsNotNull(coDriver, "coDriver");
            IUserPreferences coDriverPrefs = coDriver.getPreferences();
            Intrinsics.checkExpressionValueIsNotNull(coDriverPrefs, "coDriver.userPrefs");
            destination.add(coDriverPrefs.getUsername());
        }
        return CollectionsKt.toList(destination);
    }

    /**
     * The numeric type of this value drives the AOBRD filter, the DVIR check on Driving and the
     * publish step on type code 1.
     */
    protected abstract EventType getEventType();

    /**
     * Throws through the Intrinsics checks if the session has no HOS container or the container
     * has no algorithm.
     */
    protected final IHosAlgorithm getHosAlgorithm() {
        IHosContainer hosContainer = this.userSession.getHosContainer();
        Intrinsics.checkExpressionValueIsNotNull(hosContainer, "userSession.hosContainer");
        IHosAlgorithm hosAlg = hosContainer.getAlgorithm();
        Intrinsics.checkExpressionValueIsNotNull(hosAlg, "userSession.hosContainer.hosAlg");
        return hosAlg;
    }

    protected final IHosContainer getHosContainer() {
        IHosContainer hosContainer = this.userSession.getHosContainer();
        Intrinsics.checkExpressionValueIsNotNull(hosContainer, "userSession.hosContainer");
        return hosContainer;
    }

    /**
     * Takes every service from VtApplication's component, so the application must be initialised
     * first; a null service throws here at once. The regulation mode falls back to AOBRD when
     * there is no current asset or the asset reports no mode.
     */
    public BaseHistoryRecorder(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        RegulationMode regulationMode;
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
        this.userSession = userSession;
        this.vbusData = vbusData;
        this.eventTime = eventTime;
        VtApplication application = VtApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(application, "VtApplication.getInstance()");
        AppComponent appComp = application.getAppComponent();
        Intrinsics.checkExpressionValueIsNotNull(appComp, "appComp");
        HosAccountProperties accountPropertyUtil = appComp.getAccountPropertyUtil();
        Intrinsics.checkExpressionValueIsNotNull(accountPropertyUtil, "appComp.accountPropertyUtil");
        this.accountPropertyUtil = accountPropertyUtil;
        Context applicationContext = appComp.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "appComp.applicationContext");
        this.appContext = applicationContext;
        SessionManager applicationState = appComp.getApplicationState();
        Intrinsics.checkExpressionValueIsNotNull(applicationState, "appComp.applicationState");
        this.appState = applicationState;
        AssetStatusDbAdapter assetStatusDbHelper = appComp.getAssetStatusDbHelper();
        Intrinsics.checkExpressionValueIsNotNull(assetStatusDbHelper, "appComp.assetStatusDbHelper");
        this.assetStatusDbHelper = assetStatusDbHelper;
        AppPreferences preferencesManager = appComp.getDevicePrefs();
        Intrinsics.checkExpressionValueIsNotNull(preferencesManager, "appComp.devicePrefs");
        this.devicePrefs = preferencesManager;
        DvirManager dvirUtil = appComp.getDvirUtil();
        Intrinsics.checkExpressionValueIsNotNull(dvirUtil, "appComp.dvirUtil");
        this.dvirUtil = dvirUtil;
        this.eldEventActions = new DriverHistoryEditor(this.userSession);
        EldMalfunctionDao eldMalfunctionDbHelper = appComp.getEldMalfunctionDbHelper();
        Intrinsics.checkExpressionValueIsNotNull(eldMalfunctionDbHelper, "appComp.eldMalfunctionDbHelper");
        this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
        AssetManager equipmentUtil = appComp.getEquipmentUtil();
        Intrinsics.checkExpressionValueIsNotNull(equipmentUtil, "appComp.equipmentUtil");
        this.equipmentUtil = equipmentUtil;
        IntegrationPointsPublisher integrationPublisher = appComp.getIntegrationPointsPublisher();
        Intrinsics.checkExpressionValueIsNotNull(integrationPublisher, "appComp.integrationPointsPublisher");
        this.integrationPointsPublisher = integrationPublisher;
        SessionManager applicationState2 = appComp.getApplicationState();
        Intrinsics.checkExpressionValueIsNotNull(applicationState2, "appComp.applicationState");
        IAsset selectedVehicle = applicationState2.getCurrentAsset();
        // The assignment inside the condition stores the asset's mode, and the AOBRD default is
        // used only if that stored value is null.
        if (selectedVehicle == null || (regulationMode = selectedVehicle.getRegulationModeValue()) == null) {
            regulationMode = RegulationMode.AOBRD;
        }
        this.regulationMode = regulationMode;
    }

    /**
     * Collects every value the record needs. Missing vbus values become 0.0. Odometer and engine
     * hours each go through a chain of fallbacks, and the chain keeps the first usable value. The
     * returned builder is not built, so callers may change it before build().
     */
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        Intrinsics.checkParameterIsNotNull(eventType, "eventType");
        Double totalEngineHoursRawValue = this.vbusData.getEngineTotalHours();
        // A missing engine-hours reading becomes 0.0. Unless the OBD2 branch replaces it, this
        // ends as a zero Duration, which counts as too short and sends engine hours to the history
        // fallback.
        double totalEngineHoursRaw = totalEngineHoursRawValue != null ? totalEngineHoursRawValue.doubleValue() : 0.0d;
        Double effectiveOdometerKmValue = this.vbusData.getOdometerKm();

        // This value goes only into the record's odometer field and plays no part in the physical
        // odometer fallback below.
        double effectiveOdometerKm = effectiveOdometerKmValue != null ? effectiveOdometerKmValue.doubleValue() : 0.0d;
        GpsLocation gps = this.appState.getEitherDeviceGps();
        IftaJurisdiction state = IftaStateLocator.findState(gps.getLatitude(), gps.getLongitude());
        String location = gps.getLocationString(getUserPreferences().getPersonalConveyance());
        double latitude = gps.getLatitude();
        double longitude = gps.getLongitude();
        GpsSource gpsSource = gps.getGpsFix().getGpsSource();
        // When the first fix gives no location text, location, coordinates, GPS source and IFTA
        // state are all taken from the mobile GPS together, so these fields come from one fix.
        if (location == null || Intrinsics.areEqual(location, "")) {
            GpsLocationInfo mobileGps = this.appState.getMobileDeviceGps();
            location = mobileGps.getLocationString(getUserPreferences().getPersonalConveyance());
            latitude = mobileGps.getLatitude();
            longitude = mobileGps.getLongitude();
            gpsSource = mobileGps.getGpsFix().getGpsSource();
            state = IftaStateLocator.findState(latitude, longitude);
        }
        Long deviceId = this.devicePrefs.getDeviceId();
        IAsset selectedVehicle = this.appState.getCurrentAsset();
        String vin = resolveVin(selectedVehicle);
        // Without a device id both indicators stay false. The diagnostic query is also limited to
        // this session's user.
        boolean openMalfunction = deviceId != null && this.eldMalfunctionDbHelper.hasOpenMalfunction(deviceId.longValue());
        boolean openDiagnostic = deviceId != null && this.eldMalfunctionDbHelper.hasOpenDiagnostic(getUserPreferences().getUserServerId(), deviceId.longValue());
        Double ecuOdometerKmValue = this.vbusData.getEcuOdometerKM();
        // A missing ECU odometer becomes 0.0, which passes the non-negative check below and is
        // handed to OdometerUtil.
        double ecuOdometerKM = ecuOdometerKmValue != null ? ecuOdometerKmValue.doubleValue() : 0.0d;
        // Hours are turned into whole seconds by truncation, for example 2.5 h gives 9000 s and
        // 1.0001 h gives 3600.36, which becomes 3600 s.
        Duration physicalHours = Duration.standardSeconds((long) (totalEngineHoursRaw * 3600));

        double physicalOdometerKm = 0.0d;
        // The vehicle counts as OBD2 when its port type equals the OBD2 port label. Its
        // odometer and hours then come from stored preferences keyed by VIN, and the vbus values
        // are not used.
        if (PortType.OBD2.getLabel().equals(selectedVehicle != null ? selectedVehicle.getPortType() : null)) {
            // The stored value is keyed by the VIN suffix and read as text, with "0" as the
            // default. It is then parsed as a double, so a vehicle with no stored odometer starts
            // at 0 and falls through to the fallbacks below.
            physicalOdometerKm = Double.parseDouble(SharedPreferencesUtil.getString("vehicle_last_odometer" + DeviceUtils.toKeySuffix(selectedVehicle != null ? selectedVehicle.getVin() : null), "0"));
            // The stored value is divided by 1000 before it becomes seconds, for example 7,200,000
            // gives 7200 s, which is 2 h. A missing key gives 0, which counts as too short.
            physicalHours = Duration.standardSeconds(SharedPreferencesUtil.getLong("vehicle_last_engine_hours" + DeviceUtils.toKeySuffix(selectedVehicle != null ? selectedVehicle.getVin() : null), 0) / 1000);
        } else if (ecuOdometerKM >= 0) {
            Double handledOdometerKm = OdometerUtil.handleOdometerKM(Double.valueOf(ecuOdometerKM));
            Intrinsics.checkExpressionValueIsNotNull(handledOdometerKm, "OdometerUtil.handleOdometerKM(vbusOdometerKm)");
            physicalOdometerKm = handledOdometerKm;
        }
        // An odometer of 1 km or less counts as missing and is replaced with the latest HOS
        // odometer of the foreground session. That session need not be the session this recorder
        // was built for.
        if (physicalOdometerKm <= 1) {
            IUserSession foregroundSession = this.appState.getForegroundSession();
            Intrinsics.checkExpressionValueIsNotNull(foregroundSession, "appState.foregroundSession");
            IHosAlgorithm hosAlg = foregroundSession.getHosAlgorithm();
            Intrinsics.checkExpressionValueIsNotNull(hosAlg, "appState.foregroundSession.hosAlg");
            IDriverHos lastHos = hosAlg.getDriverHos();
            Intrinsics.checkExpressionValueIsNotNull(lastHos, "appState.foregroundSession.hosAlg.lastHos");
            IDriverHistory lastHistory = lastHos;
            Intrinsics.checkExpressionValueIsNotNull(lastHistory, "appState.foregroundSession.hosAlg.lastHos.history");
            physicalOdometerKm = lastHistory.getPhysicalOdometerKm();
        }
        // When no base engine hours are stored for this VIN, both the engine-hours replacement and
        // the database scan below run, even if physicalHours already looks valid.
        boolean baseHoursUnset = SharedPreferencesUtil.getLong("vehicle_current_base_engine_hours" + DeviceUtils.toKeySuffix(selectedVehicle != null ? selectedVehicle.getVin() : null), 0) == 0;
        // Anything under 10 seconds counts as no reading, for example 0.002 h gives 7 s, which is
        // too short.
        boolean engineHoursTooShort = physicalHours.isShorterThan(Duration.standardSeconds(10));
        // Fall back to stored history when the vehicle reports no usable odometer or engine hours;
        // any failure keeps the values found so far.
        try {
            // The foreground session's latest HOS engine hours are taken first. The database scan
            // below may overwrite them with a value from stored history.
            if (engineHoursTooShort || baseHoursUnset) {
                IUserSession foregroundSession = this.appState.getForegroundSession();
                Intrinsics.checkExpressionValueIsNotNull(foregroundSession, "appState.foregroundSession");
                IHosAlgorithm hosAlg = foregroundSession.getHosAlgorithm();
                Intrinsics.checkExpressionValueIsNotNull(hosAlg, "appState.foregroundSession.hosAlg");
                IDriverHos lastHos = hosAlg.getDriverHos();
                Intrinsics.checkExpressionValueIsNotNull(lastHos, "appState.foregroundSession.hosAlg.lastHos");
                IDriverHistory lastHistory = lastHos;
                Intrinsics.checkExpressionValueIsNotNull(lastHistory, "appState.foregroundSession.hosAlg.lastHos.history");
                physicalHours = lastHistory.getEngineHours();
            }
            // The odometer is checked again after the HOS fallback, so the database scan runs if
            // the odometer is still 1 km or less or if engine hours needed replacing.
            if ((physicalOdometerKm <= 1) || engineHoursTooShort || baseHoursUnset) {
                IUserPreferences userPreferences = getUserPreferences();

                try {
                    // This reads the asset id from this recorder's session preferences, while the
                    // HOS fallbacks above use the foreground session.
                    long assetId = userPreferences.getVehicleAssetId();
                    DateTime rightNow = DateTime.now();
                    // The query window runs from 10950 days before now up to now.
                    DateTime startDate = rightNow.minusDays(10950);

                    // From database fetch user driver data
                    VtApplication application = VtApplication.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(application, "VtApplication.getInstance()");
                    AppComponent appCom = application.getAppComponent();
                    Intrinsics.checkExpressionValueIsNotNull(appCom, "VtApplication.getInstance().appComponent");
                    // Both loops below walk this list from its last element toward the front and
                    // stop at the first entry that qualifies.
                    List<IDriverHistory> mHistory = appCom.getDriverHistoryDbHelper().findByAssetBetween(assetId, startDate, rightNow);

                    // Example: stored odometers [0, 5200.4, 0.5] give 0.5 at index 2, which is
                    // rejected, then 5200.4 at index 1, which is taken. If no entry is above 1 km,
                    // the current value stays.
                    if (physicalOdometerKm <= 1) {
                        int index = mHistory.size() - 1;
                        if (index >= 0) {
                            while (true) {
                                IDriverHistory entry = mHistory.get(index);
                                Intrinsics.checkExpressionValueIsNotNull(entry, "mHistory[index]");
                                if (entry.getPhysicalOdometerKm() > 1) {
                                    IDriverHistory match = mHistory.get(index);
                                    Intrinsics.checkExpressionValueIsNotNull(match, "mHistory[index]");
                                    physicalOdometerKm = match.getPhysicalOdometerKm();
                                    break;
                                } else if (index == 0) {
                                    break;
                                } else {
                                    index--;
                                }
                            }
                        }
                    }
                    // Only strictly positive engine hours qualify. If no entry has any,
                    // physicalHours keeps the HOS value found earlier.
                    if (engineHoursTooShort || baseHoursUnset) {
                        int index = mHistory.size() - 1;
                        if (index >= 0) {
                            while (true) {
                                IDriverHistory entry = mHistory.get(index);
                                Intrinsics.checkExpressionValueIsNotNull(entry, "mHistory[index]");
                                if (!entry.getEngineHours().isLongerThan(Duration.ZERO)) {
                                    if (index == 0) {
                                        break;
                                    } else {
                                        index--;
                                    }
                                } else {
                                    IDriverHistory match = mHistory.get(index);
                                    Intrinsics.checkExpressionValueIsNotNull(match, "mHistory[index]");
                                    physicalHours = match.getEngineHours();
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // The odometerKm field gets the raw vbus value, while the physical odometer field gets the
        // value resolved through the fallbacks. The IFTA state is null when the locator finds no
        // jurisdiction.
        DriverHistory.Builder builder = new DriverHistory.Builder().setCoDriverUserIds(getCoDriverIds()).setCoDriverUsernames(getCoDriverNames()).setDiagnosticIndicator(openDiagnostic).setEngineHours(physicalHours).setEventType(eventType).setEventTime(this.eventTime).setIftaState(state != null ? state.getState() : null).setGpsSource(gpsSource).setLatitude(latitude).setLongitude(longitude).setLocation(location).setMalfunctionIndicator(openMalfunction).setOdometerKm(effectiveOdometerKm).setRecordStatus(RecordStatus.Active);
        // The mode is read again from the asset at build time instead of using the field set in
        // the constructor, with the same AOBRD default.
        RegulationMode regulationMode = selectedVehicle != null ? selectedVehicle.getRegulationModeValue() : null;
        if (regulationMode == null) {
            regulationMode = RegulationMode.AOBRD;
        }

        // A fresh random UUID is set on every call. With no current asset the vehicle asset id is
        // null, and updateAssetStatus then does nothing for this record.
        DriverHistory.Builder result = builder.setRegulationMode(regulationMode).setUserServerId(getUserPreferences().getUserServerId()).setUsername(getUserPreferences().getUsername()).setUuid(UUID.randomUUID()).setVin(vin).setVehicleAssetId(selectedVehicle != null ? selectedVehicle.getLocalId() : null).setPhysicalOdometerKm(physicalOdometerKm).setVbusOdometerKm(ecuOdometerKM).setOdometerSource(vbusData.getOdometerSource());
        Intrinsics.checkExpressionValueIsNotNull(result, "DriverHistory.Builder()\n\u2026(vbusData.odometerSource)");
        return result;
    }

    /**
     * Can only turn the diagnostic flag on. A check that passes leaves the flag the builder set
     * from open diagnostics.
     */
    protected void applyComplianceTests(IDriverHistory h) {
        Intrinsics.checkParameterIsNotNull(h, "h");
        if (new MissingDataCheck(h, this.userSession, this.eldMalfunctionDbHelper, this.devicePrefs).runCheck()) {
            h.setDiagnosticIndicator(true);
        }
    }

    /**
     * Under AOBRD only event type codes 1 and 3 are built and recorded, and any other type returns
     * null with no side effects. In the other modes every type goes through. The returned record
     * is the same object handed to each step.
     */
    public IDriverHistory logDriverEvent() {
        if (this.regulationMode == RegulationMode.AOBRD) {
            List whiteList = Arrays.asList(new Integer[]{1, 3});
            if (!whiteList.contains(getEventType().getType())) {
                return null;
            }
        }
        IDriverHistory h = buildDriverHistory(getEventType()).build();
        EldEventActions eldEventActions = this.eldEventActions;
        Intrinsics.checkExpressionValueIsNotNull(h, "h");
        // The record is handed to the recorder before the compliance check, so any diagnostic flag
        // set by applyComplianceTests is applied to that same object after it has been recorded.
        eldEventActions.recordEldEvent(h);
        applyComplianceTests(h);
        if (Intrinsics.areEqual(getEventType(), EventType.Driving)) {
            // The DVIR check runs asynchronously, so this method returns before any warning or
            // remark appears.
            checkPreTripDvir(h);
        }
        EventType type = h.getEventType();
        Intrinsics.checkExpressionValueIsNotNull(type, "h.eventType");
        // Only records with type code 1 are published to the integration points.
        if (type.getType() == 1) {
            this.integrationPointsPublisher.publish(h);
        }
        updateAssetStatus(h);
        // The timed record call is made only when the DriverHos built from this record reports an
        // active status, and it uses the record's own event time.
        if (new DriverHos(h).isStatusActive()) {
            EldEventActions eldEventActions2 = this.eldEventActions;
            DateTime eventTime = h.getEventTime();
            Intrinsics.checkExpressionValueIsNotNull(eventTime, "h.eventTime");
            eldEventActions2.recordEldEventAt(eventTime);
        }
        return h;
    }

    /**
     * Runs the same steps as logDriverEvent. The difference is that the origin is marked as
     * unidentified driver before the record is handed to the recorder, so the recorder already
     * sees that origin.
     */
    public IDriverHistory logUnidentifiedDriverEvent() {
        if (this.regulationMode == RegulationMode.AOBRD) {
            List whiteList = Arrays.asList(new Integer[]{1, 3});
            if (!whiteList.contains(getEventType().getType())) {
                return null;
            }
        }
        IDriverHistory h = buildDriverHistory(getEventType()).build();
        Intrinsics.checkExpressionValueIsNotNull(h, "h");
        h.setRecordOrigin(RecordOrigin.FromUnidentifiedDriver);
        this.eldEventActions.recordEldEvent(h);
        applyComplianceTests(h);
        if (Intrinsics.areEqual(getEventType(), EventType.Driving)) {
            checkPreTripDvir(h);
        }
        EventType type = h.getEventType();
        Intrinsics.checkExpressionValueIsNotNull(type, "h.eventType");
        if (type.getType() == 1) {
            this.integrationPointsPublisher.publish(h);
        }
        updateAssetStatus(h);
        if (new DriverHos(h).isStatusActive()) {
            EldEventActions eldEventActions = this.eldEventActions;
            DateTime eventTime = h.getEventTime();
            Intrinsics.checkExpressionValueIsNotNull(eventTime, "h.eventTime");
            eldEventActions.recordEldEventAt(eventTime);
        }
        return h;
    }

    /**
     * The vbus VIN wins whenever VinValidator accepts it. Otherwise the asset's VIN is used
     * without validation. If there is no asset or its VIN is empty, the unknown-VIN sentinel is
     * returned.
     */
    private final String resolveVin(IAsset selectedVehicle) {
        String vin = this.vbusData.getVin();
        String expression;
        if (VinValidator.isValidVin(vin)) {
            expression = "vbusVin";
        } else {
            if (selectedVehicle == null || TextUtils.isEmpty(selectedVehicle.getVin())) {
                return Companion.getUnknownVin();
            }
            vin = selectedVehicle.getVin();
            expression = "selectedVehicle.vin";
        }
        Intrinsics.checkExpressionValueIsNotNull(vin, expression);
        return vin;
    }

    /**
     * Skips a null record, a record with no asset id, an asset with no cached status, or a status
     * whose time is strictly after the event; equal times still update. Otherwise it stamps the
     * time and coordinates, may replace the engine hours, then saves the status and caches it.
     */
    protected void updateAssetStatus(IDriverHistory h) {
        if (h != null) {
            if (h.getVehicleAssetId() == null) {
                return;
            }
            AssetStatus assetStatus = this.appState.getAssetStatus(h.getVehicleAssetId().longValue());
            if (assetStatus != null) {
                Intrinsics.checkExpressionValueIsNotNull(assetStatus, "assetStatus");
                if (assetStatus.getEventTime() != null) {
                    if (assetStatus.getEventTime().isAfter(h.getEventTime())) {
                        return;
                    }
                }
                assetStatus.setEventTime(h.getEventTime()).setLatitude(h.getLatitude()).setLongitude(h.getLongitude());
                Duration currentEngineHours = h.getEngineHours();
                Intrinsics.checkExpressionValueIsNotNull(currentEngineHours, "h.engineHours");
                updateHours:
                {
                    Duration engineHours;
                    found:
                    {
                        // Under one whole minute counts as no reading, because getStandardMinutes
                        // truncates, for example 59 s gives 0.
                        if (currentEngineHours.getStandardMinutes() <= 0L) {
                            List<IDriverHistory> allHistoryWihinRangeByVin = getDriverHistoryList();
                            if (!allHistoryWihinRangeByVin.isEmpty()) {
                                // Example with three entries: the reversed indices give first 2,
                                // last 0 and step -1, the guard 2 >= 0 passes, and indices 2, 1, 0
                                // are visited until one qualifies.
                                IntProgression indices = RangesKt.reversed(CollectionsKt.getIndices(allHistoryWihinRangeByVin));
                                int index = indices.getFirst();
                                int last = indices.getLast();
                                int step = indices.getStep();

                                if (step <= 0 ? index >= last : index <= last) {
                                    while (true) {
                                        Duration candidate = allHistoryWihinRangeByVin.get(index).getEngineHours();
                                        Intrinsics.checkExpressionValueIsNotNull(candidate, "allHistoryWihinRangeByVin[i].engineHours");
                                        // The first entry from the end with at least one whole
                                        // minute of engine hours supplies the value.
                                        if (candidate.getStandardMinutes() > 0) {
                                            engineHours = allHistoryWihinRangeByVin.get(index).getEngineHours();
                                            break found;
                                        } else if (index == last) {
                                            break;
                                        } else {
                                            index += step;
                                        }
                                    }
                                }
                                // No stored history has engine hours: leave the status's engine hours unchanged
                                break updateHours;
                            }
                            // This is reached only when the history list is empty, so the record's
                            // own sub-minute hours are written.
                            engineHours = h.getEngineHours();
                        } else {
                            engineHours = h.getEngineHours();
                        }
                    }
                    assetStatus.setTotalEngineHours(engineHours);
                }
                // The breaks above skip only setTotalEngineHours, so the new time and coordinates
                // are saved and cached even when the hours are left unchanged.
                this.assetStatusDbHelper.update2(assetStatus);
                this.appState.setAssetStatus(assetStatus);
            }
        }
    }

    /**
     * Uses the foreground session's asset id, not this recorder's session, and the same 10950-day
     * window as buildDriverHistory. Each call runs a fresh query.
     */
    public final List<IDriverHistory> getDriverHistoryList() {
        VtApplication application = VtApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(application, "VtApplication.getInstance()");
        AppComponent appCom = application.getAppComponent();
        Intrinsics.checkExpressionValueIsNotNull(appCom, "VtApplication.getInstance().appComponent");
        DriverHistoryDao driverHistoryDbHelper = appCom.getDriverHistoryDbHelper();
        VtApplication application2 = VtApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(application2, "VtApplication.getInstance()");
        AppComponent appCom2 = application2.getAppComponent();
        Intrinsics.checkExpressionValueIsNotNull(appCom2, "VtApplication.getInstance().appComponent");
        SessionManager applicationState = appCom2.getApplicationState();
        Intrinsics.checkExpressionValueIsNotNull(applicationState, "VtApplication.getInstanc\u2026omponent.applicationState");
        long assetId = applicationState.getForegroundSession().getPreferences().getVehicleAssetId();
        DateTime rightNow = DateTime.now();
        List<IDriverHistory> mHistory = driverHistoryDbHelper.findByAssetBetween(assetId, rightNow.minusDays(10950), rightNow);
        Intrinsics.checkExpressionValueIsNotNull(mHistory, "driverHistoryDbHelper.ge\u2026etId, startDate, endDate)");
        return mHistory;
    }

    /**
     * Reads the sticky ConnectionStatusHolder from the default EventBus. The Intrinsics check
     * throws if no such event has been posted yet.
     */
    protected final boolean isConnected() {
        ConnectionStatusHolder event = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
        Intrinsics.checkExpressionValueIsNotNull(event, "event");
        ConnectionStatus connectionStatus = event.getConnectionStatus();
        Intrinsics.checkExpressionValueIsNotNull(connectionStatus, "event.connectionStatus");
        return connectionStatus.isConnected();
    }

    protected final IUserPreferences getUserPreferences() {
        IUserPreferences preferences = this.userSession.getPreferences();
        Intrinsics.checkExpressionValueIsNotNull(preferences, "userSession.userPrefs");
        return preferences;
    }

    /**
     * The lookup runs on the io scheduler and its result is handled on the main thread. A missing
     * asset id is sent to the DVIR lookup as -1. The check uses the driver daily of the record's
     * event day.
     */
    private final void checkPreTripDvir(final IDriverHistory driverHistory) {
        io.reactivex.Observable.fromCallable((Callable) new Callable() {
            public final boolean check() {
                IDriverDaily driverDaily;
                Long vehicleAssetId;
                driverDaily = BaseHistoryRecorder.this.getHosAlgorithm().getDriverDaily(driverHistory.getEventTime());
                if (driverHistory.getVehicleAssetId() == null) {
                    vehicleAssetId = -1L;
                } else {
                    vehicleAssetId = driverHistory.getVehicleAssetId();
                }
                // When the account does not show DVIRs, the check returns true, so no warning is
                // shown.
                if (BaseHistoryRecorder.this.accountPropertyUtil.isDvirShown()) {
                    // allowed is true only when a PRE_TRIP DVIR exists for this asset, this user
                    // and that daily.
                    boolean allowed = BaseHistoryRecorder.this.dvirUtil.hasDvirOfType(vehicleAssetId, BaseHistoryRecorder.this.getUserPreferences().getUserServerId(), driverDaily, InspectionType.PRE_TRIP);
                    if (allowed) {
                        return true;
                    }
                } else {
                    return true;
                }
                return false;
            }

            @Override
            public Boolean call() {
                return Boolean.valueOf(check());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean allowed) {
                // A missing DVIR always shows a toast. A remark event is logged only when
                // HosHistoryUtils confirms that driving started, and it uses this recorder's
                // session and vbus data with the driving record's time and physical odometer.
                if (!allowed) {
                    Toast.makeText(BaseHistoryRecorder.this.getAppContext(), R.string.warning_perform_pre_trip_dvir, Toast.LENGTH_LONG).show();
                    HosHistoryUtils.Companion companion = HosHistoryUtils.Companion;
                    List<IDriverHos> allDriverHos = BaseHistoryRecorder.this.getHosAlgorithm().getHosList();
                    Intrinsics.checkExpressionValueIsNotNull(allDriverHos, "hosAlg.hosList");
                    if (companion.isDrivingStartConfirmed(allDriverHos, driverHistory)) {
                        String remarkNote = BaseHistoryRecorder.this.getAppContext().getResources().getString(R.string.warning_pre_trip_dvir_not_performed);
                        IUserSession userSession = BaseHistoryRecorder.this.getUserSession();
                        VbusData vbusData = BaseHistoryRecorder.this.getVbusData();
                        Intrinsics.checkExpressionValueIsNotNull(remarkNote, "remarkNote");
                        DateTime eventTime = driverHistory.getEventTime();
                        Intrinsics.checkExpressionValueIsNotNull(eventTime, "driverHistory.eventTime");
                        new DriverEvent(userSession, vbusData, remarkNote, eventTime, driverHistory.getPhysicalOdometerKm()).logDriverEvent();
                    }
                }
            }
        });
    }
}
