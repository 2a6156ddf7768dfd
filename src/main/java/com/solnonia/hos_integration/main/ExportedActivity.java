/*
 * Entry point for other apps: the launching intent's action picks one HOS screen, dialog or
 * immediate answer. onCreate loads helpers from the application component, replies with code 1
 * when no user is signed in, and runs handleAction once per launch; onSaveInstanceState marks the
 * intent processed so recreation does not repeat it. Every reply goes through buildResultIntent.
 * Two flows continue past handleAction: DVIR inspection returns through onActivityResult, and
 * logout runs onLogout, then one of the three sync callbacks, then finishLogout, which depends on
 * shouldCreateOffDutyOnLogout and the fragment tag syncDialogLogout.
 */
package com.solnonia.hos_integration.main;

import android.accounts.Account;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.drivertraq.log_review.RoadsideInspectionStartActivity;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.hos_integration.dialogs.HosAddExceptionDialog;
import com.solnonia.hos_integration.dialogs.HosCycleRecapDialog;
import com.solnonia.hos_integration.dialogs.HosGainTimeAtDialog;
import com.solnonia.hos_integration.dialogs.HosHistoryChangeDialog;
import com.solnonia.hos_integration.dialogs.HosLogoutDialog;
import com.solnonia.hos_integration.dialogs.HosTimeRemainingClocksDialog;
import com.solnonia.hos_integration.dialogs.HosUncertifiedLogsDialog;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.compliance_tests.MalfunctionClearDialog;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.perform.PerformDvirActivity;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseActivity;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.NetworkUtils;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ExportedActivity extends BaseActivity implements LogoutDialog.LogoutDialogListener, SyncProgressDialog.SyncDialogCallback {
   /**
    * The only request code onActivityResult acts on; it is used when starting PerformDvirActivity.
    */
   private static final int REQUEST_CODE_INSPECT = 0;
   private static final String ARG_IS_INTENT_PROCESSED = "ARG_IS_INTENT_PROCESSED";
   private static final String ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT = "ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT";
   private NetworkUtils networkUtils;
   /**
    * Set by onLogout, kept across recreation through the saved state, and read by finishLogout.
    */
   private boolean shouldCreateOffDutyOnLogout;
   private AssetManager equipmentUtil;
   private DvirProvider dvirDbHelper;
   private IntegrationPointsDvirHelper integrationPointsDvirHelper;

   @Override
   protected void onCreate(Bundle savedInstance) {
      super.onCreate(savedInstance);
      this.networkUtils = this.getApplicationComponent().getNetworkUtils();
      this.dvirDbHelper = this.getApplicationComponent().getDvirDbHelper();
      this.equipmentUtil = this.getApplicationComponent().getEquipmentUtil();
      this.integrationPointsDvirHelper = this.getApplicationComponent().getIntegrationDvirHelper();
      // Requires both a current session and at least one session in the app state. The rejection
      // path also needs the intent action, because buildResultIntent appends to it.
      if(this.getUserSession() != null && !this.getAppState().getUserSessions().isEmpty()) {
         // Restoring this flag keeps the action from running twice when the activity is recreated,
         // for example on rotation while a dialog is shown.
         boolean isIntentProcessedAlready = savedInstance != null && savedInstance.getBoolean(ARG_IS_INTENT_PROCESSED, false);
         this.shouldCreateOffDutyOnLogout = savedInstance != null && savedInstance.getBoolean(ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, false);
         if(!isIntentProcessedAlready) {
            this.handleAction();
         }
      } else {
         this.setResult(1, this.buildResultIntent(1, "No authenticated user"));
         this.finish();
      }

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Other request codes are ignored and the activity stays open.
      if(requestCode != REQUEST_CODE_INSPECT) {
         return;
      }

      if(resultCode == Activity.RESULT_OK) {
         // A missing id becomes -1. When no DVIR is found the description is empty; otherwise it
         // is the label of the inspected equipment condition.
         long dvirFinishId = data.getLongExtra("EXTRA_DVIR_FINISH_ID", -1L);
         Dvir dvir = (Dvir)this.dvirDbHelper.findById(dvirFinishId);
         this.setResult(Activity.RESULT_OK, this.buildResultIntent(Activity.RESULT_OK, dvir != null?dvir.getEquipmentCondition().getLabel():""));
      } else {
         this.setResult(Activity.RESULT_CANCELED, this.buildResultIntent(Activity.RESULT_CANCELED, "DVIR Canceled"));
      }

      this.finish();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Written as true unconditionally, because by the time state is saved onCreate has already
      // run handleAction or finished.
      outState.putBoolean(ARG_IS_INTENT_PROCESSED, true);
      outState.putBoolean(ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, this.shouldCreateOffDutyOnLogout);
      super.onSaveInstanceState(outState);
   }

   private Intent buildResultIntent(int resultCode, String resultMsg) {
      // The reply action is the request action with _RESULT appended, so HOS_LOGOUT answers as
      // HOS_LOGOUT_RESULT. A null request action throws here.
      Intent resultIntent = new Intent(this.getIntent().getAction().concat("_RESULT"));
      resultIntent.putExtra("RESULT_CODE", resultCode);
      resultIntent.putExtra("RESULT_DESC", resultMsg);
      return resultIntent;
   }

   private void handleAction() {
      String action = this.getIntent().getAction();
      // Switching on a String needs a non-null action. Cases that hand off to another activity
      // finish and return at once; dialog cases break and leave this activity open behind the
      // dialog.
      switch(action) {
      case "com.solnonia.intent.action.HOS_VIEW_LOGS_DIALOG":
         this.startActivity(new Intent(this, DriverLogsCardActivity.class));
         this.finish();
         return;
      case "com.solnonia.intent.action.HOS_UNCERTIFIED_LOGS_DIALOG": {
         LocalDate today = this.getHosAlgorithm().getLogDate(DateTime.now());
         // When hasUncertifiedPriorDays is true, the reply is code 110, sent both as a broadcast
         // with request code -1 and as this activity's result. When it is false, the
         // uncertified-logs dialog opens.
         if(DailyLogManager.hasUncertifiedPriorDays(this.getUserSession(), today)) {
            AbstractReceiver.broadcastResult(this, -1, action, 110, "No logs needs to be certified");
            this.setResult(110, this.buildResultIntent(110, "No logs needs to be certified"));
            this.finish();
         } else {
            HosUncertifiedLogsDialog.newHosInstance().show(this.getFragmentManager(), "HosUncertifiedLogsDialog");
         }
         break;
      }
      case "com.solnonia.intent.action.HOS_PENDING_HISTORY_CHANGES_DIALOG": {
         DateTime time = DateTime.now();
         IDriverDaily daily = this.getHosAlgorithm().getDriverDaily(time);
         // If there is a change request before today's daily, the suggestions dialog opens and
         // closing it finishes the activity. Otherwise code 111 is broadcast and set as the
         // result.
         if(HosHistoryUtils.Companion.hasChangeRequestBeforeDay(this.getHosAlgorithm(), DateTime.now(), daily)) {
            HistorySuggestionsDialog dialog = HistorySuggestionsDialog.newInstance();
            dialog.setDismissListener((dia, pending) -> this.finish());
            dialog.show(this.getFragmentManager(), HistorySuggestionsDialog.class.getSimpleName());
         } else {
            AbstractReceiver.broadcastResult(this, -1, action, 111, "There are no pending edit requests");
            this.setResult(111, this.buildResultIntent(111, "There are no pending edit requests"));
            this.finish();
         }
         break;
      }
      case "com.solnonia.intent.action.HOS_MANUAL_VBUS_CONNECTION_DIALOG": {
         // Manual connection needs the session's primary asset; without one the reply is code 115.
         IAsset asset = this.equipmentUtil.getPrimaryAsset(this.getUserSession());
         if(asset != null) {
            VbusConnector.getInstance().setFragmentManager(this.getFragmentManager()).selectDeviceType(this, asset);
         } else {
            this.setResult(115, this.buildResultIntent(115, "The driver is not connected to a vehicle"));
            this.finish();
         }
         break;
      }
      case "com.solnonia.intent.action.HOS_RECAP":
         HosCycleRecapDialog.newInstance().show(this.getFragmentManager(), "HOS_CYCLE_RECAP_DIALOG_TAG");
         break;
      case "com.solnonia.intent.action.HOS_MALFUNCTION_EVENTS_DIALOG":
         MalfunctionClearDialog.newInstance(this.getUserPreferences().getVehicleAssetId(), true).show(this.getFragmentManager(), MalfunctionClearDialog.class.getSimpleName());
         break;
      case "com.solnonia.intent.action.HOS_DASHBOARD":
         this.startActivity(new Intent(this, HosDashboardIntegrationActivity.class));
         this.finish();
         return;
      case "com.solnonia.intent.action.HOS_TIME_REMAINING":
         HosTimeRemainingClocksDialog.newInstance().show(this.getFragmentManager(), "TimeRemainingDialog");
         break;
      case "com.solnonia.intent.action.HOS_LOG_REVIEW":
         this.startActivity(new Intent(this, RoadsideInspectionStartActivity.class));
         this.finish();
         return;
      case "com.solnonia.intent.action.HOS_GAIN_TIME":
         HosGainTimeAtDialog.newInstance().show(this.getFragmentManager(), "GainTimeAtDialog");
         break;
      case "com.solnonia.intent.action.HOS_HISTORY_CHANGE_DIALOG":
         HosHistoryChangeDialog.newInstance().show(this.getFragmentManager(), "HosHistoryChangeDialog");
         break;
      case "com.solnonia.intent.action.HOS_EXCEPTION": {
         // The exception is dated to the log day the HOS algorithm assigns to the current time.
         LocalDate exceptionDate = this.getHosAlgorithm().getLogDate(DateTime.now());
         HosAddExceptionDialog.newInstance(this.getString(AppResources.StringResources.add_exception), exceptionDate).show(this.getFragmentManager(), "HosExceptionDialog");
         break;
      }
      case "com.solnonia.intent.action.HOS_LOGOUT": {
         // The logout dialog is shown unless the caller passes false for HOS_SHOW_LOGOUT_DIALOG.
         // Without the dialog, logout needs a network connection (otherwise the reply is code 13)
         // and syncs every account from the app's sessions. The tag syncDialogLogout is what lets
         // finishLogout carry out the logout.
         boolean showLogoutDialog = this.getIntent().getBooleanExtra("HOS_SHOW_LOGOUT_DIALOG", true);
         if(showLogoutDialog) {
            HosLogoutDialog.newInstance(this.getUserSession().getAccount()).show(this.getFragmentManager(), "LogoutDialog");
         } else {
            ArrayList<Account> accounts = this.getUserAccounts();
            if(!this.networkUtils.isNetworkConnected()) {
               this.setResult(13, this.buildResultIntent(13, "Logout failed. No network connection."));
               this.finish();
            } else {
               SyncProgressDialog.newInstance(accounts, SyncType.INCREMENTAL_SYNC, null, true, false, true).show(this.getFragmentManager(), "syncDialogLogout");
            }
         }
         break;
      }
      case "com.solnonia.intent.action.HOS_DVIR":
         // resolveDvir yields either a DVIR to open or a result code and message to return.
         this.handleDvirResult(this.integrationPointsDvirHelper.resolveDvir(this.getIntent()));
         break;
      default:
         // An unrecognised action finishes without setting a result, so the caller receives the
         // default RESULT_CANCELED.
         this.finish();
         return;
      }

   }

   private void handleDvirResult(IntegrationPointsDvirHelper.IntegrationPointsDvir result) {
      Dvir createDvir = result.getDvir();
      if(createDvir != null) {
         this.startDvirActivity(createDvir);
      } else {
         int resultCode = result.getResultCode();
         String resultMsg = result.getResultMessage();
         this.setResult(resultCode, this.buildResultIntent(resultCode, resultMsg));
         this.finish();
      }

   }

   private void startDvirActivity(Dvir dvir) {
      if(dvir == null) {
         this.setResult(51, this.buildResultIntent(51, "DVIR not found"));
         this.finish();
      } else {
         // A DVIR not yet started is marked in progress, given the current start time and a DIRTY
         // rest state, and saved before the inspection screen opens with its local id. A DVIR
         // already started opens unchanged.
         boolean isNewDvir = dvir.getStatus() == DvirStatus.NOT_STARTED;
         if(isNewDvir) {
            dvir.setStartTime(DateTime.now());
            dvir.setStatus(DvirStatus.IN_PROGRESS);
            dvir.setRestState(RestState.DIRTY);
            this.dvirDbHelper.save(dvir);
         }

         Intent intent = new Intent(this, PerformDvirActivity.class);
         intent.putExtra("dvirId", dvir.getLocalId());
         this.startActivityForResult(intent, REQUEST_CODE_INSPECT);
      }
   }

   @Override
   public void onLogout(DialogFragment dialog, ArrayList<Account> selectedAccounts, boolean createOffDutyHosOnLogout) {
      // The flag is stored before the sync starts because it is read only later, in finishLogout,
      // once a sync callback arrives.
      this.shouldCreateOffDutyOnLogout = createOffDutyHosOnLogout;
      this.getAppState().syncAccountsForLogout(selectedAccounts, this);
   }

   /**
    * Completed, skipped and failed syncs all lead to the same finishLogout, so logout goes ahead
    * whatever the sync outcome.
    */
   @Override
   public void onSyncCompleted(ArrayList<Account> accounts) {
      this.finishLogout(accounts);
   }

   @Override
   public void onSyncSkipped(ArrayList<Account> accounts) {
      this.finishLogout(accounts);
   }

   @Override
   public void onSyncFailed(ArrayList<Account> accounts) {
      this.finishLogout(accounts);
   }

   private void finishLogout(ArrayList<Account> selectedAccounts) {
      // Accounts are logged out and all notifications are cleared only when the sync dialog tagged
      // syncDialogLogout is still found. In every case EntryActivity is started with the logout
      // extra, the OK result is set and the activity finishes.
      Fragment syncDialog = this.getFragmentManager().findFragmentByTag("syncDialogLogout");
      if(syncDialog != null) {
         this.getAppState().logoutAccounts(selectedAccounts, this.shouldCreateOffDutyOnLogout);
         NotificationManager notifyMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
         notifyMgr.cancelAll();
      }

      Intent entryIntent = new Intent(this, EntryActivity.class);
      // EntryActivity sets its own logout result and may relaunch the app's launcher screen.
      entryIntent.putExtra(EntryActivity.EXTRA_IS_LOGOUT_APP, true);
      // new task, clear task, no animation, excluded from recents
      entryIntent.addFlags(276922368);
      this.startActivity(entryIntent);
      this.setResult(Activity.RESULT_OK, this.buildResultIntent(Activity.RESULT_OK, "Logout Successful"));
      this.finish();
   }

   private ArrayList<Account> getUserAccounts() {
      // Collects the account of each user session and skips sessions whose account is null; the
      // list is empty when no session has one.
      return StreamSupport.stream(this.getAppState().getUserSessions())
                        .map((Function<IUserSession, Account>) IUserSession::getAccount)
                        .filter((Predicate<Account>) java8.util.Objects::nonNull)
                        .collect(Collectors.toCollection(ArrayList::new));
   }
}
