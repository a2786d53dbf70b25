package dev.exact.app;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric builds activities on a context that is not tied to a display, so Context.getDisplay
 * throws there; as on a device, an activity's context answers the display it shows on. It stands
 * in for Robolectric's own ContextImpl shadow, so it keeps that shadow's services (started
 * services are recorded, not sent to a system that isn't there).
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowDisplayContext extends ShadowContextImpl {
    @Implementation
    protected Display getDisplay() {
        return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
    }
}
