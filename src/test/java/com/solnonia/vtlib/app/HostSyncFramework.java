package com.solnonia.vtlib.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The system's sync framework (installed for every test in robolectric.properties). Robolectric keeps only the last
 * extras requested per account; this keeps every ContentResolver.requestSync of the running app, and
 * runRequestedSyncs hands each, in the order requested, to the app's sync adapter, as a phone's framework does.
 */
@Implements(ContentResolver.class)
public class HostSyncFramework extends ShadowContentResolver {
    private static final Map<Application, List<Object[]>> requested = new WeakHashMap<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (requested) {
            requested.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new ArrayList<>()).add(new Object[] {account, extras});
        }
    }

    /** Runs the syncs requested so far, and those they request, for the accounts still on the device. */
    public static SyncResult runRequestedSyncs() {
        Application app = RuntimeEnvironment.getApplication();
        SyncResult result = new SyncResult();
        for (Object[] next; (next = next(app)) != null; ) {
            if (!Arrays.asList(AccountManager.get(app).getAccounts()).contains(next[0])) continue;
            new SyncAdapter(app).onPerformSync((Account) next[0], (Bundle) next[1], VtContract.AUTHORITY, null, result);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private static Object[] next(Application app) {
        synchronized (requested) {
            List<Object[]> queue = requested.get(app);
            return queue == null || queue.isEmpty() ? null : queue.remove(0);
        }
    }
}
