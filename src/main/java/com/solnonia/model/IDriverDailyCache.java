/*
 * Holds driver dailies that are looked up by LocalDate, plus a separate pending list. Its setters
 * take Lists while its getters return Collections.
 */
package com.solnonia.model;

import java.util.Collection;
import java.util.List;

import org.joda.time.LocalDate;

public interface IDriverDailyCache {

    public IDriverDaily getDailyFor(LocalDate date);

    public Collection<IDriverDaily> getDailies();

    public void setDailies(List<IDriverDaily> dailies);

    public Collection<IDriverDaily> getPendingDailies();

    public void setPendingDailies(List<IDriverDaily> pendingDailies);
}
