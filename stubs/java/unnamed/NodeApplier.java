/*
 * Stand-in for the UI toolkit's Applier: removes nodes from the current parent.
 */
package unnamed;

public interface NodeApplier {
    void remove(int index, int count);
}
