/*
 * Stand-in for the callback of a listener registration: it reaches the target and listener, and
 * the subscription through the ref that is filled in once the subscription exists.
 */
package unnamed;

import kotlin.jvm.internal.Ref;

public final class ListenerCallback {
    public final Target target;
    public final Listener listener;
    public final Ref.ObjectRef subscription;
    public final byte kind;

    public ListenerCallback(Target target, Listener listener, Ref.ObjectRef subscription, byte kind) {
        this.target = target;
        this.listener = listener;
        this.subscription = subscription;
        this.kind = kind;
    }
}
