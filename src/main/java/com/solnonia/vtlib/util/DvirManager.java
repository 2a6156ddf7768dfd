/*
 * Builds, stores, queries, deletes and emails DVIR inspection reports along with their forms,
 * areas and points. A new report takes the user id from the foreground session, the account id
 * from app preferences, the odometer from the sticky VBus data event and a place name from the
 * last known location. New forms are deep-copied from a template form, and each copied point gets
 * the given timestamp. Saves and deletes write a rest state (DIRTY or DELETING), and a deletion
 * then requests an incremental DVIR sync. Day queries cover the span from a daily log's start time
 * to one day later, and emailing attaches the stored report file when one exists.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.solnonia.geo.NearestLocation;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.base.DvirAreaProvider;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.DvirPointRepository;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

import org.joda.time.DateTime;

public class DvirManager {

    private final DvirAreaProvider dvirAreaProvider;
    private final DvirFormProvider dvirFormProvider;
    private final DvirPointRepository dvirPointProvider;

    private final Context context;
    private final EmailSender emailSender;
    /**
     * Used here only to look up a user's display name and email address by server id.
     */
    private final UserPermissionChecker nameFormatter;
    private final SyncManager syncRequester;
    private final DvirProvider dvirProvider;
    private final AppPreferences appPreferences;
    /**
     * Resolved through get() on each use, so the foreground session is read at call time.
     */
    private final Provider<SessionManager> sessionManager;
    private final LocationStatusHelper locationProvider;
    private final DeviceUtils mediaStorage;

    public DvirManager(
            Context context,
            EmailSender emailManager,
            UserPermissionChecker nameFormatter,
            SyncManager syncRequester,
            DvirAreaProvider dvirAreaProvider,
            DvirProvider dvirProvider,
            DvirFormProvider dvirFormProvider,
            DvirPointRepository dvirPointProvider,
            AppPreferences appPreferences,
            Provider<SessionManager> sessionManager,
            LocationStatusHelper locationProvider, DeviceUtils mediaStorage) {
        this.context = context;
        this.emailSender = emailManager;
        this.nameFormatter = nameFormatter;
        this.syncRequester = syncRequester;
        this.dvirProvider = dvirProvider;
        this.dvirFormProvider = dvirFormProvider;
        this.dvirAreaProvider = dvirAreaProvider;
        this.dvirPointProvider = dvirPointProvider;
        this.appPreferences = appPreferences;
        this.sessionManager = sessionManager;
        this.locationProvider = locationProvider;
        this.mediaStorage = mediaStorage;
    }

    public DvirAreaProvider getDvirAreaProvider() {
        return dvirAreaProvider;
    }

    public DvirFormProvider getDvirFormProvider() {
        return dvirFormProvider;
    }

    public DvirPointRepository getDvirPointProvider() {
        return dvirPointProvider;
    }

    public DvirProvider getDvirProvider() {
        return dvirProvider;
    }

    /**
     * Starts a report in NOT_STARTED status from the current device and session state, with the
     * given forms attached as they are.
     */
    public Dvir createDvir(List<DvirForm> dvirForms, InspectionType type, InspectorType inspectorType) {
        IUserSession session = sessionManager.get().getForegroundSession();
        long userId = session.getPreferences().getUserServerId();
        long accountId = appPreferences.getAccountId();
        // Requires that a VbusDataHolder sticky event has been posted on the default EventBus,
        // since the odometer is read from it.
        VbusData vbusData = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        Location location = locationProvider.getLastKnownLocation();
        // With no known location, the location name is an empty string rather than null.
        String locationName = location != null ? NearestLocation.describeNearest(location.getLatitude(), location.getLongitude()) : "";
        String certifyMessage = certificationText(session.getPreferences(), inspectorType);

        // A missing odometer reading is stored as 0 km.
        return new Dvir()
                .setCertifyMessage(certifyMessage)
                .setStatus(DvirStatus.NOT_STARTED)
                .setAccountServerId(accountId)
                .setUserServerId(userId)
                .setOdometerKm(vbusData.getOdometerKm() != null ? vbusData.getOdometerKm() : 0)
                .setInspectionType(type)
                .setDvirForms(dvirForms)
                .setInspectorType(inspectorType)
                .setLocation(locationName);
    }

    /**
     * Makes a non-template form for one piece of equipment from a template; the name is always
     * copied, and the areas are copied only when the source is flagged as a template.
     */
    public DvirForm createDvirForm(DvirForm template, long equipmentId, DateTime timestamp) {
        long userId = sessionManager.get().getForegroundSession().getPreferences().getUserServerId();
        long accountId = appPreferences.getAccountId();

        return new DvirForm()
                .setAccountServerId(accountId)
                .setUserServerId(userId)
                .setAreas(copyAreas(template, timestamp))
                .setEquipmentId(equipmentId)
                .setName(template.getName())
                .setTemplate(false);
    }

    private List<DvirArea> copyAreas(DvirForm template, DateTime timestamp) {
        List<DvirArea> newAreas = new ArrayList<>();
        // A source not flagged as a template gives an empty area list, so a form copied from an
        // already filled form has no areas.
        if (!template.isTemplate()) return newAreas;

        for (DvirArea area : template.getAreas()) {
            // Only the index and name of each area carry over, plus fresh copies of its points.
            DvirArea newArea = new DvirArea()
                    .setIndex(area.getIndex())
                    .setName(area.getName())
                    .setDvirPoints(copyPoints(area, timestamp));

            newAreas.add(newArea);
        }
        return newAreas;
    }

    private List<DvirPoint> copyPoints(DvirArea area, DateTime timestamp) {
        List<DvirPoint> newPoints = new ArrayList<>();

        for (DvirPoint point : area.getDvirPoints()) {
            // Only index, name and type carry over; every point gets the same timestamp, and its
            // other fields stay at their defaults.
            DvirPoint newPoint = new DvirPoint()
                    .setIndex(point.getIndex())
                    .setName(point.getName())
                    .setType(point.getType())
                    .setTimestamp(timestamp);
            newPoints.add(newPoint);
        }
        return newPoints;
    }

    /**
     * Any inspector type other than DRIVER or OTHER gets the fixed mechanic wording; DRIVER and
     * OTHER get the user's display name, so a display name N gives "I, N, certify that this DVIR
     * is correct and true."
     */
    private String certificationText(IUserPreferences prefs, InspectorType inspectorType) {
        if (inspectorType != InspectorType.DRIVER && inspectorType != InspectorType.OTHER) {
            return "I, Mechanic, certify that this DVIR is correct and true.";
        }
        String userName = nameFormatter.getUserDisplayName(prefs.getUserServerId());
        return "I, " + userName + ", certify that this DVIR is correct and true.";
    }

    /**
     * Always returns true, because deleteDvir returns nothing to check.
     */
    public boolean removeDvir(Dvir dvir) {
        deleteDvir(dvir, sessionManager.get().getForegroundSession());
        return true;
    }

    /**
     * Sets the DIRTY state before saving, so the stored row carries it. A new DVIR is inserted.
     */
    public int saveDvir(Dvir dvir) {
        dvir.setRestState(RestState.DIRTY);
        // Turns the store's boolean result into a count of 1 or 0.
        return dvirProvider.save(dvir) ? 1 : 0;
    }

    /**
     * Returns the count from update2; unlike saveDvir, no rest state is set on the point.
     */
    public int savePoint(DvirPoint point) {
        return dvirPointProvider.update2(point);
    }

    /**
     * Marks the forms keyed by this DVIR's getLocalId() as DELETING, then the DVIR itself. The
     * sync request comes last so it runs after both states are stored.
     */
    public void deleteDvir(Dvir dvir, IUserSession session) {
        dvirFormProvider.setRestState(dvir.getLocalId(), RestState.DELETING);
        dvir.setRestState(RestState.DELETING);
        // Writes only the rest state through updateRestState, not the whole DVIR.
        dvirProvider.updateRestState(dvir);
        syncRequester.requestDvirSync(SyncType.INCREMENTAL_SYNC, session);
    }

    public Dvir getDvir(long id) {
        return dvirProvider.findById(id);
    }

    public DvirPoint getDvirPoint(long id) {
        return dvirPointProvider.findById(id);
    }

    public List<DvirForm> getDvirForms() {
        return dvirFormProvider.findAll();
    }

    public List<Dvir> findDvirs(List<Long> equipmentIds, long userId, DateTime start, DateTime end) {
        return dvirProvider.findDvirs(equipmentIds, userId, start, end);
    }

    public void markAreaPassed(DvirArea area) {
        dvirPointProvider.markAreaPassed(area);
    }

    public void markAreaNeutral(DvirArea area) {
        dvirPointProvider.markAreaNeutral(area);
    }

    /**
     * Chooses the signing name by inspector type: DRIVER uses the username, MECHANIC the stored
     * mechanic signature, and any other type an empty string; the media is named by buildFileName.
     */
    public Media getSignatureMedia(IUserPreferences preferences, Dvir dvir) {
        String mediaName = buildFileName(dvir);
        String personName = dvir.getInspectorType() == InspectorType.DRIVER ? preferences.getUsername() : "";
        // Runs after the DRIVER line so that a MECHANIC type replaces its value; the two checks
        // can never both match.
        personName = dvir.getInspectorType() == InspectorType.MECHANIC ? preferences.getMechanicSignature() : personName;
        return mediaStorage.createMedia(DeviceUtils.toUri(personName), mediaName);
    }

    /**
     * The name is the user server id, a dash, then the start time with fixed-width fields down to
     * milliseconds, so one user's files sort by start time.
     */
    public String buildFileName(Dvir dvir) {
        org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss.SSS");
        return dvir.getUserServerId() + "-" + formatter.print(dvir.getStartTime());
    }

    /**
     * True when any DVIR for that equipment and user in the daily's one-day window has the given
     * inspection type; a null result from the store counts as none.
     */
    public boolean hasDvirOfType(long equipmentId, long userId, IDriverDaily daily, InspectionType type) {
        List<Dvir> daysDvirs = findDvirsForDay(equipmentId, userId, daily);
        if (daysDvirs != null) {
            for (Dvir dvir : daysDvirs) {
                if (dvir.getInspectionType() == type) return true;
            }
        }
        return false;
    }

    /**
     * Wraps the single equipment id in a list for findDvirs, with a window from the daily's start
     * time to one day later.
     */
    private List<Dvir> findDvirsForDay(long equipmentId, long userId, IDriverDaily daily) {
        DateTime startTime = daily.getStartDateTime();
        DateTime endTime = startTime.plusDays(1);
        return findDvirs(Collections.singletonList(equipmentId), userId, startTime, endTime);
    }

    public List<Dvir> getDailyDvirs(IUserPreferences preferences, IDriverDaily daily) {
        DateTime startTime = daily.getStartDateTime();
        DateTime endTime = startTime.plusDays(1);
        List<Dvir> dvirs = dvirProvider.findDvirsForUser(preferences.getUserServerId(), startTime, endTime);
        // An empty result becomes null, so callers must check for null rather than for an empty
        // list.
        return dvirs != null && dvirs.size() != 0 ? dvirs : null;
    }

    /**
     * Returns at most one URI: the report file in app storage whose name is built from the session
     * token and the DVIR, included only if it exists on disk.
     */
    private ArrayList<Uri> getDvirFiles(Dvir dvir, IUserSession session) {
        ArrayList<Uri> mResult = new ArrayList<Uri>();

        File temp = new File(FileUtils2.getStorageDir(context), FileUtils2.buildDvirFileName(session.getToken(), dvir));
        if (temp.exists()) {
            mResult.add(FileUtils2.getFileUri(context, temp));
        }

        return mResult;
    }

    /**
     * True only when that stored report file exists.
     */
    public boolean hasDvirFiles(Dvir dvir, IUserSession session) {
        return getDvirFiles(dvir, session).size() > 0;
    }

    /**
     * Sends to the comma-separated receiver addresses from preferences and copies the user's own
     * email, with the resource subject, no body and the RFC 822 MIME type; if no stored file
     * exists, the mail goes out without attachments.
     */
    public void emailDvir(Dvir dvir, IUserSession session) {
        emailSender.sendEmail(
                session.getPreferences().getPdfReceiverEmail().split(","),
                new String[]{nameFormatter.getUserEmail(session.getPreferences().getUserServerId())},
                context.getResources().getString(AppResources.StringResources.dvir_email_subject),
                null,
                EmailSender.rfc822MimeType,
                getDvirFiles(dvir, session));
    }
}
