/*
 * Implements SwitchEquipmentDialogInjector by pushing eight services from an AppComponent into a
 * SwitchEquipmentDialog through DialogDependencyInjector. The builder takes the AppComponent and
 * the dialog, build() requires both, and the component then keeps only the AppComponent. Every
 * inject call reads and null-checks the services again in a fixed order.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.DialogDependencyInjector;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;

import dagger.internal.Preconditions;

public final class ReportDialogComponentImpl implements SwitchEquipmentDialogInjector {
    /**
     * Set once from the builder and read on every inject.
     */
    private AppComponent appComponent;

    private ReportDialogComponentImpl(ReportDialogComponentImpl.ReportDialogComponentBuilderImpl builderImpl) {
        this.initialize(builderImpl);
    }

    /**
     * Returns the private builder through the SwitchEquipmentDialogInjector.Builder interface; the
     * constructor is private, so this is the only way to create the component.
     */
    public static SwitchEquipmentDialogInjector.Builder builder() {
        return new ReportDialogComponentImpl.ReportDialogComponentBuilderImpl();
    }

    private void initialize(ReportDialogComponentImpl.ReportDialogComponentBuilderImpl builderImpl) {
        this.appComponent = builderImpl.appComponent;
    }

    @Override
    public void inject(SwitchEquipmentDialog dialog) {
        // Discards injectDialog's return value, which is just the argument.
        injectDialog(dialog);
    }


    /**
     * Order is asset status sync, device utils, content resolver, preferences, daily log manager,
     * asset manager, sync manager, permission checker. A null from any getter throws
     * NullPointerException with the shown message, leaving the dialog with only the earlier
     * setters applied.
     */
    private SwitchEquipmentDialog injectDialog(SwitchEquipmentDialog switchEquipmentDialog) {
        DialogDependencyInjector.injectSwitchHelper(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getAssetStatusSync(), "Cannot return null from a non-@Nullable component method"));
        DialogDependencyInjector.injectConnectionManager(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getDeviceUtils(), "Cannot return null from a non-@Nullable component method"));
        // The content resolver also comes from the AppComponent, not from the dialog's own
        // context.
        DialogDependencyInjector.injectContentResolver(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getContentResolver(), "Cannot return null from a non-@Nullable component method"));
        DialogDependencyInjector.injectPreferences(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getPreferencesManager(), "Cannot return null from a non-@Nullable component method"));
        DialogDependencyInjector.injectDailyLogSaver(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getDailyLogManager(), "Cannot return null from a non-@Nullable component method"));
        DialogDependencyInjector.injectAssetHelper(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getAssetManager(), "Cannot return null from a non-@Nullable component method"));
        DialogDependencyInjector.injectSyncAdapter(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getSyncManager(), "Cannot return null from a non-@Nullable component method"));
        DialogDependencyInjector.injectFeatureChecker(switchEquipmentDialog, Preconditions.checkNotNull(this.appComponent.getUserPermissionChecker(), "Cannot return null from a non-@Nullable component method"));
        return switchEquipmentDialog;
    }

    private static final class ReportDialogComponentBuilderImpl implements SwitchEquipmentDialogInjector.Builder {
        private AppComponent appComponent;
        private SwitchEquipmentDialog dialog;

        private ReportDialogComponentBuilderImpl() {
        }

        @Override
        public SwitchEquipmentDialogInjector.Builder switchEquipmentDialog(SwitchEquipmentDialog dialog) {
            return this.setDialog(dialog);
        }

        @Override
        public SwitchEquipmentDialogInjector.Builder appComponent(AppComponent appComponent) {
            return this.setAppComponent(appComponent);
        }

        @Override
        public SwitchEquipmentDialogInjector build() {
            // AppComponent is checked first; with neither value set, the message names
            // AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.dialog == null) {
                throw new IllegalStateException(SwitchEquipmentDialog.class.getCanonicalName() + " must be set");
            } else {
                return new ReportDialogComponentImpl(this);
            }
        }

        /**
         * Null fails here with NullPointerException, so build() finds null only when this setter
         * was skipped; repeated calls keep the last dialog.
         */
        public ReportDialogComponentImpl.ReportDialogComponentBuilderImpl setDialog(SwitchEquipmentDialog dialog) {
            this.dialog = Preconditions.checkNotNull(dialog);
            return this;
        }

        public ReportDialogComponentImpl.ReportDialogComponentBuilderImpl setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
