/*
 * Contract for giving a DataLogsService its dependencies; its builder has no setters and goes
 * straight to build().
 */
package com.solnonia.vtlib.injection;

import com.solnonia.vtlib.services.service_logs.DataLogsService;

public interface DataLogsServiceInjector {
      void inject(DataLogsService service);
      interface Builder {
            DataLogsServiceInjector build();
      }
}
