/*
 * Builds, refreshes, saves and queries a driver's daily log (IDriverDaily) for an HOS session.
 * Creation and refresh methods fill a daily from the account properties, the user's preferences
 * and the currently assigned assets. Every mutating path ends in saveDailyAndSync, which persists
 * through the cache, pushes the change into the session's HOS container and asks the sync manager
 * for an incremental sync. The static helpers answer questions about one day's window, which
 * starts at the daily's start time and runs one day on, by filtering the algorithm's driver
 * history to ELD records. emailLogs builds an email with PDF links or attachments for a list of
 * dailies.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.form.pdf.ReportUploader;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;
import com.solnonia.hos.util.HosExceptionChecks;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DailyLogManager {
    /**
     * Separator used both to join co-driver display names into one string and to split that string
     * back apart in updateTeamDrivers, so the two must stay identical.
     */
    private static final String COMBINE_LINKED_USERS = "; ";

    private final Context context;
    private final EmailSender emailSender;
    private final ReportUploader pdfTokenProvider;
    private final AssetManager assetProvider;
    private final HosAccountProperties driverInfo; 
    private final UserPermissionChecker nameFormatter;
    private final SyncManager syncManager;
    private final EldMalfunctionDao malfunctionProvider;
    private final DriverDailyCache dailySaver;

    public DailyLogManager(Context context, HosAccountProperties driverInfo, EmailSender emailSender, AssetManager assetProvider, ReportUploader pdfTokenProvider, UserPermissionChecker nameFormatter, SyncManager syncManager, EldMalfunctionDao malfunctionProvider, DriverDailyCache driverDailyCache) {
        // Keeps the application context rather than the caller's, so the manager does not hold a
        // shorter-lived component.
        this.context = context.getApplicationContext();
        this.driverInfo = driverInfo;
        this.emailSender = emailSender;
        this.assetProvider = assetProvider;
        this.pdfTokenProvider = pdfTokenProvider;
        this.nameFormatter = nameFormatter;
        this.syncManager = syncManager;
        this.malfunctionProvider = malfunctionProvider;
        this.dailySaver = driverDailyCache;
    }

    /**
     * Starts from the preference exceptions and drops three that are never copied onto a new
     * daily; createDailyLog uses this, while refreshDaily sets the unfiltered preference set.
     */
    private static EnumSet<HosException> getAllowedExceptions(IUserPreferences preferences) {
        EnumSet<HosException> hosExceptions = preferences.getHosExceptions();

        hosExceptions.remove(HosException.AdverseDrivingConditions);
        hosExceptions.remove(HosException.EmergencyConditions);
        hosExceptions.remove(HosException.DrivingWindow16Hour);

        return hosExceptions;
    }

    /**
     * Returns at most one URI: the daily's PDF file in the app storage directory, or an empty list
     * when that file does not exist.
     */
    private static ArrayList<Uri> getPdfUris(IDriverDaily daily) {
        VtApplication app = VtApplication.getInstance();
        ArrayList<Uri> pdfUris = new ArrayList<>();
        File file = new File(FileUtils2.getStorageDir(app), FileUtils2.getDotFileName(daily));
        if (file.exists()) {
            pdfUris.add(FileUtils2.getFileUri(app, file));
        }
        return pdfUris;
    }

    public static boolean hasPdf(IDriverDaily daily) {
        return getPdfUris(daily).size() > 0;
    }

    /**
     * Checks the days before the given date back to the start of the current cycle. It returns
     * false as soon as one of them is not certified (or was edited after certification) and also
     * has recent duty records; otherwise it returns true.
     */
    public static boolean hasUncertifiedPriorDays(IUserSession loggedInUserSession, LocalDate date) {
        IHosAlgorithm algorithm = loggedInUserSession.getHosAlgorithm();
        DateTime now = DateTime.now();
        // Cycle length minus one, e.g. an 8-day cycle gives 7.
        int daysInCycle = algorithm.getDriverDaily(now).getDriveLimits(algorithm.getCountry()).getCycleDays().getDays() - 1;
        // Number of prior days to scan. With daysInCycle 7 and date equal to today's log date,
        // this is 7, so days date-1 through date-7 are checked. An earlier date gives a smaller
        // count, and zero or less skips the loop.
        int startCycle = Days.daysBetween(algorithm.getLogDate(now).minusDays(daysInCycle), date).getDays();
        for (int i = 1; i <= startCycle; i++) {
            IDriverDaily daily = algorithm.getDailyForDate(date.minusDays(i));
            // A certified daily still counts as uncertified when active driver edits on that day
            // were recorded after its certify timestamp.
            boolean isCertified = daily.isCertified() && !hasEditsAfterCertification(algorithm, daily);
            if (!isCertified && DailyLogManager.hasRecentDutyRecords(algorithm.getAllDriverHos(), daily))
                return false;
        }
        return true;
    }

    /**
     * True when the daily's one-day ELD window holds an active record of one of the listed duty
     * types whose event time is within the last 16 days from now.
     */
    public static boolean hasRecentDutyRecords(List<IDriverHos> allDriverHos, IDriverDaily daily) {
        DateTime startDate = daily.getStartDateTime();
        DateTime endDate = startDate.plusDays(1);
        List<IDriverHos> histories = HosHistoryUtils.Companion.filterHistoryForRegulation(allDriverHos, startDate, endDate, RegulationMode.ELD);
        for (IDriverHos history : histories) {
            // Inactive records, such as edited or rejected ones, are ignored.
            if (history.getRecordStatus() != RecordStatus.Active)
                continue;
            EventType historyType = history.getEventType();
            if ((historyType == EventType.Driving || historyType == EventType.OnDuty || historyType == EventType.YardMoves || historyType == EventType.PersonalUse || historyType == EventType.Sleeper || historyType == EventType.OffDuty) && (history.getEventTime().isAfter(DateTime.now().minusDays(16))))
                return true;
        }
        return false;
    }

    /**
     * Gathers the co-driver usernames from the ELD history of the daily's day. The set keeps
     * first-seen order and drops duplicates.
     */
    public static Set<String> collectHistoryEntries(IUserSession userSession, IDriverDaily daily) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<IDriverHos> allDriverHos = userSession.getHosAlgorithm().getAllDriverHos();
        DateTime start = daily.getStartDateTime();
        DateTime end = start.plusDays(1);
        // Events before the day start are skipped, as are records with no co-driver list. Each
        // remaining list is flattened into the set by SetCollector.
        StreamSupport.stream(HosHistoryUtils.Companion.filterHistoryForRegulation(allDriverHos, start, end, RegulationMode.ELD))
                .filter(hos -> !hos.getEventTime().isBefore(start) && hos.getCoDriverUsernames() != null)
                .map(IDriverHistory::getCoDriverUsernames).forEachOrdered(SetCollector.create(set));
        return set;
    }

    /**
     * Returns the distinct VINs recorded in the daily's ELD history window, in sorted order.
     */
    public static Set<String> collectSortedHistoryCodes(IUserSession userSession, IDriverDaily daily) {
        IHosAlgorithm algorithm = userSession.getHosAlgorithm();
        DateTime dayStart = daily.getStartDateTime();
        DateTime dayEnd = dayStart.plusDays(1);
        List<IDriverHos> histories = HosHistoryUtils.Companion
                .filterHistoryForRegulation(algorithm.getAllDriverHos(), dayStart, dayEnd, RegulationMode.ELD);
        // Empty VINs are dropped and one leading "-" is removed, so "-ABC" and "ABC" merge into a
        // single entry of the TreeSet.
        return StreamSupport.stream(histories)
                .map(IDriverHistory::getVin)
                .filter(s -> !TextUtils.isEmpty(s))
                .map(s -> s.startsWith("-")? s.substring(1) : s)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Returns true if an active edited record on the daily's date was changed after the daily was certified.
     */
    public static boolean hasEditsAfterCertification(IHosAlgorithm algorithm, IDriverDaily daily) {
        // The day window runs from the daily's start time to exactly one day later.
        DateTime start = daily.getStartDateTime();
        DateTime end = start.plusDays(1);
        List<IDriverHos> entries = algorithm.getAllDriverHos();

        // Only records between these two algorithm indices, both inclusive, are examined; entries
        // is indexed directly, so both indices must lie within the list.
        int hosIndex = algorithm.getHosDayIndex(start),
                cycleIndex = algorithm.getCycleIndex(end);

        for (int index = hosIndex; index <= cycleIndex; index++) {
            IDriverHos history = entries.get(index);
            if (!history.getDriverEdit() || history.getRecordStatus() != RecordStatus.Active)
                continue;
            // Compares calendar dates, so a record inside the index range but on another date
            // never counts.
            boolean isSameDate = history.getEventTime().toLocalDate().isEqual(start.toLocalDate());
            if ((history.getValidBeginTime()).isAfter(daily.getCertifyTimestamp()) && isSameDate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shift hours by country: USA gives 8. Elsewhere a daily with the oil well service permit
     * exception gives 24, and any other daily gives 14.
     */
    public static int getShiftHours(IDriverDaily doneDaily, Country country) {
        if (country == Country.USA) return 8;
        else return HosExceptionChecks.hasCanOilWellServicePermit(doneDaily) ? 24 : 14;
    }

    /**
     * Creates an unsaved daily marked DIRTY. getAssignedAsset must not return null, since its name
     * is read directly. The primary asset is optional.
     */
    public IDriverDaily createDailyLog(IUserSession session, LocalDate logDate) {
        // Carrier and DOT number are set twice below, first from the account properties and later
        // from preferences, so the preference values win.
        IUserPreferences preferences = session.getPreferences();
        IDriverDaily daily = new DriverDaily();
        // Set mobile os info
        daily.setAndroidOsVersion(Build.VERSION.RELEASE);
        daily.setAndroidSoftwareVersion(AppVersionUtil.getVersionName(context));

        // Set home Info
        daily.withCarrier(driverInfo.getCarrier());
        daily.setCarrierUsDotNumber(driverInfo.getCarrierUsDotNumber());
        daily.setDriverPhone(this.driverInfo.getMainOfficePhone());
        daily.setMainOfficeAddress(this.driverInfo.getMainOfficeAddress());

        daily.setStartTimeOfDay(preferences.getStartTimeOfDay());
        daily.setCertified(false);

        // Co-driver names are filled only for today or a future date; a past log date leaves them
        // unset.
        if (!logDate.isBefore(LocalDate.now())) {
            daily.setCoDriverName(joinCoDriverNames(session, session.getLinkedSessions()));
        }

        // Drivers info
        daily.setHomeTerminalAddress((preferences.getHomeTerminalAddress()));
        daily.setHomeOfficeTimeZone((preferences.getHomeTerminalTimeZone()));
        daily.setPdfToken(session.getToken());
        daily.setDriverName(nameFormatter.getUserDisplayName(preferences.getUserServerId()));
        // Uses the filtered exception set, unlike refreshDaily.
        daily.setExceptions(getAllowedExceptions(preferences));
        daily.setCycle(preferences.getCycle());

        daily.setShippingDocsManifestNo(preferences.getShipmentDocsManifest());

        daily.setLogDate(logDate);
        // DIRTY marks the daily as not yet pushed to the server. The caller must still save it,
        // for example through saveDailyAndSync.
        daily.setRestState(RestState.DIRTY);
        daily.withCarrier(preferences.getCarrier());
        daily.setCarrierUsDotNumber(preferences.getCarrierUsDotNumber());

        daily.setExemptStatus(preferences.getExemptDriver());

        // The assigned asset's name is appended to the trailer list through
        // AssetChangeFormatter.appendAsset.
        IAsset asset = assetProvider.getAssignedAsset(session);
        daily.setListOfTrailersUsed(AssetChangeFormatter.appendAsset(daily.getListOfTrailersUsed(), asset.getName()));

        // Attached trailer names are replaced only when preferences hold an id list. Ids with no
        // matching asset are skipped by the nonNull filter.
        if (preferences.getAttachedTrailerAssetIds() != null) {
            daily.setAttachedTrailerNames(StreamSupport.stream(assetProvider.findAssetsByIds(preferences.getAttachedTrailerAssetIds()))
                    .filter(java8.util.Objects::nonNull)
                    .map(IAsset::getName).collect(Collectors.toList()));
        }
        // When a primary asset exists, its name goes into the vehicle list and its GPS odometer
        // flag is copied; without one, both fields stay unset.
        IAsset primaryAsset = assetProvider.getPrimaryAsset(session);
        if (primaryAsset != null) {
            daily.setListOfVehiclesUsed(AssetChangeFormatter.appendAsset(daily.getListOfVehiclesUsed(), primaryAsset.getName()));
            daily.setPrimaryAssetSynced(primaryAsset.isUseGpsOdometer());
        }

        daily.setUserServerId(preferences.getUserServerId());
        daily.setDriverEmail(nameFormatter.getUserEmail(preferences.getUserServerId()));

        return daily;
    }

    /**
     * Persists the daily and propagates it. The steps are: stamp OS and app versions, mark DIRTY,
     * save through the cache, push the change into the session's HOS container, then request an
     * incremental daily sync.
     */
    public void saveDailyAndSync(IUserSession userSession, IDriverDaily daily) {
        // Save mobile os info
        daily.setAndroidOsVersion(Build.VERSION.RELEASE);
        daily.setAndroidSoftwareVersion(AppVersionUtil.getVersionName(context));
        // DIRTY is set before saving so the stored row is picked up by the following sync.
        daily.setRestState(RestState.DIRTY);
        int result = 0;
        try {
            // A zero result or any exception from the cache ends the method early, so the
            // container is not updated and no sync is requested.
            result = this.dailySaver.update2(daily);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (result == 0)
            return;

        ModelChanges.Builder<IDriverDaily> resultBuilder = new ModelChanges.Builder<>();
        resultBuilder.addUpdated(daily);

        IHosContainer hosContainer = userSession.getHosContainer();

        // Sessions without an HOS container still get the save and the sync request.
        if (hosContainer != null)
            hosContainer.applyDailyChanges(resultBuilder.build());

        // The sync request can throw IllegalArgumentException; it is logged so that the daily,
        // which has already been saved, stays saved.
        try {
            this.syncManager.requestDriverDailySync(SyncType.INCREMENTAL_SYNC, userSession);
        } catch (IllegalArgumentException error) {
            Log.e(DailyLogManager.class.getSimpleName(), "Error updating daily because there is no logged in account", error);
        }
    }

    /**
     * Re-applies account, preference and asset data to the daily for today's calendar date
     * (LocalDate.now(), not the algorithm's log date), then saves and syncs it. The session must
     * have an HOS container, since it is read without a null check.
     */
    public void refreshDaily(IUserSession userSession) {
        IUserPreferences preferences = userSession.getPreferences();
        IDriverDaily daily = userSession.getHosContainer().getAlgorithm().getDailyForDate(LocalDate.now());

        daily.setStartTimeOfDay(preferences.getStartTimeOfDay());

        // Home Info
        daily.withCarrier(driverInfo.getCarrier());
        daily.setCarrierUsDotNumber(driverInfo.getCarrierUsDotNumber());
        daily.setDriverPhone(driverInfo.getMainOfficePhone());
        daily.setMainOfficeAddress(driverInfo.getMainOfficeAddress());

        // Drivers info
        daily.setHomeTerminalAddress(preferences.getHomeTerminalAddress());
        daily.setHomeOfficeTimeZone(preferences.getHomeTerminalTimeZone());
        daily.setDriverName(nameFormatter.getUserDisplayName(preferences.getUserServerId()));
        daily.setPdfToken(userSession.getToken());
        // Sets the full preference exception set, without the filtering that createDailyLog
        // applies.
        daily.setExceptions(preferences.getHosExceptions());
        daily.setShippingDocsManifestNo(preferences.getShipmentDocsManifest());
        daily.setCycle(preferences.getCycle());
        daily.withCarrier(preferences.getCarrier());
        daily.setCarrierUsDotNumber(preferences.getCarrierUsDotNumber());
        daily.setExemptStatus(preferences.getExemptDriver());

        // getAssignedAsset must not return null here, since its name is read directly.
        IAsset assignedAsset = assetProvider.getAssignedAsset(userSession);
        daily.setListOfTrailersUsed(AssetChangeFormatter.appendAsset(daily.getListOfTrailersUsed(), assignedAsset.getName()));

        if (preferences.getAttachedTrailerAssetIds() != null) {
            daily.setAttachedTrailerNames(StreamSupport.stream(assetProvider.findAssetsByIds(preferences.getAttachedTrailerAssetIds()))
                    .filter(java8.util.Objects::nonNull)
                    .map(IAsset::getName)
                    .collect(Collectors.toList())
            );
        }

        IAsset primaryAsset = assetProvider.getPrimaryAsset(userSession);

        // Only the vehicle list is updated; unlike createDailyLog and updateAssets, the GPS
        // odometer flag is not copied here.
        if (primaryAsset != null) {
            daily.setListOfVehiclesUsed(AssetChangeFormatter.appendAsset(daily.getListOfVehiclesUsed(), primaryAsset.getName()));
        }

        saveDailyAndSync(userSession, daily);
    }

    /**
     * For each session, merges the co-driver names already stored on the current daily with the
     * display names of its linked sessions, then saves each daily separately.
     */
    public void updateTeamDrivers(Set<IUserSession> userSessions) {
        for (IUserSession session : userSessions) {
            IHosAlgorithm algorithm = session.getHosAlgorithm();
            // Sessions with no daily for the current log date are skipped.
            IDriverDaily current = algorithm.getDailyForDate(algorithm.getLogDate(DateTime.now()));

            if (current == null) continue;

            // The LinkedHashSet keeps the existing order and drops duplicates. For example, stored
            // "A; B" plus linked sessions B and C gives "A; B; C". Names are only added here,
            // never removed.
            Set<String> linkedDrivers = new LinkedHashSet<>();

            if (current.getCoDriverName() != null) {
                // Add previous drivers
                Collections.addAll(linkedDrivers, TextUtils.split(current.getCoDriverName(), DailyLogManager.COMBINE_LINKED_USERS));
            }

            // The session itself is skipped, so a driver is never listed as their own co-driver.
            for (IUserSession linkedSession : session.getLinkedSessions()) {
                if (!session.equals(linkedSession)) {
                    linkedDrivers.add(nameFormatter.getUserDisplayName(linkedSession.getPreferences().getUserServerId()));
                }
            }

            current.setCoDriverName(TextUtils.join(DailyLogManager.COMBINE_LINKED_USERS, linkedDrivers));
            saveDailyAndSync(session, current);
        }
    }

    /**
     * Joins the display names of all sessions except loggedInUser with "; ". An empty or self-only
     * set gives an empty string.
     */
    public String joinCoDriverNames(IUserSession loggedInUser, Set<IUserSession> sessions) {
        return StreamSupport.stream(sessions)
                .filter(session -> loggedInUser.equals(session) == false)
                .map(user -> this.nameFormatter.getUserDisplayName(user.getPreferences()
                        .getUserServerId())).collect(Collectors.joining(COMBINE_LINKED_USERS));
    }

    /**
     * Re-applies the assigned, trailer and primary asset data to the daily for the current log
     * date and saves it. If there is no daily for that date, nothing happens.
     */
    public void updateAssets(IUserSession userSession) {
        IHosAlgorithm algorithm = userSession.getHosAlgorithm();
        IDriverDaily daily = algorithm.getDailyForDate(algorithm.getLogDate(DateTime.now()));
        if (daily != null) {
            IAsset currentVehicle = this.assetProvider.getAssignedAsset(userSession);
            daily.setListOfTrailersUsed(AssetChangeFormatter.appendAsset(daily.getListOfTrailersUsed(), currentVehicle.getName()));
            if (userSession.getPreferences().getAttachedTrailerAssetIds() != null) {
                daily.setAttachedTrailerNames(StreamSupport.stream(assetProvider.findAssetsByIds(userSession.getPreferences().getAttachedTrailerAssetIds()))
                        .filter(java8.util.Objects::nonNull)
                        .map(IAsset::getName)
                        .collect(Collectors.toList())
                );
            }

            IAsset primaryAsset = assetProvider.getPrimaryAsset(userSession);
            if (primaryAsset != null) {
                daily.setListOfVehiclesUsed(AssetChangeFormatter.appendAsset(daily.getListOfVehiclesUsed(), primaryAsset.getName()));
                daily.setPrimaryAssetSynced(primaryAsset.isUseGpsOdometer());
            }
            saveDailyAndSync(userSession, daily);
        }
    }

    /**
     * Builds one email covering all given dailies. If any daily has neither a link nor a local
     * PDF, a toast is shown and nothing is sent.
     */
    public void emailLogs(IUserPreferences preferences, List<IDriverDaily> dailyLogs) {
        StringBuilder bodyBuilder = new StringBuilder("Driver's Daily Logs <br/> <br/>");
        ArrayList<Uri> pdfUris = new ArrayList<>();
        // Sorts the caller's list in place. The subject then takes the first and last elements as
        // the date range, so the list must not be empty.
        Collections.sort(dailyLogs);
        for (IDriverDaily daily : dailyLogs) {
            String pdfToken = daily.getPdfToken();
            ArrayList<Uri> dailyPdfs = getPdfUris(daily);
            // Before KitKat, a daily with a PDF token is sent as a link (base URL plus
            // "?pdfToken=") in the HTML body instead of as an attachment.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !(pdfToken == null || pdfToken.isEmpty())) {
                bodyBuilder.append("View Log for ");
                bodyBuilder.append(daily.getLogDate().toString());
                bodyBuilder.append("<br/>");
                bodyBuilder.append(this.pdfTokenProvider.getBaseUrl());
                bodyBuilder.append("?pdfToken=");
                bodyBuilder.append(pdfToken);
                bodyBuilder.append("<br/> <br/>");
            } else if (dailyPdfs.size() > 0) {
                // On newer devices, or when the token is empty, the local PDF file is attached.
                pdfUris.addAll(dailyPdfs);
            } else {
                String errorMsg = String.format(this.context.getString(AppResources.StringResources.error_no_pdf_found_for_certified_log),
                        daily.getLogDate().toString());
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                // Returns from the whole method, so dailies already processed are not emailed
                // either.
                return;
            }
        }
        // Recipients are the comma-separated receiver addresses from preferences; the driver's own
        // email is passed as the second address array.
        emailSender.sendEmail(
                preferences.getPdfReceiverEmail().split(","),
                new String[] {nameFormatter.getUserEmail(preferences.getUserServerId())},
                buildEmailSubject(preferences, dailyLogs),
                bodyBuilder.toString(),
                EmailSender.rfc822MimeType,
                pdfUris
        );
    }

    /**
     * Fills the subject template from resources by plain text replacement of its placeholders;
     * dates use month-day-year format.
     */
    private String buildEmailSubject(IUserPreferences preferences, List<IDriverDaily> dailyLogs) {
        DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("MM-dd-yyyy");

        String subjectFormat = this.context.getResources().getString(AppResources.StringResources.dl_email_subject);
        // Placeholders the template lacks are simply not replaced, and extra text is kept as it
        // is.
        return subjectFormat.replace("{appName}", this.context.getResources().getString(AppResources.StringResources.app_name))
                .replace("{driverName}", this.nameFormatter.getUserDisplayName(preferences.getUserServerId()))
                .replace("{dateFrom}", DATE_FORMATTER.print(dailyLogs.get(0).getLogDate()))
                .replace("{dateTo}", DATE_FORMATTER.print(dailyLogs.get(dailyLogs.size() - 1).getLogDate()));
    }

    /**
     * Copies the carrier chosen on driver1's daily to driver2's daily for the same date and to
     * driver2's preferences, then requests syncs for both. Nothing happens when log1 has no
     * selected carrier.
     */
    public void copyDailyToSession(IUserSession driver1, IUserSession driver2, IDriverDaily log1) {
        // driver2 must have a daily for log1's date, since log2 is used without a null check.
        if (log1.hasSelectedCarrier()) {
            String carrier = log1.getCarrier();
            String carrierUsDotNumber = log1.getCarrierUsDotNumber();

            IHosAlgorithm driver2Algorithm = driver2.getHosAlgorithm();
            IDriverDaily log2 = driver2Algorithm.getDailyForDate(log1.getLogDate());

            log2.withCarrier(carrier);
            log2.setCarrierUsDotNumber(carrierUsDotNumber);

            // Saving here already requests a daily sync for driver2's session; the preference
            // changes below are made after that save.
            saveDailyAndSync(driver2, log2);

            driver2.getPreferences().setSelectedCarrier(carrier);
            driver2.getPreferences().setSelectedCarrierUsDotNumber(carrierUsDotNumber);

            Account driver2Account = driver2.getAccount();

            // Explicit syncs on driver2's account for both the daily and the preference objects,
            // so the new carrier reaches the server in both places.
            syncManager.requestSyncForAccount(driver2Account, SyncObjectType.DRIVER_DAILY, SyncType.INCREMENTAL_SYNC);
            syncManager.requestSyncForAccount(driver2Account, SyncObjectType.USER_PREFERENCE, SyncType.INCREMENTAL_SYNC);
        }
    }

    /**
     * True when one of the daily's listed vehicles has an unidentified-driving diagnostic that
     * overlaps the daily's day, or is still open, and began at or before that vehicle's recorded
     * connect time.
     */
    public boolean hasUnidentifiedDriving(IDriverDaily daily) {
        // If the daily has no vehicle, the method returns false without checking the vehicle list.
        IAsset dailyVeh = assetProvider.getDailyVehicle(daily);
        DateTime startDate = daily.getStartDateTime();
        DateTime endDate = startDate.plusDays(1);
        // Diagnostics are fetched from seven days before the day start, so events that began
        // earlier but run into this day are included.
        DateTime previousEnd = startDate.plusDays(-7);
        // Start of today plus one millisecond, the upper end of the query range.
        DateTime upperBound = DateTime.now().withTimeAtStartOfDay().plus(1);

        List<EldMalfunction> driverHistory = Collections.emptyList();

        // Each non-empty vehicle name must resolve to an asset, since getLocalId is called on the
        // lookup result directly.
        if (dailyVeh != null) {
            List<String> assets = daily.getListOfVehiclesUsed();
            if (assets.size() != 0) {
                for (int lv = 0; lv < assets.size(); lv++) {
                    if (assets.get(lv) != null && !assets.get(lv).isEmpty()) {
                        String vehName = assets.get(lv);
                        IAsset localVehicle = assetProvider.getAssetByName(vehName);
                        long localId = localVehicle.getLocalId();
                        // Replaces the results of any previous vehicle; each vehicle's diagnostics
                        // are checked before moving on to the next.
                        driverHistory = malfunctionProvider.findByTypeInRange(EventType.DiagUnidentified, previousEnd, upperBound, localId);

                        long startTime = startDate.getMillis();
                        long endTime = endDate.getMillis();

                        // For example, with a day from 00:00 to 24:00: a diagnostic that ended at
                        // 23:00 the day before is skipped, and one that began at 24:00 or later is
                        // skipped. One from 10:00 to 11:00 counts only if 10:00 is at or before
                        // the connect time.
                        for (int index = 0; index < driverHistory.size(); index++) {
                            EldMalfunction eldMalfunction = driverHistory.get(index);
                            DateTime localEnd_DateTime = eldMalfunction.getEndTimestamp();
                            long beginTime = eldMalfunction.getBeginTimestamp().getMillis();

                            // A diagnostic with no end timestamp skips the day-overlap check and
                            // is tested only against the connect time.
                            if (localEnd_DateTime != null) {
                                long localEndTime = localEnd_DateTime.getMillis();
                                // The empty branches exist to skip diagnostics that fall entirely
                                // outside the day.
                                if (localEndTime < startTime) {
                                    // Data occurred before current date
                                } else if (beginTime >= endTime) {
                                    // Data occurred after current date
                                } else if (beginTime <= VbusDataCache.getConnectTime(assetProvider.getAssetByName(assets.get(lv)).getServerId()).getMillis()) {
                                    return true;
                                }
                            } else if (beginTime <= VbusDataCache.getConnectTime(assetProvider.getAssetByName(assets.get(lv)).getServerId()).getMillis()) {
                                return true;
                            }

                        }
                    }
                }
            }
        }
        return false;
    }

}
