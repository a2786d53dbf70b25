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
            Bitmap bitmap = null;
            HardwareBuffer buffer = null;
            try {
                buffer = Native.imageBuffer(id);
            } catch (UnsatisfiedLinkError err) {
                buffer = null;
            }
            if (buffer != null) {
                ColorSpace resolve = null;
                ColorSpace.Named source = ColorSpace.Named.SRGB;
                resolve = ColorSpace.get(source);
                Bitmap hardwareBitmap = Bitmap.wrapHardwareBuffer(buffer, resolve);
                // The local buffer handle is closed whether or not wrapping succeeded, and
                // wrapHardwareBuffer may return null.
                buffer.close();
                bitmap = hardwareBitmap;
                Bitmap wrapped = bitmap;
                if (wrapped != null) return wrapped;
            }
            HardwareBuffer allocation = HardwareBuffer.create(
                    width,
                    height,
                    1,
                    1,
                    304L);
            allocation.getClass();
            HardwareBuffer outcome = allocation;
            boolean ok = false;
            try {
                // When the copy fails, or the native method is missing, ok stays false and the
                // allocated buffer is still closed below.
                ok = Native.copyImageToBuffer(id, outcome);
            } catch (UnsatisfiedLinkError err) {
                ok = false;
            }
            Bitmap native2 = null;
            if (ok) {
                ColorSpace resolve2 = null;
                ColorSpace.Named bridge = ColorSpace.Named.SRGB;
                resolve2 = ColorSpace.get(bridge);
                native2 = Bitmap.wrapHardwareBuffer(outcome, resolve2);
            }
            outcome.close();
            Bitmap copied = native2;
            if (copied != null) return copied;
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap allocation2 = Bitmap.createBitmap(width, height, config);
        allocation2.getClass();
        Bitmap bitmap = allocation2;
        // The software path has no failure check or link-error handling, so errors here propagate
        // to the caller.
        Native.copyImage(id, bitmap);
        // Starts uploading the bitmap for drawing ahead of first use.
        bitmap.prepareToDraw();
        return bitmap;
    }
}
