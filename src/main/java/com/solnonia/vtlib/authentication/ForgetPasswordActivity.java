/*
 * Lets a user request a password-reset email for an address that may be pre-filled from the
 * "email" extra. Each send tap runs a fresh background task that calls the reset API. The task
 * turns the reply into null on success or an error message otherwise. Results are held in
 * pendingResult and shown only while the activity is resumed. A result that arrives while paused
 * waits for the next onResume.
 */
package com.solnonia.vtlib.authentication;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.exception.ErrorCode;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.VtException;
import com.solnonia.vtlib.json.adapter.SessionSettings;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.title_bar.StatusBarUtils;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class ForgetPasswordActivity extends Activity {

    private EditText usernameField;
    private String email;
    private ProgressBar progressBar;
    private TextView errorView;
    private ImageView backIcon;
    private TextView sendButton;
    private ApiClient apiClient;
    private ResetPasswordTask resetTask;
    /**
     * Starts true, so a result arriving before the first onResume is held rather than touching the
     * views.
     */
    private boolean paused = true;
    private String pendingResult = null;
    private boolean resultShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(AppResources.ColorIds.title_bar_color), false);
        setContentView(AppResources.Layout.dialog_password_reset);
        apiClient = VtApplication.getInstance().getAppComponent().getApiClient();
        // This task is never executed, and its PENDING status keeps onResume from showing a result
        // before the first send.
        resetTask = new ResetPasswordTask();

        loadEmailExtra();

        usernameField = (EditText) findViewById(AppResources.ViewIds.username);
        usernameField.setText(email);
        usernameField.setSelection(email.length());
        progressBar = (ProgressBar) findViewById(AppResources.ViewIds.progressBar);
        errorView = (TextView) findViewById(AppResources.ViewIds.errorMessage);
        backIcon = (ImageView) findViewById(AppResources.ViewIds.back_icon);
        backIcon.setOnClickListener(view -> {
            onBackPressed();
        });
        sendButton = (TextView) findViewById(AppResources.ViewIds.send);
        // Progress shows on every tap. A new task starts only when none is running, because an
        // AsyncTask instance can run only once; a tap during a running request starts no second
        // call.
        sendButton.setOnClickListener(view -> {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            if (resetTask.getStatus() != AsyncTask.Status.RUNNING) {
                resetTask = new ResetPasswordTask();
                resetTask.execute(usernameField.getText().toString());
            }
        });
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... email) {
            return resetPassword(email);
        }

        @Override
        protected void onPostExecute(String result) {
            onResetFinished(result);
        }

        /**
         * @return null on success, otherwise error message
         */
        protected String resetPassword(String email[]) {
            final String completedEmail = email[0];
            final String value = getResources().getString(AppResources.StringResources.api_password_reset);
            final Map<String, String> params = new HashMap<>();
            params.put("response", "xml");
            params.put("email", completedEmail);
            // The request is a gzip GET with response=xml and the address. try-with-resources
            // closes the response, and any exception from the call or the parsing becomes the
            // generic error message.
            Call call = apiClient.newGzipGetCall(null, value, params);
            try (Response response = apiClient.processResponse(call)) {
                return parseResetResponse(response);
            } catch (Exception e) {
                Log.e("PasswordResetDialog", "Error resetting password.", e);
                return getString(AppResources.StringResources.error_occurred_on_password_request);
            }
        }

        /**
         * @return null on success, otherwise error message
         */
        private String parseResetResponse(Response response) throws java.io.IOException {
            Long maxLength = Long.MAX_VALUE;

            // peekBody reads the whole body with no size cap but leaves the body unconsumed, so
            // parseException can still read the same response afterwards.
            String responseStr = response.peekBody(maxLength).string();
            // Only a body of exactly "OK" counts as success. Any other text, including an empty
            // body, is an error.
            if (!"OK".equals(responseStr)) {
                Log.e("PasswordResetDialog", "Error resetting password.");
                if (responseStr.startsWith("<Error>")) {
                    final SessionSettings handler = new SessionSettings();
                    VtException exception = handler.parseException(response, false);
                    // A specific server message is shown only when the parsed exception wraps a
                    // VtException with code EmailNotVerified or UserNotFound. Every other error
                    // falls through to the generic resource string.
                    if (exception instanceof RequestExecutionException && exception.getCause() instanceof VtException) {
                        VtException cause = (VtException) exception.getCause();
                        if (cause.getCode().getCode() == ErrorCode.EmailNotVerified.getCode() || cause.getCode().getCode() == ErrorCode.UserNotFound.getCode()) {
                            return cause.getMessage();
                        }
                    }
                }
                return getString(AppResources.StringResources.error_occurred_on_password_request);
            } else {
                return null;
            }
        }

        /**
         * Called from onPostExecute on the main thread. Clearing resultShown lets onResume show
         * this result if the activity is paused now.
         */
        protected void onResetFinished(String result) {
            pendingResult = result;
            resultShown = false;
            if(!paused) {
                showResult(result);
            }
        }
    }

    private void loadEmailExtra() {
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            email = extras.getString("email");
        }
        // A missing or empty extra becomes "", so setText and setSelection(email.length()) in
        // onCreate never see null.
        if(TextUtils.isEmpty(email)) {
            email = "";
        }
    }

    private void showResult(String result) {
        resultShown = true;
        // A null or empty result means success. The success dialog formats the field's current
        // text, which may differ from the address sent if it was edited during the request.
        if(!TextUtils.isEmpty(result)) {
            errorView.setText(result);
            errorView.setVisibility(View.VISIBLE);
        } else {
            InfoDialog fragment = InfoDialog.newInstance(
                    getString(AppResources.StringResources.reset_password),
                    String.format(getString(AppResources.StringResources.reset_password_success_message_format), usernameField.getText().toString()),
                    getString(AppResources.StringResources.ok),
                    null
            );
            fragment.show(getFragmentManager(), null);
        }
        // The spinner is hidden on both paths, which ends the progress started by the send tap.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // The stored result is shown on the first resume after the task has finished, if it was
        // not shown yet.
        if(resetTask.getStatus() == AsyncTask.Status.FINISHED && !resultShown) {
            showResult(pendingResult);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interrupt stops a pending request, and a cancelled AsyncTask skips
        // onPostExecute, so no result reaches the destroyed views.
        resetTask.cancel(true);
    }
}
