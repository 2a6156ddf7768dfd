/*
 * Abstract activity base that, in onCreate, pulls the application's dependency component, session
 * manager and foreground user session from the application object and stores them. It then calls
 * onComponentReady, so subclasses can inject their dependencies once those fields are set. The
 * getters return the stored objects or read through the captured session, so they work only after
 * onCreate has run.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;

public abstract class BaseActivity extends AppCompatActivity {

	public Context appContext;

	/**
	 * Not assigned in onCreate; it holds whatever BaseActivityInjector.setAppUtils stored, or
	 * null.
	 */
	public DeviceUtils appUtils;

	public SessionManager appState;

	private IUserSession userSession;

	private AppComponent applicationComponent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Casts the Application object, so the app must run with a VtApplication (or subclass) or
		// this throws ClassCastException.
		this.applicationComponent = ((VtApplication) getApplication()).getAppComponent();
		this.appState = this.applicationComponent.getApplicationState();
		this.appContext = getApplicationContext();
		// The session is captured once here; if the foreground session changes later, this
		// activity keeps the old one.
		this.userSession = this.appState.getForegroundSession();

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

	public SessionManager getAppState() {
		return this.appState;
	}

	public IUserSession getUserSession() {
		return this.userSession;
	}

	public long getUserServerId() {
		// Unlike BaseFragment, which caches the id at attach time, this reads the stored session's
		// preferences on every call.
		return getUserPreferences().getUserServerId();
	}

	public IHosContainer getHosContainer() {
		return this.userSession.getHosContainer();
	}

	public IHosAlgorithm getHosAlgorithm() {
		return this.userSession.getHosAlgorithm();
	}

	public Context getAppContext() {
		return this.appContext;
	}

	public String getUserName() {
		return this.userSession.getToken();
	}

	public DeviceUtils getAppUtils() {
		return this.appUtils;
	}

	public IUserPreferences getUserPreferences() {
		return this.userSession.getPreferences();
	}

	public AppComponent getApplicationComponent() {
		return this.applicationComponent;
	}
}
