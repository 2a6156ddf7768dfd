/*
 * Runs the app's sync adapter and API client against a BackendServer that starts once for the
 * class on port 0 and is seeded from a JSON file. LocalServerApp puts the server address and the
 * HTTP flag into default shared preferences before the application starts. SystemAccountManager
 * asks the app's authenticator for any token that is not cached. Before each test an account is
 * added and given a session token from a real login. Each test then changes job sites or settings
 * on one side, calls sync(), and checks the other side; one test instead expires the session and
 * shows the call is retried.
 */
package com.solnonia.vtlib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.HostSyncFramework;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.authenticator.SessionApiClient;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Collections;

import okhttp3.Response;
import stub.backend.BackendServer;

/** The sync adapter against the backend stand-in on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncBackendTest.LocalServerApp.class, shadows = SyncBackendTest.SystemAccountManager.class)
public class SyncBackendTest {
    private static BackendServer server;

    /** The app as installed on a device whose server setting points at the stand-in (set before the app starts). */
    public static class LocalServerApp extends VtApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so both values are stored before super.onCreate runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.preference_server_key), "localhost:" + server.getPort())
                    .putBoolean(getString(R.string.preference_use_http_protocol_key), true).commit();
            // Must come after the preferences are written, which is how the started app picks up
            // the local address.
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0, "stubs/backend/seed.json");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Plays the system's part: a token that is not cached is asked of the app's authenticator. */
    @Implements(AccountManager.class)
    public static class SystemAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String type, boolean notify) {
            // A cached token is returned unchanged; only a missing one leads to a call to the
            // authenticator.
            String token = peekAuthToken(account, type);
            if (token != null) return token;
            try {
                // Called with no response or options; the returned Bundle carries the token under
                // KEY_AUTHTOKEN.
                token = new SolnoNiaAccountAuthenticator(RuntimeEnvironment.getApplication())
                        .getAuthToken(null, account, type, null).getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                // Any failure to get a token fails the test at once rather than returning null to
                // the caller.
                throw new AssertionError(e);
            }
            // Caching the new token lets later requests for the same account and type reuse it
            // until it is invalidated.
            setAuthToken(account, type, token);
            return token;
        }
    }

    private AppComponent component;
    private Account account;

    @Before
    public void logIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        component = VtApplication.getInstance().getAppComponent();
        account = new Account("driver@sample.example", app.getString(R.string.account_type));
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(account, "driver123", null);
        // User id 1 matches the userId that the settings test puts on the server record and then
        // looks up locally.
        am.setUserData(account, "USER_ID", "1");
        // Logs in through the session API and stores the session id as the "Full access" token,
        // the type that the expiry test reads.
        am.setAuthToken(account, "Full access", new SessionApiClient(component.getApiClient(), app.getString(R.string.api_login),
                app.getString(R.string.api_accept_eula)).login(account.name, "driver123").getJsessionId());
    }

    /**
     * The drawer's sync for the account through SyncManager; the system's part: the sync framework hands the extras
     * SyncManager requested to the adapter, whose COMPLETED broadcast clears the pending request.
     */
    private void sync() {
        component.getSyncManager().requestSyncForAccount(account, SyncObjectType.ALL, SyncType.FULL_SYNC);
        // The requested sync runs in this thread; an error in the returned SyncResult fails the
        // test with its text.
        SyncResult result = HostSyncFramework.runRequestedSyncs();
        assertFalse(result.toString(), result.hasError());
    }

    @Test
    public void aJobSiteWrittenOnTheDeviceIsUploadedAndFetchedBack() throws Exception {
        JobSite site = new JobSite().setName("Yard 7");
        // DIRTY marks the row as changed on the device, the state the upload depends on.
        site.setRestState(RestState.DIRTY);
        component.getJobSiteDao().insert2(site);

        sync();

        // 0 means not found; the loop keeps the id of the record named "Yard 7".
        long serverId = 0;
        for (JsonObject r : server.getRecords("api/jobsites")) {
            if (r.get("name").getAsString().equals("Yard 7")) serverId = r.get("id").getAsLong();
        }
        assertNotEquals(0, serverId);
        // The local row now carries the server's id, which shows the sync wrote the id back;
        // get(0) treats it as the only stored site.
        assertEquals(serverId, ((JobSite) component.getJobSiteDao().findAll().get(0)).getServerId());
        // Fetching the site by its id through the API client shows the server record is served at
        // its own path.
        Response fetched = component.getApiClient().execute(component.getApiClient()
                .newGzipGetCall(account, "api/jobsites/" + serverId, null));
        assertTrue(fetched.body().string().contains("Yard 7"));
    }

    @Test
    public void aJobSiteChangedOnTheServerArrivesOnTheNextSync() {
        JsonObject record = new JsonObject();
        record.addProperty("name", "North gate");
        // putRecord returns the stored record, which carries the id the server assigned.
        long serverId = server.putRecord("api/jobsites", record).get("id").getAsLong();
        sync();

        record.addProperty("name", "North gate 2");
        // The renamed record is put again; the next sync must bring the new name to the same
        // server id.
        server.putRecord("api/jobsites", record);
        sync();

        JobSite local = (JobSite) component.getJobSiteDao().findByServerId(serverId);
        assertEquals("North gate 2", local.getName());
    }

    @Test
    public void aJobSiteDeletedOnTheDeviceIsDeletedOnTheServer() {
        JsonObject record = new JsonObject();
        record.addProperty("name", "South gate");
        long serverId = server.putRecord("api/jobsites", record).get("id").getAsLong();
        sync();

        // as the job site list's delete does
        component.getJobSiteDao().setRestState(component.getJobSiteDao().findByServerId(serverId).getLocalId(), RestState.DELETING);
        sync();

        // The server keeps the record but marks it with deletedAt, while the device no longer has
        // it.
        assertTrue(server.getRecords("api/jobsites").stream().anyMatch(r -> r.get("id").getAsLong() == serverId && r.has("deletedAt")));
        assertNull(component.getJobSiteDao().findByServerId(serverId));
    }

    @Test
    public void anExpiredSessionIsRefreshedAndTheCallRetried() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // Read before the sessions expire, so the final check can show the token was replaced.
        String expired = am.peekAuthToken(account, "Full access");
        server.expireSessions();

        // The token interceptor asks the account's authenticator for a new session and sends the request again
        // with the new cookie.
        Response response = component.getApiClient().execute(component.getApiClient()
                .newGzipGetCall(account, "api/my_user", Collections.<String, String>emptyMap()));

        // A 200 shows the retried request succeeded with the new session.
        assertEquals(200, response.code());
        assertNotEquals(expired, am.peekAuthToken(account, "Full access"));
    }

    @Test
    public void aSettingChangedOnTheServerArrivesOnTheNextSync() {
        JsonObject setting = new JsonObject();
        setting.addProperty("userId", 1);
        setting.addProperty("prefType", "STRING_PREF");
        setting.addProperty("key", "key_prefs_carrier");
        setting.addProperty("stringVal", "Acme Freight");
        // The setting is keyed by userId, prefType and key; putting it again with a new stringVal
        // changes the same setting.
        server.putRecord("api/user_preference", setting);
        sync();

        setting.addProperty("stringVal", "Acme Freight West");
        server.putRecord("api/user_preference", setting);
        sync();

        // Looked up on the device by user 1 and key, the value must be the second one the server
        // stored.
        assertEquals("Acme Freight West", component.getUserPreferenceProvider().findPreference(1, "key_prefs_carrier").getValue());
    }
}
