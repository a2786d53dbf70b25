package dev.exact.app;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dev.exact.canvas.Exact;

/**
 * What the frames and the pads hand to the engine: Exact's frame reports and pad readings, written
 * down as "kind id: detail" where the stand-in engine would drop them.
 */
@Implements(Exact.class)
public class ShadowFrameReports {
    static final List<String> reports = new ArrayList<>();

    @Implementation
    protected void frameLoaded(int module, int frame, int kind, long handle) {
        reports.add("loaded " + module);
    }

    @Implementation
    protected void frameMessage(int module, int frame, int kind, long handle, String message) {
        reports.add("message " + module + ": " + message);
    }

    @Implementation
    protected void frameEvent(int module, int frame, int kind, long handle, String name, String data) {
        reports.add(name + " " + module + ": " + data);
    }

    @Implementation
    protected void pad(int index, boolean connected, float[] axes, long time) {
        reports.add("pad " + index + ": " + (connected ? "connected" : "disconnected"));
    }
}
