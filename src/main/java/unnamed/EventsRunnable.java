/*
 * Applies the feedback module's requested shake and screenshot switches on the main thread. The
 * first run registers the module's lifecycle callbacks with the Application and seeds whether an
 * activity is resumed, since the callbacks only report the next change; then the module syncs its
 * listeners with the new state.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import dev.exact.canvas.Extensions;

import exact.app.Module;

public final class EventsRunnable implements Runnable {
    public final Module module;
    public final boolean shake;
    public final boolean screenshot;

    public EventsRunnable(Module module, boolean shake, boolean screenshot) {
        this.module = module;
        this.shake = shake;
        this.screenshot = screenshot;
    }

    @Override
    public void run() {
        module.shakeEnabled = shake;
        module.captureEnabled = screenshot;
        if (!module.lifecycleRegistered) {
            Context application = module.getContext().getApplication();
            if (application instanceof Application) {
                ((Application) application).registerActivityLifecycleCallbacks(module.lifecycleCallbacks);
                module.lifecycleRegistered = true;
                module.resumed = Extensions.INSTANCE.getResumedNow();
            }
        }
        module.syncSensorsAndCapture();
    }
}
