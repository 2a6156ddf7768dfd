/*
 * Sends the push message types FcmService handles, built as RemoteMessages, straight to
 * onMessageReceived or onNewToken. Before each test an account of the app's type is added with
 * USER_ID "1", a LoggedInUser row with its email is inserted, and the service is created through
 * Robolectric. Each test then checks one side effect: a sync request, a deleted record, a posted
 * notification, or a stored token together with a scheduled registration job.
 */
package com.solnonia.vtlib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.VtContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.Map;

/** Each kind of push message FcmService handles, delivered as Firebase would deliver it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VtApplication.class)
public class FcmServiceTest {
    private Context app;
    private Account account;
    private FcmService service;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        account = new Account("driver@sample.example", app.getString(R.string.account_type));
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(account, "driver123", null);
        // USER_ID "1" is the id that the reassign test's toUserId names.
        am.setUserData(account, "USER_ID", "1");
        ContentValues user = new ContentValues();
        user.put("email", account.name);
        app.getContentResolver().insert(VtContract.LoggedInUser.CONTENT_URI, user);
        // setupService creates the service and calls its onCreate, so that it is ready to receive
        // messages.
        service = Robolectric.setupService(FcmService.class);
    }

    private void deliver(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as key, value pairs: ("type", "x", "to", "y") becomes {type=x,
        // to=y}. An odd count throws on the last key, and a repeated key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aSyncMessageRequestsASyncOfThatTypeForTheAccount() {
        deliver("type", "incremental_sync", "to", account.name, "objectType", "work_order");

        // Robolectric's resolver records the requestSync calls for each account and authority
        // pair, including the extras each call passed.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, VtContract.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertEquals("work_order", status.syncExtras.getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE"));
    }

    @Test
    public void aDeleteMessageRemovesTheLocalRecordWithThatServerId() {
        JobSite site = new JobSite().setName("Old yard");
        site.setServerId(42);
        VtApplication.getInstance().getAppComponent().getJobSiteDao().insert2(site);

        // The "to" address is not the signed-in account's, yet the record must still be deleted,
        // so the deletion is keyed by the server id in "payload".
        deliver("type", "delete_from_gcm_message", "to", "someone@else.example", "objectType", "job_site", "payload", "42");

        assertNull(VtApplication.getInstance().getAppComponent().getJobSiteDao().findByServerId(42));
    }

    @Test
    public void aReassignMessageShowsTheViewLogAlertToItsUser() {
        // Gives the account a session, so the reassign alert has a signed-in user to be shown to.
        VtApplication.getInstance().getAppComponent().getSessionManager().addSession(account.name);

        deliver("type", "reassign", "title", "Log reassigned", "body", "A co-driver gave you 2 events",
                "time", "Dec 16, 2026  06:30 AM", "toUserId", "1");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, and its content title is the message's "title"
        // field.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Log reassigned", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void aNewTokenIsStoredAndItsRegistrationJobScheduled() {
        AccountManager am = AccountManager.get(app);
        // Seeds an old registration id so that the test can show onNewToken clearing it.
        am.setUserData(account, "GCM_REGISTRATION_ID", "old-token");

        service.onNewToken("new-token");

        assertEquals("new-token", VtApplication.getInstance().getAppComponent().getPreferencesManager().getFcmToken());
        assertNull(am.getUserData(account, "GCM_REGISTRATION_ID"));
        boolean scheduled = false;
        // Looks for the registration job by the tag stored in each pending job's extras; |= keeps
        // the flag true once any job matches.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            scheduled |= "TASK_GCM_REGISTRATION".equals(job.getExtras().getString("com.firebase.jobdispatcher.tag"));
        }
        assertTrue(scheduled);
    }
}
