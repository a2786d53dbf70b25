/*
 * Stand-in for the UI toolkit's recompose scope: released when it leaves the composition; block
 * reruns the group's body (given the composer and the changed flags).
 */
package unnamed;

public class ScopeHandle {
    public boolean released;
    public TwoArgFunction block;

    public void release() {
        released = true;
    }
}
