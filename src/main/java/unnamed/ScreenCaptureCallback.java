/*
 * Counts the screenshots the user takes of the feedback module's foreground activity (API 34).
 */
package unnamed;

import android.app.Activity;

import exact.app.Module;

public final class ScreenCaptureCallback implements Activity.ScreenCaptureCallback {
    public final Module module;

    public ScreenCaptureCallback(Module module) {
        this.module = module;
    }

    @Override
    public void onScreenCaptured() {
        module.shotCount++;
    }
}
