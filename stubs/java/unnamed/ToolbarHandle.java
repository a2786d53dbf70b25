/*
 * Stand-in for the handle of the session a new text-toolbar session replaces: a() ends it.
 */
package unnamed;

public final class ToolbarHandle {
    public boolean ended;

    public void a() {
        ended = true;
    }
}
