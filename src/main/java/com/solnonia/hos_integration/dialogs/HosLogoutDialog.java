/*
 * Logout dialog for one account, shown rather than hidden, that finishes its hosting activity on
 * dismissal so the screen closes with it.
 */
package com.solnonia.hos_integration.dialogs;

import android.accounts.Account;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.vtlib.dialogs.LogoutDialog;

public class HosLogoutDialog extends LogoutDialog {

    public static final String HOS_LOGOUT_DIALOG_TAG = "LogoutDialog";

    /**
     * Argument keys written by newInstance: the hidden flag, which is always false here, and the
     * account as a Parcelable.
     */
    private static final String ARG_IS_HIDDEN = "isHidden";
    private static final String ARG_ACCOUNT = "account";

    public static HosLogoutDialog newInstance(Account account) {

        Bundle argsLogoutDialog = new Bundle();
        argsLogoutDialog.putBoolean(ARG_IS_HIDDEN, false);
        // putParcelable accepts null, so a null account is stored as is.
        argsLogoutDialog.putParcelable(ARG_ACCOUNT, account);
        HosLogoutDialog dialog = new HosLogoutDialog();
        dialog.setArguments(argsLogoutDialog);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

}
