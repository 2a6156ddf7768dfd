/*
 * Asks for another account's password before switching to it, with options to show the password
 * and to make that account the driver. OK is rewired so a wrong password leaves the dialog open
 * with an error. A match calls the password callback with the account name, this dialog and the
 * make-driver state, without dismissing. If no stored password is found, the account's session is
 * removed, listeners are told and the dialog closes with a toast. Ticking make-driver asks for
 * confirmation and is unticked again if the user declines.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.UserPermissionChecker;

public class SwitchDriverAuthDialog extends BaseDialogFragment implements  CompoundButton.OnCheckedChangeListener {
	
	public interface PasswordCallback{
		public void onPasswordEntered(String account, SwitchDriverAuthDialog dialog, boolean makeDriver);
	}

	public interface AccountNotFoundListener {
		public void onAccountNotFound( String account );
	}

	private EditText passwordField;
	private CheckBox makeDriverCheckBox;
	/**
	 * Supplies the stored password for an account, which checkPassword compares with the typed
	 * text.
	 */
	private AccountHelper passwordHasher;
	private PasswordCallback callback;
	private String accountName;
	private AccountNotFoundListener accountNotFoundListener;

	private UserPermissionChecker permissionChecker;
	private IUserSession userSession;

	/**
	 * Only a "no" answer unticks the box; "yes" leaves it ticked.
	 */
	private ConfirmDialog.ConfirmDialogListener confirmListener = new ConfirmDialog.ConfirmDialogListener() {
		@Override
		public void onNegativeClick(DialogFragment dialog) {
			makeDriverCheckBox.setChecked(false);
		}

		@Override
		public void onPositiveClick(DialogFragment dialog) {}

		@Override
		public void onNeutralClick(DialogFragment dialog) {}
	};

	public static SwitchDriverAuthDialog newInstance( String accountName, boolean disableMakeDriver ) {
		
		Bundle arguments = new Bundle();
		arguments.putString("ACCOUNT_NAME", accountName);
		arguments.putBoolean("HIDE_MAKE_DRIVER", disableMakeDriver);
		
		SwitchDriverAuthDialog dialog = new SwitchDriverAuthDialog();
        dialog.setArguments(arguments);
        // Retained across configuration changes, together with the dismiss-message clearing in
        // onDestroyView.
        dialog.setRetainInstance(true);
        
        return dialog;

	}
	
	public SwitchDriverAuthDialog setPasswordCallback( PasswordCallback callback ) {
		this.callback = callback;
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before onCreateDialog and before any checkbox event that uses
		// permissionChecker.
		permissionChecker = getApplicationComponent().getUserPermissionChecker();

		this.passwordHasher = getApplicationComponent().getAccountHelper();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		boolean disableMakeDriver;
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(AppResources.Layout.dialog_switch_driver_authentication, null);

		// Both values have defaults, false and an empty name, when the key is missing.
		disableMakeDriver = getArguments().getBoolean("HIDE_MAKE_DRIVER", false);
		accountName = getArguments().getString("ACCOUNT_NAME", "");
		
		passwordField = (EditText) view.findViewById(AppResources.ViewIds.passwordField);
		makeDriverCheckBox = (CheckBox) view.findViewById(AppResources.ViewIds.makeDriver);
		makeDriverCheckBox.setOnCheckedChangeListener(this);
		// Null when no session exists for the name, which checkPassword treats as an account that
		// was not found.
		userSession = getAppState().getSession(accountName);
		
		// If accountName already currently driving, then no need to set as driver
		if (getAppState().getActiveSession().getHosAlgorithm().getDriverHos().getEventType() == EventType.Driving)
			disableMakeDriver = true;
			

		// If accountName already logged in, hide make driver checkbox
		if ((userSession != null && userSession.isOnline()) || disableMakeDriver) {
			// Hidden when the target account is online or when make-driver was disabled by the
			// argument or the driving check above.
			makeDriverCheckBox.setVisibility(View.GONE);
		}
		
		((CheckBox) view.findViewById(AppResources.ViewIds.showPassword)).setOnCheckedChangeListener(this);
		
		TextView labelText = (TextView) view.findViewById(AppResources.ViewIds.passwordFieldLabel);
		labelText.setText(String.format(getString(AppResources.StringResources.sda_enter_password_label), accountName));
		
		// Build the dialog
		final AlertDialog dialog =  new AlertDialog.Builder(getActivity())
		.setTitle(AppResources.StringResources.sda_title)
		.setView(view)
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		
		// The dialog's buttons exist only once it is shown, so their listeners are replaced here.
		dialog.setOnShowListener( dialogInterface -> {
			
			// Override default button onClick handler to avoid auto-close upon positive button click IF password is incorrect
			Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Success does not dismiss; the callback receives the dialog so it can decide what to
			// do.
			positiveButton.setOnClickListener(v -> {

                if (checkPassword()) {

                    if (callback != null) {
                        callback.onPasswordEntered(accountName, this, makeDriverCheckBox.isChecked());
                    }

                } else {
                    // A wrong password leaves the dialog open and marks the field with an error.
                    passwordField.setError(getString(AppResources.StringResources.sda_incorrect_password));
                }

            });
			
			negativeButton.setOnClickListener(v -> dismiss());

        });
		
		// Ensure that a soft-keyboard pops up for password entry automatically
		if(dialog.getWindow() != null) {
			// Asks for the soft keyboard each time the password field gains focus.
			passwordField.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
		}

		return dialog;

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The activity becomes a listener only when it implements the interface. An activity
		// callback replaces any set through setPasswordCallback before attach.
		if (activity instanceof AccountNotFoundListener )
			accountNotFoundListener = (AccountNotFoundListener)activity;

        if (activity instanceof PasswordCallback)
            callback = (PasswordCallback) activity;
	}
		
	@Override
	public void onDetach() {
		super.onDetach();
		accountNotFoundListener = null;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (buttonView.getId() == AppResources.ViewIds.showPassword) {
			
			int inputType;
			
			if (!isChecked) {
				// Unticked masks the password; ticked shows it as plain text.
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
			else {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			}
			
			passwordField.setInputType(inputType);
			// Moves the cursor back to the end of the text after the input type changes.
			passwordField.setSelection(passwordField.length());			
		}
		else if (buttonView.getId() == AppResources.ViewIds.makeDriver && isChecked) {

			// Shows the session's display name when a session exists, otherwise the raw account
			// name.
			String message = String.format(getString(AppResources.StringResources.make_driver_confirm_message), userSession != null ? permissionChecker.getUserDisplayName(userSession.getPreferences().getUserServerId()) : accountName);

			ConfirmDialog dialog = ConfirmDialog.newInstance(
					getString(AppResources.StringResources.make_driver),
					message,
					getString(AppResources.StringResources.yes),
					getString(AppResources.StringResources.no),
					null);

			dialog.setListener(confirmListener);
			dialog.show(getFragmentManager(), "ConfirmMakeDriver");
		}
	}

	@Override
	public void onDestroyView() {

        if(getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

		super.onDestroyView();

	}

	private boolean checkPassword() {

		// A missing session gives null here and takes the not-found branch.
		String hashedPw = userSession != null ? passwordHasher.getPassword(userSession.getAccount()) : null;

		if (hashedPw == null) {
			getAppState().removeSession(accountName);

			if ( accountNotFoundListener != null )
				accountNotFoundListener.onAccountNotFound(accountName);

			// Both the activity listener and a target fragment that implements the interface may
			// be notified.
			if ( getTargetFragment() instanceof AccountNotFoundListener) {
				((AccountNotFoundListener)getTargetFragment()).onAccountNotFound(accountName);
			}

			dismiss();

			String s = String.format(getString(AppResources.StringResources.sda_account_not_found), accountName);
			Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();

			return false;

		} else {
			// An exact, case-sensitive comparison of the typed text with the stored value.
			return passwordField.getText().toString().equals(hashedPw);
		}

	}

}
