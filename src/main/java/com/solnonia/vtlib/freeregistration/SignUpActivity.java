/*
 * Collects a new user's name, email and phone, checks the email and starts a registration request.
 * A click on the sign-up button either shows an invalid-email dialog or runs a new SignUpTask. The
 * task's hooks read the form fields and host their dialogs on this activity. On success they
 * return the email to the caller and close the screen.
 */
package com.solnonia.vtlib.freeregistration;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.util.EmailSender;

import java.util.HashMap;
import java.util.Map;

public class SignUpActivity extends Activity implements View.OnClickListener {
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private EmailSender emailValidator;
    private ApiClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.activity_signup);

        // The email validator and API client come from the application component and must be set
        // before onClick can run.
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();

        emailValidator = appComponent.getEmailSender();
        httpClient = appComponent.getApiClient();

        firstNameField = (EditText) findViewById(AppResources.ViewIds.etFirstName);
        lastNameField = (EditText) findViewById(AppResources.ViewIds.etLastName);
        emailField = (EditText) findViewById(AppResources.ViewIds.etEmailAddress);
        phoneField = (EditText) findViewById(AppResources.ViewIds.etPhoneNum);
        Button signUpButton = (Button) findViewById(AppResources.ViewIds.btnSignUp);

        signUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.ViewIds.btnSignUp) {
            // Only the email is checked here; empty name or phone fields are still sent.
            if (!emailValidator.isValidEmail(emailField.getText().toString())) {
                InfoDialog.newInstance("Registration Failed",
                        getString(AppResources.StringResources.error_invalid_email_address), null, null).show(getFragmentManager(), "InvalidEmail");
            } else {
                // Each valid click starts a new task, because an AsyncTask instance can be
                // executed only once.
                RegistrationTask signUpTask = new SignUpTask(httpClient);
                signUpTask.execute();
            }
        }
    }

    private class SignUpTask extends RegistrationTask {
        public SignUpTask(ApiClient client) {
            super(client);
        }

        @Override
        public Map<String, String> buildParams() {
            String emailText = emailField.getText().toString();
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("accountName", emailText);
            postParams.put("phoneNumber", phoneField.getText().toString());
            postParams.put("email", emailText);
            postParams.put("firstName", firstNameField.getText().toString());
            postParams.put("lastName", lastNameField.getText().toString());
            postParams.put("hardwareId", Build.SERIAL);
            postParams.put("parentAccountToken", getString(AppResources.StringResources.signup_account_parent_token));
            return postParams;
        }

        @Override
        protected FragmentManager getDialogFragmentManager() {
            return getFragmentManager();
        }

        @Override
        protected Activity getHostActivity() {
            return SignUpActivity.this;
        }

        @Override
        protected void onRegistrationSuccess() {
            Intent intent = new Intent();
            // The caller receives the registered email under this extra key together with
            // RESULT_OK.
            intent.putExtra("result_intent_extra_email", emailField.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
