/*
 * Reports the default display's frame period in nanoseconds through tell: once at start through a
 * handler post, and again whenever display 0 changes. told holds the last reported value, so an
 * unchanged rate is not reported twice, and listener callbacks run on the given handler.
 */
package dev.exact.canvas;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;

import unnamed.DispatchRunnable;
import unnamed.ResultCallback;

public final class DisplayPeriod implements DisplayManager.DisplayListener {
    private final ResultCallback<Long, ?> tell;
    private final DisplayManager displays;
    private long told;
    private final Handler handler;

    public DisplayPeriod(Context context, Handler handler, ResultCallback<Long, ?> tell) {
        this.handler = handler;
        this.tell = tell;
        this.displays = context.getSystemService(DisplayManager.class);
        this.displays.registerDisplayListener(this, handler);
        handler.post(new DispatchRunnable(this, (byte) 14));
    }

    public static void checkPeriod(DisplayPeriod period) {
        period.check();
    }

    private final void check() {
        // A missing display, or a refresh rate of 0 or less, is ignored.
        Display display = this.displays.getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            float rate = display.getRefreshRate();
            if (rate > 0.0F) {
                // Frame period in nanoseconds.
                long period = Math.round(1.0E9 / rate);
                // At 60 Hz the period is round(1e9 / 60) = 16666667 ns; told starts at 0, so the
                // first valid rate is always reported.
                if (period != this.told) {
                    this.told = period;
                    this.tell.invoke(period);
                }
            }
        }
    }

    @Override
    public void onDisplayAdded(int id) {
    }

    @Override
    public void onDisplayRemoved(int id) {
    }

    @Override
    public void onDisplayChanged(int id) {
        if (id == Display.DEFAULT_DISPLAY) {
            this.check();
        }

    }
}
