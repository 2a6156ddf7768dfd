/*
 * Declares a subcomponent that injects a VtService, made by a builder that takes no arguments.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.vtlib.services.VtService;

public interface VtServiceComponent {

    void inject(VtService vtService);

    interface VtServiceComponentBuilder {
        VtServiceComponent build();
    }
}
