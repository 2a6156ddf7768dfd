/*
 * Static recipes behind the service-layer factories. They create and start a background
 * HandlerThread, wrap it in a Handler, and take the user session from the session manager's
 * background session. They then build the logger, GPS position and tracking services and
 * compliance checks from those pieces. Smaller dependencies such as user preferences and the
 * LocationManager are derived from the session and the context. Most objects here take the Handler
 * and the session, so background work shares one looper when one Handler is injected.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import android.location.LocationManager;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.compliance_tests.Monitor;
import com.solnonia.vtlib.compliance_tests.StorageSpaceCheck;
import com.solnonia.vtlib.compliance_tests.UnidentifiedDrivingCheck;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.gps.EldPositionService;
import com.solnonia.vtlib.services.gps2.TrackingService;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BorderCrossingHandler;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_logs.LogsCore;

public abstract class ServiceModule {
   static HandlerThread createHandlerThread() {
      // priority 10 is the background thread priority
      HandlerThread thread = new HandlerThread("VtServiceThread", 10);
      // The thread must be started before it is returned. For a thread that is not alive,
      // getLooper() in createHandler would return null.
      thread.start();
      return thread;
   }

   static Handler createHandler(HandlerThread thread) {
      // getLooper() waits until the started thread has prepared its looper, so the Handler is
      // bound to a live looper.
      return new Handler(thread.getLooper());
   }

   static IUserSession provideUserSession(SessionManager sessionManager) {
      // Returns the session manager's background session. Services built here that take an
      // IUserSession receive this session when they are wired through UserSessionFactory2.
      return sessionManager.getBackgroundSession();
   }

   static LogsCore createServiceLogger(Context context, Handler handler, IUserSession userSession, AppPreferences appPreferences, SharedPreferences sharedPreferences) {
      return new LogsCore(context, handler, userSession, appPreferences, sharedPreferences);
   }

   static IUserPreferences provideUserPreferences(IUserSession userSession) {
      // Preferences are read from the supplied session, so they follow whichever session is
      // injected.
      return userSession.getPreferences();
   }

   static LocationManager provideLocationManager(Context context) {
      // The cast is sound because Context.LOCATION_SERVICE maps to LocationManager.
      return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
   }

   static EldPositionService provideEldPositionService(SessionManager sessionManager, Context context, Handler handler, IUserSession userSession, EldMalfunctionDao eldMalfunctionDao, AppPreferences appPreferences, SharedPreferences sharedPreferences, LocationManager locationManager, BorderCrossingHandler borderCrossingHandler) {
      return new EldPositionService(sessionManager, context, handler, userSession, eldMalfunctionDao, appPreferences, sharedPreferences, locationManager, borderCrossingHandler);
   }

   static TrackingService provideTrackingService(Context context, Handler handler, IUserSession userSession, AppPreferences appPreferences, SharedPreferences sharedPreferences) {
      return new TrackingService(context, handler, userSession, appPreferences, sharedPreferences);
   }

   /**
    * Both compliance checks are returned as Monitor, so callers see only the shared interface.
    * This check, unlike the unidentified-driving one, needs no driver history or sync manager.
    */
   static Monitor provideStorageSpaceCheck(IUserSession userSession, Handler handler, EldMalfunctionDao eldMalfunctionDao, AppPreferences appPreferences) {
      return new StorageSpaceCheck(userSession, handler, eldMalfunctionDao, appPreferences);
   }

   static Monitor provideUnidentifiedDrivingCheck(IUserSession userSession, Handler handler, DriverHistoryDao driverHistoryDao, EldMalfunctionDao eldMalfunctionDao, AppPreferences appPreferences, SyncManager syncManager) {
      return new UnidentifiedDrivingCheck(userSession, handler, driverHistoryDao, eldMalfunctionDao, appPreferences, syncManager);
   }
}
