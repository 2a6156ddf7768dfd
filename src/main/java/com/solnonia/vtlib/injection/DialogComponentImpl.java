/*
 * Injects an ExceptionDialogFragment with four services taken from an AppComponent. The builder
 * collects the AppComponent and the fragment, build() refuses to run until both are set, and the
 * component keeps only the AppComponent. Each inject call reads the four services from the
 * AppComponent again and null-checks them in order.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.ExceptionDialogFragment;
import com.solnonia.drivertraq.dialogs.ExceptionDialogInjector;

import dagger.internal.Preconditions;

public final class DialogComponentImpl implements DialogComponent {

    /**
     * Set once from the builder; every dependency this component injects is read from it at inject
     * time.
     */
    private AppComponent appComponent;

    private DialogComponentImpl(DialogComponentBuilderImpl builderImpl) {
        this.initialize(builderImpl);
    }

    public static DialogComponent.DialogComponentBuilder builder() {
        return new DialogComponentBuilderImpl();
    }

    private void initialize(final DialogComponentBuilderImpl builderImpl) {
        this.appComponent = builderImpl.appComponent;
    }

    @Override
    public void inject(ExceptionDialogFragment dialog) {
        this.injectDialog(dialog);
    }

    /**
     * Order is preferences, driver daily cache, daily log manager, sync manager. A null from any
     * getter throws NullPointerException with the given message after the earlier setters have
     * already run, so the fragment can be left partly injected.
     */
    private ExceptionDialogFragment injectDialog(ExceptionDialogFragment instance) {
        ExceptionDialogInjector.setDevicePrefs(instance, Preconditions.checkNotNull(this.appComponent.getPreferencesManager(), "Cannot return null from a non-@Nullable component method"));
        ExceptionDialogInjector.setDriverDailyDbHelper(instance, Preconditions.checkNotNull(this.appComponent.getDriverDailyCache(), "Cannot return null from a non-@Nullable component method"));
        ExceptionDialogInjector.setDriverDailyUtil(instance, Preconditions.checkNotNull(this.appComponent.getDailyLogManager(), "Cannot return null from a non-@Nullable component method"));
        ExceptionDialogInjector.setSyncHelper(instance, Preconditions.checkNotNull(this.appComponent.getSyncManager(), "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    private static final class DialogComponentBuilderImpl implements DialogComponent.DialogComponentBuilder {
        private AppComponent appComponent;
        private ExceptionDialogFragment dialog;

        private DialogComponentBuilderImpl() {
        }

        @Override
        public DialogComponent.DialogComponentBuilder dialog(ExceptionDialogFragment dialog) {
            return this.setDialog(dialog);
        }

        @Override
        public DialogComponent.DialogComponentBuilder appComponent(AppComponent appComponent) {
            return this.setAppComponent(appComponent);
        }

        @Override
        public DialogComponent build() {
            // AppComponent is checked before the fragment, so with neither set the error names
            // AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.dialog == null) {
                throw new IllegalStateException(ExceptionDialogFragment.class.getCanonicalName() + " must be set");
            } else {
                return new DialogComponentImpl(this);
            }
        }

        /**
         * checkNotNull throws NullPointerException right away, so a null fragment never reaches
         * build(); a second call replaces the first.
         */
        public DialogComponentBuilderImpl setDialog(ExceptionDialogFragment dialog) {
            this.dialog = Preconditions.checkNotNull(dialog);
            return this;
        }

        public DialogComponentBuilderImpl setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
