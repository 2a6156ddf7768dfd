package com.solnonia.vtlib.module;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Backed by AppModule, not ServiceModule. Context is resolved on each call, and a null
 * NotificationManager throws NullPointerException with the message below.
 */
public final class NotificationManagerProvider implements Factory<NotificationManager> {
  private final Provider<Context> context;

  public NotificationManagerProvider(Provider<Context> context) {
    this.context = context;
  }

  @Override
  public NotificationManager get() {
    return Preconditions.checkNotNull(
        AppModule.provideNotificationManager(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NotificationManager> create(Provider<Context> context) {
    return new NotificationManagerProvider(context);
  }
}
