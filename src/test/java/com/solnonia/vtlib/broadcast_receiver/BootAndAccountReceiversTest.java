/*
 * Drives the app's boot and account-change receivers with real system intents under Robolectric.
 * Before each test a driver signs in through LoggedInDriver, and after each test the driver is
 * stopped. Each test sends a broadcast and then idles the main looper so that the receivers run
 * before anything is asserted. The boot test reads the services started in their order of
 * starting. The account test looks up sessions through the application's SessionManager.
 */
package com.solnonia.vtlib.broadcast_receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.solnonia.vtlib.R;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.UserPreferences;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.service_logs.DataLogsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's boot and account-change broadcasts, delivered to the receivers the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class BootAndAccountReceiversTest {
    private LoggedInDriver driver;
    private IUserSession session;
    /**
     * The Robolectric application is both the context that sends the broadcasts and the one whose
     * shadow records which services were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
        session = driver.session;
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void bootWithAutoStartSetStartsTheServices() {
        // Clears services started during sign-in, so the next started service read below can only
        // come from the boot broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // auto-start and tracking are on by default
        // Broadcasts are handed to receivers on the main looper, so without idling it the receiver
        // has not yet run when the assertions read the started services.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedService removes each entry as it reads it, so these two lines require
        // VtService to be started before DataLogsService.
        assertEquals(VtService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DataLogsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the GPS settings screen's auto-start switch, off, as the next process reads it
        ((UserPreferences) session.getPreferences()).getPrefsDataStore().putBoolean(app.getString(R.string.preference_autoload_tracking_on_key), false);
        // Writing into the data store does not change the preferences already loaded in memory;
        // the reload makes the second boot see the switch as off.
        session.getPreferences().reload();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Null shows that the second boot started nothing, and also that the first boot started
        // only the two services read above.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removedAccountDropsItsSession() {
        SessionManager sessions = VtApplication.getInstance().getAppComponent().getSessionManager();
        // With the account still present, an account-change broadcast must leave the driver's
        // session in place.
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(sessions.findSessionByUser(LoggedInDriver.USER));

        AccountManager accounts = AccountManager.get(app);
        // Removes the first account of the app's account type; indexing [0] throws if the sign-in
        // created none.
        accounts.removeAccountExplicitly(accounts.getAccountsByType(app.getString(R.string.account_type))[0]);
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(sessions.findSessionByUser(LoggedInDriver.USER));
        assertNull(sessions.getForegroundSession());
    }
}
