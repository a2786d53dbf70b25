/*
 * Holds one of three callback shapes behind a single sealed type for dispatch.
 */
package dev.exact.canvas

import unnamed.Callback
import unnamed.ResultCallback

sealed class Call {
    class Heard(val callback: ResultCallback<ExactInput, Any?>) : Call()
    class Fired(val callback: Callback<Unit>) : Call()
    class Tick(val callback: ResultCallback<ExactFrame, Any?>) : Call()
}
