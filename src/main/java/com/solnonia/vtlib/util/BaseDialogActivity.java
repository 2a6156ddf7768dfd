/*
 * Abstract activity that shows a title-less dialog layout with a message, an optional custom panel
 * and three buttons, themed from app preferences. onCreate loads the component, session manager,
 * preferences and foreground session, applies the theme, inflates the layout and binds the buttons
 * to one shared listener. That listener maps the clicked view to a DialogButton and calls
 * onDialogButtonClick. Subclasses fill the dialog through the setters after super.onCreate and may
 * override onDialogButtonClick, whose default just finishes. The changing-configuration bits saved
 * in onSaveInstanceState are read back in onCreate to force a recreate after rotation.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;

public abstract class BaseDialogActivity extends AppCompatActivity {

	private TextView messageView;

	private Button positiveButton;

	private Button negativeButton;

	private Button neutralButton;

	private FrameLayout customPanel;

	private SessionManager applicationState;

	private IUserSession userSession;

	private AppPreferences appPreferences;

	private FrameLayout customContainer;

	private LayoutInflater layoutInflater;

	private AppComponent applicationComponent;

	public enum DialogButton {
		POSITIVE, NEGATIVE, NEUTRAL
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view whose id matches neither the negative nor the neutral button, including the
			// positive one, is reported as POSITIVE.
			DialogButton btn = DialogButton.POSITIVE;
			if (v.getId() == negativeButton.getId()) {
				btn = DialogButton.NEGATIVE;
			}
			else if (v.getId() == neutralButton.getId()) {
				btn = DialogButton.NEUTRAL;
			}

			BaseDialogActivity.this.onDialogButtonClick(v, btn);
		}
	};

	protected AppComponent getApplicationComponent() {
		return this.applicationComponent;
	}

	protected AppPreferences getAppPreferences() {
		return this.appPreferences;
	}

	protected IHosAlgorithm getHosAlgorithm() {
		return this.userSession.getHosAlgorithm();
	}

	protected IUserSession getUserSession() {
		return this.userSession;
	}

	protected IUserPreferences getUserPreferences() {
		return this.userSession.getPreferences();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Recreate when the previous configuration change included the orientation
			int oldConfig = savedInstanceState.getInt("KEY_OLD_CONFIG_ORIENTATION");

			// Example: if the saved mask includes the orientation bit because a rotation tore the
			// activity down, the AND yields that bit and the activity is recreated once more; a
			// mask without that bit leaves it alone.
			if ((oldConfig & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
				recreate();
			}
		}

		this.applicationComponent = VtApplication.getInstance().getAppComponent();
		this.applicationState = this.applicationComponent.getApplicationState();
		this.appPreferences = this.applicationComponent.getPreferencesManager();
		this.userSession = this.applicationState.getForegroundSession();

		// Must run before the inflate below, because it assigns layoutInflater, which is null
		// until then.
		applyTheme();
		setContentView(layoutInflater.inflate(R.layout.dialog_activity_layout, null));

		messageView = findViewById(R.id.message);
		positiveButton = findViewById(R.id.positive);
		negativeButton = findViewById(R.id.negative);
		neutralButton = findViewById(R.id.neutral);
		customPanel = findViewById(R.id.customPanel);
		customContainer = findViewById(R.id.custom);

		positiveButton.setOnClickListener(clickListener);
		negativeButton.setOnClickListener(clickListener);
		neutralButton.setOnClickListener(clickListener);

		messageView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

	}

	private void applyTheme() {
		int baseTheme = appPreferences.getBaseTheme();

		// This adds the theme style from the preferences to the theme of the common dialog activity.
		int themeOverlayId = appPreferences.getThemeOverlayId();
		// With force set to true, the overlay's attributes replace any already in the activity
		// theme.
		getTheme().applyStyle(themeOverlayId, true);

		// Views built through getInflater use this wrapper, so they pick up the base theme id
		// taken from preferences.
		Context themeContext = new ContextThemeWrapper(this, baseTheme);
		layoutInflater = LayoutInflater.from(themeContext);
	}

	protected LayoutInflater getInflater() {
		return this.layoutInflater;
	}

	/**
	 * Works only after onCreate has found the buttons; visibility takes View.VISIBLE,
	 * View.INVISIBLE or View.GONE.
	 */
	protected void setPositiveButton(String text, int visibility) {
		this.positiveButton.setText(text);
		this.positiveButton.setVisibility(visibility);
	}

	protected void setNegativeButton(String text, int visibility) {
		this.negativeButton.setText(text);
		this.negativeButton.setVisibility(visibility);
	}

	protected void setNeutralButton(String text, int visibility) {
		this.neutralButton.setText(text);
		this.neutralButton.setVisibility(visibility);
	}

	protected void setMessage(String message) {
		this.messageView.setText(message);
	}

	protected void setCustomView(View view) {
		messageView.setVisibility(View.GONE);
		customPanel.setVisibility(View.VISIBLE);
		// Each call appends another child; earlier custom views are not removed.
		customContainer.addView(view);
	}

	protected void onDialogButtonClick(View sourceView, DialogButton buttonType) {
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// getChangingConfigurations returns the bit mask of changes causing this teardown, which
		// onCreate tests for the orientation bit.
		outState.putInt("KEY_OLD_CONFIG_ORIENTATION", getChangingConfigurations());
		super.onSaveInstanceState(outState);
	}

}
