/*
 * Shows an alert telling the user the app version is out of date. Its Download button opens a
 * store or web page, and its Exit button finishes the host activity. newInstance stores the
 * message in the arguments, and onCreateDialog reads it back, falling back to a resource message
 * when it is null. openDownloadPage picks the target from resource strings and the configured
 * server URL.
 */
package com.solnonia.vtlib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import java.util.List;

public class AppUpdateDialog extends DialogFragment {

    private static String ARG_ERROR_MESSAGE = "errorMessage";

    /**
     * A null errorMessage is still stored. onCreateDialog then shows the default message, because
     * Bundle.getString with a default returns the default for a null value.
     */
    public static AppUpdateDialog newInstance(String errorMessage) {

        Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE, errorMessage);

        AppUpdateDialog dialog = new AppUpdateDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_version_out_of_date)
                .setMessage(getArguments().getString(ARG_ERROR_MESSAGE, getString(R.string.app_version_out_of_date_message)))
                .setPositiveButton(R.string.download, (dialog, which) -> {
                        // The application context outlives the dialog. Every intent started from
                        // it is given FLAG_ACTIVITY_NEW_TASK, which a non-activity context
                        // requires. The dialog is cancelled only after the intent has been sent.
                        openDownloadPage(getActivity().getApplicationContext());
                        dialog.cancel();
                })
                .setNegativeButton(R.string.exit, (dialog, which) -> {
                        dialog.cancel();
                        // The dialog is cancelled first and then the whole host activity is
                        // finished, not just the dialog.
                        getActivity().finish();
                })
                .create();
    }

    /**
     * Chooses between targets in order. It starts with the staging download page when the server
     * URL contains "staging", or the live page otherwise. If the chosen string is empty, it falls
     * back to the Google Play app, then to the Google Play website.
     */
    private void openDownloadPage(Context context){
        String downloadPage = context.getResources().getString(R.string.app_download_page_live);

        // The staging page replaces the live one even when the staging string is empty, in which
        // case the store fallback below runs.
        if(VtApplication.getInstance().getAppComponent().getServerConfig().getServerUrl().contains("staging")){
            downloadPage = context.getResources().getString(R.string.app_download_page_staging);
        }

        if(TextUtils.isEmpty(downloadPage)) {
            String packageName = context.getPackageName();

            // Strips the 6-character ".debug" suffix so a debug build opens the release listing,
            // e.g. "com.example.app.debug" becomes "com.example.app".
            if(packageName.endsWith(".debug")){
                packageName = packageName.substring(0, packageName.length() - 6);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

            // Lists every activity that can handle the market URI. Only the Google Play entry is
            // used, so other apps that handle it are skipped.
            final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
            boolean marketFound = false;

            for (ResolveInfo otherApp: otherApps)
            {
                // look for Google Play application
                if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                {

                    ActivityInfo otherAppActivity = otherApp.activityInfo;
                    ComponentName componentName = new ComponentName(
                            otherAppActivity.applicationInfo.packageName,
                            otherAppActivity.name
                    );
                    // make sure it does NOT open in the stack of your activity,
                    // reparent the task if needed, and
                    // go to the requested app page even if Google Play is already open
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // this make sure only the Google Play app is allowed to
                    // intercept the intent
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                    marketFound = true;
                    break;

                }
            }
            // When no Google Play activity matched, the same listing opens in whatever handles
            // https links.
            if (!marketFound) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(webIntent);
            }

        }else{
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadPage)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
