/*
 * Gives PDF form renderers shared access to app services. Its constructor takes the app component,
 * account properties, preferences, a layout inflater and the user session, and applies the
 * preferred theme to the application context. Subclasses read these through getters and override
 * writeContent.
 */
package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.view.LayoutInflater;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.HosAccountProperties;

import java.io.FileNotFoundException;

public class FormRenderBase

{

  private final Context appContext;
  private final LayoutInflater inflater;
  private final IUserSession userSession;
  private final HosAccountProperties hosAccountProperties;
  private final AppPreferences preferences;
  private final AppComponent appComponent;

  FormRenderBase(Context context) {
    appContext = context.getApplicationContext();
    appComponent = VtApplication.getInstance().getAppComponent();
    hosAccountProperties = appComponent.getHosAccountProperties();
    preferences = appComponent.getPreferencesManager();
    // Built from the given context rather than the application context.
    inflater = LayoutInflater.from(context);
    userSession = VtApplication.getComponent(context).getUserSession();

    appContext.setTheme(preferences.getThemeResId());
  }

  public HosAccountProperties getHosAccountProperties() {
    return hosAccountProperties;
  }

  public AppComponent getAppComponent() {
    return appComponent;
  }

  public Context getAppContext() {
    return appContext;
  }

  public LayoutInflater getInflater() {
    return inflater;
  }
  public IUserPreferences getUserPreferences() {
    return userSession.getPreferences();
  }

  public IUserSession getUserSession() {
    return userSession;
  }

  /**
   * Writes nothing; subclasses supply the output.
   */
  public void writeContent() throws FileNotFoundException {}

}
