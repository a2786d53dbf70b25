/*
 * Stand-in for the handle of the session a new text-toolbar session replaces: end() ends it.
 */
package unnamed;

public final class ToolbarHandle {
    public boolean ended;

    public void end() {
        ended = true;
    }
}
