/*
 * Declares the state of one signed-in user: its HOS container and algorithm, preferences, account
 * objects, token and set ids. It also holds flags for syncing, online, locked, read-only,
 * recording and tracking, several with setters. It carries a start time, a last sync-diagnostic
 * time and a set of linked sessions of the same type.
 */
package com.solnonia.vtlib.model;

import android.accounts.Account;

import com.solnonia.model.IUserPreferences;

import java.util.Set;

import org.joda.time.DateTime;

public interface IUserSession {

    IHosContainer getHosContainer();

    IHosAlgorithm getHosAlgorithm();

    IUserPreferences getPreferences();

    IVtAccount getVtAccount();

    boolean isSyncing();

    void setSyncEnabled(boolean syncEnabled);

    boolean isOnline();

    boolean isLocked();

    boolean isReadOnly();

    boolean isRecording();

    void setRecording(boolean active);

    boolean isTracking();

    void setTracking(boolean active);

    void setActive(boolean active);

    void setLinkedSessions(Set<IUserSession> localSessions);

    Set<IUserSession> getLinkedSessions();

    void setPaused(boolean paused);

    void setStartTime(DateTime now);

    void setLastSyncDiagnostic(DateTime lastSyncDiagnostic);

    DateTime getStartTime();

    DateTime getLastSyncDiagnostic();

    Account getAccount();

    String getToken();

    long[] getSetIds();
}
