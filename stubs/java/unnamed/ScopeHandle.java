/*
 * Stand-in for the UI toolkit's recompose scope: released when it leaves the composition.
 */
package unnamed;

public class ScopeHandle {
    public boolean released;

    public void release() {
        released = true;
    }
}
