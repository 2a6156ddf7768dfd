/*
 * Shows the driver accounts as a single-choice list sorted by account name, with the locked
 * session checked. Picking another driver puts the check back on the locked one and opens a
 * SwitchDriverAuthDialog for the picked name, with this fragment as its password callback and
 * target. Once a password is entered, the app state activates that account's session. The sessions
 * list and the adapter are both filled in onCreateDialog in the same order, and the click listener
 * relies on that to map a row to a driver.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseDriverDialog extends BaseDialogFragment implements SwitchDriverAuthDialog.PasswordCallback, SwitchDriverAuthDialog.AccountNotFoundListener {

	/**
	 * Sorted copy of the app state's sessions, where index i is the same driver as adapter row i.
	 */
	private List<IUserSession> sessions;
	private ArrayAdapter<String> driverAdapter;

	private DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
		switch (which) {
			case Dialog.BUTTON_NEGATIVE:
				dismiss();
		}
	};

	public static ChooseDriverDialog newInstance() {
		return newInstance(false);
	}

	/**
	 * The flag is kept in the arguments so it survives fragment recreation, and it is passed on to
	 * the auth dialog.
	 */
	public static ChooseDriverDialog newInstance(boolean hideMakeDriver) {
		Bundle b = new Bundle();
		b.putBoolean("HIDE_MAKE_DRIVER", hideMakeDriver);
		ChooseDriverDialog dialog = new ChooseDriverDialog();
		dialog.setArguments(b);
		return dialog;
	}

	private DialogInterface.OnClickListener driverSelectListener = (dialog, which) -> {
		// Tapping the locked driver does nothing; if no session is locked the index is -1, so
		// every tap goes on.
		if (which == findActiveSessionIndex()) return;

		boolean hideMakeDriver = getArguments().getBoolean("HIDE_MAKE_DRIVER", false);
		ListView listView = ((AlertDialog) dialog).getListView();
		// The tap has already checked the chosen row, so the check goes back to the locked driver
		// while authentication is pending.
		listView.setItemChecked(findActiveSessionIndex(), true);
		SwitchDriverAuthDialog authDialog = SwitchDriverAuthDialog.newInstance(
				driverAdapter.getItem(which), hideMakeDriver)
				.setPasswordCallback(this);

		// Only the password callback is set directly; the target link gives the auth dialog a way
		// back to this fragment.
		authDialog.setTargetFragment(this, 0);
		authDialog.show(getFragmentManager(), "SwitchDriverAuthenticationDialog");
	};

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		sessions = new ArrayList<>(getAppState().getUserSessions());
		Collections.sort(sessions, UserSession.ACCOUNT_NAME_COMPARATOR);

		driverAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.select_dialog_singlechoice);
		// One name is added per session, so row positions stay aligned with the sessions.
		for (IUserSession session: sessions)
			driverAdapter.addAll(session.getVtAccount().getAccountName());

		// A value of -1 (no locked session) makes the list start with no row checked.
		int selectedItem = findActiveSessionIndex();

		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(AppResources.StringResources.choose_driver))
				.setSingleChoiceItems(driverAdapter, selectedItem, driverSelectListener)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.create();
	}

	/**
	 * Returns the first locked session's position in the sorted list: for sessions [A, B locked,
	 * C] this gives 1, and with no locked session it gives -1.
	 */
	private int findActiveSessionIndex() {
		for (int i = 0; i < sessions.size(); ++i)
			if (sessions.get(i).isLocked()) return i;
		return -1;
	}


	@Override public void onAccountNotFound(String accountName) {
		dismiss();
	}

	@Override
	public void onPasswordEntered(String accountName, SwitchDriverAuthDialog dialog, boolean hideMakeDriver) {
		// Activates the chosen account by name and passes on the flag carried by the auth dialog.
		getAppState().activateSession(accountName, hideMakeDriver);
	}

}
