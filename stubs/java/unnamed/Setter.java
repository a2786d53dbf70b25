/*
 * Stand-in for a setter of the UI toolkit's ComposeUiNode: the node property a value goes to.
 */
package unnamed;

public final class Setter {
    public final String name;

    public Setter(String name) {
        this.name = name;
    }
}
