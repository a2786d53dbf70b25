/*
 * Backs a feedback module with two synchronous operations in call and one asynchronous operation
 * in later. The device operation returns the OS release and the manufacturer plus model. The
 * events operation posts the requested shake and screenshot flags to the main thread and returns
 * the current counters. later captures the window into a bitmap on the main thread. The desired
 * state sits in shakeEnabled and captureEnabled, and syncSensorsAndCapture, driven by
 * ModuleLifecycleCallbacks, turns it into a registered accelerometer listener and a screen capture
 * callback; destroy tears both down.
 */
package exact.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import dev.exact.canvas.ExactModule;
import dev.exact.canvas.ExactReply;

import org.json.JSONObject;

import unnamed.DispatchRunnable;
import unnamed.Equality;
import unnamed.EventsRunnable;
import unnamed.IllegalRangeThrower;
import unnamed.ModuleLifecycleCallbacks;
import unnamed.NotFoundCallback;
import unnamed.PixelCopyCallback;
import unnamed.ScreenCaptureCallback;
import unnamed.ShakeSensorListener;

/**
 * Feedback module: reports the device, counts shakes and screenshots, and captures the screen.
 */
public final class Module extends ExactModule {

    /**
     * Handler on the main looper. It moves capture requests and event updates onto the main thread
     * and delivers PixelCopy results there.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One listener instance is kept, so the object passed to registerListener is the same one
     * later passed to unregisterListener.
     */
    public final ShakeSensorListener shakeListener = new ShakeSensorListener(this);

    /** How many shakes have been seen. */
    public volatile int shakeCount;

    /** How many screenshots have been seen. */
    public volatile int shotCount;

    public long lastShakeTime;

    /**
     * The desired state; syncSensorsAndCapture applies it.
     */
    public boolean shakeEnabled;

    /**
     * Desired screen-capture state. When it is false, syncSensorsAndCapture releases any
     * registered callback, but only on API 34 and later.
     */
    public boolean captureEnabled;

    /**
     * A single instance lets destroy unregister exactly the object that was registered with the
     * Application.
     */
    public final ModuleLifecycleCallbacks lifecycleCallbacks = new ModuleLifecycleCallbacks(this);

    /**
     * destroy unregisters the lifecycle callbacks only when this is set, and then clears it.
     */
    public boolean lifecycleRegistered;

    /** Whether an activity is resumed. */
    public boolean resumed;

    /**
     * Manager the shake listener is registered with, or null when it is not registered. A non-null
     * value is what stops syncSensorsAndCapture from registering a second time.
     */
    public SensorManager sensorManager;

    /**
     * Compared with the current foreground activity to detect a change that needs the capture
     * callback moved.
     */
    public Activity activity;

    /**
     * The registered screen capture callback; activity is the one it is registered on.
     */
    public ScreenCaptureCallback captureCallback;

    /**
     * Only the capture operation is accepted here; any other op, or a missing one, fails the reply
     * at once.
     */
    @Override
    public void later(JSONObject args, ExactReply reply) {
        String op = args.optString("op");
        if (!Equality.areEqual(op, "capture")) {
            reply.fail("Feedback.later answers capture");
            return;
        }
        // The capture runs on the main thread; calls from other threads are posted to it.
        if (Equality.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            captureScreenshot(reply);
        } else {
            // Off the main thread, the reply is carried in a DispatchRunnable posted to
            // mainHandler, so this method returns before the capture starts.
            mainHandler.post(new DispatchRunnable(this, reply, (byte) 18));
        }
    }

