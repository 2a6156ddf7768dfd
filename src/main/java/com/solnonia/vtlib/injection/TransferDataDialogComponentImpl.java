/*
 * Implements TransferDataDialogInjector by filling a TransferDataDialog through
 * TransferDataDialog_MembersInjector with services read from an AppComponent. The builder takes
 * the AppComponent and the dialog, build() requires both, and the component keeps only the
 * AppComponent. Each inject call reads every service again, so the dialog receives whatever the
 * getters return at that moment.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog;
import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog_MembersInjector;

import dagger.internal.Preconditions;

public final class TransferDataDialogComponentImpl implements TransferDataDialogInjector {
    /**
     * Set once from the builder; every injected service is read from it.
     */
    private AppComponent appComponent;

    private TransferDataDialogComponentImpl(TransferDataDialogComponentImpl.TransferDataDialogComponentBuilderImpl builderImpl) {
        this.initialize(builderImpl);
    }

    /**
     * Returns the builder, typed as the Builder interface this class inherits from
     * TransferDataDialogInjector; the constructor is private, so this is the only way in.
     */
    public static Builder builder() {
        return new TransferDataDialogComponentImpl.TransferDataDialogComponentBuilderImpl();
    }

    private void initialize(TransferDataDialogComponentImpl.TransferDataDialogComponentBuilderImpl builderImpl) {
        this.appComponent = builderImpl.appComponent;
    }

    @Override
    public void inject(TransferDataDialog dialog) {
        // The returned dialog is the same object, so dropping it loses nothing.
        injectDialog(dialog);
    }

    /**
     * Nine dependencies are null-checked in this order. A null throws NullPointerException and
     * leaves earlier injections applied. authenticationUtil supplies
     * AccountHelper.
     */
    private TransferDataDialog injectDialog(TransferDataDialog transferDataDialog) {
        TransferDataDialog_MembersInjector.injectAccountGeneral(transferDataDialog, Preconditions.checkNotNull(this.appComponent.authenticationUtil(), "Cannot return null from a non-@Nullable component method"));
        // Setter and getter names do not always match: getDeviceUtils feeds injectAppUtils,
        // getUserProvider feeds injectUserDbHelper, and getUserPermissionChecker feeds
        // injectUserUtils, so when changing a dependency, follow each pair by line rather than by
        // name.
        TransferDataDialog_MembersInjector.injectAppUtils(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getDeviceUtils(), "Cannot return null from a non-@Nullable component method"));
        TransferDataDialog_MembersInjector.injectAssetDbHelper(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getAssetDbHelper(), "Cannot return null from a non-@Nullable component method"));
        // getPreferencesManager supplies what the setter calls device prefs; the same getter
        // serves every dialog component in this package that injects preferences.
        TransferDataDialog_MembersInjector.injectDevicePrefs(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getPreferencesManager(), "Cannot return null from a non-@Nullable component method"));
        TransferDataDialog_MembersInjector.injectDriverHistoryDbHelper(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getDriverHistoryDao(), "Cannot return null from a non-@Nullable component method"));
        TransferDataDialog_MembersInjector.injectFmcsaApiRequest(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getFmcsaClient(), "Cannot return null from a non-@Nullable component method"));
        TransferDataDialog_MembersInjector.injectNetworkUtils(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getNetworkUtils(), "Cannot return null from a non-@Nullable component method"));
        TransferDataDialog_MembersInjector.injectUserDbHelper(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getUserProvider(), "Cannot return null from a non-@Nullable component method"));
        TransferDataDialog_MembersInjector.injectUserUtils(transferDataDialog, Preconditions.checkNotNull(this.appComponent.getUserPermissionChecker(), "Cannot return null from a non-@Nullable component method"));
        return transferDataDialog;
    }

    private static final class TransferDataDialogComponentBuilderImpl implements Builder {
        private AppComponent appComponent;
        private TransferDataDialog dialog;

        private TransferDataDialogComponentBuilderImpl() {
        }

        @Override
        public Builder transferDataDialog(TransferDataDialog dialog) {
            return this.setDialog(dialog);
        }

        @Override
        public Builder appComponent(AppComponent appComponent) {
            return this.setAppComponent(appComponent);
        }

        @Override
        public TransferDataDialogInjector build() {
            // AppComponent is checked first, so with both unset the message names AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.dialog == null) {
                throw new IllegalStateException(TransferDataDialog.class.getCanonicalName() + " must be set");
            } else {
                return new TransferDataDialogComponentImpl(this);
            }
        }

        /**
         * Null fails here with NullPointerException, so build() meets null only when the setter
         * was never called; a repeat call keeps the latest dialog.
         */
        public TransferDataDialogComponentImpl.TransferDataDialogComponentBuilderImpl setDialog(TransferDataDialog dialog) {
            this.dialog = Preconditions.checkNotNull(dialog);
            return this;
        }

        /**
         * Same null rule as setDialog; the AppComponent given last before build() is the one the
         * component keeps.
         */
        public TransferDataDialogComponentImpl.TransferDataDialogComponentBuilderImpl setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
