/*
 * Derives IUserPreferences from the user session. get() resolves the IUserSession provider, passes
 * the session to ServiceModule.provideUserPreferences and throws NullPointerException on a null
 * result. UserSessionProvider produces the IUserSession type, so this factory sits downstream of
 * it.
 */
package com.solnonia.vtlib.module;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserPreferencesProvider implements Factory<IUserPreferences> {
  private final Provider<IUserSession> userSession;

  public UserPreferencesProvider(Provider<IUserSession> userSession) {
    this.userSession = userSession;
  }

  @Override
  public IUserPreferences get() {
    return Preconditions.checkNotNull(
        ServiceModule.provideUserPreferences(userSession.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IUserPreferences> create(Provider<IUserSession> userSession) {
    return new UserPreferencesProvider(userSession);
  }
}
