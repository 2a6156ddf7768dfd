/*
 * Shows a retained dialog listing past log days that still need certification, and lets the driver
 * certify each one from its row. onCreateDialog fills the list through refreshUncertifiedLogs and
 * finds or adds a headless CertifyLogFragment that does the certifying; each row's button points
 * that helper at the row's date. While the fragment is resumed, a ContentObserver on the driver
 * daily URI reruns the refresh, so a day that becomes certified drops out of the list, and an
 * empty list dismisses the dialog. On dismissal a DismissListener, when one is set, receives the
 * logout flag from the arguments and the account list held in a field.
 */
package com.solnonia.drivertraq.dialogs;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.certify.CertifyLogFragment;
import com.solnonia.hvat.adapter.GenericArrayAdapter;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Period;

public class UncertifiedLogsDialog extends BaseDialogFragment {

    private static final String KEY_LOGOUT_ON_DISMISS = "LogoutOnDismiss";
    private static final String KEY_POSITIVE_BUTTON_TEXT = "PositiveButtonText";

    /**
     * A fixed tag lets a recreated dialog find the helper already in the FragmentManager instead
     * of adding a second one.
     */
    private static final String TAG_CERTIFY_LOG_HELPER = "CertifyLogFragmentHelper";

    private ContentResolver resolver;

    /**
     * The adapter holds this same list object, so refresh clears and refills it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<IDriverDaily> uncertifiedLogs = new ArrayList<IDriverDaily>();
    private UncertifiedLogAdapter adapter;
    private CertifyLogFragment certifyLogFragmentHelper;

    /**
     * Today by the HOS algorithm's log-day rule, set in onCreateDialog; refreshUncertifiedLogs
     * counts back from it, so it must be set before the first refresh.
     */
    private LocalDate dateNow;

    private DismissListener listener;
    private boolean logoutOnDismiss;
    /**
     * Kept in a field rather than the arguments Bundle, so it lasts only as long as this retained
     * instance.
     */
    private ArrayList<Account> accountsToLogout;

    interface DismissListener {
        void onDismissed(DialogFragment dialog, boolean logoutOnDismiss, ArrayList<Account> accountsToLogout);
    }

    public static UncertifiedLogsDialog newInstance() {
        // No logout on dismiss and a null account list.
        return UncertifiedLogsDialog.newInstance(false, null);
    }

