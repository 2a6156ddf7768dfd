/*
 * Per-account session that joins an Android account, its app account, the user's preferences, a
 * HOS container and a set of linked co-driver sessions. Several state getters and setters pass
 * straight through to the app account or the account helper, while others read and write local
 * flags. Identity comes from the username and user server id in the preferences.
 */
package com.solnonia.vtlib.model.impl;

import android.accounts.Account;

import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.HosContainerFactory;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.IVtAccount;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class UserSession implements IUserSession {

    /**
     * Locked sessions sort first, then ties are ordered by account name ignoring case. For
     * example, a locked "bob" comes before an unlocked "Alice", and among unlocked sessions
     * "alice" comes before "Bob".
     */
    public static final Comparator<IUserSession> ACCOUNT_NAME_COMPARATOR = (l, r) -> {
        if (l.isLocked() && !r.isLocked())
            return -1;
        else if (r.isLocked() && !l.isLocked())
            return 1;
        else
            return l.getToken().compareToIgnoreCase(r.getToken());
    };

    private final AccountHelper accountGeneral;
    private final Account androidAccount;
    private final Set<IUserSession> coDrivers;
    private final boolean isUnidentifiedDriver;
    private final IUserPreferences userPrefs;
    private final IHosContainer hosContainer;
    private final IVtAccount vtAccount;

    /**
     * Both diagnostic times start at the epoch, 0 ms, rather than null.
     */
    private DateTime lastDataRecordingDiagnostic;
    private DateTime lastSyncDiagnostic;
    private boolean hasClearedDataTransferDiagnostic = false;
    private boolean hasClearedPowerCompliance = false;
    private boolean hasClearedUnidentifiedDiagnostic = false;


    /**
     * Creates a IUserSession.
     */
    public UserSession(AccountHelper accountGeneral, Account androidAccount, HosContainerFactory hosContainerFactory,
                       boolean isUnidentifiedDriver, IUserPreferences userPrefs, IVtAccount vtAccount) {
        this.lastDataRecordingDiagnostic = new DateTime(0L);
        this.lastSyncDiagnostic = new DateTime(0L);
        this.accountGeneral = accountGeneral;
        this.androidAccount = androidAccount;
        this.coDrivers = new HashSet<>();
        this.isUnidentifiedDriver = isUnidentifiedDriver;
        this.userPrefs = userPrefs;
        this.vtAccount = vtAccount;
        // Runs last, so the factory receives this session with every other field already assigned.
        this.hosContainer = hosContainerFactory.createHosContainer(this);
    }

    @Override
    public String getToken() {
        return vtAccount.getAccountName();
    }

    /**
     * Returns the Android Account
     */
    @Override
    public Account getAccount() {
        return androidAccount;
    }

    @Override
    public Set<IUserSession> getLinkedSessions() {
        // Returns a read-only view that reflects later calls to setLinkedSessions.
        return Collections.unmodifiableSet(coDrivers);
    }

    @Override
    public void setLinkedSessions(Set<IUserSession> linkedSessions) {
        // The old set is cleared first, so null leaves the session with no linked sessions.
        coDrivers.clear();

        if (linkedSessions == null)
            return;

        for (IUserSession session : linkedSessions)
            if (session != this)
                coDrivers.add(session);
    }

    @Override
    public boolean isRecording() {
        // Reads the flag that setSyncEnabled writes.
        return hasClearedDataTransferDiagnostic;
    }

    @Override
    public void setSyncEnabled(boolean recording) {
        hasClearedDataTransferDiagnostic = recording;
    }

    @Override
    public void setActive(boolean clearedComplianceAlerts) {
        // Writes a flag that no getter in this class reads.
        hasClearedPowerCompliance = clearedComplianceAlerts;
    }

    @Override
    public boolean isTracking() {
        // Reads the flag that setPaused writes.
        return hasClearedUnidentifiedDiagnostic;
    }

    @Override
    public void setPaused(boolean paused) {
        hasClearedUnidentifiedDiagnostic = paused;
    }

    @Override
    public IHosAlgorithm getHosAlgorithm() {
        return hosContainer.getAlgorithm();
    }

    @Override
    public IHosContainer getHosContainer() {
        return hosContainer;
    }

    @Override
    public boolean isOnline() {
        // isOnline, isLocked and their setters, setRecording and setTracking, read and write the
        // app account's primary and background flags.
        return vtAccount.isPrimary();
    }

    @Override
    public void setRecording(boolean recording) {
        vtAccount.setPrimary(recording);
    }

    @Override
    public boolean isSyncing() {
        // Asks the account helper on every call whether the account's permissions include
        // PERM_IS_DRIVER.
        return accountGeneral.getUserPermissions(androidAccount).contains(UserPermission.PERM_IS_DRIVER);
    }

    @Override
    public boolean isLocked() {
        return vtAccount.isBackgroundAccount();
    }

    @Override
    public void setTracking(boolean tracking) {
        vtAccount.setBackgroundAccount(tracking);
    }

    @Override
    public boolean isReadOnly() {
        // Fixed at construction from isUnidentifiedDriver.
        return isUnidentifiedDriver;
    }

    @Override
    public DateTime getStartTime() {
        return lastDataRecordingDiagnostic;
    }

    @Override
    public void setStartTime(DateTime lastDataRecordingDiagnostic) {
        this.lastDataRecordingDiagnostic = lastDataRecordingDiagnostic;
    }

    @Override
    public DateTime getLastSyncDiagnostic() {
        return lastSyncDiagnostic;
    }

    @Override
    public void setLastSyncDiagnostic(DateTime lastSyncDiagnostic) {
        this.lastSyncDiagnostic = lastSyncDiagnostic;
    }

    @Override
    public IUserPreferences getPreferences() {
        return userPrefs;
    }

    @Override
    public long[] getSetIds() {
        // Delegates to the account helper on every call, so no copy is kept here.
        return accountGeneral.getVisibilitySetIds(androidAccount);
    }

    @Override
    public IVtAccount getVtAccount() {
        return vtAccount;
    }

    @Override
    public int hashCode() {
        int ret = 17;

        ret = 31 * ret + getPreferences().getUsername().hashCode();
        // The long id is narrowed to int, so only its low 32 bits go into the hash. Equal sessions
        // still hash alike, as equals compares the full value.
        ret = 31 * ret + (int) getPreferences().getUserServerId();

        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        else if (o instanceof UserSession) {
            UserSession that = (UserSession) o;

            // Matches hashCode by using the same two preference values. Only UserSession instances
            // can compare equal, not other IUserSession types.
            return that.getPreferences().getUsername().equals(getPreferences().getUsername())
                    && that.getPreferences().getUserServerId() == getPreferences().getUserServerId();
        } else
            return false;
    }
}
