/*
 * Stand-in for the UI toolkit's RememberObserver: told when it leaves the composition.
 */
package unnamed;

public class SignalEvent {
    public boolean forgotten;

    public void onForgotten() {
        forgotten = true;
    }
}
