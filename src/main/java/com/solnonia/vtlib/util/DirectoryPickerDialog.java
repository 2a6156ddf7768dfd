/*
 * Shows a dialog for browsing the file system and picking a directory or a file. FileListTask
 * lists a directory in the background and applyEntries swaps the result into the shared entries
 * list, updating currentDir and the path label. Tapping a directory lists it, the first row steps
 * up to the parent, and tapping a file asks for confirmation. confirmSelection validates the
 * choice against the pick type and either reports it to the injected listener and dismisses, or
 * shows an error. The fragment is retained, so its listing state survives activity recreation.
 */
package com.solnonia.vtlib.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hvat.adapter.GenericArrayAdapter;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryPickerDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PICK_TYPE = "ARG_PICK_TYPE";
    private static final String ARG_TITLE = "ARG_TITLE";

    public static enum PickType {
        DIRECTORY, FILE
    }

    /**
     * Starting directory for the first listing. It is also always kept in a listing even when it
     * fails the selection check.
     */
    private File rootDir = new File("//storage");
    /**
     * Created once in onActivityCreated and replaced on each item click; the retained instance
     * keeps it, so recreation does not list the directory again.
     */
    private FileListTask listTask;
    private File currentDir;
    private List<File> entries = new ArrayList<>();
    private FileListAdapter adapter;
    private OnFileSelectedListener listener;
    private PickType pickType;
    private TextView pathLabel;

    /**
     * Creates a non-cancelable, retained picker with the given title and pick type.
     */
    public static DirectoryPickerDialog newInstance(String title, PickType pickType) {
        Bundle args = new Bundle();
        DirectoryPickerDialog dialog = new DirectoryPickerDialog();
        args.putSerializable(ARG_PICK_TYPE, pickType);
        args.putString(ARG_TITLE, title);
        dialog.setArguments(args);
        dialog.setRetainInstance(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The buttons are wired here, after the dialog exists, because their builder listeners are
     * null. This stops the default dismiss on click, so selection can fail without closing the
     * dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);

            Button btnNegative = d.getButton(DialogInterface.BUTTON_NEGATIVE);

            // Selects the directory currently shown; it does nothing until a listing has
            // completed.
            positiveButton.setOnClickListener(view -> {
                if (currentDir != null) {
                    confirmSelection(currentDir);
                }
            });

            // In FILE mode the select button is hidden, and a file is chosen by tapping it.
            positiveButton.setVisibility(pickType == PickType.DIRECTORY ? View.VISIBLE : View.GONE);

            // Reports the cancel to the listener before dismissing.
            btnNegative.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onPickerCancelled(getDialog());
                }
                dismiss();
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // pickType must be read here, before any listing runs, because isValidSelection switches
        // on it.
        pickType = (PickType) getArguments().getSerializable(ARG_PICK_TYPE);
        View view = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_directory_picker, null);
        pathLabel = view.findViewById(AppResources.ViewIds.currentFolderPathTV);
        pathLabel.setText(currentDir != null ? currentDir.getAbsolutePath() : "");
        ListView listView = view.findViewById(android.R.id.list);
        adapter = new FileListAdapter(getActivity(), AppResources.Layout.directory_item_layout, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Both buttons get null listeners here and are replaced in onStart.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.Style.AppBaseTheme_Dialog_HosRecap);
        builder.setTitle(getArguments().getString(ARG_TITLE))
                .setView(view)
                .setNegativeButton(AppResources.StringResources.cancel, null)
                .setPositiveButton(AppResources.StringResources.st_dialog_select_button, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootDir == null) rootDir = new File(Environment.getRootDirectory().toString());

        // Only the first creation starts a listing; later calls keep the running or finished task.
        if (listTask == null) {
            listTask = new FileListTask();
            listTask.setDirectory(rootDir).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Cancels any listing still running so a slower earlier result cannot overwrite the new
        // one.
        listTask.cancel(true);
        listTask = new FileListTask();
        File selectedFile = entries.get(position);
        if (selectedFile.isDirectory()) {
            // Row 0 is the current directory itself when it has a parent; tapping it moves up one
            // level instead of relisting the same directory.
            if (position == 0 && selectedFile.equals(currentDir)) {
                selectedFile = selectedFile.getParentFile();
            }
            listTask.setDirectory(selectedFile).execute();
        } else {
            final File selected = selectedFile;
            // Files need a confirmation before confirmSelection is called.
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(null, "Select " + selectedFile.getName() + " file?", null);
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onPositiveClick(DialogFragment confirmDialog) {
                    confirmSelection(selected);
                }

                @Override
                public void onNegativeClick(DialogFragment confirmDialog) {
                }

                @Override
                public void onNeutralClick(DialogFragment confirmDialog) {
                }
            });

            confirmDialog.show(getFragmentManager(), "ConfirmationDialog");

        }
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Checks the choice with the same rules used to filter the list; an inaccessible selection
     * shows an error and keeps the dialog open.
     */
    private void confirmSelection(File selectedFile) {
        if (isValidSelection(selectedFile)) {
            if (listener != null)
                listener.onFileSelected(this, selectedFile);
            dismiss();
        } else {
            ErrorDialog.newInstance(getString(AppResources.StringResources.error_directory_not_accessible)).show(getFragmentManager(), "InvalidSelectedDirectory");
        }
    }

    public void inject(OnFileSelectedListener injectedListener) {
        listener = injectedListener;
    }

    /**
     * Lists one directory off the main thread and applies the result on it.
     */
    private class FileListTask extends AsyncTask<Void, Void, List<File>> {

        /**
         * Falls back to the system root directory when setDirectory is given null, for example the
         * parent of a top-level directory.
         */
        File dir = new File(Environment.getRootDirectory().toString());

        protected FileListTask setDirectory(File newDir) {
            if (newDir != null) {
                dir = newDir;
            } else {
                dir = new File(Environment.getRootDirectory().toString());
            }
            return this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<File> doInBackground(Void... params) {
            return listEntries(params);
        }

        /**
         * Keeps only the entries that pass isValidSelection, plus rootDir.
         */
        protected List<File> listEntries(Void... params) {
            List<File> result = new ArrayList<File>();
            File[] files = dir.listFiles();
            // listFiles() returns null for directories that cannot be read
            if (files != null) {
                for (File f : files) {
                    // In DIRECTORY mode this keeps only readable, writable directories. In FILE
                    // mode it keeps readable entries, directories included, except names that
                    // start with a dot: "log.txt" and "README" pass, ".hidden" does not.
                    if (isValidSelection(f) || f.equals(rootDir))
                        result.add(f);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<File> result) {
            applyEntries(result);
        }

        /**
         * The parameter shadows the entries field. The current directory is inserted at index 0 of
         * the fresh result, and that list is then copied into the adapter's list.
         */
        protected void applyEntries(List<File> entries) {
            super.onPostExecute(entries);
            DirectoryPickerDialog.this.entries.clear();
            // A directory with no parent gets no "up" row.
            if (dir.getParent() != null) {
                entries.add(0, dir);
            }
            DirectoryPickerDialog.this.entries.addAll(entries);
            adapter.notifyDataSetChanged();
            // currentDir is updated only after the list is applied, so position 0 and currentDir
            // stay in step for onItemClick.
            currentDir = dir;
            pathLabel.setText(currentDir.getAbsolutePath());
        }
    }

    /**
     * DIRECTORY (the default branch) requires an existing, readable and writable directory. FILE
     * requires an existing, readable entry whose name does not start with a dot.
     */
    private boolean isValidSelection(File file) {
        boolean result = false;
        switch (pickType) {
            case FILE:
                if (file.canRead() && file.exists()) {
                    // Equivalent to: no dot in the name, or a first dot after position 0.
                    result = file.getName().indexOf(".") > 0
                            ? true
                            : (!file.getName().contains(".") ? true : false);
                }
                break;
            default:
                result = (file.isDirectory() && file.canWrite() && file.canRead() && file.exists()) ? true : false;
        }
        return result;
    }

    /**
     * Renders each entry with an icon and a label, reusing row views through a ViewHolder stored
     * in the view tag.
     */
    private class FileListAdapter extends GenericArrayAdapter<File> {
        private int layoutRes;

        public FileListAdapter(Context context, int resource, List<File> objects) {
            super(context, resource, objects);
            layoutRes = resource;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            File file = getItem(i);
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(layoutRes, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String label = file.getName();
            ImageView imageView;
            int imageRes;
            // Plain files get a file icon. The row for currentDir shows "..." with an upload icon
            // as the step up, and other directories get a folder icon.
            if (!file.isDirectory()) {
                imageView = holder.icon;
                imageRes = AppResources.DrawableIds.ic_file_grey600_36dp;
            } else if (currentDir.equals(file)) {
                label = "...";
                imageView = holder.icon;
                imageRes = AppResources.DrawableIds.ic_folder_upload_grey600_36dp;
            } else {
                imageView = holder.icon;
                imageRes = AppResources.DrawableIds.ic_folder_grey600_36dp;
            }
            imageView.setImageResource(imageRes);
            holder.label.setText(label);
            // Entries with no parent are hidden, so a top-level root is never shown as a row.
            view.setVisibility(file.getParentFile() != null ? View.VISIBLE : View.GONE);

            return view;
        }

        private class ViewHolder {
            TextView label;
            ImageView icon;

            public ViewHolder(View target) {
                label = target.findViewById(AppResources.ViewIds.labelTV);
                icon = target.findViewById(AppResources.ViewIds.iconIV);
            }
        }
    }

    public interface OnFileSelectedListener {
        /**
         * Called when a file or directory is selected.
         */
        public void onFileSelected(DialogFragment dialog, File selectedFile);

        /**
         * Called when the cancel button is pressed
         */
        public void onPickerCancelled(DialogInterface dialog);
    }
}
