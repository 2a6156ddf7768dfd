/*
 * Shows the login screen, prefills the account name and optionally a stored password, and on
 * submit hands the trimmed credentials to the injected presenter. The presenter answers through
 * the LoginFragmentListener methods here, which toggle the progress bar and show dialogs while
 * resumed or toasts otherwise. The final result goes to the host activity via
 * AccountCreator.OnLoginResultListener. The connectivity dialog calls back into
 * onPositiveClickWithAccount, which falls back to an offline password check. Side flows cover
 * sign-up with email resend, forgot password, and a custom server address read from an activity
 * result.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.authentication.util.SubmitInformationActivity;
import com.solnonia.vtlib.dialogs.AppUpdateDialog;
import com.solnonia.vtlib.dialogs.ConnectivityErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.dialogs.LoginFailedDialog;
import com.solnonia.vtlib.freeregistration.RegistrationTask;
import com.solnonia.vtlib.freeregistration.SignUpActivity;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.HttpUrl;

public class AuthenticatorFragment extends Fragment implements AuthCallbacks.LoginFragmentListener,
        ConnectivityErrorDialog.ConnectivityErrorListener  {

    /**
     * The auth token type travels in the arguments bundle and is read back in onAttach.
     */
    public static AuthenticatorFragment newInstance(String authType) {

        AuthenticatorFragment fragment = new AuthenticatorFragment();

        Bundle args = new Bundle();
        args.putString("AUTH_TYPE", authType);
        fragment.setArguments(args);

        return fragment;
    }

    private final static String TAG = "com.solnonia.vtlib.authentication.b"; // $NON-NLS

    @Inject
    Context context;
    @Inject
    AuthCallbacks.CredentialsListener presenter;
    @Inject
    AppPreferences serverPrefs;
    @Inject
    ApiClient freeRegistrationClient;
    @Inject
    SharedPreferences accountPrefs;
    @Inject
    AppPreferences appPrefs;
    @Inject
    EventUploader userRepository;

    private boolean passwordHidden = true;
    private EditText accountNameField;
    private EditText passwordField;
    private CheckBox savePasswordCheckBox;
    private ProgressBar progressBar;
    private TextView loginButton;
    private LinearLayout signUpSuccessLayout;
    private TextView signUpNotificationMessage;
    private String signUpEmail;
    private SharedPreferences serverSharedPrefs;
    private String authType;
    private String accountType;
    private TextView backButton;
    private View layoutContainer;
    private View getDemoLayout;
    private TextView getDemoLink;
    private Spinner serverSpinner;

    /**
     * Labels line up with the indexes 0, 1 and 2 chosen in setServerSpinnerSelection.
     */
    private String[] serverOptions = new String[] {"HOS", "DEV", "CUSTOM"}; //$NON-NLS

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // accountPrefs is also an @Inject field, and onCreate runs injection after onAttach, so
        // the injected instance may replace this one.
        String prefName = AuthenticatorFragment.class.getName() + ".ACCOUNT_PREFS";
        accountPrefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        authType = getArguments().getString("AUTH_TYPE");
        // accountType comes from the activity intent, not the arguments, and is null when the
        // extra is absent.
        accountType = activity.getIntent().getStringExtra("ACCOUNT_TYPE");
        serverSharedPrefs = VtApplication.getInstance().getSharedPreferences("com.solnonia.vtlib.SERVER_PREFS", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate and before onCreateView, which needs serverPrefs,
        // appPrefs and freeRegistrationClient.
        VtApplication.getInstance().getAppComponent().authenticatorComponentBuilder()
                .authentication(this)
                .build()
                .inject(this);

        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes so presenter callbacks from a login in
        // flight reach the same fragment.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Order matters here. The password field looks up the stored password by the name already
        // in accountNameField, and setupNavigation may call clearFields, which needs the password
        // field and checkbox already bound.
        setupAccountNameField(view);
        setupPasswordField(view);
        setupForgotPassword(view);
        setupSignUp(view);
        setupNavigation(view);

        progressBar = (ProgressBar) view.findViewById(R.id.login_progress);
        loginButton = (TextView) view.findViewById(R.id.loginBtn);

        view.findViewById(R.id.login_btn_container).setOnClickListener((View v) -> {
            // A visible progress bar means a login is in flight, so repeated taps are ignored.
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }

            String username = accountNameField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();

            // save username; a kept password is the account's own in the account manager, never a plain preference
            SharedPreferences.Editor editor = accountPrefs.edit()
                    .putString("com.solnonia.vtlib.authentication.AuthenticatorFragment.LAST_LOGIN", username);
            editor.remove("com.solnonia.vtlib.authentication.AuthenticatorFragment.LAST_PASSWD");
            editor.apply();

            // Validation runs after the username is stored, so an empty entry still replaces the
            // saved last login; the first empty field gets the error and focus.
            if (TextUtils.isEmpty(username)) {
                accountNameField.setError(getString(R.string.error_required_username));
                accountNameField.requestFocus();
            } else if (TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.error_required_password));
                passwordField.requestFocus();
            } else {
                login(username, password);
            }
        });

        setupOptionalViews(view);

        return view;
    }

    /**
     * Maps the stored server URL to a spinner index: 0 for the release server string, 1 for the
     * dev string, 2 for anything else. setSelection is called only when the index differs.
     */
    private void setServerSpinnerSelection() {
        String preferenceServer = appPrefs.getServerUrl();
        String release = getResources().getString(R.string.preference_server);
        String dev = getResources().getString(R.string.preference_server_dev);
        int server;

        if (release.equals(preferenceServer)) {
            server = 0;
        } else if (dev.equals(preferenceServer)) {
            server = 1;
        } else {
            server = 2;
        }

        if (serverSpinner.getSelectedItemPosition() != server) {
            serverSpinner.setSelection(server);
        }
    }

    private void setupPasswordField(View view) {
        passwordField = (EditText) view.findViewById(R.id.passwordEt);
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordField.setTypeface(Typeface.DEFAULT);

        // When saving is on, the password comes from the account manager entry named by the
        // current name field; with no matching account the field is set empty.
        boolean savePassword = accountPrefs.getBoolean("com.solnonia.vtlib.authentication.AuthenticatorFragment.SAVE_PASSWD", false);
        if (savePassword) {
            AccountHelper accounts = VtApplication.getInstance().getAppComponent().getAccountHelper();
            Account saved = accounts.getAccountByName(accountNameField.getText().toString().trim());
            passwordField.setText(saved != null ? accounts.getPassword(saved) : "");
        }

        savePasswordCheckBox = (CheckBox) view.findViewById(R.id.savePasswordCb);
        savePasswordCheckBox.setChecked(savePassword);
        // The resource flag only enables or greys out the checkbox; its checked state still
        // follows the stored preference.
        savePasswordCheckBox.setEnabled(getResources().getBoolean(R.bool.activate_save_password));

        if (!getResources().getBoolean(R.bool.activate_save_password)) {
            savePasswordCheckBox.setTextColor(Color.GRAY);
        }

        // Each toggle is stored at once, whether or not a login follows.
        savePasswordCheckBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> accountPrefs.edit()
                .putBoolean("com.solnonia.vtlib.authentication.AuthenticatorFragment.SAVE_PASSWD", b)
                .apply());

        final ImageView showPasswordIcon = (ImageView) view.findViewById(R.id.showPasswordCb);
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the input type resets the selection and can switch the font, so the
                // cursor position is restored and the default typeface reapplied afterwards.
                int cursorPosition = passwordField.getSelectionStart();
                if (passwordHidden) {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    showPasswordIcon.setImageResource(R.drawable.login_eye);
                    passwordHidden = false;
                } else {
                    passwordHidden = true;
                    showPasswordIcon.setImageResource(R.drawable.login_eye_close);
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                passwordField.setTypeface(Typeface.DEFAULT);
                passwordField.setSelection(cursorPosition);
            }
        });
    }

    /**
     * Picks the name in this order. HOS_USER_ID and HOS_DOMAIN together give id@domain and lock
     * the field, so "42" and "fleet" give "42@fleet". Otherwise the ACCOUNT_NAME extra is used,
     * and failing that the last saved login, or "" if there is none.
     */
    private void setupAccountNameField(View view) {
        accountNameField = (EditText) view.findViewById(R.id.accountNameEt);

        String accountName = null;
        String HOSID = null;
        String domain = null;
        if (getActivity().getIntent().getStringExtra("HOS_USER_ID") != null) {
            HOSID = getActivity().getIntent().getStringExtra("HOS_USER_ID");
        }
        if (getActivity().getIntent().getStringExtra("HOS_DOMAIN") != null) {
            domain = getActivity().getIntent().getStringExtra("HOS_DOMAIN");
        }
        if (HOSID != null && domain != null) {
            accountName = HOSID + "@" + domain;
            accountNameField.setEnabled(false);
        }else {
            accountName = getActivity().getIntent().getStringExtra("ACCOUNT_NAME");
            if (accountName == null) {
                accountName = accountPrefs.getString("com.solnonia.vtlib.authentication.AuthenticatorFragment.LAST_LOGIN", "");
                accountNameField.setEnabled(true);
            }
        }

        accountNameField.setText(accountName);
    }

    private void setupForgotPassword(View view) {
        // Forgot Password View
        TextView forgotPasswordLink = (TextView) view.findViewById(R.id.forgotPasswordTv);
        // A disabled link stays visible but grey, and its click listener is still attached.
        forgotPasswordLink.setEnabled(getResources().getBoolean(R.bool.activate_forgot_password));

        if (!getResources().getBoolean(R.bool.activate_forgot_password)) {
            forgotPasswordLink.setTextColor(Color.GRAY);
        }

        forgotPasswordLink.setOnClickListener((View v) -> {
            Intent forgetPasswordIntent = new Intent(getActivity(), ForgetPasswordActivity.class);
            // The trimmed account name is passed as the email extra, whatever its format.
            forgetPasswordIntent.putExtra("email", accountNameField.getText().toString().trim());
            startActivity(forgetPasswordIntent);
        });
    }

    private void clearFields() {
        accountNameField.setText("");
        passwordField.setText("");
        savePasswordCheckBox.setChecked(false);
    }

    private void setupNavigation(View view) {
        backButton = (TextView) view.findViewById(R.id.login_back);
        layoutContainer = view.findViewById(R.id.layout_container);
        getDemoLink = (TextView) view.findViewById(R.id.login_get_demo);
        getDemoLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        getDemoLayout = view.findViewById(R.id.login_get_demo_layout);

        // Layouts without a back button skip the rest, leaving the demo link and container without
        // listeners.
        if (backButton == null) {
            return;
        }

        // When the back button is enabled, clearFields wipes any name or password prefilled
        // earlier in onCreateView, and the demo link is hidden.
        final boolean dev = serverPrefs.isBackButtonEnabled();
        if (dev) {
            backButton.setVisibility(View.VISIBLE);
            clearFields();
        }

        if (dev) {
            getDemoLayout.setVisibility(View.GONE);
        }

        backButton.setOnClickListener((View v) -> getActivity().finish());

        getDemoLink.setOnClickListener((View v) -> startActivity(new Intent(getActivity(), SubmitInformationActivity.class)));

        layoutContainer.setOnClickListener((View v) -> DeviceUtils.hideKeyboard(passwordField));
    }

    private void setupSignUp(View view) {
        // When sign-up is off, the success layout and message view stay null; onActivityResult
        // case 1 only follows a sign-up launched from here.
        if (!serverPrefs.isSignUpEnabled()) {
            return;
        }

        signUpSuccessLayout = (LinearLayout) view.findViewById(R.id.signUpSuccessLL);
        signUpNotificationMessage = (TextView) view.findViewById(R.id.signupNotificationMessageTv);

        TextView signUpButton = (TextView) view.findViewById(R.id.signupTv);
        signUpButton.setVisibility(View.VISIBLE);
        signUpButton.setOnClickListener((View v) -> {
            Intent signUpIntent = new Intent(getActivity(), SignUpActivity.class);
            // Request code 1 is matched by case 1 in onActivityResult.
            startActivityForResult(signUpIntent,
                    1);
        });

        view.findViewById(R.id.resendTv)
                .setOnClickListener((View v) -> new ResendEmailTask(freeRegistrationClient).execute());

        updateSignUpMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                // Only a successful sign-up updates the email; a cancelled one leaves the previous
                // message.
                if (resultCode == Activity.RESULT_OK) {
                    signUpEmail = intent.getExtras().getString("result_intent_extra_email", "");
                    updateSignUpMessage();
                }
                break;
            case 3:
                String input = intent.getStringExtra("text");
                try {
                    // validate "host[:port]" before storing it
                    String[] part = input.split(":");
                    String ip = part[0];
                    // Without a colon the port defaults to 80. A non-numeric port throws
                    // NumberFormatException, and an invalid host or out-of-range port throws from
                    // the builder; all of these are caught below. For example, "myhost:8080"
                    // passes and is stored as typed, not as a built URL.
                    int port = 80;
                    if (part.length >= 2)
                        port = Integer.parseInt(part[1]);
                    new HttpUrl.Builder().host(ip).port(port);
                    appPrefs.setServerUrl(input);
                } catch (Throwable t1) {
                    t1.printStackTrace();
                    Toast.makeText(getActivity(), "Illegal format", Toast.LENGTH_SHORT).show();
                }
                // Runs whether or not the value was stored, so the spinner reflects the saved URL.
                setServerSpinnerSelection();
                break;
            default:
                break;
        }
    }

    private void updateSignUpMessage() {
        // The email is HTML-encoded before it goes into the markup, so its characters show
        // literally. A null email renders as the text null, but the layout is made visible only
        // once the email is non-empty, and nothing here hides it again.
        String message = getString(R.string.signup_success_message) + " <font color=#0000FF>" + TextUtils.htmlEncode(String.valueOf(signUpEmail)) + "</font>";
        signUpNotificationMessage.setText(Html.fromHtml(message));

        if (!TextUtils.isEmpty(signUpEmail)) {
            signUpSuccessLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the entered credentials to the presenter.
     *
     * @param username  account username from text field
     * @param password  account password from text field
     */
    private void login(String username, String password) {
        // accountType and authType were captured in onAttach; the presenter's reply arrives
        // through the listener methods below.
        presenter.onCredentials(username, password, accountType, authType);
    }

    @Override
    public void onAppOutdated(String message) {
        // Dialog fragments are shown only while resumed, since showing one after state is saved
        // can throw; otherwise the injected context shows a toast, which needs no fragment
        // manager.
        if (isResumed()) {
            AppUpdateDialog.newInstance(message)
                    .show(getFragmentManager(), "AppVersionTooOldDialog");
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectivityError(String username) {
        try {
            if (isResumed()) {
                ConnectivityErrorDialog dlg = ConnectivityErrorDialog.newInstance(getResources(), username, true, false);
                // Target request code 2 lets the dialog call back into this fragment, including
                // onPositiveClickWithAccount.
                dlg.setTargetFragment(this, 2);
                dlg.show(getFragmentManager(), null);
            } else {
                Toast.makeText(context,
                        context.getString(R.string.error_login_failed_no_network),
                        Toast.LENGTH_LONG).show();
            }
        } catch (IllegalStateException ex) {
            // An IllegalStateException from showing the dialog is printed and the error is not
            // shown.
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoginWithoutSync(String username) {
        // Unlike the online path, this result carries the LOGIN_WITHOUT_SYNC flag and only the
        // account name, with no account type.
        onResult(Activity.RESULT_OK, new Intent()
                .putExtra("LOGIN_WITHOUT_SYNC", true)
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, username));
    }

    @Override
    public void onLoginError(String errorMessage) {
        if (isResumed()) {
            LoginFailedDialog.newInstance(errorMessage).show(getFragmentManager(), "LoginFailedDialog");
        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The progress bar's visibility doubles as the busy flag checked by the login click
        // handler.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupOptionalViews(View view) {
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // The host activity must implement OnLoginResultListener or this cast throws; when
        // detached, getActivity returns null and the result is dropped.
        AccountCreator.OnLoginResultListener callback = (AccountCreator.OnLoginResultListener) getActivity();
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onNeutralClick(DialogFragment dialog) {

    }

    @Override
    public void onPositiveClickWithAccount(DialogFragment dialog, String accountName) {
        // The accountName argument is not used; the credentials are read again from the fields and
        // checked offline through the presenter.
        String username = accountNameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        presenter.onCredentials(username, password);
    }

    /**
     * Reads the field bound in onCreateView, so this needs the view to have been created.
     */
    public String getEnteredUsername() {
        return accountNameField.getText().toString().trim();
    }

    /**
     * Resends the sign-up email; signUpEmail is read when the params are built, so the latest
     * sign-up result is used.
     */
    private class ResendEmailTask extends RegistrationTask {

        public ResendEmailTask(ApiClient freeRegistrationClient) {
            super(freeRegistrationClient);
        }

        @Override
        public Map<String, String> buildParams() {
            Map<String, String> params = new HashMap<>();

            // The sign-up email serves as both accountName and email, with resetPassword set to
            // true.
            params.put("accountName", signUpEmail); // $NON-NLS
            params.put("resetPassword", "true"); // $NON-NLS
            params.put("email", signUpEmail);

            return params;
        }

        @Override
        public String getErrorTitle() {
            return getString(R.string.error_email_resend_failed);
        }

        @Override
        protected FragmentManager getDialogFragmentManager() {
            // Both this and getHostActivity resolve through the fragment's current activity, so
            // they need the fragment to be attached.
            return getActivity().getFragmentManager();
        }

        @Override
        protected Activity getHostActivity() {
            return getActivity();
        }

        @Override
        protected void onRegistrationSuccess() {
            InfoDialog.newInstance(
                    getString(R.string.email_resent),
                    String.format(getString(R.string.email_resent_message), signUpEmail),
                    null, null)
                    .show(getDialogFragmentManager(), "ResentEmail");
        }

    }
}
