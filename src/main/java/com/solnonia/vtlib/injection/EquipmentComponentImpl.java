/*
 * Builds an injector for a NewEquipmentDialog that combines AppComponent services with an
 * equipment presenter made for this component. The builder gathers the AppComponent and the
 * dialog, and build() refuses to run without either. initialize then links the dialog, acting as
 * the view, and an asset-manager provider into a memoized presenter. inject sets preferences, the
 * API client, the presenter and the sync manager in that order, null-checking each service read
 * from the AppComponent.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.equipment.dialog.EquipmentContract;
import com.solnonia.drivertraq.equipment.dialog.NewEquipmentDialog;
import com.solnonia.drivertraq.equipment.dialog.NewEquipmentDialogInjector;
import com.solnonia.vtlib.injection.module.NewEquipmentPresenterFactory;
import com.solnonia.vtlib.util.AssetManager;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class EquipmentComponentImpl implements EquipmentComponent {
    private AppComponent appComponent;
    /**
     * DoubleCheck keeps one presenter per component instance, made on the first get() and returned
     * by every later one.
     */
    private Provider<EquipmentContract.EquipmentPresenter> presenterProvider;
    /**
     * Always yields the dialog given to the builder, so the presenter is tied to that dialog even
     * if inject receives another instance.
     */
    private Provider<NewEquipmentDialog> dialogProvider;
    private Provider<EquipmentContract.EquipmentView> viewProvider;
    /**
     * Plain provider without caching; every get() calls getAssetManager on the AppComponent and
     * null-checks the result.
     */
    private Provider<AssetManager> assetManagerProvider;

    private EquipmentComponentImpl(EquipmentComponentImpl.EquipmentComponentBuilderImpl builderImpl) {
        this.initialize(builderImpl);
    }

    public static EquipmentComponent.EquipmentComponentBuilder builder() {
        return new EquipmentComponentImpl.EquipmentComponentBuilderImpl();
    }

    /**
     * No AppComponent getter is called here; lookups happen later, when the providers are asked or
     * inject runs.
     */
    private void initialize(EquipmentComponentImpl.EquipmentComponentBuilderImpl builderImpl) {
        this.appComponent = builderImpl.appComponent;
        this.dialogProvider = InstanceFactory.create(builderImpl.dialog);
        // the dialog itself serves as the view
        this.viewProvider = DoubleCheck.provider((Provider) this.dialogProvider);
        this.assetManagerProvider = new EquipmentComponentImpl.AssetManagerProvider(builderImpl.appComponent);
        this.presenterProvider = DoubleCheck.provider(NewEquipmentPresenterFactory.create(this.viewProvider, this.assetManagerProvider));
    }

    @Override
    public void inject(NewEquipmentDialog newEquipmentDialog) {
        injectEquipment(newEquipmentDialog);
    }

    /**
     * A null from a getter throws NullPointerException with the shown message; setters before it
     * stay applied, and the rest, possibly including the presenter, are skipped.
     */
    private NewEquipmentDialog injectEquipment(NewEquipmentDialog instance) {
        NewEquipmentDialogInjector.setPreferences(instance, Preconditions.checkNotNull(this.appComponent.getPreferencesManager(), "Cannot return null from a non-@Nullable component method"));
        NewEquipmentDialogInjector.setApiService(instance, Preconditions.checkNotNull(this.appComponent.getApiClient(), "Cannot return null from a non-@Nullable component method"));
        // Third in order, so the presenter is reached only if preferences and the API client were
        // both non-null.
        NewEquipmentDialogInjector.setPresenter(instance, this.presenterProvider.get());
        NewEquipmentDialogInjector.setSyncAdapter(instance, Preconditions.checkNotNull(this.appComponent.getSyncManager(), "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private static final class EquipmentComponentBuilderImpl implements EquipmentComponent.EquipmentComponentBuilder {
        private AppComponent appComponent;
        private NewEquipmentDialog dialog;

        private EquipmentComponentBuilderImpl() {
        }

        @Override
        public EquipmentComponent.EquipmentComponentBuilder equipment(NewEquipmentDialog dialog) {
            return this.setEquipment(dialog);
        }

        @Override
        public EquipmentComponent.EquipmentComponentBuilder appComponent(AppComponent appComponent) {
            return this.setAppComponent(appComponent);
        }

        @Override
        public EquipmentComponent build() {
            // The AppComponent check comes before the dialog check, so with both missing the
            // message names AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.dialog == null) {
                throw new IllegalStateException(NewEquipmentDialog.class.getCanonicalName() + " must be set");
            } else {
                return new EquipmentComponentImpl(this);
            }
        }

        /**
         * Rejects null at once with NullPointerException; calling it again replaces the earlier
         * dialog.
         */
        public EquipmentComponentImpl.EquipmentComponentBuilderImpl setEquipment(NewEquipmentDialog dialog) {
            this.dialog = Preconditions.checkNotNull(dialog);
            return this;
        }

        public EquipmentComponentImpl.EquipmentComponentBuilderImpl setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
    /**
     * Turns the AppComponent getter into a Provider that NewEquipmentPresenterFactory can take.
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
