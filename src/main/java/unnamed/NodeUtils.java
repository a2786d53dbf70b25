/*
 * Base of the hosts that give a fragment-style child manager a place to live (FragmentHostCallback).
 */
package unnamed;

public abstract class NodeUtils {
}
