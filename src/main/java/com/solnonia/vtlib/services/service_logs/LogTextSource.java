/*
 * Supplies the text that saveDataCollectionLog appends to the data-collection log.
 */
package com.solnonia.vtlib.services.service_logs;

public interface LogTextSource {
  String getText();
}
