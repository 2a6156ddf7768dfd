/*
 * Contract for filling a DvirHistoryFragment; its builder takes only that fragment, with no
 * AppComponent setter, before build().
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dvir.DvirHistoryFragment;

public interface DvirItemInjector {
      void inject(DvirHistoryFragment fragment);
      interface Builder {

            Builder dvirHistoryFragment(DvirHistoryFragment fragment);
            DvirItemInjector build();
      }
}
