/*
 * Abstract fragment base that, on attach, gathers the application context, component, session
 * manager, account property helper and foreground session. It also caches the user's server id and
 * runs the app version check against the host activity. onCreate, which follows onAttach in the
 * fragment lifecycle, then calls the onComponentReady hook, so the cached objects are ready for
 * injection. While resumed, it listens for user preference changes and restarts into the matching
 * main activity when the driver-logs preference changes.
 */
package com.solnonia.vtlib.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;

public abstract class BaseFragment extends Fragment {

	private Context appContext;

	/**
	 * Cached once in onAttach; getUserServerId does not see later changes to the preference.
	 */
	private long userServerId;

	private IUserSession userSession;

	private SessionManager appState;

	private HosAccountProperties acctPropUtils;

	private AppComponent applicationComponent;

	public HosAccountProperties getAcctPropUtils() {
		return this.acctPropUtils;
	}

	public AppComponent getApplicationComponent() {
		return this.applicationComponent;
	}

	public Context getAppContext() {
		return this.appContext;
	}

	public SessionManager getAppState() {
		return this.appState;
	}

	public IHosAlgorithm getHosAlgorithm() {
		return this.userSession.getHosAlgorithm();
	}

	public IUserSession getUserSession() {
		return this.userSession;
	}

	public IHosContainer getHosContainer() {
		return this.userSession.getHosContainer();
	}

	public long getUserServerId() {
		return this.userServerId;
	}

	public String getUserName() {
		return this.userSession.getToken();
	}

	public IUserPreferences getUserPreferences() {
		return this.userSession.getPreferences();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.appContext = activity.getApplicationContext();
		this.applicationComponent = VtApplication.getInstance().getAppComponent();
		this.appState = this.applicationComponent.getApplicationState();
		this.acctPropUtils = this.applicationComponent.getAcctPropUtils();
		this.userSession = this.appState.getForegroundSession();
		this.userServerId = this.getUserPreferences().getUserServerId();

		AppVersionUtil.checkVersion(this.getActivity(), this.getUserPreferences());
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
	@SuppressWarnings("UnusedParameters")
	protected void onComponentReady(AppComponent applicationComponent) {
		// by default implementation do nothing.  Subclasses will override this
		// to take advantage of the hook.
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so the listener fires only while the fragment is
		// resumed and is not registered twice.
		this.getUserPreferences().addUserPrefChangeListener(this.userPrefChangeListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.getUserPreferences().removeUserPrefChangeListener(this.userPrefChangeListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes the destroyed fragment to the ref watcher obtained from VtApplication so it can
		// be tracked after destruction.
		VtApplication.getRefWatcher(appContext).watch(this);
	}

	private OnUserPreferenceChangeListener userPrefChangeListener = new OnUserPreferenceChangeListener() {

		@Override
		public void onPreferenceChanged(String preference) {
			// Only the driver-logs key triggers a switch; every other preference change is
			// ignored.
			if (preference.equals(appContext.getResources().getString(R.string
					.preference_show_driverlogs_key))) {
				Intent i;
				// Example: turning the preference on opens MainActivityDrawer, and turning it off
				// opens MainActivity.
				if (getUserPreferences().getShowDriverLogs()) {
					i = new Intent(appContext, MainActivityDrawer.class);
				}
				else {
					i = new Intent(appContext, MainActivity.class);
				}
				// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task
				// and clears the activities above it, instead of stacking a new one; the current
				// host is then finished.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				getActivity().finish();
			}
		}
	};
}
