/*
 * Stand-in for the UI toolkit's snapshot system, as far as read observation goes: the current
 * thread's snapshot frame, its read observer, and switching observation off and back on.
 */
package unnamed;

public final class Snapshots {
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private Snapshots() {
    }

    public static Frame current() {
        return CURRENT.get();
    }

    /** Makes the current frame one that records no reads; returns the frame that was current. */
    public static Frame makeNonObservable(Frame snapshot) {
        Frame previous = CURRENT.get();
        CURRENT.set(new Frame(null));
        return previous;
    }

    /** Puts the previous frame back, with the observer it had. */
    public static void restore(Frame snapshot, Frame previous, Object observer) {
        if (previous != null) {
            previous.observer = observer;
        }
        CURRENT.set(previous);
    }

    public static final class Frame {
        public Object observer;

        public Frame(Object observer) {
            this.observer = observer;
        }

        public Object readObserver() {
            return observer;
        }
    }
}
