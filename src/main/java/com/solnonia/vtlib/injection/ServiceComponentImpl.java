/*
 * Implements DvirListInjector, injecting a SelectInspectionTypeFragment with four services read
 * from an AppComponent through DvirFormBinder. The builder takes the AppComponent and the
 * fragment, build() requires both, and the component afterwards holds only the AppComponent,
 * querying it on every inject.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dvir.DvirFormBinder;
import com.solnonia.drivertraq.dvir.SelectInspectionTypeFragment;

import dagger.internal.Preconditions;

public final class ServiceComponentImpl implements DvirListInjector {
    /**
     * The only state kept; every service injected comes from it.
     */
    private AppComponent appComponent;

    private ServiceComponentImpl(ServiceComponentImpl.ServiceComponentBuilderImpl builderImpl) {
        this.initialize(builderImpl);
    }

    /**
     * Hands out the private builder as a DvirListInjector.Builder; the constructor is private, so
     * this is how instances are made.
     */
    public static DvirListInjector.Builder builder() {
        return new ServiceComponentImpl.ServiceComponentBuilderImpl();
    }

    private void initialize(ServiceComponentImpl.ServiceComponentBuilderImpl builderImpl) {
        this.appComponent = builderImpl.appComponent;
    }

    @Override
    public void inject(SelectInspectionTypeFragment fragment) {
        // Returns nothing; the fragment is changed in place.
        injectDvir(fragment);
    }

    /**
     * A null from any getter throws NullPointerException and leaves earlier setters applied.
     */
    private SelectInspectionTypeFragment injectDvir(SelectInspectionTypeFragment inspectionTypeFragment) {
        // Order is content resolver, DVIR manager, asset manager, sync manager; each getter is
        // called only after the previous setter has run.
        DvirFormBinder.setContentResolver(inspectionTypeFragment, Preconditions.checkNotNull(this.appComponent.getContentResolver(), "Cannot return null from a non-@Nullable component method"));
        DvirFormBinder.setDvirManager(inspectionTypeFragment, Preconditions.checkNotNull(this.appComponent.getDvirManager(), "Cannot return null from a non-@Nullable component method"));
        DvirFormBinder.setAssetManager(inspectionTypeFragment, Preconditions.checkNotNull(this.appComponent.getAssetManager(), "Cannot return null from a non-@Nullable component method"));
        DvirFormBinder.setSyncAdapter(inspectionTypeFragment, Preconditions.checkNotNull(this.appComponent.getSyncManager(), "Cannot return null from a non-@Nullable component method"));
        return inspectionTypeFragment;
    }

    private static final class ServiceComponentBuilderImpl implements DvirListInjector.Builder {
        private AppComponent appComponent;
        private SelectInspectionTypeFragment fragment;

        private ServiceComponentBuilderImpl() {
        }

        @Override
        public DvirListInjector.Builder selectInspectionTypeFragment(SelectInspectionTypeFragment fragment) {
            return this.setFragment(fragment);
        }

        @Override
        public DvirListInjector.Builder appComponent(AppComponent appComponent) {
            return this.setAppComponent(appComponent);
        }

        @Override
        public DvirListInjector build() {
            // AppComponent is tested before the fragment, so if neither was set the message names
            // AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.fragment == null) {
                throw new IllegalStateException(SelectInspectionTypeFragment.class.getCanonicalName() + " must be set");
            } else {
                return new ServiceComponentImpl(this);
            }
        }

        /**
         * Throws NullPointerException at once for null, so build() sees null only when this was
         * never called; a repeat call replaces the earlier fragment.
         */
        public ServiceComponentImpl.ServiceComponentBuilderImpl setFragment(SelectInspectionTypeFragment fragment) {
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        public ServiceComponentImpl.ServiceComponentBuilderImpl setAppComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
