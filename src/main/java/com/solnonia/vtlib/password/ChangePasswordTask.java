/*
 * Sends a password change to the server off the main thread and reports the outcome to one
 * listener. doInBackground takes the new and current passwords, Base64-encodes both and posts them
 * as a form through ApiClient. It returns the new password on success, or null after a
 * VtException. onPostExecute hands that value to the listener on the main thread.
 */
package com.solnonia.vtlib.password;

import android.accounts.Account;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.solnonia.vtlib.exception.VtException;
import com.solnonia.vtlib.link.ApiClient;

import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.FormBody;

public class ChangePasswordTask extends AsyncTask<String, Integer, String>
{
    private static final String LOG_TAG = "d";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ApiClient apiClient;
    private final Account account;
    private final String path;
    private PasswordChangeListener listener;

    public ChangePasswordTask(ApiClient apiClient, String path, Account account)
    {
        this.apiClient = apiClient;
        this.path = path;
        this.account = account;
    }

    public ChangePasswordTask setListener(PasswordChangeListener listener)
    {
        this.listener = listener;
        return this;
    }

    @Override
    public String doInBackground(String... methodParams)
    {
        // Expects at least two arguments: the new password first, the current one second.
        String newPass = methodParams[0];
        String old = methodParams[1];

        // Base64.DEFAULT line-wraps and ends its output with a newline, and that text is what the
        // form carries.
        String encodedNew = Base64.encodeToString(newPass.getBytes(UTF8), Base64.DEFAULT);
        String encodedOld = Base64.encodeToString(old.getBytes(UTF8), Base64.DEFAULT);

        // the passwords go in the form body, never in the address that logs and proxies keep
        FormBody params = new FormBody.Builder()
                .add("new", encodedNew)
                .add("old", encodedOld)
                .build();

        try
        {
            Call response = apiClient.newPostCall(account, path, params, null);
            apiClient.processResponse(response).close();
            // Returning the new password lets the listener store it without keeping its own copy.
            return newPass;
        }
        catch (VtException e)
        {
            Log.e(LOG_TAG, "Error changing password", e);
            // Null tells the listener that the change failed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        notifyResult(result);
    }

    protected void notifyResult(String result)
    {
        // With no listener set, the result is dropped.
        if (listener != null)
            listener.onPasswordChanged(result);
    }

    public interface PasswordChangeListener
    {
        void onPasswordChanged(String newPass);
    }


}
