/*
 * Assigns VbusService dependencies from outside that class: each static method writes one field of
 * the given service directly, which needs those fields to be visible to this class. Nothing orders
 * or checks the calls, so each setter must run before the service uses that dependency, and a null
 * argument is stored as is.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.os.HandlerThread;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.UserPermissionChecker;

public final class VbusServiceFieldSetter {

    public static void setSession(VbusService service, IUserSession session) {
        service.userSession = session;
    }

    public static void setAssetManager(VbusService service, AssetManager assetManager) {
        service.assetManager = assetManager;
    }

    public static void setWorkerThread(VbusService service, HandlerThread handlerThread) {
        service.handlerThread = handlerThread;
    }

    public static void setPreferences(VbusService service, AppPreferences sharedPrefs) {
        service.preferences = sharedPrefs;
    }

    public static void setUserPermissionChecker(VbusService service, UserPermissionChecker userPermissionChecker) {
        service.userPermissionChecker = userPermissionChecker;
    }

    public static void setDeviceServiceFactory(VbusService service, VbusDeviceServiceFactory deviceServiceFactory) {
        service.deviceServiceFactory = deviceServiceFactory;
    }
}
