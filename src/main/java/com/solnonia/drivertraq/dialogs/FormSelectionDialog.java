/*
 * Shows the DVIR forms of a caller-supplied adapter in a list and reports the tapped form, its
 * position and a caller-set anchor view to a listener. The adapter is held only in a field and is
 * not in the arguments. A dialog recreated without it closes itself at once. A selection calls
 * onFormSelected and then dismisses, so the listener also gets onFormDismissed, always in that
 * order.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solnonia.drivertraq.dvir.DvirFormAdapter;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.DvirForm;

public class FormSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Callbacks to the caller. onFormDismissed fires on every dismissal, whether by selection,
	 * cancel or the self-close.
	 */
	public static interface FormSelectionListener {
		public void onFormSelected( DvirForm form, int position, View targetView );
		public void onFormDismissed(DialogInterface dialogInterface, View anchorView);
	}

	private FormSelectionListener listener;
	private DvirFormAdapter form;
	private View anchorView;

	/**
	 * Only the title goes into the arguments bundle; the adapter is set directly on the instance.
	 */
	public static FormSelectionDialog newInstance( DvirFormAdapter form, String title ) {
		
		Bundle arguments = new Bundle();
		FormSelectionDialog dialog = new FormSelectionDialog();
		arguments.putString("dialog_title", title);
		dialog.setFormAdapter(form);
		dialog.setArguments(arguments);
		
		return dialog;    	
	}
	
	public FormSelectionDialog setFormAdapter( DvirFormAdapter form ) {
		this.form = form;
		return this;
	}
	public FormSelectionDialog setListener( FormSelectionListener listener ) {
		this.listener = listener;
		return this;
	}
	
	public FormSelectionDialog setAnchorView( View anchorView ) {
		this.anchorView = anchorView;
		return this;
	}
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // Keeps the instance, and with it the adapter and listener, across configuration changes.
        setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		// Restored by the system after the app was ended: the forms came from the caller, so close.
		if (form == null) {
			// Stops the fragment from trying to attach or show the null dialog returned below.
			setShowsDialog(false);
			dismiss();
			return null;
		}
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(AppResources.Layout.dialog_form_selection, null);
		String title = getArguments().getString("dialog_title");
		
		ListView lvForms = (ListView)view.findViewById(AppResources.ViewIds.lvForms);
        // Edit mode is switched on before the adapter is bound to the list.
        form.setEditMode(true);
        lvForms.setAdapter(form);
        lvForms.setOnItemClickListener(this);
		
		// Build the dialog
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity(), AppResources.Styles.AppBaseTheme_Dialog_HosRecap);
		builder.setTitle(title)
			   .setView(view)
			   .setNegativeButton(AppResources.StringResources.cancel, null);
		
		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		
		if (listener != null)
			listener.onFormSelected(form.getForm(position), position, anchorView);

		dismiss();
	}

	@Override
	public void onDestroyView() {

        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is torn down on a configuration change.
        if(getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

		super.onDestroyView();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
		if (listener != null)
			listener.onFormDismissed(dialog, anchorView);
		
		super.onDismiss(dialog);
	}
	
	
	
}
