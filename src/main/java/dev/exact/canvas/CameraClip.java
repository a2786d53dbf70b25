/*
 * Supplies camera frames: sample maps a double argument to a CameraFrame.
 */
package dev.exact.canvas;

public interface CameraClip {
    CameraFrame sample(double d);
}
