/*
 * Robolectric tests of the start path, each against its own backend server: the first login
 * reaches the dashboard and creates two accounts, a wrong password leaves a failure dialog and no
 * account, a saved password is filled in from the account, and the EULA is asked once. Later tests
 * log out (syncs, then the splash with launch type 2 and the start screen), upload the
 * data-collection log and the previous day's data on logout, add a co-driver and switch to that
 * session, find the old-account cleanup job scheduled at app start, and renew an
 * unidentified-driver token. StartPath's helpers perform the taps and intents. State such as
 * accounts, the EULA acceptance and the intent queue carries over between steps within one test,
 * so step order matters.
 */
package com.solnonia.vtlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.solnonia.drivertraq.main.MainDashboardFragment;
import com.solnonia.hos_integration.main.EntryActivity;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.eula.EulaActivity;
import com.solnonia.vtlib.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import stub.backend.BackendServer;

/**
 * Launch, EULA, login against the backend stand-in, the main screen, logout and its log
 * upload; the app's start schedules the old-account cleanup; the unidentified-driver account's session is renewed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    /**
     * Started before each test and stopped after it.
     */
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Also points the app's server preference at this server's port, which the login needs.
        server = StartPath.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Passes straight through to StartPath.logInToHome.
     */
    private Activity logInToHome(String user, String password, boolean addAccount) throws Exception {
        return StartPath.logInToHome(user, password, addAccount);
    }

    @Test
    public void aNewUserLogsInAndReachesTheDashboard() throws Exception {
        Activity home = logInToHome(StartPath.USER, StartPath.PASSWORD, false);

        // The screen after the splash is the drawer activity, with the dashboard fragment in its
        // content frame.
        assertTrue(home instanceof MainActivityDrawer);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.frame_container) instanceof MainDashboardFragment);
        // the driver's account, and the account's unidentified-driver account that the first login sets up
        assertEquals(2, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
        // The foreground session's token is the user name itself.
        assertEquals(StartPath.USER, VtApplication.getComponent(app).getForegroundSession().getToken());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheLoginFailedMessage() throws Exception {
        AuthenticatorActivity login = StartPath.launchToLogin();
        StartPath.logIn(login, StartPath.USER, "wrong-password");
        // Polls until the login screen shows the failure dialog under its tag.
        StartPath.waitFor(() -> login.getFragmentManager().findFragmentByTag("LoginFailedDialog") != null);

        DialogFragment failed = (DialogFragment) login.getFragmentManager().findFragmentByTag("LoginFailedDialog");
        // The shown message is read from the dialog fragment's arguments under "errorMessage"; it
        // must not be empty.
        String message = failed.getArguments().getString("errorMessage");
        System.out.println("Refused: " + message);
        assertFalse(message.isEmpty());
        // The login screen stays open after the refusal, so the driver can try again.
        assertFalse(login.isFinishing());
        // A refused login leaves no account of the app's type behind.
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
    }

    /** With "save password" ticked, the next login screen fills the password in from the driver's account; no preference keeps it. */
    @Test
    public void aSavedPasswordIsFilledInFromTheAccountNotFromAPreference() throws Exception {
        ((android.widget.CheckBox) StartPath.launchToLogin().findViewById(R.id.savePasswordCb)).setChecked(true);
        logInToHome(StartPath.USER, StartPath.PASSWORD, false);

        // Opens the login screen as the co-driver add button does; its password field must already
        // hold the saved password.
        AuthenticatorActivity login = StartPath.addDriverToLogin();
        assertEquals(StartPath.PASSWORD, ((android.widget.EditText) login.findViewById(R.id.passwordEt)).getText().toString());
        // the login screen's preferences are the app's default ones
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue(StartPath.PASSWORD));
    }

    @Test
    public void theEulaIsAcceptedOnce() throws Exception {
        // The first launch accepts the EULA if it is asked for.
        StartPath.launchToLogin();

        // Second launch, with no launcher intent, from EntryActivity to the activity it starts.
        Activity start = StartPath.follow(Robolectric.buildActivity(EntryActivity.class).setup().get());
        assertTrue(start instanceof StartMainActivity);
        Intent next = shadowOf(start).peekNextStartedActivity();
        // Either nothing was started yet or the next activity is not the EULA.
        assertTrue(next == null || !EulaActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void loggingOutReturnsToLogin() throws Exception {
        Activity home = logInToHome(StartPath.USER, StartPath.PASSWORD, false);

        // Empties the intent queue so the intent read after the syncs is the logout's own.
        StartPath.clearStarted();
        confirmLogout(home);
        // the logout syncs first, then hands the accounts to the splash (launch type 2)
        StartPath.waitFor(() -> home.getFragmentManager().findFragmentByTag("syncDialogLogout") != null);
        // Runs the syncs the logout requested, which must finish before the logout goes on.
        HostSyncFramework.runRequestedSyncs();
        StartPath.waitFor(() -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
        Intent logout = shadowOf((android.app.Application) app).getNextStartedActivity();
        // The default of -1 makes a missing launch_type extra fail the check.
        assertEquals(2, logout.getIntExtra("launch_type", -1));
        Activity splash = Robolectric.buildActivity(SplashActivity.class, logout).setup().get();
        StartPath.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        // No logged-in session is left once the splash has handled the logout.
        assertTrue(VtApplication.getComponent(app).getLoggedInSessions().isEmpty());
        // The splash then sends the app back to the start screen that leads to login.
        assertTrue(StartPath.follow(splash) instanceof StartMainActivity);
    }

    /** The logout sends the data-collection log and last week's dated data folders to the backend. */
    @Test
    public void loggingOutSendsTheDataCollectionLogAndLastWeeksData() throws Exception {
        Activity home = logInToHome(StartPath.USER, StartPath.PASSWORD, false);
        // what the data-collection service left on the device: its log, and yesterday's data of vehicle 1
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        // Each file's content is its own name, so the bytes the server stores show which file
        // reached which endpoint.
        for (File file : new File[] {new File(StoragePaths.logsDir, "data-collection.log"),
                new File(StoragePaths.dataDir + File.separator + yesterday, yesterday + "-1.txt")}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), file.getName().getBytes());
        }

        confirmLogout(home);
        // Polls until both upload endpoints have received a file.
        StartPath.waitFor(() -> server.getFile("api/user_driver_histories/file") != null && server.getFile("api/trip_information/file") != null);
        assertEquals("data-collection.log", new String(server.getFile("api/user_driver_histories/file")));
        assertEquals(yesterday + "-1.txt", new String(server.getFile("api/trip_information/file")));
    }

    /**
     * Clicks logout, waits until a LogoutDialog is among the home screen's fragments, then presses
     * its positive button.
     */
    private void confirmLogout(Activity home) throws InterruptedException {
        home.findViewById(R.id.logout).performClick();
        StartPath.waitFor(() -> home.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.solnonia.vtlib.dialogs.LogoutDialog));
        ((android.support.v7.app.AlertDialog) ((DialogFragment) home.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.solnonia.vtlib.dialogs.LogoutDialog).findFirst().get()).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aSecondDriverIsAddedAndSwitchedTo() throws Exception {
        logInToHome(StartPath.USER, StartPath.PASSWORD, false);
        // A second login with addAccount true goes through the co-driver add screen instead of the
        // launcher.
        Activity home = logInToHome("codriver@sample.example", "codriver123", true);

        SessionManager sessions = VtApplication.getComponent(app);
        // Both drivers now hold logged-in sessions.
        assertEquals(2, sessions.getLoggedInSessions().size());
        // the switch-driver dialog's answer: the splash brings the co-driver's session to the foreground (launch type 1)
        StartPath.clearStarted();
        // Brings the co-driver's session forward; the app then starts the splash from the home
        // screen.
        sessions.activateSession("codriver@sample.example", true);
        // follow builds that splash from the intent the home screen started.
        Activity splash = StartPath.follow(home);
        StartPath.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals("codriver@sample.example", sessions.getForegroundSession().getToken());
        // The first driver's session still exists but is no longer the foreground one.
        assertNotEquals(sessions.getForegroundSession(), sessions.findSessionByUser(StartPath.USER));
    }

    @Test
    public void theAppsStartSchedulesTheOldAccountCleanup() {
        // Needs no login: the application's creation alone must have scheduled the job.
        boolean scheduled = false;
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // A job matches by the tag under the job dispatcher's extras key; |= keeps true once
            // any job has matched.
            scheduled |= "TASK_REMOVE_OLD_ACCOUNTS".equals(job.getExtras().getString("com.firebase.jobdispatcher.tag"));
        }
        assertTrue(scheduled);
    }

    @Test
    public void theUnidentifiedDriverAccountRenewsItsSessionOverAStalePassword() throws Exception {
        logInToHome(StartPath.USER, StartPath.PASSWORD, false);
        AccountManager am = AccountManager.get(app);
        // Picks the account flagged IS_UNIDENTIFIED_DRIVER as "true"; get() throws if the first
        // login did not create it.
        Account unidentified = java.util.Arrays.stream(am.getAccountsByType(app.getString(R.string.account_type)))
                .filter(a -> "true".equals(am.getUserData(a, "IS_UNIDENTIFIED_DRIVER"))).findFirst().get();
        // The stored password no longer matches the server's.
        am.setPassword(unidentified, "stale");
        // Invalidates the cached "Full access" token, so getAuthToken cannot simply return it.
        am.invalidateAuthToken(unidentified.type, am.peekAuthToken(unidentified, "Full access"));

        // Calls the authenticator directly with a null response, as AccountManager would for a
        // token request.
        Bundle renewed = new SolnoNiaAccountAuthenticator(app).getAuthToken(null, unidentified, "Full access", null);
        // A fresh token comes back despite the stale password.
        assertNotNull(renewed.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
