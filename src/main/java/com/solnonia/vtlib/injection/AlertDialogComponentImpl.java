/*
 * Builds a per-dialog injector that fills a ConfirmOdometerDialog with app-wide services and with
 * an equipment presenter made just for this component. The builder collects the AppComponent and
 * the dialog, and build() rejects a missing one. The constructor then wires providers: the dialog
 * becomes the view, asset managers come from the AppComponent, and the presenter is built from
 * both. inject pulls seven services from the AppComponent, null-checking each, and sets the
 * presenter last; the presenter is created on first use and reused by this component instance
 * afterwards.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.ConfirmOdometerDialog;
import com.solnonia.drivertraq.dialogs.DialogFieldInjector;
import com.solnonia.drivertraq.equipment.dialog.EquipmentContract;
import com.solnonia.vtlib.module.EquipmentPresenterFactory;
import com.solnonia.vtlib.util.AssetManager;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AlertDialogComponentImpl implements AlertDialogComponent {
    /**
     * Source of every service injected here except the presenter; set once in initialize and never
     * replaced.
     */
    private AppComponent appComponent;
    /**
     * Memoized by DoubleCheck, so the first get() creates the presenter and later calls on this
     * component return that same object.
     */
    private Provider<EquipmentContract.EquipmentPresenter> presenterProvider;
    /**
     * Returns the exact dialog handed to the builder, so the presenter's view is that dialog,
     * whichever instance inject later receives.
     */
    private Provider<ConfirmOdometerDialog> dialogProvider;
    private Provider<EquipmentContract.EquipmentView> viewProvider;
    /**
     * Not memoized: each get() asks the AppComponent for its asset manager again.
     */
    private Provider<AssetManager> assetManagerProvider;

    private AlertDialogComponentImpl(AlertDialogComponentImpl.AlertDialogComponentBuilderImpl builderImpl) {
        this.initialize(builderImpl);
    }

    /**
     * Entry point; both the dialog and the AppComponent must be set on the returned builder before
     * build(), or build() throws IllegalStateException.
     */
    public static AlertDialogComponent.AlertDialogComponentBuilder builder() {
        return new AlertDialogComponentImpl.AlertDialogComponentBuilderImpl();
    }

    /**
     * Only wires providers; no AppComponent getter is called here, so a null service surfaces
     * later, during inject.
     */
    private void initialize(AlertDialogComponentImpl.AlertDialogComponentBuilderImpl builderImpl) {
        this.appComponent = builderImpl.appComponent;
        this.dialogProvider = InstanceFactory.create(builderImpl.dialog);
        // the dialog itself serves as the view
        this.viewProvider = DoubleCheck.provider((Provider) this.dialogProvider);
        this.assetManagerProvider = new AlertDialogComponentImpl.AssetManagerProvider(builderImpl.appComponent);
        // Wrapping the factory in DoubleCheck makes the presenter a single instance per component,
        // created on the first presenterProvider.get().
        this.presenterProvider = DoubleCheck.provider(EquipmentPresenterFactory.create(this.viewProvider, this.assetManagerProvider));
    }

    @Override
    public void inject(ConfirmOdometerDialog confirmOdometerDialog) {
        injectDialog(confirmOdometerDialog);
    }

    /**
     * Injection order is asset manager, preferences, device utils, sync manager, daily log
     * manager, asset status sync, permission checker, then the presenter. A null from any
     * AppComponent getter throws NullPointerException with the message shown, leaving the earlier
     * setters applied and the presenter unset.
     */
    private ConfirmOdometerDialog injectDialog(ConfirmOdometerDialog instance) {
        DialogFieldInjector.setAssetManager(instance, Preconditions.checkNotNull(this.appComponent.getAssetManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldInjector.setPreferences(instance, Preconditions.checkNotNull(this.appComponent.getPreferencesManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldInjector.setDeviceUtils(instance, Preconditions.checkNotNull(this.appComponent.getDeviceUtils(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldInjector.setSyncManager(instance, Preconditions.checkNotNull(this.appComponent.getSyncManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldInjector.setDailyLogStore(instance, Preconditions.checkNotNull(this.appComponent.getDailyLogManager(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldInjector.setAssetStatusSync(instance, Preconditions.checkNotNull(this.appComponent.getAssetStatusSync(), "Cannot return null from a non-@Nullable component method"));
        DialogFieldInjector.setUserPermissionChecker(instance, Preconditions.checkNotNull(this.appComponent.getUserPermissionChecker(), "Cannot return null from a non-@Nullable component method"));
        // The only dependency not read from the AppComponent directly; the first call builds it,
        // and later inject calls on the same component reuse it.
        DialogFieldInjector.setAssetUpdater(instance, this.presenterProvider.get());
        return instance;
    }

    private static final class AlertDialogComponentBuilderImpl implements AlertDialogComponent.AlertDialogComponentBuilder {
        private AppComponent appComponent;
        private ConfirmOdometerDialog dialog;

        private AlertDialogComponentBuilderImpl() {
        }

        @Override
        public AlertDialogComponent.AlertDialogComponentBuilder dialog(ConfirmOdometerDialog dialog) {
            return this.setDialog(dialog);
        }

        @Override
        public AlertDialogComponent.AlertDialogComponentBuilder appComponent(AppComponent appComponent) {
            return this.setAppComponent(appComponent);
        }

        @Override
        public AlertDialogComponent build() {
            // AppComponent is checked first, so when both are missing the message names
            // AppComponent. A null cannot get here through the setters, which throw
            // NullPointerException at once; these branches fire only when a setter was never
            // called.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.dialog == null) {
                throw new IllegalStateException(ConfirmOdometerDialog.class.getCanonicalName() + " must be set");
            } else {
                return new AlertDialogComponentImpl(this);
            }
        }

        /**
         * Replaces any dialog set earlier; the last value before build() wins.
         */
        public AlertDialogComponentImpl.AlertDialogComponentBuilderImpl setDialog(ConfirmOdometerDialog dialog) {
            this.dialog = Preconditions.checkNotNull(dialog);
            return this;
        }

        public AlertDialogComponentImpl.AlertDialogComponentBuilderImpl setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }

    /**
     * Adapts the AppComponent getter to a Provider so it can feed the presenter factory; the
     * result is null-checked on every get().
     */
    private static class AssetManagerProvider implements Provider {
        private final AppComponent appComponent;

        AssetManagerProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public AssetManager get() {
            return this.provideAssetManager();
        }

        public AssetManager provideAssetManager(){
            return Preconditions.checkNotNull(this.appComponent.getAssetManager(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
