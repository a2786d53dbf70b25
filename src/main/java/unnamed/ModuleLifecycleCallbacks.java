/*
 * Feeds activity lifecycle events into Module. Resume and pause set module.resumed, and start,
 * resume, pause and destroy each call syncSensorsAndCapture, so shake listening and the capture
 * callback follow the foreground activity. The remaining callbacks only null-check their
 * arguments.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import exact.app.Module;

public final class ModuleLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final Module module;

    public ModuleLifecycleCallbacks(Module module) {
        this.module = module;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activity.getClass();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activity.getClass();
        // Releasing first clears module.activity, so the following sync treats any surviving
        // foreground activity as new and registers the callback on it.
        if (activity == module.activity) {
            module.releaseCaptureCallback();
        }
        module.syncSensorsAndCapture();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activity.getClass();
        module.resumed = false;
        module.syncSensorsAndCapture();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activity.getClass();
        module.resumed = true;
        module.syncSensorsAndCapture();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        activity.getClass();
        outState.getClass();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activity.getClass();
        module.syncSensorsAndCapture();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activity.getClass();
    }
}
