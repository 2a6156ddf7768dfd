/*
 * Contract for filling a SelectInspectionTypeFragment with its dependencies.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dvir.SelectInspectionTypeFragment;

public interface DvirListInjector {
        void inject(SelectInspectionTypeFragment fragment);

        /**
         * The builder takes both the target fragment and an AppComponent; each setter returns the
         * builder so the calls chain before build().
         */
        interface Builder {
                Builder appComponent(AppComponent appComponent);

                DvirListInjector build();
                Builder selectInspectionTypeFragment(SelectInspectionTypeFragment selectInspectionTypeFragment);
        }
}
