/*
 * Exposes two process-wide static flags, set once when the class initializes. on becomes true only
 * when the ro.hardware.vulkan system property reads exactly "powervr", and mesh is always true.
 * INSTANCE is the sole instance, since the constructor is private.
 */
package dev.exact.canvas;

import java.lang.reflect.Method;

import unnamed.Equality;

public final class Polylines {
    public static final Polylines INSTANCE = new Polylines();
    public static boolean on;
    public static boolean mesh;

    static {
        // Detects a PowerVR Vulkan driver through the hidden SystemProperties API.
        boolean isPowerVr = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getter = clazz.getMethod("get", String.class);
            // The receiver is null because get is static.
            Object result = getter.invoke(null, "ro.hardware.vulkan");
            isPowerVr = Equality.areEqual(result, "powervr");
        } catch (Exception err) {
            // Any reflection failure, such as the API being unavailable, leaves on false.
            isPowerVr = false;
        }
        on = isPowerVr;
        mesh = true;
    }

    private Polylines() {
    }
}
