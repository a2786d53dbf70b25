/*
 * Converts a native image identified by id into a Bitmap through up to three paths. When api28 is
 * set, it first wraps a HardwareBuffer supplied by Native. Next, it allocates its own
 * HardwareBuffer and asks Native to copy into it. Last, and as the only path when api28 is false,
 * it copies into a software ARGB_8888 bitmap.
 */
package dev.exact.canvas;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;

public final class PlayerKt {
    public static final Bitmap makePicture(int id, int width, int height, boolean api28) {
        if (api28) {
            HardwareBuffer buffer;
            try {
                buffer = Native.imageBuffer(id);
            } catch (UnsatisfiedLinkError err) {
                buffer = null;
            }
            if (buffer != null) {
                Bitmap wrapped = Bitmap.wrapHardwareBuffer(buffer, ColorSpace.get(ColorSpace.Named.SRGB));
                // The local buffer handle is closed whether or not wrapping succeeded, and
                // wrapHardwareBuffer may return null.
                buffer.close();
                if (wrapped != null) return wrapped;
            }
            HardwareBuffer allocation = HardwareBuffer.create(
                    width,
                    height,
                    HardwareBuffer.RGBA_8888,
                    1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_CPU_WRITE_OFTEN);
            boolean ok;
            try {
                // When the copy fails, or the native method is missing, ok stays false and the
                // allocated buffer is still closed below.
                ok = Native.copyImageToBuffer(id, allocation);
            } catch (UnsatisfiedLinkError err) {
                ok = false;
            }
            Bitmap copied = null;
            if (ok) {
                copied = Bitmap.wrapHardwareBuffer(allocation, ColorSpace.get(ColorSpace.Named.SRGB));
            }
            allocation.close();
            if (copied != null) return copied;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The software path has no failure check or link-error handling, so errors here propagate
        // to the caller.
        Native.copyImage(id, bitmap);
        // Starts uploading the bitmap for drawing ahead of first use.
        bitmap.prepareToDraw();
        return bitmap;
    }
}
