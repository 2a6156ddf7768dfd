/*
 * Renders each stored Contact as a numbered row with its phone, email, and edit and delete
 * buttons. Rows are recycled through a ViewHolder kept in the row's tag. Two shared click
 * listeners find the clicked row's Contact through the position stored in that holder. Edit opens
 * AddContactDialog and delete opens a ConfirmDialog, both targeted at the owning
 * ConfigureFragment, which refreshes the list when they return RESULT_OK.
 */
package com.solnonia.hvat.message.configure;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.hvat.model.Contact;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;

import java.util.Locale;

public class ContactAdapter extends ArrayAdapter<Contact> {

    /**
     * The fragment is the target for the dialogs and supplies the FragmentManager used to show
     * them.
     */
    private ConfigureFragment fragment;

    public ContactAdapter(Activity act, int layoutResourceId, ConfigureFragment fragment) {
        super(act, layoutResourceId);
        this.fragment = fragment;
    }

    /**
     * position is rewritten on every bind, since a recycled row may now show a different item.
     */
    private class ViewHolder {
        private TextView phoneText;
        private TextView emailText;
        private TextView rowNumberText;
        private ImageButton editButton;
        private ImageButton deleteButton;
        private int position;
    }

    /**
     * One listener serves every row, and it relies on the button's parent being the row view that
     * carries the ViewHolder tag.
     */
    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final View rowView = (View)v.getParent();
            ViewHolder vh = (ViewHolder)rowView.getTag();

            Contact contact = getItem(vh.position);

            AddContactDialog dialog = AddContactDialog.newInstance(contact);
            // Uses the same request code as adding, so a finished edit triggers the same list
            // refresh.
            dialog.setTargetFragment(fragment, ConfigureFragment.REQUEST_ADD_NEW_CONTACT);
            dialog.show(fragment.getFragmentManager(),  "EditExistingContact");
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final View rowView = (View)v.getParent();
            ViewHolder vh = (ViewHolder)rowView.getTag();

            Contact contact = getItem(vh.position);

            Bundle args = new Bundle();
            // The id is carried in the dialog arguments so the fragment can read back which
            // contact to delete.
            args.putLong("messageContactId", contact.getLocalId());

            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                    getContext().getString(R.string.confirm_delete),
                    String.format(
                            getContext().getString(R.string.confirm_delete_number_message),
                            contact.getPhone()),
                    args
            );

            confirmDialog.setTargetFragment(fragment, ConfigureFragment.REQUEST_DELETE_CONFIRMED);
            confirmDialog.show(fragment.getFragmentManager(), null);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.message_configure_adapter_listview, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.phoneText = (TextView)rowView.findViewById(R.id.phone_contact);
            viewHolder.emailText = (TextView)rowView.findViewById(R.id.email_contact);
            viewHolder.rowNumberText = (TextView)rowView.findViewById(R.id.row_number);
            viewHolder.editButton = (ImageButton)rowView.findViewById(R.id.edit_contact);
            viewHolder.deleteButton = (ImageButton)rowView.findViewById(R.id.delete_contact);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)rowView.getTag();
        }

        // Populate views
        Contact contact = getItem(position);

        // This must be set on every call, including for recycled rows, or the buttons would act on
        // the item the row showed before.
        viewHolder.position = position;
        viewHolder.phoneText.setText(contact.getPhone());
        viewHolder.emailText.setText(contact.getEmail());
        // Shows a 1-based number, so position 0 becomes "1.", and Locale.US keeps Western digits
        // whatever the device language.
        viewHolder.rowNumberText.setText(String.format(Locale.US, "%d.", position + 1));
        viewHolder.editButton.setOnClickListener(editClickListener);
        viewHolder.deleteButton.setOnClickListener(deleteClickListener);

        return rowView;
    }

}
