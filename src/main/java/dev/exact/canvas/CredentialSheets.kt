/*
 * Serialises the credential sheets of the sign-in and passkey extensions: one request is on screen
 * at a time, the rest wait in order. A request is launched only while the front activity is
 * resumed; a passive (or conditional) request on screen gives way to an interactive one, which
 * aborts it through the abort it was filed with. finish ends a request's turn, runs what the
 * extension gave it and moves the queue on. Once endSession has run, the session is over: every
 * request still filed is aborted and new ones are aborted as they come.
 */
package dev.exact.canvas

import android.app.Activity
import android.os.CancellationSignal

class CredentialSheets {
    private class Sheet(
        val signal: CancellationSignal,
        val activity: Activity,
        val passive: Boolean,
        val abort: () -> Unit,
        val launch: (Boolean) -> Unit,
    )

    // Requests in arrival order; the one on screen stays here until it finishes.
    private val sheets = ArrayList<Sheet>()

    // The request whose sheet is on screen, or null.
    private var showing: Sheet? = null

    // Set while a provider sheet is being taken down; the next launch waits for the next resume.
    private var canceling = false

    /** True once endSession has run; no sheet is launched after that. */
    var ended = false
        private set

    /**
     * Files a request. launch runs when its turn comes with the front activity resumed; its
     * argument is true on this first launch, which is the only one a request gets. abort answers
     * the request as let go.
     */
    fun enqueue(
        signal: CancellationSignal,
        activity: Activity,
        passive: Boolean,
        abort: () -> Unit,
        launch: (Boolean) -> Unit,
    ) {
        if (ended) {
            abort()
            return
        }
        sheets.add(Sheet(signal, activity, passive, abort, launch))
        val current = showing
        // An interactive request takes the place of a passive sheet; the passive one answers
        // through its abort, which finishes it and moves the queue on.
        if (current != null && current.passive && !passive) {
            current.abort()
        }
        advance()
    }

    /** Ends the turn of signal's request, runs then, and launches the next request. */
    fun finish(signal: CancellationSignal, then: () -> Unit) {
        sheets.removeAll { it.signal === signal }
        if (showing?.signal === signal) showing = null
        then()
        advance()
    }

    /**
     * The provider sheet over activity is being cancelled: the next request waits until the
     * activity is resumed again, so it does not open under a sheet that is closing.
     */
    fun cancelingProvider(activity: Activity) {
        if (showing?.activity === activity) canceling = true
    }

    /** Runs each abort in order; each one finishes its own request. */
    fun cancelAll(aborts: List<() -> Unit>) {
        for (abort in aborts) abort()
    }

    /** Ends the session: every filed request is aborted, then then runs. */
    fun endSession(then: (() -> Unit)? = null) {
        ended = true
        val filed = sheets.toList()
        sheets.clear()
        showing = null
        for (sheet in filed) sheet.abort()
        then?.invoke()
    }

    /** The front activity was resumed: a held-back launch may go now. */
    fun resumed() {
        canceling = false
        advance()
    }

    /** Launches the next request when nothing is on screen and the front activity can show it. */
    fun advance() {
        if (ended || canceling || showing != null || !Extensions.resumedNow) return
        // Requests filed by an activity that has ended are aborted instead of launched.
        while (sheets.isNotEmpty()) {
            val next = sheets[0]
            if (next.activity.isFinishing || next.activity.isDestroyed) {
                sheets.removeAt(0)
                next.abort()
                if (showing != null) return
                continue
            }
            showing = next
            next.launch(true)
            return
        }
    }
}
