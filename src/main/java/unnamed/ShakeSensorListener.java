/*
 * Counts shakes for the feedback module from the accelerometer: a reading whose force passes the
 * threshold counts as a shake, unless it comes within the quiet time of the last counted one.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import exact.app.Module;

public final class ShakeSensorListener implements SensorEventListener {
    /** Force, in multiples of Earth's gravity, that a reading must pass to count as a shake. */
    public static final float THRESHOLD_G = 2.7f;

    /** Readings within this many milliseconds of the last counted shake belong to that shake. */
    public static final long QUIET_MS = 500L;

    public final Module module;

    public ShakeSensorListener(Module module) {
        this.module = module;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float[] values = event.values;
        if (values == null || values.length < 3) {
            return;
        }
        float gx = values[0] / SensorManager.GRAVITY_EARTH;
        float gy = values[1] / SensorManager.GRAVITY_EARTH;
        float gz = values[2] / SensorManager.GRAVITY_EARTH;
        double force = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (force <= THRESHOLD_G) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // No shake has been counted while lastShakeTime is 0.
        if (module.lastShakeTime != 0L && now - module.lastShakeTime < QUIET_MS) {
            return;
        }
        module.lastShakeTime = now;
        module.shakeCount++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
