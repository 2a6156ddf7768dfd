/*
 * Declares a per-session HOS container. Listeners subscribe to algorithm changes, daily and
 * history changes are applied in batches, and the current algorithm can be read, checked or
 * reloaded.
 */
package com.solnonia.vtlib.model;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.ModelChanges;

public interface IHosContainer {

    void addListener(IHosContainerChangedListener listener);

    void removeListener(IHosContainerChangedListener listener);

    void applyDailyChanges(ModelChanges<IDriverDaily> changes);

    void applyHistoryChanges(ModelChanges<IDriverHistory> changes);

    IHosAlgorithm getAlgorithm();

    void runChecks();

    void reload();
}
