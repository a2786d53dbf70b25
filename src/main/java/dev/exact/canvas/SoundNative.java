/*
 * Static JNI entry points into the exact_sound native library, which is loaded when the class
 * initializes, so first use fails if the library cannot be loaded. open returns a long handle that
 * the other calls take. resume takes the same paths, usage, content type and flags as open.
 */
package dev.exact.canvas;

public final class SoundNative {
    public static final SoundNative INSTANCE = new SoundNative();

    static {
        System.loadLibrary("exact_sound");
    }

    private SoundNative() {}

    public static final native void close(final long handle);

    public static final native double[] counts(final long handle);

    public static final native boolean op(final long handle, final int code, final long voice, final int mode, final double time, final float gain, final float pan, final float rate, final double length);

    public static final native long open(final String[] paths, final int usage, final int content, final boolean[] flags);

    public static final native void pause(final long handle);

    public static final native boolean resume(final long handle, final String[] paths, final int usage, final int content, final boolean[] flags);
}
