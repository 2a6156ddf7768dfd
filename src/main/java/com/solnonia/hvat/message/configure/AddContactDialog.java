/*
 * Shows a dialog for creating or editing a message contact's phone number and email, then writes
 * the result to AppDataStore. newInstance packs an existing Contact into the arguments, and
 * onCreate reads them back and picks the mode. onCreateDialog builds the form and wires the OK
 * button. The OK handler validates the input, saves it through insert or update, and then reports
 * RESULT_OK by calling the target fragment's onActivityResult directly before dismissing. A failed
 * validation leaves the dialog open with the error text shown.
 */
package com.solnonia.hvat.message.configure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.hvat.database.AppDataStore;
import com.solnonia.hvat.model.Contact;
import com.solnonia.vtlib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public class AddContactDialog extends DialogFragment {

    private enum Mode {
        CREATE, EDIT
    }

    /**
     * Matches a single digit; it is used with find(), so one digit anywhere in the input is
     * enough.
     */
    public static final Pattern DIGIT_PATTERN = Pattern.compile("\\d");

    private long personId;
    private Mode mode;
    private TextView errorMessage;
    private String personEmail;
    private String personPhone;

    /**
     * A null person leaves the arguments empty, which onCreate turns into CREATE mode because the
     * missing id reads as 0.
     */
    public static AddContactDialog newInstance(Contact person) {
        Bundle args = new Bundle();

        if (person != null) {
            args.putString("contact_phone", person.getPhone());
            args.putString("contact_email", person.getEmail());
            args.putLong("contact_id", person.getLocalId());
        }

        AddContactDialog dialog = new AddContactDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        personEmail = args.getString("contact_email");
        personPhone = args.getString("contact_phone");
        personId = args.getLong("contact_id");

        // Any id of 0 or below selects CREATE, so a Contact whose local id is not positive is
        // inserted as new rather than updated.
        mode = personId > 0 ? Mode.EDIT : Mode.CREATE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            // Keeps the keyboard closed when the dialog opens and lets the window shrink when the
            // keyboard does appear, so the fields and buttons stay reachable.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.message_add_or_edit_contact, null);
        errorMessage = (TextView) dialogView.findViewById(R.id.error_message);
        final EditText phoneText = (EditText) dialogView.findViewById(R.id.enter_sms_number);
        final EditText emailText = (EditText) dialogView.findViewById(R.id.enter_email_address);

        int dialogTitleId = R.string.message_add_new_contact_dialog_title;

        if (mode == Mode.EDIT) {
            emailText.setText(personEmail);
            phoneText.setText(personPhone);
            dialogTitleId = R.string.message_edit_existing_contact_dialog_title;
        }

        // The OK listener is null here because the show listener below installs the real click
        // handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitleId)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        // The positive button only exists once the dialog is shown. Installing the click handler
        // here replaces the default one, which would dismiss the dialog even when validation
        // fails.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String email = emailText.getText().toString();
                String phone = phoneText.getText().toString();

                Collection<String> errors = validate(email, phone);

                if (!errors.isEmpty()) {
                    // Each message goes on its own line, and the text is replaced on every
                    // attempt.
                    errorMessage.setText(TextUtils.join("\n", errors));
                    errorMessage.setVisibility(View.VISIBLE);
                    return;
                }

                saveContact(email, phone);

                // This call passes no Intent, and the REQUEST_ADD_NEW_CONTACT handling that
                // receives it only refreshes and never reads data.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);

                dialog.dismiss();
            });
        });

        return dialog;
    }

    /**
     * Only the phone is checked, and the email is accepted as typed, even empty. For example, ""
     * gives the required-number error, "abc" gives the format error with the text inserted, and
     * "x1" passes because one digit is found.
     */
    private Collection<String> validate(String email, String phone) {
        Collection<String> errors = new ArrayList<>();

        boolean atLeastOneNumber = false;

        if (!TextUtils.isEmpty(phone)) {
            atLeastOneNumber = true;

            if (!DIGIT_PATTERN.matcher(phone).find()) {
                errors.add(String.format(getString(R.string.invalid_phone_number_format), phone));
            }
        }

        if (!atLeastOneNumber) {
            errors.add(getString(R.string.error_required_sms_number));
        }

        return errors;
    }

    private void saveContact(String email, String phone) {
        // In CREATE mode personId is not positive, and the new Contact carries that value into
        // insert.
        Contact contact = new Contact(personId, phone, email);
        if (mode == Mode.EDIT) {
            updateContact(contact);
        } else {
            createContact(contact);
        }
    }

    private void updateContact(Contact contact) {
        AppDataStore store = AppDataStore.getInstance(getActivity());
        store.messageContacts.update(contact);
    }

    private void createContact(Contact contact) {
        AppDataStore store = AppDataStore.getInstance(getActivity());
        store.messageContacts.insert(contact);

    }
}
