/*
 * Static setters that each write one of VtService's package-private injected fields directly. They
 * do no checks and call nothing on the service. A value therefore matters only to service code
 * that reads the field after it is set.
 */
package com.solnonia.vtlib.services;

import android.os.Handler;
import android.os.HandlerThread;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.driverstatus.DriverStatusService;
import com.solnonia.vtlib.services.gps.EldPositionService;
import com.solnonia.vtlib.services.gps2.TrackingService;
import com.solnonia.vtlib.services.service_logs.LogsCore;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService;
import com.solnonia.vtlib.services.service_violation.ViolationMonitorService;

/**
 * Injects data into {@link VtService}
 */
public final class VtServiceInjector {
    public static void injectDriverStatusHelper(VtService injectee, DriverStatusService helper) {
        injectee.driverStatusHelper = helper;
    }

    public static void injectViolationHelper(VtService injectee, ViolationMonitorService helper) {
        injectee.violationHelper = helper;
    }

    public static void injectPositionHelper(VtService injectee, EldPositionService helper) {
        injectee.positionHelper = helper;
    }

    public static void injectMalfunctionHelper(VtService injectee, MalfunctionService helper) {
        injectee.malfunctionHelper = helper;
    }

    public static void injectTrackingHelper(VtService injectee, TrackingService helper) {
        injectee.trackingHelper = helper;
    }

    /**
     * The service adds its preference listener to this object in onCreate and removes it in
     * onDestroy. Replacing it in between leaves the listener on the earlier object.
     */
    public static void injectUserPreferences(VtService injectee, IUserPreferences userPreferences) {
        injectee.userPreferences = userPreferences;
    }

    public static void injectPreferences(VtService injectee, AppPreferences preferences) {
        injectee.preferences = preferences;
    }

    /**
     * onDestroy quits this thread, so a thread set here ends with the service.
     */
    public static void injectHandlerThread(VtService injectee, HandlerThread handlerThread) {
        injectee.handlerThread = handlerThread;
    }

    public static void injectLogsHelper(VtService injectee, LogsCore helper) {
        injectee.logsHelper = helper;
    }

    public static void injectUserSession(VtService injectee, IUserSession userSession) {
        injectee.userSession = userSession;
    }

    /**
     * Carries the repeating HOS check, and the service passes it to the weigh station detector.
     * onDestroy removes only the HOS callback from it.
     */
    public static void injectHandler(VtService injectee, Handler handler) {
        injectee.handler = handler;
    }


    /**
     * Serves every malfunction lookup, insert and update made by the service's sync and power
     * record logic.
     */
    public static void injectDatabase(VtService injectee, EldMalfunctionDao database) {
        injectee.database = database;
    }
}
