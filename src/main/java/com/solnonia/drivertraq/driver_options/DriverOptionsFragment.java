/*
 * Builds the driver's menu of action buttons from the account's configured menu and dispatches
 * each tap to a dialog, an activity or an in-place action. The configuration is read for the
 * current orientation when the view is created, and read again on account-property changes, which
 * are watched only between onResume and onPause. populateButtons matches each configured item to a
 * button by tag and sets its text and enabled state. onClick looks the tapped item up again by
 * tag, and actions that edit today's log first pass confirmNotCertified. Dialogs given a request
 * code report back through onActivityResult, which saves shipping details, shows a toast or emails
 * certified logs.
 */
package com.solnonia.drivertraq.driver_options;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.drivertraq.dialogs.AddRemarkDialog;
import com.solnonia.drivertraq.dialogs.ChooseDriverDialog;
import com.solnonia.drivertraq.dialogs.DriverDailyShippingDocsDialog;
import com.solnonia.drivertraq.dialogs.ExceptionDialogFragment;
import com.solnonia.drivertraq.dialogs.GainTimeDialog;
import com.solnonia.drivertraq.dialogs.HosRecapDialog;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog;
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog;
import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity;
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog;
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity;
import com.solnonia.drivertraq.log_review.RoadsideInspectionStartActivity;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.MenuConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DriverOptionsFragment extends BaseFragment implements View.OnClickListener, SwitchEquipmentDialog.DismissListener {

    /**
     * Request codes given to target dialogs; onActivityResult switches on them to tell which
     * dialog answered.
     */
    private static final int REQUEST_CODE_SHIPPING_DOCS = 1;
    private static final int REQUEST_CODE_ADD_EXCEPTION = 2;
    private static final int REQUEST_CODE_ADD_REMARKS = 3;
    private static final int REQUEST_CODE_CONFIRM_SEND_LOGS = 4;
    /**
     * Extra keys under which the shipping-documents result carries the shipper/commodity text and
     * the manifest number.
     */
    public static final String DRIVER_SHIPPER_COMMODITY = "shipperCommodity";
    public static final String DRIVER_MANIFEST_NO = "manifestNumber";

    // Rebuilds the buttons when the account properties change.
    private ContentObserver observer = new ContentObserver(new Handler()) {
        // The URI-less callback is handed on with the logged-in-user URI; the two-argument form
        // below acts only on the account-property URI.
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, VtContract.LoggedInUser.CONTENT_URI);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The configuration is re-read for the current orientation and applied to the current
            // view, which may be null once the view is gone; populateButtons returns early in that
            // case.
            if (uri.equals(VtContract.AccountProperty2.CONTENT_URI)) {
                hosConfiguredButtons = getAcctPropUtils().getButtonConfiguration(getAppContext().getResources().getConfiguration().orientation);
                populateButtons(getView());
            }
        }
    };
    /**
     * Button configuration for the current orientation, replaced on view creation and on
     * account-property changes, and read by both populateButtons and onClick.
     */
    private MenuConfig hosConfiguredButtons;
    private DailyLogManager driverDailyUtil;
    private SyncManager syncHelper;
    /**
     * Regulation mode of the active asset; in AOBRD mode the data-transfer button is relabelled
     * and emails certified logs instead of opening the transfer dialog.
     */
    private RegulationMode regulationMode;

    public static DriverOptionsFragment newInstance() {
        DriverOptionsFragment fragment = new DriverOptionsFragment();
        // Retaining the instance keeps these fields across configuration changes, so onCreate runs
        // once while onCreateView runs again and re-reads the configuration for the new
        // orientation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        driverDailyUtil = getApplicationComponent().getDriverDailyUtil();
        // Read at creation and read again on each resume, so a change of equipment is picked up.
        regulationMode = getAppState().getActiveAsset().getRegulationModeValue();
        syncHelper = getApplicationComponent().getSyncHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.driver_options_fragment, container, false);

        hosConfiguredButtons = getAcctPropUtils().getButtonConfiguration(getAppContext().getResources().getConfiguration().orientation);
        populateButtons(view);

        return view;
    }

    /**
     * Applies each configured menu entry to the button whose tag equals the entry key. Entries
     * with no such button are skipped, and buttons whose tag has no entry keep their inflated
     * state.
     */
    private void populateButtons(View view) {
        if (view == null) {
            return;
        }

        Map<String, MenuConfig.MenuItem2> driverMenuMap = hosConfiguredButtons.getDriverMenu().getItems();

        for (Map.Entry<String, MenuConfig.MenuItem2> mapEntry : driverMenuMap.entrySet()) {
            Button targetButton = (Button) view.findViewWithTag(mapEntry.getKey());
            if (targetButton == null) {
                continue;
            }

            MenuConfig.MenuItem2 menuItem = mapEntry.getValue();
            MenuConfig.MenuAction menuAction = menuItem.getAction();
            // Items without an action, or hidden by account settings, are blanked and disabled
            // rather than removed, and they get no click listener here.
            if (menuAction == null || !isButtonVisible(menuAction)) {
                targetButton.setText("");
                targetButton.setEnabled(false);

                continue;
            }

            String buttonText;

            // For example, an AOBRD asset shows the email-logs label on the DATA_TRANSFER button,
            // which matches the email path that onClick takes.
            if(menuAction == MenuConfig.MenuAction.DATA_TRANSFER && RegulationMode.AOBRD == regulationMode){
                buttonText = getAppContext().getString(AppResources.StringResources.ri_email_logs_btn);
            } else {
                buttonText = menuItem.getLabel(getAppContext());
            }

            // Every visible button shares this fragment as its listener, and onClick tells the
            // buttons apart by tag.
            targetButton.setEnabled(isButtonEnabled(menuAction));
            targetButton.setText(buttonText);
            targetButton.setOnClickListener(this);
        }
    }

    /**
     * Co-driver actions require team driving to be enabled for the account; every other action is
     * enabled.
     */
    private boolean isButtonEnabled(MenuConfig.MenuAction menuAction) {
        switch (menuAction) {
            case LOGON_CODRIVER:
            case SWITCH_CODRIVER:
                return getAcctPropUtils().isTeamDrivingEnabled();

            default:
                return true;
        }
    }

    /**
     * Documents and DVIR buttons follow account settings; any other action is shown.
     */
    private boolean isButtonVisible(MenuConfig.MenuAction menuAction) {
        switch (menuAction) {
            case DOCUMENT:
                return getAcctPropUtils().isDocumentsShown();

            case DVIR:
                return getAcctPropUtils().isDvirShown();

            default:
                return true;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so account-property changes rebuild the
        // menu only while the fragment is resumed; the buttons are repopulated here to pick up
        // changes made in between.
        getAppContext().getContentResolver().registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, observer);
        regulationMode = getAppState().getActiveAsset().getRegulationModeValue();
        populateButtons(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        getAppContext().getContentResolver().unregisterContentObserver(observer);
    }


    @Override
    public void onClick(View v) {
        // Ignore rapid repeated clicks.
        if(ClickDebounce.isDebounced()){
            return;
        }

        // The button's tag is the menu key; a tag with no item, or an item with no action, does
        // nothing.
        MenuConfig.MenuItem2 menuItem = hosConfiguredButtons.getDriverMenu().getItem((String) v.getTag());
        if (menuItem == null || menuItem.getAction() == null) {
            return;
        }

        LocalDate today = getHosAlgorithm().getLogDate(DateTime.now());

        // Cases that use the shared show step at the end set a dialog and tag and then break;
        // cases that start an activity or show their own dialog return. Unlisted actions leave the
        // dialog null, so nothing is shown.
        DialogFragment dialogFragment = null;
        String dialogTag = "";

        switch (menuItem.getAction()) {
            case SWITCH_CODRIVER:
                showSwitchDriver();
                return;

            case RECAP:
                dialogFragment = HosRecapDialog.newInstance();
                dialogTag = "CycleRecapDialog";
                break;

            case SHIFT_CYCLE:
                showTimeRemaining();
                return;

            case REMARK:
                // When today is certified, confirmNotCertified shows the uncertify dialog instead
                // and returns false, leaving dialogFragment null so the remark dialog is skipped.
                if (confirmNotCertified(today)) {
                    dialogFragment = AddRemarkDialog.newInstance(today, -1);
                    dialogFragment.setTargetFragment(this, REQUEST_CODE_ADD_REMARKS);
                    dialogTag = "AddRemark";
                }
                break;

            case DVIR:
                showDvir();
                return;

            case EXCEPTION:
                if (confirmNotCertified(today)) {
                    dialogFragment = ExceptionDialogFragment.newInstance(getString(AppResources.StringResources.add_exception), today);
                    dialogFragment.setTargetFragment(this, REQUEST_CODE_ADD_EXCEPTION);
                    dialogTag = "AddException";
                }
                break;

            case DATA_TRANSFER:
                if(RegulationMode.AOBRD == regulationMode){
                    sendLogsByEmail();
                }else{
                    dialogFragment = TransferDataDialog.newInstance();
                    dialogTag = "TransferDataDialog";
                }
                break;

            case LOGS:
                startActivity(new Intent(getActivity(), DriverLogsCardActivity.class));
                return;

            case ROADSIDE_INSPECTION:
                startActivity(new Intent(getActivity(), RoadsideInspectionStartActivity.class));
                return;

            case DOCUMENT:
                startActivity(new Intent(getActivity(), DriverDocumentListActivity.class));
                return;

            case LOGON_CODRIVER:
                Intent loginActivityIntent = new Intent(getActivity(), StartMainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_add_account", true);

                loginActivityIntent.putExtras(bundle);

                startActivity(loginActivityIntent);

                return;

            case OPTIONS:
                startActivity(new Intent(getActivity(), DriverOptionActivity.class));
                return;

            case GAIN_TIME:
                dialogFragment = GainTimeDialog.newInstance();
                dialogTag = "GainTime";
                break;

            case SHIPPING_DOCS:
                if (confirmNotCertified(today)) {
                    dialogFragment = DriverDailyShippingDocsDialog.newInstance(getString(AppResources.StringResources.enter_shipping_docs));
                    dialogFragment.setTargetFragment(this, REQUEST_CODE_SHIPPING_DOCS);
                    dialogTag = "EnterShipmentID";
                }
                break;

            case EQUIPMENT:
                // Unlike the others, this dialog is shown on this fragment's own manager and
                // targets this fragment, which implements its DismissListener.
                dialogFragment = SwitchEquipmentDialog.newInstance(true, null, true, SwitchEquipmentDialog.ActionType.SWITCH);
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(),"switchTruckDialogFragment");
                return;

            case RETURN_TO_HOS:
                getActivity().finish();
                return;
        }

        if (dialogFragment != null) {
            dialogFragment.show(getActivity().getFragmentManager(), dialogTag);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String messageString = "";

        // Today's daily is fetched for every result, though only the shipping-docs case uses it.
        IDriverDaily driverDaily = getHosAlgorithm().getDriverDaily(DateTime.now());

        switch (requestCode) {
            case REQUEST_CODE_SHIPPING_DOCS:
                if (resultCode == Activity.RESULT_OK) {
                    // The manifest and shipper/commodity are stored as user preferences, written
                    // to today's daily and saved with a sync. An incremental sync of everything is
                    // then requested, and the daily is copied into each linked session.
                    String manifestNo = data.getStringExtra(DRIVER_MANIFEST_NO);
                    String shipperCommodity = data.getStringExtra(DRIVER_SHIPPER_COMMODITY);

                    getUserPreferences().setShipmentDocsManifest(manifestNo);
                    getUserPreferences().setShippingDocsShipperCommodity(shipperCommodity);

                    driverDaily.setShippingDocsManifestNo(manifestNo);
                    driverDaily.setShippingDocsShipperCommodity(shipperCommodity);
                    driverDailyUtil.saveDailyAndSync(getUserSession(), driverDaily);

                    syncHelper.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());

                    for (IUserSession session : getUserSession().getLinkedSessions()) {
                        driverDailyUtil.copyDailyToSession(getUserSession(), session, driverDaily);
                    }

                    messageString = getString(AppResources.StringResources.alert_shipping_docs_saved);
                }
                break;

            case REQUEST_CODE_ADD_EXCEPTION:
                if (resultCode == Activity.RESULT_OK) {
                    messageString = getString(AppResources.StringResources.alert_exception_saved);
                }
                break;

            case REQUEST_CODE_ADD_REMARKS:
                if (resultCode == Activity.RESULT_OK) {
                    messageString = getString(AppResources.StringResources.alert_remark_added);
                }
                break;

            case REQUEST_CODE_CONFIRM_SEND_LOGS:
                if(resultCode == Activity.RESULT_OK) {
                    // The certified dailies are gathered again at the moment the user confirms.
                    driverDailyUtil.emailLogs(getUserPreferences(), getCertifiedDailies());
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        // Only results that set a message produce a toast; cancelled dialogs and the send-logs
        // confirmation show none.
        if (!TextUtils.isEmpty(messageString)) {
            Toast.makeText(getActivity(), messageString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With at least one certified daily, asks for confirmation and puts the count into the message
     * (3 certified days fill the format with 3); the answer returns under
     * REQUEST_CODE_CONFIRM_SEND_LOGS. With none, an info dialog explains that there are no
     * certified logs.
     */
    private void sendLogsByEmail() {
        if(getCertifiedDailies().size() > 0) {
            String message = getString(AppResources.StringResources.warning_email_driver_logs_message);
            String formattedMessage = String.format(message, getCertifiedDailies().size());
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(AppResources.StringResources.warning_email_driver_logs_title), formattedMessage, getString(AppResources.StringResources.proceed), getString(AppResources.StringResources.cancel), null);
            confirmDialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_SEND_LOGS);
            confirmDialog.show(getFragmentManager(), "ConfirmationDialog");
        } else {
            InfoDialog.newInstance(getString(AppResources.StringResources.error_no_certified_logs_title), getString(AppResources.StringResources.error_no_certified_logs_message), null, null).show(getFragmentManager(), getTag());
        }
    }

    /**
     * Collects certified dailies from today back through the number returned by getShiftHours for
     * today's daily and the user's country. The bound is inclusive, so a value of 7 checks today
     * plus 7 earlier days, 8 in all, newest first.
     */
    private List<IDriverDaily> getCertifiedDailies() {
        List<IDriverDaily> dailies = new ArrayList<>();

        LocalDate today = getHosAlgorithm().getLogDate(DateTime.now());

        IDriverDaily todayDaily = getHosAlgorithm().getDailyForDate(today);
        int daysToCheck = DailyLogManager.getShiftHours(todayDaily, getUserPreferences().getCountry());

        for (int i = 0; i <= daysToCheck; i++) {
            LocalDate checkDay = today.minusDays(i);
            IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(checkDay);
            if (driverDaily.isCertified())
                dailies.add(driverDaily);
        }

        return dailies;
    }

    private void showSwitchDriver() {
        // If we have more than 1 driver to switch to then show the dialog, otherwise show a
        // message.
        if(getAppState().getUserSessions().size() > 1) {
            DialogFragment dialogFragment = ChooseDriverDialog.newInstance();
            dialogFragment.show(getActivity().getFragmentManager(), "SwitchDriver");
        }
        else {
            InfoDialog infoDialogFragment = InfoDialog.newInstance(getString(AppResources.StringResources.error_single_driver_cant_switch), null, null, null);
            infoDialogFragment.show(getActivity().getFragmentManager(), null);
        }
    }

    /**
     * Returns true when the day is uncertified, so the caller can go ahead; otherwise it shows the
     * uncertify dialog for that day and returns false, and the caller shows nothing else.
     */
    private boolean confirmNotCertified(LocalDate day) {
        boolean dayIsCertified = getHosAlgorithm().getDailyForDate(day).isCertified();
        if (dayIsCertified) {
            DialogFragment uncertifyDialogFragment = UncertifyLogDialog.newInstance(day);
            uncertifyDialogFragment.show(getActivity().getFragmentManager(), "ConfirmUncertifyDialog");

            return false;
        }

        return true;
    }

    /**
     * DismissListener callback for SwitchEquipmentDialog; it opens the equipment management screen
     * unconditionally.
     */
    @Override
    public void onDismissed(DialogFragment dialog) {
        startActivity(new Intent(getActivity(), EquipmentActivity.class));
    }

    /**
     * Gated on today's daily from getDriverDaily(now); a certified day offers the uncertify dialog
     * for today's log date instead of opening form selection.
     */
    private void showDvir() {
        IDriverDaily today = getHosAlgorithm().getDriverDaily(DateTime.now());
        if (today.isCertified()) {
            showUncertifyDialog();
        }
        else {
            Intent intent = new Intent(getActivity(), SelectDvirFormActivity.class);
            startActivity(intent);
        }
    }

    private void showTimeRemaining() {
        DialogFragment dialogFragment = TimeRemainingClocksDialog.newInstance(false);
        dialogFragment.show(getActivity().getFragmentManager(), "TimeRemainingClocks");
    }

    private void showUncertifyDialog() {
        LocalDate today = getHosAlgorithm().getLogDate(DateTime.now());
        UncertifyLogDialog dialogFragment = UncertifyLogDialog.newInstance(today);
        dialogFragment.show(getActivity().getFragmentManager(), "ConfirmUncertifyDialog");
    }
}
