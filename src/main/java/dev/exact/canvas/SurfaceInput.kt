/*
 * Passes a surface's sensor readings, and the end of a stream, to native code, and calls
 * Exact.sensorFrame when the native call returns true.
 */
package dev.exact.canvas

/** Forwards sensor readings to a surface. */
class SurfaceInput (val surface: String) {

    /** Writes a sensor's reading to the surface. */
    fun sample (stream: String, values: DoubleArray, offset: Int = 0, time: Double) {
        write(stream, values, offset, time, mayEnd = false)
    }

    /** Says that a sensor has ended its readings. */
    fun end (stream: String, time: Double) {
        // An end carries no values and is the only write with mayEnd set.
        write(stream, DoubleArray(0), offset = 0, time = time, mayEnd = true)
    }

    private fun write (stream: String, values: DoubleArray, offset: Int, time: Double, mayEnd: Boolean) {
        val writes = Native.sensorInput(surface, stream, values, offset, time, mayEnd)
        if (writes) Exact.sensorFrame()
    }
}
