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
            Class<?> receiver = clazz;
            Method getter = receiver.getMethod("get", String.class);
            Method getProperty = getter;
            Object caller = null;
            String[] containers = new String[1];
            containers[0] = "ro.hardware.vulkan";
            // The receiver is null because get is static. The String array is passed as the
            // argument array, so its single element is the property key.
            Object result = getProperty.invoke(caller, (Object[]) containers);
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
