/*
 * Gives a ConnectVehicleDialog the user permission checker held by an AppComponent, through an
 * injector made by a checked builder. builder() hands out the private Builder, and build() will
 * not go on until both the component and the dialog are set. The private constructor then keeps
 * the component. Each inject call reads the checker from that component again.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.vtlib.dialogs.vehicle.ConnectVehicleDialog;
import com.solnonia.vtlib.dialogs.vehicle.ConnectionCheckerInjector;

import dagger.internal.Preconditions;

public final class VtDialogInjector implements DialogInjector {
  private AppComponent appComponent;

  private VtDialogInjector(Builder builder) {
    this.init(builder);
  }

  public static DialogInjector.Builder builder() {
    return new Builder();
  }

  /**
   * Only the component is copied from the builder.
   */
  private void init(Builder builder) {
    appComponent = builder.appComponent;
  }

  @Override
  public void inject(ConnectVehicleDialog dialog) {
    injectDialog(dialog);
  }

  // Hands the component's permission checker to the dialog.
  private ConnectVehicleDialog injectDialog(ConnectVehicleDialog dialog) {
    ConnectionCheckerInjector.inject(dialog, Preconditions.checkNotNull(this.appComponent.getUserPermissionChecker(), "Cannot return null from a non-@Nullable component method"));
    return dialog;
  }

  private static final class Builder implements DialogInjector.Builder {
    private AppComponent appComponent;
    private ConnectVehicleDialog dialog;

    public Builder dialog(ConnectVehicleDialog dialog) {
      this.dialog = Preconditions.checkNotNull(dialog);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    /**
     * The component is checked first, so when both inputs are missing the message names
     * AppComponent. The setters already reject null, so these checks only catch a setter that was
     * never called.
     */
    public DialogInjector build() {
      if (this.appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      } else if (this.dialog == null) {
        throw new IllegalStateException(ConnectVehicleDialog.class.getCanonicalName() + " must be set");
      } else {
        return new VtDialogInjector(this);
      }
    }
  }
}
