package dev.exact.app;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric builds activities on a context that is not tied to a display, so Context.getDisplay
 * throws there; as on a device, an activity's context answers the display it shows on.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowDisplayContext {
    @Implementation
    protected Display getDisplay() {
        return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
    }
}
