/*
 * Contract for giving a VbusService its dependencies; the builder has no setters, only build().
 */
package com.solnonia.vtlib.injection;

import com.solnonia.vtlib.services.service_vbus.VbusService;

public interface VbusServiceInjector {
      void inject(VbusService service);
      interface Builder {
            VbusServiceInjector build();
      }
}
