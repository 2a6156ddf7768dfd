/*
 * Edits the user's name, message text and list of recipient contacts, and allows leaving the
 * screen only once the configuration is complete. Name and message are written to MessageUtils on
 * every keystroke. Contacts are loaded from AppDataStore into ContactAdapter and reloaded after
 * each add, edit or delete. Dialogs opened here and from the adapter target this fragment with one
 * of the request codes below, and onActivityResult dispatches on that code. checkConfiguration
 * either navigates up or shows a dialog listing what is missing.
 */
package com.solnonia.hvat.message.configure;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.solnonia.hvat.database.AppDataStore;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.message.main.MessageUtils;
import com.solnonia.hvat.model.Contact;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.Collection;
import java.util.List;

public class ConfigureFragment extends BaseFragment implements TextWatcher {

    private EditText messageEdit;
    private EditText nameEdit;
    private ContactAdapter contactAdapter;
    private AppDataStore dataStore;

    /**
     * These codes are package-visible so ContactAdapter can target this fragment with them.
     * Editing reuses REQUEST_ADD_NEW_CONTACT, so both add and edit end in the same refresh.
     */
    static final int REQUEST_CONFIRM = 1;
    static final int REQUEST_TEST_CONFIRMED = 2;
    static final int REQUEST_ADD_NEW_CONTACT = 3;
    private static final int REQUEST_GRANT_SMS_PERMISSION = 4;
    static final int REQUEST_DELETE_CONFIRMED = 5;

    /**
     * Passing null starts the dialog in CREATE mode.
     */
    View.OnClickListener addNewClickListener = v -> {
        DialogFragment dialog = AddContactDialog.newInstance(null);
        dialog.setTargetFragment(ConfigureFragment.this, REQUEST_ADD_NEW_CONTACT);
        dialog.show(getFragmentManager(), null);
    };

    static ConfigureFragment newInstance() {
        Bundle args = new Bundle();
        ConfigureFragment fragment = new ConfigureFragment();
        fragment.setArguments(args);

        return fragment;
    }

    ////////////////////////////////////////////////////
    // region LifeCycle
    ////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = AppDataStore.getInstance(getActivity());
        // The adapter gets this fragment so its row buttons can open dialogs that report back
        // here.
        contactAdapter = new ContactAdapter(getActivity(), R.layout.message_configure_adapter_listview, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_configure_fragment, container, false);

        String myName = MessageUtils.getMyName(getActivity());
        String myMessage = MessageUtils.getMyMessage(getActivity());

        nameEdit = (EditText) v.findViewById(R.id.enter_name_et);
        // The text is set before the watcher is attached, so filling in the stored values does not
        // write them back.
        nameEdit.setText(myName);
        nameEdit.addTextChangedListener(this);

        messageEdit = (EditText) v.findViewById(R.id.enter_message_et);
        messageEdit.setText(myMessage);
        messageEdit.addTextChangedListener(this);

        ListView lv = (ListView) v.findViewById(R.id.listView);

        v.findViewById(R.id.add_new_button).setOnClickListener(addNewClickListener);

        v.findViewById(R.id.test_button).setOnClickListener(v1 -> {
            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    getString(R.string.send_test_message),
                    getString(R.string.send_test_message_message),
                    null
            );

            dialog.setTargetFragment(ConfigureFragment.this, REQUEST_TEST_CONFIRMED);
            dialog.show(getFragmentManager(), null);
        });

        lv.setAdapter(contactAdapter);

        // Contacts are loaded each time the view is created, so a recreated view shows the current
        // store contents.
        refreshContacts();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONFIRM:
                if (resultCode == Activity.RESULT_OK) {
                    // Confirming the incomplete-configuration dialog leaves the screen anyway.
                    // During first-time setup, marked by the initialSetup extra, it opens the main
                    // drawer screen; otherwise it just finishes.
                    if (getActivity().getIntent().getBooleanExtra("initialSetup", false)) {
                        startActivity(new Intent(getActivity(), MainActivityDrawer.class));
                    } else {
                        getActivity().finish();
                    }
                }
                break;

            case REQUEST_TEST_CONFIRMED:
                if (resultCode == Activity.RESULT_OK) {

                   // Sends at once when SMS permission is held. Otherwise it asks for permission
                   // and sends from the grant callback, while a denial does nothing.
                   if (PermissionRequester.isGranted(getActivity(), PermissionGroup.SMS)) {
                       sendTestMessage();
                   } else {
                       PermissionRequester requester = new PermissionRequester(getActivity());

                       PermissionCallback callback = new PermissionCallback() {

                           @Override
                           public void onPermissionsGranted(int requestCode, List<PermissionGroup> grantedPermissions) {
                               sendTestMessage();
                           }

                           @Override
                           public void onPermissionsDenied(int requestCode, List<PermissionGroup> deniedPermissions) {}
                       };

                       requester.requestPermissions(new PermissionGroup[]{PermissionGroup.SMS}, REQUEST_GRANT_SMS_PERMISSION, callback);
                   }

                }
                break;

            case REQUEST_ADD_NEW_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    refreshContacts();
                }
                break;

            case REQUEST_DELETE_CONFIRMED:
                if (resultCode == Activity.RESULT_OK) {
                    // The id is the one ContactAdapter put under this key when opening the confirm
                    // dialog; -1 is only the fallback when the key is absent.
                    long id = data.getLongExtra("messageContactId", -1L);
                    dataStore.messageContacts.deleteById(id);
                    refreshContacts();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendTestMessage() {
        MessageUtils.sendToContacts(getActivity(), getString(R.string.sample_value_message_content));
        Toast.makeText(getActivity(),
                getString(R.string.sending_test_message),
                Toast.LENGTH_SHORT)
                .show();
    }

    private void refreshContacts() {
        // Clears first so rows are not duplicated, then re-adds every contact from the store in
        // the order findAll returns.
        contactAdapter.clear();

        Collection<Contact> contacts = dataStore.messageContacts.findAll();
        for (Contact contact: contacts) {
            contactAdapter.add(contact);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The same watcher is on both fields, so an edit to either one saves both values, and
        // there is no separate save step.
        MessageUtils.setMyMessage(getActivity(), messageEdit.getText().toString());
        MessageUtils.setMyName(getActivity(), nameEdit.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void afterTextChanged(Editable s) {}
    // endregion

    public void checkConfiguration() {
        // MessageUtils checks the saved settings rather than the fields, which works because every
        // keystroke has already been saved.
        Collection<String> errors = MessageUtils.getValidationErrors(getActivity());

        if (errors.isEmpty()) {
            Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
            // If no parent activity is declared, nothing happens and the user stays on this
            // screen.
            if (upIntent != null) {
                NavUtils.navigateUpTo(getActivity(), upIntent);
            }
        } else {
            // The errors are joined one per line into the message. Confirming is handled under
            // REQUEST_CONFIRM, and cancelling keeps the user here.
            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    getString(R.string.configuration_incomplete),
                    String.format(
                        getString(R.string.configuration_incomplete_message),
                        TextUtils.join("\n", errors)
                    ),
                    null
            );

            dialog.setTargetFragment(this, REQUEST_CONFIRM);
            dialog.show(getFragmentManager(), "");
        }
    }

}