    /**
     * Any exception, including a JSONException from put, is rethrown unchanged through sneakyThrow
     * instead of being wrapped.
     */
    @Override
    public JSONObject call(JSONObject operation) {
        try {
            String op = operation.optString("op");

            if (Equality.areEqual(op, "device")) {
                // RELEASE may be null; it is reported as empty then.
                String osVersion = Build.VERSION.RELEASE;
                if (osVersion == null) {
                    osVersion = "";
                }

                // deviceModel joins the two fields with one space, so manufacturer "M" and model
                // "X1" give "M X1".
                return new JSONObject()
                    .put("osVersion", osVersion)
                    .put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
            }

            if (Equality.areEqual(op, "events")) {
                // Shake and screenshot events stay off for an agent.
                boolean shake = operation.optBoolean("shake") && !getContext().getAgent();
                boolean screenshot = operation.optBoolean("screenshot") && !getContext().getAgent();

                // The flags take effect later on the main thread, so the counters returned below
                // are the values at the time of this call.
                mainHandler.post(new EventsRunnable(this, shake, screenshot));

                // capture is reported as true unconditionally.
                return new JSONObject()
                    .put("shakes", shakeCount)
                    .put("shots", shotCount)
                    .put("capture", true);
            }

            // Any other op goes to IllegalRangeThrower.reject with this message.
            IllegalRangeThrower.reject("Feedback answers device, events and capture");
            return null;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Undoes, in order, the lifecycle registration, the shake listener and the capture callback.
     * The flag and field are cleared even when nothing could be unregistered.
     */
    @Override
    public void destroy() {
        if (lifecycleRegistered) {
            Context application = getContext().getApplication();
            // getApplication() is typed as a Context, and only an Application can unregister
            // lifecycle callbacks, so any other context is skipped.
            Application realApp = application instanceof Application ? (Application) application : null;
            if (realApp != null) {
                realApp.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
        lifecycleRegistered = false;

        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        sensorManager = null;
        releaseCaptureCallback();
    }

    /**
     * Applies the desired shake and capture state to the current foreground activity.
     * Called whenever the desired state or the foreground changes.
     */
    public final void syncSensorsAndCapture() {
        SensorManager manager;
        boolean shake;
        try {
            // If reading the service or the flag throws, the method returns and leaves every
            // registration unchanged.
            manager = getContext().getApplication().getSystemService(SensorManager.class);
            shake = shakeEnabled;
        } catch (Throwable error) {
            return;
        }

        try {
            Activity foreground = null;
            // Registers only when shake is wanted, an activity is resumed and nothing is
            // registered yet. The manager is recorded only if an accelerometer exists, so a device
            // without one stays unregistered and tries again on every sync.
            if (shake && resumed && sensorManager == null && manager != null) {
                Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (sensor != null) {
                    manager.registerListener(shakeListener, sensor, SensorManager.SENSOR_DELAY_UI);
                    sensorManager = manager;
                }
            } else if (!shake || !resumed) {
                SensorManager current = sensorManager;
                if (current != null) {
                    current.unregisterListener(shakeListener);
                    sensorManager = null;
                }
            }

            // Screen capture callbacks need API level 34; below that, only the shake part applies.
            if (Build.VERSION.SDK_INT >= 34) {
                // A destroyed activity counts as having no foreground.
                Activity activity = getContext().getActivity();
                if (activity != null && !activity.isDestroyed()) {
                    foreground = activity;
                }

                boolean capture = captureEnabled;
                // Registers only when the foreground activity changes; if the same activity
                // already holds the callback, nothing happens. For example, if A holds it and B
                // comes to the front, A's callback is released, B's is registered, and activity
                // becomes B.
                if (capture && (foreground != null) && (foreground != this.activity)) {
                    // Release the callback of a previous activity before registering a new one.
                    releaseCaptureCallback();

                    ScreenCaptureCallback callback = new ScreenCaptureCallback(this);
                    foreground.registerScreenCaptureCallback(foreground.getMainExecutor(), callback);

                    this.activity = foreground;
                    this.captureCallback = callback;
                    // The early return skips the capture-off check below for this call.
                    return;
                }
                // Turning capture off releases the callback even when there is no foreground
                // activity.
                if (!capture) {
                    releaseCaptureCallback();
                }
            }
        } catch (Throwable error) {
        }
    }

    /**
     * Copies the activity's window into a bitmap with PixelCopy. When there is nothing to
     * copy, the fallback action runs instead.
     */
    public final void captureScreenshot(ExactReply reply) {
        // done is built from the reply and is invoked on every path that cannot start a copy,
        // including any thrown failure.
        NotFoundCallback done = new NotFoundCallback(reply, (byte) 0);
        try {
            Activity activity = getContext().getActivity();

            // No capture is made for an agent context or when there is no activity.
            if (getContext().getAgent() || (activity == null)) {
                done.invoke();
            } else {
                Window window = activity.getWindow();
                if (window == null) {
                    done.invoke();
                } else {
                    View view = window.getDecorView();
                    int width = view.getWidth();
                    int height = view.getHeight();
                    // A decor view that has not been laid out yet has zero size, and createBitmap
                    // rejects zero dimensions, so the fallback runs instead.
                    if ((width <= 0) || (height <= 0)) {
                        done.invoke();
                    } else {
                        // ARGB_8888 uses four bytes per pixel, so a 1080 by 2400 window needs
                        // about 10.4 MB.
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            // The callback receives done, this module, the bitmap and the reply,
                            // and its result is delivered through mainHandler on the main thread.
                            PixelCopy.request(
                                window,
                                bitmap,
                                new PixelCopyCallback(done, this, bitmap, reply),
                                mainHandler
                            );
                    }
                }
            }
        } catch (Throwable error) {
            // Catching Throwable also covers OutOfMemoryError from createBitmap.
            done.invoke();
        }
    }

    /**
     * Unregister whichever capture callback is registered, and detach from it. Called
     * when capture is turned off, when the activity changes or is destroyed, and on destroy.
     */
    public final void releaseCaptureCallback() {
        // Unregistering needs API 34; on older levels only the fields below are cleared.
        if (Build.VERSION.SDK_INT >= 34) {
            Activity activity = this.activity;
            ScreenCaptureCallback callback = captureCallback;

            if ((activity != null) && (callback != null)) {
                try { 
                    // Exceptions from unregistering are ignored, so the fields are still cleared
                    // afterwards.
                    activity.unregisterScreenCaptureCallback(callback);
                } catch (Exception err) {} 
            }
        }
        
        // Clearing both fields in every case lets the next sync treat any foreground activity as
        // new and register again.
        this.activity = null;
        this.captureCallback = null;
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(error).
        throw (T) thrown;
    }
}
