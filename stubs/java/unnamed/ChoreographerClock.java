/*
 * Stand-in for the UI toolkit's AndroidUiFrameClock: the frame clock of a Choreographer, tied to
 * the dispatcher that runs on it.
 */
package unnamed;

import android.view.Choreographer;

public final class ChoreographerClock {
    public final Choreographer choreographer;
    public final ChoreographerDispatcher dispatcher;

    public ChoreographerClock(Choreographer choreographer, ChoreographerDispatcher dispatcher) {
        this.choreographer = choreographer;
        this.dispatcher = dispatcher;
    }
}
