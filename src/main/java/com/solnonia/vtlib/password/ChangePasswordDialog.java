/*
 * Lets the signed-in user change their password. The dialog checks the current password against
 * the one held by AccountHelper and checks that the new entry matches its confirmation. It then
 * runs ChangePasswordTask, with this fragment as listener, while a progress fragment is shown.
 * onPasswordChanged removes the progress fragment and, on success, stores the new password and
 * sets a preference flag before closing; on failure the dialog stays open for another try.
 */
package com.solnonia.vtlib.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.link.ApiClient;

public class ChangePasswordDialog extends BaseDialogFragment implements
        ChangePasswordTask.PasswordChangeListener {

    private AccountHelper credentialStore;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private ApiClient apiClient;

    public static ChangePasswordDialog newInstance() {
        return new ChangePasswordDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Retaining the instance keeps alive the object an in-flight ChangePasswordTask reports
        // to, across activity recreation.
        setRetainInstance(true);
        credentialStore = getApplicationComponent().authenticationUtil();
        apiClient = getApplicationComponent().getApiClient();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The buttons get null listeners here; the real handlers are attached in onStart, because
        // the buttons exist only once the dialog is shown and the default handler would dismiss
        // even when validation fails.
        builder.setTitle(AppResources.StringResources.change_password)
                .setNegativeButton(AppResources.StringResources.cancel, null)
                .setPositiveButton(AppResources.StringResources.ok, null);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View fields = inflater.inflate(AppResources.Layout.change_password_dialog, null);

        // The fields are rebound on every onCreateDialog, so after recreation they point at the
        // new views.
        currentPasswordField = (EditText) fields.findViewById(AppResources.ViewIds.currentPasswordET);
        newPasswordField = (EditText) fields.findViewById(AppResources.ViewIds.newPasswordET);
        confirmPasswordField = (EditText) fields.findViewById(AppResources.ViewIds.confirmPasswordET);
        builder.setView(fields);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // set custom onclick listener on the positive button
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checks run in order: the current password must equal the stored one, then
                    // new and confirm must be non-empty and equal. For example, a correct current
                    // password with new "abc" and confirm "abd" gives the mismatch toast and the
                    // dialog stays open.
                    String currentPass = currentPasswordField.getText().toString();
                    String newPass = newPasswordField.getText().toString();
                    String confirmPass = confirmPasswordField.getText().toString();
                    //check current password field
                    if (!currentPass.equals(credentialStore.getPassword(getUserSession().getAccount()))) {

                        Toast.makeText(getAppContext(),
                                getString(AppResources.StringResources.error_invalid_current_password),
                                Toast.LENGTH_LONG).show();
                    } else if (newPass.equals("")
                            || confirmPass.equals("")
                            || !newPass.equals(confirmPass)) {

                        //Check new password and confirm password fields are match or not
                        Toast.makeText(getAppContext(),
                                getString(AppResources.StringResources.error_new_password_mismatch),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Show progress and start the password change
                        showProgressDialog();
                        // Arguments go new password first, then current, matching the order
                        // doInBackground reads them.
                        new ChangePasswordTask(apiClient,
                                getAppContext().getString(AppResources.StringResources.api_change_password),
                                getUserSession().getAccount()).setListener(ChangePasswordDialog.this)
                                .execute(newPass, currentPass);
                    }
                }
            });

            // Replacing the default handler means dismiss has to be called here.
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onPasswordChanged(String newPass) {
        hideProgressDialog();

        // A null result is how the task signals failure.
        if (newPass != null) {
            // The stored password is replaced only after the server call succeeded, so the next
            // current-password check compares against the new value.
            credentialStore.setPassword(getUserSession().getAccount(), newPass);

            getUserPreferences().setServerPasswordChange(true);

            Toast.makeText(getAppContext(),
                    getString(AppResources.StringResources.change_password_success_message),
                    Toast.LENGTH_LONG).show();
            dismiss();
        } else {
            Toast.makeText(getAppContext(),
                    getString(AppResources.StringResources.change_password_failed_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from closing when its view is
        // destroyed on rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    private void showProgressDialog() {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(null,
                getString(AppResources.StringResources.saving_new_password_ellipsis),
                false);
        progressDialog.show(getFragmentManager(), "progress_dialog");
    }

    private void hideProgressDialog() {
        // Looks up the fragment under the same tag used in showProgressDialog; nothing happens if
        // it is already gone.
        Fragment prev = getFragmentManager().findFragmentByTag("progress_dialog");
        if (prev != null)
            getFragmentManager().beginTransaction().remove(prev).commit();
    }
}
