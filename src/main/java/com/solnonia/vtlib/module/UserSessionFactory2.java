package com.solnonia.vtlib.module;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Dagger factory that exposes the session manager's background session as the injectable
 * IUserSession by delegating to ServiceModule.provideUserSession.
 */
public final class UserSessionFactory2 implements Factory {
   private final Provider<SessionManager> appProvider;

   @Override
   public Object get() {
      return this.provideUserSession();
   }

   public UserSessionFactory2(Provider<SessionManager> appProvider) {
      this.appProvider = appProvider;
   }

   /**
    * Nothing is cached: each call asks the session manager again and throws NullPointerException
    * if no background session is returned.
    */
   public IUserSession provideUserSession() {
      return Preconditions.checkNotNull(ServiceModule.provideUserSession(this.appProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<IUserSession> create(Provider<SessionManager> appProvider) {
      return new UserSessionFactory2(appProvider);
   }
}
