/*
 * Opens an email app with recipients, CC, subject, an HTML-converted body and file attachments by
 * starting a send intent. sendEmail first tries to pin the intent to one of two preferred mail
 * packages. If no pinned handler resolves, it builds a chooser limited to apps that handle mailto
 * links, and if there are none it shows a toast instead. Also offers a format check for email
 * addresses.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.solnonia.vtlib.AppResources;

import java.util.ArrayList;
import java.util.List;

public class EmailSender {

    public static String rfc822MimeType = "message/rfc822";
    public static String plainTextMimeType = "text/plain";
    private final Context context;

    public EmailSender(Context context) {
        // Keeps the application context rather than the caller's; this is why sendEmail must set
        // the new-task flag before starting the activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Null input gives null, which becomes a null EXTRA_TEXT; from Android N the legacy mode flag
     * is passed, and older versions use the one-argument call.
     */
    private Spanned toHtml(String source) {
        if (source == null) return null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            return Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(source);
    }

    // Builds a chooser limited to the apps that handle mailto links.
    private Intent createChooserIntent(Intent intent, CharSequence title) {
        Intent chooserIntent = null;
        List intentList = new ArrayList<>();
        // This intent only finds the apps that handle mailto; its address is never sent.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "temp@domain.com", null));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, 0);
        for (ResolveInfo ri : activities) {
            // Each matching app gets its own copy of the send intent, pinned to that app's
            // package.
            Intent target = new Intent(intent);
            target.setPackage(ri.activityInfo.packageName);
            intentList.add(target);
        }
        if (!intentList.isEmpty()) {
            // The first copy becomes the chooser's main target and the rest are offered as initial
            // intents; with no mail apps the method returns null.
            chooserIntent = Intent.createChooser((Intent) intentList.remove(0), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intentList.toArray(new Parcelable[intentList.size()]));
        }
        return chooserIntent;
    }

    public boolean isValidEmail(String email) {
        // email must be non-null; surrounding whitespace is ignored, so an all-space string fails
        // the empty check.
        String emailTrim = email.trim();
        return !TextUtils.isEmpty(emailTrim) && Patterns.EMAIL_ADDRESS.matcher(emailTrim).matches();
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
            installed = false;
        }

        return installed;
    }

    public void sendEmail(final String[] RECIPIENTS, final String[] ADDRESSCC, final String SUBJECT, final String MESSAGE, final String MIME, ArrayList<Uri> attachments) {

        // MESSAGE is treated as HTML, and MIME sets the intent type.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(MIME)
                .putExtra(Intent.EXTRA_EMAIL, RECIPIENTS)
                .putExtra(Intent.EXTRA_CC, ADDRESSCC)
                .putExtra(Intent.EXTRA_SUBJECT, SUBJECT)
                .putExtra(Intent.EXTRA_TEXT, toHtml(MESSAGE));

        // Attachments are added only when the list is non-null and non-empty; otherwise
        // EXTRA_STREAM is absent.
        if (attachments != null && attachments.size() > 0){
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }

        setPreferredEmailPackage(emailIntent);
        // Also true when setPreferredEmailPackage pinned no package, because hasPackageHandler
        // treats an intent with no package as unhandled.
        if (!hasPackageHandler(emailIntent)) {
            String title = "Send mail via";
            emailIntent = createChooserIntent(emailIntent, title);
        }
        // Null here means the chooser found no mail apps.
        if (emailIntent == null) {
            Toast.makeText(context, context.getString(AppResources.StringResources.error_no_email_application_supported), Toast.LENGTH_LONG).show();
        } else {
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(emailIntent);
        }
    }

    /**
     * Pins the first preferred package if it is installed; then, if the intent still has no
     * resolving handler, pins the second package if that is installed. Otherwise the earlier
     * package, if any, stays.
     */
    private void setPreferredEmailPackage(Intent emailIntent) {
        if (isPackageInstalled("LTLBaseApp.Android")) {
            emailIntent.setPackage("LTLBaseApp.Android");
        }
        if (!hasPackageHandler(emailIntent)) {
            if (isPackageInstalled("com.google.android.gm")) {
                emailIntent.setPackage("com.google.android.gm");
            }
        }
    }

    /**
     * An intent with no package counts as unhandled even if some app could take it; a pinned
     * intent counts as handled when resolveActivity finds an activity for it.
     */
    private boolean hasPackageHandler(Intent jobIntent) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = jobIntent.getPackage();
        if (packageName != null) {
            ResolveInfo resolveInfo = packageManager.resolveActivity(jobIntent, 0);
            return resolveInfo != null;
        } else {
            return false;
        }
    }
}
