package com.solnonia.vtlib.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solnonia.hos_integration.main.EntryActivity;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.eula.EulaActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/**
 * Plays the host's part on the start path: the backend stand-in on a free localhost port (the server
 * setting points at it), the launcher intent, the EULA tap, the system's AccountManager asking the app's
 * authenticator for its login screen, and the user's typing.
 */
public final class StartPath {
    public static final String USER = "driver@sample.example";
    public static final String PASSWORD = "driver123";

    public static BackendServer startBackend() throws IOException {
        BackendServer server = new BackendServer(0, "stubs/backend/seed.json");
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_server_key), "localhost:" + server.getPort())
                .putBoolean(app.getString(R.string.preference_use_http_protocol_key), true)
                .putString("lead_url", "http://localhost:" + server.getPort() + "/api/v1.0/lead").commit();
        return server;
    }

    /** The activity the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Launcher icon → StartMainActivity (→ EULA, accepted, when asked) → the account authenticator's login screen. */
    static AuthenticatorActivity launchToLogin() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return toLogin(follow(Robolectric.buildActivity(EntryActivity.class, launcher).setup().get()));
    }

    /** StartMainActivity as the co-driver screen's add button opens it → the account authenticator's login screen. */
    static AuthenticatorActivity addDriverToLogin() throws Exception {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), StartMainActivity.class).putExtra("is_add_account", true);
        return toLogin(Robolectric.buildActivity(StartMainActivity.class, add).setup().get());
    }

    private static AuthenticatorActivity toLogin(Activity start) throws Exception {
        Intent next = shadowOf(start).peekNextStartedActivity();
        if (next != null && EulaActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity eula = follow(start);
            eula.findViewById(AppResources.ViewIds.acceptBtn).performClick();
            follow(eula);
        }
        // StartMainActivity asked AccountManager.addAccount; the system answers with the authenticator's intent.
        Context app = RuntimeEnvironment.getApplication();
        // the user grants the location and storage permissions the login screen asks for
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bundle answer = new SolnoNiaAccountAuthenticator(app)
                .addAccount(null, app.getString(R.string.account_type), "Full access", null, null);
        Intent login = answer.getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
    }

    /** Logs in on the login screen and follows the splash (launch type 0, as StartMainActivity opens it) to the next screen. */
    public static Activity logInToHome(String user, String password, boolean addAccount) throws Exception {
        AuthenticatorActivity login = addAccount ? StartPath.addDriverToLogin() : StartPath.launchToLogin();
        StartPath.logIn(login, user, password);
        // the login syncs the user's preferences (SyncProgressDialog) before it closes
        StartPath.waitFor(() -> login.getFragmentManager().findFragmentByTag("com.solnonia.vtlib.sync.SyncDialog") != null);
        HostSyncFramework.runRequestedSyncs();
        StartPath.waitFor(login::isFinishing);
        StartPath.clearStarted();
        Intent splashIntent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("launch_type", 0)
                .putExtra("account_name", user).putExtra("is_add_account", addAccount);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        StartPath.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return StartPath.follow(splash);
    }

    static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.accountNameEt)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEt)).setText(password);
        login.findViewById(R.id.login_btn_container).performClick();
    }

    /** Forgets the activities started so far (the system's queue of started intents). */
    static void clearStarted() {
        while (shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Runs the main looper while background work (Rx io threads, OkHttp) goes on, until the condition holds. */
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
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    public static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
