package com.solnonia.drivertraq;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/**
 * A driver logged in against the backend stand-in: the account as the login stores it, then the session
 * added as the splash screen's LoginPresenter adds it.
 */
public final class DriverOnDuty implements AutoCloseable {
    public static final String USER = "driver@sample.example";

    public final BackendServer server;
    public final IUserSession session;

    public DriverOnDuty() throws Exception {
        server = new BackendServer(0, "stubs/backend/seed.json");
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_server_key), "localhost:" + server.getPort())
                .putBoolean(app.getString(R.string.preference_use_http_protocol_key), true).commit();
        // What the login leaves behind (util.AccountCreator): the account with its user data, then the session.
        android.accounts.Account account = new android.accounts.Account(USER, app.getString(R.string.account_type));
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, "driver123", null);
        accounts.setUserData(account, "ACCOUNT_ID", "1");
        accounts.setUserData(account, "USER_ID", "1");
        accounts.setUserData(account, "ACCOUNT_NAME", "Sample");
        session = VtApplication.getComponent(app).addSession(USER);
        // The phone's first GPS fix, as EldPositionService hands it to the session manager.
        VtApplication.getComponent(app).setMobileDeviceGps(new com.solnonia.vtlib.services.gps.GpsLocationInfo(
                new com.solnonia.vtlib.services.gps.GpsFix(40.0, -100.0, com.solnonia.model.impl.GpsSource.MOBILE_DEVICE,
                        org.joda.time.DateTime.now(), 0, 5), 0.0, false));
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
