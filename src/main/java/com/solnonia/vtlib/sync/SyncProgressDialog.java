/*
 * Shows a non-cancelable progress dialog while sync requests run for one or more accounts, then
 * reports how they ended. newInstance packs the options into fragment arguments. onCreate, which
 * runs after onAttach has fetched the network, sync and account helpers, queues one request per
 * account through SyncManager and registers a local broadcast receiver. The receiver matches each
 * broadcast by request id, updates object and account progress, and decides when to retry, fail or
 * succeed; a Handler animates the wave between updates. finishWithResult delivers the outcome to a
 * target fragment or to a SyncDialogCallback activity and dismisses, while setRetainInstance keeps
 * the fields across configuration changes.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ConnectivityErrorDialog;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncProgressDialog extends DialogFragment implements ConnectivityErrorDialog.ConnectivityErrorListener {

    /**
     * Activity-side callbacks, used only when no target fragment is set; each receives the full
     * account list from the arguments, not only the accounts that failed.
     */
    public interface SyncDialogCallback {
        void onSyncCompleted(ArrayList<Account> accounts);
        void onSyncSkipped(ArrayList<Account> accounts);
        void onSyncFailed(ArrayList<Account> accounts);
    }

    /**
     * Maps each SyncManager request id to its account. A broadcast is handled only while its id is
     * still a key here, and an empty map means every request of the current round has ended.
     */
    private LongSparseArray<Account> pendingRequests = new LongSparseArray<>();
    /**
     * Accounts of the current round; retrySync narrows it to the failed ones, and its size is the
     * denominator of the account progress.
     */
    private List<Account> accounts;

    private boolean cancelOnError;
    /**
     * Accounts whose request failed, timed out or was cancelled while offline in this round; a
     * non-empty list when the last request ends leads to the retry dialog.
     */
    private List<Account> failedAccounts = new ArrayList<>();
    /**
     * Counts from the latest STARTING or PROGRESS broadcast, kept in fields so bindObjectViews can
     * restore the bar when the view is rebuilt.
     */
    private int totalCount;
    private int completedCount;
    private NetworkUtils networkMonitor;
    private TextView objectText;
    private ProgressBar objectProgressBar;
    private TextView objectProgressText;
    private SyncManager syncManager;
    private AccountHelper accountHelper;
    /**
     * Set when offline at creation, on IO exceptions, on cancellation while offline, or on
     * timeout; it selects the connectivity dialog over the generic retry dialog and makes onStart
     * show that dialog.
     */
    private boolean networkError;
    private boolean allowSkipOnNetworkError;
    /**
     * Number of animation ticks since the last progress update; it is capped at 10 by the handler.
     */
    private int tickCount;
    /**
     * Percentage of completed objects at the last progress update, used as the starting point of
     * the tick animation.
     */
    private int progress;
    private WaveProgressView waveProgress;
    private Context appContext;
    /**
     * Object type whose FINISHING progress broadcast ends the dialog early as a success; it is
     * also passed to each request as its count server type.
     */
    private SyncObjectType dismissSyncRequestType;

    private TextView accountText;
    private TextView accountProgressText;
    private ProgressBar accountProgressBar;

    public static SyncProgressDialog newInstance(Account account, SyncType syncRequestType,
            SyncObjectType dismissSyncRequestType, boolean isDismissible, boolean cancelOnError,
            boolean allowSkipOnNetworkError) {
        // Wraps the single account in a one-element list so both factories share the same argument
        // layout.
        ArrayList<Account> accounts = new ArrayList<>();
        accounts.add(account);
        return newInstance(accounts, syncRequestType, dismissSyncRequestType, isDismissible,
                cancelOnError, allowSkipOnNetworkError);
    }

    public static SyncProgressDialog newInstance(ArrayList<Account> accounts,
                                                 SyncType syncRequestType,
                                                 SyncObjectType dismissSyncRequestType,
                                                 boolean isDismissible,
                                                 boolean cancelOnError,
                                                 boolean allowSkipOnNetworkError) {
        Bundle args = new Bundle();

        args.putSerializable("syncRequestType", syncRequestType);
        args.putSerializable("dismissDialogSyncRequestType", dismissSyncRequestType);
        args.putBoolean("allowSkipOnNetworkError", allowSkipOnNetworkError);
        args.putBoolean("isDismissible", isDismissible);
        args.putBoolean("cancelOnError", cancelOnError);
        args.putParcelableArrayList("accounts", accounts);

        SyncProgressDialog dialog = new SyncProgressDialog();
        dialog.setArguments(args);
        // Back presses cannot dismiss the dialog; it ends only through finishWithResult.
        dialog.setCancelable(false);
        return dialog;
    }

    private void retrySync() {
        // Keeps only the failed accounts for the next round. For example, [A, B, C] with only B
        // failed becomes [B], and the account bar's maximum becomes 1.
        accounts.retainAll(failedAccounts);
        failedAccounts.clear();
        networkError = false;
        // startSyncRequests clears pendingRequests before queueing fresh requests, so broadcasts
        // carrying ids from the previous round no longer match.
        startSyncRequests();

        accountProgressBar.setProgress(0);
        accountProgressBar.setMax(accounts.size());
        progress = 0;
        waveProgress.setBackgroundDrawable(getResources().getDrawable(R.drawable.loading));
        waveProgress.reset();
        updateAccountProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, the fields survive activity recreation; the accounts == null
        // check below makes the arguments read and the requests queued only once per instance.
        setRetainInstance(true);

        if (accounts == null) {
            accounts = getArguments().getParcelableArrayList("accounts");
            dismissSyncRequestType = (SyncObjectType) getArguments().getSerializable(
                    "dismissDialogSyncRequestType");
            cancelOnError = getArguments().getBoolean("cancelOnError", false);
            // Skipping is offered only if the argument allows it and an unidentified driver
            // account exists; accountHelper is already set because onAttach runs before onCreate.
            allowSkipOnNetworkError =
                    getArguments().getBoolean("allowSkipOnNetworkError", false) &&
                            accountHelper.getUnidentifiedDriverAccount() != null;

            if (networkMonitor.isNetworkConnected()) {
                startSyncRequests();
            } else {
                // While offline no request is queued; every account counts as failed, so onStart
                // shows the connectivity dialog and a retry covers all of them.
                networkError = true;
                failedAccounts.addAll(accounts);
            }
        }

        setCancelable(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS");

        // The receiver is unregistered in finishWithResult and again in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();

        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        networkMonitor = appComponent.getNetworkUtils();
        syncManager = appComponent.getSyncManager();
        accountHelper = appComponent.getAuthenticationUtil();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_sync, null);

        bindAccountViews(view);
        bindObjectViews(view);

        Dialog dialog = new AlertDialog.Builder(getActivity()).
                setView(view).
                setCancelable(false).
                create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Shown on every start while networkError is set; passing false avoids adding a second
        // copy when a dialog with the same tag already exists.
        if (networkError) {
            showNoNetworkDialog(false);
        }

        Dialog dialog = getDialog();
        if(dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Fixes the dialog window to a 150 dp square.
            dialog.getWindow().setLayout(DeviceUtils.dpToPx(150), DeviceUtils.dpToPx(150));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ConfirmDialog dialog = (ConfirmDialog) getFragmentManager().findFragmentByTag(
                "TAG_SYNC_RETRY_DIALOG");

        // A retry confirmation that is still open is dismissed together with this dialog, unless
        // the activity itself is finishing.
        if (dialog != null && !getActivity().isFinishing()) {
            dialog.dismissAllowingStateLoss();
        }

        LocalBroadcastManager.getInstance(
                getActivity()).unregisterReceiver(syncReceiver);
        // Drops any queued animation tick so the handler does not update views after destruction.
        progressHandler.removeMessages(1);
    }

    private void startSyncRequests() {
        pendingRequests.clear();

        for (Account account : accounts) {
            // Every request uses the sync type from the arguments and expedited priority.
            SyncRequest request = new SyncRequest.SyncRequestBuilder().
                    setSyncType(
                            (SyncType) getArguments().getSerializable("syncRequestType")).
                    setPriority(SyncManager.SyncPriority.SYNC_EXPEDITED).
                    setCountServerType(dismissSyncRequestType).
                    setAccount(account).
                    setCancelOnError(cancelOnError).
                    build();

            // The id returned here is the value that later broadcasts carry in
            // EXTRA_SYNC_REQUEST_ID.
            long requestId = syncManager.addRequest(request);
            pendingRequests.put(requestId, account);
        }
    }

    private void bindObjectViews(View view) {
        objectProgressBar = (ProgressBar) view.findViewById(R.id.progress_object);
        objectText = (TextView) view.findViewById(R.id.tv_object);
        objectProgressText = (TextView) view.findViewById(R.id.tv_object_progress);
        waveProgress = (WaveProgressView) view.findViewById(R.id.waveProgressbar);

        objectText.setText(appContext.getResources().getString(R.string.initializing));

        WindowManager wm = getActivity().getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        waveProgress.init("#45adff", width, height);

        // When a STARTING or PROGRESS broadcast arrived before the view was rebuilt, the object
        // bar is restored from the stored counts.
        if (totalCount > 0) {
            objectProgressBar.setMax(totalCount);
            objectProgressBar.setProgress(completedCount);
        }
    }


    private void updateObjectProgress(String message) {
        objectProgressBar.setProgress(completedCount);
        // The wave shows the base percentage from the last progress update.
        waveProgress.setProgress(progress, "");
        objectProgressBar.setMax(totalCount);
        objectText.setText(message);
        // Restarts the tick chain from zero: any pending tick is removed and the first new one
        // fires 100 ms later.
        tickCount = 0;
        progressHandler.removeMessages(1);
        progressHandler.sendEmptyMessageDelayed(1, 100);
    }

    private void bindAccountViews(View view) {
        accountProgressBar = (ProgressBar) view.findViewById(R.id.progress_account);
        accountText = (TextView) view.findViewById(R.id.tv_account);
        accountProgressText = (TextView) view.findViewById(R.id.tv_account_progress);

        // The account row is filled only for more than one account; with a single account its
        // views keep their layout defaults.
        if (accounts.size() > 1) {
            accountProgressBar.setMax(accounts.size());
            updateAccountProgress();
        }
    }

    private void updateAccountProgress() {
        // Ended requests are derived from the pending count. For example, 3 accounts with 1
        // request pending shows "2 / 3".
        int currentPos = accounts.size() - pendingRequests.size();

        if (pendingRequests.size() > 0) {
            // Names the account at index 0 of pendingRequests, which is the one with the lowest
            // request id because LongSparseArray keeps its keys sorted.
            accountText.setText(String.format(
                    appContext.getResources().getString(R.string.syncing_account),
                    pendingRequests.valueAt(0).name));
        }

        accountProgressText.setText(currentPos + " / " + accounts.size());
        accountProgressBar.setProgress(currentPos);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id yields -1. Ids not in pendingRequests, such as other requests or ones
            // that already ended, fall through without any effect.
            long requestId = intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1);

            if (pendingRequests.indexOfKey(requestId) >= 0) {

                switch (intent.getAction()) {
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                        handleRequestCompleted(context, intent, requestId);
                        break;
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                        // STARTING only sets the total; completedCount keeps its previous value
                        // until the first PROGRESS broadcast.
                        totalCount =
                                intent.getIntExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", 0);
                        updateObjectProgress(
                                context.getResources().getString(R.string.starting));
                        break;
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS":
                        handleRequestProgress(intent);
                        break;
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED": {
                        Account account = pendingRequests.get(requestId);
                        pendingRequests.remove(requestId);

                        // A cancellation while offline is treated as a network failure and goes to
                        // the retry path. Otherwise the whole dialog ends as failed at once, even
                        // if other requests are still pending.
                        if (!networkMonitor.isNetworkConnected() && account != null) {
                            failedAccounts.add(account);
                            networkError = true;
                            showRetryDialog(context);
                        } else {
                            finishWithResult(2);
                        }

                        break;
                    }
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT": {
                        Account account = pendingRequests.get(requestId);
                        pendingRequests.remove(requestId);

                        if (account != null) {
                            failedAccounts.add(account);
                            networkError = true;
                            // A timeout counts as a network error, but the retry dialog waits
                            // until no request is pending.
                            if (pendingRequests.size() == 0) {
                                showRetryDialog(context);
                            }
                        }

                        break;
                    }
                }
            }
        }

        private void handleRequestCompleted(Context context, Intent intent, long requestId) {
            SyncResult syncResult = intent.getParcelableExtra("com.solnonia.vtlib.EXTRA_SYNC_RESULTS");
            Account syncAccount = pendingRequests.get(requestId);
            pendingRequests.remove(requestId);
            // The account progress is updated after the removal, so this account already counts as
            // done.
            updateAccountProgress();

            if (syncResult.hasError()) {
                // Once networkError is true it stays true; IO exceptions in the sync stats set it,
                // which switches the retry path to the connectivity dialog.
                networkError = networkError || syncResult.stats.numIoExceptions > 0;
                failedAccounts.add(syncAccount);
            }

            // The outcome is decided only when the last pending request ends: any failure leads to
            // the retry dialog, otherwise the dialog ends with code 0.
            if (pendingRequests.size() == 0) {
                if (failedAccounts.size() > 0) {
                    showRetryDialog(context);
                } else {
                    finishWithResult(0);
                }
            }
        }

        private void handleRequestProgress(Intent intent) {
            completedCount =
                    intent.getIntExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_COMPLETE", 0);
            totalCount =
                    intent.getIntExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", 0);
            String message =
                    intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_MESSAGE");

            String syncProgressType =
                    intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS_TYPE");

            // Base value for the tick animation, as a percentage of the total.
            progress = totalCount > 0 ? completedCount * 100 / totalCount : 0;
            // For example, 30 of 120 objects gives a base of 25, and the ticks then step the wave
            // through 26 to 35.
            updateObjectProgress(message);

            SyncObjectType type =
                (SyncObjectType) intent.getSerializableExtra(
                                "com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_OBJECT_TYPE");
            // A FINISHING broadcast for the dismiss object type ends the dialog as a success, even
            // while requests for other accounts are still pending.
            if ("FINISHING"
                    .equals(syncProgressType)
            ) {
                if (type == dismissSyncRequestType) {
                    finishWithResult(0);
                }
            }
        }

        private void showRetryDialog(Context context) {
            // Dialogs are shown only while this fragment is resumed; otherwise the sync ends
            // straight away as failed.
            if (isResumed()) {
                if (networkError) {
                    // The connectivity dialog's clicks come back through this fragment's own
                    // listener methods.
                    showNoNetworkDialog(false);
                } else {
                    ConfirmDialog dialog =
                            ConfirmDialog.newInstance(context.getResources().
                                            getString(R.string.error_syncing_failed_title),
                                    context.getResources().
                                            getString(R.string.error_syncing_failed_message),
                                    null);
                    dialog.setCancelable(false);
                    // Positive retries only the failed accounts, negative ends as failed, and
                    // neutral leaves the dialog state unchanged.
                    dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick(DialogFragment dialog) {
                            retrySync();
                        }

                        @Override
                        public void onNegativeClick(DialogFragment dialog) {
                            finishWithResult(2);
                        }

                        @Override
                        public void onNeutralClick(DialogFragment dialog) {
                            //Do nothing
                        }
                    });
                    // onDestroy looks this dialog up by the same tag.
                    dialog.show(getFragmentManager(), "TAG_SYNC_RETRY_DIALOG");
                }
            } else {
                finishWithResult(2);
            }
        }
    };

    // Animates the wave up to ten steps between two progress updates
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tickCount++;

            switch (msg.what) {
                case 1:
                    // Stops after 10 ticks, or once the next value would pass 100. For example, a
                    // base of 95 shows 96 to 100 and stops on tick 6.
                    if (tickCount <= 10 && progress + tickCount <= 100) {
                        waveProgress.setProgress(progress + tickCount, "");
                        objectProgressText.setText((progress + tickCount) + "%");
                        sendEmptyMessageDelayed(1, 100);
                    }

                    break;
            }
        }

    };

    // resultCode: 0 completed, 1 skipped, 2 failed
    private void finishWithResult(int resultCode) {
        // Unregistered first, so broadcasts arriving during the callbacks or the dismissal are not
        // handled.
        LocalBroadcastManager.getInstance(
                getActivity()).unregisterReceiver(syncReceiver);

        // A target fragment gets the result code with an empty Intent; otherwise a hosting
        // activity that implements SyncDialogCallback gets the matching method.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, new Intent());
        } else if (getActivity() instanceof SyncDialogCallback) {
            // The list comes from the arguments, so after a retry round the callback still
            // receives every account passed to newInstance.
            ArrayList<Account> accounts = getArguments().getParcelableArrayList("accounts");

            if (resultCode == 0) {
                ((SyncDialogCallback) getActivity()).onSyncCompleted(accounts);
            } else if (resultCode == 1) {
                ((SyncDialogCallback) getActivity()).onSyncSkipped(accounts);
            } else if (resultCode == 2) {
                ((SyncDialogCallback) getActivity()).onSyncFailed(accounts);
            }
        }

        // Allows dismissal even after the activity has saved its state, for example when a
        // broadcast arrives in the background.
        dismissAllowingStateLoss();
    }

    private void showNoNetworkDialog(boolean force) {
        // A new dialog is shown only when none with this tag exists, unless force is true.
        boolean show
                = getFragmentManager().findFragmentByTag(
                "tag_no_network_dialog") == null;

        if (show || force) {
            ConnectivityErrorDialog dialog =
                    ConnectivityErrorDialog.newInstance(getResources(),
                            null,
                            allowSkipOnNetworkError,
                            true);
            // Setting this fragment as target routes the dialog's clicks to the listener methods
            // below.
            dialog.setTargetFragment(this, -1);
            dialog.show(getFragmentManager(), "tag_no_network_dialog");
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // For a retained fragment, clearing the dismiss message stops the dialog from
            // dismissing the fragment when its view is torn down on a configuration change.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onNeutralClick(DialogFragment dialog) {
        // Retries only when connected; while still offline, a new connectivity dialog is forced
        // even if the old one is still registered under its tag.
        if (networkMonitor.isNetworkConnected()) {
            retrySync();
        } else {
            showNoNetworkDialog(true);
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // Both positive and negative choices in the connectivity dialog report code 2, failed.
        finishWithResult(2);
    }

    @Override
    public void onPositiveClickWithAccount(DialogFragment dialog, String accountName) {
        // Picking an account reports skipped.
        finishWithResult(1);
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        finishWithResult(2);
    }
}
