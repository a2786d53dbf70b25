package dev.exact.app;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine for tests that run it on the main thread (owner=0) and need its answers: boot succeeds
 * as with the stand-in, the hit test, field list and accessibility tree give what the test set,
 * and hit tests and field input kinds are written down as "under x,y" and "input id kind". Every
 * other entry of Native gives its type's plainest value, as Robolectric does for a shadowed class.
 */
@Implements(className = "dev.exact.canvas.Native")
public class ShadowNative {
    static final List<String> heard = new ArrayList<>();
    static int[] hit = new int[0];
    static int[] fields;
    static int[] access = new int[0];

    @Implementation
    protected static boolean start(int width, int height, float scale, String files, String noBackup, boolean resume) {
        return true;
    }

    @Implementation
    protected static int[] under(float x, float y) {
        heard.add("under " + x + "," + y);
        return hit;
    }

    @Implementation
    protected static void fieldInput(int id, int revision, int kind) {
        heard.add("input " + id + " " + kind);
    }

    @Implementation
    protected static int[] fields() {
        return fields;
    }

    @Implementation
    protected static int[] access(boolean whole) {
        return access;
    }
}
