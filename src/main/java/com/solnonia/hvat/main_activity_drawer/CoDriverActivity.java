/*
 * Lists the device's logged-in sessions as co-drivers. A list footer offers adding an account or
 * making the current user the driver, and a title-bar toggle switches the rows into a delete mode.
 * onCreate builds the footer and the CoDriverAdapter, and onResume reloads the sessions from the
 * app state. The adapter calls back into onSessionSelected for a locked row's delete and
 * onSessionsSelected for an unlocked one. The make-driver confirm dialog ends in onPositiveClick,
 * which relaunches the current user session. editMode is state kept in step between the title bar,
 * the footer and the adapter.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.accounts.Account;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VtActivity;

import java.util.ArrayList;
import java.util.List;

public class CoDriverActivity extends VtActivity implements CoDriverAdapter.SessionSelectListener, ConfirmDialog.ConfirmDialogListener {
    private ListView driverList;
    private TextView addCoDriverButton;
    private TextView makeDriverButton;
    private TextView driverToast;
    /**
     * True while rows show delete buttons; the title-bar toggle flips it and pushes it to the
     * adapter through updateEditMode.
     */
    private boolean editMode = false;
    private CoDriverAdapter adapter;
    /**
     * The adapter copies this list into its own, so this field holds the sessions as of the last
     * loadSessions; performLogout scans it to find an account's session.
     */
    private List<IUserSession> sessions;
    private View makeDriverDivider;
    private View changeDriverToastDivider;
    private View addDriverDivider;
    private IUserSession selectedSession;
    private LinearLayout footerView;
    private UserPermissionChecker permissionChecker;
    private AppPreferences preferences;
    /**
     * Read once from the launching intent and never changed afterwards.
     */
    private boolean isMoving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_LOCKED keeps the rotation the screen has now, so turning the device
        // does not rotate this screen.
        setRequestedOrientation
                (ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        setContentView(AppResources.Layout.co_driver_fragment);
        setConnectionBar(null);
        preferences = getApplicationComponent().getPreferencesManager();
        permissionChecker = getApplicationComponent().getUserPermissionChecker();
        // A missing extra reads as false. When true, updateMakeDriverButton disables the make-driver button.
        isMoving = getIntent().getBooleanExtra("isMoving", false);
        // updateMakeDriverButton, called from here, reads selectedSession. That field is assigned in
        // onComponentReady, so it must be set before this line runs.
        setupFooterView();
    }


    @Override
    public String getTitleText(){
        return "Co-driver";
    }

    /**
     * Builds the title bar's right side from a Cancel text and an edit icon; updateEditMode keeps
     * exactly one of the two visible.
     */
    @Override
    public View createRightView(Context context, ViewGroup root) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        TextView textView = TitleBarViews.createTitleTextView(context,"Cancel");
        textView.setTextColor(getResources().getColorStateList(AppResources.ColorIds.title_bar_text_color));
        ImageView imageView = TitleBarViews.createDrawableImageView(context,AppResources.DrawableIds.co_driver_edit);

        // The third argument is the layout weight of the icon.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,17);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageLayoutParams.setMargins(0,0, DeviceUtils.dpToPx(10),0);
        imageView.setLayoutParams(imageLayoutParams);
        layout.addView(textView);
        layout.addView(imageView);

        imageView.setPadding(0,0,0,0);
        textView.setPadding(0,0,0,0);
        // Cancel starts hidden because editMode starts false, which is the same state
        // updateEditMode would set.
        textView.setVisibility(View.GONE);
        setupEditToggle(textView, imageView);
        return layout;
    }

    /**
     * The Cancel text leaves edit mode and the icon enters it. Leaving restores the make-driver
     * row with the same online rule as updateMakeDriverButton, and entering hides it.
     */
    private void setupEditToggle(View textView, View imageView){
        textView.setOnClickListener(v -> {
            editMode = false;
            updateEditMode(textView, imageView);
            makeDriverDivider.setVisibility(getUserSession().isOnline()?View.GONE:View.VISIBLE);
            makeDriverButton.setVisibility(getUserSession().isOnline()?View.GONE:View.VISIBLE);
        });
        imageView.setOnClickListener(v -> {
            editMode = true;
            updateEditMode(textView, imageView);
            makeDriverDivider.setVisibility(View.GONE);
            makeDriverButton.setVisibility(View.GONE);
        });
    }

    /**
     * In edit mode Cancel shows, the icon and the add-co-driver row hide, and the adapter redraws
     * its rows with delete buttons. It uses the footer views and the adapter, so setupFooterView
     * must have run first.
     */
    private void updateEditMode(View textView, View imageView){
        textView.setVisibility(editMode?View.VISIBLE:View.GONE);
        imageView.setVisibility(editMode?View.GONE:View.VISIBLE);
        addCoDriverButton.setVisibility(editMode?View.GONE:View.VISIBLE);
        addDriverDivider.setVisibility(!editMode?View.VISIBLE:View.GONE);
        adapter.setEditMode(editMode);
    }
    @Override
    public void onSessionSelected(IUserSession session) {
        // Reached from a locked row's delete button, so the logout goes through the work-order
        // check in requestLogout.
        requestLogout(session.getAccount());
    }

    @Override
    public void onSessionsSelected(ArrayList<IUserSession> sessions) {
        ArrayList<Account> selectedAccounts = new ArrayList<>();
        for (IUserSession session: sessions) {
            selectedAccounts.add(session.getAccount());
        }
        if(selectedAccounts.size() > 0)
            getAppState().syncBeforeLogout(selectedAccounts, this);
    }

    @Override
    protected void requestLogout(Account account) {
        // The state is read every time, but logout is refused only when the work-order activity is
        // shown for the user and that state is not stable. When work orders are hidden, the logout
        // dialog opens whatever the state.
        boolean canLogOutOfAccount =
                CommandStatePrefs.getInstance(this).getCurrentState().isStable();
        if (getUserPreferences().getShowWorkOrderActivity() && !canLogOutOfAccount) {
            InfoDialog dialog = InfoDialog.newInstance(getString(AppResources.StringResources.logout_not_allowed),
                    getString(AppResources.StringResources.you_cannot_logout_while_assigned_work_order),
                    getString(AppResources.StringResources.ok), null);
            dialog.show(getFragmentManager(), null);
        } else {
            performLogout(account);
        }
    }

    /**
     * Every session whose account equals the given one is marked; none is marked if the account is
     * not in the last loaded list.
     */
    private void performLogout(Account account) {
        LogoutDialog dialog = LogoutDialog.newInstance(account);
        dialog.show(getFragmentManager(),null);
        // The pending flag is set on the account's session, after the dialog is shown.
        for (IUserSession session : sessions) {
            if (account.equals(session.getAccount())) {
                preferences.setLogoutPending(session, true);
            }
        }
    }

    /**
     * Builds the list footer, the adapter and the click handlers. It must run before any edit
     * toggle or updateMakeDriverButton touches the footer views.
     */
    private void setupFooterView(){
        sessions = new ArrayList<>();
        footerView = (LinearLayout)getLayoutInflater().inflate(AppResources.Layout.co_driver_fragment_footer,null);
        addCoDriverButton = (TextView) footerView.findViewById(AppResources.ViewIds.add_co_driver);
        driverList = findViewById(AppResources.ViewIds.driver_list);
        // The footer is added before setAdapter below; older ListView versions reject
        // addFooterView once an adapter is set.
        driverList.addFooterView(footerView);
        makeDriverButton = (TextView) footerView.findViewById(AppResources.ViewIds.make_driver);
        driverToast = (TextView)footerView.findViewById(AppResources.ViewIds.driver_toast);
        makeDriverDivider = footerView.findViewById(AppResources.ViewIds.make_driver_view_divider);
        changeDriverToastDivider = footerView.findViewById(AppResources.ViewIds.change_driver_toast_divider);
        addDriverDivider = footerView.findViewById(AppResources.ViewIds.add_driver_divier);
        makeDriverButton.setOnClickListener(v -> {
            // The message names the current session's user, looked up by server id through the
            // permission checker; answering yes reaches onPositiveClick.
            long driverId = getUserSession().getPreferences().getUserServerId();
            String dialogMsg = String.format(getString(AppResources.StringResources.make_driver_confirm_message), permissionChecker.getUserDisplayName(driverId));
            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(AppResources.StringResources.make_driver), dialogMsg, getString(AppResources.StringResources.yes), getString(AppResources.StringResources.no), null);
            dialog.show(getFragmentManager(),null);
        });
        // This call runs before the adapter exists, so updateMakeDriverButton must not touch the
        // adapter.
        updateMakeDriverButton();
        adapter = new CoDriverAdapter(this,getFragmentManager(), getAppState());
        driverList.setAdapter(adapter);
        // The new account shows up on return because onResume reloads the sessions.
        addCoDriverButton.setOnClickListener(v -> {
            Intent i = new Intent(this,StartMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_add_account",true);
            i.putExtras(bundle);
            startActivity(i);
        });
    }

    /**
     * The button is disabled and relabelled when the intent said moving or the selected session's
     * current HOS event is Driving. Visibility follows the current session's online flag
     * separately. For example, with isMoving false and the event Driving, the button is disabled,
     * yet it stays visible while the current user is offline.
     */
    private void updateMakeDriverButton(){
        EventType status = selectedSession.getHosAlgorithm().getDriverHos().getEventType();
        boolean enabled = true;
        if(isMoving || status == EventType.Driving){
            makeDriverButton.setText(AppResources.StringResources.updated_string_id);
            enabled = false;
        }
        makeDriverButton.setVisibility(getUserSession().isOnline()?View.GONE:View.VISIBLE);
        makeDriverDivider.setVisibility(getUserSession().isOnline()?View.GONE:View.VISIBLE);
        makeDriverButton.setEnabled(enabled);
    }

    /**
     * setSessions in the adapter ignores an empty list, so with no logged-in sessions the adapter
     * keeps its previous rows.
     */
    private void loadSessions() {
        sessions.clear();
        sessions.addAll(getAppState().getLoggedInSessions());
        adapter.setSessions(sessions);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onComponentReady(AppComponent component) {
        // Supplies the session whose current HOS event updateMakeDriverButton checks.
        selectedSession = getAppState().getBackgroundSession();
    }

    /**
     * Reloading on every resume picks up accounts added in StartMainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSessions();
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        getAppState().relaunchSession(getUserSession().getToken(),true);
    }

    /**
     * Declining the make-driver dialog changes nothing.
     */
    @Override
    public void onNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onNeutralClick(DialogFragment dialog) {

    }
}
