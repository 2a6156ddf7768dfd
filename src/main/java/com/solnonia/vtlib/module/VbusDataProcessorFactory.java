/*
 * Supplies a ConnectionFactory through VbusModule.createVbusDataProcessor and hands over all five
 * providers without resolving them. The session, connection-status adapter, malfunction DAO,
 * preferences and VbusReaderFactory are obtained only when the ConnectionFactory calls get() on
 * them. Building this object is therefore cheap, and the VbusReaderFactory chain is deferred.
 */
package com.solnonia.vtlib.module;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.connection2.ConnectionFactory;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VbusDataProcessorFactory implements Factory<ConnectionFactory> {
  private final Provider<IUserSession> userSession;

  private final Provider<DeviceManagerConnectionStatusDbAdapter> recreate;

  private final Provider<EldMalfunctionDao> eldMalfunctionDao;

  private final Provider<AppPreferences> preferences;

  /**
   * Yields the VbusReaderFactory. Passing it as a provider means that building the
   * ConnectionFactory does not create a reader factory.
   */
  private final Provider<VbusReaderFactory> dataSource;

  public VbusDataProcessorFactory(Provider<IUserSession> userSession,
      Provider<DeviceManagerConnectionStatusDbAdapter> recreate,
      Provider<EldMalfunctionDao> eldMalfunctionDao, Provider<AppPreferences> preferences,
      Provider<VbusReaderFactory> dataSource) {
    this.userSession = userSession;
    this.recreate = recreate;
    this.eldMalfunctionDao = eldMalfunctionDao;
    this.preferences = preferences;
    this.dataSource = dataSource;
  }

  @Override
  public ConnectionFactory get() {
    return provide();
  }

  public ConnectionFactory provide() {
    // Argument order must match createVbusDataProcessor: session, connection-status adapter,
    // malfunction DAO, preferences, reader factory. A null return throws NullPointerException with
    // the shown message.
    return Preconditions.checkNotNull(VbusModule.createVbusDataProcessor(userSession, recreate, eldMalfunctionDao, preferences, dataSource), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the five providers only; resolving is left to the ConnectionFactory.
   */
  public static Factory<ConnectionFactory> create(Provider<IUserSession> userSession,
      Provider<DeviceManagerConnectionStatusDbAdapter> recreate,
      Provider<EldMalfunctionDao> eldMalfunctionDao, Provider<AppPreferences> preferences,
      Provider<VbusReaderFactory> dataSource) {
    return new VbusDataProcessorFactory(userSession, recreate, eldMalfunctionDao, preferences, dataSource);
  }
}
