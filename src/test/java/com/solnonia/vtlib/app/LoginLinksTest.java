/*
 * Tests the login screen's forgot-password, sign-up and get-demo links. Before each test a
 * BackendServer is started, the app is launched to the login screen, and the record of started
 * activities is cleared; after each test the server is stopped. Each test clicks a link, follows
 * the activity it starts, fills in fields and waits for the request to finish. The assertions then
 * check the screen, the dialog arguments and the records the server holds.
 */
package com.solnonia.vtlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.ForgetPasswordActivity;
import com.solnonia.vtlib.authentication.util.SubmitDoneActivity;
import com.solnonia.vtlib.authentication.util.SubmitInformationActivity;
import com.solnonia.vtlib.freeregistration.SignUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** The login screen's forgot-password, sign-up and get-demo links, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginLinksTest {
    private BackendServer server;
    private AuthenticatorActivity login;

    @Before
    public void openLogin() throws Exception {
        server = StartPath.startBackend();
        login = StartPath.launchToLogin();
        StartPath.clearStarted();
    }

    @After
    public void stopBackend() {
        // The server is stopped after every test, so the next @Before starts a fresh one.
        server.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void forgotPasswordSendsTheResetForTheEnteredEmail() throws Exception {
        // The email typed on the login screen should carry over to the reset screen's username
        // field.
        type(login, R.id.accountNameEt, StartPath.USER);
        login.findViewById(R.id.forgotPasswordTv).performClick();
        Activity reset = StartPath.follow(login);
        assertTrue(reset instanceof ForgetPasswordActivity);
        assertEquals(StartPath.USER, ((EditText) reset.findViewById(R.id.username)).getText().toString());

        reset.findViewById(R.id.send).performClick();
        // The progress bar going to GONE marks the end of the request; waitFor polls until then.
        StartPath.waitFor(() -> reset.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // The first fragment is taken as the confirmation dialog, and its ARG_MESSAGE must name
        // the email.
        DialogFragment done = (DialogFragment) reset.getFragmentManager().getFragments().get(0);
        assertTrue(done.getArguments().getString("ARG_MESSAGE").contains(StartPath.USER));
    }

    @Test
    public void anUnknownEmailGetsTheResetErrorMessage() throws Exception {
        // The server has no user with this address, so the reset request fails.
        type(login, R.id.accountNameEt, "nobody@sample.example");
        login.findViewById(R.id.forgotPasswordTv).performClick();
        Activity reset = StartPath.follow(login);
        reset.findViewById(R.id.send).performClick();
        StartPath.waitFor(() -> reset.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        TextView error = reset.findViewById(R.id.errorMessage);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(reset.getString(R.string.error_occurred_on_password_request), error.getText().toString());
    }

    @Test
    public void aFreeSignUpRegistersAndTheLoginShowsItsEmail() throws Exception {
        login.findViewById(R.id.signupTv).performClick();
        // The intent is only peeked, so follow still receives it, and it is kept for receiveResult
        // below.
        android.content.Intent request = shadowOf(login).peekNextStartedActivity();
        Activity signUp = StartPath.follow(login);
        assertTrue(signUp instanceof SignUpActivity);
        type(signUp, R.id.etFirstName, "Nina");
        type(signUp, R.id.etLastName, "Road");
        type(signUp, R.id.etEmailAddress, "nina@sample.example");
        type(signUp, R.id.etPhoneNum, "5550100");
        signUp.findViewById(R.id.btnSignUp).performClick();
        // The sign-up screen finishing is the sign that registration succeeded.
        StartPath.waitFor(signUp::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The sign-up result is handed to the login activity by hand with the original request
        // intent.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.signUpSuccessLL).getVisibility());
        assertTrue(((TextView) login.findViewById(R.id.signupNotificationMessageTv)).getText().toString()
                .contains("nina@sample.example"));
        // the stand-in now holds the new user
        assertTrue(server.getRecords("api/users").stream().anyMatch(u -> u.get("username").getAsString().equals("nina@sample.example")));
    }

    @Test
    public void aTakenEmailIsRefusedWithTheServersReason() throws Exception {
        login.findViewById(R.id.signupTv).performClick();
        Activity signUp = StartPath.follow(login);
        type(signUp, R.id.etEmailAddress, StartPath.USER);
        signUp.findViewById(R.id.btnSignUp).performClick();
        // Waits until the refusal dialog, tagged "SignUpActivity", is attached.
        StartPath.waitFor(() -> signUp.getFragmentManager().findFragmentByTag("SignUpActivity") != null);

        DialogFragment refused = (DialogFragment) signUp.getFragmentManager().findFragmentByTag("SignUpActivity");
        // The dialog shows the server's reason text unchanged.
        assertEquals("Email taken", refused.getArguments().getString("ARG_MESSAGE"));
        assertTrue(!signUp.isFinishing());
    }

    @Test
    public void theDemoRequestPostsTheLeadAndShowsTheThanks() throws Exception {
        login.findViewById(R.id.login_get_demo).performClick();
        Activity form = StartPath.follow(login);
        assertTrue(form instanceof SubmitInformationActivity);
        type(form, R.id.first_name, "Nina");
        type(form, R.id.last_name, "Road");
        type(form, R.id.phone_edit, "5550100123");
        type(form, R.id.email_edit, "nina@sample.example");
        // The ten digits are formatted as they are typed: 5550100123 becomes (555) 010-0123, that
        // is three digits in parentheses, then three, a dash and four.
        assertEquals("(555) 010-0123", ((EditText) form.findViewById(R.id.phone_edit)).getText().toString());
        form.findViewById(R.id.submit).performClick();
        StartPath.waitFor(form::isFinishing);

        // A successful submit starts SubmitDoneActivity from the form.
        assertEquals(SubmitDoneActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The first record posted to the lead endpoint carries the email that was typed.
        assertEquals("nina@sample.example", server.getRecords("api/v1.0/lead").get(0).get("email").getAsString());
    }
}
