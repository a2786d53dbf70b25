package dev.exact.app;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine for tests that run it on the main thread (owner=0) and need its answers: boot succeeds
 * as with the stand-in, and the field list and accessibility tree give what the test set. Every
 * other entry of Native gives its type's plainest value, as Robolectric does for a shadowed class.
 */
@Implements(className = "dev.exact.canvas.Native")
public class ShadowNative {
    static int[] fields;
    static int[] access = new int[0];

    @Implementation
    protected static boolean start(int width, int height, float scale, String files, String noBackup, boolean resume) {
        return true;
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
