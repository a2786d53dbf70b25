/*
 * Handles the platform splash screen's exit-animation event by passing the SplashScreenView
 * straight to ExactActivity.Splash.removeSplash.
 */
package dev.exact.canvas;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    @Override
    public final void onSplashScreenExit(final SplashScreenView view) {
        ExactActivity.Splash.removeSplash(view);
    }
}
