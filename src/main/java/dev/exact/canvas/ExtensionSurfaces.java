/*
 * Gives a SurfaceInput only for a name the native side reports, else null, including when the
 * native method cannot be linked.
 */
package dev.exact.canvas;

public final class ExtensionSurfaces {
  public final SurfaceInput input(String name) {
    try {
      if (!Native.surfaceHas(name)) {
        return null;
      }
      SurfaceInput input = new SurfaceInput(name);
      return input;
    } catch (UnsatisfiedLinkError e) {
      // The native library is not loaded.
      return null;
    }
  }
}
