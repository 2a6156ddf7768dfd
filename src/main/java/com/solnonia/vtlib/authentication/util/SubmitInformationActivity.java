/*
 * Lead form that collects a first and last name, a ten-digit phone number and an email, then posts
 * them with fixed tracking fields as a form body. A text watcher rewrites the phone field into
 * (XXX) XXX-XXXX as the user types, and validation depends on that format by requiring 14
 * characters. Submitting disables the button and shows a progress bar. The OkHttp callback runs
 * off the main thread, so UI changes go through runOnUiThread, and the failure paths restore the
 * button. A response with state_code 0 opens SubmitDoneActivity and closes the form.
 */
package com.solnonia.vtlib.authentication.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.title_bar.StatusBarUtils;
import com.solnonia.vtlib.util.DeviceUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitInformationActivity extends Activity {
    private TextView submitButton;
    private TextView backIcon;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneField;
    private EditText emailField;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private ProgressBar progressBar;

    TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher detaches itself before the text is rewritten, because setText would
            // otherwise fire afterTextChanged again and recurse. reformatPhone attaches it again
            // afterwards.
            phoneField.removeTextChangedListener(this);
            reformatPhone(s.toString());
        }
    };
    /**
     * These characters are stripped from the phone text and then inserted again by formatPhone.
     */
    private String openParen = "(";
    private String closeParen = ")";
    private String dash = "-";
    private String space = " ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(AppResources.ColorIds.default_title_bar_color), false);
        setContentView(AppResources.Layout.submit_activity);
        bindViews();
    }

    private void bindViews() {
        submitButton = (TextView) findViewById(AppResources.ViewIds.submit);
        firstNameField = (EditText) findViewById(AppResources.ViewIds.first_name);
        lastNameField = (EditText) findViewById(AppResources.ViewIds.last_name);
        phoneField = (EditText) findViewById(AppResources.ViewIds.phone_edit);
        emailField = (EditText) findViewById(AppResources.ViewIds.email_edit);
        backIcon = (TextView) findViewById(AppResources.ViewIds.back_icon);
        phoneField.addTextChangedListener(phoneWatcher);
        progressBar = (ProgressBar) findViewById(AppResources.ViewIds.submit_progress);

        backIcon.setOnClickListener(v -> {
            DeviceUtils.hideKeyboard(firstNameField);
            finish();
        });

        // validateForm also stores the four field values that submitLead posts, so it has to run
        // first.
        submitButton.setOnClickListener(v -> {
            if (!validateForm()) {
                return;
            }
            // The button stays disabled until resetSubmitButton runs, so a second tap cannot send
            // another request.
            progressBar.setVisibility(View.VISIBLE);
            submitButton.setText("");
            submitButton.setEnabled(false);
            submitLead();
        });

    }

    private void reformatPhone(String phoneToFormat) {
        String formattedText = formatPhone(phoneToFormat);
        phoneField.setText(formattedText);
        // The cursor is moved to the end because the formatted text can be longer or shorter than
        // what was typed.
        phoneField.setSelection(formattedText.length());
        phoneField.addTextChangedListener(phoneWatcher);
    }

    /**
     * Only the four punctuation characters are removed, and letters or other characters are kept.
     * The rest is cut to at most 10 characters and regrouped, so "5551234" (length 7) becomes
     * "(555) 123-4".
     */
    private String formatPhone(String phoneText) {
        String cleanString = phoneText.replace(openParen, "").replace(closeParen, "")
                .replace(dash, "").replace(space, "");

        // The empty check uses the raw text. Input made only of punctuation, such as "()", passes
        // it and reaches the final branch with an empty clean string.
        if (TextUtils.isEmpty(phoneText)) {
            return "";
        }

        if (cleanString.length() > 10) {
            cleanString = cleanString.substring(0, 10);
        }
        String retVal;
        int length = cleanString.length();
        if (length <= 3 && length >= 1) {
            retVal = openParen + cleanString;
        } else if (length >= 3 && length < 7) {
            retVal = openParen + cleanString.subSequence(0, 3) + closeParen + space + cleanString.subSequence(3, length);
        } else if (length >= 7 && length <= 10) {//format (XXX) XXX-XXXX
            retVal = openParen + cleanString.subSequence(0, 3) + closeParen + space + cleanString.subSequence(3, 6)
                    + dash + cleanString.subSequence(6, length);
        } else {
            retVal = cleanString;
        }
        return retVal;
    }

    /**
     * Every field is checked, so each invalid one shows its error at once, while focus goes only
     * to the first invalid field in form order.
     */
    private boolean validateForm() {
        firstName = firstNameField.getText().toString();
        lastName = lastNameField.getText().toString();
        phone = phoneField.getText().toString();
        email = emailField.getText().toString();

        boolean formValid = true;
        if (TextUtils.isEmpty(firstName)) {
            firstNameField.setError(getString(AppResources.StringResources.error_required_submit_enter_name));
            formValid = false;
        }

        if (TextUtils.isEmpty(lastName)) {
            lastNameField.setError(getString(AppResources.StringResources.error_required_submit_enter_name));
            formValid = false;
        }

        // With the watcher's format, a length of at least 14 means a full ten-digit number.
        if (TextUtils.isEmpty(phone) || phone.length() < 14) {
            phoneField.setError(getString(AppResources.StringResources.error_required_submit));
            formValid = false;
        }
        if (TextUtils.isEmpty(email) || !isValidEmail(email)) {
            emailField.setError(getString(AppResources.StringResources.error_required_submit_email));
            formValid = false;
        }

        if (TextUtils.isEmpty(firstName)) {
            firstNameField.requestFocus();
        } else if (TextUtils.isEmpty(lastName)) {
            lastNameField.requestFocus();
        } else if (TextUtils.isEmpty(phone) || phone.length() < 14) {
            phoneField.requestFocus();
        } else if (TextUtils.isEmpty(email) || !isValidEmail(email)) {
            emailField.requestFocus();
        }
        return formValid;
    }

    public static boolean isValidEmail(String email) {
        String regex = "^([a-z0-9A-Z]+[-|\\.+]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\" +
                ".)+[a-zA-Z]{2,}$";
        return Pattern.matches(regex, email);
    }

    private void submitLead() {
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("phone", phone)
                .add("email", email)
                .add("utm_source", "Roadco-ELD-Android")
                .add("utm_medium", "register_button")
                .add("utm_term", "Roadco-ELD")
                .build();
        // A lead_url entry in the default shared preferences overrides the built-in endpoint.
        Call request = client.newCall(new Request.Builder()
                .url(PreferenceManager.getDefaultSharedPreferences(this).getString("lead_url", "https://api.roadco-eld.example/api/v1.0/lead"))
                .post(body)
                .build());

        try {
            // enqueue returns at once and the callback runs on an OkHttp worker thread, so the
            // outer catch covers only errors raised while queuing.
            request.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    showToast(getString(AppResources.StringResources.error_try_it_later));
                    resetSubmitButton();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Only state_code 0 counts as success. A missing key or any other code
                        // falls to the message branches, and a non-integer value throws
                        // JSONException.
                        if (jsonObject.has("state_code") && jsonObject.getInt("state_code") == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(SubmitInformationActivity.this, SubmitDoneActivity.class));
                                    resetSubmitButton();
                                    finish();
                                }
                            });
                        } else if (jsonObject.has("state_message")) {
                            showToast(jsonObject.getString("state_message"));
                            resetSubmitButton();
                        } else {
                            showToast(getString(AppResources.StringResources.error_try_it_later));
                            resetSubmitButton();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(e.toString());
                        resetSubmitButton();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.toString());
            resetSubmitButton();
        }
    }

    /**
     * Posted to the UI thread because it is called from the OkHttp callback. It hides the progress
     * bar and restores the button label and enabled state.
     */
    private void resetSubmitButton() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            submitButton.setText("Submit");
            submitButton.setEnabled(true);
        });
    }

    /**
     * Also posts to the UI thread, so the network callback can call it directly.
     */
    private void showToast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
