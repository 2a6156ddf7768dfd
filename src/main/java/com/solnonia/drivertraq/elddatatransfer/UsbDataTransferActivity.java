/*
 * Moves a generated file to storage the user picks, but only after a verification step. onCreate
 * checks the file passed in ARG_GENERATED_FILE and opens a file picker. The chosen file is
 * compared on an io thread with the bundled raw resource. On a match, closing the success dialog
 * opens the system folder picker, or the in-app directory picker as a fallback. Either route hands
 * the chosen folder to MoveFileAsyncTask, which copies the file, deletes the source and sets the
 * result. Each path ends in finish with RESULT_OK, RESULT_CANCELED, RESULT_INVALID_VERIFICATION or
 * RESULT_TRANSFER_ERROR.
 */
package com.solnonia.drivertraq.elddatatransfer;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.DirectoryPickerDialog;
import com.solnonia.vtlib.util.DirectoryPickerDialog.PickType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class UsbDataTransferActivity extends AppCompatActivity implements DirectoryPickerDialog.OnFileSelectedListener {

    public static final String ARG_GENERATED_FILE = "GENERATED_FILE";
    /**
     * These custom codes sit apart from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can
     * tell failure kinds apart.
     */
    public static final int RESULT_TRANSFER_ERROR = 11;
    public static final int RESULT_INVALID_VERIFICATION = 10;

    private static final String TAG = UsbDataTransferActivity.class.getSimpleName();
    private static final String DIRECTOR_PICKER_TAG = "DIRECTOR_PICKER_TAG";
    private static final String VERIFY_PROGRESS_TAG = "VERIFY_PROGRESS_TAG";
    private static final int REQUEST_CODE_SELECT_DIRECTORY = 1;

    private ProgressDialogFragment progressDialog;
    private File generatedFile;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // requestWindowFeature has to run before any content is added to the window, so it comes
        // first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        } else {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN );

        }

        super.onCreate( savedInstanceState );

        // Locks the current rotation, so turning the device doesn't recreate the activity while
        // pickers, the comparison or the copy are under way.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED );

        VtApplication app = VtApplication.getInstance();
        AppPreferences devicePrefs = app.getAppComponent().getDevicePrefs();

        // applyStyle with force true lets the style override attributes the theme already set.
        setTheme( devicePrefs.getThemeId() );
        getTheme().applyStyle( devicePrefs.getThemeStyleId(), true );

        generatedFile = (File) getIntent().getSerializableExtra( ARG_GENERATED_FILE );

        // A missing extra, a path that doesn't exist or a directory all end at once with
        // RESULT_TRANSFER_ERROR.
        if ( generatedFile != null && generatedFile.exists() && generatedFile.isFile() ) {
            showVerificationPicker();
        } else {
            setResult( RESULT_TRANSFER_ERROR );
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A progress fragment restored after recreation is reused. Otherwise a new one is made,
        // which shows only when showProgress is called.
        progressDialog = (ProgressDialogFragment)getFragmentManager().findFragmentByTag( VERIFY_PROGRESS_TAG );

        if ( progressDialog == null ) {
            progressDialog = ProgressDialogFragment.newInstance(
                    null, "Verifying File Transfer", false );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // The system picker returns null data when backed out of, which finishes without a new
        // result. resultCode is not looked at.
        if ( requestCode == REQUEST_CODE_SELECT_DIRECTORY && data != null ) {
            Uri uri = data.getData();
            MoveFileAsyncTask moveFileAsyncTask = new MoveFileAsyncTask(
                    DocumentFile.fromTreeUri( this, uri ));

            moveFileAsyncTask.execute();
        } else {
            finish();
        }
    }

    private void showVerificationPicker() {
        // An open directory picker means verification has already passed, so the file picker is
        // not shown again.
        if ( getFragmentManager().findFragmentByTag( DIRECTOR_PICKER_TAG ) != null ) {
            return;
        }

        String fileDialogTitle = getString( AppResources.StringResources.select_verification_file );
        String fileDialogTag = "VerificationPickerTag";

        // The tag check stops a second verification picker from being stacked.
        if ( getFragmentManager().findFragmentByTag( fileDialogTag ) == null ) {
            DirectoryPickerDialog dialog =
                    DirectoryPickerDialog.newInstance( fileDialogTitle, PickType.FILE );
            dialog.inject( new DirectoryPickerDialog.OnFileSelectedListener() {
                @Override
                public void onPickerCancelled( DialogInterface dialog ) {
                    setResult( RESULT_CANCELED );
                    finish();
                }

                @Override
                public void onFileSelected( final DialogFragment dialog, final File file ) {
                    if ( file != null && file.isFile() ) {
                        progressDialog.showProgress( dialog.getFragmentManager() );
                        // The comparison runs on Schedulers.io and its result comes back on the
                        // main thread. An exception such as a missing file reaches the error
                        // branch and ends with RESULT_TRANSFER_ERROR.
                        Observable.fromCallable(() -> {
                            InputStream prevTransferXMLFile =
                                    new FileInputStream( file );
                            InputStream baseTransferFile = getResources()
                                    .openRawResource( AppResources.raw.eldusbtx );
                            // compareStreams closes both streams through try-with-resources.
                            return compareStreams( prevTransferXMLFile, baseTransferFile );
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(validTxFile -> {
                            progressDialog.dismissSafely();
                            if ( validTxFile ) {
                                showSuccessMessage();
                            } else {
                                setResult( RESULT_INVALID_VERIFICATION );
                                finish();
                            }
                        }, error -> {
                            progressDialog.dismissSafely();
                            setResult( RESULT_TRANSFER_ERROR );
                            Log.e( TAG, "Unknown error occurred", error );
                            finish();
                        });
                    } else {
                        setResult( RESULT_TRANSFER_ERROR );
                        finish();
                    }
                }
            });
            dialog.show( getFragmentManager(), fileDialogTag );
        }
    }

    private void showSuccessMessage() {
        Bundle args = new Bundle();
        // The success dialog gets a non-cancelable flag in its args.
        args.putBoolean( "EXTRA_IS_CANCELABLE", false );

        InfoDialog successDialog = InfoDialog.newInstance(
                getString( AppResources.StringResources.verification_successful_title ),
                getString( AppResources.StringResources.verification_successful_message ),
                null,
                args );

        successDialog.setListener( new InfoDialog.InfoDialogListener() {
            @Override public void onConfirm( DialogFragment dialog ) {
                // No op here
            }

            // Dismissing the dialog is what moves on to picking a folder, while onConfirm does
            // nothing.
            @Override public void onDismissed( DialogFragment dialogFragment ) {
                launchDocumentTreePicker();
            }
        });

        successDialog.show( getFragmentManager(), "MessageDialog" );
    }

    private void launchDocumentTreePicker() {
        // ACTION_OPEN_DOCUMENT_TREE exists only from Lollipop. When no app resolves the intent,
        // the in-app picker takes over.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

            if ( intent.resolveActivity( getPackageManager() ) == null ) {
                showDirectoryPicker();
            } else {
                startActivityForResult( intent, REQUEST_CODE_SELECT_DIRECTORY );
            }
        } else {
            showDirectoryPicker();
        }
    }

    private void showDirectoryPicker() {
        String fileDialogTitle = getString( AppResources.StringResources.select_output_file_storage );
        DirectoryPickerDialog dialog =
                DirectoryPickerDialog.newInstance( fileDialogTitle, PickType.DIRECTORY );

        // The activity is the listener here, so its own onFileSelected and onPickerCancelled
        // handle the chosen folder.
        dialog.inject( this );
        dialog.show( getFragmentManager(), DIRECTOR_PICKER_TAG );
    }

    /**
     * Each stream is read line by line and the lines are joined with their terminators dropped. So
     * "ab\ncd", "ab\r\ncd" and "abcd" all compare equal, and so do "a\nbc" and "ab\nc". The length
     * check decides unequal lengths before the full string comparison.
     */
    private boolean compareStreams( InputStream stream1, InputStream stream2 ) throws IOException {
        boolean result = false;

        try ( BufferedReader baseFileReader = new BufferedReader( new InputStreamReader( stream1 ) );
              BufferedReader verificationFileReader = new BufferedReader( new InputStreamReader( stream2 ) ) ) {
            StringBuilder fileBuilderA = new StringBuilder();
            StringBuilder fileBuilderB = new StringBuilder();

            String line;
            while ( (line = baseFileReader.readLine()) != null ) {
                fileBuilderA.append( line );
            }

            while ( (line = verificationFileReader.readLine()) != null ) {
                fileBuilderB.append( line );
            }

            result = fileBuilderA.length() == fileBuilderB.length() &&
                    fileBuilderA.toString().contentEquals( fileBuilderB.toString() );
        }

        return result;
    }

    @Override
    public void onPickerCancelled(DialogInterface dialog) {
        setResult( RESULT_CANCELED );
        finish();
    }

    @Override
    public void onFileSelected(DialogFragment dialog, File file) {
        // Wraps the plain directory path so both picker routes feed the same task.
        DocumentFile destinationDir = DocumentFile.fromFile( file );

        MoveFileAsyncTask moveFileAsyncTask = new MoveFileAsyncTask(destinationDir);
        moveFileAsyncTask.execute();
    }

    private class MoveFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final DocumentFile destinationDir;

        MoveFileAsyncTask(DocumentFile destinationDir) {
            this.destinationDir = destinationDir;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A target that is not a directory or can't be written gives false without any
            // copying.
            if ( destinationDir.isDirectory() && destinationDir.canWrite() ) {
                try {
                    // A file of the same name is reused as the copy target instead of a second one
                    // being created.
                    DocumentFile destinationFile = destinationDir.findFile( generatedFile.getName() );
                    if ( destinationFile == null ) {
                        destinationFile = destinationDir.createFile( "text/csv", generatedFile.getName() );
                    }

                    if ( destinationFile == null ) {
                        return false;
                    }

                    try ( InputStream sourceInput = getContentResolver().openInputStream( Uri.fromFile( generatedFile ) );
                          OutputStream destOutput = getContentResolver().openOutputStream( destinationFile.getUri() ) ) {
                        if ( sourceInput != null && destOutput != null ) {
                            // Copies in 1 KiB chunks and writes only the bytes read each time, so
                            // 2500 bytes go out as 1024, 1024 and 452.
                            byte[] buffer = new byte[ 1024 ];
                            int size;

                            while ( (size = sourceInput.read( buffer )) != -1 ) {
                                destOutput.write( buffer, 0, size );
                            }

                            destOutput.flush();
                            destOutput.close();
                            sourceInput.close();
                        } else {
                            return false;
                        }
                    }

                    // The source is deleted only after the copy loop finishes without an
                    // exception, so a failed copy leaves it in place.
                    generatedFile.delete();

                    return true;
                } catch ( Exception e ) {
                    Log.e( TAG, "Error encountered while creating CSV file", e );
                    FileLogger.logException( e );
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute( result );

            // true ends the activity with RESULT_OK and false with RESULT_TRANSFER_ERROR.
            if ( result ) {
                setResult( RESULT_OK );
            } else {
                setResult( RESULT_TRANSFER_ERROR );
            }

            finish();
        }
    }

}
