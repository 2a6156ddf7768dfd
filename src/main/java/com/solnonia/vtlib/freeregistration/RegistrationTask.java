/*
 * Runs a registration request off the main thread and turns the server's text reply into either an
 * error dialog or a success callback. onPreExecute shows a progress dialog, and doInBackground
 * sends a GET built from buildParams and returns the body or a fixed error string. onPostExecute
 * hands that text to handleResult, which dismisses the dialog and decides the outcome. Subclasses
 * supply the fragment manager, host activity, parameters and success action.
 */
package com.solnonia.vtlib.freeregistration;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.exception.VtException;
import com.solnonia.vtlib.link.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public abstract class RegistrationTask extends AsyncTask<Void, Void, String> {

    private final ApiClient apiClient;
    private ProgressDialogFragment progressDialog;


    public RegistrationTask(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    protected void onPreExecute() {
        final FragmentManager fragmentManager = getDialogFragmentManager();
        final String progressMessage = getHostActivity().getString(AppResources.StringResources.free_registration_request_in_progress);
        // Reuses a progress dialog already attached under the ProgressDialog tag instead of adding
        // a second one.
        progressDialog = (ProgressDialogFragment) fragmentManager.findFragmentByTag("ProgressDialog");
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance("", progressMessage, false);
        }

        progressDialog.showProgress(getDialogFragmentManager());
    }

    @Override
    protected String doInBackground(Void... params) {
        final String url = getHostActivity().getResources().getString(AppResources.StringResources.api_free_account_registration);
        Call c = apiClient.newGzipGetCall(null, url, buildParams());

        try {
            // A VtException or IOException is replaced by the fixed message below, which showError
            // recognises and shows as an error.
            return apiClient.processResponse(c).body().string();
        } catch (VtException | IOException e) {
            Log.e("SigUpActivity", "Error completing registration process.", e);
            return "An error occurred while processing the activation token request.";
        }
    }

    @Override
    protected void onPostExecute(String token) {
        handleResult(token);
    }

    /**
     * The argument is the raw response text. A null value shows the token-processing error dialog,
     * and anything else goes to showError.
     */
    protected void handleResult(final String errorMsg) {
        progressDialog.dismissSafely();
        if (errorMsg != null) {
            showError(errorMsg);
        } else {
            InfoDialog.newInstance(getErrorTitle(), getHostActivity().getString(AppResources.StringResources.error_processing_token), null, null)
                    .show(getDialogFragmentManager(), "SignUpActivity");
        }
    }

    private void showError(String errorMsg) {
        // Only replies starting with "Error:" or equal to the fixed failure text count as errors,
        // and any other text means success. The prefixes are stripped and the first letter is
        // upper-cased, e.g. "Error: Account name, and hardware id already registered" becomes
        // "already registered", then "Already registered".
        if (errorMsg != null && (errorMsg.startsWith("Error:") || errorMsg.equals("An error occurred while processing the activation token request."))) {
            String messageString = errorMsg.replace("Error: ", "").replace("Account name, ", "").replace("and hardware id ", "");
            InfoDialog.newInstance(getErrorTitle(), messageString.substring(0, 1).toUpperCase(Locale.getDefault()) + messageString.substring(1), null, null).show(getDialogFragmentManager(), "SignUpActivity");
        } else {
            onRegistrationSuccess();
        }
    }

    /**
     * Defaults to an empty map, so the request carries no parameters unless a subclass overrides
     * this. It is called from doInBackground on the background thread.
     */
    public Map<String, String> buildParams() {
        return new HashMap<String, String>();
    }

    public String getErrorTitle() {
        return "Registration Failed";
    }

    protected abstract FragmentManager getDialogFragmentManager();

    protected abstract Activity getHostActivity();

    protected abstract void onRegistrationSuccess();
}
