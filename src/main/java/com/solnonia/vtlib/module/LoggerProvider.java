package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.AccountPropertyDbAdapter;
import com.solnonia.vtlib.util.HosAccountProperties;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies HosAccountProperties through AppModule.provideHosAccountProperties from context and an
 * AccountPropertyDbAdapter. Both providers are queried on each get(), context first, and a null
 * result throws NullPointerException.
 */
public final class LoggerProvider implements Factory<HosAccountProperties> {
  private final Provider<Context> context;

  private final Provider<AccountPropertyDbAdapter> database;

  public LoggerProvider(Provider<Context> context,
      Provider<AccountPropertyDbAdapter> database) {
    this.context = context;
    this.database = database;
  }

  @Override
  public HosAccountProperties get() {
    return Preconditions.checkNotNull(
        AppModule.provideHosAccountProperties(context.get(), database.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HosAccountProperties> create(Provider<Context> context,
      Provider<AccountPropertyDbAdapter> database) {
    return new LoggerProvider(context, database);
  }
}
