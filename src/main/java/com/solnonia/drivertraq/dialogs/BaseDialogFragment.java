/*
 * Base class for the app's dialog fragments. On attach it pulls the application component, the
 * session manager, the foreground user session and the account-properties helper, and on create it
 * passes the component to the inject hook so a subclass can take its own dependencies. The HOS
 * container, algorithm, user id and preferences getters all read through the session captured at
 * attach time, so they only work after onAttach has run. Showing and dismissing go through
 * transactions that tolerate state loss, and each dismissal is forwarded to an optional listener
 * after the framework's own handling.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.HosAccountProperties;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Application context rather than the activity, kept so that onDestroy can reach the leak
     * watcher without holding the activity.
     */
    private Context appContext;
    private DialogInterface.OnDismissListener dismissListener;
    private SessionManager appState;
    private IUserSession userSession;
    private AppComponent applicationComponent;
    private HosAccountProperties acctPropUtil;

    public SessionManager getAppState() {
        return appState;
    }

    public IUserSession getUserSession() {
        return userSession;
    }

    public AppComponent getApplicationComponent() {
        return applicationComponent;
    }

    public HosAccountProperties getAcctPropUtil() {
        return acctPropUtil;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_window_background_color);

        if(window != null) {
            // The keyboard stays hidden when the dialog opens, and the window shrinks to fit when
            // the keyboard does appear instead of being covered by it.
            window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The application context is stored before anything else so that subclasses calling
        // getAppContext in their own onAttach after super find it set.
        appContext = activity.getApplicationContext();
        applicationComponent = VtApplication.getInstance().getAppComponent();
        appState = applicationComponent.getSessionManager();
        // The foreground session is read once here, so a later change of foreground session is not
        // seen by this fragment's getters.
        userSession = appState.getForegroundSession();
        acctPropUtil = applicationComponent.getHosAccountProperties();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// onAttach always runs before onCreate, so applicationComponent is already set when the
    	// hook receives it.
    	inject(applicationComponent);
    }

    /**
     * No-op by default; a subclass overrides it to pull dependencies from the component during
     * onCreate.
     */
    protected void inject(AppComponent component) {
        // Implement in sub-class to perform injection
    }

    public Context getAppContext() {
        return appContext;
    }

    public IHosAlgorithm getHosAlgorithm() {
        // Depends on userSession from onAttach; calling it before attach dereferences a null
        // session.
        return userSession.getHosContainer().getAlgorithm();
    }

    public IHosContainer getHosContainer() {
        return userSession.getHosContainer();
    }

    public long getUserId() {
        return userSession.getPreferences().getUserServerId();
    }

    public IUserPreferences getUserPreferences() {
        return userSession.getPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Watches this fragment for leaks once it is destroyed.
        VtApplication.getRefWatcher(appContext).watch(this);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adding the fragment directly and committing with state loss allowed means show does not
        // throw after the activity has saved its state. The dialog may then be absent after
        // restoration.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Routed to the state-loss-tolerant variant so dismissing after onSaveInstanceState does
        // not throw.
        dismissAllowingStateLoss();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Framework dismissal runs first, then the optional listener. With no listener set,
        // nothing further happens.
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
