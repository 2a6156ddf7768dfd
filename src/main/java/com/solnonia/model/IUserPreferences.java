package com.solnonia.model;

import com.solnonia.model.impl.AlertOnLockScreen;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.LockScreenStyle;
import com.solnonia.model.impl.OdometerUnits;

import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * IUserPreferences
 */
public interface IUserPreferences {

    String getSyncMode();
    String getSyncId();
    /**
     * The time zone is set and read as a DateTimeZone, which is separate from the zone stored on
     * each daily.
     */
    DateTimeZone getTimeZone();
    String getSupportPhone();
    EnumSet<HosException> getHosExceptions();
    boolean isSyncing();
    boolean isOnline();
    boolean isSyncOnWifi();
    boolean isSyncOnCellular();
    boolean isPersistent();
    boolean isEnabledAudit();
    boolean isNotifyDriver();
    boolean isNotifyDispatch();
    boolean isShowMap();
    boolean isAutoStart();
    String getSupportEmail();
    String getAppVersion();
    Country getCountry();
    boolean isShowOdometer();
    boolean isShowSpeed();
    String getTheme();
    String getLanguage();
    @Deprecated boolean isShowLocation();
    @Deprecated boolean isShowHeading();
    boolean isShowAltitude();
    boolean isShowAccuracy();

    long getUserId();
    /**
     * The timeout is given in whole seconds. isTimeoutEnabled is read separately from the seconds
     * value.
     */
    void setTimeoutSeconds(int timeoutSeconds);
    void setUserId(long userId);
    /**
     * Preferences can also be read and written by numeric id. getPreferenceId maps a key to that
     * id.
     */
    void setPreferenceValue(long id, String value);
    /**
     * A listener is removed by passing the same instance to removeOnUserPreferenceChangeListener.
     */
    void addOnUserPreferenceChangeListener(OnUserPreferenceChangeListener listener);
    void setAlertOnLockScreen(AlertOnLockScreen alertOnLockScreen);
    void setCargo(Cargo cargo);
    void setCountry(Country country);
    void setCycle(Cycle cycle);
    void setLockScreenStyle(LockScreenStyle lockScreenStyle);
    void setOdometerUnits(OdometerUnits odometerUnits);
    void setSyncMode(String syncMode);
    void setHosExceptions(EnumSet<HosException> exceptions);
    void setSelectedIds(List<Long> ids);
    void setTimeZone(DateTimeZone timeZone);
    /**
     * Day start can be set as a LocalTime or as separate hour and minute values. getDayStartMillis
     * returns an int; a full day is 86,400,000 ms, well below the int maximum of 2,147,483,647.
     */
    void setDayStart(LocalTime dayStart);
    void setVerboseLog(boolean verboseLog);

    boolean isAllowSplitSleeper();
    boolean isSplitSleep();
    List<Long> getSelectedIds();
    boolean isAllowPersonal();
    boolean isNotifyOnViolation();
    void reload();
    boolean isMuted();
    boolean isVibrate();
    boolean isAutoLogout();
    /**
     * isHideBreaks, isUseGps and isRequireSignature are deprecated, but their setters are not, so
     * writes may still happen.
     */
    @Deprecated boolean isHideBreaks();
    boolean isAutoDriveDetect();
    boolean isLocked();
    @Deprecated boolean isUseGps();
    @Deprecated boolean isRequireSignature();
    boolean isAllowYardMoves();
    boolean isShowViolationWarnings();
    boolean isKeepScreenOn();
    boolean isNightMode();
    boolean isUse24HourClock();
    boolean isShowTutorial();
    boolean isAutoCertify();
    LocalTime getDayStart();
    boolean isRequireInspection();
    OdometerUnits getOdometerUnits();
    long getAccountId();
    boolean isShowDvir();
    LockScreenStyle getLockScreenStyle();
    AlertOnLockScreen getAlertOnLockScreen();
    /**
     * The sync interval is in whole hours. The last sync is exposed both as epoch millis and as a
     * DateTime.
     */
    int getSyncIntervalHours();
    boolean isShowIfta();
    long getLastSyncMillis();
    boolean isAllowEditLogs();

    String getDeviceId();
    void setMaxRetries(int maxRetries);
    void setAccountId(long accountId);
    void removeOnUserPreferenceChangeListener(OnUserPreferenceChangeListener listener);
    void setHomeCycle(Cycle cycle);
    void setSyncId(String syncId);
    void setSyncing(boolean syncing);
    int getTimeoutSeconds();
    String getPreferenceValue(long id);
    void setDayStartHour(int hour);
    /**
     * The cycle override is set apart from the cycle and the home cycle, and getCycleOverride
     * reads it back on its own.
     */
    void setCycleOverride(Cycle cycle);
    void setTheme(String theme);
    void setSyncOnWifi(boolean syncOnWifi);
    void setDayStartMinute(int minute);
    void setLanguage(String language);
    void setSyncOnCellular(boolean syncOnCellular);
    boolean isShowCoDriver();
    Cargo getCargo();
    void setSyncIntervalHours(int hours);
    void setTimeFormat(String timeFormat);
    void setPersistent(boolean persistent);
    String getDeviceModel();
    void setAlertSound(String alertSound);
    void setNotifyDriver(boolean notifyDriver);
    String getDeviceName();
    void setDeviceName(String deviceName);
    void setNotifyDispatch(boolean notifyDispatch);
    String getDisplayName();
    void setDisplayName(String displayName);
    void setShowMap(boolean showMap);
    String getTimeFormat();
    void setUsername(String username);
    void setAutoStart(boolean autoStart);
    long getPreferenceId(String key);
    Cycle getCycle();
    void setShowOdometer(boolean showOdometer);
    Cycle getHomeCycle();
    void setShowSpeed(boolean showSpeed);
    Cycle getCycleOverride();
    void setAllowSplitSleeper(boolean allowSplitSleeper);
    DateTime getLastSync();
    void setAllowPersonal(boolean allowPersonal);
    void setNotifyOnViolation(boolean notifyOnViolation);
    boolean isShowShippingDocs();
    void setMuted(boolean muted);
    boolean isShowTrailers();
    String getAlertSound();
    void setVibrate(boolean vibrate);
    String getUsername();
    void setAutoLogout(boolean autoLogout);
    void setHideBreaks(boolean hideBreaks);
    boolean isSoundEnabled();
    void setAutoDriveDetect(boolean autoDriveDetect);
    boolean isDebugMode();
    int getMaxRetries();
    void setUseGps(boolean useGps);
    int getDayStartHour();
    void setRequireSignature(boolean requireSignature);
    int getDayStartMinute();
    void setKeepScreenOn(boolean keepScreenOn);
    boolean isTimeoutEnabled();
    int getDayStartMillis();
    String getCompanyName();
    String getTerminalAddress();
}