    public static UncertifiedLogsDialog newInstance(boolean logoutOnDimiss,
                                                    ArrayList<Account> accountsToLogout) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_LOGOUT_ON_DISMISS, logoutOnDimiss);

        UncertifiedLogsDialog instance = new UncertifiedLogsDialog();
        instance.setArguments(bundle);
        instance.setAccountsToLogout(accountsToLogout);
        // Retaining the instance keeps uncertifiedLogs, the account list and the observer across
        // configuration changes.
        instance.setRetainInstance(true);
        return instance;
    }

    private void setAccountsToLogout(ArrayList<Account> accountsToLogout) {
        this.accountsToLogout = accountsToLogout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The resolver is fetched at attach time so onResume and onPause can register and
        // unregister the observer.
        resolver = getAppContext().getContentResolver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants false, only changes reported for this exact URI reach the
        // observer; onPause removes it, so no refresh runs while paused.
        resolver.registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, observer);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_uncerfied_logs, null);

        logoutOnDismiss = getArguments().getBoolean(KEY_LOGOUT_ON_DISMISS);
        dateNow = getHosAlgorithm().toLogDate(DateTime.now());

        ListView logList = (ListView) view.findViewById(android.R.id.list);

        adapter = new UncertifiedLogAdapter(getActivity(), uncertifiedLogs);
        logList.setAdapter(adapter);
        // Must come after the adapter is assigned, because refresh calls
        // adapter.notifyDataSetChanged; the dialog does not exist yet, so an empty result does not
        // dismiss here.
        refreshUncertifiedLogs();

        // The text goes on the positive button, which has a null click listener; AlertDialog still
        // dismisses on the click, which runs onDismiss and notifies the listener.
        String negBtnText = logoutOnDismiss ? getString(AppResources.StringResources.logout_anyway) : "Close";

        /* CUSTOM DIALOG TITLE */
        TextView titleBar = DeviceUtils.createTitleView(getActivity(),
                AppResources.ColorIds.title_bar_text_color,
                AppResources.ColorIds.title_bar_color,
                getString(AppResources.StringResources.uncertified_logs_title),
                19);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.StyleIds.AppBaseTheme_Dialog_HosRecap)
                .setCustomTitle(titleBar)
                .setView(view)
                .setPositiveButton(negBtnText, null);

        FragmentManager fm = getFragmentManager();
        certifyLogFragmentHelper = (CertifyLogFragment) fm.findFragmentByTag(TAG_CERTIFY_LOG_HELPER);

        // The helper is added with no view, only for its certify logic, and starts on dateNow
        // until a row sets another date.
        if (certifyLogFragmentHelper == null) {
            // add the fragment
            certifyLogFragmentHelper = CertifyLogFragment.newInstance(dateNow);
            fm.beginTransaction().add(certifyLogFragmentHelper, TAG_CERTIFY_LOG_HELPER).commit();
        }

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        resolver.unregisterContentObserver(observer);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether from the button or from the list becoming empty.
        if (listener != null) {
            listener.onDismissed(this, logoutOnDismiss, accountsToLogout);
        }
    }

    @Override
    public void onDestroyView() {

        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance()) {
            // Clearing the dismiss message stops the dialog's teardown during recreation from
            // reaching onDismiss, so the listener is not told about a dismissal that did not
            // happen.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }


    private class UncertifiedLogAdapter extends GenericArrayAdapter<IDriverDaily> {

        private LayoutInflater inflater;

        UncertifiedLogAdapter(Context context, List<IDriverDaily> data) {
            super(context, 0, data);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UncertifiedLogViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(AppResources.Layout.uncertified_logs_row, parent, false);
                holder = new UncertifiedLogViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (UncertifiedLogViewHolder) convertView.getTag();
            }

            final IDriverDaily log = getItem(position);
            // Joda pattern giving the full weekday, short month and two-digit day, followed by a
            // trailing space.
            String dateString = log.getLogDate().toString("EEEE MMM dd ");
            holder.date.setText(dateString);

            // The listener is set again on every bind because rows are recycled; it captures this
            // row's log, so the helper certifies the date shown.
            holder.certifyButton.setOnClickListener((View view) -> {
                certifyLogFragmentHelper.setEditDate(log.getLogDate());
                certifyLogFragmentHelper.tryCertify();
            });

            return convertView;
        }
    }


    private class UncertifiedLogViewHolder {

        TextView date;
        ImageView certifyButton;

        public UncertifiedLogViewHolder(View view) {
            date = (TextView) view.findViewById(AppResources.ViewIds.tvUncertifiedLogDate);
            certifyButton = (ImageView) view.findViewById(AppResources.ViewIds.btCertify);
        }
    }

    private void refreshUncertifiedLogs() {
        uncertifiedLogs.clear();

        IHosAlgorithm hosAlg = getHosAlgorithm();

        DateTime now = DateTime.now();
        IDriverDaily log =  hosAlg.getDriverDaily(now);

        // Only the days field of the cycle period drives the loop below.
        Period deltaDateTime = log.getDriveLimits(hosAlg.getCountry()).getCycleDays().toPeriod();

        // Don't include today as a possible uncertified log
        for (int i = deltaDateTime.getDays() - 1; i >= 1 ; i--) {
            // Example: with an 8-day cycle, i runs 7 down to 1, checking dateNow minus 7 through
            // dateNow minus 1, so the list runs oldest to newest; a cycle of 1 day or less checks
            // nothing and leaves the list empty.
            LocalDate date = dateNow.minusDays(i);

            IDriverDaily currentLog = hosAlg.getDailyForDate(date);

            boolean logIsCertified = currentLog.isCertified();

            // A day counts as uncertified if it was never certified or was edited after it was
            // certified.
            boolean isUncertified = !logIsCertified ||
                    DailyLogManager.hasEditsAfterCertification(hosAlg, currentLog);

            // Only uncertified days that also have recent duty records are listed.
            if (isUncertified && DailyLogManager.hasRecentDutyRecords(hosAlg.getAllDriverHos(), currentLog)) {
                uncertifiedLogs.add(currentLog);
            }
        }

        adapter.notifyDataSetChanged();

        // Dismiss dialog if uncertified logs are now empty.
        if (uncertifiedLogs.isEmpty() && (getDialog() != null)) {
            // Dismissing runs onDismiss, so the listener fires with the logout flag once every
            // listed day is certified.
            dismiss();
        }
    }

    /**
     * The Handler is tied to the thread that builds this fragment, and onChange callbacks are
     * delivered there.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // The older one-argument callback is forwarded with a null URI, which the check below
            // treats as a match.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null || uri.equals(VtContract.DriverDaily2.CONTENT_URI)) {
                refreshUncertifiedLogs();
            }
        }
    };

    @Override
    public void show(FragmentManager manager, String tag) {
        // Don't show a new dialog if one is already visible
        if ((getDialog() == null) || !getDialog().isShowing()) {
            // A retained instance may still hold a dialog that is showing, so calling show again
            // would add it a second time.
            super.show(manager, tag);
        }
    }
}
