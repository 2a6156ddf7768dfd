/*
 * Sets the service's package-private logsCore field from outside the class.
 */
package com.solnonia.vtlib.services.service_logs;

public final class DataLogsServiceInjector {
  public static void inject(DataLogsService dataLogsService, LogsCore logsCore) {
    dataLogsService.logsCore = logsCore;
  }
}
