/*
 * Abstract list fragment base that, on attach, stores the application component, application
 * context, foreground session and the user's server id. It then calls onComponentReady from
 * onCreate, so subclasses can inject after those fields are set. Unlike BaseFragment, it registers
 * no preference listener and runs no version check. On destroy, it passes itself to the
 * application's ref watcher.
 */
package com.solnonia.vtlib.util;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;

public abstract class BaseListFragment extends ListFragment {

	private IUserSession userSession;

	private long userServerId;

	private Context appContext;

	private AppComponent applicationComponent;

	public IUserSession getUserSession() {
		return this.userSession;
	}

	public IHosAlgorithm getHosAlgorithm() {
		return this.userSession.getHosAlgorithm();
	}

	public long getUserServerId() {
		return this.userServerId;
	}

	public Context getAppContext() {
		return appContext;
	}

	public IUserPreferences getUserPreferences() {
		return this.userSession.getPreferences();
	}

	public AppComponent getApplicationComponent() {
		return applicationComponent;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.applicationComponent = VtApplication.getInstance().getAppComponent();
		this.appContext = activity.getApplicationContext();
		// The session comes from the object that VtApplication.getComponent returns for the
		// context, not from the component's session manager as in BaseFragment.
		this.userSession = VtApplication.getComponent(appContext).getForegroundSession();
		// Read once here; getUserServerId returns this cached value afterward.
		this.userServerId = this.getUserPreferences().getUserServerId();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onComponentReady(this.applicationComponent);
	}

	/**
	 * Called when the app component is ready for use. Use this hook to
	 * inject your dependencies.
	 *
	 * @param applicationComponent the activity component
	 */
	@SuppressWarnings("EmptyMethod")
	protected void onComponentReady(AppComponent applicationComponent) {
		// by default implementation do nothing.  Subclasses will override this
		// to take advantage of the hook.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VtApplication.getRefWatcher(appContext).watch(this);
	}
}
