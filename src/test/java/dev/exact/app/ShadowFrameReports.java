package dev.exact.app;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dev.exact.canvas.Exact;

/**
 * What the frames, the pads and the system back hand to the engine: Exact's frame reports, pad
 * readings and back, written down as "kind id: detail" (back as "back kind id") where the stand-in
 * engine would drop them.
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

    @Implementation
    protected int back(int kind, int id) {
        reports.add("back " + kind + " " + id);
        return 0;
    }
}
