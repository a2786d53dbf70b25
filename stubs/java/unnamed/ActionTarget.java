/*
 * Stand-in for the object an accessibility action acts on: perform does the action.
 */
package unnamed;

public interface ActionTarget {
    void perform();
}
