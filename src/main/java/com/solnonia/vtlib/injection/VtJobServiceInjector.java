package com.solnonia.vtlib.injection;

import com.solnonia.vtlib.services.VtJobService;

/**
 * Its builder has no setters, so build() needs no inputs.
 */
public interface VtJobServiceInjector {
      void inject(VtJobService jobService);
      interface Builder {
            VtJobServiceInjector build();
      }
}
