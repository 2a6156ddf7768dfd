/*
 * Keeps an in-memory map from log date to the current user's daily, seeded from the store when
 * constructed and then changed through setDailies and setPendingDailies. getDailyFor answers from
 * the map or builds a new daily through the loader. A new daily dated today or earlier is passed
 * to saveDaily, which may store it and request an incremental daily sync, and is then kept in the
 * map. Readers get lists copied from the map's values.
 */
package com.solnonia.vtlib.cache;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverDailyCache;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DailyLogManager;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Caches dailies by date, keeping only those whose getUserServerId() equals the session
 * preferences' getUserServerId(). dailyByDate is guarded by its own monitor.
 */
public class DriverDailyCache implements IDriverDailyCache {
    private final IUserSession session;
    private final DailyLogManager dailyLoader;
    private final com.solnonia.vtlib.provider.adapters.DriverDailyCache dailyStore;
    /**
     * Holds at most one daily per date; a later put for the same date replaces the earlier entry.
     */
    private final Map<LocalDate, IDriverDaily> dailyByDate;
    private final SyncManager syncAdapter;

    public DriverDailyCache(IUserSession session, DailyLogManager dailyLoader, com.solnonia.vtlib.provider.adapters.DriverDailyCache dailyStore, SyncManager syncAdapter) {
        this.session = session;
        this.dailyLoader = dailyLoader;
        this.dailyStore = dailyStore;
        this.syncAdapter = syncAdapter;
        this.dailyByDate = new HashMap();
        // Seeding goes through setDailies, so the loaded list passes the same user filter as any
        // later update.
        this.setDailies(dailyStore.findAllByUser(session.getPreferences().getUserServerId()));
    }

    @Override
    public void setDailies(List<IDriverDaily> dailies) {
        synchronized (this.dailyByDate) {
            // Dailies of other users are dropped. When the list holds two dailies for one date,
            // the later one in list order wins.
            StreamSupport.stream(dailies).filter((Predicate<IDriverDaily>) i -> i.getUserServerId() == DriverDailyCache.this.session.getPreferences().getUserServerId()).forEach(i -> {
                this.dailyByDate.put(i.getLogDate(), i);
            });
        }
    }

    @Override
    public void setPendingDailies(List<IDriverDaily> dailies) {
        synchronized (this.dailyByDate) {
            // A removed date is no longer in the map, so the next getDailyFor for it builds a new
            // daily through the loader unless setDailies adds one back first.
            StreamSupport.stream(dailies).filter((Predicate<IDriverDaily>) i -> i.getUserServerId() == DriverDailyCache.this.session.getPreferences().getUserServerId()).forEach(i -> {
                this.dailyByDate.remove(i.getLogDate());
            });
        }
    }

    @Override
    public IDriverDaily getDailyFor(LocalDate date) {
        // Locks nest as SessionManager.LOCK first, then the map's monitor; the other methods here
        // take only the map's monitor.
        synchronized (SessionManager.LOCK) {
            synchronized (this.dailyByDate) {
                if (this.dailyByDate.containsKey(date)) {
                    return this.dailyByDate.get(date);
                } else {
                    IDriverDaily daily = this.dailyLoader.createDailyLog(this.session, date);
                    // A future date is returned but neither saved nor cached, so each call for
                    // tomorrow builds a new daily. Today and past dates are passed to saveDaily
                    // and kept in the map.
                    if (!daily.getLogDate().isAfter(LocalDate.now())) {
                        this.saveDaily(daily);
                        this.dailyByDate.put(daily.getLogDate(), daily);
                    }

                    return daily;
                }
            }
        }
    }

    @Override
    public Collection<IDriverDaily> getDailies() {
        synchronized (this.dailyByDate) {
            // A copy taken under the lock; later map changes do not affect it.
            return Collections.unmodifiableCollection(new ArrayList<IDriverDaily>(this.dailyByDate.values()));
        }
    }

    @Override
    public Collection<IDriverDaily> getPendingDailies() {
        synchronized (this.dailyByDate) {
            // A copy taken under the lock, like getDailies; later map changes do not affect it.
            return new ArrayList<IDriverDaily>(this.dailyByDate.values());
        }
    }

    private void saveDaily(IDriverDaily d) {
        // Dates whose start of day, in the default time zone, falls before 2000-01-01 are neither
        // stored nor synced, though getDailyFor still caches them.
        if (d.getLogDate().toDateTimeAtStartOfDay().isBefore(new DateTime("2000-01-01"))) {
            return;
        }

        this.dailyStore.save(d);
        // Sync is requested only when session.getAccount() is non-null.
        if (this.session.getAccount() != null) {
            this.syncAdapter.requestDriverDailySync(SyncType.INCREMENTAL_SYNC, this.session);
        }
    }
}
