/*
 * Stand-in for the holder of a listener registration: active or not, its target and two
 * listeners, and the subscription once made.
 */
package unnamed;

public final class TaskHolder {
    public boolean active = true;
    public final Target target;
    public final Listener first;
    public final Listener second;
    public Subscription subscription;

    public TaskHolder(Target target, Listener first, Listener second) {
        this.target = target;
        this.first = first;
        this.second = second;
    }

    public boolean isActive() {
        return active;
    }
}
