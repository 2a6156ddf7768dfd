package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_logs.LogsCore;

public abstract class ServiceModule {
   static HandlerThread createHandlerThread() {
      // priority 10 is the background thread priority
      HandlerThread thread = new HandlerThread("VtServiceThread", 10);
      // Must be started before use, because getLooper() returns null on an unstarted thread. Each
      // call starts another thread that nothing here quits.
      thread.start();
      return thread;
   }

   static Handler createHandler(HandlerThread thread) {
      // Messages posted to this handler run on the given thread, not the caller's.
      return new Handler(thread.getLooper());
   }

   static IUserSession provideUserSession(SessionManager sessionManager) {
      // Always the background session from SessionManager.
      return sessionManager.getBackgroundSession();
   }

   static LogsCore createServiceLogger(Context context, Handler handler, IUserSession userSession, AppPreferences appPreferences, SharedPreferences sharedPreferences) {
      return new LogsCore(context, handler, userSession, appPreferences, sharedPreferences);
   }
}
