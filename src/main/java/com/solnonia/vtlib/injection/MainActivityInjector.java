/*
 * Contract for filling a SplashScreenFragment; the builder takes only that fragment before
 * build(), with no AppComponent setter.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.hvat.main_activity.SplashScreenFragment;

public interface MainActivityInjector {
      void inject(SplashScreenFragment fragment);
      interface Builder {
            MainActivityInjector build();
            Builder splashScreenFragment(SplashScreenFragment splashScreenFragment);
      }
}
