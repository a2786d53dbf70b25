/*
 * Holds a captured bitmap together with a Double `remaining` as one data-class value.
 */
package dev.exact.canvas

import android.graphics.Bitmap

data class CameraFrame(val bitmap: Bitmap, val remaining: Double)
