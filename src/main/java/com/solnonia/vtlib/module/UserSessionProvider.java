/*
 * Turns a SessionManager into an IUserSession through ServiceModule.provideUserSession, resolving
 * the SessionManager provider on each get() and throwing NullPointerException if the session is
 * null. AppComponentProvider produces the SessionManager type, and several factories here consume
 * IUserSession.
 */
package com.solnonia.vtlib.module;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserSessionProvider implements Factory<IUserSession> {
  private final Provider<SessionManager> appComponent;

  public UserSessionProvider(Provider<SessionManager> appComponent) {
    this.appComponent = appComponent;
  }

  @Override
  public IUserSession get() {
    return Preconditions.checkNotNull(
        ServiceModule.provideUserSession(appComponent.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IUserSession> create(Provider<SessionManager> appComponent) {
    return new UserSessionProvider(appComponent);
  }
}
