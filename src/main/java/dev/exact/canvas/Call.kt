/*
 * Holds one of three callback shapes behind a single sealed type for dispatch.
 */
package dev.exact.canvas

import unnamed.Callback
import unnamed.ResultCallback

sealed class Call {
    class Heard(val f: ResultCallback<ExactInput, Any?>) : Call()
    class Fired(val f: Callback<Unit>) : Call()
    class Tick(val f: ResultCallback<ExactFrame, Any?>) : Call()
}
