/*
 * Implements EquipmentSwitchDialogInjector by filling an EquipmentSwitchDialog with seven services
 * read from an AppComponent through DialogFieldSetters. The nested builder takes the AppComponent
 * and the dialog, build() demands both, and the resulting component holds only the AppComponent.
 * Each inject call queries the getters again, so the dialog gets whatever the AppComponent returns
 * at that moment.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.DialogFieldSetters;
import com.solnonia.drivertraq.dialogs.EquipmentSwitchDialog;

import dagger.internal.Preconditions;

public final class ElderDialogComponentImpl implements EquipmentSwitchDialogInjector {
    /**
     * The only state kept after build(); injection reads every service from it.
     */
    private AppComponent appComponent;

    private ElderDialogComponentImpl(ElderDialogComponentImpl.ElderDialogComponentBuilderImpl builderImpl) {
        this.initialize(builderImpl);
    }

    /**
     * Returns the nested builder, typed as the Builder interface inherited from
     * EquipmentSwitchDialogInjector; the constructor is private, so this is how instances are
     * made.
     */
    public static Builder builder() {
        return new ElderDialogComponentImpl.ElderDialogComponentBuilderImpl();
    }

    private void initialize(ElderDialogComponentImpl.ElderDialogComponentBuilderImpl builderImpl) {
        this.appComponent = builderImpl.appComponent;
    }

    @Override
    public void inject(EquipmentSwitchDialog dialog) {
        // Drops the value injectDialog returns, which is the same object passed in.
        this.injectDialog(dialog);
    }

    /**
     * A null throws NullPointerException and leaves earlier setters applied.
     */
    private EquipmentSwitchDialog injectDialog(EquipmentSwitchDialog equipmentSwitchDialog) {
        // Setter order is asset manager, preferences, device utils, sync manager, daily log
        // manager, asset status sync, permission checker; each getter runs only after the previous
        // setter has finished.
        DialogFieldSetters.injectEquipmentManager(equipmentSwitchDialog, Preconditions.checkNotNull(this.appComponent.getAssetManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldSetters.injectPreferences(equipmentSwitchDialog, Preconditions.checkNotNull(this.appComponent.getPreferencesManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldSetters.injectEquipmentHelper(equipmentSwitchDialog, Preconditions.checkNotNull(this.appComponent.getDeviceUtils(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldSetters.injectSyncAdapter(equipmentSwitchDialog, Preconditions.checkNotNull(this.appComponent.getSyncManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldSetters.injectLogRepository(equipmentSwitchDialog, Preconditions.checkNotNull(this.appComponent.getDailyLogManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldSetters.injectVehicleSwitcher(equipmentSwitchDialog, Preconditions.checkNotNull(this.appComponent.getAssetStatusSync(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldSetters.injectPermissionChecker(equipmentSwitchDialog, Preconditions.checkNotNull(this.appComponent.getUserPermissionChecker(), "Cannot return null from a non-@Nullable component method"));
        return equipmentSwitchDialog;
    }

    private static final class ElderDialogComponentBuilderImpl implements Builder {
        private AppComponent appComponent;
        private EquipmentSwitchDialog dialog;

        private ElderDialogComponentBuilderImpl() {
        }

        @Override
        public Builder equipmentSwitchDialog(EquipmentSwitchDialog dialog) {
            return this.setDialog(dialog);
        }

        @Override
        public Builder appComponent(AppComponent appComponent) {
            return this.setAppComponent(appComponent);
        }

        @Override
        public EquipmentSwitchDialogInjector build() {
            // The AppComponent is tested first, so if both fields are empty the exception names
            // AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.dialog == null) {
                throw new IllegalStateException(EquipmentSwitchDialog.class.getCanonicalName() + " must be set");
            } else {
                return new ElderDialogComponentImpl(this);
            }
        }

        /**
         * Null is rejected here with NullPointerException, so build() sees null only when this
         * setter was never called; a second call overwrites the first.
         */
        public ElderDialogComponentImpl.ElderDialogComponentBuilderImpl setDialog(EquipmentSwitchDialog dialog) {
            this.dialog = Preconditions.checkNotNull(dialog);
            return this;
        }

        public ElderDialogComponentImpl.ElderDialogComponentBuilderImpl setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
