/*
 * Base for hatch handlers, giving them scheduling on top of a HatchReader. Timers, per-frame ticks
 * and element observation are all registered through the reader and return tickets. The reader and
 * the activity are set from outside, and the scheduling methods dereference the reader, so it must
 * be set before any of them is called.
 */
package dev.exact.canvas;

import android.app.Activity;

import unnamed.Callback;
import unnamed.ResultCallback;

public abstract class ExactHatches {
    private Activity activity;
    private HatchReader reader;

    public final Activity getActivity() {
        return this.activity;
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final HatchReader getReader() {
        return this.reader;
    }

    public final void setReader(HatchReader reader) {
        this.reader = reader;
    }

    public final ExactDiagnostics getDiagnostics() {
        return new ExactDiagnostics(0, () -> true);
    }

    /**
     * Registers kind 6 on node 0, with the delay passed as its decimal string.
     */
    public final ExactTicket after(double delay, Callback then) {
        return this.reader.register$canvas(0, 6, String.valueOf(delay), new Call.Fired(then));
    }

    /**
     * Registers kind 5 on node 0 with no argument; then receives each tick.
     */
    public final ExactTicket frames(ResultCallback then) {
        return this.reader.register$canvas(0, 5, null, new Call.Tick(then));
    }

    public final ExactTicket observe(ExactElement on, ResultCallback then) {
        ExactTicket ticket;
        // Only a current element is observed; a stale one gets a ticket built with -1, and nothing
        // is registered.
        if (this.reader.current(on)) {
            ticket = this.reader.register$canvas(on.getNode(), 7, null, new Call.Heard(then));
        } else {
            ticket = new ExactTicket(-1L, null);
        }

        return ticket;
    }

    public void element(ExactElement element) {
    }

    public void elementEnded(ExactElement element) {
    }

    public void app(ExactApp app) {
    }

    public void picker(ExactElement element, ExactPicker picker) {
    }
}
